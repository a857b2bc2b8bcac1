/*
 * Shows one month of step records from the spectre_record table: a marker on each calendar day
 * that has steps, the month's total, a per-day average and a comparison with the previous month's
 * average. The displayed month lives in mYear, mMonth (1-12) and mDay, and every refresh
 * (onCreate, the back and forward arrows, and the timer-driven reSetToday) follows the same order.
 * It sets currentDay, resets the per-day arrays, runs the queries, which all read currentDay, and
 * only then clears and refills the calendar view. A Timer posts one message to a main-thread
 * Handler about a second after creation, and the first redraw cancels the timer. A downward swipe
 * switches to the week view, and a choice returned from FunctionActivity opens the run or sleep
 * screen for today.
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
import com.lanralio.apps.spectre.calendarview.MonthView2;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.StepSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StepActivityMonth extends AppCompatActivity {

    /**
     * Declared as CalendarView2, but most calls cast it to MonthView2 without checking, so the
     * layout view with id monthView must be a MonthView2.
     */
    CalendarView2 mCalendarView;
    /**
     * mMonth is 1-12, while Calendar.MONTH is 0-11, so each conversion between them adds or
     * subtracts 1.
     */
    private int mDay;
    private int mMonth;
    private int mYear;
    /**
     * today is midnight of the day the screen was created; currentDay is a date inside the
     * displayed month, and every query takes its month range from it.
     */
    Date today;
    Date currentDay;

    RelativeLayout activity_step_month;
    /**
     * The ACTION_DOWN point of a touch and the latest ACTION_MOVE point, compared on ACTION_UP to
     * detect a swipe.
     */
    float mPosX = 0;
    float mPosY = 0;
    float mCurPosX = 0;
    float mCurPosY = 0;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate.
     */
    private static final String DAY_PARAMETER = "day";
    private static final String MONTH_PARAMETER = "month";
    private static final String YEAR_PARAMETER = "year";

    /**
     * One flag per day of the month at indexes 1-31, set by getDBRecordMonth for days that have a
     * value above zero.
     */
    boolean[] eventDays;
    /**
     * Value per day of the month, indexed by day number 1-31, filled by getDBRecordMonth.
     */
    ArrayList<Integer> dataMonthArray = new ArrayList<Integer>();

    ImageView imageViewMenu;
    TextView textViewDate;
    ImageView imageViewBackDate;
    ImageView imageViewForwardDate;
    TextView textViewStepsTotal;
    TextView textViewStepsAvg;
    TextView textViewCount;
    ImageView imageViewGoal;
    ImageView imageViewFunction;

    /**
     * Drives the single delayed redraw; cancelled inside reSetToday.
     */
    Timer reDrawTimer;

    /**
     * The menu icon closes this screen.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            finish();
        }
    };

    /**
     * This field is initialised while the activity is constructed on the main thread, so the
     * Handler is bound to the main looper and handleMessage may touch views; only what == 1 does
     * anything.
     */
    private Handler redrawHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    reSetToday();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens FunctionActivity with request code 777, which onActivityResult matches to read the
     * user's choice.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent();
            intent.setClass(StepActivityMonth.this, FunctionActivity.class);
            startActivityForResult(intent, 777);
        }
    };

    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent();
            intent.setClass(StepActivityMonth.this, StepSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Runs on the Timer's background thread, so it only posts a message and leaves the view work
     * to redrawHandler.
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            redrawHandler.sendMessage(msg);
        }
    }

    /**
     * Moves the display one month forward, then recomputes the statistics and rebuilds the
     * calendar.
     */
    View.OnClickListener addMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            // Calendar.add clamps the day, so day 31 of a 31-day month plus one month becomes the
            // last day of the following month, and mDay takes that clamped value below.
            cal.set(mYear, mMonth - 1, mDay);
            // 加一個月
            cal.add(Calendar.MONTH, +1);
            // currentDay has to change before the queries, because each of them derives its date
            // range from currentDay rather than from mYear and mMonth.
            currentDay = cal.getTime();

            dataMonthArrayReset();
            // A fresh all-false array is created before getDBRecordMonth sets flags, so marks from
            // the previous month do not carry over.
            eventDaysReset();
            getDBRecordMonth(0);

            // text view
            getDBRecord(0);
            int stepTotal = getDBRecord2(0);
            //每月平均步数 = 总步数/该月天数
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);

            int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Integer division over calendar days, not recorded days: 9300 steps in a 31-day month
            // gives 300.
            int stepAvg = stepTotal / daysInMonth;

            textViewStepsAvg.setText("" + stepAvg);
            textViewStepsTotal.setText("" + stepTotal);

            int lastMonthAvg = getDBRecord3(0);
            // Equal averages take the "less" branch and show a difference of 0.
            if (stepAvg > lastMonthAvg) {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg - lastMonthAvg) + " " + getResources().getString(R.string.step_month_goal_sentence_2_more));
            } else {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastMonthAvg - stepAvg) + " " + getResources().getString(R.string.step_month_goal_sentence_2_less));
            }

            // The state fields are copied from cal only after the queries, which do not read them.
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DATE);
            // The old day markers are removed before setDate so that inputTestData adds markers to
            // an empty month.
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();

            // 重設行事曆
            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((MonthView2) mCalendarView).setDate(mMonth, mYear, eventDays);
            inputTestData();
            printDate();

            Calendar calToday = Calendar.getInstance();
            int yearCurrent = cal.get(Calendar.YEAR);
            int monthCurrent = cal.get(Calendar.MONTH);
            // Reaching the current month and year hides the forward arrow, so navigation cannot go
            // past the present month.
            if (yearCurrent == calToday.get(Calendar.YEAR) && (monthCurrent == calToday.get(Calendar.MONTH))) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Moves the display one month back; apart from the arrow handling, it follows the same steps
     * as addMonth.
     */
    View.OnClickListener subMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            cal.set(mYear, mMonth - 1, mDay);
            // 減一個月
            cal.add(Calendar.MONTH, -1);
            currentDay = cal.getTime();

            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);

            // text view
            getDBRecord(0);
            int stepTotal = getDBRecord2(0);
            //每月平均步数 = 总步数/该月天数
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);

            int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            int stepAvg = stepTotal / daysInMonth;

            textViewStepsAvg.setText("" + stepAvg);
            textViewStepsTotal.setText("" + stepTotal);

            int lastMonthAvg = getDBRecord3(0);
            if (stepAvg > lastMonthAvg) {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg - lastMonthAvg) + " " + getResources().getString(R.string.step_month_goal_sentence_2_more));
            } else {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastMonthAvg - stepAvg) + " " + getResources().getString(R.string.step_month_goal_sentence_2_less));
            }
            // After stepping back, a later month exists, so the forward arrow is shown again.
            imageViewForwardDate.setVisibility(View.VISIBLE);

            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DATE);
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();

            // 重設行事曆
            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((MonthView2) mCalendarView).setDate(mMonth, mYear, eventDays);
            inputTestData();
            printDate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the initial screen for the current month, wires the controls and starts the
        // one-shot redraw timer.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_month);

        // eventDays must exist before setDateByStateDependingOnView passes it to the calendar.
        eventDaysReset();

        int firstDayOfWeek = 0;
        // 設定日期給行事曆
        if (savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            setStateByCalendar(cal);
        } else {
            // onSaveInstanceState never writes the firstDay key, so the getInt call below returns
            // its default of 0.
            mDay = savedInstanceState.getInt(DAY_PARAMETER);
            mMonth = savedInstanceState.getInt(MONTH_PARAMETER);
            mYear = savedInstanceState.getInt(YEAR_PARAMETER);
            firstDayOfWeek = savedInstanceState.getInt(FIRST_DAY_OF_WEEK_PARAMETER);
        }




        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        // 今天
        today = new Date();
        // Truncates today to midnight so it names the whole day.
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        // currentDay starts at today, so the statistics computed below cover the month that
        // contains today.
        currentDay = today;

        // 行事曆 view
        mCalendarView = (CalendarView2) findViewById(R.id.monthView);

        // The month view receives the state and the still-empty eventDays array here; markers are
        // added later by inputTestData.
        setDateByStateDependingOnView();
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
        mCalendarView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(subMonth);
        imageViewForwardDate.setOnClickListener(addMonth);
        // The screen opens on the month that contains today, so there is no later month to step
        // to.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewStepsAvg = (TextView) findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView) findViewById(R.id.textViewStepsTotal);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        // text view
        getDBRecord(0);
        int stepTotal = getDBRecord2(0);
        //每月平均步数 = 总步数/该月天数
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);

        // getActualMaximum gives the length of currentDay's month, for example 28 or 29 for the
        // second month, depending on the year.
        int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int stepAvg = stepTotal / daysInMonth;

        textViewStepsAvg.setText("" + stepAvg);
        textViewStepsTotal.setText("" + stepTotal);

        // This lookup must come before the setText calls below, and the arrow listeners and
        // reSetToday also depend on it having been done.
        textViewCount = (TextView) findViewById(R.id.textViewCount);
        int lastMonthAvg = getDBRecord3(0);
        if (stepAvg > lastMonthAvg) {
            textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg - lastMonthAvg) + " " + getResources().getString(R.string.step_month_goal_sentence_2_more));
        } else {
            textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastMonthAvg - stepAvg) + " " + getResources().getString(R.string.step_month_goal_sentence_2_less));
        }

        // monthViewTest
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();

        dataMonthArrayReset();
        getDBRecordMonth(0);

        inputTestData();
        printDate();


        activity_step_month = (RelativeLayout) findViewById(R.id.activity_step_month);
        // Swipe detection on the root layout: the start point is recorded on ACTION_DOWN, updated
        // on ACTION_MOVE and compared on ACTION_UP.
        activity_step_month.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;

                    // Only the vertical distance counts; pressing at y=100 and releasing at y=140
                    // is 40 pixels down, more than 25, so the screen collapses to the week view,
                    // while a tap without movement leaves a difference of 0 and does nothing.
                    case MotionEvent.ACTION_UP:
                        // 向下
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            Log.i("ACTION_UP", "向下");

                            collapse();
                        }
                        // 向上
                        else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 300)) {
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes ACTION_DOWN, which is needed to keep receiving the
                // ACTION_MOVE and ACTION_UP events of the same gesture.
                return true;
            }
        });

        // First run after 1000 ms, then every 1000 ms, until reSetToday cancels the timer when it
        // handles the first message.
        reDrawTimer = new Timer();
        reDrawTimer.schedule(new MyTimerTask(), 1*1000, 1*1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only day, month and year; the calendar's first weekday is not stored.
        super.onSaveInstanceState(outState);
        outState.putInt(DAY_PARAMETER, mDay);
        outState.putInt(MONTH_PARAMETER, mMonth);
        outState.putInt(YEAR_PARAMETER, mYear);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or any other request code does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 777:
                    // The "choose" extra selects the next screen: "choose_run" or "choose_sleep";
                    // any other value leaves this screen open.
                    String resultString = data.getExtras().getString("choose");

                    if (resultString.equals("choose_run")) {

                        Intent intent = new Intent(this, RunActivity2.class);

                        Calendar today = Calendar.getInstance();
                        Bundle bundle = new Bundle();
                        bundle.putInt("targetYear", today.get(Calendar.YEAR));
                        // targetMonth is passed 0-based, straight from Calendar.MONTH, unlike the
                        // 1-based mMonth used on this screen.
                        bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                        bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                        intent.putExtras(bundle);

                        startActivity(intent);

                        // This screen is closed after the switch, so the back button does not
                        // return to it.
                        finish();
                    }

                    else if (resultString.equals("choose_sleep")) {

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

                    break;

            }
        }
    }

    void dataMonthArrayReset() {
        // Makes 32 zero slots so that indexes 1-31 can be set by day number without bounds errors.
        dataMonthArray.clear();
        for (int i = 0; i < 32; i++) {
            dataMonthArray.add(0);
        }
    }

    private void collapse() {
        // Switches to the week view with a top-to-bottom animation and closes this screen.
        Intent intent = new Intent(this, StepActivityWeek.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }

    void eventDaysReset() {
        // 32 entries (four rows of 7 plus 4), so any day number from 1 to 31 is a valid index.
        eventDays = new boolean[]{
                false, false, false, false, false, false, false,
                false, false, false, false, false, false, false,
                false, false, false, false, false, false, false,
                false, false, false, false, false, false, false,
                false, false, false, false
        };

    }

    void printDate() {

        // Sets the month title from mMonth 1-12; any other value leaves the text unchanged.
        switch (mMonth) {
            case 1:
                textViewDate.setText(getString(R.string.month_1));
                break;
            case 2:
                textViewDate.setText(getString(R.string.month_2));
                break;
            case 3:
                textViewDate.setText(getString(R.string.month_3));
                break;
            case 4:
                textViewDate.setText(getString(R.string.month_4));
                break;
            case 5:
                textViewDate.setText(getString(R.string.month_5));
                break;
            case 6:
                textViewDate.setText(getString(R.string.month_6));
                break;
            case 7:
                textViewDate.setText(getString(R.string.month_7));
                break;
            case 8:
                textViewDate.setText(getString(R.string.month_8));
                break;
            case 9:
                textViewDate.setText(getString(R.string.month_9));
                break;
            case 10:
                textViewDate.setText(getString(R.string.month_10));
                break;
            case 11:
                textViewDate.setText(getString(R.string.month_11));
                break;
            case 12:
                textViewDate.setText(getString(R.string.month_12));
                break;
        }

    }

    void reSetToday() {

        // Rebuilds the displayed month in place; adding 0 months leaves cal on the current state
        // date, so only the queries and views are refreshed, and textViewCount is not updated
        // here.
        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonth - 1, mDay);
        cal.add(Calendar.MONTH, +0);
        currentDay = cal.getTime();

        dataMonthArrayReset();
        eventDaysReset();
        getDBRecordMonth(0);

        // text view
        getDBRecord(0);
        int stepTotal = getDBRecord2(0);
        //每月平均步数 = 总步数/该月天数
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);

        int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int stepAvg = stepTotal / daysInMonth;

        textViewStepsAvg.setText("" + stepAvg);
        textViewStepsTotal.setText("" + stepTotal);

        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DATE);
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();

        // 重設行事曆
        int firstDayOfWeek = 0;
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
        ((MonthView2) mCalendarView).setDate(mMonth, mYear, eventDays);
        inputTestData();
        printDate();

        Calendar calToday = Calendar.getInstance();
        int monthCurrent = cal.get(Calendar.MONTH);
        // Only the month field is compared with the current date here.
        if ((monthCurrent == calToday.get(Calendar.MONTH))) {
            imageViewForwardDate.setVisibility(View.INVISIBLE);
        }

        Log.i("eee", "AAAAAAAAAAAA");

        // Cancelling on the first message turns the periodic timer into a single redraw.
        reDrawTimer.cancel();
    }

    private Calendar getCalendarForState() {
        // Builds a Calendar at midnight of the state date, with weeks starting on Sunday (value 1)
        // and a first week that may hold a single day.
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setMinimalDaysInFirstWeek(1);
        newCalendar.setFirstDayOfWeek(1);

        newCalendar.set(Calendar.YEAR, mYear);
        newCalendar.set(Calendar.MONTH, mMonth - 1);
        newCalendar.set(Calendar.DATE, mDay);

        newCalendar.set(Calendar.HOUR_OF_DAY, 0);
        newCalendar.set(Calendar.MINUTE, 0);
        newCalendar.set(Calendar.SECOND, 0);
        newCalendar.set(Calendar.MILLISECOND, 0);

        return newCalendar;
    }

    public void setStateByCalendar(Calendar cal) {
        // Converts from Calendar's 0-based month to the 1-based mMonth.
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DATE);
    }

    private void setDateByStateDependingOnView() {
        // Passes the state to the calendar only when the view really is a MonthView2.
        if (mCalendarView instanceof MonthView2) {
            ((MonthView2) mCalendarView).setDate(mMonth, mYear, eventDays);
        }
    }

    private void inputTestData() {
        // Adds one inflated marker view to each flagged day; a new view is inflated for each day
        // because an Android view can have only one parent.
        MonthView2 mMonthView = (MonthView2) mCalendarView;

        View testView1 = getLayoutInflater().inflate(R.layout.test_view2, null);

        if (eventDays[0] == true) {
            mMonthView.addViewToDayInCurrentMonth(0, testView1);
        }

        for (int i = 1; i < 32; i++) {
            if (eventDays[i] == true) {
                testView1 = getLayoutInflater().inflate(R.layout.test_view2, null);
                mMonthView.addViewToDayInCurrentMonth(i, testView1);
            }
        }
    }

    private static final String FIRST_DAY_OF_WEEK_PARAMETER = "firstDay";

    private void getDBRecordMonth(int pageIndex) {
        // pageIndex 0, 1 or 2 selects the steps, distance or calories column.
        String columName = "";

        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }


        // The month range is computed from currentDay, not from mYear and mMonth.
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);

        // 這個月的第一天
        calendarCurrent.set(Calendar.DATE, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();

        // 這個月的最後一天
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DATE, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();


        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        // Dates are bound as yyyy-MM-dd strings; zero-padded strings in this form sort in date
        // order, so the text comparisons select whole days from the first to the last of the
        // month, and only rows with a value above 0 are returned.
        Cursor cursor = db.rawQuery("select recordDate , "+columName+" from spectre_record where " +
                "recordDate >=? and " +
                "recordDate <=? and "+columName+" >0",
                new String[]{getDateTimeString(mDateMonthFirstDay),
                        getDateTimeString(mDateMonthLastDay)});
        // A readable form of the query, built only for the debug log; the query above uses bound
        // parameters.
        String dbStreing = "select recordDate , "+columName+" from spectre_record where " +
                "recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and "
                + "recordDate <= " + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("jdoe dbQ: ", dbStreing);

        while (cursor.moveToNext()) {
            String date = cursor.getString(0);
            Log.i("date", date);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date d1 = null;
            try {
                d1 = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar thisDay = Calendar.getInstance();
            thisDay.setTime(d1);
            Log.i("date2", "" + thisDay.get(Calendar.DATE));

            // Each row's value and flag go to the slot for its day of the month; if two rows fall
            // on the same day, the later row overwrites the earlier value.
            dataMonthArray.set(thisDay.get(Calendar.DATE), Integer.parseInt(cursor.getString(1)));
            eventDays[thisDay.get(Calendar.DATE)] = true;

        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    private String getDateTimeString(Date date) {
        // Formats with the default locale as yyyy-MM-dd, the form the queries compare against
        // recordDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        return dateFormat.format(date);
    }

    // month average
    private int getDBRecord(int pageIndex) {
        // Averages the chosen column over the rows in the month range whose value is above 0, and
        // truncates the result to an int.
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);

        // 這個月的第一天
        calendarCurrent.set(Calendar.DATE, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();

        // 這個月的最後一天
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DATE, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";

        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // An aggregate query always returns one row, and AVG gives NULL when no rows match, which
        // is why the null check below returns 0.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where " +
                "recordDate >=? and " +
                "recordDate <=? and "+columName+" >0",
                new String[]{getDateTimeString(mDateMonthFirstDay),
                        getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where " +
                "recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and "
                + "recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("jdoe dbQ: ", dbStreing);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // Parsed as a float and truncated: an average of 4321.6 returns 4321.
                return Float.valueOf(stepCount).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();

        return 0;
    }

    // month sum step
    private int getDBRecord2(int pageIndex) {
        // Sums the chosen column over the month that contains currentDay; with no matching rows
        // SUM gives NULL and the method returns 0.
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);

        // 這個月的第一天
        calendarCurrent.set(Calendar.DATE, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();

        // 這個月的最後一天
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DATE, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";

        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where " +
                "recordDate >=? and " +
                "recordDate <=? and "+columName+" >0",
                new String[]{getDateTimeString(mDateMonthFirstDay),
                        getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select SUM(" + columName + ") from spectre_record where " +
                "recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and "
                + "recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("jdoe dbQ: ", dbStreing);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();

                // The database, helper and cursor are closed before returning, and the same closes
                // run on the fall-through path.
                return Float.valueOf(stepCount).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();

        return 0;
    }

    // last month average
    private int getDBRecord3(int pageIndex) {
        // Gives the previous month's total divided by that month's number of days, the same
        // per-day measure used for the current month's average.
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);

        // 上個月的第一天
        calendarCurrent.set(Calendar.DATE, 1);
        // Moving to day 1 first and then back one month always lands on the first day of the
        // previous month, and Calendar.add rolls the year back when the current month is the first
        // month.
        calendarCurrent.add(Calendar.MONTH, -1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();

        // 上個月的最後一天
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DATE, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";

        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where " +
                "recordDate >=? and " +
                "recordDate <=? and "+columName+" >0",
                new String[]{getDateTimeString(mDateMonthFirstDay),
                        getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select SUM(" + columName + ") from spectre_record where " +
                "recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and "
                + "recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("jdoe dbQ: ", dbStreing);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();

                // calendarCurrent still sits on the previous month's last day, so this is that
                // month's length: a sum of 5600 in a 28-day month returns 200.
                int daysInMonth = calendarCurrent.getActualMaximum(Calendar.DAY_OF_MONTH);
                return Float.valueOf(stepCount).intValue() / daysInMonth;
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();

        return 0;
    }
}
