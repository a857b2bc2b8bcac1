/*
 * Lets the user pick a start hour and an end hour for one of two stored settings slots, then hands
 * both back to the calling activity. onCreate reads the "moving" extra to decide which "SPECTRE"
 * preference keys seed startHour and endHour, and shows each as a whole hour. The two label
 * listeners open 24-hour time pickers that overwrite those fields. The set button packs both
 * fields into the result intent; this class reads the preferences but never writes them, so saving
 * the hours is left to whoever receives the result.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;

public class MovingActivity extends AppCompatActivity {

    /**
     * Hour of day from 0 to 23 as the time picker reports it; minutes are never stored, so every
     * time counts as on the hour.
     */
    int startHour = 9;
    int endHour = 21;

    ImageView imageViewBack;
    ImageView imageViewSet;
    TextView textViewStart;
    TextView textViewEnd;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing without setResult leaves the caller with RESULT_CANCELED, so the picked
            // hours are dropped.
            finish();
        }
    };

    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent();
            Bundle b = new Bundle();
            // The result carries no slot number, so the caller must remember which mode it
            // launched this activity with.
            b.putInt("StartHour", startHour);
            b.putInt("EndHour", endHour);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moving);

        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        Bundle bundle = getIntent().getExtras();
        // A missing "moving" extra gives 0, the first slot; any nonzero value selects the second
        // slot.
        int mode = bundle.getInt("moving", 0);

        imageViewSet = (ImageView)findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);

        textViewStart = (TextView)findViewById(R.id.textViewStart);
        textViewEnd = (TextView)findViewById(R.id.textViewEnd);

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);

        // Example: mode 1 with nothing saved yet falls back to 9 and 21, shown as "9:00" and
        // "21:00".
        if (mode == 0){
            startHour = settings.getInt("StartHour0",9);
            endHour = settings.getInt("EndHour0",21);
        }else{
            startHour = settings.getInt("StartHour1",9);
            endHour = settings.getInt("EndHour1",21);
        }

        // Plain concatenation adds no zero padding, so 7 shows as "7:00".
        textViewStart.setText(startHour+":00");
        textViewEnd.setText(endHour+":00");

        textViewStart.setOnClickListener(clickStartTime);
        textViewEnd.setOnClickListener(clickEndTime);
    }

    View.OnClickListener clickStartTime = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens at the current startHour with minute 0 in 24-hour mode; the transparent window
            // background set below removes the default dialog frame behind the Holo picker.
            TimePickerDialog customTimePickerDialog = new TimePickerDialog(MovingActivity.this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The chosen minute is ignored; only the hour is kept and shown.
                            startHour = hourOfDay;
                            textViewStart.setText(startHour+":00");
                        }
                    }, startHour, 0, true);
            customTimePickerDialog.setTitle(R.string.select_start_time);
            customTimePickerDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();

        }
    };

    View.OnClickListener clickEndTime = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TimePickerDialog customTimePickerDialog = new TimePickerDialog(MovingActivity.this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Nothing ties endHour to startHour, so an end earlier than the start
                            // is accepted and returned as is.
                            endHour = hourOfDay;
                            textViewEnd.setText(endHour+":00");
                        }
                    }, endHour, 0, true);
            customTimePickerDialog.setTitle(R.string.select_end_time);
            customTimePickerDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();
        }
    };



    /**
     * True only during the three seconds after a first back press.
     */
    private boolean exit = false;

    /**
     * The first press shows the toast and sets exit; a second press within 3000 ms moves the whole
     * task to the background instead of finishing this activity, so no result is delivered. The
     * posted Runnable clears the flag once the window has passed.
     */
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }
}
