/*
 * Edits a birthday that arrives as a "dd/MM/yyyy" string and returns it in the same format.
 * onCreate parses the "birthday" extra into a calendar and copies the year, the one-based month
 * and the day into the picker fields. It then sets up the DatePicker, whose change listener keeps
 * those fields current. The next button rebuilds a date from the fields and returns it under
 * "Birthday" with RESULT_OK, while back finishes with no result. The spinner text colours are
 * changed through the platform's own view ids and a private NumberPicker field.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MyBirthdayActivity extends AppCompatActivity {

    DatePicker datePicker;
    ImageView imageViewBack;
    ImageView imageViewNext;

    Resources system;

    int pickerYear = 1990;
    /**
     * After onCreate this holds a 1-based month (January = 1); every hand-off to Calendar or
     * DatePicker subtracts one.
     */
    int pickerMonth = 0;
    int pickerDay = 1;
    String birthdayStr = "";

    Calendar mCalendar = Calendar.getInstance();

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only year, month and day are set, so the current time of day stays in the calendar;
            // the date-only formatter drops it.
            Calendar nCalendar = Calendar.getInstance();
            nCalendar.set(pickerYear,pickerMonth-1,pickerDay);

            // Example: fields 1990, 3, 5 become Calendar month 2 and format as "05/03/1990".
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putString("Birthday", formatter.format(nCalendar.getTime()));
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_birthday);

        Bundle bundle = getIntent().getExtras();
        // The incoming string must match the same "dd/MM/yyyy" pattern the next button writes.
        birthdayStr = bundle.getString("birthday","");

        mCalendar = new GregorianCalendar();

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date birthday = null;
        try {
            // SimpleDateFormat is lenient by default, so a date such as 31/02/1990 rolls over into
            // March instead of failing.
            birthday = formatter.parse(birthdayStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mCalendar.setTime(birthday);

        pickerYear = mCalendar.get(Calendar.YEAR);
        // Example: "05/03/1990" gives Calendar.MONTH 2, which is stored here as 3.
        pickerMonth = mCalendar.get(Calendar.MONTH) + 1;    //January = 1
        pickerDay = mCalendar.get(Calendar.DAY_OF_MONTH);

        datePicker = (DatePicker)findViewById(R.id.datePicker);
        // The listener fires on every spinner change and keeps the three fields in step, so the
        // next button never has to read the widget.
        datePicker.init(pickerYear, pickerMonth - 1, pickerDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {

                pickerYear = year;
                pickerMonth = month + 1;
                pickerDay = dayOfMonth;

                Log.d("Date", "Year=" + pickerYear + " Month=" + pickerMonth
                        + " day=" + pickerDay);
            }
        });

        // Must run after datePicker is assigned, because it searches inside that view.
        set_timepicker_text_colour();

        imageViewNext = (ImageView)findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(nextClickListener);

        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
    }

    private void set_timepicker_text_colour() {

        // The ids are looked up in the "android" package because the DatePicker's spinners come
        // from the platform layout, not from the app's R class.
        system = Resources.getSystem();
        int day_id = system.getIdentifier("day", "id", "android");
        int month_id = system.getIdentifier("month", "id", "android");
        int year_id = system.getIdentifier("year", "id", "android");

        NumberPicker day_numberpicker = (NumberPicker) datePicker.findViewById(day_id);
        NumberPicker month_numberpicker = (NumberPicker) datePicker.findViewById(month_id);
        NumberPicker year_numberpicker = (NumberPicker) datePicker.findViewById(year_id);

        set_numberpicker_text_colour(day_numberpicker);
        set_numberpicker_text_colour(month_numberpicker);
        set_numberpicker_text_colour(year_numberpicker);
    }

    /**
     * For each child, reflection reads the private "mSelectorWheelPaint" field from the picker's
     * runtime class and recolours it, which affects the numbers above and below the selection. The
     * EditText child covers the selected value, and invalidate forces a redraw. getDeclaredField
     * sees only fields declared on that exact class; any lookup or access failure is logged, and
     * the spinner keeps its default colours.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker) {
        final int count = number_picker.getChildCount();
        final int color_blue = getResources().getColor(R.color.mec_dark_gray);
        for (int i = 0; i < count; i++) {
            View child = number_picker.getChildAt(i);
            try {
                Field wheelpaint_field = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                wheelpaint_field.setAccessible(true);
                ((Paint) wheelpaint_field.get(number_picker)).setColor(color_blue);
                ((EditText) child).setTextColor(color_blue);
                number_picker.invalidate();
            } catch (NoSuchFieldException e) {
                Log.i("NumberPickerTextColor", e.toString());
            } catch (IllegalAccessException e) {
                Log.i("NumberPickerTextColor", e.toString());
            } catch (IllegalArgumentException e) {
                Log.i("NumberPickerTextColor", e.toString());
            }
        }
    }

}
