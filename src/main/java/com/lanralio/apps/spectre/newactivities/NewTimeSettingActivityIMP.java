/*
 * Works like the plain time settings menu but adds a time zone row, using the layout that contains
 * it. The time sync row opens the edit-time screen that fits the stored product. The time zone row
 * opens TimeZoneActivity, and the daily alarm row opens DailyAlarmActivity. Labels are shown one
 * word per line.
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
import com.lanralio.apps.spectre.newactivities2.TimeZoneActivity;

public class NewTimeSettingActivityIMP extends AppCompatActivity {
    ImageView imageViewMenu;
    TextView textViewTimeSetting, textViewDailyAlarm;
    RelativeLayout relativeLayoutTimeSetting, relativeLayoutTimeZone, relativeLayoutDailyAlarm;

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

            // Read from the shared "SPECTRE" preferences on each tap, with "Basic" as the fallback
            // when no product is stored.
            String productA = settings.getString("Product", "Basic");


            // Only the exact value "Impulse" selects EditTimeActivityImp. Any other value falls
            // through to EditTimeActivity.
            if(productA.equals("Impulse")){
                Intent intent = new Intent(NewTimeSettingActivityIMP.this, EditTimeActivityImp.class);

                // The empty bundle carries no "fromReset" flag, which marks this as an ordinary
                // time-sync launch rather than a reset.
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                Intent intent = new Intent(NewTimeSettingActivityIMP.this, EditTimeActivity.class);

                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
            }

        }
    };

    View.OnClickListener timezoneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the time zone picker with no extras.
            Intent intent = new Intent(NewTimeSettingActivityIMP.this, TimeZoneActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener dailyAlarmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewTimeSettingActivityIMP.this, DailyAlarmActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_time_setting_imp);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        textViewTimeSetting = (TextView) findViewById(R.id.textViewTimeSetting);
        textViewDailyAlarm = (TextView) findViewById(R.id.textViewDailyAlarm);

        String timeSettingString = getString(R.string.time_setting_title_time_sync);
        // Replacing each space with a newline puts every word of the title on its own line.
        textViewTimeSetting.setText(timeSettingString.replace(" ", "\n"));

        String dailyAlarmString = getString(R.string.notification_daily_alarm);
        textViewDailyAlarm.setText(dailyAlarmString.replace(" ", "\n"));

        relativeLayoutTimeSetting = (RelativeLayout) findViewById(R.id.relativeLayoutTimeSetting);
        relativeLayoutTimeSetting.setOnClickListener(timeSettingClickListener);

        // This row is only looked up here, so the layout must contain relativeLayoutTimeZone.
        // Otherwise findViewById returns null and setting the listener throws.
        relativeLayoutTimeZone = (RelativeLayout) findViewById(R.id.relativeLayoutTimeZone);
        relativeLayoutTimeZone.setOnClickListener(timezoneClickListener);

        relativeLayoutDailyAlarm = (RelativeLayout) findViewById(R.id.relativeLayoutDailyAlarm);
        relativeLayoutDailyAlarm.setOnClickListener(dailyAlarmClickListener);
    }
}
