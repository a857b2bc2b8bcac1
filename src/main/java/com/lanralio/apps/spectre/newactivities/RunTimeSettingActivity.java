/*
 * Lets the user pick a run time goal from 78 labels in 5-minute steps and returns the chosen wheel
 * index to the activity that started it. onCreate reads the saved index, builds the labels, styles
 * the picker through reflection on NumberPicker's private fields, and preselects the saved index.
 * Turning the wheel only updates runMGoal. Confirm returns it under "runTime" with RESULT_OK, and
 * back finishes without a result.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import java.lang.reflect.Field;

public class RunTimeSettingActivity extends AppCompatActivity {
    ImageView imageViewBack;
    ImageView imageViewConfirm;
    NumberPicker numberPicker;

    /**
     * Index k holds the label for 5 * (k + 1) minutes, from 5 minutes at 0 to 6 hours 30 minutes
     * at 77.
     */
    private String[] minuteValues4Plus;

    /**
     * Holds a picker index; the default 5 is the 30-minute label and is what confirm returns.
     */
    int runMGoal = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_time_setting);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);
        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);
        // Only the goal index is read; this screen needs no user or unit data.
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        runMGoal = settings.getInt("RUNMGOAL", 5);
        // k numbers labels across both loops, independent of i and j.
        int k = 0;
        minuteValues4Plus = new String[78];
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 12; j++) {
                // Indexes 0..10 are minutes only, each k % 12 == 11 is a whole hour (i + 1) with
                // "0" minutes, and others read i hours and (j + 1) * 5 minutes, e.g. k 23 is 2
                // hours 0 min and k 24 is 2 hours 5 min.
                if (k < 11)
                    minuteValues4Plus[k] = (j + 1) * 5 + getString(R.string.min).toLowerCase();
                else if (k == 11)
                    minuteValues4Plus[k] = (i + 1) + getString(R.string.hour).toLowerCase() + "0" + getString(R.string.min).toLowerCase();
                else if (k % 12 == 11)
                    minuteValues4Plus[k] = (i + 1) + getString(R.string.hour).toLowerCase() + "0" + getString(R.string.min).toLowerCase();
                else
                    minuteValues4Plus[k] = i + getString(R.string.hour).toLowerCase() + (j + 1) * 5 + getString(R.string.min).toLowerCase();
                ++k;
                // Breaking at 78 labels stops at 6 hours 30 minutes (i 6, j 5), one short of the
                // 84 the loop bounds allow.
                if (k > 77)
                    break;
            }
            if (k > 77)
                break;
        }
        RunTimeSettingActivity.setNumberPickerTextColor(numberPicker, getResources().getColor(R.color.mec_dark_gray));
        this.setDividerColor(numberPicker, getResources().getColor(R.color.mec_light_gray));
        numberPicker.setMinValue(0);
        // The maximum 77 makes the range exactly as long as the 78 labels given to
        // setDisplayedValues.
        numberPicker.setMaxValue(minuteValues4Plus.length - 1);
        numberPicker.setValue(runMGoal);
        numberPicker.setDisplayedValues(minuteValues4Plus);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Nothing is saved here; the caller stores the index after its own confirm.
                runMGoal = newVal;
                Log.i("stepGoal", runMGoal + "");
            }
        });
    }

    /**
     * Finishing without setResult leaves the result cancelled, so the caller ignores it.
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
            // The caller maps this index back to text with its own identical time-label array.
            bundle.putInt("runTime", runMGoal);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Recolours the first EditText child's text and the private mSelectorWheelPaint, then redraws;
     * returns false if the picker has no EditText child. Reflection errors are printed rather than
     * thrown.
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
     * Swaps NumberPicker's private mSelectionDivider for a flat ColorDrawable of the given colour;
     * if no such field is declared, the divider is left unchanged.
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
