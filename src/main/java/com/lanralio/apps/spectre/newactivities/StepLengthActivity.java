/*
 * Lets the user choose a stride length in centimetres, or a default option, on a NumberPicker and
 * returns the choice to the caller. onCreate reads the stride and stride_default columns of the
 * spectre_user row whose _id matches the USERID preference, then positions the picker. Index 0
 * stands for the default and index i for 39 + i cm. Scrolling updates stride and clears
 * check_stride, and the set button returns both values in a RESULT_OK intent. Two reflection
 * helpers recolour the wheel text and the divider.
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

public class StepLengthActivity extends AppCompatActivity {
    ImageView imageViewBack;
    ImageView imageViewSet;

    NumberPicker numberPicker;
    /**
     * Holds 172 labels: index 0 is the default label and indices 1 to 171 show 40 to 210 cm.
     */
    private String[] strideValues;
    /**
     * stride holds a length in centimetres, or 0 for the default. check_stride 1 means the default
     * option is chosen, and 0 means stride holds an explicit length.
     */
    int stride = 100;
    int check_stride = 1;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The change listener maps picker index 0 to stride 39, so a value of 39 means the
            // default entry was picked. It is turned back into check_stride 1 with stride 0. For
            // example, scrolling to index 0 gives stride 39 and check_stride 0, which this block
            // rewrites as 1 and 0.
            if(stride == 39){
                check_stride = 1;
                stride = 0;
            }

            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putInt("check_stride",check_stride);
            b.putInt("stride",stride);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_length);

        SharedPreferences settings = this.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        long userId = settings.getLong("USERID", 0);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Columns are read by position: index 6 is stride and index 7 is stride_default. Both come
        // back as strings and are parsed with Integer.valueOf.
        Cursor cursor = db.rawQuery("select userName,gender,birth,units,height,weight,stride,stride_default from spectre_user where _id =?",new String[]{""+userId});
        cursor.moveToFirst();
        stride = Integer.valueOf(cursor.getString(6));
        check_stride = Integer.valueOf(cursor.getString(7));
        cursor.close();
        db.close();
        dbhelper.close();


        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewSet = (ImageView) findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);

        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);

        strideValues = new String[172];
        for (int i = 0; i < 172; i++) {
            if(i == 0)
                strideValues[i] = getString(R.string.register_stride_default);
            else
                strideValues[i] = 39 + i + getString(R.string.cm);
        }

        setNumberPickerTextColor(numberPicker, getResources().getColor(R.color.mec_dark_gray));
        setDividerColor(numberPicker, getResources().getColor(R.color.mec_light_gray));
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(171);
        // For an explicit stride the index is stride - 39. For example, 170 cm selects index 131,
        // whose label is 39 + 131 = 170 cm.
        if(check_stride == 1)
            numberPicker.setValue(0);
        else
           numberPicker.setValue(stride - 39);

        // The 172 labels cover the range 0 to 171 exactly, one label per picker position.
        numberPicker.setDisplayedValues(strideValues);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                // This reverses the label formula: index newVal shows 39 + newVal cm. Any scroll,
                // even back to index 0, sets check_stride to 0, and the set button handles the
                // index-0 case.
                stride = newVal + 39;
                Log.i("stepLength",""+newVal+stride);
                check_stride = 0;
            }
        });
    }

    /**
     * Finds the first EditText child, which is the picker's input field. Through reflection it
     * sets the colour of the private mSelectorWheelPaint used to draw the wheel items, colours the
     * EditText, and invalidates the picker so it redraws. Returns true once a child has been
     * recoloured, and false when no EditText child exists.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker,int color) {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                Field selectorWheelPaintField = null;
                try {
                    selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                selectorWheelPaintField.setAccessible(true);
                try {
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    // 必须调用invalidate更新
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                ((EditText)child).setTextColor(color);
                numberPicker.invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Scans NumberPicker's declared fields for mSelectionDivider and replaces it with a plain
     * ColorDrawable of the given colour. The loop stops at the first match. Reflection errors are
     * printed and otherwise ignored, which leaves the original divider in place.
     */
    private void setDividerColor(NumberPicker picker,int color) {

        java.lang.reflect.Field[] pickerFields = NumberPicker.class
                .getDeclaredFields();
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
