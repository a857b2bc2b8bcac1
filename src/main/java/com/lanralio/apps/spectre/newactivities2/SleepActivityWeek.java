/*
 * Shows one Monday-to-Sunday week of sleep records from the local database: the average and total
 * sleep, a comparison with the previous week's average, and a seven-bar chart. The day being
 * viewed lives in currentDay. getCurrentWeek turns it into the week's Monday and Sunday and stores
 * them in mDateMondayCurrent and mDateSundayCurrent. The getDBRecord queries then read those two
 * fields, so the week text must be computed before any query on every refresh. Back and forward
 * arrows move the week by seven days, vertical swipes open other sleep screens, and the function
 * button can switch to run or step screens.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.app.Activity;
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

public class SleepActivityWeek extends AppCompatActivity {
    /**
     * Menu, function and the two week-navigation arrows; the forward arrow is hidden whenever the
     * shown week is the current one.
     */
    ImageView imageViewMenu, imageViewFunction, imageViewBackDate, imageViewForwardDate;
    /**
     * Midnight of the present day, reset in onCreate and onResume; the forward handler compares
     * against it to decide when no later week is left.
     */
    Date today;
    TextView textViewDate, textViewStepsAvg, textViewCount, textViewStepsTotal;
    BarChart barChart;
    /**
     * Any day inside the displayed week, kept at midnight; the arrow handlers move it by exactly
     * seven days, so it stays on the same weekday as today.
     */
    Date currentDay;
    RelativeLayout activity_step_week;
    /**
     * Monday and Sunday of the displayed week, written only by getCurrentWeek and read as the date
     * range by every query method.
     */
    Date mDateMondayCurrent, mDateSundayCurrent;
    /**
     * Touch-down position and latest touch position, used to measure a vertical swipe when the
     * finger lifts.
     */
    float mPosX = 0, mPosY = 0, mCurPosX = 0, mCurPosY = 0;
    /**
     * Replaced from shared preferences in onCreate and onResume, where a missing key yields 7.
     */
    private int stepGoal = 8;
    /**
     * One value per weekday, index 0 for Monday through 6 for Sunday, holding the raw recordSleep
     * value that the chart draws.
     */
    ArrayList<Integer> dataWeekArray = new ArrayList<Integer>();
    /**
     * Builds the screen for the current week: finds the views, sets up the week text, fills the
     * bar data, then writes the average, total and comparison texts before configuring the chart
     * and the swipe gestures.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_week);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        imageViewFunction = (ImageView)findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        // Truncating to midnight makes today a whole-day value, so the later before() check in the
        // forward handler compares days and not times of day.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 00);
        calendarToday.set(Calendar.MINUTE, 00);
        calendarToday.set(Calendar.SECOND, 00);
        calendarToday.set(Calendar.MILLISECOND, 00);
        today = calendarToday.getTime();
        currentDay = today;
        // Besides returning the label, this call stores the week's Monday and Sunday used by all
        // the queries below, and leaves calendarToday moved to that Sunday.
        String thisWeekStr= getCurrentWeek(calendarToday);

        textViewDate=(TextView)findViewById(R.id.textViewDate);
        textViewDate.setText(thisWeekStr);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);
        // The first week shown is the current one, so there is nothing ahead of it to move to.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        // The list must hold seven zeros before getDBRecord3 writes into it by index; days with no
        // record then stay at 0.
        dataWeekArrayReset();
        getDBRecord3(0);

        textViewStepsAvg =(TextView)findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal =(TextView)findViewById(R.id.textViewStepsTotal);
        // Both values are sleep durations in seconds for the stored week; 0 comes back when the
        // week has no positive records.
        int stepAvg =getDBRecord(0);
        int stepTotal =getDBRecord2(0);
        // Under one hour the value shows minutes and seconds, otherwise hours and the remaining
        // minutes; for example 27000 s gives 27000/3600 = 7 and (27000/60)%60 = 30, so "07 h 30
        // m", while 1500 s gives "25 m 00 s". A German default language swaps in German unit
        // words.
        if(stepAvg<3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsAvg.setText(String.format("%02d Min %02d Sek", stepAvg / 60, stepAvg % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d m %02d s", stepAvg / 60, stepAvg % 60));
            }
        }else{
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsAvg.setText(String.format("%02d Std %02d Min", stepAvg / 3600, (stepAvg / 60) % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d h %02d m", stepAvg / 3600, (stepAvg / 60) % 60));
            }
        }
        // Same hour threshold and split as the average; a total of 201600 s shows as "56 h 00 m"
        // because hours are not wrapped into days.
        if(stepTotal<3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsTotal.setText(String.format("%02d Min %02d Sek", stepTotal / 60, stepTotal % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d m %02d s", stepTotal / 60, stepTotal % 60));
            }
        }
        else{
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsTotal.setText(String.format("%02d Std %02d Min", stepTotal / 3600, (stepTotal / 60) % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d h %02d m", stepTotal / 3600, (stepTotal / 60) % 60));
            }
        }

        textViewCount =(TextView)findViewById(R.id.textViewCount);
        // Average of the seven days before the displayed week, so the texts compare consecutive
        // weeks.
        int lastWeekAvg = getDBRecord4(0);
        // The sentence reports the absolute difference with a "more" or "less" ending; equal
        // averages fall to the else branch, giving a zero difference with the "less" ending.
        // Example: 27000 against 25200 gives temp 1800, shown as "30 m 00 s" with "more".
        if(stepAvg >lastWeekAvg) {
            int temp =stepAvg -lastWeekAvg;

            if(temp<3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", temp / 60, temp % 60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                }
            }
            else
            {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", temp/3600, (temp / 60)%60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp/ 3600, (temp / 60)%60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                }
            }
        }
        else{
            int temp =lastWeekAvg - stepAvg;

            if(temp<3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", temp / 60, temp % 60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                }
            }
            else
            {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", temp/3600, (temp / 60)%60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp/ 3600, (temp / 60)%60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                }
            }
        }

        // The preference file and key are shared with other screens, so the stored goal overrides
        // the field's initial value.
        SharedPreferences sharedPref = getSharedPreferences("SPECTRE", 0);
        stepGoal =sharedPref.getInt("STEPGOAL", 7);

        barChart = (BarChart) findViewById(R.id.barChart);
        // Axis ranges and the limit line are set first, then the data, and invalidate redraws the
        // chart with both.
        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();

        activity_step_week =(RelativeLayout)findViewById(R.id.activity_step_week);
        // Returning true consumes the touch, which keeps ACTION_MOVE and ACTION_UP arriving after
        // ACTION_DOWN.
        activity_step_week.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        // Starting the current position at the down point makes a tap with no
                        // movement measure zero, so it triggers neither swipe.
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // mCurPosY holds the last ACTION_MOVE position, or the ACTION_DOWN one when
                        // no move came. A downward drag needs only
                        // more than 25 px, while an upward drag needs more than 300 px.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            Log.i("ACTION_UP","向下");
                            collapse();
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 300)) {
                            Log.i("ACTION_UP","向上");
                            collapse2();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Opens SleepActivity2 for today's year, month and day, whatever week is on screen, then
     * finishes so this screen is not left on the back stack; the month value is Calendar's
     * zero-based one.
     */
    private void collapse(){
        Intent intent_collapse =new Intent(this, SleepActivity2.class);
        Calendar today = Calendar.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("targetYear", today.get(Calendar.YEAR));
        bundle.putInt("targetMonth", today.get(Calendar.MONTH));
        bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
        intent_collapse.putExtras(bundle);
        startActivity(intent_collapse);
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }
    /**
     * Opens SleepActivityMonth with no extras and finishes this screen, animating it upward.
     */
    private void collapse2(){
        Intent intent_collapse =new Intent(this,SleepActivityMonth.class);
        startActivity(intent_collapse);
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    /**
     * Moves the view one week back and refreshes every text and the chart for that week.
     */
    View.OnClickListener clickBackDate=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            // Subtracting seven days keeps the same weekday, so the week derived from the new day
            // is the previous Monday-to-Sunday block.
            currentDate.add(Calendar.DATE, -7);
            currentDate.set(Calendar.HOUR_OF_DAY, 00);
            currentDate.set(Calendar.MINUTE, 00);
            currentDate.set(Calendar.SECOND, 00);
            currentDate.set(Calendar.MILLISECOND, 00);
            currentDay = currentDate.getTime();

            // Any earlier week has a later week to return to, so the forward arrow is shown.
            imageViewForwardDate.setVisibility(View.VISIBLE);
            // Must come before the queries, because it resets the Monday and Sunday fields they
            // read; currentDay is already stored, so moving the calendar to Sunday here does no
            // harm.
            String thisWeekStr = getCurrentWeek(currentDate);
            Log.i("thisWeekStr", thisWeekStr);
            textViewDate.setText(thisWeekStr);
            // Text formatting below repeats onCreate's rules: minutes and seconds below 3600 s,
            // else hours and minutes.
            int stepAvg =getDBRecord(0);
            int stepTotal =getDBRecord2(0);

            if(stepAvg<3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsAvg.setText(String.format("%02d Min %02d Sek", stepAvg / 60, stepAvg % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d m %02d s", stepAvg / 60, stepAvg % 60));
                }
            }else{
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsAvg.setText(String.format("%02d Std %02d Min", stepAvg / 3600, (stepAvg / 60) % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d h %02d m", stepAvg / 3600, (stepAvg / 60) % 60));
                }
            }

            if(stepTotal<3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsTotal.setText(String.format("%02d Min %02d Sek", stepTotal / 60, stepTotal % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d m %02d s", stepTotal / 60, stepTotal % 60));
                }
            }
            else{
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsTotal.setText(String.format("%02d Std %02d Min", stepTotal / 3600, (stepTotal / 60) % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d h %02d m", stepTotal / 3600, (stepTotal / 60) % 60));
                }
            }

            // The previous-week average is taken relative to the week just set, so after going
            // back once this compares two and three weeks ago with the present.
            int lastWeekAvg = getDBRecord4(0);
            if(stepAvg >lastWeekAvg) {
                int temp =stepAvg -lastWeekAvg;
                if(temp<3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", temp / 60, temp % 60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    }
                }
                else
                {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", temp/3600, (temp / 60)%60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp/ 3600, (temp / 60)%60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    }
                }
            }
            else{
                int temp =lastWeekAvg - stepAvg;

                if(temp<3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", temp / 60, temp % 60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    }
                }
                else
                {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", temp/3600, (temp / 60)%60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp/ 3600, (temp / 60)%60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    }
                }
            }

            // The per-day list is cleared before it is refilled, otherwise days without records
            // would keep the bars of the week shown before.
            dataWeekArrayReset();
            getDBRecord3(0);
            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };

    /**
     * Moves the view one week ahead and refreshes every text and the chart for that week.
     */
    View.OnClickListener clickForwardDate=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            currentDate.add(Calendar.DATE, 7);
            currentDate.set(Calendar.HOUR_OF_DAY, 00);
            currentDate.set(Calendar.MINUTE, 00);
            currentDate.set(Calendar.SECOND, 00);
            currentDate.set(Calendar.MILLISECOND, 00);
            currentDay = currentDate.getTime();

            // Because currentDay only moves in whole weeks from today at midnight, stepping
            // forward back to the current week makes it equal to today, not before it, and the
            // arrow is hidden again. Example: today Wednesday, one step back then one forward
            // lands on that same Wednesday.
            if (currentDay.before(today)) {
            } else {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }

            // Recomputes the Monday and Sunday fields before the queries below read them.
            String thisWeekStr = getCurrentWeek(currentDate);
            textViewDate.setText(thisWeekStr);
            int stepAvg =getDBRecord(0);
            int stepTotal =getDBRecord2(0);

            if(stepAvg<3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsAvg.setText(String.format("%02d Min %02d Sek", stepAvg / 60, stepAvg % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d m %02d s", stepAvg / 60, stepAvg % 60));
                }
            }else{
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsAvg.setText(String.format("%02d Std %02d Min", stepAvg / 3600, (stepAvg / 60) % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d h %02d m", stepAvg / 3600, (stepAvg / 60) % 60));
                }
            }

            if(stepTotal<3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsTotal.setText(String.format("%02d Min %02d Sek", stepTotal / 60, stepTotal % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d m %02d s", stepTotal / 60, stepTotal % 60));
                }
            }
            else{
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsTotal.setText(String.format("%02d Std %02d Min", stepTotal / 3600, (stepTotal / 60) % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d h %02d m", stepTotal / 3600, (stepTotal / 60) % 60));
                }
            }

            // Same comparison as onCreate: difference between this week's and the previous week's
            // averages, ending with "more" only when this week is strictly higher.
            int lastWeekAvg = getDBRecord4(0);
            if(stepAvg >lastWeekAvg) {
                int temp =stepAvg -lastWeekAvg;
                if(temp<3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", temp / 60, temp % 60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    }
                }
                else
                {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", temp/3600, (temp / 60)%60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp/ 3600, (temp / 60)%60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    }
                }
            }
            else{
                int temp =lastWeekAvg - stepAvg;

                if(temp<3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", temp / 60, temp % 60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    }
                }
                else
                {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", temp/3600, (temp / 60)%60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp/ 3600, (temp / 60)%60)
                                + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    }
                }
            }

            // Same refresh order as the back handler: zero the seven slots, reload them, then
            // rebuild the chart.
            dataWeekArrayReset();
            getDBRecord3(0);
            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };

    /**
     * Leaves exactly seven zero entries, which both getDBRecord3's set(index) calls and the seven
     * get calls in setupBarChartData depend on.
     */
    void dataWeekArrayReset(){
        dataWeekArray.clear();
        for (int i = 0; i < 7; i++) {
            dataWeekArray.add(0);
        }
    }

    /**
     * Handles the choice returned from FunctionActivity, opened with request code 777 by the
     * function button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 777) {
            // The choice is read from the "choose" extra of the returned intent.
            String resultString = data.getExtras().getString("choose");
            // "choose_run" opens RunActivity2 and "choose_step" opens StepActivity2, each for
            // today's date, and this screen finishes; any other value leaves this screen open.
            if (resultString.equals("choose_run")) {
                Intent intent_RunActivity = new Intent(SleepActivityWeek.this, RunActivity2.class);
                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                intent_RunActivity.putExtras(bundle);
                startActivity(intent_RunActivity);
                finish();
            } else if (resultString.equals("choose_step")) {
                Intent intent_StepActivity = new Intent(SleepActivityWeek.this, StepActivity2.class);
                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                intent_StepActivity.putExtras(bundle);
                startActivity(intent_StepActivity);
                finish();
            }
        }
    }

    /**
     * The menu button only closes this screen.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent_choose = new Intent(SleepActivityWeek.this, FunctionActivity.class);
            // Result arrives in onActivityResult under request code 777.
            startActivityForResult(intent_choose, 777);
        }
    };

    /**
     * Runs after onCreate and on every return to the screen, resetting to the current week, so a
     * week chosen with the arrows is not kept across a pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 00);
        calendarToday.set(Calendar.MINUTE, 00);
        calendarToday.set(Calendar.SECOND, 00);
        calendarToday.set(Calendar.MILLISECOND, 00);
        today = calendarToday.getTime();
        // Resetting currentDay with today keeps the arrow handlers stepping from the current week
        // after a return.
        currentDay = today;
        textViewDate.setText(getCurrentWeek(calendarToday));
        // Hidden because the view is back on the current week.
        imageViewForwardDate.setVisibility(View.INVISIBLE);
        SharedPreferences sharedPref = getSharedPreferences("SPECTRE", 0);
        // Reread here as well, so a goal changed on another screen is picked up on return.
        stepGoal =sharedPref.getInt("STEPGOAL", 7);
        // The queries below use mDateMondayCurrent and mDateSundayCurrent as just set by
        // getCurrentWeek for today's week.
        dataWeekArrayReset();
        getDBRecord3(0);

        // Average and total use the same week range that getCurrentWeek set above.
        int stepAvg =getDBRecord(0);
        int stepTotal =getDBRecord2(0);
        if(stepAvg<3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsAvg.setText(String.format("%02d Min %02d Sek", stepAvg / 60, stepAvg % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d m %02d s", stepAvg / 60, stepAvg % 60));
            }
        }else{
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsAvg.setText(String.format("%02d Std %02d Min", stepAvg / 3600, (stepAvg/60)%60));
            } else {
                textViewStepsAvg.setText(String.format("%02d h %02d m", stepAvg / 3600, (stepAvg/60)%60));
            }
        }
        if(stepTotal<3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsTotal.setText(String.format("%02d Min %02d Sek", stepTotal / 60, stepTotal % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d m %02d s", stepTotal / 60, stepTotal % 60));
            }
        }
        else{
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsTotal.setText(String.format("%02d Std %02d Min", stepTotal / 3600, (stepTotal/60)%60));
            } else {
                textViewStepsTotal.setText(String.format("%02d h %02d m", stepTotal / 3600, (stepTotal/60)%60));
            }
        }

        // Same previous-week comparison and text rules as in onCreate.
        int lastWeekAvg = getDBRecord4(0);
        if(stepAvg >lastWeekAvg) {
            int temp =stepAvg -lastWeekAvg;

            if(temp<3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", temp / 60, temp % 60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                }
            }
            else
            {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", temp/3600, (temp / 60)%60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp/ 3600, (temp / 60)%60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                }
            }
        }
        else{
            int temp =lastWeekAvg - stepAvg;

            if(temp<3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", temp / 60, temp % 60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                }
            }
            else
            {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", temp/3600, (temp / 60)%60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp/ 3600, (temp / 60)%60)
                            + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                }
            }
        }

        // Chart configuration and data are rebuilt with the values loaded above.
        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();
    }

    /**
     * Moves the given calendar back to that week's Monday, then forward to its Sunday, stores both
     * dates in the shared fields and returns them as "dd.MMM - dd.MMM" in the default locale. The
     * caller's calendar is left on Sunday.
     */
    public String getCurrentWeek(Calendar mCalendar) {
        String mImaginate;
        int d = 0;
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; a Sunday belongs to the week that
        // started six days earlier, since weeks here begin on Monday.
        if (mCalendar.get(Calendar.DAY_OF_WEEK) == 1) {
            d = -6;
        } else {
            // 因为按中国礼拜一作为第一天所以这里减1
            d = 2 - mCalendar.get(Calendar.DAY_OF_WEEK);
        }
        // Example: a Wednesday has DAY_OF_WEEK 4, so d = 2 - 4 = -2 and the calendar lands on
        // Monday; a Monday gives d = 0.
        mCalendar.add(Calendar.DAY_OF_YEAR, d);
        // 所在周开始日期
        Date mDateMonday = mCalendar.getTime();
        // Six days after Monday is the week's Sunday.
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        // 所在周星期日日期
        Date mDateSunday = mCalendar.getTime();

        // No locale is passed, so month abbreviations follow the device's default locale.
        String strDateFormat = "dd.MMM";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(mDateSunday);
        // These assignments are what the query methods depend on; a refresh that skips this method
        // would query the old week.
        mDateMondayCurrent =mDateMonday;
        mDateSundayCurrent =mDateSunday;
        mImaginate = MONDAY + " - " +SUNDAY ;
        return mImaginate;
    }

    /**
     * Steps the calendar back 13 days, then ahead 6, and returns the two dates as "dd MMM". With a
     * Sunday as input, for example the 14th, this gives the 1st to the 7th, the Monday and Sunday
     * of the week before. The calendar is left on that earlier Sunday.
     */
    public static String getLastWeek(Calendar mCalendar) {
        String mImaginate;
        mCalendar.add(Calendar.DAY_OF_YEAR, -13);
        Date mDateMonday = mCalendar.getTime();
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Date mDateSunday = mCalendar.getTime();

        String strDateFormat = "dd MMM";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(mDateSunday);

        // Characters 3 to 5 hold the first three characters of the month text; when both dates
        // share them, Monday is cut to its day digits, as in "01 - 07 Jan".
        if(MONDAY.substring(3,6).equals(SUNDAY.substring(3,6)))
        {
            MONDAY=MONDAY.substring(0,2);
        }

        mImaginate = MONDAY + " - "  + SUNDAY;
        return mImaginate;
    }

    /**
     * Steps the calendar one day ahead, then six more, and returns both dates as "MMM dd". With a
     * Sunday as input this gives the following Monday and Sunday; the calendar is left on that
     * later Sunday.
     */
    public static String getNextWeek(Calendar mCalendar) {
        String mImaginate;
        // 所在周开始日期
        mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        Date mDateMonday = mCalendar.getTime();
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        // 所在周星期日日期
        Date Week_Sunday_Date = mCalendar.getTime();

        // Here the month comes before the day, unlike the other two week labels.
        String strDateFormat = "MMM dd";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(Week_Sunday_Date);
        mImaginate = MONDAY + " - " +SUNDAY ;
        return mImaginate;
    }

    /**
     * Chart value formatter that returns an empty string for every bar, so no numbers are drawn
     * above the bars.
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

    /**
     * Configures the chart for durations in seconds with a fixed range and a dashed eight-hour
     * line; it runs on every refresh.
     */
    private void setBarChartBasic() {
        // 28800 s is 8 × 3600 s, the eight hours named by the limit line label.
        int rawMaxValue = 28800;
        // Leaves headroom above the line: 28800 × 1.25 = 36000, rounded down to whole thousands
        // stays 36000, plus 1000 gives a top of 37000 s.
        int maxValue = (int)(rawMaxValue*1.25)/1000*1000+1000;
        int minValue = 0;
        barChart.invalidate();

        barChart.getLegend().setEnabled(false); // Hide the legend
        barChart.setDescription(""); // Hide the description
        barChart.setScaleEnabled(false); // Disable scaling
        // Touch is disabled on the chart, so a swipe that starts on the chart may not reach the
        // layout's touch listener.
        barChart.setTouchEnabled(false); // Disable touch

        // Setup X-Axis
        final XAxis x = barChart.getXAxis();
        x.setEnabled(true);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setAvoidFirstLastClipping(false);
        x.setDrawGridLines(false);

        barChart.animateXY(500, 500); // Animated

        // Setup left Y-Axis
        final YAxis yLeft = barChart.getAxisLeft();
        // Both Y axes are hidden but given the same range, so bar height and the limit line stay
        // on one fixed scale no matter which axis the chart uses.
        yLeft.setEnabled(false);
        yLeft.setAxisMinValue(minValue);
        yLeft.setAxisMaxValue(maxValue);
        yLeft.setStartAtZero(false);
        yLeft.removeAllLimitLines(); // Reset all limit lines to avoid overlapping lines
        // The line sits at 28800 on the left axis, about 78% of the 37000 range.
        LimitLine ll = new LimitLine(rawMaxValue, "8H");
        ll.setLineColor(getResources().getColor(R.color.mec_circle_purple));
        ll.setLineWidth(1f);
        ll.setTextColor(Color.WHITE);
        ll.setTextSize(10f);
        ll.enableDashedLine(5, 5, 1);
        yLeft.addLimitLine(ll);

        // Setup right Y-Axis
        final YAxis yRight = barChart.getAxisRight();
        yRight.setEnabled(false);
        yRight.setAxisMinValue(minValue);
        yRight.setAxisMaxValue(maxValue);
        yRight.setStartAtZero(false);

        barChart.setDrawGridBackground(false);
    }

    /**
     * Builds one bar per weekday from dataWeekArray, labelled Monday to Sunday from string
     * resources, and hands it to the chart.
     */
    private void setupBarChartData() {

        ArrayList<BarEntry> entries = new ArrayList<>();
        // The X index matches the slot index, so Monday's value goes to position 0 and Sunday's to
        // 6, the same order as the labels.
        entries.add(new BarEntry(dataWeekArray.get(0), 0));
        entries.add(new BarEntry(dataWeekArray.get(1), 1));
        entries.add(new BarEntry(dataWeekArray.get(2), 2));
        entries.add(new BarEntry(dataWeekArray.get(3), 3));
        entries.add(new BarEntry(dataWeekArray.get(4), 4));
        entries.add(new BarEntry(dataWeekArray.get(5), 5));
        entries.add(new BarEntry(dataWeekArray.get(6), 6));

        // The legend is turned off in setBarChartBasic, so this label is not shown.
        BarDataSet dataset = new BarDataSet(entries, "Heart Rate");

        ArrayList<String> labels = new ArrayList<>();
        labels.add(getString(R.string.alarm_monday));
        labels.add(getString(R.string.alarm_tuesday));
        labels.add(getString(R.string.alarm_wednesday));
        labels.add(getString(R.string.alarm_thursday));
        labels.add(getString(R.string.alarm_friday));
        labels.add(getString(R.string.alarm_saturday));
        labels.add(getString(R.string.alarm_sunday));

        XAxis x = barChart.getXAxis();
        barChart.setExtraBottomOffset(15f);
        barChart.setExtraTopOffset(30f);
        x.setTextSize(14f);
        x.setTextColor(Color.parseColor("#FFFFFF"));
        barChart.setDrawBarShadow(true);

        // Labels and data set must have matching order for each bar to carry the right weekday
        // name.
        BarData data = new BarData(labels, dataset);
        data.setValueFormatter(new MyValueFormatter());
        data.setValueTextSize(12f);
        // The array holds a color resource id; this overload takes the context to resolve it to an
        // actual color.
        dataset.setColors(new int[] {R.color.mec_circle_purple}, this);
        // A large bar space percentage draws narrow bars with wide gaps between the seven days.
        dataset.setBarSpacePercent(90f);
        dataset.setBarShadowColor(Color.parseColor("#11FFFFFF"));
        barChart.setData(data);
    }

    /**
     * Returns the average of the chosen column over the stored week, truncated to an int; for
     * pageIndex 0 that is sleep in seconds. Only rows with a positive value count, so days without
     * sleep do not lower the average.
     */
    private int getDBRecord(int pageIndex) {
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 00);
        c.set(Calendar.MINUTE, 00);
        c.set(Calendar.SECOND, 00);
        c.set(Calendar.MILLISECOND, 00);

        c.getTime();
        String columName = "";
        // Index 0 selects sleep, 1 step distance and 2 calories; other values leave the column
        // name empty.
        if (pageIndex == 0) {
            columName = "recordSleep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // recordDate is compared as "yyyy-MM-dd" text, which sorts in date order, so the inclusive
        // bounds cover Monday to Sunday. Example: week 2024-03-04 to 2024-03-10 includes both end
        // days.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record" +
                        " where recordDate >=? and recordDate <=? and "+columName+" >0",
                new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)});

        // This string is built only for the log; the query that runs is the parameterised one
        // above.
        String dbStreing ="select AVG(" + columName + ") from spectre_record" +
                " where recordDate >= "+getDateTimeString(mDateMondayCurrent).toString()+
                " and recordDate <="+ getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ",dbStreing);
        // An aggregate without GROUP BY yields one row even when nothing matches, with NULL in it,
        // which the null check turns into 0.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // The value is parsed as a float then truncated, so an average of 25200.6 becomes
                // 25200.
                return Float.valueOf(stepCount).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return 0;
    }

    /**
     * Returns the sum of the chosen column over the stored week, or 0 when no row has a positive
     * value; the same column selection and date bounds as getDBRecord.
     */
    private int getDBRecord2(int pageIndex) {
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 00);
        c.set(Calendar.MINUTE, 00);
        c.set(Calendar.SECOND, 00);
        c.set(Calendar.MILLISECOND, 00);

        c.getTime();
        String columName = "";
        if (pageIndex == 0) {
            columName = "recordSleep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // Keeping the "> 0" filter has no effect on the sum, but any negative values are left out
        // of it.
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record" +
                        " where recordDate >=? and recordDate <=? and "+columName+" >0",
                new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)});

        String dbStreing ="select SUM(" + columName + ") from spectre_record" +
                " where recordDate >= "+getDateTimeString(mDateMondayCurrent).toString()+
                " and recordDate <="+ getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ",dbStreing);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // SQLite returns the sum as text here; parsing through float accepts both integer
                // and decimal results.
                return Float.valueOf(stepCount).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return 0;
    }

    /**
     * Reads each record in the stored week and writes its value into dataWeekArray at its weekday
     * slot, Monday first. The list must already hold seven entries, which dataWeekArrayReset
     * ensures; rows with a zero value are included, negative ones are not.
     */
    private void getDBRecord3(int pageIndex) {
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 00);
        c.set(Calendar.MINUTE, 00);
        c.set(Calendar.SECOND, 00);
        c.set(Calendar.MILLISECOND, 00);
        c.getTime();
        String columName = "";

        if (pageIndex == 0) {
            columName = "recordSleep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // Unlike the aggregate queries this keeps zero values, so a stored zero still overwrites
        // its slot.
        Cursor cursor = db.rawQuery("select recordDate , " + columName + " from spectre_record" +
                        " where recordDate >=? and recordDate <=? and "+columName+" >=0",
                new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)});

        String dbStreing ="select recordDate , " + columName + " from spectre_record" +
                " where recordDate >= "+getDateTimeString(mDateMondayCurrent).toString()+
                " and recordDate <= "+ getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ",dbStreing);

        // When two rows share a date, the one read later overwrites the earlier one in the same
        // slot.
        while (cursor.moveToNext()) {
            String date = cursor.getString(0);
            Log.i("date", date);
            // The date text is parsed with the same "yyyy-MM-dd" pattern used to build the query
            // bounds.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date d1 = null;
            try {
                d1 = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar thisDay = Calendar.getInstance();
            thisDay.setTime(d1);
            Log.i("date2",""+thisDay.get(Calendar.DAY_OF_WEEK));
            if (thisDay.getFirstDayOfWeek() == Calendar.SUNDAY) {
            }

            // Map Sunday-first day of week to a Monday-first index (Mon=1 .. Sun=7)
            int weekDay = thisDay.get(Calendar.DAY_OF_WEEK);

            if (--weekDay == 0)
                weekDay = 7;

            // Example: a Wednesday row has DAY_OF_WEEK 4, decremented to 3, so slot 2; a Sunday
            // has 1, decremented to 0, mapped to 7, so slot 6. The value column is parsed as an
            // int, so it must hold integer text.
            dataWeekArray.set(weekDay-1, Integer.parseInt(cursor.getString(1)));
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Returns the average of the chosen column for the week before the stored one, with the same
     * positive-only filter and 0 for an empty week as getDBRecord.
     */
    private int getDBRecord4(int pageIndex) {
        Date lastMonday=mDateMondayCurrent;
        Date lastMSunday=mDateSundayCurrent;
        Calendar cM =Calendar.getInstance();
        cM.setTime(lastMonday);
        // Shifting both ends back seven days keeps the range Monday to Sunday; for a week of the
        // 8th to the 14th this queries the 1st to the 7th.
        cM.add(Calendar.DATE,-7);
        lastMonday =cM.getTime();
        Calendar cS =Calendar.getInstance();
        cS.setTime(lastMSunday);
        cS.add(Calendar.DATE,-7);
        lastMSunday =cS.getTime();

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 00);
        c.set(Calendar.MINUTE, 00);
        c.set(Calendar.SECOND, 00);
        c.set(Calendar.MILLISECOND, 00);

        c.getTime();
        String columName = "";
        if (pageIndex == 0) {
            columName = "recordSleep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // The shifted dates are used only for this query; the shared Monday and Sunday fields are
        // left as they were.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record" +
                        " where recordDate >=? and recordDate <=? and "+columName+" >0",
                new String[]{getDateTimeString(lastMonday), getDateTimeString(lastMSunday)});

        String dbStreing ="select AVG(" + columName + ") from spectre_record" +
                " where recordDate >= "+getDateTimeString(mDateMondayCurrent).toString()+
                " and recordDate <="+ getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ",dbStreing);
        // A week with no positive records gives a NULL average and so 0, which makes any current
        // week with data count as "more".
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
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
        return 0;
    }

    /**
     * Formats a date as "yyyy-MM-dd" with the default locale; every query bound goes through here,
     * so it must match how recordDate is stored.
     */
    private String getDateTimeString(Date date)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) ;
        return dateFormat.format(date);
    }
}
