/*
 * Lets the user pick a running distance goal from a wheel of 90 labels in half steps and hands the
 * chosen wheel index back to the activity that started it. onCreate reads the saved index and the
 * user's units, builds the labels, styles the picker through reflection on NumberPicker's private
 * fields, and preselects the saved index. Turning the wheel only updates the runDGoal field.
 * Confirm returns that index under "runDistance" with RESULT_OK, and back finishes without a
 * result.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.lang.reflect.Field;

public class RunDistanceSettingActivity extends AppCompatActivity {
    ImageView imageViewBack;
    ImageView imageViewConfirm;
    NumberPicker numberPicker;

    /**
     * Label for each picker index: index i shows (i + 1) * 0.5, so 0 shows "0.5", 9 shows "5.0"
     * and 89 shows "45.0".
     */
    private String[] minuteValues3;
    /**
     * Filled with the same labels as minuteValues3 but never handed to the picker here.
     */
    private String[] minuteValues3Mile;

    /**
     * Holds a picker index, not a distance; the default 9 stands for the "5.0" label and is what
     * confirm returns.
     */
    int runDGoal = 9;

    long userId = 0;
    /**
     * Loaded from the user row in onCreate; the labels built here do not depend on it.
     */
    int unit = 0;

    /**
     * Reads RUNDGOAL and USERID from the "SPECTRE" preferences, then the user's units; the query
     * assumes a row exists for that id, because getString(0) is read without checking
     * moveToFirst's result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_distance_setting);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);
        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        runDGoal = settings.getInt("RUNDGOAL", 9);
        userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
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
        minuteValues3Mile = new String[90];
        for (int i = 0; i < 90; i++) {
            minuteValues3Mile[i] = (i + 1) * 0.5 + "";
        }
        // Styling comes first; range, value and labels follow, and the labels array must cover
        // every index from min to max.
        RunDistanceSettingActivity.setNumberPickerTextColor(numberPicker, getResources().getColor(R.color.mec_dark_gray));
        this.setDividerColor(numberPicker, getResources().getColor(R.color.mec_light_gray));
        numberPicker.setMinValue(0);
        // The maximum 89 makes the range exactly as long as the 90 labels that setDisplayedValues
        // receives.
        numberPicker.setMaxValue(minuteValues3.length - 1);
        numberPicker.setValue(runDGoal);
        numberPicker.setDisplayedValues(minuteValues3);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only the field changes; nothing is stored in preferences by this screen.
                runDGoal = newVal;
                Log.i("stepGoal", runDGoal + "");
            }
        });
    }

    /**
     * Finishing without setResult leaves the result cancelled, so the caller keeps its current
     * goals.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The caller turns this index back into a label with its own copy of the same
            // half-step array.
            bundle.putInt("runDistance", runDGoal);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Finds the first EditText child, sets the private mSelectorWheelPaint colour and that
     * EditText's text colour, then redraws; returns true once recoloured and false when no child
     * is an EditText. Reflection errors are printed, not thrown.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        boolean result = false;
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                Field selectorWheelPaintField = null;
                try {
                    selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                selectorWheelPaintField.setAccessible(true);
                try {
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                ((EditText) child).setTextColor(color);
                numberPicker.invalidate();
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Scans NumberPicker's own declared fields for mSelectionDivider and replaces it with a plain
     * ColorDrawable; if no field has that name, the divider stays as it is.
     */
    private void setDividerColor(NumberPicker picker, int color) {
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
