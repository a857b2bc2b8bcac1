/*
 * Shows the run goal settings: a run-time row and a run-distance row, with one marked as the
 * active mode. onCreate loads the mode, both goal indexes and the user's units, builds the
 * distance and time label arrays, and paints both rows from them. Tapping a row opens
 * RunTimeSettingActivity or RunDistanceSettingActivity for a result. Each returned index updates
 * the matching goal and switches the mode to that row. Confirm writes the mode and both indexes
 * back to the "SPECTRE" preferences; back leaves them unchanged.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Locale;

public class RunSettingActivity extends AppCompatActivity {
    ImageView imageViewBack;
    ImageView imageViewConfirm;
    RelativeLayout relativeLayoutRunTime;
    ImageView imageViewRunTime;
    TextView textViewSetRunTime;
    TextView textViewSetRunTimeContent;
    RelativeLayout relativeLayoutRunDistance;
    ImageView imageViewRunDistance;
    TextView textViewSetRunDistance;
    TextView textViewSetRundistanceContent;
    TextView textViewRundes;

    /**
     * Distance labels indexed like RunDistanceSettingActivity's, so a returned index shows the
     * same text here.
     */
    private String[] minuteValues3;
    private String[] minuteValues3Mile;
    /**
     * Time labels for indexes 0..77, each worth 5 * (index + 1) minutes, from 5 minutes up to 6
     * hours 30 minutes.
     */
    private String[] minuteValues4Plus;

    /**
     * 0 marks run-by-time as the active goal and any other value run-by-distance; this class
     * itself only ever sets 0 or 1.
     */
    int runM_or_runD = 0;
    /**
     * Index into minuteValues4Plus; the default 5 is the 30-minute label.
     */
    int runMGoal = 5;
    /**
     * Index into the distance labels; the default 9 is the "5.0" label.
     */
    int runDGoal = 9;

    long userId = 0;
    /**
     * 0 appends "km" to the distance label and any other value appends "mile".
     */
    int unit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_setting);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);
        textViewRundes = (TextView) findViewById(R.id.textViewRundes);
        // Outside German, two parts of the description are coloured green; German text keeps its
        // default colour.
        if (!Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
            Spannable word = new SpannableString(getResources().getString(R.string.setting_run_des));
            // The spans cover the last 8 characters and the 4 characters from length - 16 to
            // length - 12, so the string must be at least 16 characters long or setSpan throws.
            word.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mec_circle_green)), word.length() - 8, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            word.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mec_circle_green)), word.length() - 16, word.length() - 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewRundes.setText(word);
        }
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal = settings.getInt("RUNMGOAL", 5);
        runDGoal = settings.getInt("RUNDGOAL", 9);
        userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Assumes the user row exists, because the cursor is read without checking moveToFirst's
        // result.
        Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();
        unit = Integer.valueOf(cursor.getString(0));
        cursor.close();
        db.close();
        dbhelper.close();
        minuteValues3 = new String[90];
        for (int i = 0; i < 90; i++) {
            minuteValues3[i] = (i + 1) * 0.5 + "";
        }
        // Holds the same text as minuteValues3; only the unit suffix added later differs.
        minuteValues3Mile = new String[90];
        for (int i = 0; i < 90; i++) {
            minuteValues3Mile[i] = (i + 1) * 0.5 + "";
        }
        // k counts labels across both loops; each label stands for 5 * (k + 1) minutes.
        int k = 0;
        minuteValues4Plus = new String[78];
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 12; j++) {
                // k 0..10 gives "5" to "55" plus the min text; k 11 gives "1" hour and "0" min;
                // after that each k % 12 == 11 is a whole hour (i + 1) and the rest read i hours
                // and (j + 1) * 5 min, e.g. k 12 is 1 hour 5 min and k 77 is 6 hours 30 min.
                if (k < 11)
                    minuteValues4Plus[k] = (j + 1) * 5 + getString(R.string.min).toLowerCase();
                else if (k == 11)
                    minuteValues4Plus[k] = (i + 1) + getString(R.string.hour).toLowerCase() + "0" + getString(R.string.min).toLowerCase();
                else if (k % 12 == 11)
                    minuteValues4Plus[k] = (i + 1) + getString(R.string.hour).toLowerCase() + "0" + getString(R.string.min).toLowerCase();
                else
                    minuteValues4Plus[k] = i + getString(R.string.hour).toLowerCase() + (j + 1) * 5 + getString(R.string.min).toLowerCase();
                ++k;
                // After index 77 the array is full, so both loops stop mid-way (i 6, j 5) instead
                // of running to 84 entries.
                if (k > 77)
                    break;
            }
            if (k > 77)
                break;
        }
        relativeLayoutRunTime = (RelativeLayout) findViewById(R.id.relativeLayoutRunTime);
        imageViewRunTime = (ImageView) findViewById(R.id.imageViewRunTime);
        textViewSetRunTime = (TextView) findViewById(R.id.textViewSetRunTime);
        textViewSetRunTimeContent = (TextView) findViewById(R.id.textViewSetRunTimeContent);
        relativeLayoutRunTime.setOnClickListener(runTimeClickListener);
        relativeLayoutRunDistance = (RelativeLayout) findViewById(R.id.relativeLayoutRunDistance);
        imageViewRunDistance = (ImageView) findViewById(R.id.imageViewRunDistance);
        textViewSetRunDistance = (TextView) findViewById(R.id.textViewSetRunDistance);
        textViewSetRundistanceContent = (TextView) findViewById(R.id.textViewSetRundistanceContent);
        relativeLayoutRunDistance.setOnClickListener(runDistanceClickListener);
        // The active row gets a white background, a visible check image and dark text, while the
        // other row is greyed out with its image hidden.
        if (runM_or_runD == 0) {// run by time
            relativeLayoutRunTime.setBackgroundColor(getResources().getColor(R.color.white));
            imageViewRunTime.setVisibility(View.VISIBLE);
            textViewSetRunTime.setTextColor(getResources().getColor(R.color.mec_dark_gray));
            textViewSetRunTimeContent.setTextColor(getResources().getColor(R.color.mec_dark_gray));
            relativeLayoutRunDistance.setBackgroundColor(getResources().getColor(R.color.mec_gray_background));
            imageViewRunDistance.setVisibility(View.INVISIBLE);
            textViewSetRunDistance.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewSetRundistanceContent.setTextColor(getResources().getColor(R.color.mec_light_gray));
            // Both rows always show their saved goals; only the colouring depends on the mode.
            textViewSetRunTimeContent.setText(minuteValues4Plus[runMGoal]);
            if (unit == 0) {
                textViewSetRundistanceContent.setText(minuteValues3[runDGoal] + "km");
            } else {
                textViewSetRundistanceContent.setText(minuteValues3Mile[runDGoal] + "mile");
            }
        } else {// run by distance
            relativeLayoutRunTime.setBackgroundColor(getResources().getColor(R.color.mec_gray_background));
            imageViewRunTime.setVisibility(View.INVISIBLE);
            textViewSetRunTime.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewSetRunTimeContent.setTextColor(getResources().getColor(R.color.mec_light_gray));
            relativeLayoutRunDistance.setBackgroundColor(getResources().getColor(R.color.white));
            imageViewRunDistance.setVisibility(View.VISIBLE);
            textViewSetRunDistance.setTextColor(getResources().getColor(R.color.mec_dark_gray));
            textViewSetRundistanceContent.setTextColor(getResources().getColor(R.color.mec_dark_gray));
            textViewSetRunTimeContent.setText(minuteValues4Plus[runMGoal]);
            if (unit == 0) {
                textViewSetRundistanceContent.setText(minuteValues3[runDGoal] + "km");
            } else {
                textViewSetRundistanceContent.setText(minuteValues3Mile[runDGoal] + "mile");
            }
        }
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Request code 666 tells onActivityResult that the time picker answered.
     */
    View.OnClickListener runTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens at the value saved in preferences, not at an unconfirmed choice
            // made earlier on this screen.
            Intent intent = new Intent(RunSettingActivity.this, RunTimeSettingActivity.class);
            startActivityForResult(intent, 666);
        }
    };

    /**
     * Request code 777 marks a result from the distance picker.
     */
    View.OnClickListener runDistanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunSettingActivity.this, RunDistanceSettingActivity.class);
            startActivityForResult(intent, 777);
        }
    };

    /**
     * Ignores any result except RESULT_OK, so backing out of a picker changes nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 666) {
                // Picking a time makes time the active mode; the fallback 5 applies only if the
                // extra is absent.
                runMGoal = data.getExtras().getInt("runTime", 5);
                runM_or_runD = 0;
                relativeLayoutRunTime.setBackgroundColor(getResources().getColor(R.color.white));
                imageViewRunTime.setVisibility(View.VISIBLE);
                textViewSetRunTime.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                textViewSetRunTimeContent.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                relativeLayoutRunDistance.setBackgroundColor(getResources().getColor(R.color.mec_gray_background));
                imageViewRunDistance.setVisibility(View.INVISIBLE);
                textViewSetRunDistance.setTextColor(getResources().getColor(R.color.mec_light_gray));
                textViewSetRundistanceContent.setTextColor(getResources().getColor(R.color.mec_light_gray));
                textViewSetRunTimeContent.setText(minuteValues4Plus[runMGoal]);
                if (unit == 0) {
                    textViewSetRundistanceContent.setText(minuteValues3[runDGoal] + "km");
                } else {
                    textViewSetRundistanceContent.setText(minuteValues3Mile[runDGoal] + "mile");
                }
            } else if (requestCode == 777) {
                // Picking a distance makes distance the active mode and repaints both rows to
                // match.
                runDGoal = data.getExtras().getInt("runDistance", 5);
                runM_or_runD = 1;
                relativeLayoutRunTime.setBackgroundColor(getResources().getColor(R.color.mec_gray_background));
                imageViewRunTime.setVisibility(View.INVISIBLE);
                textViewSetRunTime.setTextColor(getResources().getColor(R.color.mec_light_gray));
                textViewSetRunTimeContent.setTextColor(getResources().getColor(R.color.mec_light_gray));
                relativeLayoutRunDistance.setBackgroundColor(getResources().getColor(R.color.white));
                imageViewRunDistance.setVisibility(View.VISIBLE);
                textViewSetRunDistance.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                textViewSetRundistanceContent.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                textViewSetRunTimeContent.setText(minuteValues4Plus[runMGoal]);
                if (unit == 0) {
                    textViewSetRundistanceContent.setText(minuteValues3[runDGoal] + "km");
                } else {
                    textViewSetRundistanceContent.setText(minuteValues3Mile[runDGoal] + "mile");
                }
            }
        }
    }

    /**
     * Each value is committed on its own before the screen closes; the pickers read these keys the
     * next time they open.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putInt("runM_or_runD", runM_or_runD).commit();
            settings.edit().putInt("RUNMGOAL", runMGoal).commit();
            settings.edit().putInt("RUNDGOAL", runDGoal).commit();
            finish();
        }
    };

}
