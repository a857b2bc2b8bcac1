/*
 * Shows one Monday-to-Sunday week of recorded step counts: a bar for each day, the week's total
 * and daily average, and a sentence comparing that average with the week before. getCurrentWeek
 * turns a chosen day into that week's Monday and Sunday and stores them in mDateMondayCurrent and
 * mDateSundayCurrent. The database queries read those two fields, so getCurrentWeek must run
 * before any refresh. Each refresh (onCreate, onResume or the back and forward arrows) clears
 * dataWeekArray, refills it from the spectre_record table, recomputes the totals and rebuilds the
 * bar chart, whose scale comes from the stored step goal. Vertical swipes on the root layout
 * switch to the day view or the month view, and the function menu can switch to the run or sleep
 * screens.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.StepSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StepActivityWeek extends AppCompatActivity {

    /**
     * Root layout that receives the vertical swipe gestures set up at the end of onCreate.
     */
    RelativeLayout activity_step_week;

    ImageView imageViewMenu;
    ImageView imageViewFunction;
    ImageView imageViewGoal;
    TextView textViewCount;
    TextView textViewStepsAvg;
    TextView textViewStepsTotal;
    TextView textViewDate;

    ImageView imageViewBackDate;
    ImageView imageViewForwardDate;
    BarChart barChart;

    /**
     * Midnight of the current date; the forward arrow hides once the displayed day is no longer
     * before it.
     */
    Date today;

    /**
     * Start point of the current touch, set on ACTION_DOWN, and latest point, updated on
     * ACTION_MOVE; only the Y difference decides the swipe on ACTION_UP.
     */
    float mPosX = 0f;
    float mPosY = 0f;
    float mCurPosX = 0f;
    float mCurPosY = 0f;
    /**
     * Goal in thousands of steps, since setBarChartBasic multiplies it by 1000; onCreate and
     * onResume replace this initial value with the stored preference before the chart is built.
     */
    private int stepGoal = 8;
    /**
     * Seven per-day step values, index 0 for Monday through 6 for Sunday, filled by getDBRecord3
     * and read by setupBarChartData.
     */
    ArrayList<Integer> dataWeekArray = new ArrayList<>();

    /**
     * A day inside the displayed week, at midnight; the arrows move it by seven days, and it stays
     * on that weekday because getCurrentWeek shifts only the Calendar it is given.
     */
    Date currentDay;
    /**
     * Monday and Sunday of the displayed week, written by getCurrentWeek and used as the inclusive
     * date range of the queries.
     */
    Date mDateMondayCurrent;
    Date mDateSundayCurrent;

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes this screen and returns to whatever screen opened it.
            finish();
        }
    };

    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(StepActivityWeek.this, FunctionActivity.class);
            // Request code 777 lets onActivityResult recognise the answer from the function menu.
            startActivityForResult(intent, 777);
        }
    };

    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(StepActivityWeek.this, StepSettingActivity.class);
            // Started without waiting for a result; when this screen comes back, onResume rereads
            // the goal, which the settings screen may have changed.
            startActivity(intent);
        }
    };

    View.OnClickListener clickBackDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            // Steps back one week from the displayed day and resets the time to midnight, so later
            // comparisons with today line up.
            currentDate.add(Calendar.DATE, -7);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            currentDay = currentDate.getTime();

            // Any earlier week has a later week to move to, so the forward arrow always becomes
            // visible here.
            imageViewForwardDate.setVisibility(View.VISIBLE);

            // Must run before the queries below, because it sets the Monday and Sunday fields they
            // read.
            String thisWeekStr = getCurrentWeek(currentDate);
            Log.i("thisWeekStr", thisWeekStr);
            textViewDate.setText(thisWeekStr);

            getDBRecord(0);

            int stepTotal = getDBRecord2(0);
            // Integer division over all seven days, whether or not each day has a record; for
            // example, a total of 50000 gives 7142.
            int stepAvg = stepTotal / 7;
            textViewStepsAvg.setText("" + stepAvg);
            textViewStepsTotal.setText("" + stepTotal);

            int lastWeekAvg = getDBRecord4(0);

            // A tie uses the "less" sentence with a difference of 0.
            if (stepAvg > lastWeekAvg){
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg-lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_more));
            } else {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastWeekAvg-stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_less));
            }

            // Clearing first makes days without a row in the new week show 0 instead of the
            // previous week's value.
            dataWeekArrayReset();
            getDBRecord3(0);


            // Sets the axis bounds, then the entries, then invalidates so the chart redraws with
            // the new week.
            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };

    View.OnClickListener clickForwardDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            currentDate.add(Calendar.DATE, 7);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            currentDay = currentDate.getTime();

            // Moving back one week and then forward one returns exactly to today, which hides the
            // arrow, so the view can't pass the current week.
            if (!currentDay.before(today)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }

            String thisWeekStr = getCurrentWeek(currentDate);
            textViewDate.setText(thisWeekStr);

            getDBRecord(0);

            int stepTotal = getDBRecord2(0);
            int stepAvg = stepTotal / 7;
            textViewStepsAvg.setText("" + stepAvg);
            textViewStepsTotal.setText("" + stepTotal);

            int lastWeekAvg = getDBRecord4(0);

            if (stepAvg > lastWeekAvg){
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg-lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_more));
            } else {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastWeekAvg-stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_less));
            }

            dataWeekArrayReset();
            getDBRecord3(0);

            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_week);


        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        // Midnight today serves both as the limit for the forward arrow and as the first displayed
        // day.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;

        // Also sets the Monday and Sunday fields that getDBRecord3 below needs, and leaves
        // calendarToday moved to that Sunday.
        String thisWeekStr = getCurrentWeek(calendarToday);

        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewDate.setText(thisWeekStr);

        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);

        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);
        // The screen opens on the current week, so there is no later week to move to yet.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        dataWeekArrayReset();
        getDBRecord3(0);


        textViewStepsAvg = (TextView) findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView) findViewById(R.id.textViewStepsTotal);
        getDBRecord(0);
        int stepTotal = getDBRecord2(0);
        int stepAvg = stepTotal / 7;
        textViewStepsAvg.setText("" + stepAvg);
        textViewStepsTotal.setText("" + stepTotal);


        textViewCount = (TextView) findViewById(R.id.textViewCount);

        int lastWeekAvg = getDBRecord4(0);

        if (stepAvg > lastWeekAvg){
            textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg-lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_more));
        } else {
            textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastWeekAvg-stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_less));
        }



        SharedPreferences sharedPref = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // Falls back to 7 when no goal has been stored.
        stepGoal = sharedPref.getInt("STEPGOAL", 7);

        barChart = (BarChart) findViewById(R.id.barChart);
        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();


        activity_step_week = (RelativeLayout) findViewById(R.id.activity_step_week);
        // Returning true consumes ACTION_DOWN, which Android requires for the layout to keep
        // receiving the MOVE and UP events of the same gesture.
        activity_step_week.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        // Starting the current point at the down point means a tap without
                        // movement gives a zero difference and triggers nothing.
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        break;

                    case MotionEvent.ACTION_MOVE: //移动
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP: // 起来
                        // Screen Y grows downward, so a positive difference is a downward swipe;
                        // more than 25 pixels opens the day view.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            Log.i("ACTION_UP", "向下");
                            collapse();
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 300)) {
                            // An upward swipe needs more than 300 pixels before the month view
                            // opens, a much longer distance than the downward case.
                            Log.i("ACTION_UP", "向上");
                            collapse2();
                        }
                        break;

                }
                return true;
            }
        });
    }

    /**
     * Restores exactly seven zero entries, so setupBarChartData can read indices 0 to 6 and days
     * with no row stay at 0.
     */
    void dataWeekArrayReset() {
        dataWeekArray.clear();
        for (int i=0; i<7; i++){
            dataWeekArray.add(0);
        }
    }

    /**
     * Handles the choice returned by the function menu started with request code 777. The "choose"
     * extra selects the run or sleep screen, which opens for today's date and replaces this
     * activity; any other value leaves this screen in place.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 777) {
                String resultString = data.getExtras().getString("choose");
                if (resultString.equals("choose_run")) {
                    Intent intent = new Intent(this, RunActivity2.class);
                    Calendar today = Calendar.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt("targetYear", today.get(Calendar.YEAR));
                    // Calendar.MONTH is zero-based, so January is passed as 0.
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
    }


    @Override
    protected void onResume() {
        super.onResume();

        // On every return to the foreground, including right after onCreate, the screen goes back
        // to the current week and rereads the goal before refreshing.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;
        textViewDate.setText(getCurrentWeek(calendarToday));
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        SharedPreferences sharedPref = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        stepGoal = sharedPref.getInt("STEPGOAL", 7);

        dataWeekArrayReset();
        getDBRecord3(0);
        getDBRecord(0);
        int stepTotal = getDBRecord2(0);
        int stepAvg = stepTotal / 7;
        textViewStepsAvg.setText("" + stepAvg);
        textViewStepsTotal.setText("" + stepTotal);

        int lastWeekAvg = getDBRecord4(0);

        if (stepAvg > lastWeekAvg){
            textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg-lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_more));
        } else {
            textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastWeekAvg-stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_less));
        }

        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();

    }


    /**
     * Moves mCalendar to the Monday of its week and then to that week's Sunday, treating Monday as
     * the first day whatever the locale says. It stores both dates in the shared fields and
     * returns them as a label. For example, a Wednesday gives DAY_OF_WEEK 4, so the offset is 2 -
     * 4 = -2 back to Monday, then +6 reaches Sunday; a Sunday gives an offset of -6. The caller's
     * Calendar ends on that Sunday.
     */
    public String getCurrentWeek(Calendar mCalendar) {
        int day_of_week = mCalendar.get(Calendar.DAY_OF_WEEK);
        int monday_offset;
        if (day_of_week == 1) {
            monday_offset = -6; // for sunday
        } else {
            monday_offset = 2 - day_of_week;
        }
        mCalendar.add(Calendar.DAY_OF_YEAR, monday_offset);
        Date mDateMonday = mCalendar.getTime();
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Date mDateSunday = mCalendar.getTime();

        // Day and short month name separated by a dot, in the default locale.
        String strDateFormat = "dd.MMM"; // 设置返回的日期格式

        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);

        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(mDateSunday);

        mDateMondayCurrent = mDateMonday;
        mDateSundayCurrent = mDateSunday;

        return MONDAY + " - " + SUNDAY;
    }

    /**
     * Subtracts 13 days and then adds 6, so a Calendar set on a Sunday yields the Monday and
     * Sunday of the previous week; for example, Sunday the 14th gives the 1st to the 7th. The
     * Calendar is left on that earlier Sunday.
     */
    public static String getLastWeek(Calendar mCalendar) {
        // 上周周一
        mCalendar.add(Calendar.DAY_OF_YEAR, -13);
        Date mDateMonday = mCalendar.getTime();
        // 上周末日期
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Date mDateSunday = mCalendar.getTime();

        String strDateFormat = "dd MMM"; // 设置返回的日期格式

        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(mDateSunday);

        // Characters 3 to 5 of "dd MMM" are the first three letters of the month name. When both
        // dates share them, the Monday keeps only its day number, giving a label such as "01 - 07
        // Mar".
        if (MONDAY.substring(3, 6).equals(SUNDAY.substring(3, 6))) {
            MONDAY = MONDAY.substring(0, 2);
        }


        return MONDAY + " - " + SUNDAY;
    }

    /**
     * 功能描述：Date： 下周周一， 周日的时间
     */
    public static String getNextWeek(Calendar mCalendar) {
        // Adds one day and then six more, so a Calendar on a Sunday yields the following Monday to
        // Sunday, formatted month first; the Calendar is left on that later Sunday.
        mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        Date mDateMonday = mCalendar.getTime();
        // 加6天得到周日时间
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Date Week_Sunday_Date = mCalendar.getTime();

        String strDateFormat = "MMM dd"; // 设置返回的日期格式

        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(Week_Sunday_Date);

        return MONDAY + " - " + SUNDAY;
    }

    /**
     * Value formatter that returns an empty string for every bar, so no number is drawn above the
     * bars.
     */
    public class MyValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###########0");
        }

        @Override
        public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
            return "";
        }
    }


    private void setBarChartBasic() {

        // Example: a goal of 7 puts the line at 8000; 8000 * 1.25 = 10000, which is rounded down
        // to whole thousands and raised by 1000 to a top of 11000, leaving room above the line.
        int rawMaxValue = (stepGoal+1)*1000;
        int maxValue = (int) (rawMaxValue* 1.25);
        maxValue = (maxValue/1000)*1000+1000;
        int minValue = 0;

        barChart.invalidate();
        barChart.getLegend().setEnabled(false);
        barChart.setDescription("");

        barChart.setScaleEnabled(false);
        barChart.setTouchEnabled(false);

        XAxis x = barChart.getXAxis();
        x.setEnabled(true);

        x.setPosition(XAxis.XAxisPosition.BOTTOM);

        x.setAvoidFirstLastClipping(false);

        x.setDrawGridLines(false);

        barChart.animateXY(500, 500);

        YAxis yLeft = barChart.getAxisLeft();
        // Both Y axes are hidden but still receive the range from 0 to the maximum, which sets the
        // bar scale.
        yLeft.setEnabled(false);

        yLeft.setAxisMinValue(minValue);
        yLeft.setAxisMaxValue(maxValue);
        yLeft.setStartAtZero(false);

        // Removing earlier lines first keeps a single limit line, since this method runs again on
        // each refresh.
        yLeft.removeAllLimitLines();

        // The dashed line sits at the raw value and is labelled with that same number.
        LimitLine ll = new LimitLine(rawMaxValue, ""+rawMaxValue);
        ll.setLineColor(getResources().getColor(R.color.mec_circle_orange));
        ll.setLineWidth(1f);
        ll.setTextColor(Color.WHITE);
        ll.setTextSize(10f);
        ll.enableDashedLine(5f, 5f, 1f);

        yLeft.addLimitLine(ll);

        YAxis yRight = barChart.getAxisRight();
        yRight.setEnabled(false);

        yRight.setAxisMinValue(minValue);
        yRight.setAxisMaxValue(maxValue);
        yRight.setStartAtZero(false);

        barChart.setDrawGridBackground(false);

    }

    private void setupBarChartData() {

        ArrayList<BarEntry> entries = new ArrayList<>();

        // X indices 0 to 6 pair each value with the Monday-to-Sunday labels, which are added below
        // in the same order.
        entries.add(new BarEntry(dataWeekArray.get(0), 0));
        entries.add(new BarEntry(dataWeekArray.get(1), 1));
        entries.add(new BarEntry(dataWeekArray.get(2), 2));
        entries.add(new BarEntry(dataWeekArray.get(3), 3));
        entries.add(new BarEntry(dataWeekArray.get(4), 4));
        entries.add(new BarEntry(dataWeekArray.get(5), 5));
        entries.add(new BarEntry(dataWeekArray.get(6), 6));

        BarDataSet dataset = new BarDataSet(entries, "Heart Rate");

        ArrayList<String> labels = new ArrayList<String>();

        labels.add(getString(R.string.alarm_monday));
        labels.add(getString(R.string.alarm_tuesday));
        labels.add(getString(R.string.alarm_wednesday));
        labels.add(getString(R.string.alarm_thursday));
        labels.add(getString(R.string.alarm_friday));
        labels.add(getString(R.string.alarm_saturday));
        labels.add(getString(R.string.alarm_sunday));

        XAxis x = barChart.getXAxis();
        barChart.setExtraBottomOffset(15);
        barChart.setExtraTopOffset(30);

        // Polish and Russian day labels get the smaller text size.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("pl")) {
            x.setTextSize(10f);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
            x.setTextSize(10f);
        }else{
            x.setTextSize(14f);
        }


        x.setTextColor(Color.parseColor("#FFFFFF"));

        barChart.setDrawBarShadow(true);

        BarData data = new BarData(labels, dataset);
        data.setValueFormatter(new MyValueFormatter());

        data.setValueTextSize(12f);

        // Passing the context lets the library resolve the color resource ID into an actual color.
        dataset.setColors(new int[]{R.color.mec_circle_orange}, StepActivityWeek.this);

        // 90 percent of each slot is left as space, which draws thin bars.
        dataset.setBarSpacePercent(90);

        dataset.setBarShadowColor(Color.parseColor("#11FFFFFF"));

        barChart.setData(data);

    }

    /**
     * Opens the day view for today's date with an enter-from-top animation, then closes this
     * screen.
     */
    private void collapse() {
        Intent intent = new Intent(this, StepActivity2.class);
        Calendar today = Calendar.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("targetYear", today.get(Calendar.YEAR));
        bundle.putInt("targetMonth", today.get(Calendar.MONTH));
        bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
        intent.putExtras(bundle);
        startActivity(intent);
        // 动画的反转播放。
        this.overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        this.finish();
    }

    /**
     * Opens the month view without passing a date, then closes this screen.
     */
    private void collapse2() {
        Intent intent = new Intent(this, StepActivityMonth.class);
        startActivity(intent);
        // 动画的反转播放。
        this.overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        this.finish();

    }

    /**
     * Averages the chosen column from the displayed week's Monday to its Sunday, counting only
     * rows above zero; pageIndex 0, 1 and 2 select steps, distance and calories. Returns 0 when no
     * row matches, because AVG is then NULL.
     */
    private int getDBRecord(int pageIndex) {
        int result = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date selectDateStart = c.getTime();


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

        // recordDate is compared as text; with the zero-padded yyyy-MM-dd form from
        // getDateTimeString, text order matches date order, and both ends are inclusive.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from " + "spectre_record" + " where " + "recordDate" + " >=? and " + "recordDate" + " <=? and " + columName + " >0",
                new String[]{
                        getDateTimeString(mDateMondayCurrent),
                        getDateTimeString(mDateSundayCurrent)
                });

        // Logs the query with its dates written in; the query that actually runs above uses bound
        // arguments instead.
        String dbStreing = "select AVG(" + columName + ") from " + "spectre_record" + " where " + "recordDate" + " >= " + getDateTimeString(mDateMondayCurrent).toString() + " and " + "recordDate" + " <=" + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("devuser dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // The result is read as text and parsed as a float because AVG returns a real;
                // intValue drops the fraction.
                return Float.valueOf(stepCount).intValue();
            }
        }

        db.close();
        dbhelper.close();
        cursor.close();

        return result;
    }

    /**
     * Uses the same range and filter as getDBRecord but sums the column; callers use this sum as
     * the week total and divide it by 7 for the average.
     */
    private int getDBRecord2(int pageIndex) {
        int result = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date selectDateStart = c.getTime();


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

        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from " + "spectre_record" + " where " + "recordDate" + " >=? and " + "recordDate" + " <=? and " + columName + " >0",
                new String[]{
                        getDateTimeString(mDateMondayCurrent),
                        getDateTimeString(mDateSundayCurrent)
                });

        String dbStreing = "select SUM(" + columName + ") from " + "spectre_record" + " where " + "recordDate" + " >= " + getDateTimeString(mDateMondayCurrent).toString() + " and " + "recordDate" + " <=" + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("devuser dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            // SUM yields NULL when no row has a positive value, so that case falls through to a
            // result of 0.
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                return Float.valueOf(stepCount).intValue();
            }
        }

        db.close();
        dbhelper.close();
        cursor.close();

        return result;
    }


    /**
     * Fills dataWeekArray with one value per weekday for the displayed week. Rows with zero are
     * included here, unlike in the sum and average, and days without a row keep the zero set by
     * dataWeekArrayReset.
     */
    private void getDBRecord3(int pageIndex) {

        Date selectDateStart;
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        selectDateStart = c.getTime();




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


        Cursor cursor = db.rawQuery("select " + "recordDate" + " , " + columName + " from " + "spectre_record" + " where " + "recordDate" + " >=? and " + "recordDate" + " <=? and " + columName + " >=0",
                new String[]{
                        getDateTimeString(mDateMondayCurrent),
                        getDateTimeString(mDateSundayCurrent)
                });

        String dbStreing = "select " + "recordDate" + " , " + columName + " from " + "spectre_record" + " where " + "recordDate" + " >= " + getDateTimeString(mDateMondayCurrent).toString() + " and " + "recordDate" + " <= " + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("devuser dbQ: ", dbStreing);

        while (cursor.moveToNext()) {
            String date = cursor.getString(0);
            Log.i("date", date);
            // Only the date part is parsed, so the stored string must begin with yyyy-MM-dd.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd" );
            Date d1 = null;
            try {
                d1 = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar thisDay = Calendar.getInstance();
            thisDay.setTime(d1);

            Log.i("date2", "" + thisDay.get(Calendar.DAY_OF_WEEK));

            if (thisDay.getFirstDayOfWeek() == Calendar.SUNDAY) {

            }

            // Map Sunday-based day of week to a Monday-first index (Monday = 1 ... Sunday = 7)
            int weekDay = thisDay.get(Calendar.DAY_OF_WEEK);
            // For example, Monday (2) becomes 1, while Sunday (1) becomes 0 and is then set to 7.
            if (--weekDay == 0) {weekDay = 7;}

            // Index weekDay - 1 runs from 0 for Monday to 6 for Sunday; when two rows share a
            // date, the later row overwrites the earlier one. The stored value must be integer
            // text for parseInt.
            dataWeekArray.set(weekDay-1, Integer.parseInt(cursor.getString(1)));
        }


        db.close();
        dbhelper.close();
        cursor.close();

    }




    /**
     * Averages the week before the displayed one: both bounds move back seven days, positive
     * values are summed, and the sum is divided by 7. For example, 42000 steps that week give
     * 6000, and a week with no rows gives 0.
     */
    private int getDBRecord4(int pageIndex) {
        Date lastMonday = mDateMondayCurrent;
        Date lastMSunday = mDateSundayCurrent;


        Calendar cM = Calendar.getInstance();
        cM.setTime(lastMonday);
        cM.add(Calendar.DATE, -7);
        lastMonday = cM.getTime();

        Calendar cS = Calendar.getInstance();
        cS.setTime(lastMSunday);
        cS.add(Calendar.DATE, -7);
        lastMSunday = cS.getTime();


        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date selectDateStart = c.getTime();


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

        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from " + "spectre_record" + " where " + "recordDate" + " >=? and " + "recordDate" + " <=? and " + columName + " >0",
                new String[]{
                        getDateTimeString(lastMonday),
                        getDateTimeString(lastMSunday)
                });

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                return Float.valueOf(stepCount).intValue()/7;
            }
        }

        db.close();
        dbhelper.close();
        cursor.close();

        return 0;
    }



    /**
     * Produces the yyyy-MM-dd form used both as the query bounds and as the format getDBRecord3
     * parses back.
     */
    private String getDateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

}
