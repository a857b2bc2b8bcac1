/*
 * Lets the user pick a sleep start hour and end hour in whole hours and returns both to the
 * calling activity. onCreate loads the two hours from the SPECTRE shared preferences, with
 * defaults 21 and 9, and shows them as "H:00". It makes each text view open its own
 * TimePickerDialog, which writes back into startHour or endHour. The set button packs both fields
 * into a RESULT_OK intent, while the back button finishes with no result. These preferences are
 * only read here and never written.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanralio.apps.spectre.R;

public class SleepHabitActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewSet;

    TextView textViewStart;
    TextView textViewEnd;

    /**
     * Hours in 24-hour form, 0 to 23. onCreate overwrites these initial values with the stored
     * ones, using the same defaults.
     */
    int startHour = 21;
    int endHour = 9;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
            // keeps its previous hours.
            finish();
        }
    };

    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            // The extra keys match the preference keys read in onCreate. An activity that started
            // this one with startActivityForResult receives them in onActivityResult.
            b.putInt("StartSleepHour",startHour);
            b.putInt("EndSleepHour",endHour);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    View.OnClickListener clickStartTime = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog opens at the current startHour with minute 0 in 24-hour mode. The chosen
            // minute is ignored, so picking 22:45 stores and shows 22:00.
            TimePickerDialog customTimePickerDialog = new TimePickerDialog(
                    SleepHabitActivity.this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view,
                                              int hourOfDay, int minute) {
                            startHour = hourOfDay;
                            textViewStart.setText(startHour + ":00");
                        }
                    },
                    startHour,
                    0,
                    true);
            customTimePickerDialog.setTitle(R.string.select_start_time);

            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            customTimePickerDialog.show();
        }
    };

    View.OnClickListener clickEndTime = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Works like the start picker but reads and writes endHour. An end hour earlier than
            // the start, such as 21 to 9, is accepted unchanged.
            TimePickerDialog customTimePickerDialog = new TimePickerDialog(
                    SleepHabitActivity.this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view,
                                              int hourOfDay, int minute) {
                            endHour = hourOfDay;
                            textViewEnd.setText(endHour + ":00");
                        }
                    },
                    endHour,
                    0,
                    true);
            customTimePickerDialog.setTitle(R.string.select_end_time);

            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            customTimePickerDialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_habit);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewSet = (ImageView) findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);

        textViewStart = (TextView) findViewById(R.id.textViewStart);
        textViewEnd = (TextView) findViewById(R.id.textViewEnd);

        SharedPreferences settings = this.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        startHour = settings.getInt("StartSleepHour", 21);
        endHour = settings.getInt("EndSleepHour", 9);

        // Hours are not zero-padded, so 9 shows as "9:00" and 21 as "21:00".
        textViewStart.setText(startHour + ":00");
        textViewEnd.setText(endHour + ":00");

        textViewStart.setOnClickListener(clickStartTime);
        textViewEnd.setOnClickListener(clickEndTime);
    }
}
