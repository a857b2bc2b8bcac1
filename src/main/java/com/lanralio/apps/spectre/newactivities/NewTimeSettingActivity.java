/*
 * Shows the time settings menu with two rows. Time sync opens the edit-time screen that fits the
 * stored product, and daily alarm opens the alarm screen. Both row labels are shown one word per
 * line by replacing each space with a line break.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.newactivities2.EditTimeActivityImp;

public class NewTimeSettingActivity extends AppCompatActivity {
    ImageView imageViewMenu;
    TextView textViewTimeSetting, textViewDailyAlarm;
    RelativeLayout relativeLayoutTimeSetting, relativeLayoutDailyAlarm;

    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener timeSettingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);

            // The product is read on every tap rather than cached, so a product change stored
            // elsewhere takes effect on the next tap.
            String productA = settings.getString("Product", "Basic");


            // Only "Impulse" gets the Impulse edit screen. Every other value, including the
            // "Basic" fallback, uses EditTimeActivity.
            if(productA.equals("Impulse")){
                Intent intent = new Intent(NewTimeSettingActivity.this, EditTimeActivityImp.class);

                // The bundle is empty. Unlike ResetActivity, no "fromReset" flag is passed, so the
                // target sees a normal time-sync launch.
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                Intent intent = new Intent(NewTimeSettingActivity.this, EditTimeActivity.class);

                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
            }

        }
    };

    View.OnClickListener dailyAlarmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewTimeSettingActivity.this, DailyAlarmActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_time_setting);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        textViewTimeSetting = (TextView) findViewById(R.id.textViewTimeSetting);
        textViewDailyAlarm = (TextView) findViewById(R.id.textViewDailyAlarm);

        String timeSettingString = getString(R.string.time_setting_title_time_sync);
        // Every space becomes a newline, so a two-word title takes two lines. The same is done for
        // the alarm label below.
        textViewTimeSetting.setText(timeSettingString.replace(" ", "\n"));

        String dailyAlarmString = getString(R.string.notification_daily_alarm);
        textViewDailyAlarm.setText(dailyAlarmString.replace(" ", "\n"));

        relativeLayoutTimeSetting = (RelativeLayout) findViewById(R.id.relativeLayoutTimeSetting);
        relativeLayoutTimeSetting.setOnClickListener(timeSettingClickListener);

        relativeLayoutDailyAlarm = (RelativeLayout) findViewById(R.id.relativeLayoutDailyAlarm);
        relativeLayoutDailyAlarm.setOnClickListener(dailyAlarmClickListener);
    }
}
