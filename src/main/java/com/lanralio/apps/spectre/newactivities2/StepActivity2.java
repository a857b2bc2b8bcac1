/*
 * Shows one day's walking totals (steps, distance, calories and active time) from the local
 * spectre_record table, with a ring showing progress toward a step goal. Arrows move the shown day
 * back and forward, and a long upward swipe opens the week view. A refresh (button, pull-down or
 * ShowActivityEvent) connects to the wearable through FreebeeManager and runs a chain of requests:
 * readApi handles each reply, saves it and sends the next request until endConnectDevice closes
 * the link. endConnectDevice then reloads the screen through onResume. A Timer ticks every minute
 * and updates the "last synced" text from the LastRecordTime setting.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.StepSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.lanralio.apps.spectre.views.RingView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the FreebeeManager callback, so device replies arrive in readApi, deviceReady and
 * noDevice. Those methods share recordDate, today, deviceId and the check counters with the sync
 * methods below.
 */
public class StepActivity2 extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    /**
     * The public Android action for the system Bluetooth settings screen, used by the dialog in
     * checkBluetooth.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    private static final int TIMER_LENGTH = 1;
    private RingView mRingView;
    /**
     * These static fields hold a ring ratio and its percent text when setRingView runs before
     * mRingView exists. onCreate starts the ring with them, and because they are static the values
     * outlive this instance.
     */
    private static float ratioTmp = 0;
    private static String valueTmp = "";
    private static String ratioStrTmp = "51";

    /**
     * Holds a goal index, not a step count: the goal is (stepGoal + 1) * 1000, so the stored
     * default 7 means 8000 steps. onCreate and onResume overwrite the initial 8 from the STEPGOAL
     * setting.
     */
    private int stepGoal = 8;
    private long userId;
    /**
     * Filled in ringHandler case 3 from spectre_user.userDeviceId and written into every row the
     * save methods insert.
     */
    private long deviceId;
    /**
     * Unit choice read from spectre_user.units: 0 shows kilometres, any other value shows miles.
     */
    int unit = 0;

    FreebeeManager freebeeManager;
    private ProgressDialog loadingDialog;
    /**
     * The day the sync is fetching. setLastIncompleteDate sets it, each by-date reply moves it one
     * day forward, and readApi compares it with today to pick the next request.
     */
    private Date recordDate;

    TextView textViewUpdateDes;
    TextView textViewDate;
    ImageView imageViewForwardDate;
    ImageView imageViewBackDate;
    TextView textViewSteps;
    TextView textViewStepDistance;
    TextView textViewCalories;
    public TextView textViewResult;
    TextView textViewDes;
    TextView textViewStepTime;
    ImageButton btn_Refresh;
    ImageView imageViewMenu;
    ImageView imageViewFunction;
    ImageView imageViewGoal;

    /**
     * Local midnight of the current day, refreshed in onResume and onEvent so equals checks
     * against other midnight Dates still work after the day changes.
     */
    Date today;
    /**
     * The day on screen, always kept at local midnight, and the day every database read uses.
     */
    Date currentDay;
    /**
     * Earliest day the back arrow may reach, parsed from the RecordFirstDay setting.
     */
    private Date recordFirstDay;

    String recordFirstDayString = "";

    /**
     * Counts connection failures for noDevice. At 0, a failure triggers one automatic retry; at 1,
     * it shows the "no device" alert and resets.
     */
    int bluetoothFailcount = 0;
    Timer checkDataBaseTimer;
    /**
     * Seconds since the epoch of the last finished sync, read from the LastRecordTime setting by
     * checkHandler.
     */
    int lastDataBaseRecord = 0;
    /**
     * Touch positions from ACTION_DOWN and the latest ACTION_MOVE, compared on ACTION_UP to detect
     * a vertical swipe.
     */
    float mPosX = 0;
    float mPosY = 0;
    float mCurPosX = 0;
    float mCurPosY = 0;


    RelativeLayout activity_step2;
    SwipeRefreshLayout swiperefresh;

    /**
     * Fallbacks for the launching intent's date extras. The month is a zero-based Calendar.MONTH
     * value, matching what onActivityResult puts in the bundles it sends.
     */
    int targetYear = 2017;
    int targetMonth = 8;
    int targetDay = 1;
    /**
     * Counts back-to-back implausible records across saveRecord calls. It resets after any write,
     * so at most three records in a row are skipped before zeros are stored.
     */
    int checkDataFailCount = 0;

    /**
     * Builds the screen for the requested day, loads its totals from the database, and wires up
     * the arrows, refresh, swipe and "last synced" text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step2);

        // Registration lets onEvent receive the ShowActivityEvent posted by the refresh button and
        // the pull-down; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {// 注册事件订阅者
            EventBus.getDefault().register(this);
        }

        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        // Sets the time to midnight so today compares equal to currentDay and to Dates parsed from
        // yyyy-MM-dd strings.
        today = new java.util.Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();

        currentDay = today;

        // The intent must carry extras; a missing key keeps the field's current value.
        Bundle bundle = this.getIntent().getExtras();
        targetYear = bundle.getInt("targetYear", targetYear);
        targetMonth = bundle.getInt("targetMonth", targetMonth);
        targetDay = bundle.getInt("targetDay", targetDay);
        Log.i("targetDate", targetYear + "-" + targetMonth + "-" + targetDay);
        // Starts from today so the time of day is already zero, then replaces year, month and day
        // with the requested date.
        Calendar calendarTarget = Calendar.getInstance();
        calendarTarget.setTime(today);
        calendarTarget.set(Calendar.YEAR, targetYear);
        calendarTarget.set(Calendar.MONTH, targetMonth);
        calendarTarget.set(Calendar.DAY_OF_MONTH, targetDay);
        calendarTarget.set(Calendar.HOUR_OF_DAY, 0);
        calendarTarget.set(Calendar.MINUTE, 0);
        calendarTarget.set(Calendar.SECOND, 0);
        calendarTarget.set(Calendar.MILLISECOND, 0);
        currentDay = calendarTarget.getTime();

        // Uses the device's default locale, so day and month names follow the system language.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d"); //Friday, August 2
        String strToday = df.format(calendarTarget.getTime());
        textViewDate.setText(strToday);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);

        // On first launch no value is stored, so today becomes RecordFirstDay and is saved; later
        // launches keep that first value. commit writes synchronously.
        recordFirstDayString = settings.getString("RecordFirstDay", getDateTimeString(today));
        settings.edit().putString("RecordFirstDay", recordFirstDayString).commit();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date tempDate = today;
        // If parsing fails, tempDate stays today, so the back arrow stops at the current day.
        try {
            tempDate = sdf.parse(recordFirstDayString);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        recordFirstDay = new java.util.Date();
        Calendar recordDay = Calendar.getInstance();
        recordDay.setTime(tempDate);
        recordFirstDay = recordDay.getTime();
        // Both arrows are shown first, then hidden at the ends of the range: forward when viewing
        // today, back when viewing the first recorded day, compared as yyyy-MM-dd strings.
        imageViewForwardDate.setVisibility(View.VISIBLE);
        imageViewBackDate.setVisibility(View.VISIBLE);

        if (today.equals(currentDay)) {
            imageViewForwardDate.setVisibility(View.INVISIBLE);
        }
        if (recordFirstDayString.equals(getDateTimeString(currentDay))) {
            imageViewBackDate.setVisibility(View.INVISIBLE);
        }

        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);
        textViewSteps = (TextView) findViewById(R.id.textViewSteps);
        textViewStepDistance = (TextView) findViewById(R.id.textViewStepDistance);
        textViewCalories = (TextView) findViewById(R.id.textViewCalories);
        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);
        // Default index 7 gives a goal of 8000 steps.
        stepGoal = settings.getInt("STEPGOAL", 7);
        userId = settings.getLong("USERID", 0);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Expects a spectre_user row for userId; its units column is parsed as an int to pick km
        // or miles.
        Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();
        unit = Integer.valueOf(cursor.getString(0));
        cursor.close();

        db.close();
        dbhelper.close();

        mRingView = (RingView) findViewById(R.id.timer);
        // Draws the ring with the cached static ratio first; setRingView below replaces it with
        // the value from the database.
        mRingView.start(TIMER_LENGTH, ratioTmp);
        textViewResult = (TextView) findViewById(R.id.textViewResult);
        textViewResult.setText(ratioStrTmp);
        textViewDes = (TextView) findViewById(R.id.textViewDes);
        textViewStepTime = (TextView) findViewById(R.id.textViewStepTime);


        // Indices 0 to 3 select the step, distance, calorie and active-time columns in
        // getDBRecord.
        int step = getDBRecord(0);
        // Example: 4000 steps with the default index 7 gives 4000 / 8000 = 0.5, so the ring shows
        // half and the text shows 50.
        setRingView((float) step / ((stepGoal + 1) * 1000));
        int stepDistance = getDBRecord(1);
        int calories = getDBRecord(2);
        int stepTime = getDBRecord(3);
        textViewSteps.setText(step + "");
        if (unit == 0) {
            // The stored distance is divided by 1000 for the km label or multiplied by 0.0006 for
            // the mile label: 5000 shows "5.0 km" or "3.0 mile".
            textViewStepDistance.setText(String.format("%.1f", (float) stepDistance / 1000.0) + " km");
        } else {
            textViewStepDistance.setText(String.format("%.1f", (float) (stepDistance * 0.0006)) + " mile");
        }
        textViewCalories.setText(calories + "");
        textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (stepGoal + 1) * 1000 + " " + getString(R.string.step_goal_sentence_2));
        // Active time is in seconds. Under an hour it shows minutes and seconds (125 gives "02 m
        // 05 s"); from an hour up it shows hours and minutes (4000 gives "01 h 06 m"). German uses
        // the Min/Sek/Std words.
        if (stepTime < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepTime.setText(String.format("%02d Min %02d Sek", stepTime / 60, stepTime % 60));
            } else {
                textViewStepTime.setText(String.format("%02d m %02d s", stepTime / 60, stepTime % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepTime.setText(String.format("%02d Std %02d Min", stepTime / 3600, (stepTime / 60) % 60));
            } else {
                textViewStepTime.setText(String.format("%02d h %02d m", stepTime / 3600, (stepTime / 60) % 60));
            }
        }

        btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
        btn_Refresh.setOnClickListener(refreshClickListener);

        //下拉更新
        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // The pull-down starts the same sync as the refresh button and then drops the spinner at
        // once; sync progress is shown by the loading dialog instead.
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // This method performs the actual data-refresh operation.
                        // The method calls setRefreshing(false) when it's finished.
                        EventBus.getDefault().post(new ShowActivityEvent());  //再次发送到该主页的刷新
                        swiperefresh.setRefreshing(false);
                    }
                }
        );

        textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);
        // Sends one message right away so the "last synced" text is filled before the timer's
        // first tick.
        Message msg = new Message();
        msg.what = 1;
        checkHandler.sendMessage(msg);


        activity_step2 = (RelativeLayout) findViewById(R.id.activity_step2);
        // Returning true consumes ACTION_DOWN, so this view keeps getting MOVE and UP events. On
        // UP, a downward move over 25 pixels is only logged, while an upward move over 300 pixels
        // opens the week view.
        activity_step2.setOnTouchListener(new View.OnTouchListener() {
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

                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下滑动
                            Log.i("ACTION_UP", "向下");
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 300)) {
                            //向上滑动
                            Log.i("ACTION_UP", "向上");
                            collapse();
                        }
                        break;

                }
                return true;
            }
        });
    }

    /**
     * Opens the week view with a vertical slide and finishes this screen, so Back does not return
     * to it.
     */
    private void collapse() {
        Intent intent = new Intent(StepActivity2.this, StepActivityWeek.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    /**
     * Request code 777 is matched in onActivityResult to read the chosen function.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(StepActivity2.this, FunctionActivity.class);
            startActivityForResult(intent, 777);
        }
    };

    /**
     * Handles the pick from the function screen. "choose_run" or "choose_sleep" opens that screen
     * for today, with the month as zero-based Calendar.MONTH, and finishes this one. Any other
     * result, or a cancel, leaves this screen as it is. With RESULT_OK, data must carry a "choose"
     * string.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 777) {
            Bundle extras = data.getExtras();
            String resultString = extras.getString("choose");
            if (resultString.equals("choose_run")) {
                Intent intent = new Intent(StepActivity2.this, RunActivity2.class);

                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));

                intent.putExtras(bundle);

                startActivity(intent);
                finish();
            } else if (resultString.equals("choose_sleep")) {
                Intent intent = new Intent(StepActivity2.this, SleepActivity2.class);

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
     * The goal is changed on the settings screen and read again in onResume when this screen
     * returns.
     */
    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(StepActivity2.this, StepSettingActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Steps the shown day back by one, updates the date text and arrows, and reloads all four
     * totals for the new day with getDBRecord2.
     */
    View.OnClickListener clickBackDate = new View.OnClickListener() {
        @Override

        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            // Adding -1 day through Calendar handles month and year rollover; the later set calls
            // put the time back to midnight.
            currentDate.add(Calendar.DATE, -1);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            currentDay = currentDate.getTime();
            Log.i("currentDate", currentDate.toString());
            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
            textViewDate.setText(df.format(currentDay.getTime()));


            // Converting to a yyyy-MM-dd string and back gives a Date built the same way as
            // recordFirstDay, so Date.equals can spot the first recorded day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date tempDate = currentDate.getTime();
            try {
                tempDate = sdf.parse(getDateTimeString(tempDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar recordDay = Calendar.getInstance();
            recordDay.setTime(tempDate);
            Date tempCurrent = recordDay.getTime();

            // The forward arrow is shown again because a day before another shown day can never be
            // today.
            imageViewForwardDate.setVisibility(View.VISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);
            if (tempCurrent.equals(recordFirstDay)) {
                imageViewBackDate.setVisibility(View.INVISIBLE);
            }

            int step = getDBRecord2("recordStep");
            setRingView((float) step / ((stepGoal + 1) * 1000));
            int stepDistance = getDBRecord2("recordStepDistance");
            int calories = getDBRecord2("recordCalories");
            Log.i("stepRecood", step + " " + stepDistance + " " + calories);
            textViewSteps.setText(step + "");
            if (unit == 0) {
                textViewStepDistance.setText(String.format("%.1f", (float) stepDistance / 1000.0) + " km");
            } else {
                textViewStepDistance.setText(String.format("%.1f", (float) (stepDistance * 0.0006)) + " mile");
            }
            textViewCalories.setText(calories + "");
            int stepTime = getDBRecord2("recordStepTime");

            if (stepTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepTime.setText(String.format("%02d Min %02d Sek", stepTime / 60, stepTime % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d m %02d s", stepTime / 60, stepTime % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepTime.setText(String.format("%02d Std %02d Min", stepTime / 3600, (stepTime / 60) % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d h %02d m", stepTime / 3600, (stepTime / 60) % 60));
                }
            }
        }
    };

    /**
     * Steps the shown day forward by one and mirrors clickBackDate: it updates the date and arrows
     * and reloads the four totals.
     */
    View.OnClickListener clickForwardDate = new View.OnClickListener() {
        @Override

        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            currentDate.add(Calendar.DATE, 1);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);

            currentDay = currentDate.getTime();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
            textViewDate.setText(df.format(currentDay.getTime()));


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date tempDate = currentDate.getTime();
            try {
                tempDate = sdf.parse(getDateTimeString(tempDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar recordDay = Calendar.getInstance();
            recordDay.setTime(tempDate);
            Date tempCurrent = recordDay.getTime();

            imageViewForwardDate.setVisibility(View.VISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);
            // The forward arrow is hidden once the shown day reaches today, so the user cannot
            // move into days with no data yet.
            if (tempCurrent.equals(today)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }

            int step = getDBRecord2("recordStep");
            setRingView((float) step / ((stepGoal + 1) * 1000));
            int stepDistance = getDBRecord2("recordStepDistance");
            int calories = getDBRecord2("recordCalories");
            textViewSteps.setText(step + "");
            if (unit == 0) {
                textViewStepDistance.setText(String.format("%.1f", (float) stepDistance / 1000.0) + " km");
            } else {
                textViewStepDistance.setText(String.format("%.1f", (float) (stepDistance * 0.0006)) + " mile");
            }
            textViewCalories.setText(calories + "");
            int stepTime = getDBRecord2("recordStepTime");
            if (stepTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepTime.setText(String.format("%02d Min %02d Sek", stepTime / 60, stepTime % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d m %02d s", stepTime / 60, stepTime % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewStepTime.setText(String.format("%02d Std %02d Min", stepTime / 3600, (stepTime / 60) % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d h %02d m", stepTime / 3600, (stepTime / 60) % 60));
                }
            }
        }
    };

    /**
     * The ratio is not clamped. The percent text is truncated, so 0.756 shows "75" and 1.2 shows
     * "120". Before the view exists, the values are kept in the static fields for onCreate.
     */
    public void setRingView(float ratio) {
        if (mRingView == null) {
            ratioTmp = ratio;
            ratioStrTmp = ((int) (ratio * 100)) + "";
        } else {
            mRingView.start(TIMER_LENGTH, ratio);
            textViewResult.setText((int) (100 * ratio) + "");
        }
    }

    /**
     * Maps an index (0 steps, 1 distance, 2 calories, 3 active time) to a column and returns the
     * whole-number average of that column's positive values for currentDay. It returns 0 when no
     * row has a positive value.
     */
    private int getDBRecord(int pageIndex) {
        int result = 0;
        // create date time
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startDate = c.getTime();
        String columName = "";
        if (pageIndex == 0)
            columName = "recordStep";
        else if (pageIndex == 1)
            columName = "recordStepDistance";
        else if (pageIndex == 2)
            columName = "recordCalories";
        else if (pageIndex == 3)
            columName = "recordStepTime";

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // Only rows for the day's yyyy-MM-dd string with a value above 0 count. Example: rows of
        // 3000, 5000 and 0 give AVG 4000, and a day with only zero values gives NULL.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate =? and " + columName + " >0", new String[]{getDateTimeString(startDate)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(startDate).toString();
        Log.d("kufuchung dbQ: ", dbStreing);

        // An aggregate query returns one row even with no matches, so the null check on the value
        // separates "no data" from a real average.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // AVG can return a decimal string such as "4000.5", so it is parsed as a float and
                // cut to its whole part.
                return Float.valueOf(stepCount).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return result;
    }

    /**
     * Does the same as getDBRecord but takes the column name directly. The name goes into the SQL
     * text, so callers pass only the four fixed record column names.
     */
    private int getDBRecord2(String targetColumName) {
        int result = 0;

        // create date time
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startDate = c.getTime();
        String columName = targetColumName;//欲查询资料

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate =? and " + columName + " >0", new String[]{getDateTimeString(startDate)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate = " + getDateTimeString(startDate).toString();
        Log.d("kufuchung dbQ: ", dbStreing);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            db.close();
            dbhelper.close();
            cursor.close();
            if (stepCount != null) {
                return Float.valueOf(stepCount).intValue();
            }
        } else {
            dbhelper.close();
            db.close();
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the yyyy-MM-dd form used as recordDate in spectre_record and in the RecordFirstDay
     * setting; every date lookup in this class matches on it.
     */
    private String getDateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Posting the event goes to onEvent, which sends message 3 to ringHandler to start a device
     * sync.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new ShowActivityEvent());
        }
    };


    /**
     * Offers the system Bluetooth settings when an adapter exists but is off; with no adapter at
     * all it does nothing.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                AlertDialog alertDialog =
                        new AlertDialog.Builder(this)
                                .setTitle(getText(R.string.bluetooth_access))
                                .setMessage(R.string.bluetooth_enable)
                                .setPositiveButton(getText(R.string.confirm),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(ACTION_BLUETOOTH_SETTINGS);
                                                startActivity(intent);
                                            }
                                        })
                                .setNegativeButton(getText(R.string.cancel),
                                        null)
                                .show();
            }
        }
    }

    /**
     * Runs on every return to the screen and again after each sync through ringHandler case 1. It
     * restarts the minute timer, resets today to midnight, reloads the goal and redraws the totals
     * for currentDay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkBluetooth();
        // A cancelled Timer cannot schedule again, so a new one is made each time. The first tick
        // comes after 500 ms, then every 60 s.
        if (checkDataBaseTimer != null)
            checkDataBaseTimer.cancel();
        checkDataBaseTimer = new Timer();
        checkDataBaseTimer.schedule(new DataTask(), 500, 60000);
        today = new java.util.Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        stepGoal = settings.getInt("STEPGOAL", 7);
        textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (stepGoal + 1) * 1000 + " " + getString(R.string.step_goal_sentence_2));
        int step = getDBRecord2("recordStep");
        setRingView((float) step / ((stepGoal + 1) * 1000));
        int stepDistance = getDBRecord2("recordStepDistance");
        int calories = getDBRecord2("recordCalories");
        textViewSteps.setText(step + "");
        if (unit == 0) {
            textViewStepDistance.setText(String.format("%.1f", (float) stepDistance / 1000.0) + " km");
        } else {
            textViewStepDistance.setText(String.format("%.1f", (float) (stepDistance * 0.0006)) + " mile");
        }
        textViewCalories.setText(calories + "");
        // getDBRecord(3) reads the same recordStepTime column the arrow handlers read through
        // getDBRecord2.
        int stepTime = getDBRecord(3);
        if (stepTime < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepTime.setText(String.format("%02d Min %02d Sek", stepTime / 60, stepTime % 60));
            } else {
                textViewStepTime.setText(String.format("%02d m %02d s", stepTime / 60, stepTime % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewStepTime.setText(String.format("%02d Std %02d Min", stepTime / 3600, (stepTime / 60) % 60));
            } else {
                textViewStepTime.setText(String.format("%02d h %02d m", stepTime / 3600, (stepTime / 60) % 60));
            }
        }
    }

    /**
     * Stops the minute ticks while the screen is hidden; onResume makes a new timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        checkDataBaseTimer.cancel();
    }

    /**
     * Closes any open device link and drops the EventBus registration before the activity is torn
     * down.
     */
    @Override
    protected void onDestroy() {
        if (freebeeManager != null && freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        if (EventBus.getDefault().isRegistered(this)) {// 反注册事件订阅者
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void getDevice(BluetoothDevice mDeviceInfo) {

    }

    /**
     * First step of a sync once the link is ready: sends the phone's clock. The command is "A0",
     * the year as four hex digits, then month (1-based), day, hour, minute and second as two hex
     * digits each, then "5A". Example: hour 13 becomes "0d". The reply starts the version check in
     * readApi.
     */
    @Override
    public void deviceReady() {
        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);

        int month = c.get(Calendar.MONTH);

        int day = c.get(Calendar.DAY_OF_MONTH);

        int hour = c.get(Calendar.HOUR_OF_DAY);

        int min = c.get(Calendar.MINUTE);

        int sec = c.get(Calendar.SECOND);
        String command = "A0" + String.format("%04x", year) + String.format("%02x", month + 1) + String.format("%02x", day) + String.format("%02x", hour) + String.format("%02x", min) + String.format("%02x", sec) + "5A";
        freebeeManager.writeApi(FreebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Sends message 4 to ringHandler, which retries once or shows the "no device" alert.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);

    }

    /**
     * Marker event with no data; posting it from anywhere starts a sync on this screen through
     * onEvent.
     */
    public static class ShowActivityEvent {

    }

    /**
     * Posted after the battery level is saved under BATTERY, so other subscribers can read the new
     * value.
     */
    public static class BatteryEvent {

    }

    /**
     * Handles each device reply and sends the next request: time set, then version, then battery,
     * then step records by date up to today, then today's step record, then run records by date,
     * then today's run record, then awakened sleep, and finally either the second time zone or the
     * end of the session. A code not matched by any branch ends the session.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("readApi", apiCode + " " + FreebeeManager.byteArrayToＨexString(data));
        if (apiCode == FreebeeManager.api_check_ver) {
            String tempString = FreebeeManager.byteArrayToＨexString(data);
            // Drops the first four and last four hex characters of the reply, leaving only the
            // version payload, which the loop below turns into characters two hex digits at a time
            // (for example "4142" gives "AB").
            String hexVerString = tempString.substring(4, tempString.length() - 4);

            // decode the hex payload into ASCII characters
            StringBuilder verString = new StringBuilder();
            for (int i = 0; i < hexVerString.length(); i += 2) {
                String str = hexVerString.substring(i, i + 2);
                verString.append((char) Integer.parseInt(str, 16));
            }
            String watchVersion = verString.toString().trim();
            Log.i("watchVersion", watchVersion);
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);

            settings.edit().putString("watchversion", watchVersion.trim()).commit();
            getBattery();
        } else if (apiCode == FreebeeManager.api_set_time) {
            // The clock reply is followed by the version request; the version reply then asks for
            // the battery level.
            String command = "BB02005A";
            freebeeManager.writeApi(FreebeeManager.api_check_ver, FreebeeManager.hexStringToByteArray(command));
        } else if (apiCode == FreebeeManager.api_get_battery) {
            int battery = FreebeeManager.byteArrayToInt(data, 6, 8);
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            settings.edit().putInt("BATTERY", battery).commit();
            EventBus.getDefault().post(new BatteryEvent());
            // Sets recordDate to the earliest day whose step record is not marked complete, or to
            // today. If that day is before today, records are fetched by date; if it is today,
            // only today's record is fetched.
            setLastIncompleteDate("recordIsComplete");

            if (today.equals(recordDate)) {
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == FreebeeManager.api_get_record_by_date) {
            // A by-date reply is stored as complete ("1") and recordDate moves one day on.
            // Example: with recordDate two days back, two by-date requests run, then today's
            // request.
            saveRecord(data, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(Calendar.DATE, 1);
            recordDate = c.getTime();  // recordDate date +1
            if (today.equals(recordDate))
                getReordNow();
            else if (today.after(recordDate))
                getReord();
            else
                endConnectDevice();
        } else if (apiCode == FreebeeManager.api_get_record_now) {

            // Today's record is stored as incomplete ("0"), so the next sync fetches today again.
            // recordDate is then reset from the run-complete column for the run phase.
            saveRecord(data, "0");
            setLastIncompleteDate("recordRunIsComplete");
            if (today.equals(recordDate))
                getRunReordNow();
            else if (today.after(recordDate))
                getRunReord();
            else
                endConnectDevice();
        } else if (apiCode == FreebeeManager.api_get_run_record_by_date) {
            // Same day-by-day loop as the step records, but storing run values until recordDate
            // reaches today.
            saveRunRecord(data, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(Calendar.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate))
                getRunReordNow();
            else if (today.after(recordDate))
                getRunReord();
            else
                endConnectDevice();
        } else if (apiCode == FreebeeManager.api_get_run_record_now) {
            // getRunReordNow is only sent when recordDate equals today, so this reply and the
            // awakened-sleep reply after it are stored on today's row.
            saveRunRecord(data, "0");
            getAwakenedSleepNow();// 睡眠闹醒資料
        }else if (apiCode == FreebeeManager.api_get_awakened) {
            Log.i("api_get_awakened", data.toString());
            saveAwakenedRecord(data, "0");
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            // Only the "Impulse" product with the isTimeZoneArea setting on gets the second time
            // zone; every other case ends the session here.
            String product = settings.getString("Product", "Basic");
            if (product.equals("Impulse")) {
                // save second time zone
                TimeZone localTimeZone = TimeZone.getDefault();
                String localTimezoneArea = localTimeZone.getID();
                String timezoneArea = settings.getString("TimeZoneArea","");
                boolean isTimeZoneArea = settings.getBoolean("isTimeZoneArea",false);
               if(isTimeZoneArea) {
                   TimeZone timeZoneLocal = TimeZone.getTimeZone(localTimezoneArea);
                   TimeZone timeZoneSecond = TimeZone.getTimeZone(timezoneArea);


                   // Each zone's raw offset is split into whole hours and the remaining minutes as
                   // a positive number, and an hour is added when the zone is in daylight time
                   // now. The minutes are then added or taken away according to the sign of the
                   // hours.
                   boolean isDSTLocal = timeZoneLocal.inDaylightTime(new Date());
                   boolean isDSTSecond = timeZoneSecond.inDaylightTime(new Date());

                   long hoursLocal = TimeUnit.MILLISECONDS.toHours(timeZoneLocal.getRawOffset());
                   long minutesLocal = TimeUnit.MILLISECONDS.toMinutes(timeZoneLocal.getRawOffset())
                           - TimeUnit.HOURS.toMinutes(hoursLocal);

                   minutesLocal = Math.abs(minutesLocal);

                   long hoursSecond = TimeUnit.MILLISECONDS.toHours(timeZoneSecond.getRawOffset());
                   long minutesSecond = TimeUnit.MILLISECONDS.toMinutes(timeZoneSecond.getRawOffset())
                           - TimeUnit.HOURS.toMinutes(hoursSecond);

                   minutesSecond = Math.abs(minutesSecond);

                   if (isDSTLocal) {
                       hoursLocal += 1;
                   }
                   if (isDSTSecond) {
                       hoursSecond += 1;
                   }

                   int tempLocal = 0;
                   int tempSecond = 0;

                   if (hoursLocal < 0) {
                       tempLocal = ((int) hoursLocal * 60) - (int) minutesLocal;
                   } else {
                       tempLocal = ((int) hoursLocal * 60) + (int) minutesLocal;
                   }
                   if (hoursSecond < 0) {
                       tempSecond = ((int) hoursSecond * 60) - (int) minutesSecond;
                   } else {
                       tempSecond = ((int) hoursSecond * 60) + (int) minutesSecond;
                   }
                   // Example: local raw +1:00 in daylight time gives 120 minutes, and a second
                   // zone at raw -5:00 gives -300, so timeMin = -300 - 120 = -420.
                   int timeMin = tempSecond - tempLocal;

                   // The difference is packed as a 16-bit sign-and-size value: -420 becomes 32768
                   // + 420 = 33188, which is 0x81a4, while +90 stays 90.
                   int timeControl = 0;
                   if (timeMin < 0) {
                       timeControl = 32768; // negative offset flag
                       timeControl += Math.abs(timeMin);
                   } else {
                       timeControl = timeMin;
                   }

                   // Inside this branch isTimeZoneArea is true, so controlCode is always 1 here.
                   int controlCode = 0;
                   if(isTimeZoneArea)
                       controlCode =1;
                   // After the fixed prefix come controlCode, the 16-bit offset and a check byte
                   // equal to (controlCode + 58 + high byte + low byte) mod 256. Example: 1 + 58 +
                   // 129 + 164 = 352, and 352 mod 256 = 96, giving "60".
                   String command = "3306" + "01" + String.format("%02x", controlCode)+String.format("%04x", timeControl) +
                           String.format("%02x", (controlCode+58+(timeControl/256)+timeControl%256)%256) + "5A";
                   Log.i("timezone Command", command);
                   freebeeManager.writeApi(FreebeeManager.api_set_second_timezone, FreebeeManager.hexStringToByteArray(command));
               }else{
                   endConnectDevice();
               }
            } else {
                endConnectDevice();
            }
        } else {
            endConnectDevice();
        }
    }

    // plausibility check of distance and calories against the step count
    private boolean checkData(int step, int calories, int stepDistance) {
        // Passes only if distance * 10 lies between 3 and 22 times the steps, and calories * 35
        // lies between 1 and 7 times the steps. Example: 1000 steps, 700 distance and 100 calories
        // passes (3000 < 7000 < 22000 and 1000 < 3500 < 7000). Any record with zero steps fails
        // because 0 < 0 is false.
        boolean checkCorrect = false;
        if ((step * 3 < stepDistance * 10) && (stepDistance * 10 < step * 22))
            if ((step < calories * 35) && (calories * 35 < step * 7))
                checkCorrect = true;
        return checkCorrect;
    }

    /**
     * Reads one day's step record and writes it to the row for recordDate. Any field at or above
     * 65530 counts as 0, and sleep under 7200 seconds counts as 0.
     */
    private void saveRecord(byte[] data, String isComplete) {
        int step = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (step >= 65530)
            step = 0;
        int calories = FreebeeManager.byteArrayToInt(data, 12, 16);
        if (calories >= 65530)
            calories = 0;
        int sleep = FreebeeManager.byteArrayToInt(data, 20, 24);
        if (sleep >= 65530)
            sleep = 0;
        if (sleep < 7200)//2hr
            sleep = 0;
        int stepDistance = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (stepDistance >= 65530)
            stepDistance = 0;
        int stepTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (stepTime >= 65530)
            stepTime = 0;
        int awakenedsleep = 0;
        // Only complete records carry awakened time. It becomes sleep minus the value read, or all
        // of sleep when the value read is larger: sleep 28800 and 3600 read gives 25200.
        if (isComplete.equals("1")) {
            awakenedsleep = FreebeeManager.byteArrayToInt(data, 24, 28);
            if (awakenedsleep >= 65530)
                awakenedsleep = 0;
            if (awakenedsleep > sleep)
                awakenedsleep = sleep;
            else
                awakenedsleep = sleep - awakenedsleep;
        }
        // An implausible record is skipped and the row stays as it was, unless it is the third
        // failure in a row. Then steps, calories, distance and time are stored as 0, while sleep
        // is still stored from the data.
        boolean checkDataCorrect = checkData(step, calories, stepDistance);
        if (!checkDataCorrect)
            checkDataFailCount += 1;
        else
            checkDataFailCount = 0;
        if (checkDataFailCount == 3)// 可能没有戴手环,连续三笔不正确纪录才会存0
        {
            step = 0;
            calories = 0;
            stepDistance = 0;
            stepTime = 0;
        }

        // The counter is reset after any write, so the next failure streak starts again from zero.
        if (checkDataCorrect || checkDataFailCount == 3) {
            checkDataFailCount = 0;
            Log.i("readApi value", step + " " + calories + " " + sleep);
            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            // Acts as an upsert keyed by date: the first row found for recordDate is updated,
            // otherwise a full new row is inserted with run fields set to 0 and
            // recordRunIsComplete set to "0".
            Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
            Log.i("readApi value", "select _id from spectre_record where recordDate = " + getDateTimeString(recordDate));
            ContentValues values = new ContentValues();
            if (cursor.getCount() != 0) {
                Log.i("readApi value", "1");
                cursor.moveToFirst();
                String recordId = cursor.getString(0);
                values.put("recordIsComplete", isComplete);
                values.put("recordStep", step + "");
                values.put("recordStepDistance", stepDistance + "");
                values.put("recordStepTime", stepTime + "");
                values.put("recordCalories", calories + "");
                values.put("recordAwakenedSleep", awakenedsleep + "");
                values.put("recordSleep", sleep + "");
                db.update("spectre_record", values, "_id=" + recordId, null);
            } else {
                Log.i("readApi value", "2");
                values.put("recordDeviceId", deviceId);
                values.put("recordUserId", userId);
                values.put("recordDate", getDateTimeString(recordDate) + "");
                values.put("recordIsComplete", isComplete);
                values.put("recordRunIsComplete", "0");
                values.put("recordStep", step + "");
                values.put("recordStepDistance", stepDistance + "");
                values.put("recordStepTime", stepTime + "");
                values.put("recordCalories", calories + "");
                values.put("recordRunDistance", "0");
                values.put("recordRunTime", "0");
                values.put("recordRunStep", "0");
                values.put("recordRunCalories", "0");
                values.put("recordAwakenedSleep", awakenedsleep + "");
                values.put("recordSleep", sleep + "");
                db.insert("spectre_record", null, values);
            }
            db.close();
            dbhelper.close();
            cursor.close();
        }
    }

    /**
     * Reads sleep and awakened values from the awakened reply and stores only the awakened result
     * on recordDate's row. The same 65530 and 7200 limits apply. Awakened larger than sleep gives
     * 0; otherwise it gives sleep minus awakened.
     */
    private void saveAwakenedRecord(byte[] data, String isComplete) {
        int awakened = FreebeeManager.byteArrayToInt(data, 8, 12);
        int sleep = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (awakened >= 65530)
            awakened = 0;
        if (sleep >= 65530)
            sleep = 0;
        if (sleep < 7200)
            sleep = 0;
        if (awakened > sleep)
            awakened = 0;
        else
            awakened = sleep - awakened;
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
        ContentValues values = new ContentValues();
        // An existing row gets only recordAwakenedSleep changed; a missing row is inserted with
        // every step and run field set to "0".
        if (cursor.getCount() != 0) {
            Log.i("saveAwakenedRecord", "update");
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordAwakenedSleep", awakened + "");
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            Log.i("saveAwakenedRecord", "insert");
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", getDateTimeString(recordDate) + "");
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", isComplete);
            values.put("recordStep", "0");
            values.put("recordStepDistance", "0");
            values.put("recordStepTime", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", "0");
            values.put("recordRunTime", "0");
            values.put("recordRunStep", "0");
            values.put("recordRunCalories", "0");
            values.put("recordAwakenedSleep", awakened);
            values.put("recordSleep", "0");
            db.insert("spectre_record", null, values);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }


    /**
     * Reads run steps, time, distance and calories, clamps values at or above 65530 to 0, and
     * updates or inserts recordDate's row with them. Unlike saveRecord, it writes every reply and
     * does no plausibility check.
     */
    private void saveRunRecord(byte[] data, String isComplete) {
        int runStep = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (runStep >= 65530)
            runStep = 0;
        int runTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (runTime >= 65530)
            runTime = 0;
        int runDistance = FreebeeManager.byteArrayToInt(data, 12, 16);
        if (runDistance >= 65530)
            runDistance = 0;
        int runCalories = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (runCalories >= 65530)
            runCalories = 0;
        Log.i("readApi value run", runTime + " " + runDistance);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            // Updating leaves the step and sleep columns of an existing row unchanged, so run and
            // step records for one day share a single row.
            values.put("recordRunIsComplete", isComplete);
            values.put("recordRunTime", runTime + "");
            values.put("recordRunDistance", runDistance + "");
            values.put("recordRunStep", runStep + "");
            values.put("recordRunCalories", runCalories + "");
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", getDateTimeString(recordDate) + "");
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", isComplete);
            values.put("recordStep", "0");
            values.put("recordStepDistance", "0");
            values.put("recordStepTime", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", runDistance + "");
            values.put("recordRunTime", runTime + "");
            values.put("recordRunStep", runStep + "");
            values.put("recordRunCalories", runCalories + "");
            values.put("recordSleep", "0");
            db.insert("spectre_record", null, values);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Ends a sync, whether it succeeded or stopped early. It closes the link and spinner, saves
     * the current time in seconds as LastRecordTime for checkHandler, clears the failure count and
     * asks ringHandler to run onResume, so the shown totals reload from the database.
     */
    private void endConnectDevice() {

        if (freebeeManager != null)
            freebeeManager.disconnectDevice();
        if (loadingDialog != null)
            loadingDialog.dismiss();
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        Calendar calendarNow = Calendar.getInstance();
        int lastRecordTime = (int) (calendarNow.getTimeInMillis() / 1000);
        settings.edit().putInt("LastRecordTime", lastRecordTime).commit();
        bluetoothFailcount = 0;
        Message msg = new Message();
        msg.what = 1;
        ringHandler.sendMessage(msg);

    }

    /**
     * Picks the earliest row by _id whose given column equals "0" and uses its date as recordDate;
     * with no such row, recordDate becomes today at midnight. The column name goes into the SQL
     * text, and callers pass recordIsComplete or recordRunIsComplete.
     */
    private void setLastIncompleteDate(String columName) {
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select recordDate from spectre_record where " + columName + " =? order by _id", new String[]{"0"});
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String dateString = cursor.getString(0);
            Date lastDate = getDateTime(dateString);
            recordDate = lastDate;
        } else {
            recordDate = new java.util.Date();
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            recordDate = c.getTime();
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Asks the device for recordDate's step record as "D303" + 1-based month + day, in hex, +
     * "5A". On the last day of a month, the command carries the next month with day 00. Example:
     * for the last day of month 5, check falls on day 1 of month 6, so it sends "D30306005A"; day
     * 14 of month 5 would send "D303050e5A".
     */
    private void getReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Calendar check = Calendar.getInstance();
        check.setTime(recordDate);
        check.add(Calendar.DATE, 1);

        int checkMonth = check.get(Calendar.MONTH);
        int checkDay = check.get(Calendar.DAY_OF_MONTH);
        boolean isLastDayOfMonth = false;

        if (checkDay == 1) {
            isLastDayOfMonth = true;
            checkDay = 0;
        }
        if (isLastDayOfMonth) {
            String command = "D303" + String.format("%02x", (checkMonth + 1)) + String.format("%02x", checkDay) + "5A";
            recordDate = c.getTime();
            freebeeManager.writeApi(FreebeeManager.api_get_record_by_date, FreebeeManager.hexStringToByteArray(command));
            Log.i("Reordcommand", command);
        } else {
            String command = "D303" + String.format("%02x", (month + 1)) + String.format("%02x", day) + "5A";
            recordDate = c.getTime();
            freebeeManager.writeApi(FreebeeManager.api_get_record_by_date, FreebeeManager.hexStringToByteArray(command));
            Log.i("Reordcommand", command);
        }
    }

    /**
     * Requests the awakened-sleep value; the reply is handled under api_get_awakened in readApi.
     */
    private void getAwakenedSleepNow() {
        String command = "C302005A";
        freebeeManager.writeApi(FreebeeManager.api_get_awakened, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Requests today's step record; the reply comes in as api_get_record_now and is stored as
     * incomplete.
     */
    private void getReordNow() {
        String command = "B002005A";
        freebeeManager.writeApi(FreebeeManager.api_get_record_now, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Asks for recordDate's run record using its 1-based month and day in hex directly, with no
     * month-end change, as "D103" + month + day + "5A".
     */
    private void getRunReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        String command = "D103" + String.format("%02x", (month + 1)) + String.format("%02x", day) + "5A";
        recordDate = c.getTime();
        freebeeManager.writeApi(FreebeeManager.api_get_run_record_by_date, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Requests today's run record; its reply leads to the awakened-sleep request.
     */
    private void getRunReordNow() {
        String command = "B102005A";
        freebeeManager.writeApi(FreebeeManager.api_get_run_record_now, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * The reply arrives in readApi under api_get_battery, which stores the level and then starts
     * the record download.
     */
    private void getBattery() {
        String command = "42-01-5A";
        freebeeManager.writeApi(FreebeeManager.api_get_battery, FreebeeManager.hexStringToByteArray(command));
    }

    // convert from String to Date
    @SuppressLint("SimpleDateFormat")
    private Date getDateTime(String dateString) {
        // Returns null when the text does not parse as yyyy-MM-dd.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Runs on the Timer's own thread, so it only posts a message and leaves the view update to
     * checkHandler.
     */
    private class DataTask extends TimerTask {
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkHandler.sendMessage(msg);
        }
    }

    /**
     * Shows how long ago the last sync finished. Elapsed seconds are sorted into days, hours or
     * minutes by integer division, with singular labels when the count is 1. Example: 7300 s gives
     * 2 hours, 90 s gives 1 minute, and 30 s also shows 1 minute. Zero or negative time leaves the
     * text as it was, and LastRecordTime 0 gives a very large day count.
     */
    private Handler checkHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                    lastDataBaseRecord = settings.getInt("LastRecordTime", 0);

                    Calendar timeC = Calendar.getInstance();
                    int timeNow = (int) (timeC.getTimeInMillis() / 1000);

                    int timeZone = timeNow - lastDataBaseRecord;
                    if (timeZone > 86400) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if ((timeZone / 86400) == 1)
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 86400) + " " + getString(R.string.update_time_day));
                            else
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 86400) + " " + getString(R.string.update_time_days));
                        } else {
                            if ((timeZone / 86400) == 1)
                                textViewUpdateDes.setText((timeZone / 86400) + " " + getString(R.string.update_time_day));
                            else
                                textViewUpdateDes.setText((timeZone / 86400) + " " + getString(R.string.update_time_days));

                        }
                    } else if (timeZone > 3600) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if ((timeZone / 3600) == 1)
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 3600) + " " + getString(R.string.update_time_hour));
                            else
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 3600) + " " + getString(R.string.update_time_hours));
                        } else {
                            if ((timeZone / 3600) == 1)
                                textViewUpdateDes.setText((timeZone / 3600) + " " + getString(R.string.update_time_hour));
                            else
                                textViewUpdateDes.setText((timeZone / 3600) + " " + getString(R.string.update_time_hours));
                        }
                    } else if (timeZone > 60) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if ((timeZone / 60) == 1)
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 60) + " " + getString(R.string.update_time_min));
                            else
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 60) + " " + getString(R.string.update_time_mins));
                        } else {
                            if ((timeZone / 60) == 1)
                                textViewUpdateDes.setText((timeZone / 60) + " " + getString(R.string.update_time_min));
                            else
                                textViewUpdateDes.setText((timeZone / 60) + " " + getString(R.string.update_time_mins));
                        }
                    } else if (timeZone > 0) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                            textViewUpdateDes.setText(getString(R.string.update_time2) + " 1 " + getString(R.string.update_time_min));
                        else
                            textViewUpdateDes.setText("1 " + getString(R.string.update_time_min));
                    }
                    break;

            }
        }
    };

    /**
     * Bound to the main looper, so work from device callbacks and timer threads reaches the views
     * on the main thread. Codes: 1 reloads through onResume, 2 shows the spinner, 3 starts a sync,
     * and 4 handles a failed search.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onResume();
                    break;
                case 2:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    loadingDialog = new ProgressDialog(StepActivity2.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 3:
                    // If a link is already open, refresh only disconnects it. Otherwise it shows
                    // the spinner, looks up the user's device id and then its deviceMac (both rows
                    // must exist), sets this activity as callback and starts the connection.
                    // deviceReady later begins the request chain.
                    freebeeManager = FreebeeManager.getInstance(StepActivity2.this);
                    if (freebeeManager.isConnect())
                        freebeeManager.disconnectDevice();
                    else {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        loadingDialog = new ProgressDialog(StepActivity2.this);
                        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        loadingDialog.setMessage(getString(R.string.loading));
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        if (!isFinishing())
                            loadingDialog.show();
                        MyDBHelper dbhelper = new MyDBHelper(StepActivity2.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
                        cursor.moveToFirst();
                        String deviceIdString = cursor.getString(0);
                        deviceId = Long.valueOf(deviceIdString);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceIdString + ""});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        db.close();
                        dbhelper.close();
                        cursor.close();
                        //connect device
                        freebeeManager.setCallback(StepActivity2.this);
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    break;
                // The first failure counts itself and retries through bluetoothRe. The next
                // failure, before any sync resets the count, dismisses the spinner and shows the
                // alert.
                case 4:
                    if (bluetoothFailcount != 0) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        bluetoothFailcount = 0;
                        AlertDialog.Builder alert = new AlertDialog.Builder(StepActivity2.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null);
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    } else {
                        bluetoothFailcount += 1;
                        Thread thread = new Thread(new bluetoothRe());
                        thread.start();
                    }
                    break;
            }
        }
    };

    /**
     * Resets today to midnight first, because a sync after midnight must compare recordDate with
     * the new day. It then hands the connection work to ringHandler on the main thread, whatever
     * thread posted the event.
     */
    @Subscribe
    public void onEvent(ShowActivityEvent eventId) {
        today = new java.util.Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();
        Message msg = new Message();
        msg.what = 3;
        ringHandler.sendMessage(msg);
    }


    /**
     * Waits 100 ms off the main thread and then clicks refresh on the main thread, which posts
     * ShowActivityEvent again and so starts a second connection attempt.
     */
    public class bluetoothRe implements Runnable {
        public void run() {
            try {
                synchronized (this) {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btn_Refresh.performClick();
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("ActivityFragment", "bluetoothRe error");
            }
        }
    }
}
