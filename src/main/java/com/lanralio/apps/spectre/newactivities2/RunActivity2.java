/*
 * Shows one day's running totals (distance, time, steps, calories) from the local spectre_record
 * table, with a progress ring measured against a time or distance goal read from shared
 * preferences. Arrows step the shown day back and forward between the first recorded day and
 * today. A refresh (button, swipe or ShowActivityEvent) reaches ringHandler message 3, which
 * connects the FreebeeManager device. Each reply arrives in readApi, which stores it and sends the
 * next request: time, version, battery, step records from the oldest incomplete day up to today,
 * run records the same way, awakened sleep and optionally a second time zone. endConnectDevice
 * closes the chain, stamps LastRecordTime and posts message 1 so onResume redraws, while a
 * one-minute Timer drives checkHandler to show how long ago that stamp was; recordDate and today
 * are the shared state that readApi compares to pick each next request.
 */
package com.lanralio.apps.spectre.newactivities2;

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
import com.lanralio.apps.spectre.newactivities.RunSettingActivity;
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

public class RunActivity2 extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    /**
     * Intent action for the system Bluetooth settings screen, opened from the dialog in
     * checkBluetooth.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS =  "android.settings.BLUETOOTH_SETTINGS" ;
    ImageButton btn_Refresh;
    private ProgressDialog loadingDialog;
    ImageView imageViewMenu, imageViewBackDate, imageViewForwardDate, imageViewFunction, imageViewGoal;
    TextView textViewSteps, textViewStepDistance, textViewCalories;
    private RingView mRingView;
    TextView textViewDate, textViewDes, textViewStepTime,textViewUpdateDes;
    SwipeRefreshLayout swiperefresh;
    /**
     * Both dates are truncated to midnight wherever they are set, so Date.equals comparisons
     * between them, recordFirstDay and recordDate match whole days. today is the current day;
     * currentDay is the day on screen.
     */
    Date today, currentDay;
    public TextView textViewResult;
    /**
     * unit 0 shows kilometres and any other value shows miles; runM_or_runD 0 measures the ring
     * against a time goal, any other value against a distance goal.
     */
    int unit = 0, runM_or_runD = 0;
    /**
     * Goal indices, not raw amounts: the time goal in minutes is (runMGoal + 1) * 5, so 5 gives 30
     * minutes, and the distance goal in km is (runDGoal + 1) * 0.5, so 9 gives 5 km.
     */
    int runMGoal = 5, runDGoal = 9;
    /**
     * Stored in the "yyyy-MM-dd" form produced by getDateTimeString, so it can be compared
     * directly with getDateTimeString(currentDay).
     */
    String recordFirstDayString = "";
    /**
     * bluetoothFailcount lets ringHandler message 4 retry once before giving up;
     * lastDataBaseRecord holds the LastRecordTime preference in seconds since the epoch.
     */
    int bluetoothFailcount = 0, lastDataBaseRecord = 0;
    FreebeeManager freebeeManager;
    private long userId, deviceId;
    RelativeLayout activity_step2;
    /**
     * Touch-down and latest touch positions, compared on ACTION_UP to detect a vertical swipe.
     */
    float mPosX = 0, mPosY = 0, mCurPosX = 0, mCurPosY = 0;
    /**
     * Passed as the first argument to every RingView.start call.
     */
    private static final int TIMER_LENGTH = 1;
    Timer checkDataBaseTimer;
    /**
     * Static so a ratio given to setRingView while mRingView is still null survives until onCreate
     * replays it into the ring and textViewResult.
     */
    private static float ratioTmp = 0;
    private static String valueTmp = "";
    private static String ratioStrTmp = "51";
    /**
     * recordDate is the day the sync chain is currently requesting from the device and is advanced
     * by readApi; recordFirstDay is the parsed RecordFirstDay preference that limits the back
     * arrow.
     */
    private Date recordDate, recordFirstDay;
    /**
     * Defaults used only when the intent extras lack the keys; targetMonth uses the zero-based
     * Calendar.MONTH numbering, so 8 is the ninth month.
     */
    int targetYear = 2017;
    int targetMonth = 8;
    int targetDay = 1;
    /**
     * Counts consecutive records rejected by checkData across calls to saveRecord; it is an
     * instance field, so a streak runs across successive days of one sync.
     */
    int checkDataFailCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen for the requested day, then loads goals, units and that day's totals
        // before any sync runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run2);
        // Guarded because registering the same subscriber twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        // Today at midnight; currentDay starts equal to it and is replaced by the target day
        // below.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;

        // Callers are expected to pass the target date as extras; getExtras() returns null for an
        // intent without any, and the next line would then throw.
        Bundle bundle = this.getIntent().getExtras();
        targetYear = bundle.getInt("targetYear", targetYear);
        targetMonth = bundle.getInt("targetMonth", targetMonth);
        targetDay = bundle.getInt("targetDay", targetDay);
        Log.i("targetDate", targetYear + "-" + targetMonth + "-" + targetDay);

        Calendar calendarTarget = Calendar.getInstance();
        calendarTarget.setTime(today);
        calendarTarget.set(Calendar.YEAR, targetYear);
        // targetMonth is applied as a zero-based Calendar.MONTH, matching what onActivityResult
        // and other screens put into the bundle.
        calendarTarget.set(Calendar.MONTH, targetMonth);
        calendarTarget.set(Calendar.DAY_OF_MONTH, targetDay);
        calendarTarget.set(Calendar.HOUR_OF_DAY, 0);
        calendarTarget.set(Calendar.MINUTE, 0);
        calendarTarget.set(Calendar.SECOND, 0);
        calendarTarget.set(Calendar.MILLISECOND, 0);
        currentDay = calendarTarget.getTime();


        // Weekday, abbreviated month and day of month, formatted in the device's default locale.
        SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
        String strToday = df.format(calendarTarget.getTime());
        textViewDate.setText(strToday);


        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);
        // On the first launch the preference is missing, so today becomes the first record day and
        // is written back; later launches keep the original value.
        recordFirstDayString = settings.getString("RecordFirstDay", getDateTimeString(today));
        settings.edit().putString("RecordFirstDay", recordFirstDayString).commit();
        //check visibility
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Falls back to today if the stored string fails to parse; the parsed value is midnight of
        // that day because the pattern has no time fields.
        Date tempDate = today;
        try {
            tempDate = sdf.parse(recordFirstDayString);
        } catch (java.text.ParseException e1) {
            e1.printStackTrace();
        }
        recordFirstDay = new Date();
        Calendar recordDay = Calendar.getInstance();
        recordDay.setTime(tempDate);
        recordFirstDay = recordDay.getTime();
        imageViewForwardDate.setVisibility(View.VISIBLE);
        imageViewBackDate.setVisibility(View.VISIBLE);
        // The forward arrow is hidden when showing today, and the back arrow when showing the
        // first record day, so navigation stays inside that range.
        if (currentDay.equals(today)) {
            imageViewForwardDate.setVisibility(View.INVISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);
        }
        if(recordFirstDayString.equals(getDateTimeString(currentDay))){
            imageViewBackDate.setVisibility(View.INVISIBLE);
        }
        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        textViewSteps = (TextView) findViewById(R.id.textViewSteps);
        textViewStepDistance = (TextView) findViewById(R.id.textViewStepDistance);
        textViewCalories = (TextView) findViewById(R.id.textViewCalories);

        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        // USERID selects the user row whose units column is read below and whose device is used by
        // the sync.
        userId = settings.getLong("USERID", 0);
        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal = settings.getInt("RUNMGOAL", 5);
        runDGoal = settings.getInt("RUNDGOAL", 9);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        //get user unit
        Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();
        unit = Integer.valueOf(cursor.getString(0));
        cursor.close();
        db.close();
        dbhelper.close();

        mRingView = (RingView) findViewById(R.id.timer);
        // Replays any ratio set before the ring existed; on a fresh process the statics give 0 and
        // "51".
        mRingView.start(TIMER_LENGTH, ratioTmp);
        textViewResult = (TextView) findViewById(R.id.textViewResult);
        textViewResult.setText(ratioStrTmp);

        textViewDes = (TextView) findViewById(R.id.textViewDes);

        textViewStepTime = (TextView) findViewById(R.id.textViewStepTime);

        // Index mapping in getDBRecord: 0 distance, 1 steps, 2 time, 3 calories.
        int runDistance = getDBRecord(0);
        int runTime = getDBRecord(2);
        int runStep = getDBRecord(1);
        int calories = getDBRecord(3);

        if (runM_or_runD == 0) {
            // runTime is in seconds, so the denominator is the goal in seconds: runMGoal 5 gives 6
            // * 5 * 60 = 1800, and runTime 900 gives a ratio of 0.5, drawn as 50.
            setRingView(((float) runTime / ((runMGoal + 1) * 5 * 60)));
            textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
        } else {
            // runDistance is in metres: runDGoal 9 gives 10 * 0.5 * 1000 = 5000, so 2500 m gives
            // 0.5.
            setRingView((float) ((float) runDistance / ((runDGoal + 1) * 0.5 * 1000)));
            textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " " + "km");
        }
        if (unit == 0) {
            // Metres shown with one decimal: 2500 gives "2.5km"; in the other branch 2500 * 0.0006
            // = 1.5 gives "1.5mile".
            textViewStepDistance.setText(String.format("%.1f", (double) runDistance / 1000) + "km");
        } else {
            textViewStepDistance.setText(String.format("%.1f", (float) (runDistance * 0.0006)) + "mile");
        }
        textViewSteps.setText(runStep + "");
        textViewCalories.setText(calories + "");

        // Under an hour it shows minutes and seconds, e.g. 754 s becomes "12 m 34 s"; from an hour
        // on it shows hours and minutes, e.g. 3725 s becomes "01 h 02 m". German locales get
        // German unit labels.
        if(runTime < 60*60){
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                textViewStepTime.setText(String.format("%02d Min %02d Sek", runTime / 60, runTime % 60));
            } else {
                textViewStepTime.setText(String.format("%02d m %02d s", runTime / 60, runTime % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                textViewStepTime.setText(String.format("%02d Std %02d Min", runTime / 3600, runTime / 60 % 60));
            } else {
                textViewStepTime.setText(String.format("%02d h %02d m", runTime / 3600, runTime / 60 % 60));
            }
        }

        btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
        btn_Refresh.setOnClickListener(refreshClickListener);
        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // A swipe takes the same path as the refresh button: the event reaches onEvent, which
        // starts a device sync through ringHandler; the swipe spinner is stopped at once because
        // the sync shows its own dialog.
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                EventBus.getDefault().post(new ShowActivityEvent());
                swiperefresh.setRefreshing(false);

            }
        });
        textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);
        // Fills the "last update" text immediately instead of waiting for the first Timer tick.
        Message msg = new Message();
        msg.what = 1;
        checkHandler.sendMessage(msg);

        activity_step2 = (RelativeLayout) findViewById(R.id.activity_step2);
        // Returns true for every event so the layout keeps receiving MOVE and UP. An upward swipe
        // longer than 300 px opens the weekly view through collapse; a downward swipe only logs.
        activity_step2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // 触摸屏幕时刻
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        break;
                    // 触摸并移动时刻
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // 向下滑动
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            Log.i("ACTION_UP", "向下");
                        }
                        // 向上滑动
                        else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 300)) {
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
     * Opens the function chooser; request code 777 is the one onActivityResult checks.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunActivity2.this, FunctionActivity.class);
            RunActivity2.this.startActivityForResult(intent, 777);
        }
    };

    /**
     * Created without an explicit Looper, so it binds to the thread that builds the activity;
     * DataTask posts to it from the Timer thread so the TextView is changed on this thread.
     */
    private Handler checkHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what) {
                case 1:
                    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    // LastRecordTime is written by endConnectDevice in seconds since the epoch;
                    // when it was never written it is 0 and the difference below covers the whole
                    // epoch, landing in the days branch.
                    lastDataBaseRecord = settings.getInt("LastRecordTime", 0);
                    Calendar timeC = Calendar.getInstance();
                    int timeNow = (int)(timeC.getTimeInMillis()/1000);
                    // Elapsed seconds since the last sync. The largest whole unit is chosen: over
                    // a day shows days, over an hour shows hours, over a minute shows minutes, and
                    // any smaller positive value shows 1 minute; zero or negative leaves the text
                    // unchanged. For example 7300 s gives 7300 / 3600 = 2 with the plural hours
                    // string.
                    int timeZone = timeNow-lastDataBaseRecord;
                    if(timeZone > 60 * 60 * 24){
                        // German text puts update_time2 before the number; other languages show
                        // only the number and unit. The singular unit string is used only when the
                        // quotient is exactly 1.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if(timeZone/(60 * 60 * 24) == 1){
                                textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(timeZone/(60 * 60 * 24))+" "+getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(timeZone/(60 * 60 * 24))+" "+getString(R.string.update_time_days));
                            }
                        } else {
                            if(timeZone/(60 * 60 * 24) == 1){
                                textViewUpdateDes.setText((timeZone/(60 * 60 * 24))+" "+getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText((timeZone/(60 * 60 * 24))+" "+getString(R.string.update_time_days));
                            }
                        }
                    } else if(timeZone > 60 * 60){
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if(timeZone/(60 * 60) == 1){
                                textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(timeZone/(60 * 60))+" "+getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(timeZone/(60 * 60))+" "+getString(R.string.update_time_hours));
                            }
                        }else {
                            if(timeZone/(60 * 60) == 1){
                                textViewUpdateDes.setText((timeZone/(60 * 60))+" "+getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText((timeZone/(60 * 60))+" "+getString(R.string.update_time_hours));
                            }
                        }
                    } else if(timeZone > 60){
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if(timeZone/60 == 1){
                                textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(timeZone/60)+" "+getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(timeZone/60)+" "+getString(R.string.update_time_mins));
                            }
                        }else {
                            if(timeZone/60 == 1){
                                textViewUpdateDes.setText((timeZone/60)+" "+getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText((timeZone/60)+" "+getString(R.string.update_time_mins));
                            }
                        }
                    } else if(timeZone > 0){
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            textViewUpdateDes.setText(getString(R.string.update_time2)+" "+"1"+" "+getString(R.string.update_time_min));
                        }else {
                            textViewUpdateDes.setText("1"+" "+getString(R.string.update_time_min));
                        }
                    }
                    break;
            }
        }

    };

    /**
     * Closes this screen and returns to whatever started it.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Goal changes take effect on return because onResume rereads RUNMGOAL, RUNDGOAL and
     * runM_or_runD.
     */
    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunActivity2.this, RunSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Moves the shown day back by one and redraws all totals for it.
     */
    View.OnClickListener clickBackDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            currentDate.add(Calendar.DATE, -1);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            currentDay = currentDate.getTime();
            Log.i("currentDate", currentDate.toString());
            SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
            textViewDate.setText(df.format(currentDay.getTime()));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date tempDate = currentDate.getTime();
            try {
                // Formatting then parsing drops any time part, so the comparison with
                // recordFirstDay, itself parsed from a "yyyy-MM-dd" string, matches on the day
                // alone.
                tempDate = sdf.parse(getDateTimeString(tempDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date date = new Date();

            Calendar recordDay = Calendar.getInstance();
            recordDay.setTime(tempDate);
            Date tempCurrent = recordDay.getTime();
            imageViewForwardDate.setVisibility(View.VISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);
            // Reaching the first record day hides the back arrow; the forward arrow is shown again
            // because the day is now before today.
            if (tempCurrent.equals(recordFirstDay)) {
                imageViewBackDate.setVisibility(View.INVISIBLE);
            }

            // getDBRecord2 reads currentDay, which was updated above, so the totals follow the new
            // day.
            int runDistance = getDBRecord2(0);
            int runTime = getDBRecord2(2);
            int runStep = getDBRecord2(1);
            int calories = getDBRecord2(3);

            if (runM_or_runD == 0) {
                setRingView(((float) runTime / ((runMGoal + 1) * 5 * 60)));
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
            } else {
                setRingView((float) ((float) runDistance / ((runDGoal + 1) * 0.5 * 1000)));
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " " + "km");
            }
            if (unit == 0) {
                textViewStepDistance.setText(String.format("%.1f", (double) runDistance / 1000) + "km");
            } else {
                textViewStepDistance.setText(String.format("%.1f", (float) (runDistance * 0.0006)) + "mile");
            }
            textViewSteps.setText(runStep + "");
            textViewCalories.setText(calories + "");

            if(runTime < 60*60){
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                    textViewStepTime.setText(String.format("%02d Min %02d Sek", runTime / 60, runTime % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d m %02d s", runTime / 60, runTime % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                    textViewStepTime.setText(String.format("%02d Std %02d Min", runTime / 3600, runTime / 60 % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d h %02d m", runTime / 3600, runTime / 60 % 60));
                }
            }
        }

    };

    /**
     * Moves the shown day forward by one and redraws all totals for it; the button is hidden on
     * today, so the day does not pass today.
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

            SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
            textViewDate.setText(df.format(currentDay.getTime()));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date tempDate = currentDate.getTime();
            try {
                tempDate = sdf.parse(getDateTimeString(tempDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date date = new Date();

            Calendar recordDay = Calendar.getInstance();
            recordDay.setTime(tempDate);
            Date tempCurrent = recordDay.getTime();
            imageViewForwardDate.setVisibility(View.VISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);
            // Arriving at today hides the forward arrow; the back arrow stays visible.
            if (tempCurrent.equals(today)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
                imageViewBackDate.setVisibility(View.VISIBLE);
            }


            int runDistance = getDBRecord2(0);
            int runTime = getDBRecord2(2);
            int runStep = getDBRecord2(1);
            int calories = getDBRecord2(3);

            if (runM_or_runD == 0) {
                setRingView(((float) runTime / ((runMGoal + 1) * 5 * 60)));
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
            } else {
                setRingView((float) ((float) runDistance / ((runDGoal + 1) * 0.5 * 1000)));
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " " + "km");
            }
            if (unit == 0) {
                textViewStepDistance.setText(String.format("%.1f", (double) runDistance / 1000) + "km");
            } else {
                textViewStepDistance.setText(String.format("%.1f", (float) (runDistance * 0.0006)) + "mile");
            }
            textViewSteps.setText(runStep + "");
            textViewCalories.setText(calories + "");

            if(runTime < 60*60){
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                    textViewStepTime.setText(String.format("%02d Min %02d Sek", runTime / 60, runTime % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d m %02d s", runTime / 60, runTime % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                    textViewStepTime.setText(String.format("%02d Std %02d Min", runTime / 3600, runTime / 60 % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d h %02d m", runTime / 3600, runTime / 60 % 60));
                }
            }
        }
    };

    /**
     * Starts a device sync by posting ShowActivityEvent; bluetoothRe also clicks this button to
     * retry after a failed connection.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            EventBus.getDefault().post(new ShowActivityEvent());
        }
    };

    /**
     * Handles the chooser opened with code 777. "choose_step" or "choose_sleep" opens that screen
     * for today and closes this one; any other value leaves this screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 777) {
            String resultString = data.getExtras().getString("choose");
            if (resultString.equals("choose_step")) {
                Intent intent = new Intent(this, StepActivity2.class);
                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                // Zero-based Calendar.MONTH, the same numbering onCreate expects for targetMonth.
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
     * Replaces this screen with the weekly view, sliding in from below, and finishes this one so
     * back does not return here.
     */
    private void collapse() {
        Intent intent = new Intent(this, RunActivityWeek.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    /**
     * Converts the ratio to a whole percentage by truncation, e.g. 0.456 shows 45; ratios above 1
     * show values above 100. Before the ring view exists the values go into the statics that
     * onCreate replays.
     */
    public void setRingView(float ratio) {
        if (mRingView == null) {
            ratioTmp = ratio;
            ratioStrTmp = ((int) (ratio * (float) 100)) + "";
        } else {
            mRingView.start(TIMER_LENGTH, ratio);
            textViewResult.setText(((int) (ratio * 100)) + "");
        }
    }

    /**
     * Returns the average of one column over the rows dated currentDay whose value is above 0,
     * truncated to an int: rows of 1000 and 1469 give 1234.5, returned as 1234. Only indices 0 to
     * 3 are mapped to a column.
     */
    private int getDBRecord(int pageIndex) {
        int defaultValue = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startDate = c.getTime();
        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 2) {
            columName = "recordRunTime";
        } else if (pageIndex == 1) {
            columName = "recordRunStep";
        } else if (pageIndex == 3) {
            columName = "recordRunCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // recordDate is stored as "yyyy-MM-dd" text, so the day is matched by string equality with
        // getDateTimeString.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate =? and "+columName+" >0", new String[]{getDateTimeString(startDate)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate = " + getDateTimeString(startDate).toString();
        Log.d("jdoe dbQ: ", dbStreing);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            // AVG returns NULL when no row matches or every value is 0, so the method then returns
            // 0.
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // The text result may carry a fraction, so it is parsed as a float before
                // truncation.
                return Float.valueOf(stepCount).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return defaultValue;
    }

    /**
     * Runs the same averaged query as getDBRecord for currentDay; navigation and onResume use this
     * one.
     */
    private int getDBRecord2(int pageIndex) {
        int defaultValue = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startDate = c.getTime();
        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 2) {
            columName = "recordRunTime";
        } else if (pageIndex == 1) {
            columName = "recordRunStep";
        } else if (pageIndex == 3) {
            columName = "recordRunCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate =? and "+columName+" >0", new String[]{getDateTimeString(startDate)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(startDate).toString()+" and "+columName+" >0";
        Log.d("jdoe dbQ2: ", dbStreing);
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
        return defaultValue;
    }

    /**
     * The "yyyy-MM-dd" key shared by the RecordFirstDay preference and the recordDate column;
     * every lookup in this class must format with it to match stored rows.
     */
    private String getDateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Only when an adapter exists and is switched off does it show a dialog whose confirm button
     * opens the system Bluetooth settings; with no adapter nothing happens.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                            }
                        })
                        .setNegativeButton(getText(R.string.cancel),null)
                        .show();
            }
        }
    }

    /**
     * Also called by ringHandler message 1 after a sync, so it reruns the Bluetooth check,
     * restarts the timer and redraws the totals.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkBluetooth();
        // Cancelling the previous Timer first keeps a single timer running; the new one first
        // fires after 500 ms and then every 60 s.
        if (checkDataBaseTimer != null) {
            checkDataBaseTimer.cancel();
        }
        checkDataBaseTimer = new Timer();
        checkDataBaseTimer.schedule(new DataTask(), 500, 60 * 1000);
        // Recomputed because the day may have changed while paused; readApi compares recordDate
        // with it.
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();

        // Goals are reread because RunSettingActivity may have changed them.
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal = settings.getInt("RUNMGOAL", 5);
        runDGoal = settings.getInt("RUNDGOAL", 9);

        // Redraws the day currently on screen, which may not be today after navigation.
        int runDistance = getDBRecord2(0);
        int runTime = getDBRecord2(2);
        int runStep = getDBRecord2(1);
        int calories = getDBRecord2(3);

        if (runM_or_runD == 0) {
            setRingView(((float) runTime / ((runMGoal + 1) * 5 * 60)));
            textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
        } else {
            setRingView((float) ((float) runDistance / ((runDGoal + 1) * 0.5 * 1000)));
            textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " " + "km");
        }

        if (unit == 0) {
            textViewStepDistance.setText(String.format("%.1f", (double) runDistance / 1000) + "km");
        } else {
            textViewStepDistance.setText(String.format("%.1f", (float) (runDistance * 0.0006)) + "mile");
        }
        textViewSteps.setText(runStep + "");
        textViewCalories.setText(calories + "");

        if(runTime < 60*60){
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                textViewStepTime.setText(String.format("%02d Min %02d Sek", runTime / 60, runTime % 60));
            } else {
                textViewStepTime.setText(String.format("%02d m %02d s", runTime / 60, runTime % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                textViewStepTime.setText(String.format("%02d Std %02d Min", runTime / 3600, runTime / 60 % 60));
            } else {
                textViewStepTime.setText(String.format("%02d h %02d m", runTime / 3600, runTime / 60 % 60));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the "last update" refresh while the screen is not visible; onResume starts a new
        // Timer.
        checkDataBaseTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        // Only disconnects a manager that this screen obtained and that is still connected.
        if (freebeeManager != null && freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Bound to the main looper so device callbacks, which may run on other threads, can reach the
     * UI. Message codes: 1 redraw after sync, 2 show the loading dialog, 3 start a sync, 4 handle
     * a missing device.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onResume();
                    break;
                case 2:
                    // Dismisses any earlier dialog before creating a new one, so only one loading
                    // dialog is held in loadingDialog.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new ProgressDialog(RunActivity2.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 3:
                    // When the device is already connected this request only disconnects; a new
                    // sync begins on a later request.
                    freebeeManager = FreebeeManager.getInstance(RunActivity2.this);
                    if (freebeeManager.isConnect()) {
                        freebeeManager.disconnectDevice();
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        loadingDialog = new ProgressDialog(RunActivity2.this);
                        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        loadingDialog.setMessage(getString(R.string.loading));
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        // Showing a dialog on a finishing activity can fail, so the show is
                        // skipped then.
                        if (!isFinishing()) {
                            loadingDialog.show();
                        }
                        // Looks up the user's device id in spectre_user and then its MAC in
                        // spectre_device; both rows are assumed to exist.
                        MyDBHelper dbhelper = new MyDBHelper(RunActivity2.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
                        cursor.moveToFirst();
                        String deviceIdString = cursor.getString(0);
                        deviceId = Long.valueOf(deviceIdString);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceIdString});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        db.close();
                        dbhelper.close();
                        cursor.close();
                        // The callback must be set before retrieveDevice so replies reach this
                        // activity's FreebeeManagerCallback methods.
                        freebeeManager.setCallback(RunActivity2.this);
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    break;
                case 4:
                    // First failure: count it and retry through bluetoothRe. Second failure: reset
                    // the count, drop the dialog and tell the user no device was found.
                    // endConnectDevice also resets the count after a successful sync.
                    if (bluetoothFailcount != 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        bluetoothFailcount = 0;
                        AlertDialog.Builder alert = new AlertDialog.Builder(RunActivity2.this).setTitle(getText(R.string.notice)).setMessage(R.string.no_device_find).setPositiveButton(getText(R.string.confirm), null);
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    } else {
                        bluetoothFailcount++;
                        Thread thread = new Thread(new bluetoothRe());
                        thread.start();
                    }
                    break;
            }
        }
    };

    /**
     * Required by the callback interface; this screen does nothing with the found device.
     */
    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * Starts the request chain with a set-time command: "A0", the year as four hex digits, then
     * month (one-based), day, hour, minute and second as two hex digits each, then "5A". For
     * example hour 13 is written as "0d" and Calendar.MONTH 11 as "0c"; the reply is handled in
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
     * Moves the failure onto the main looper, where message 4 decides between a retry and an
     * alert.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);
    }

    /**
     * Drives the sync as a chain: each reply is stored and the next request is sent, using
     * recordDate against today to choose between the by-date request, the current-day request and
     * ending the session.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("readApi", apiCode + " " + FreebeeManager.byteArrayToＨexString(data));
        // Drops the first and last four hex characters, then turns each remaining pair into one
        // character, e.g. "31" becomes '1'; the trimmed text is saved as watchversion and the
        // battery is requested next.
        if (apiCode == FreebeeManager.api_check_ver) {
            String tempString = FreebeeManager.byteArrayToＨexString(data);
            String hexVerString = tempString.substring(4, tempString.length() - 4);
            StringBuilder verString = new StringBuilder();
            for (int index = 0; index < hexVerString.length(); index += 2) {
                String pair = hexVerString.substring(index, index + 2);
                verString.append((char) Integer.parseInt(pair, 16));
            }
            String watchVersion = verString.toString().trim();
            Log.i("watchVersion", watchVersion);
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putString("watchversion", watchVersion.trim()).commit();
            getBattery();
        } else if (apiCode == FreebeeManager.api_set_time) {
            String command = "BB02005A";
            freebeeManager.writeApi(FreebeeManager.api_check_ver, FreebeeManager.hexStringToByteArray(command));

        } else if (apiCode == FreebeeManager.api_get_battery) {
            // Reads the level from the byte range passed to byteArrayToInt, saves it and posts
            // BatteryEvent for other subscribers.
            int battery = FreebeeManager.byteArrayToInt(data, 6, 8);
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("BATTERY", battery).commit();
            EventBus.getDefault().post(new BatteryEvent());
            // Points recordDate at the earliest inserted day still marked incomplete for steps, or
            // at today when none is.
            setLastIncompleteDate("recordIsComplete");
            if (today.equals(recordDate)) {
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == FreebeeManager.api_get_record_by_date) {
            saveRecord(data, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(Calendar.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == FreebeeManager.api_get_record_now) {
            // Today is saved as incomplete ("0"), so the next sync fetches it again; then
            // recordDate is reset to the earliest day with incomplete run data.
            saveRecord(data, "0");
            setLastIncompleteDate("recordRunIsComplete");
            if (today.equals(recordDate)) {
                getRunReordNow();
            } else if (today.after(recordDate)) {
                getRunReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == FreebeeManager.api_get_run_record_by_date) {
            // Same day-by-day loop as the step records, writing the run columns.
            saveRunRecord(data, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(Calendar.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getRunReordNow();
            } else if (today.after(recordDate)) {
                getRunReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == FreebeeManager.api_get_run_record_now) {
            // After today's run data comes the awakened-sleep request, the last data request in
            // the chain.
            saveRunRecord(data, "0");
            getAwakenedSleepNow();
        } else if (apiCode == FreebeeManager.api_get_awakened) {
            // The awakened values are written to the row for recordDate, which is today at this
            // point if the run loop ran to completion.
            Log.i("api_get_awakened", data.toString());
            saveAwakenedRecord(data, "0");
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            String product = settings.getString("Product","Basic");
            // Only the "Impulse" product with isTimeZoneArea set gets a second-time-zone command;
            // every other case ends the session here.
            if(product.equals("Impulse")) {
                TimeZone localTimeZone = TimeZone.getDefault();
                String localTimezoneArea = localTimeZone.getID();
                String timezoneArea = settings.getString("TimeZoneArea","");
                boolean isTimeZoneArea = settings.getBoolean("isTimeZoneArea",false);
                if(isTimeZoneArea) {
                    TimeZone timeZoneLocal = TimeZone.getTimeZone(localTimezoneArea);
                    TimeZone timeZoneSecond = TimeZone.getTimeZone(timezoneArea);
                    boolean isDSTLocal = timeZoneLocal.inDaylightTime(new Date());
                    boolean isDSTSecond = timeZoneSecond.inDaylightTime(new Date());
                    // Each offset is built in minutes: whole hours from the raw offset plus one
                    // hour when that zone is in daylight time, then the minute remainder with the
                    // hour's sign. For a raw offset of -3:30 the hours are -3 and the remainder
                    // 30, giving -3 * 60 - 30 = -210.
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
                    if(isDSTSecond) {
                        hoursSecond += 1;
                    }
                    int tempLocal;
                    int tempSecond;
                    if (hoursLocal < 0) {
                        tempLocal = ((int)hoursLocal)*60-(int)minutesLocal;
                    } else {
                        tempLocal = ((int)hoursLocal)*60+(int)minutesLocal;
                    }
                    if (hoursSecond < 0) {
                        tempSecond = ((int)hoursSecond)*60-(int)minutesSecond;
                    } else {
                        tempSecond = ((int)hoursSecond)*60+(int)minutesSecond;
                    }
                    // Difference between the second zone and the local zone in minutes. With local
                    // at +2 h (raw +1 plus DST) and the second zone at -5 h, this gives -300 - 120
                    // = -420.
                    int timeMin = tempSecond-tempLocal;
                    int timeControl;
                    // high bit marks a negative offset in minutes
                    if(timeMin < 0) {
                        // The negative example becomes 0x8000 + 420 = 0x81A4, written as "81a4".
                        timeControl = 0x8000;
                        timeControl +=Math.abs(timeMin);
                    } else {
                        timeControl =timeMin;
                    }
                    int controlCode;
                    if(isTimeZoneArea) {
                        controlCode = 1;
                    } else {
                        controlCode = 0;
                    }
                    // The byte before "5A" is (controlCode + 0x3a + high byte + low byte) mod 256;
                    // for the example with controlCode 1 that is (1 + 58 + 129 + 164) % 256 = 96,
                    // written "60".
                    String command = "330601"+String.format("%02x", controlCode)+String.format("%04x", timeControl)+String.format("%02x", (controlCode+0x3a+timeControl/256+timeControl%256)%256)+"5A";
                    Log.i("timezone Command", command);
                    freebeeManager.writeApi(FreebeeManager.api_set_second_timezone, FreebeeManager.hexStringToByteArray(command));
                } else {
                    endConnectDevice();
                }
            } else {
                endConnectDevice();
            }
        } else {
            // Any reply code not matched above ends the session.
            endConnectDevice();
        }
    }

    /**
     * Accepts a record only when distance * 10 lies strictly between step * 3 and step * 22 and
     * calories * 35 lies strictly between step and step * 7. For 1000 steps that means distance
     * 301 to 2199 and calories 29 to 199. An all-zero record fails because 0 < 0 is false.
     */
    private boolean checkData(int step,int calories,int stepDistance){
        if (!(step * 3 < stepDistance * 10 && stepDistance * 10 < step * 22 && step < calories * 35 && calories * 35 < step * 7))
        {
            return false;
        }
        return true;
    }

    /**
     * Fields are read from fixed byte ranges of the reply; any value of 65530 or more is treated
     * as 0, and sleep under 7200 is also set to 0.
     */
    private void saveRecord(byte[] data, String isComplete) {
        int step = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (step >= 65530) {
            step = 0;
        }
        int calories = FreebeeManager.byteArrayToInt(data, 12, 16);
        if (calories >= 65530) {
            calories = 0;
        }
        int sleep = FreebeeManager.byteArrayToInt(data, 20, 24);
        if (sleep >= 65530) {
            sleep = 0;
        }
        if (sleep < 7200) {
            sleep = 0;
        }
        int stepDistance = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (stepDistance >= 65530) {
            stepDistance = 0;
        }
        int stepTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (stepTime >= 65530) {
            stepTime = 0;
        }

        int awakenedsleep = 0;
        // Awakened sleep is read only for complete past days: it is stored as sleep minus the
        // reading, or as the full sleep when the reading exceeds it.
        if (isComplete.equals("1")) {
            awakenedsleep = FreebeeManager.byteArrayToInt(data, 24, 28);
            if (awakenedsleep >= 65530) {
                awakenedsleep = 0;
            }
            if (awakenedsleep > sleep) {
                awakenedsleep = sleep;
            } else {
                awakenedsleep = sleep - awakenedsleep;
            }
        }
        // A rejected record is not written, but readApi still moves recordDate on, so that day is
        // skipped. On the third consecutive rejection the record is written with steps, calories,
        // distance and time set to 0 while sleep is kept, and the streak restarts.
        boolean checkDataCorrect = checkData(step,calories,stepDistance);
        if(!checkDataCorrect) {
            checkDataFailCount++;
        } else {
            checkDataFailCount = 0;
        }
        if(checkDataFailCount == 3) {
            step = 0;
            calories = 0;
            stepDistance = 0;
            stepTime = 0;
        }
        if(checkDataCorrect == true || checkDataFailCount == 3) {
            checkDataFailCount = 0;
            Log.i("readApi value", step + " " + calories + " " + sleep);
            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
            Log.i("readApi value", "select _id from spectre_record where recordDate = " + getDateTimeString(recordDate));
            ContentValues values = new ContentValues();
            // An existing row for the day gets only its step and sleep columns updated, keeping
            // any run data; otherwise a new row is inserted with run columns "0" and
            // recordRunIsComplete "0", so the run loop later finds it.
            if (cursor.getCount() != 0) {
                Log.i("readApi value", "1");
                cursor.moveToFirst();
                String recordId = cursor.getString(0);
                values.put("recordIsComplete", isComplete);
                values.put("recordStep", "" + step);
                values.put("recordStepDistance", "" + stepDistance);
                values.put("recordStepTime", "" + stepTime);
                values.put("recordCalories", "" + calories);
                values.put("recordAwakenedSleep", "" + awakenedsleep);
                values.put("recordSleep", "" + sleep);
                db.update("spectre_record", values, "_id=" + recordId, null);
            } else {
                Log.i("readApi value", "2");
                values.put("recordDeviceId", deviceId);
                values.put("recordUserId", userId);
                values.put("recordDate", "" + getDateTimeString(recordDate));
                values.put("recordIsComplete", isComplete);
                values.put("recordRunIsComplete", "0");
                values.put("recordStep", "" + step);
                values.put("recordStepDistance", "" + stepDistance);
                values.put("recordStepTime", "" + stepTime);
                values.put("recordCalories", "" + calories);
                values.put("recordRunDistance", "0");
                values.put("recordRunTime", "0");
                values.put("recordRunStep", "0");
                values.put("recordRunCalories", "0");
                values.put("recordAwakenedSleep", "" + awakenedsleep);
                values.put("recordSleep", "" + sleep);
                db.insert("spectre_record", null, values);
            }
            db.close();
            dbhelper.close();
            cursor.close();
        }
    }

    /**
     * Sleep and awakened come from the first two 4-byte ranges after the header; 65530 or more
     * counts as 0 and sleep under 7200 counts as 0. The stored value is sleep minus the reading,
     * e.g. 28800 - 3600 = 25200, or 0 when the reading exceeds sleep.
     */
    private void saveAwakenedRecord(byte[] data, String isComplete) {
        int awakened = FreebeeManager.byteArrayToInt(data, 8, 12);
        int sleep = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (awakened >= 65530) {
            awakened = 0;
        }
        if (sleep >= 65530) {
            sleep = 0;
        }
        if (sleep < 7200) {
            sleep = 0;
        }
        if (awakened > sleep) {
            awakened = 0;
        } else {
            awakened = sleep - awakened;
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
        ContentValues values = new ContentValues();
        // An existing row gets only recordAwakenedSleep; a new row is inserted with every other
        // measure at "0".
        if (cursor.getCount() != 0) {
            Log.i("saveAwakenedRecord", "update");
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordAwakenedSleep", "" + awakened);
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            Log.i("saveAwakenedRecord", "insert");
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", "" + getDateTimeString(recordDate));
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
     * Run steps, time, distance and calories come from successive 4-byte ranges; 65530 or more
     * counts as 0, and no plausibility check is applied.
     */
    private void saveRunRecord(byte[] data, String isComplete) {
        int runStep = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (runStep >= 65530) {
            runStep = 0;
        }
        int runTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (runTime >= 65530) {
            runTime = 0;
        }
        int runDistance = FreebeeManager.byteArrayToInt(data, 12, 16);
        if (runDistance >= 65530) {
            runDistance = 0;
        }
        int runCalories = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (runCalories >= 65530) {
            runCalories = 0;
        }
        Log.i("readApi value run", runTime + " " + runDistance);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
        ContentValues values = new ContentValues();
        // Updating touches only the run columns, so step data saved earlier in the same sync stays
        // in the row.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordRunIsComplete", isComplete);
            values.put("recordRunTime", "" + runTime);
            values.put("recordRunDistance", "" + runDistance);
            values.put("recordRunStep", "" + runStep);
            values.put("recordRunCalories", "" + runCalories);
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", "" + getDateTimeString(recordDate));
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", isComplete);
            values.put("recordStep", "0");
            values.put("recordStepDistance", "0");
            values.put("recordStepTime", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", "" + runDistance);
            values.put("recordRunTime", "" + runTime);
            values.put("recordRunStep", "" + runStep);
            values.put("recordRunCalories", "" + runCalories);
            values.put("recordSleep", "0");
            db.insert("spectre_record", null, values);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Ends a sync on every path: disconnects, drops the dialog, stamps LastRecordTime in seconds
     * for checkHandler, clears the retry count and posts message 1 so onResume redraws with the
     * new data.
     */
    private void endConnectDevice() {
        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        Calendar calendarNow = Calendar.getInstance();
        int lastRecordTime = (int) (calendarNow.getTimeInMillis()/1000);
        settings.edit().putInt("LastRecordTime", lastRecordTime).commit();
        bluetoothFailcount = 0;
        Message msg = new Message();
        msg.what = 1;
        ringHandler.sendMessage(msg);
    }

    /**
     * Sets recordDate to the date of the earliest inserted row (lowest _id) whose given column is
     * "0"; with no such row it uses today at midnight, so readApi goes straight to the current-day
     * request.
     */
    private void setLastIncompleteDate(String columName) {
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select recordDate from spectre_record where "+columName+" =? order by _id", new String[]{"0"});
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String dateString = cursor.getString(0);
            Date lastDate = getDateTime(dateString);
            recordDate = lastDate;
        } else {
            recordDate = new Date();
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
     * Sends "D303", then month (one-based) and day as two hex digits each, then "5A"; day 31 is
     * written "1f".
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
        // When recordDate is the last day of its month, the next day is the 1st, so the command
        // carries the following month and day 00 instead: for Calendar.MONTH 2 that is month byte
        // 04 and day byte 00 rather than 03 and the day.
        if (checkDay == 1) {
            isLastDayOfMonth = true;
            checkDay = 0;
        }
        if (isLastDayOfMonth) {
            String command = "D303" + String.format("%02x", checkMonth + 1) + String.format("%02x", checkDay) + "5A";
            recordDate = c.getTime();
            freebeeManager.writeApi(FreebeeManager.api_get_record_by_date, FreebeeManager.hexStringToByteArray(command));
            Log.i("Reordcommand", command);
        } else {
            String command = "D303" + String.format("%02x", month + 1) + String.format("%02x", day) + "5A";
            recordDate = c.getTime();
            freebeeManager.writeApi(FreebeeManager.api_get_record_by_date, FreebeeManager.hexStringToByteArray(command));
            Log.i("Reordcommand", command);
        }
    }

    /**
     * Fixed request for the awakened-sleep data; the reply is handled in readApi's
     * api_get_awakened branch.
     */
    private void getAwakenedSleepNow() {
        String command = "C302005A";
        freebeeManager.writeApi(FreebeeManager.api_get_awakened, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Fixed request for today's step record; the reply arrives as api_get_record_now.
     */
    private void getReordNow() {
        String command = "B002005A";
        freebeeManager.writeApi(FreebeeManager.api_get_record_now, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Same layout as getReord with "D103", but without the month-end case.
     */
    private void getRunReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        String command = "D103" + String.format("%02x", month + 1) + String.format("%02x", day) + "5A";
        recordDate = c.getTime();
        freebeeManager.writeApi(FreebeeManager.api_get_run_record_by_date, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Fixed request for today's run record; the reply arrives as api_get_run_record_now.
     */
    private void getRunReordNow() {
        String command = "B102005A";
        freebeeManager.writeApi(FreebeeManager.api_get_run_record_now, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * The string is passed to hexStringToByteArray as written, dashes included.
     */
    private void getBattery() {
        String command = "42-01-5A";
        freebeeManager.writeApi(FreebeeManager.api_get_battery, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Returns null when the string does not parse as "yyyy-MM-dd".
     */
    private Date getDateTime(String dateString) {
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
     * today is refreshed before the sync because readApi compares recordDate with it. Subscribing
     * with the default thread mode runs this on the posting thread, so the work is handed to the
     * main-looper ringHandler.
     */
    @Subscribe
    public void onEvent(ShowActivityEvent eventId) {
        today = new Date();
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
     * Posted by the refresh button and the swipe; onEvent turns it into a sync request.
     */
    public static class ShowActivityEvent {
    }

    /**
     * Posted after a battery reading is saved; this class does not subscribe to it.
     */
    public static class BatteryEvent {
    }

    /**
     * Runs on the Timer's background thread, so it only posts message 1 for checkHandler to update
     * the text on its own thread.
     */
    private class DataTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkHandler.sendMessage(msg);
        }
    }

    /**
     * Retry used by ringHandler message 4: after a 100 ms pause it clicks the refresh button on
     * the UI thread, which posts ShowActivityEvent and starts a new connection attempt.
     */
    public class bluetoothRe implements Runnable {
        @Override
        public void run() {
            try {
                synchronized (this) {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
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
