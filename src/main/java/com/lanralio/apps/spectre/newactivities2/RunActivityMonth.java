/*
 * Shows one month of run distances as a calendar, with the month's total distance, its daily
 * average, and a comparison with the previous month's daily average. The year, month and day
 * fields and currentDay hold the displayed month: currentDay must be set before any database
 * query, because every query takes its date range from it. onCreate, the back and forward arrows,
 * and the one-shot timer all run the same sequence: query the totals, fill the text views, flag
 * days that have records, rebuild the calendar cells and print the header. Swiping down replaces
 * this screen with the week view, and the function screen's result can switch to the step or sleep
 * screens.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.calendarview.CalendarView2;
import com.lanralio.apps.spectre.calendarview.MonthViewRun;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.RunSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RunActivityMonth extends AppCompatActivity {
    /**
     * Bundle keys used to save and restore the displayed date across recreation.
     */
    private static final String FIRST_DAY_OF_WEEK_PARAMETER = "firstDay";
    private static final String DAY_PARAMETER = "day";
    private static final String MONTH_PARAMETER = "month";
    private static final String YEAR_PARAMETER = "year";

    private int mYear;
    /**
     * Month is stored 1-based, so every Calendar call subtracts one when setting it and adds one
     * when reading it back.
     */
    private int mMonth;
    private int mDay;
    /**
     * One flag per day of the month, with indices 1 to 31 used for dates. getDBRecordMonth fills
     * it, and inputTestData and the calendar view read it.
     */
    boolean[] eventDays;
    CalendarView2 mCalendarView;
    RelativeLayout activity_step_month;
    ImageView imageViewFunction;
    ImageView imageViewMenu;
    ImageView imageViewGoal;
    ImageView imageViewBackDate;
    ImageView imageViewForwardDate;
    TextView textViewDate;
    TextView textViewStepsAvg;
    TextView textViewStepsTotal;
    TextView textViewCount;

    /**
     * Anchor date for all database queries; only its month and year matter, because each query
     * moves it to the first day of the month.
     */
    Date currentDay;
    Date today;
    /**
     * Fires once per second until reSetToday cancels it on its first run, so in practice the
     * refresh happens once, about a second after creation.
     */
    Timer reDrawTimer;

    /**
     * Touch-down position and latest move position, used to measure the vertical drag of a swipe.
     */
    float mPosX = 0;
    float mPosY = 0;
    float mCurPosX = 0;
    float mCurPosY = 0;

    /**
     * Per-day distance values indexed by day of month (1 to 31), rebuilt as 32 zeros before each
     * month query.
     */
    ArrayList<Integer> dataMonthArray = new ArrayList<>();


    /**
     * Created on the main thread, so reSetToday runs there even though the Timer posts the message
     * from its own thread.
     */
    private Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: {
                    reSetToday();
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_run_month);

        // The flags must exist before setDateByStateDependingOnView hands them to the calendar
        // view below.
        eventDaysReset();

        int firstDayOfWeek = 0;

        if (savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            setStateByCalendar(cal);

        } else {
            mDay = savedInstanceState.getInt(DAY_PARAMETER);
            mMonth = savedInstanceState.getInt(MONTH_PARAMETER);
            mYear = savedInstanceState.getInt(YEAR_PARAMETER);

            // onSaveInstanceState never stores this key, so getInt returns its default of 0 and
            // the week start matches a fresh start.
            firstDayOfWeek = savedInstanceState.getInt(FIRST_DAY_OF_WEEK_PARAMETER);
        }
        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        // Today truncated to midnight; currentDay starts here, so the first queries always cover
        // the current month.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);//使日期清零
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;
        mCalendarView = (CalendarView2) findViewById(R.id.monthView);
        setDateByStateDependingOnView();
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);

        // Renders the calendar into a hardware layer, which makes redrawing it cheaper while it is
        // unchanged.
        mCalendarView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(subMonth);
        imageViewForwardDate.setOnClickListener(addMonth);
        // Starts hidden because the first month shown is the current one. subMonth shows it again,
        // and addMonth hides it when it returns to the current month.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewStepsAvg = (TextView) findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView) findViewById(R.id.textViewStepsTotal);
        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Stored distances are divided by 1000 to print km: a SUM of 45000 gives 45.0 km total.
        float stepAvgKm = (float) stepAvg / 1000;
        float runTotal = (float) stepTotal / 1000;
        // The average divides by calendar days, not by days with records: 45.0 km in a 30-day
        // month shows 1.5 km.
        textViewStepsAvg.setText(String.format("%.1f", runTotal / daysInMonth) + " " + "km");
        textViewStepsTotal.setText(String.format("%.1f", runTotal) + " " + "km");


        textViewCount = (TextView) findViewById(R.id.textViewCount);
        // Previous month's total divided by that month's day count, already in km, so it can be
        // compared directly with runTotal / daysInMonth.
        float lastMonth = getDBRecord3(0);
        // Only the size of the difference is printed, and the chosen sentence ending gives its
        // direction; a tie falls to the "less" branch and shows 0.0.
        if (runTotal / daysInMonth > lastMonth) {
            textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1) + String.format(" %.1f ", runTotal / daysInMonth - lastMonth) + getResources().getString(R.string.run_month_goal_sentence_2_more));
        } else {
            textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1) + String.format(" %.1f ", lastMonth - runTotal / daysInMonth) + getResources().getString(R.string.run_month_goal_sentence_2_less));
        }

        // Clears the old cells before the query refills eventDays and inputTestData attaches one
        // view per flagged day.
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();
        dataMonthArrayReset();
        getDBRecordMonth(0);
        inputTestData();
        printDate();

        activity_step_month = (RelativeLayout) findViewById(R.id.activity_step_month);
        // Returning true from onTouch consumes ACTION_DOWN, which is required to receive the MOVE
        // and UP events that follow.
        activity_step_month.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // A downward drag of more than 25 pixels between touch-down and the last
                        // move counts as a swipe down.
                        if (mCurPosY - mPosY > 0
                                && Math.abs(mCurPosY - mPosY) > 25) {
                            // swipe down switches to the week view
                            Log.i("ACTION_UP", "向下");
                            collapse();

                        } else if (mCurPosY - mPosY < 0
                                && Math.abs(mCurPosY - mPosY) > 300) {

                        }

                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        mCurPosX = event.getX();
                        mCurPosY = event.getY();

                        break;
                    }
                }

                return true;
            }
        });
        reDrawTimer = new Timer();
        reDrawTimer.schedule(new MyTimerTask(), 1000, 1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DAY_PARAMETER, mDay);
        outState.putInt(MONTH_PARAMETER, mMonth);
        outState.putInt(YEAR_PARAMETER, mYear);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 777 is the request code used by functionClickListener, so only the function screen's
        // result is handled here.
        if (resultCode == RESULT_OK && (requestCode == 777)) {
            // The "choose" extra selects the next screen; that screen opens on today's date
            // (0-based month), and finish removes this one from the back stack.
            String resultString = data.getExtras().getString("choose");
            if (resultString.equals("choose_step")) {
                Intent intent = new Intent(this, StepActivity2.class);
                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else if (resultString.equals("choose_sleep")) {
                Intent intent = new Intent(this, SleepActivity2.class);
                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }

    }


    /**
     * Fills 32 zeros so that set(day, value) in getDBRecordMonth is valid for every day from 1 to
     * 31.
     */
    void dataMonthArrayReset() {
        dataMonthArray.clear();
        for (int i = 0; i < 32; i++) {
            dataMonthArray.add(0);
        }
    }

    private void collapse() {
        Intent intent = new Intent(RunActivityMonth.this, RunActivityWeek.class);
        startActivity(intent);
        // Slide animation for the switch to the week view; finish stops the two screens from
        // stacking.
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }

    void eventDaysReset() {
        // A new array of 32 false flags, replacing the old reference rather than clearing it.
        boolean dayArray[] = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
        eventDays = dayArray;

    }

    void printDate() {
        // Prints the 1-based month without padding, e.g. "2024/3".
        textViewDate.setText(mYear + "/" + mMonth);

    }

    View.OnClickListener addMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Calendar cal = Calendar.getInstance();
            // Builds the date from state with a 0-based month and then moves one month.
            // Calendar.add clamps the day, so January 31 becomes the last day of February.
            cal.set(mYear, mMonth - 1, mDay);
            cal.add(Calendar.MONTH, +1);
            // currentDay is updated first because the queries below take their range from it; the
            // state fields are updated after them.
            currentDay = cal.getTime();
            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);
            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);
            float stepAvgKm = (float) stepAvg / 1000;
            float runTotal = (float) stepTotal / 1000;
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            textViewStepsAvg.setText(String.format("%.1f", runTotal / daysInMonth) + " " + "km");
            textViewStepsTotal.setText(String.format("%.1f", runTotal) + " " + "km");

            float lastMonth = getDBRecord3(0);
            if (runTotal / daysInMonth > lastMonth) {
                textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1) + String.format(" %.1f ", runTotal / daysInMonth - lastMonth) + getResources().getString(R.string.run_month_goal_sentence_2_more));
            } else {
                textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1) + String.format(" %.1f ", lastMonth - runTotal / daysInMonth) + getResources().getString(R.string.run_month_goal_sentence_2_less));
            }
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();
            int firstDayOfWeek = 0;
            // Week start is reset to 0 on each rebuild, the same value onCreate uses.
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((MonthViewRun) mCalendarView).setDate(mMonth, mYear, eventDays);
            inputTestData();
            printDate();

            Calendar calToday = Calendar.getInstance();
            // Hides the forward arrow when the new month equals the real current month in both
            // year and month.
            if (cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }
        }
    };
    View.OnClickListener subMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            cal.set(mYear, mMonth - 1, mDay);
            // Same sequence as addMonth, one month back; moving back always leaves a later month
            // to return to, so the forward arrow is shown.
            cal.add(Calendar.MONTH, -1);
            currentDay = cal.getTime();
            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);
            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);
            float stepAvgKm = (float) stepAvg / 1000;
            float runTotal = (float) stepTotal / 1000;
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            textViewStepsAvg.setText(String.format("%.1f", runTotal / daysInMonth) + " " + "km");
            textViewStepsTotal.setText(String.format("%.1f", runTotal) + " " + "km");


            float lastMonth = getDBRecord3(0);
            if (runTotal / daysInMonth > lastMonth) {
                textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1) + String.format(" %.1f ", runTotal / daysInMonth - lastMonth) + getResources().getString(R.string.run_month_goal_sentence_2_more));
            } else {
                textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1) + String.format(" %.1f ", lastMonth - runTotal / daysInMonth) + getResources().getString(R.string.run_month_goal_sentence_2_less));
            }
            imageViewForwardDate.setVisibility(View.VISIBLE);
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();
            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((MonthViewRun) mCalendarView).setDate(mMonth, mYear, eventDays);
            inputTestData();
            printDate();
        }
    };


    /**
     * Runs on the Timer thread and only posts message 1, leaving all view work to redrawHandler on
     * the main thread.
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            redrawHandler.sendMessage(msg);

        }
    }


    void reSetToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonth - 1, mDay);
        // Adding zero months keeps the stored date, so this redraws the currently displayed month
        // with fresh database values.
        cal.add(Calendar.MONTH, 0);
        currentDay = cal.getTime();
        dataMonthArrayReset();
        eventDaysReset();
        getDBRecordMonth(0);
        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);
        float stepAvgKm = (float) stepAvg / 1000;
        float runTotal = (float) stepTotal / 1000;
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        textViewStepsAvg.setText(String.format("%.1f", runTotal / daysInMonth) + " " + "km");
        textViewStepsTotal.setText(String.format("%.1f", runTotal) + " " + "km");

        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();
        int firstDayOfWeek = 0;
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
        ((MonthViewRun) mCalendarView).setDate(mMonth, mYear, eventDays);
        inputTestData();
        printDate();

        Calendar calToday = Calendar.getInstance();
        // Checks only the month field against today when deciding to hide the forward arrow.
        if (cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)) {
            imageViewForwardDate.setVisibility(View.INVISIBLE);
        }
        Log.i("eee", "AAAAAAAAAAAA");

        // Cancelling here stops further timer runs, so the refresh happens only once.
        reDrawTimer.cancel();

    }


    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RunActivityMonth.this.finish();
        }
    };

    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunActivityMonth.this, FunctionActivity.class);
            // Started for a result with code 777, which onActivityResult checks.
            startActivityForResult(intent, 777);
        }
    };
    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunActivityMonth.this, RunSettingActivity.class);
            startActivity(intent);
        }
    };


    /**
     * Builds the state date at midnight, with Sunday as the first day of the week and a first week
     * that may hold a single day.
     */
    private Calendar getCalendarForState() {
        final Calendar newCalendar = Calendar.getInstance();

        newCalendar.setMinimalDaysInFirstWeek(1);
        newCalendar.setFirstDayOfWeek(Calendar.SUNDAY);

        newCalendar.set(Calendar.YEAR, mYear);
        newCalendar.set(Calendar.MONTH, mMonth - 1);
        newCalendar.set(Calendar.DAY_OF_MONTH, mDay);

        newCalendar.set(Calendar.HOUR_OF_DAY, 0);//使日期清零
        newCalendar.set(Calendar.MINUTE, 0);
        newCalendar.set(Calendar.SECOND, 0);
        newCalendar.set(Calendar.MILLISECOND, 0);

        return newCalendar;
    }

    /**
     * Converts Calendar's 0-based month to the 1-based month kept in mMonth.
     */
    public void setStateByCalendar(Calendar cal) {
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
    }

    private void setDateByStateDependingOnView() {

        // The cast is only done when the view really is a MonthViewRun.
        if (mCalendarView instanceof MonthViewRun) {
            ((MonthViewRun) mCalendarView).setDate(mMonth, mYear, eventDays);
        }
    }

    private void inputTestData() {

        MonthViewRun mMonthView = (MonthViewRun) mCalendarView;

        // Index 0 is handled apart from the loop; a fresh view is inflated for each day because an
        // Android view can have only one parent.
        View testView1 = getLayoutInflater().inflate(R.layout.test_view2_run, null);
        if (eventDays[0]) {

            mMonthView.addViewToDayInCurrentMonth(0, testView1);
        }

        for (int i = 1; i < 32; i++) {
            if (eventDays[i]) {
                testView1 = getLayoutInflater().inflate(R.layout.test_view2_run, null);
                mMonthView.addViewToDayInCurrentMonth(i, testView1);
            }
        }
    }


    /**
     * pageIndex chooses the column; every caller here passes 0, so distances are read from
     * recordRunDistance.
     */
    private void getDBRecordMonth(int pageIndex) {

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);//使日期清零
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        // Moving to day 1, then forward a month and back a day, gives the month's range: for
        // 2024-03-15 that is 2024-03-01 to 2024-03-31.
        calendarCurrent.set(Calendar.DATE, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DATE, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        // The dates are passed as bound arguments and the column name comes from the fixed choice
        // above. Rows with a value of zero or less are left out, so those days stay unflagged.
        Cursor cursor = db.rawQuery("select recordDate , " + columName + " from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select recordDate , " + columName + " from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <= " + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("tester dbQ: ", dbStreing);

        while (cursor.moveToNext()) {
            String date = cursor.getString(0);
            Log.i("date", date);
            // Parses the stored yyyy-MM-dd date only to get its day of month, which is the index
            // into both per-day arrays.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date d1 = null;
            try {
                d1 = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar thisDay = Calendar.getInstance();
            thisDay.setTime(d1);
            Log.i("date2", thisDay.get(Calendar.DATE) + "");
            // A record dated 2024-03-07 with value 3200 sets dataMonthArray[7] = 3200 and flags
            // eventDays[7].
            dataMonthArray.set(thisDay.get(Calendar.DATE), Integer.parseInt(cursor.getString(1)));
            eventDays[thisDay.get(Calendar.DATE)] = true;
        }
        // The helper, database and cursor are closed on each call, because each query opens a new
        // helper.
        db.close();
        dbhelper.close();
        cursor.close();
    }

    private String getDateTimeString(Date date) {
        // Gives the yyyy-MM-dd form used for both the range bounds and the stored dates, so the >=
        // and <= text comparisons cover whole days.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Returns the month's average over days with a value above zero, or 0 when no such days exist.
     */
    private int getDBRecord(int pageIndex) {
        int result = 0;
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);//使日期清零
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DATE, 1);

        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DATE, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        // In SQLite, AVG and SUM return NULL over an empty set, which reaches the null branch
        // below and returns 0.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("tester dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // The aggregate comes back as text; parsing it as a float and truncating turns
                // "2533.6" into 2533.
                result = Float.valueOf(stepCount).intValue();
                return result;
            } else {
                db.close();
                dbhelper.close();
                cursor.close();
                return result;
            }

        } else {
            db.close();
            dbhelper.close();
            cursor.close();
            return result;
        }
    }

    /**
     * Same month range and filter as getDBRecord, but returns the truncated SUM, which the callers
     * divide by 1000 to get km.
     */
    private int getDBRecord2(int pageIndex) {
        int result = 0;
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);//使日期清零
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DATE, 1);

        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DATE, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("tester dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();

                result = Float.valueOf(stepCount).intValue();
                return result;
            } else {
                db.close();
                dbhelper.close();
                cursor.close();
                return result;
            }

        } else {
            db.close();
            dbhelper.close();
            cursor.close();
            return result;
        }
    }

    /**
     * Returns the previous month's average distance per calendar day in km, or 0 when that month
     * has no positive values.
     */
    private float getDBRecord3(int pageIndex) {
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);//使日期清零
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DATE, 1);
        // Stepping back a month after moving to day 1 gives the previous month's first day:
        // current March 2024 gives 2024-02-01.
        calendarCurrent.add(Calendar.MONTH, -1);

        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DATE, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("tester dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // The calendar now sits on the previous month's last day, so this is that month's
                // length: 58000 in February 2024 gives 58000 / 29 / 1000 = 2.0 km.
                int daysInMonth = calendarCurrent.getActualMaximum(Calendar.DAY_OF_MONTH);
                return Float.valueOf(stepCount) / daysInMonth / 1000;
            } else {
                db.close();
                dbhelper.close();
                cursor.close();
                return 0;
            }

        } else {
            db.close();
            dbhelper.close();
            cursor.close();
            return 0;
        }
    }
}
