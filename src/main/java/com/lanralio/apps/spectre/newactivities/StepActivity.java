/*
 * Shows step and calorie figures from the local spectre_record table as a ring percentage and two
 * numbers, for today, the last 7 days or the last 30 days, and pulls new data from a Bluetooth
 * watch through FreebeeManager. A refresh click or swipe posts ShowActivityEvent, which
 * ringHandler turns into a connection attempt. The device callbacks then drive a fixed request
 * chain in readApi (set time, version, battery, daily step records, daily run records, awakened
 * sleep); each answer is stored before the next request goes out. recordDate is the cursor this
 * chain shares: setLastIncompleteDate places it on the earliest incomplete day, and each by-date
 * answer moves it forward one day until it reaches today. The chain finishes in endConnectDevice,
 * which stamps LastRecordTime and reruns onResume to redraw from the database and restart the
 * minute timer behind the "last updated" text.
 */
package com.lanralio.apps.spectre.newactivities;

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
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.lanralio.apps.spectre.views.RingView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * FreebeeManager reports device readiness, absence and every response through the callback methods
 * below, once ringHandler has registered this activity with setCallback.
 */
public class StepActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    /**
     * Intent action string for the system Bluetooth settings screen, opened from the
     * checkBluetooth dialog.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    private static final int TIMER_LENGTH = 1;
    /**
     * Static, so these survive across instances; setRingView writes them only when mRingView is
     * still null, and onCreate seeds the ring and percentage text with them before recomputing
     * from the database.
     */
    private static float ratioTmp = 0;
    private static String valueTmp = "";
    private static String ratioStrTmp = "51";

    TextView textViewDay, textViewWeek, textViewMonth, textViewSteps, textViewCalories, textViewDes, textViewUpdateDes;
    public TextView textViewResult;
    ImageView imageViewMenu, imageViewFunction, imageViewGoal;
    ImageButton btn_Refresh;
    SwipeRefreshLayout swiperefresh;
    Date today;

    /**
     * Selected range: 0 is day, 1 is week, 2 is month. getDBRecord and getDBRecord2 read it to
     * pick their start date, and onResume reads it to pick which figures to redraw.
     */
    int pickTimeIndex = 0;
    /**
     * Stored as a goal index, not a step count: the daily goal is (stepGoal + 1) * 1000 steps.
     * onCreate replaces this initial value with the preference, whose default of 7 gives 8000
     * steps.
     */
    private int stepGoal = 8;


    private RingView mRingView;
    FreebeeManager freebeeManager;
    /**
     * Filled in ringHandler case 3 from spectre_user.userDeviceId; written into every row that
     * saveRecord, saveRunRecord or saveAwakenedRecord inserts.
     */
    private long deviceId;
    /**
     * Read from the USERID preference in onCreate; it selects the spectre_user row whose device is
     * contacted, and it is stored on inserted records.
     */
    private long userId;


    /**
     * Day currently being synced. Each by-date response advances it by one calendar day, and
     * readApi compares it with today to choose the next request.
     */
    private Date recordDate;
    /**
     * Runs DataTask every minute while the activity is resumed; onResume replaces it and onPause
     * cancels it.
     */
    Timer checkDataBaseTimer;
    private ProgressDialog loadingDialog;
    /**
     * Counts noDevice reports: at 0 a miss triggers one automatic retry, at 1 the next miss shows
     * the alert. endConnectDevice and the alert reset it to 0.
     */
    int bluetoothFailcount = 0;
    /**
     * LastRecordTime as epoch seconds, reloaded on each checkHandler tick.
     */
    int lastDataBaseRecord = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step);

        // Guarded because EventBus refuses to register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        textViewDay = (TextView) findViewById(R.id.textViewDay);
        textViewDay.setOnClickListener(dayClickListener);
        textViewWeek = (TextView) findViewById(R.id.textViewWeek);
        textViewWeek.setOnClickListener(weekClickListener);
        textViewMonth = (TextView) findViewById(R.id.textViewMonth);
        textViewMonth.setOnClickListener(monthClickListener);
        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);
        textViewSteps = (TextView) findViewById(R.id.textViewSteps);
        textViewCalories = (TextView) findViewById(R.id.textViewCalories);

        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        // Mode 0 is a private preferences file. STEPGOAL and USERID come from the same SPECTRE
        // file that endConnectDevice and readApi write to.
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        stepGoal = settings.getInt("STEPGOAL", 7);
        userId = settings.getLong("USERID", 0);

        btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
        btn_Refresh.setOnClickListener(refreshClickListener);
        textViewDes = (TextView) findViewById(R.id.textViewDes);


        // today is truncated to local midnight so that it can equal the midnight dates that
        // setLastIncompleteDate and getDateTime produce; readApi relies on that equality.
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);

        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();


        mRingView = (RingView) findViewById(R.id.timer);
        // The first argument is the TIMER_LENGTH constant; the second is the ratio carried over in
        // ratioTmp.
        mRingView.start(TIMER_LENGTH, ratioTmp);
        textViewResult = (TextView) findViewById(R.id.textViewResult);
        textViewResult.setText(ratioStrTmp);

        // Day view: the goal is one day's steps. With 4000 steps and stepGoal 7, the ratio is 4000
        // / 8000 = 0.5, so the ring text shows 50.
        int step = getDBRecord(0);
        setRingView((float) step / ((stepGoal + 1) * 1000));
        int calories = getDBRecord(2);
        textViewSteps.setText("" + step);
        textViewCalories.setText("" + calories);
        textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (stepGoal + 1) * 1000 + " "
                + getString(R.string.step_goal_sentence_2));


        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // The pull-to-refresh spinner is stopped at once. While syncing, progress is shown by the
        // loading dialog from ringHandler case 3 instead.
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                EventBus.getDefault().post(new ShowActivityEvent());
                swiperefresh.setRefreshing(false);
            }
        });

        textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);
        // Fills the "last updated" text right away instead of waiting for the first DataTask tick.
        Message msg = new Message();
        msg.what = 1;
        checkHandler.sendMessage(msg);
    }

    /**
     * The percentage is truncated, not rounded: 0.756 shows as 75. Ratios above 1 are passed on
     * unchanged, so 12000 steps against 8000 gives 150.
     */
    public void setRingView(float ratio) {
        if (mRingView == null) {
            ratioTmp = ratio;
            ratioStrTmp = (int) (ratio * 100) + "";
        } else {
            mRingView.start(TIMER_LENGTH, ratio);
            textViewResult.setText((int) (ratio * 100) + "");
        }
    }

    /**
     * Closes the screen.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Starts a device sync through the same event the swipe gesture posts. bluetoothRe also clicks
     * this button to retry after a failed connection.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new ShowActivityEvent());
        }
    };

    /**
     * Request code 777 is the one onActivityResult checks to switch to the run or sleep screen.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(StepActivity.this, FunctionActivity.class);
            startActivityForResult(intent, 777);
        }
    };

    /**
     * Opens StepSettingActivity without a result. When it returns, onResume rereads STEPGOAL, so a
     * changed goal takes effect.
     */
    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(StepActivity.this, StepSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * pickTimeIndex must be set before getDBRecord runs, because that method reads it to choose
     * the start date; here the start date is today.
     */
    View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pickTimeIndex = 0;
            textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (stepGoal + 1) * 1000 + " "
                    + getString(R.string.step_goal_sentence_2));
            textViewDay.setBackgroundResource(R.drawable.gray_round_corner_left);
            textViewDay.setTextColor(getResources().getColor(R.color.black));
            textViewWeek.setBackgroundDrawable(null);
            textViewWeek.setTextColor(getResources().getColor(R.color.white));
            textViewMonth.setBackgroundDrawable(null);
            textViewMonth.setTextColor(getResources().getColor(R.color.white));

            // The day figure is the average of today's positive rows rather than a sum. With one
            // row per date, that equals the single day's value.
            int step = getDBRecord(0);
            setRingView((float) step / ((stepGoal + 1) * 1000));
            int calories = getDBRecord(2);
            textViewSteps.setText("" + step);
            textViewCalories.setText("" + calories);
        }
    };
    /**
     * The week figures are sums over today and the 6 days before it.
     */
    View.OnClickListener weekClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pickTimeIndex = 1;
            textViewDes.setText(getString(R.string.week_goal_sentence));

            textViewDay.setBackgroundDrawable(null);
            textViewDay.setTextColor(getResources().getColor(R.color.white));
            textViewWeek.setBackgroundResource(R.color.white);
            textViewWeek.setTextColor(getResources().getColor(R.color.black));
            textViewMonth.setBackgroundDrawable(null);
            textViewMonth.setTextColor(getResources().getColor(R.color.white));

            int step = getDBRecord2(0);
            // The goal is scaled to 7 days: 28000 steps against stepGoal 7 gives 28000 / 56000 =
            // 0.5, shown as 50.
            setRingView((float) step / ((stepGoal + 1) * 1000 * 7));
            int calories = getDBRecord2(2);
            textViewSteps.setText("" + step);
            textViewCalories.setText("" + calories);
        }
    };
    /**
     * The month figures are sums over today and the 29 days before it.
     */
    View.OnClickListener monthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pickTimeIndex = 2;
            textViewDes.setText(getString(R.string.month_goal_sentence));

            textViewDay.setBackgroundDrawable(null);
            textViewDay.setTextColor(getResources().getColor(R.color.white));
            textViewWeek.setBackgroundDrawable(null);
            textViewWeek.setTextColor(getResources().getColor(R.color.white));
            textViewMonth.setBackgroundResource(R.drawable.gray_round_corner_right);
            textViewMonth.setTextColor(getResources().getColor(R.color.black));

            int step = getDBRecord2(0);
            // The goal is scaled to 30 days: 120000 steps against stepGoal 7 gives 120000 / 240000
            // = 0.5, shown as 50.
            setRingView((float) step / ((stepGoal + 1) * 1000 * 30));
            int calories = getDBRecord2(2);
            textViewSteps.setText("" + step);
            textViewCalories.setText("" + calories);
        }
    };


    /**
     * Returns the integer part of the average of recordStep (pageIndex 0) or recordCalories
     * (pageIndex 2) over rows dated from the start day on. Rows whose value is 0 are excluded from
     * the average: rows of 0 and 6000 average to 6000. Only pageIndex values 0 and 2 map to a
     * column.
     */
    private int getDBRecord(int pageIndex) {
        MyDBHelper dbhelper;
        SQLiteDatabase db;
        Cursor cursor;
        int result = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);

        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Going back 6 or 29 days makes the window 7 or 30 days long, with today included.
        if (pickTimeIndex == 1) {
            c.add(Calendar.DATE, -6);
        } else if (pickTimeIndex == 2) {
            c.add(Calendar.DATE, -29);
        }
        Date startDate = c.getTime();
        String columName = "";
        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        dbhelper = new MyDBHelper(this);
        db = dbhelper.getWritableDatabase();
        // recordDate is stored as yyyy-MM-dd text, so the >= comparison is a string comparison,
        // which follows calendar order for these zero-padded dates.
        cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate >=? and " + columName + " >0", new String[]{
                getDateTimeString(startDate)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(startDate).toString();
        Log.d("jdoe dbQ: ", dbStreing);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);

            // An aggregate over no matching rows returns a single row holding null, so this branch
            // is how "no data" falls through to the result of 0.
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();

                // AVG can return a fraction such as "4500.5". It is parsed as a float and
                // truncated, giving 4500.
                return (Float.valueOf(stepCount)).intValue();

            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return result;
    }


    /**
     * Same window and column choice as getDBRecord, but totals the positive values with SUM; this
     * drives the week and month views.
     */
    private int getDBRecord2(int pageIndex) {
        MyDBHelper dbhelper;
        SQLiteDatabase db;
        Cursor cursor;
        int result = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);

        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (pickTimeIndex == 1) {
            c.add(Calendar.DATE, -6);
        } else if (pickTimeIndex == 2) {
            c.add(Calendar.DATE, -29);
        }
        Date startDate = c.getTime();
        String columName = "";
        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        dbhelper = new MyDBHelper(this);
        db = dbhelper.getWritableDatabase();
        cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where recordDate >=? and " + columName + " >0", new String[]{
                getDateTimeString(startDate)});
        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(startDate).toString() +
                " and " + columName + " >0";
        Log.d("jdoe dbQ2: ", dbStreing);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);

            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();

                return (Float.valueOf(stepCount)).intValue();

            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return result;
    }

    /**
     * Produces the yyyy-MM-dd key used both to store and to query spectre_record.recordDate.
     */
    private String getDateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * FunctionActivity returns its pick in the "choose" extra. Run and sleep replace this screen,
     * because finish() follows the new startActivity. Any other value leaves this screen in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 777) {
            String resultString = data.getExtras().getString("choose");
            if (resultString.equals("choose_run")) {
                Intent intent = new Intent(StepActivity.this, RunActivity.class);
                startActivity(intent);
                finish();
            } else if (resultString.equals("choose_sleep")) {
                Intent intent = new Intent(StepActivity.this, SleepActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }


    /**
     * Runs on every return to the screen and also on ringHandler message 1 after a sync. Either
     * way it rechecks Bluetooth, re-truncates today, rereads the goal and redraws the selected
     * range.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkBluetooth();
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);

        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();

        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        stepGoal = settings.getInt("STEPGOAL", 7);
        // The day sentence is written first, and the week and month branches then overwrite it
        // with their own text.
        textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (stepGoal + 1) * 1000 + " "
                + getString(R.string.step_goal_sentence_2));
        if (pickTimeIndex == 0) {
            int step = getDBRecord(0);
            setRingView((float) step / ((stepGoal + 1) * 1000));
            int calories = getDBRecord(2);
            textViewSteps.setText("" + step);
            textViewCalories.setText("" + calories);
        } else if (pickTimeIndex == 1) {
            textViewDes.setText(getString(R.string.week_goal_sentence));

            int step = getDBRecord2(0);
            setRingView((float) step / ((stepGoal + 1) * 1000 * 7));
            int calories = getDBRecord2(2);
            textViewSteps.setText("" + step);
            textViewCalories.setText("" + calories);
        } else if (pickTimeIndex == 2) {
            textViewDes.setText(getString(R.string.month_goal_sentence));

            int step = getDBRecord2(0);
            setRingView((float) step / ((stepGoal + 1) * 1000 * 30));
            int calories = getDBRecord2(2);
            textViewSteps.setText("" + step);
            textViewCalories.setText("" + calories);
        }
        // The old timer is cancelled first, so that repeated calls, including those from
        // endConnectDevice, do not leave several timers ticking.
        if (checkDataBaseTimer != null) {
            checkDataBaseTimer.cancel();
        }
        checkDataBaseTimer = new Timer();
        // The first tick comes after 500 ms, then one every 60000 ms (one minute).
        checkDataBaseTimer.schedule(new DataTask(), 500, 60000);
    }


    /**
     * Runs on the Timer thread and only posts message 1, so the view updates happen in
     * checkHandler on its looper.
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
     * Stops the minute updates while the screen is not in front; onResume schedules a new timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        checkDataBaseTimer.cancel();
    }


    /**
     * Does nothing when the device has no Bluetooth adapter. When the adapter is off, it offers to
     * open the system Bluetooth settings; since onResume calls it, the dialog can appear on each
     * return.
     */
    private void checkBluetooth() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {//判斷藍芽是否開啟
                new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                            }
                        })
                        .setNegativeButton(getText(R.string.cancel), null)
                        .show();
            }
        }
    }

    /**
     * Drops a live device connection and the EventBus registration before the activity is torn
     * down.
     */
    @Override
    protected void onDestroy() {

        if (null != freebeeManager) {
            if (freebeeManager.isConnect()) {
                freebeeManager.disconnectDevice();
            }
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }


    /**
     * Left empty: this screen connects through retrieveDevice in ringHandler case 3 and does not
     * react to individual devices being reported.
     */
    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * First step of the sync chain. It sends the phone's current local time, and the api_set_time
     * response in readApi continues the chain.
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

        // Fields are hex-encoded between the A0 and 5A markers: the year as 4 hex digits, then
        // month (1-based, since Calendar.MONTH starts at 0), day, hour, minute and second as 2
        // digits each. For example, hour 13 becomes 0d and minute 5 becomes 05.
        String command = "A0"
                + String.format("%04x", year)
                + String.format("%02x", month + 1)
                + String.format("%02x", day)
                + String.format("%02x", hour)
                + String.format("%02x", min)
                + String.format("%02x", sec)
                + "5A";

        freebeeManager.writeApi(FreebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Routed through ringHandler so that the retry or alert decision runs on the main thread.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);
    }


    /**
     * Dispatches each response by apiCode and sends the next request, so only one request is
     * outstanding at a time. The step phase runs from battery through by-date step records to the
     * "now" record; the run phase repeats that with run records; awakened sleep is fetched last.
     * Unknown codes end the connection.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("readApi", apiCode + " " + FreebeeManager.byteArrayToＨexString(data));
        // The version answer is stored under "watchversion", and the chain moves on to the battery
        // request.
        if (apiCode == FreebeeManager.api_check_ver) {
            String tempString = FreebeeManager.byteArrayToＨexString(data);
            // Drops 4 hex digits (2 bytes) from each end. Each remaining pair becomes one
            // character: "31" parses to 49, which is the character '1'.
            String hexVerString = tempString.substring(4, tempString.length() - 4);
            StringBuilder verString = new StringBuilder();
            for (int index = 0; index < hexVerString.length(); index += 2) {
                String str = hexVerString.substring(index, index + 2);
                verString.append((char) Integer.parseInt(str, 16));
            }
            String watchVersion = verString.toString().trim();
            Log.i("watchVersion", watchVersion);
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            settings.edit().putString("watchversion", watchVersion.trim()).commit();
            getBattery();
        } else if (apiCode == FreebeeManager.api_set_time) {
            String command = "BB02005A";
            freebeeManager.writeApi(FreebeeManager.api_check_ver, FreebeeManager.hexStringToByteArray(command));
        } else if (apiCode == FreebeeManager.api_get_battery) {
            int battery = FreebeeManager.byteArrayToInt(data, 6, 8);
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            settings.edit().putInt("BATTERY", battery).commit();
            EventBus.getDefault().post(new BatteryEvent());

            setLastIncompleteDate("recordIsComplete");
            // If that day is today, only the live record is fetched. If it lies in the past, past
            // days are requested one at a time. A recordDate after today, or a null one, makes
            // both comparisons false and ends the sync.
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
            saveRunRecord(data, "0");
            getAwakenedSleepNow();
        } else if (apiCode == FreebeeManager.api_get_awakened) {
            Log.i("api_get_awakened", data.toString());
            saveAwakenedRecord(data, "0");
            endConnectDevice();
        } else {
            endConnectDevice();
        }
    }

    /**
     * Decodes one daily step record and upserts it into the spectre_record row for recordDate.
     * isComplete "1" marks a finished past day, "0" marks today's live record. Run columns of an
     * existing row are left untouched.
     */
    private void saveRecord(byte[] data, String isComplete) {

        int step = FreebeeManager.byteArrayToInt(data, 4, 8);
        // Any decoded field of 65530 or more is stored as 0; the same rule applies to each field
        // below.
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
        int stepDistance = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (stepDistance >= 65530) {
            stepDistance = 0;
        }
        int stepTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (stepTime >= 65530) {
            stepTime = 0;
        }
        // Awakened sleep is decoded only for complete days; today's live record keeps 0.
        int awakenedsleep = 0;
        if (isComplete.equals("1")) {
            awakenedsleep = FreebeeManager.byteArrayToInt(data, 24, 28);
            if (awakenedsleep >= 65530) {
                awakenedsleep = 0;
            }
            // The stored value is sleep minus the raw value: sleep 400 and raw 100 store 300. When
            // the raw value exceeds sleep, for example 500, the whole sleep value 400 is stored
            // instead.
            if (awakenedsleep > sleep) {
                awakenedsleep = sleep;
            } else {
                awakenedsleep = sleep - awakenedsleep;
            }
        }

        Log.i("readApi value", step + " " + calories + " " + sleep);
        MyDBHelper dbhelper;
        SQLiteDatabase db;
        Cursor cursor;
        dbhelper = new MyDBHelper(this);
        db = dbhelper.getWritableDatabase();
        // At most one row per date is assumed: the first row with this date is updated, and
        // otherwise a new row is inserted.
        cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{
                getDateTimeString(recordDate)});
        Log.i("readApi value", "select _id from spectre_record where recordDate = " + getDateTimeString(recordDate));
        ContentValues values = new ContentValues();
        // An update overwrites only the step, calorie and sleep columns plus recordIsComplete.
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
            values.put("recordDate", "" + getDateTimeString(recordDate));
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

    /**
     * Stores the awakened-sleep figure for recordDate. An existing row has only
     * recordAwakenedSleep replaced; otherwise a zero-filled row is inserted with isComplete
     * written to recordRunIsComplete.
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
        // Here an awakened value above sleep stores 0, whereas saveRecord stores the whole sleep
        // value in that case. Sleep 400 with awakened 100 stores 300; awakened 500 stores 0.
        if (awakened > sleep) {
            awakened = 0;
        } else {
            awakened = sleep - awakened;
        }

        MyDBHelper dbhelper;
        SQLiteDatabase db;
        Cursor cursor;
        dbhelper = new MyDBHelper(this);
        db = dbhelper.getWritableDatabase();
        cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{
                getDateTimeString(recordDate)});
        ContentValues values = new ContentValues();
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
     * Decodes one daily run record, with the same 65530 cut-off, and upserts it by recordDate.
     * isComplete goes into recordRunIsComplete, which is what
     * setLastIncompleteDate("recordRunIsComplete") searches.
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
        MyDBHelper dbhelper;
        SQLiteDatabase db;
        Cursor cursor;
        dbhelper = new MyDBHelper(this);
        db = dbhelper.getWritableDatabase();
        cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{
                getDateTimeString(recordDate)});
        ContentValues values = new ContentValues();
        // An update changes only the run columns, keeping the step data that saveRecord already
        // stored for the day.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordRunIsComplete", isComplete);
            values.put("recordRunTime", runTime + "");
            values.put("recordRunDistance", runDistance + "");
            values.put("recordRunStep", runStep + "");
            values.put("recordRunCalories", runCalories + "");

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
     * Common end of every sync path in readApi. It disconnects, closes the loading dialog, records
     * the sync time and clears the retry count.
     */
    private void endConnectDevice() {
        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        Calendar calendarNow = Calendar.getInstance();
        // Epoch seconds fit in an int; checkHandler reads them back under the same key.
        int lastRecordTime = (int) (calendarNow.getTimeInMillis() / 1000);
        settings.edit().putInt("LastRecordTime", lastRecordTime).commit();
        bluetoothFailcount = 0;
        // Message 1 makes ringHandler call onResume, so the freshly stored records are redrawn and
        // the timer restarts.
        Message msg = new Message();
        msg.what = 1;
        ringHandler.sendMessage(msg);
    }

    private Handler checkHandler = new Handler() {  //更新時間
        @Override
        public void handleMessage(Message msg) {
            Calendar c;
            SharedPreferences settings;
            int timeNow;
            int timeZone;
            switch (msg.what) {
                case 1:
                    // Seconds since the last sync. A missing LastRecordTime reads as 0, so the gap
                    // is the whole epoch time and shows as a large day count.
                    settings = getSharedPreferences("SPECTRE", 0);
                    lastDataBaseRecord = settings.getInt("LastRecordTime", 0);
                    c = Calendar.getInstance();
                    timeNow = (int) (c.getTimeInMillis() / 1000);
                    timeZone = timeNow - lastDataBaseRecord;
                    // The largest unit that fits is chosen and the count is truncated: a gap of
                    // 7300 s is over 3600, and 7300 / 3600 = 2, so the plural hours string is
                    // used.
                    if (timeZone > 86400) {
                        // For German, update_time2 is placed before the number; other languages
                        // start with the number.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (timeZone / 86400 == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 86400) + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 86400) + " " + getString(R.string.update_time_days));
                            }
                        } else {
                            if (timeZone / 86400 == 1) {
                                textViewUpdateDes.setText((timeZone / 86400) + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText((timeZone / 86400) + " " + getString(R.string.update_time_days));
                            }
                        }
                    } else if (timeZone > 3600) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (timeZone / 3600 == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 3600) + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 3600) + " " + getString(R.string.update_time_hours));
                            }
                        } else {
                            if (timeZone / 3600 == 1) {
                                textViewUpdateDes.setText((timeZone / 3600) + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText((timeZone / 3600) + " " + getString(R.string.update_time_hours));
                            }
                        }
                    } else if (timeZone > 60) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (timeZone / 60 == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 60) + " " + getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 60) + " " + getString(R.string.update_time_mins));
                            }
                        } else {
                            if (timeZone / 60 == 1) {
                                textViewUpdateDes.setText((timeZone / 60) + " " + getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText((timeZone / 60) + " " + getString(R.string.update_time_mins));
                            }
                        }
                    } else if (timeZone > 0) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            textViewUpdateDes.setText(getString(R.string.update_time2) + " 1 " + getString(R.string.update_time_min));
                        } else {
                            textViewUpdateDes.setText("1 " + getString(R.string.update_time_min));
                        }
                    }
                    break;
            }
        }
    };

    // Picks the earliest stored date whose given completion column is still "0"; otherwise today
    private void setLastIncompleteDate(String columName) {
        MyDBHelper dbhelper;
        SQLiteDatabase db;
        Cursor cursor;
        dbhelper = new MyDBHelper(this);
        db = dbhelper.getReadableDatabase();
        // Ordering by _id takes the earliest inserted row that is still incomplete. Because each
        // by-date answer moves forward one day, this is where syncing resumes.
        cursor = db.rawQuery("select recordDate " +
                "from spectre_record where " + columName + " =? order by _id", new String[]{"0"});
        // The stored string is parsed back to local midnight, matching the truncated today field.
        // A parse failure leaves recordDate null.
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
     * Requests the complete record for recordDate, with month and day as 2 hex digits between D303
     * and 5A. recordDate itself is not advanced here; readApi does that after the answer arrives.
     */
    private void getReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        String command = "D303";
        boolean lastDayOfMonth = false;
        Calendar c2 = Calendar.getInstance();
        c2.setTime(recordDate);
        c2.add(Calendar.DATE, 1);
        int month2 = c2.get(Calendar.MONTH);
        int day2 = c2.get(Calendar.DAY_OF_MONTH);
        // On the last day of a month, the next day is the 1st. The command then carries the
        // following month with day 00: the last day of month index 4 is sent as month 06, day 00,
        // and the last day of December as 01, 00.
        if (day2 == 1) {
            lastDayOfMonth = true;
            day2 = 0;
        }
        if (lastDayOfMonth) {
            command = command + String.format("%02x", month2 + 1)
                    + String.format("%02x", day2)
                    + "5A";
            recordDate = c.getTime();
            freebeeManager.writeApi(FreebeeManager.api_get_record_by_date, FreebeeManager.hexStringToByteArray(command));
            Log.i("Reordcommand", command);
        } else {
            command = command + String.format("%02x", month + 1)
                    + String.format("%02x", day)
                    + "5A";
            recordDate = c.getTime();
            freebeeManager.writeApi(FreebeeManager.api_get_record_by_date, FreebeeManager.hexStringToByteArray(command));
            Log.i("Reordcommand", command);
        }
    }

    /**
     * Sent after today's run record; its answer goes to saveAwakenedRecord and ends the sync.
     */
    private void getAwakenedSleepNow() {
        String command = "C302005A";
        freebeeManager.writeApi(FreebeeManager.api_get_awakened, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Asks for today's still-running step record; the answer is saved with isComplete "0".
     */
    private void getReordNow() {
        String command = "B002005A";
        freebeeManager.writeApi(FreebeeManager.api_get_record_now, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Run-record counterpart of getReord: D103, then the month (1-based) and day of recordDate,
     * then 5A. The month and day are sent as they are for every date.
     */
    private void getRunReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);

        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String command = "D103";
        command = command + String.format("%02x", month + 1)
                + String.format("%02x", day)
                + "5A";
        recordDate = c.getTime();
        freebeeManager.writeApi(FreebeeManager.api_get_run_record_by_date, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Asks for today's run record; its answer leads on to getAwakenedSleepNow.
     */
    private void getRunReordNow() {
        String command = "B102005A";
        freebeeManager.writeApi(FreebeeManager.api_get_run_record_now, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Sent after the version answer; the battery response starts the step-record phase.
     */
    private void getBattery() {
        String command = "42-01-5A";
        freebeeManager.writeApi(FreebeeManager.api_get_battery, FreebeeManager.hexStringToByteArray(command));
    }

    //將datetime型字串轉換成date型態
    private Date getDateTime(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Returns null when the string cannot be parsed as yyyy-MM-dd.
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Bound to the main looper, so whichever thread sends a message, the dialogs, database lookups
     * and onResume calls run on the main thread. Message 1 means a sync finished, 2 shows the
     * loading dialog, 3 starts a connection, and 4 means no device was found.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Redraws the screen through the normal resume path after endConnectDevice.
                case 1:
                    onResume();
                    break;
                // Any earlier loading dialog is dismissed before a new one is created, so only one
                // is on screen.
                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new ProgressDialog(StepActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                // When a connection is already up, this only disconnects it, and no new sync
                // starts from this message.
                case 3:
                    freebeeManager = FreebeeManager.getInstance(StepActivity.this);
                    if (freebeeManager.isConnect()) {
                        freebeeManager.disconnectDevice();
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        loadingDialog = new ProgressDialog(StepActivity.this);
                        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        loadingDialog.setMessage(getString(R.string.loading));
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        // No dialog is shown for an activity that is already finishing, since its
                        // window is going away.
                        if (!StepActivity.this.isFinishing())
                            loadingDialog.show();
                        MyDBHelper dbhelper;
                        SQLiteDatabase db;
                        Cursor cursor;
                        dbhelper = new MyDBHelper(StepActivity.this);
                        db = dbhelper.getReadableDatabase();
                        // The device is found in two steps: the user row gives userDeviceId, which
                        // is kept in deviceId, and the spectre_device row with that id gives the
                        // MAC address.
                        cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
                        cursor.moveToFirst();
                        String deviceIdString = cursor.getString(0);
                        deviceId = Long.valueOf(deviceIdString);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + deviceIdString});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        db.close();
                        dbhelper.close();
                        cursor.close();

                        // The callback must be set before retrieveDevice, so that deviceReady or
                        // noDevice reaches this activity.
                        freebeeManager.setCallback(StepActivity.this);
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    break;
                // The first miss schedules one silent retry; a second consecutive miss shows the
                // "no device" alert and resets the count.
                case 4:
                    if (bluetoothFailcount != 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        bluetoothFailcount = 0;
                        AlertDialog.Builder alert = new AlertDialog.Builder(StepActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null);
                        final AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    } else {
                        bluetoothFailcount = bluetoothFailcount + 1;
                        Thread thread = new Thread(new bluetoothRe());
                        thread.start();
                    }
                    break;
            }
        }
    };


    /**
     * Waits 100 ms off the main thread, then clicks the refresh button on the UI thread. That
     * posts ShowActivityEvent again and produces the retry connection.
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

    /**
     * Runs on the posting thread; the posters in this class are UI click and swipe handlers. today
     * is refreshed to midnight before syncing, because readApi compares recordDate with it.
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
     * Carries no data; posting it requests a device sync.
     */
    public static class ShowActivityEvent {
    }

    /**
     * Carries no data; posting it only signals that the BATTERY preference was just updated.
     */
    public static class BatteryEvent {
    }
}
