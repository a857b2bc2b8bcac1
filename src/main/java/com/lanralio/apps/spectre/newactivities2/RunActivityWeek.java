/*
 * Shows one Monday-to-Sunday week of running distance from the spectre_record table as a seven-bar
 * chart. It also shows the week's total and daily average in km, and a sentence comparing that
 * average with the week before. The displayed week is tracked by currentDay. getCurrentWeek turns
 * it into mDateMondayCurrent and mDateSundayCurrent, which all four query methods read, so it must
 * run before them. onCreate, onResume and the two arrow handlers each run the same steps: compute
 * the week, query the totals, reset and refill dataWeekArray, then rebuild and redraw the chart.
 * Vertical swipes and the menu, function and goal icons lead to other screens.
 */
package com.lanralio.apps.spectre.newactivities2;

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
import com.lanralio.apps.spectre.newactivities.RunSettingActivity;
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

public class RunActivityWeek extends AppCompatActivity {
    ImageView imageViewMenu, imageViewFunction, imageViewGoal;
    ImageView imageViewBackDate, imageViewForwardDate;
    RelativeLayout activity_step_week;

    TextView textViewDate, textViewStepsAvg, textViewStepsTotal, textViewCount;

    /**
     * Start point (mPosX, mPosY) and latest point (mCurPosX, mCurPosY) of the current touch
     * gesture; only the Y pair decides a swipe.
     */
    float mPosX = 0;
    float mPosY = 0;
    float mCurPosX = 0;
    float mCurPosY = 0;

    /**
     * today holds the current date at midnight. currentDay is a day inside the displayed week,
     * moved from today in steps of seven days, so it equals today again when the view is back on
     * the current week.
     */
    Date today;
    Date currentDay;

    /**
     * Bounds of the displayed week, written by getCurrentWeek and passed as yyyy-MM-dd strings to
     * every query method.
     */
    Date mDateMondayCurrent;
    Date mDateSundayCurrent;

    BarChart barChart;

    /**
     * 0 selects the minutes goal and any other value the distance goal; these defaults hold until
     * the SPECTRE preferences are read.
     */
    int runM_or_runD=0;
    int runMGoal=5;
    int runDGoal=9;

    /**
     * Seven per-day distances, index 0 for Monday through 6 for Sunday, filled by getDBRecord3 and
     * read by setupBarChartData.
     */
    ArrayList<Integer> dataWeekArray=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_week);

        imageViewMenu=(ImageView)findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        imageViewFunction=(ImageView)findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        today = new Date();

        // Clearing the time fields makes today midnight, so the before() check in clickForwardDate
        // compares whole days.
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();

        currentDay=today;

        // getCurrentWeek leaves c on Sunday and stores the week bounds; it has to run before the
        // queries below, which read those bounds.
        String thisWeekStr=getCurrentWeek(c);
        textViewDate=(TextView)findViewById(R.id.textViewDate);
        textViewDate.setText(thisWeekStr);

        imageViewGoal=(ImageView)findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        imageViewBackDate=(ImageView)findViewById(R.id.imageViewBackDate);
        imageViewForwardDate=(ImageView)findViewById(R.id.imageViewForwardDate);

        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);

        // The forward arrow starts hidden because the view opens on the current week, and no later
        // week is offered.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        dataWeekArrayReset();

        // Fills dataWeekArray for the week just computed; setupBarChartData reads it further down.
        getDBRecord3(0);

        textViewStepsAvg=(TextView)findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal=(TextView)findViewById(R.id.textViewStepsTotal);

        getDBRecord(0);
        int stepTotal=getDBRecord2(0);

        // Dividing by 1000 treats the stored distance as metres; e.g. a total of 14000 gives 14.0
        // km total and 2.0 km average. The average always divides by 7, not by the number of days
        // that have records.
        float runAvg=((float)stepTotal/7)/1000;
        float runTotal=((float)stepTotal)/1000;

        textViewStepsAvg.setText(String.format("%.1f km",runAvg));
        textViewStepsTotal.setText(String.format("%.1f km",runTotal));

        // The goals are loaded before setBarChartBasic, the first place that uses them.
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal= settings.getInt("RUNMGOAL", 5);
        runDGoal= settings.getInt("RUNDGOAL", 9);

        barChart = (BarChart) findViewById(R.id.barChart);
        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();

        textViewCount=(TextView)findViewById(R.id.textViewCount);

        // getDBRecord4 returns last week's daily average in the same km unit as runAvg.
        float lastWeekAvg=getDBRecord4(0);

        // The difference is always printed as a positive number; e.g. 2.0 against 2.5 prints 0.5
        // with the _less sentence. Equal averages also take the _less branch.
        if(runAvg>lastWeekAvg){
            textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",(runAvg-lastWeekAvg))+getResources().getString(R.string.run_week_goal_sentence_2_more));
        }else {
            textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",(lastWeekAvg-runAvg))+getResources().getString(R.string.run_week_goal_sentence_2_less));
        }

        // Swipes are read on the root layout so they work anywhere on the screen.
        activity_step_week=(RelativeLayout)findViewById(R.id.activity_step_week);

        activity_step_week.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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
                    case MotionEvent.ACTION_UP:
                        // Downward drags over 25 px open the day view, while upward drags need
                        // over 300 px to open the month view. mCurPosY starts at the ACTION_DOWN
                        // point and follows ACTION_MOVE.
                        if(( mCurPosY-mPosY > 0)&&( Math.abs(mCurPosY-mPosY) > 25) ){
                            //向下滑动
                            Log.i("ACTION_UP", "向下");
                            collapse();
                        }else if(( mCurPosY-mPosY < 0)&&( Math.abs(mCurPosY-mPosY) > 300) ){
                            //向上滑动
                            Log.i("ACTION_UP", "向上");
                            collapse2();
                        }
                        break;
                }
                // Returning true consumes every event, so ACTION_MOVE and ACTION_UP keep reaching
                // this listener after ACTION_DOWN.
                return true;
            }
        });
    }

    /**
     * Puts back seven zeros so days without a record draw an empty bar; it must run before
     * getDBRecord3, which only overwrites the days it finds.
     */
    void dataWeekArrayReset(){
        dataWeekArray.clear();
        for(int i=0;i<7;i++)
            dataWeekArray.add(0);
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
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 777 is the request code used by functionClickListener, so only the FunctionActivity
        // choice is handled; its extras are expected to carry a choose string.
        if( resultCode == RESULT_OK && requestCode == 777)
        {
            String resultString = data.getExtras().getString("choose");
            switch(resultString) {
                case "choose_step":
                    // Opens the step screen on today's date (MONTH is zero-based, as Calendar
                    // gives it) and finishes this screen so it is not left in the back stack.
                    Intent intent1=new Intent(RunActivityWeek.this, StepActivity2.class);
                    Calendar today = Calendar.getInstance();

                    Bundle bundle = new Bundle();
                    bundle.putInt("targetYear", today.get(Calendar.YEAR));
                    bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent1.putExtras(bundle);

                    startActivity(intent1);
                    finish();
                    break;
                case "choose_sleep":
                    // Same as the step case, but for the sleep screen.
                    Intent intent2=new Intent(RunActivityWeek.this, SleepActivity2.class);
                    Calendar today2 = Calendar.getInstance();

                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("targetYear", today2.get(Calendar.YEAR));
                    bundle2.putInt("targetMonth", today2.get(Calendar.MONTH));
                    bundle2.putInt("targetDay", today2.get(Calendar.DAY_OF_MONTH));
                    intent2.putExtras(bundle2);

                    startActivity(intent2);
                    finish();
                    break;
                // Any other choice leaves this screen open on its current week.
                default:

                    break;

            }
        }
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu icon only closes this screen.
            finish();
        }
    };

    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Started for a result so onActivityResult receives the chosen screen.
            Intent intent = new Intent(RunActivityWeek.this, FunctionActivity.class);
            startActivityForResult(intent,777);

        }
    };

    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No result is awaited; onResume rereads the goal preferences when this screen comes
            // back.
            Intent intent = new Intent(RunActivityWeek.this, RunSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Runs after onCreate and on every return. It resets the view to the current week, which drops
     * any back or forward navigation, and rereads the goals that RunSettingActivity may have
     * changed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        today = new Date();

        Calendar c1 = Calendar.getInstance();
        c1.setTime(today);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);
        today = c1.getTime();

        currentDay=today;

        textViewDate.setText(getCurrentWeek(c1));
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal= settings.getInt("RUNMGOAL", 5);
        runDGoal= settings.getInt("RUNDGOAL", 9);

        dataWeekArrayReset();

        getDBRecord3(0);

        getDBRecord(0);
        int stepTotal=getDBRecord2(0);

        float runAvg=((float)stepTotal/7)/1000;
        float runTotal=((float)stepTotal)/1000;

        textViewStepsAvg.setText(String.format("%.1f km",runAvg));
        textViewStepsTotal.setText(String.format("%.1f km",runTotal));

        float lastWeekAvg=getDBRecord4(0);

        if(runAvg>lastWeekAvg){
            textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",(runAvg-lastWeekAvg))+getResources().getString(R.string.run_week_goal_sentence_2_more));
        }else {
            textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",(lastWeekAvg-runAvg))+getResources().getString(R.string.run_week_goal_sentence_2_less));
        }

        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();
    }

    /**
     * Moves mCalendar to the Monday of its week and then to that week's Sunday, leaving it on
     * Sunday, and records both dates in mDateMondayCurrent and mDateSundayCurrent. DAY_OF_WEEK
     * counts Sunday as 1, so Sunday goes back six days and any other day moves by 2 minus its
     * value; e.g. Wednesday (4) moves by -2. The label follows the MMM dd - MMM dd pattern in the
     * default locale.
     */
    public String getCurrentWeek(Calendar mCalendar) {

        int day_of_week = mCalendar.get(Calendar.DAY_OF_WEEK);

        int monday_offset;
        if (day_of_week == 1) {
            monday_offset= -6;
        } else {
            monday_offset = 2 - day_of_week;
        }

        mCalendar.add(Calendar.DAY_OF_YEAR, monday_offset);
        Date mDateMonday = mCalendar.getTime();

        mCalendar.add(Calendar.DAY_OF_YEAR, 6);

        Date mDateSunday = mCalendar.getTime();
        String strDateFormat = "MMM dd";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(mDateSunday);

        mDateMondayCurrent=mDateMonday;
        mDateSundayCurrent=mDateSunday;

        return MONDAY+" - "+SUNDAY;
    }

    /**
     * Static and independent of the activity's fields; it mutates mCalendar. From a Sunday, -13
     * days reaches the Monday of the previous week and +6 its Sunday. When the characters after
     * "dd " match, both dates share a month and the Monday is cut to its day number, giving a
     * label like 01 - 07 followed by the month.
     */
    public static String getLastWeek(Calendar mCalendar) {
        mCalendar.add(Calendar.DAY_OF_YEAR, -13);
        Date mDateMonday = mCalendar.getTime();

        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Date mDateSunday = mCalendar.getTime();
        String strDateFormat = "dd MMM";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(mDateSunday);

        if (MONDAY.substring(3, 6).equals(SUNDAY.substring(3, 6))) {
            MONDAY = MONDAY.substring(0, 2);
        }

        return MONDAY + " - " + SUNDAY;
    }

    /**
     * From a Sunday, +1 reaches the next Monday and +6 more its Sunday; mCalendar is left on that
     * Sunday.
     */
    public static String getNextWeek(Calendar mCalendar) {
        mCalendar.add(Calendar.DAY_OF_YEAR, +1);
        Date mDateMonday = mCalendar.getTime();

        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Date Week_Sunday_Date = mCalendar.getTime();
        String strDateFormat = "MMM dd";

        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(Week_Sunday_Date);

        return MONDAY+" - "+SUNDAY;
    }

    /**
     * Sets the shared y-axis range and the goal limit line. runM_or_runD is set to 1 here, so the
     * distance branch runs whatever the preference holds. The maximum takes 1.25 times the goal,
     * rounds it down to thousands and adds 1000; e.g. runDGoal 9 gives 5000, then 6250, 6000 and
     * 7000.
     */
    private void setBarChartBasic(){

        //"雙目標"情況下,來到wait for enhance

        runM_or_runD=1;

        int rawMaxValue=0;

        if (runM_or_runD == 0) {
            // Minutes goal stored as seconds: (runMGoal+1)*5 minutes times 60; e.g. 5 gives 1800,
            // and the maximum becomes 3000.
            rawMaxValue= (runMGoal+1)*5 * 60;
        }
        else {
            // Distance goal in metres, 500 per step of runDGoal; e.g. 9 gives 5000, labelled 5.0
            // km below.
            rawMaxValue=(runDGoal+1) * 500;
        }

        int maxValue=(int)(rawMaxValue*1.25)/1000*1000+1000;

        int minValue=0;

        barChart.invalidate();

        // dont show the range of value
        barChart.getLegend().setEnabled(false);
        // no description text
        barChart.setDescription("");
        // disable scaling and touch
        barChart.setScaleEnabled(false);
        barChart.setTouchEnabled(false);

        // get the bottom axis
        XAxis x = barChart.getXAxis();
        x.setEnabled(true);
        // control the x-axis labels position
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        // disable the vertical gird lines
        x.setAvoidFirstLastClipping(false);
        x.setDrawGridLines(false);

        // animate the bar which get displayed
        barChart.animateXY(500, 500);

        // get the left axis
        YAxis yLeft = barChart.getAxisLeft();
        // disable
        yLeft.setEnabled(false);
        // Both y-axes get the same fixed range, so bar heights and the limit line share one scale.
        yLeft.setAxisMinValue(minValue);
        yLeft.setAxisMaxValue(maxValue);
        yLeft.setStartAtZero(false);

        // Old limit lines are removed first because this method runs on every refresh, and they
        // would otherwise pile up.
        yLeft.removeAllLimitLines();

        if(runM_or_runD==0) {
            // The line sits at the goal in seconds but is labelled in minutes; e.g. runMGoal 5
            // puts 30 min at 1800.
            LimitLine ll = new LimitLine(rawMaxValue, (runMGoal + 1) * 5 + " " + getResources().getString(R.string.min));
            ll.setLineColor(getResources().getColor(R.color.mec_circle_green));
            ll.setLineWidth(1f);
            ll.setTextColor(Color.WHITE);
            ll.setTextSize(10f);
            ll.enableDashedLine(5f, 5f, 1f);
            yLeft.addLimitLine(ll);
        }else {
            // (runDGoal+1)*0.5 is a double, so the label reads like 5.0 followed by km.
            LimitLine ll = new LimitLine(rawMaxValue, (runDGoal + 1) * 0.5 + "  km");
            ll.setLineColor(getResources().getColor(R.color.mec_circle_green));
            ll.setLineWidth(1f);
            ll.setTextColor(Color.WHITE);
            ll.setTextSize(10f);
            ll.enableDashedLine(5f, 5f, 1f);
            yLeft.addLimitLine(ll);
        }

        // get the right axis
        YAxis yRight = barChart.getAxisRight();
        yRight.setEnabled(false);
        yRight.setAxisMinValue(minValue);
        yRight.setAxisMaxValue(maxValue);
        yRight.setStartAtZero(false);

        barChart.setDrawGridBackground(false);
    }

    //reset完再來資料
    private void setupBarChartData() {
        // One entry per weekday, taken from dataWeekArray with x indices 0 to 6 that match the
        // Monday-first labels below; dataWeekArray must hold exactly seven values.
        ArrayList<BarEntry> yVals1 = new ArrayList<>();

        yVals1.add(new BarEntry(dataWeekArray.get(0), 0));
        yVals1.add(new BarEntry(dataWeekArray.get(1), 1));
        yVals1.add(new BarEntry(dataWeekArray.get(2), 2));
        yVals1.add(new BarEntry(dataWeekArray.get(3), 3));
        yVals1.add(new BarEntry(dataWeekArray.get(4), 4));
        yVals1.add(new BarEntry(dataWeekArray.get(5), 5));
        yVals1.add(new BarEntry(dataWeekArray.get(6), 6));

        BarDataSet dataset = new BarDataSet(yVals1, "Heart Rate");

        ArrayList<String> labels = new ArrayList<String>();

        labels.add(getString(R.string.alarm_monday));
        labels.add(getString(R.string.alarm_tuesday));
        labels.add(getString(R.string.alarm_wednesday));
        labels.add(getString(R.string.alarm_thursday));
        labels.add(getString(R.string.alarm_friday));
        labels.add(getString(R.string.alarm_saturday));
        labels.add(getString(R.string.alarm_sunday));

        XAxis x=barChart.getXAxis();

        barChart.setExtraBottomOffset(15f);
        barChart.setExtraTopOffset(30f);

        x.setTextSize(14);
        x.setTextColor(Color.parseColor("#FFFFFF"));
        barChart.setDrawBarShadow(true);

        BarData data = new BarData(labels, dataset);
        data.setValueFormatter(new MyValueFormatter());
        data.setValueTextSize(12f);

        // The colour is passed as a resource id together with this context, and the data set
        // resolves it to the actual colour.
        dataset.setColors(new int[] { R.color.mec_circle_green }, this);

        // A 90 percent bar space leaves narrow bars with wide gaps.
        dataset.setBarSpacePercent(90f);

        dataset.setBarShadowColor(Color.parseColor("#11FFFFFF"));

        barChart.setData(data);
    }

    /**
     * Moves the displayed week back seven days and reruns the refresh steps. The forward arrow
     * becomes visible because a later week now exists.
     */
    View.OnClickListener clickBackDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            c.add(Calendar.DATE, -7);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            currentDay=c.getTime();

            imageViewForwardDate.setVisibility(View.VISIBLE);

            // Must come before the queries, since it sets mDateMondayCurrent and
            // mDateSundayCurrent for the new week.
            String thisWeekStr=getCurrentWeek(c);
            Log.i("thisWeekStr",thisWeekStr);

            textViewDate.setText(thisWeekStr);

            getDBRecord(0);
            int stepTotal=getDBRecord2(0);

            float runAvg=((float)stepTotal/7)/1000;
            float runTotal=((float)stepTotal)/1000;

            textViewStepsAvg.setText(String.format("%.1f km",runAvg));
            textViewStepsTotal.setText(String.format("%.1f km",runTotal));

            float lastWeekAvg=getDBRecord4(0);

            if(runAvg>lastWeekAvg){
                textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",(runAvg-lastWeekAvg))+getResources().getString(R.string.run_week_goal_sentence_2_more));
            }else {
                textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",(lastWeekAvg-runAvg))+getResources().getString(R.string.run_week_goal_sentence_2_less));
            }

            // The chart array is cleared only after the totals are shown, and just before
            // getDBRecord3 refills it for the new bounds.
            dataWeekArrayReset();
            getDBRecord3(0);

            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };

    View.OnClickListener clickForwardDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            c.add(Calendar.DATE, +7);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            currentDay=c.getTime();

            // currentDay moves in whole weeks from today, so after one step back and one forward
            // it equals today again. The arrow then hides, and no future week can be shown.
            if(currentDay.before(today)==false){
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }

            String thisWeekStr=getCurrentWeek(c);
            textViewDate.setText(thisWeekStr);

            getDBRecord(0);
            int stepTotal=getDBRecord2(0);

            float runAvg=((float)stepTotal/7)/1000;
            float runTotal=((float)stepTotal)/1000;

            textViewStepsAvg.setText(String.format("%.1f km",runAvg));
            textViewStepsTotal.setText(String.format("%.1f km",runTotal));

            float lastWeekAvg=getDBRecord4(0);

            if(runAvg>lastWeekAvg){
                textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",(runAvg-lastWeekAvg))+getResources().getString(R.string.run_week_goal_sentence_2_more));
            }else {
                textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",(lastWeekAvg-runAvg))+getResources().getString(R.string.run_week_goal_sentence_2_less));
            }

            dataWeekArrayReset();
            getDBRecord3(0);

            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };

    /**
     * Opens RunActivity2 on today's date, not on the displayed week, then finishes this screen.
     * The transition is set right after startActivity so it applies to this switch.
     */
    private void collapse() {
        Intent intent=new Intent(RunActivityWeek.this, RunActivity2.class);
        Calendar today = Calendar.getInstance();

        Bundle bundle = new Bundle();
        bundle.putInt("targetYear", today.get(Calendar.YEAR));
        bundle.putInt("targetMonth", today.get(Calendar.MONTH));
        bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
        intent.putExtras(bundle);

        startActivity(intent);
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }

    /**
     * Opens the month view without extras and finishes this screen.
     */
    private void collapse2() {
        Intent intent=new Intent(RunActivityWeek.this, RunActivityMonth.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    /**
     * Averages the positive values in the column picked by pageIndex for the displayed week and
     * truncates the result to int. pageIndex 0 and 1 both pick distance, 2 picks calories, and
     * other values leave the name empty. Dates compare as yyyy-MM-dd strings, which sort like
     * dates because every field is zero-padded. AVG over no rows is null, so the method returns 0.
     */
    private int getDBRecord(int pageIndex) {
        int stepTotal=0;

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordRunDistance";
        } else if (pageIndex == 2) {
            columName = "recordRunCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(RunActivityWeek.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and "+columName+" >0",
                new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)});

        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMondayCurrent).toString() + " and recordDate <=" + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if(stepCount!=null){
                // SQLite returns the aggregate as text; it is parsed as a float and cut to an int,
                // so 2500.7 becomes 2500.
                stepTotal = Float.valueOf(stepCount).intValue();
                db.close();
                dbhelper.close();
                cursor.close();
                return stepTotal;
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return stepTotal;
    }

    /**
     * Same query as getDBRecord but with SUM, so the result is the week's total; e.g. rows of 3000
     * and 4500 give 7500. A week with no positive values returns 0.
     */
    private int getDBRecord2(int pageIndex) {
        int stepTotal = 0;

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordRunDistance";
        } else if (pageIndex == 2) {
            columName = "recordRunCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(RunActivityWeek.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and "+columName+" >0",
                new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)});

        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMondayCurrent).toString() + " and recordDate <=" + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);//回傳為字串
            if(stepCount!=null){
                stepTotal = Float.valueOf(stepCount).intValue();
                db.close();
                dbhelper.close();
                cursor.close();
                return stepTotal;
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return stepTotal;
    }

    /**
     * Copies each row's value into dataWeekArray at its weekday slot. Rows with a value of 0 are
     * selected here too, unlike in the sums, but they only write the zero that the reset already
     * put there.
     */
    private void getDBRecord3(int pageIndex) {
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordRunDistance";
        } else if (pageIndex == 2) {
            columName = "recordRunCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(RunActivityWeek.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        String RECORD_TABLE = "spectre_record";
        String RECORD_DATE = "recordDate";

        Cursor cursor = db.rawQuery("select " + RECORD_DATE + " , " + columName + " from " + RECORD_TABLE + " where " + RECORD_DATE + " >=? and " + RECORD_DATE + " <=? and "+columName+" >=0",
                new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)});

        String dbStreing = "select " + RECORD_DATE + " , " + columName + " from " + RECORD_TABLE + " where " + RECORD_DATE + " >= " + getDateTimeString(mDateMondayCurrent).toString() + " and " + RECORD_DATE + " <= " + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ", dbStreing);

        // Each row's date text must be in yyyy-MM-dd form, the same form getDateTimeString writes
        // for the bounds.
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
            Log.i("date2", "" + thisDay.get(Calendar.DAY_OF_WEEK));

            if (thisDay.getFirstDayOfWeek() == Calendar.SUNDAY) {
                //setFirstDayOfWeek只是方便計算的時候,一週從星期天開始.

            }
            // map Sunday-first day of week to a Monday-first index (Monday=1 ... Sunday=7)
            int weekDay = thisDay.get(Calendar.DAY_OF_WEEK) - 1;
            // For example, Wednesday is 4, which gives 3 and slot 2; Sunday is 1, which gives 0,
            // becomes 7 and lands in slot 6.
            if (weekDay == 0) {
                weekDay = 7;
            }

            // When several rows share a date, the last one read wins. The value must be text that
            // parses as a whole number.
            dataWeekArray.set(weekDay - 1, Integer.parseInt(cursor.getString(1)));
        }

        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Shifts copies of the week bounds back seven days, sums the previous week's positive values
     * and returns them per day in km, the same unit as runAvg; e.g. 21000 gives 3.0. Returns 0
     * when that week has no positive values.
     */
    private float getDBRecord4(int pageIndex) {
        Date lastMonday=mDateMondayCurrent;
        Date lastMSunday=mDateSundayCurrent;

        Calendar cM = Calendar.getInstance();
        cM.setTime(lastMonday);
        cM.add(Calendar.DATE, -7);
        lastMonday=cM.getTime();

        Calendar cS = Calendar.getInstance();
        cS.setTime(lastMSunday);
        cS.add(Calendar.DATE, -7);
        lastMSunday=cS.getTime();

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordRunDistance";
        } else if (pageIndex == 2) {
            columName = "recordRunCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(RunActivityWeek.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and "+columName+" >0",
                new String[]{getDateTimeString(lastMonday), getDateTimeString(lastMSunday)});

        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMondayCurrent).toString() + " and recordDate <=" + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if(stepCount!=null){
                db.close();
                dbhelper.close();
                cursor.close();
                // Dividing by 7 and 1000 keeps this result comparable with runAvg in the callers.
                return Float.valueOf(stepCount) / 7f / 1000f;
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return 0;
    }

    /**
     * Writes the yyyy-MM-dd text that the queries compare recordDate against and that getDBRecord3
     * parses back.
     */
    private String getDateTimeString(Date date){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }
}
