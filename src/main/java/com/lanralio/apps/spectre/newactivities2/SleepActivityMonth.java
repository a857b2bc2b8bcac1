/*
 * Shows one month of sleep records on a calendar grid, with that month's average and total sleep
 * and a comparison with the previous month's average. The month shown is held in
 * mYear/mMonth/mDay, and the date used for the SQLite queries is held in currentDay. onCreate, the
 * month arrows and reSetToday all follow the same sequence. They set currentDay, clear
 * dataMonthArray and eventDays, query the spectre_record table, fill the three text views, write
 * the new month back into the state fields, and then redraw the calendar. A Timer posts one
 * message to a main-thread Handler so the screen is redrawn once, and a downward swipe switches to
 * the weekly sleep screen.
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
import com.lanralio.apps.spectre.calendarview.MonthViewSleep;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The screen's state lives in instance fields that several methods share. Each refresh path must
 * set currentDay before calling the query methods, because every query method reads its date range
 * from currentDay rather than from mYear/mMonth.
 */
public class SleepActivityMonth extends AppCompatActivity {

    /**
     * The layout view that draws the month grid. setDate and addViewToDayInCurrentMonth are
     * reached through a cast to MonthViewSleep, so the view inflated from R.id.monthView must be
     * of that type.
     */
    CalendarView2 mCalendarView;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate. The first-day key is only read;
     * onSaveInstanceState does not write it, so Bundle.getInt returns its default of 0 for it.
     */
    private static final String DAY_PARAMETER = "day";
    private static final String MONTH_PARAMETER = "month";
    private static final String YEAR_PARAMETER = "year";
    private static final String FIRST_DAY_OF_WEEK_PARAMETER = "firstDay";

    /**
     * mMonth is 1-based (1 to 12), unlike Calendar.MONTH, so every conversion to or from Calendar
     * adds or subtracts 1.
     */
    private int mYear;
    private int mDay;
    private int mMonth;


    ImageView imageViewMenu;
    ImageView imageViewFunction;

    /**
     * today is cut to midnight in onCreate. currentDay is any date inside the month being queried,
     * because the query methods only use its year and month.
     */
    Date today;
    Date currentDay;
    /**
     * Fires once a second, but reSetToday cancels it on its first run, so in practice it causes a
     * single redraw about one second after onCreate.
     */
    Timer reDrawTimer;

    RelativeLayout activity_step_month;


    ImageView imageViewBackDate;
    ImageView imageViewForwardDate;
    TextView textViewDate;
    TextView textViewStepsAvg;
    TextView textViewStepsTotal;
    TextView textViewCount;

    /**
     * One flag per day of the month, indexed directly by Calendar.DAY_OF_MONTH (1 to 31). It needs
     * 32 slots, and slot 0 is never set by getDBRecordMonth. A true flag makes inputTestData
     * attach a marker view to that day.
     */
    boolean[] eventDays;

    /**
     * mPosX/mPosY hold the ACTION_DOWN point of the current touch. mCurPosX/mCurPosY start at that
     * point, hold the last ACTION_MOVE point and are compared with it on ACTION_UP.
     */
    float mPosX = 0;
    float mPosY = 0;
    float mCurPosX = 0;
    float mCurPosY = 0;

    /**
     * Per-day sleep values for the shown month, indexed by day of month like eventDays.
     * dataMonthArrayReset fills it to size 32 so that set(day, value) never goes past the end.
     */
    ArrayList<Integer> dataMonthArray = new ArrayList<Integer>();

    /**
     * The Handler is created on the main thread, so handleMessage runs there. This matters because
     * MyTimerTask runs on the Timer's own thread and must not touch views directly. Message what
     * == 1 is the only case handled.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_month);
        eventDaysReset();

        // Defaults to 0 for a fresh start. On restore, the value comes from the saved bundle,
        // which in practice is also 0 because it is never saved.
        int firstDayOfWeek = 0;

        // A fresh start takes today's year, month and day. A restored instance keeps the month the
        // user had moved to.
        if (savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            setStateByCalendar(cal);
        } else {
            mDay = savedInstanceState.getInt(DAY_PARAMETER);
            mMonth = savedInstanceState.getInt(MONTH_PARAMETER);
            mYear = savedInstanceState.getInt(YEAR_PARAMETER);
            firstDayOfWeek = savedInstanceState.getInt(FIRST_DAY_OF_WEEK_PARAMETER);
        }


        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        // Clearing the hour, minute, second and millisecond gives midnight of the current day.
        // currentDay starts there, so the first set of queries covers the current month.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;

        mCalendarView = (CalendarView2) findViewById(R.id.monthView);
        // At this point eventDays has just been reset to all false, so the grid is first drawn
        // with no marked days. Markers are added later by inputTestData, after getDBRecordMonth
        // has filled the flags.
        setDateByStateDependingOnView();
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
        mCalendarView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(subMonth);
        imageViewForwardDate.setOnClickListener(addMonth);
        // The first month shown is the current month, so the forward arrow stays hidden until
        // subMonth moves back.
        imageViewForwardDate.setVisibility(View.INVISIBLE);


        textViewDate = (TextView) findViewById(R.id.textViewDate);

        textViewStepsAvg = (TextView) findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView) findViewById(R.id.textViewStepsTotal);
        // The average and total of the positive recordSleep values in currentDay's month. A month
        // with no such rows gives 0 for both.
        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);
        // Values are split as seconds. Below one hour, the display is minutes and seconds;
        // otherwise it is hours and leftover minutes. For example, 5025 gives 5025/3600 = 1 and
        // 5025/60 % 60 = 83 % 60 = 23, shown as "01 h 23 m", or "01 Std 23 Min" when the default
        // language is German.
        if (stepAvg < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsAvg.setText(String.format("%02d Min %02d Sek", (int) stepAvg / 60, (int) stepAvg % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d m %02d s", (int) stepAvg / 60, (int) stepAvg % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsAvg.setText(String.format("%02d Std %02d Min", (int) stepAvg / 3600, (int) stepAvg / 60 % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d h %02d m", (int) stepAvg / 3600, (int) stepAvg / 60 % 60));
            }
        }

        // The total uses the same threshold and format as the average, so 3599 shows as "59 m 59
        // s" and 3600 shows as "01 h 00 m".
        if (stepTotal < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsTotal.setText(String.format("%02d Min %02d Sek", (int) stepTotal / 60, (int) stepTotal % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d m %02d s", (int) stepTotal / 60, (int) stepTotal % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsTotal.setText(String.format("%02d Std %02d Min", (int) stepTotal / 3600, (int) stepTotal / 60 % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d h %02d m", (int) stepTotal / 3600, (int) stepTotal / 60 % 60));
            }
        }

        textViewCount = (TextView) findViewById(R.id.textViewCount);
        // The previous month's average, compared with this month's average. Only the absolute
        // difference is formatted, and the "more" or "less" resource string gives the direction.
        int lastMonthAvg = getDBRecord3(0);
        // A strictly greater average selects the "more" sentence. Equal averages fall into the
        // else branch, so 1800 against 1800 gives a difference of 0, shown as "00 m 00 s" with the
        // "less" sentence.
        if (stepAvg > lastMonthAvg) {
            int temp = stepAvg - lastMonthAvg;

            if (temp < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", (int) temp / 60, (int) temp % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", (int) temp / 60, (int) temp % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", (int) temp / 3600, (int) temp / 60 % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", (int) temp / 3600, (int) temp / 60 % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                }
            }
        } else {
            int temp = lastMonthAvg - stepAvg;
            if (temp < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", (int) temp / 60, (int) temp % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", (int) temp / 60, (int) temp % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", (int) temp / 3600, (int) temp / 60 % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", (int) temp / 3600, (int) temp / 60 % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                }
            }
        }


        // Order matters here. The grid is cleared, the per-day data is reset and re-queried, which
        // sets eventDays, and only then are markers added and the month name printed.
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();
        dataMonthArrayReset();
        getDBRecordMonth(0);
        inputTestData();
        printDate();

        activity_step_month = (RelativeLayout) findViewById(R.id.activity_step_month);
        // A swipe on the root layout is tracked from ACTION_DOWN to ACTION_UP. Only a downward
        // movement of more than 25 pixels does anything, and it switches to the weekly screen. An
        // upward movement of more than 300 pixels is recognised, but its branch is empty.
        activity_step_month.setOnTouchListener(new View.OnTouchListener() {
            @Override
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
                    case MotionEvent.ACTION_UP:
                        // Positive means the finger ended lower on the screen than it started. For
                        // example, a press at y=100 that ends at y=140 gives 40, which is more
                        // than 25, so collapse runs.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下滑动
                            Log.i("ACTION_UP", "向下");
                            collapse();
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 300)) {
                            //向上滑动
                        }
                        break;
                    default:
                        break;
                }
                // Returning true for ACTION_DOWN is what makes Android deliver the later MOVE and
                // UP events of the same gesture to this listener.
                return true;
            }
        });
        // The first run happens after 1000 ms, and later runs every 1000 ms until cancel. The
        // cancel at the end of reSetToday stops it after that first message.
        reDrawTimer = new Timer();
        reDrawTimer.schedule(new MyTimerTask(), 1000, 1000);
    }

    /**
     * Stores the shown day, month and year so a recreated activity reopens on the same month
     * instead of today's.
     */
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
        // -1 is the value of Activity.RESULT_OK.
        if (resultCode == -1) {
            // 777 is the request code used by functionClickListener when it opens
            // FunctionActivity.
            if (requestCode == 777) {
                // The extra "choose" selects the next screen. A value other than "choose_run" or
                // "choose_step" leaves this screen open.
                String resultString = data.getExtras().getString("choose");
                if (resultString.equals("choose_run")) {
                    Intent intent = new Intent(SleepActivityMonth.this, RunActivity2.class);
                    Calendar today = Calendar.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt("targetYear", today.get(Calendar.YEAR));
                    // Unlike mMonth, targetMonth is Calendar's 0-based month, taken directly from
                    // Calendar.MONTH.
                    bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // finish removes this screen from the back stack, so Back from the new screen
                    // does not return here.
                    finish();
                } else if (resultString.equals("choose_step")) {
                    Intent intent = new Intent(SleepActivityMonth.this, StepActivity2.class);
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

    /**
     * Closes this screen and returns to whatever screen started it.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    /**
     * Opens FunctionActivity for a result. Its answer arrives in onActivityResult under request
     * code 777.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SleepActivityMonth.this, FunctionActivity.class);
            startActivityForResult(intent, 777);
        }
    };

    /**
     * Replaces the contents with 32 zeros, so indexes 0 to 31 are valid for every day of any
     * month.
     */
    void dataMonthArrayReset() {
        dataMonthArray.clear();
        for (int i = 0; i < 32; i++) {
            dataMonthArray.add(0);
        }
    }

    /**
     * Moves the view one month forward. Calendar.add clamps the day to the new month's length, so
     * the 31st followed by a 30-day month becomes the 30th. That clamped day is then stored in
     * mDay.
     */
    View.OnClickListener addMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            cal.set(mYear, mMonth - 1, mDay);
            cal.add(Calendar.MONTH, 1);
            // currentDay must change before the queries below, because they read their month from
            // it. mYear/mMonth are updated only after the queries, just before the grid is
            // redrawn.
            currentDay = cal.getTime();


            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);
            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);
            if (stepAvg < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsAvg.setText(String.format("%02d Min %02d Sek", (int) stepAvg / 60, (int) stepAvg % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d m %02d s", (int) stepAvg / 60, (int) stepAvg % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsAvg.setText(String.format("%02d Std %02d Min", (int) stepAvg / 3600, (int) stepAvg / 60 % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d h %02d m", (int) stepAvg / 3600, (int) stepAvg / 60 % 60));
                }
            }

            if (stepTotal < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsTotal.setText(String.format("%02d Min %02d Sek", (int) stepTotal / 60, (int) stepTotal % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d m %02d s", (int) stepTotal / 60, (int) stepTotal % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsTotal.setText(String.format("%02d Std %02d Min", (int) stepTotal / 3600, (int) stepTotal / 60 % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d h %02d m", (int) stepTotal / 3600, (int) stepTotal / 60 % 60));
                }
            }

            int lastMonthAvg = getDBRecord3(0);
            if (stepAvg > lastMonthAvg) {
                int temp = stepAvg - lastMonthAvg;
                if (temp < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", (int) temp / 60, (int) temp % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", (int) temp / 60, (int) temp % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", (int) temp / 3600, (int) temp / 60 % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", (int) temp / 3600, (int) temp / 60 % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    }
                }
            } else {
                int temp = lastMonthAvg - stepAvg;
                if (temp < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", (int) temp / 60, (int) temp % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", (int) temp / 60, (int) temp % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", (int) temp / 3600, (int) temp / 60 % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", (int) temp / 3600, (int) temp / 60 % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    }
                }
            }


            // Calendar.MONTH is 0-based, so 1 is added to keep mMonth in the 1 to 12 range that
            // printDate switches on.
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();
            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((com.lanralio.apps.spectre.calendarview.MonthViewSleep) mCalendarView).setDate(mMonth, mYear, eventDays);
            // Markers are added only after setDate, because addViewToDayInCurrentMonth places them
            // in the month the grid was last given.
            inputTestData();
            printDate();

            // The forward arrow is hidden once the new month matches the current year and month,
            // so the user cannot step past the current month.
            Calendar calToday = Calendar.getInstance();
            if ((cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) && (cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH))) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }
        }
    };


    /**
     * Moves the view one month back. It runs the same sequence as addMonth, with
     * Calendar.add(MONTH, -1), which also clamps the day, so the 31st becomes the 28th or 29th in
     * February.
     */
    View.OnClickListener subMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            cal.set(mYear, mMonth - 1, mDay);
            cal.add(Calendar.MONTH, -1);
            currentDay = cal.getTime();


            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);
            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);
            if (stepAvg < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsAvg.setText(String.format("%02d Min %02d Sek", (int) stepAvg / 60, (int) stepAvg % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d m %02d s", (int) stepAvg / 60, (int) stepAvg % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsAvg.setText(String.format("%02d Std %02d Min", (int) stepAvg / 3600, (int) stepAvg / 60 % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d h %02d m", (int) stepAvg / 3600, (int) stepAvg / 60 % 60));
                }
            }

            if (stepTotal < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsTotal.setText(String.format("%02d Min %02d Sek", (int) stepTotal / 60, (int) stepTotal % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d m %02d s", (int) stepTotal / 60, (int) stepTotal % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepsTotal.setText(String.format("%02d Std %02d Min", (int) stepTotal / 3600, (int) stepTotal / 60 % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d h %02d m", (int) stepTotal / 3600, (int) stepTotal / 60 % 60));
                }
            }

            int lastMonthAvg = getDBRecord3(0);
            if (stepAvg > lastMonthAvg) {
                int temp = stepAvg - lastMonthAvg;
                if (temp < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", (int) temp / 60, (int) temp % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", (int) temp / 60, (int) temp % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", (int) temp / 3600, (int) temp / 60 % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", (int) temp / 3600, (int) temp / 60 % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    }
                }
            } else {
                int temp = lastMonthAvg - stepAvg;
                if (temp < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", (int) temp / 60, (int) temp % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", (int) temp / 60, (int) temp % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", (int) temp / 3600, (int) temp / 60 % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", (int) temp / 3600, (int) temp / 60 % 60)
                                + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    }
                }
            }

            // Any month reached by stepping back lies before the current one, so the forward arrow
            // is always made visible here.
            imageViewForwardDate.setVisibility(View.VISIBLE);


            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();
            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((com.lanralio.apps.spectre.calendarview.MonthViewSleep) mCalendarView).setDate(mMonth, mYear, eventDays);
            inputTestData();
            printDate();
        }
    };

    /**
     * Opens the weekly sleep screen with a top-to-bottom animation. It must call
     * overridePendingTransition right after startActivity for that animation to apply, and finish
     * closes this screen.
     */
    private void collapse() {
        Intent intent = new Intent(SleepActivityMonth.this, SleepActivityWeek.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }

    /**
     * Assigns a new 32-element array of false instead of clearing the old one. Any earlier
     * reference to the previous array, such as one given to setDate, keeps its old flags.
     */
    void eventDaysReset() {
        eventDays = new boolean[]{false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false};
    }

    /**
     * Sets the header to the month's name resource. A mMonth outside 1 to 12 matches no case and
     * leaves the header text unchanged.
     */
    void printDate() {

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

    /**
     * Called from the Handler about one second after onCreate. It reruns the whole refresh for the
     * month already held in mYear/mMonth/mDay, and its last step cancels the Timer.
     */
    void reSetToday() {

        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonth - 1, mDay);
        // Adding zero months leaves the date unchanged. cal is simply the stored state as a
        // Calendar, and currentDay is set from it.
        cal.add(Calendar.MONTH, 0);
        currentDay = cal.getTime();

        dataMonthArrayReset();
        eventDaysReset();
        getDBRecordMonth(0);
        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);

        if (stepAvg < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsAvg.setText(String.format("%02d Min %02d Sek", (int) stepAvg / 60, (int) stepAvg % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d m %02d s", (int) stepAvg / 60, (int) stepAvg % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsAvg.setText(String.format("%02d Std %02d Min", (int) stepAvg / 3600, (int) stepAvg / 60 % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d h %02d m", (int) stepAvg / 3600, (int) stepAvg / 60 % 60));
            }
        }

        if (stepTotal < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsTotal.setText(String.format("%02d Min %02d Sek", (int) stepTotal / 60, (int) stepTotal % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d m %02d s", (int) stepTotal / 60, (int) stepTotal % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepsTotal.setText(String.format("%02d Std %02d Min", (int) stepTotal / 3600, (int) stepTotal / 60 % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d h %02d m", (int) stepTotal / 3600, (int) stepTotal / 60 % 60));
            }
        }

        int lastMonthAvg = getDBRecord3(0);
        if (stepAvg > lastMonthAvg) {
            int temp = stepAvg - lastMonthAvg;
            if (temp < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", (int) temp / 60, (int) temp % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", (int) temp / 60, (int) temp % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", (int) temp / 3600, (int) temp / 60 % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", (int) temp / 3600, (int) temp / 60 % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                }
            }
        } else {
            int temp = lastMonthAvg - stepAvg;
            if (temp < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Min %02d Sek ", (int) temp / 60, (int) temp % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", (int) temp / 60, (int) temp % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d Std %02d Min ", (int) temp / 3600, (int) temp / 60 % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", (int) temp / 3600, (int) temp / 60 % 60)
                            + getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                }
            }
        }


        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();
        int firstDayOfWeek = 0;
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
        ((com.lanralio.apps.spectre.calendarview.MonthViewSleep) mCalendarView).setDate(mMonth, mYear, eventDays);
        inputTestData();
        printDate();
        Calendar calToday = Calendar.getInstance();
        // Only the month field is compared here, not the year.
        if (cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)) {
            imageViewForwardDate.setVisibility(View.INVISIBLE);
        }

        Log.i("eee", "AAAAAAAAAAAA");
        // Cancelling inside the handler's first run means the Timer never delivers a second redraw
        // message.
        reDrawTimer.cancel();
    }

    /**
     * Builds midnight of the stored day, with weeks starting on Sunday and a one-day minimum for
     * the first week. mMonth - 1 converts back to Calendar's 0-based month.
     */
    private Calendar getCalendarForState() {
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setMinimalDaysInFirstWeek(1);
        newCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
        newCalendar.set(Calendar.YEAR, mYear);
        newCalendar.set(Calendar.MONTH, mMonth - 1);
        newCalendar.set(Calendar.DAY_OF_MONTH, mDay);
        newCalendar.set(Calendar.HOUR_OF_DAY, 0);
        newCalendar.set(Calendar.MINUTE, 0);
        newCalendar.set(Calendar.SECOND, 0);
        newCalendar.set(Calendar.MILLISECOND, 0);
        return newCalendar;
    }

    /**
     * Copies a Calendar into the state fields, adding 1 to the 0-based Calendar.MONTH.
     */
    public void setStateByCalendar(Calendar cal) {
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The instanceof check skips setDate when the layout holds a different CalendarView2 type. The
     * other setDate calls in this class cast without this check.
     */
    private void setDateByStateDependingOnView() {
        if (mCalendarView instanceof com.lanralio.apps.spectre.calendarview.MonthViewSleep) {
            ((com.lanralio.apps.spectre.calendarview.MonthViewSleep) mCalendarView).setDate(mMonth, mYear, eventDays);
        }
    }

    /**
     * Attaches one marker view for each day whose eventDays flag is true. Days with no positive
     * sleep record get no marker.
     */
    private void inputTestData() {
        MonthViewSleep mMonthView = (MonthViewSleep) mCalendarView;


        // A view can have only one parent, so each marked day needs its own inflated view. The
        // first view is reused only for slot 0, and the loop inflates a new view for every other
        // day.
        View testView1 = this.getLayoutInflater().inflate(R.layout.test_view2_sleep, null);

        if (eventDays[0]) {
            mMonthView.addViewToDayInCurrentMonth(0, testView1);
        }

        // The loop runs for days 1 to 31 whatever the month's length. For a 30-day month, slot 31
        // stays false because no record of that month can set it.
        for (int i = 1; i < 32; i++) {
            if (eventDays[i]) {
                testView1 = this.getLayoutInflater().inflate(R.layout.test_view2_sleep, null);
                mMonthView.addViewToDayInCurrentMonth(i, testView1);
            }
        }
    }

    /**
     * Fills dataMonthArray and eventDays from every row of currentDay's month with a positive
     * value in the chosen column. pageIndex 0 selects recordSleep, and every caller in this class
     * passes 0.
     */
    private void getDBRecordMonth(int pageIndex) {
        String columName = "";
        if (pageIndex == 0) {
            columName = "recordSleep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        //取得该月第一天与最后一天的日期
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        // The range runs from the 1st to the last day of the month. Move to the 1st, add a month,
        // set the 1st again, then step back one day. For a day in a 31-day month, this gives the
        // 1st and then the 31st.
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        MyDBHelper dbhelper = new MyDBHelper(SleepActivityMonth.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // The dates are bound as yyyy-MM-dd strings, so SQLite compares recordDate as text. That
        // matches date order only because the year, month and day are zero-padded to fixed widths.
        // The column name is not bound, and comes only from the three fixed names above.
        Cursor cursor = db.rawQuery("select recordDate , " + columName + " from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0",
                new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        // Builds a readable form of the query for the debug log only; it is never executed.
        String dbStreing = "select recordDate , " + columName + " from spectre_record where recordDate >= " +
                getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <= " + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("kufuchung dbQ: ", dbStreing);


        // Each row gives one day. Its yyyy-MM-dd date is parsed to find the day of month, which is
        // then used as the index into both arrays.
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
            // The value is read as text and parsed as an integer into dataMonthArray[day], and the
            // same day is flagged in eventDays. If two rows share a date, the later row's value
            // overwrites the earlier one.
            Log.i("date2", "" + thisDay.get(Calendar.DAY_OF_MONTH));
            //取数据到dataMonthArray
            dataMonthArray.set(thisDay.get(Calendar.DAY_OF_MONTH), Integer.parseInt(cursor.getString(1)));
            //标记事件
            eventDays[thisDay.get(Calendar.DAY_OF_MONTH)] = true;

        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Formats a date as yyyy-MM-dd, the same text form the query ranges compare against and
     * getDBRecordMonth parses back.
     */
    private String getDateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateTime = dateFormat.format(date);
        return dateTime;
    }

    /**
     * Runs on the Timer's thread, so it only posts what = 1 to redrawHandler, and the view work
     * happens on the main thread.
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
     * Returns the average of the positive values of the column over currentDay's month, truncated
     * to an int. It uses the same first-to-last-day range as getDBRecordMonth.
     */
    private int getDBRecord(int pageIndex) {
        //取得该月第一天与最后一天的日期
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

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
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0",
                new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " +
                getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("kufuchung dbQ: ", dbStreing);
        // An aggregate query returns one row, and AVG over no matching rows is NULL. getString
        // then returns null and the method falls through to return 0.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // The result goes through Float and is truncated, not rounded, so an average of
                // 5025.7 becomes 5025.
                return Float.valueOf(stepCount).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return 0;
    }

    /**
     * Same range and column choice as getDBRecord, but it returns the SUM of the positive values.
     * A month with no matching rows also returns 0 here.
     */
    private int getDBRecord2(int pageIndex) {
        //取得该月第一天与最后一天的日期
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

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
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0",
                new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " +
                getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("kufuchung dbQ: ", dbStreing);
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
     * Returns the average for the month before currentDay's month, for the comparison sentence. It
     * returns 0 when that month has no positive values, so any positive current average then
     * counts as "more".
     */
    private int getDBRecord3(int pageIndex) {
        //取得上个月第一天与最后一天的日期
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        // Setting the 1st before subtracting a month avoids day clamping. For example, the 31st
        // becomes the 1st, then the 1st of the previous month. Adding a month back, setting the
        // 1st and stepping back one day gives the last day of that previous month.
        calendarCurrent.add(Calendar.MONTH, -1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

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
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0",
                new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " +
                getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("kufuchung dbQ: ", dbStreing);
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
}
