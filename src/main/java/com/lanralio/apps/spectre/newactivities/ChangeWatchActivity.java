/*
 * Shows a screen whose back button closes it and whose change button opens SelectWatchActivity
 * with the "fromHelp1" flag set to true. On creation it reads its own "fromHelp1" extra into a
 * field. Unless the device language is German, it colours the end of a string resource, white on
 * dark gray, and shows it in the text view.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newregisterActivity.SelectWatchActivity;

import java.util.Locale;

public class ChangeWatchActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewChange;

    TextView textView;

    /**
     * Set in onCreate from the incoming "fromHelp1" extra, falling back to false when that key is
     * absent.
     */
    boolean fromHelp = false;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    View.OnClickListener changeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This activity does not call finish, so it stays on the back stack beneath
            // SelectWatchActivity.
            Intent intent = new Intent(ChangeWatchActivity.this, SelectWatchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp1",true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_watch);

        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewChange = (ImageView)findViewById(R.id.imageViewChange);
        imageViewChange.setOnClickListener(changeClickListener);

        textView = (TextView)findViewById(R.id.textView);

        fromHelp = getIntent().getExtras().getBoolean("fromHelp1", false);


        // Only for non-German locales; with German the text view keeps whatever text the layout
        // gives it.
        if (!Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
            //Highlight the last 25 characters
            Spannable span = new SpannableString(getResources().getString(R.string.change_watch_des3));
            // Both spans run from length minus 25 to the end, so a 100-character string is
            // coloured from 75 to 100. A string shorter than 25 characters makes setSpan throw.
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), span.length() - 25, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.mec_dark_gray)), span.length() - 25, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(span);
        }
    }
}
