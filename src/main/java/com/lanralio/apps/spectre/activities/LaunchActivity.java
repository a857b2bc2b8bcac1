/*
 * On create, a true "ISREGISTER" flag in the "SPECTRE" preferences sends the user on to
 * SyncTimeActivity and closes this screen before any layout is inflated. Otherwise the name form
 * is shown, and the next arrow's listener does the rest. That listener refuses an empty first name
 * with a notice dialog. It then saves both names to the same preferences and opens
 * RegisterGenderActivity. SyncTimeActivity reads its own settings from that same "SPECTRE" file.
 */
package com.lanralio.apps.spectre.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newregisterActivity.RegisterGenderActivity;

/**
 * The app's start. A registered user goes straight to the main screen; a new one enters first and
 * last name, the first step of registration, which RegisterWeightActivity later stores.
 */
public class LaunchActivity extends AppCompatActivity {

    EditText editTextFirstName, editTextLastName;
    ImageView imageViewNext;

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the first name is required, and an empty last name is stored as an empty
            // string. The dialog's confirm button has no listener, so it only dismisses the
            // dialog, and the return keeps the user on this screen.
            if (editTextFirstName.getText().length() == 0) {
                new AlertDialog.Builder(LaunchActivity.this)
                        .setTitle(getText(R.string.notice))
                        .setMessage(R.string.please_input_required_data)
                        .setPositiveButton(getText(R.string.confirm), null)
                        .show();
                return;
            }
            // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so both names are saved
            // before the next screen starts.
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            settings.edit().putString("FirstName", editTextFirstName.getText().toString())
                    .putString("LastName", editTextLastName.getText().toString()).commit();

            // This screen is not finished, so Back from the gender step returns here with the
            // typed names still in the fields.
            Intent intent = new Intent(LaunchActivity.this, RegisterGenderActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        if (settings.getBoolean("ISREGISTER", false)) {
            startActivity(new Intent(this, SyncTimeActivity.class));
            // Returning before setContentView means the fields are never looked up and the next
            // listener is never attached on this path.
            finish();
            return;
        }
        setContentView(R.layout.activity_launch);

        editTextFirstName = (EditText) findViewById(R.id.editTextFirstName);
        editTextLastName = (EditText) findViewById(R.id.editTextLastName);
        imageViewNext = (ImageView) findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(nextClickListener);
    }
}
