/*
 * Displays the last four characters of the firmware version saved under "watchversion" in the
 * "SPECTRE" preferences. The back icon closes the screen. Shorter values show in full, because the
 * start index is clamped to 0. An absent key shows an empty label.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

public class FirmwareDoneActivity extends AppCompatActivity {
    ImageView imageViewBack;
    TextView textViewVersionCode;
    View.OnClickListener backClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_done);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
        textViewVersionCode = (TextView) findViewById(R.id.textViewVersionCode);
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        String version = settings.getString("watchversion", "");
        textViewVersionCode.setText(version.substring(Math.max(0, version.length()-4), version.length()));
    }
}
