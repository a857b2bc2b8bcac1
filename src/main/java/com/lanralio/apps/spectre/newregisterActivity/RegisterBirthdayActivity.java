/*
 * Collects a birth date from a DatePicker, saves it as a "dd/MM/yyyy" string under "Birthday" in
 * the private "SPECTRE" preferences, then opens RegisterTallActivity. onCreate starts the picker
 * at 1 January 1990. Its change listener copies each change into pickerYear, pickerMonth and
 * pickerDay, and the next listener reads only those fields. The picker's day, month and year
 * wheels are recoloured through reflection. Back just finishes this screen.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RegisterBirthdayActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewNext;

    DatePicker datePicker;

    Resources system;

    /**
     * These defaults match the init call in onCreate, because the change listener fires only when
     * the user moves the picker, so an untouched picker saves "01/01/1990". Month is zero-based
     * like Calendar, so 0 is January.
     */
    int pickerYear = 1990;
    int pickerMonth = 0;
    int pickerDay = 1;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Calendar mCalendar = Calendar.getInstance();
            // Only the date part is set and the formatter drops the time of day. For example,
            // 1990, 0, 1 formats as "01/01/1990".
            mCalendar.set(pickerYear, pickerMonth, pickerDay);

            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // commit writes synchronously, so the value is stored before the next screen starts.
            settings.edit().putString("Birthday", formatter.format(mCalendar.getTime())).commit();

            Intent intent = new Intent(RegisterBirthdayActivity.this, RegisterTallActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_birthday);

        datePicker = (DatePicker)findViewById(R.id.datePicker);
        datePicker.init(1990, 0, 1, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day)
            {
                pickerYear = year;
                pickerMonth = month;
                pickerDay = day;
                // The month is logged one-based, so January shows as Month=1.
                Log.d("Date", "Year="+pickerYear+" Month="+(pickerMonth+1)+" day="+pickerDay);
            }
        });

        // This must run after datePicker is assigned, because it searches the picker's own child
        // views.
        set_timepicker_text_colour();

        imageViewNext = (ImageView)findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(nextClickListener);

        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
    }

    private void set_timepicker_text_colour()
    {
        /***** Get the Id's of the day, month & year dialers dynamically *****/
        int day_id, month_id, year_id;

        system = Resources.getSystem();
        // The wheels are found by the framework ids "day", "month" and "year" in the android
        // package. This works only while the DatePicker layout uses NumberPickers with those ids.
        day_id = system.getIdentifier("day", "id", "android");
        month_id = system.getIdentifier("month", "id", "android");
        year_id = system.getIdentifier("year", "id", "android");

        /***** Loop through each field to set the color *****/
        NumberPicker day_numberpicker = (NumberPicker) datePicker.findViewById(day_id);
        NumberPicker month_numberpicker = (NumberPicker) datePicker.findViewById(month_id);
        NumberPicker year_numberpicker = (NumberPicker) datePicker.findViewById(year_id);

        set_numberpicker_text_colour(day_numberpicker);
        set_numberpicker_text_colour(month_numberpicker);
        set_numberpicker_text_colour(year_numberpicker);
    }

    private void set_numberpicker_text_colour(NumberPicker number_picker)
    {
        final int count = number_picker.getChildCount();
        // The colour applied to every wheel is R.color.mec_dark_gray, whatever the variable name
        // says.
        final int color_blue = getResources().getColor(R.color.mec_dark_gray);

        for(int i = 0; i < count; i++){
            View child = number_picker.getChildAt(i);

            try{
                // The private mSelectorWheelPaint paints the values drawn above and below the
                // centre of the wheel. The child's text colour covers the centred value, and
                // invalidate redraws the wheel with both.
                Field wheelpaint_field = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                wheelpaint_field.setAccessible(true);

                ((Paint)wheelpaint_field.get(number_picker)).setColor(color_blue);
                ((EditText)child).setTextColor(color_blue);
                number_picker.invalidate();
            }
            catch(NoSuchFieldException e){
                // If the field is missing or can't be reached, the failure is only logged and that
                // wheel keeps its default colours.
                Log.i("NumberPickerTextColor", e.toString());
            }
            catch(IllegalAccessException e){
                Log.i("NumberPickerTextColor", e.toString());
            }
            catch(IllegalArgumentException e){
                Log.i("NumberPickerTextColor", e.toString());
            }
        }
    }
}
