/*
 * Shows a service screen that greets the user with the highest _id in the local user table and
 * offers three actions. The actions are closing the screen, composing a feedback email, and
 * opening a web page. onCreate reads the name once from the database and attaches the three
 * listener fields to their image views. The listeners keep no state of their own.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

public class ServiceActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewFeedback;
    ImageView imageViewWebsite;

    TextView textViewHi;

    /**
     * Filled in onCreate from the USERID key of the SPECTRE shared preferences, with 0 when the
     * key is missing.
     */
    long userId = 0;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing without setResult leaves the result as RESULT_CANCELED for any caller.
            finish();
        }
    };

    View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The type is set twice, and the later message/rfc822 value replaces text/plain, so
            // the chooser lists apps that handle mail messages.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[] { getString(R.string.contact_email_europe) });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            emailIntent.setType("message/rfc822");

            // The chooser lets the user pick a mail app. If no activity can handle the intent, the
            // exception is caught and a short toast replaces the crash.
            try {
                startActivity(Intent.createChooser(emailIntent,
                        getString(R.string.send_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(ServiceActivity.this,
                        getString(R.string.cant_send_email),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Uri uri = Uri.parse("http://www.vendor.example/");
            // ACTION_VIEW on an http URI is passed to whichever installed app handles web links.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        SharedPreferences settings = this.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        textViewHi = (TextView) findViewById(R.id.textViewHi);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Rows are sorted by _id in descending order, so after moveToFirst the cursor holds the
        // user with the highest _id.
        Cursor cursor = db.rawQuery("select userName from spectre_user order by _id DESC",null);
        cursor.moveToFirst();
        String userName = cursor.getString(0);

        db.close();
        dbhelper.close();
        cursor.close();

        // Commas in the stored name become spaces, so a stored value "First,Last" is shown as
        // "First Last" after the connect_hi text.
        textViewHi.setText(getString(R.string.connect_hi) + " " + userName.replace(","," "));

        imageViewFeedback = (ImageView) findViewById(R.id.imageViewFeedback);
        imageViewWebsite = (ImageView) findViewById(R.id.imageViewWebsite);

        imageViewFeedback.setOnClickListener(feedbackClickListener);
        imageViewWebsite.setOnClickListener(websiteListener);
    }
}
