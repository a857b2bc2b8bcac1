/*
 * Shows the user's running totals for today, the last seven days or the last thirty days against a
 * time or distance goal, and pulls new records from a paired band over Bluetooth into the local
 * SQLite table spectre_record. The day, week and month listeners and onResume read averages or
 * sums through getDBRecord and getDBRecord2, turn them into a ring ratio with setRingView, and
 * format distance and time in the user's units and language. A refresh button or swipe posts
 * ShowActivityEvent, whose subscriber sends message 3 to ringHandler to connect through
 * FreebeeManager. Each device reply arrives in readApi, which saves the data and sends the next
 * request, so the sync runs as a chain: clock, version, battery, step records day by day, run
 * records day by day, awake time, then endConnectDevice. endConnectDevice stores LastRecordTime
 * and sends message 1, so onResume redraws from the new rows, while a Timer posts to checkHandler
 * each minute to show how long ago that was.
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
 * Registered as the FreebeeManager callback during sync, so device events arrive in getDevice,
 * deviceReady, noDevice and readApi below.
 */
public class RunActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    /**
     * Settings action used by the enable-Bluetooth dialog in checkBluetooth to open the system
     * Bluetooth screen.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    /**
     * Passed as the first argument of every RingView.start call in this class.
     */
    private static final int TIMER_LENGTH = 1;

    /**
     * Selected period: 0 is today, 1 the last seven days, 2 the last thirty days; getDBRecord and
     * getDBRecord2 move their start date by it, and onResume redraws the matching view.
     */
    int pickTimeIndex = 0;
    TextView textViewDay;
    TextView textViewWeek;
    TextView textViewMonth;
    ImageView imageViewMenu;
    ImageView imageViewFunction;
    TextView textViewRunDistance;
    TextView textViewRunTime;
    ImageView imageViewGoal;
    TextView textViewDes;
    TextView textViewUpdateDes;
    public TextView textViewResult;
    SwipeRefreshLayout swiperefresh;
    /**
     * Created in onResume and cancelled in onPause; it fires DataTask after 500 ms and then every
     * 60 s while the activity is in front.
     */
    Timer checkDataBaseTimer;

    /**
     * Read from the SPECTRE preferences in onCreate; used to look up the user's units and device,
     * and written into new spectre_record rows.
     */
    private long userId;
    /**
     * Filled during sync from the user's userDeviceId column and written into recordDeviceId of
     * inserted rows.
     */
    private long deviceId;
    /**
     * Local midnight of the current day; reset in onCreate, onResume and onEvent so the range
     * queries and the sync loop compare whole days.
     */
    Date today;
    /**
     * 0 shows distance in kilometres; any other value from the user's units column shows miles.
     */
    int unit = 0;
    /**
     * 0 measures the goal by run time; any other value measures it by run distance.
     */
    int runM_or_runD = 0;
    /**
     * Goal index, not minutes: the daily time goal is (runMGoal + 1) * 5 minutes, so the default 5
     * means 30 minutes.
     */
    int runMGoal = 5;
    /**
     * Goal index, not kilometres: the daily distance goal is (runDGoal + 1) * 0.5 km, so the
     * default 9 means 5 km.
     */
    int runDGoal = 9;
    /**
     * Seconds since the epoch of the last finished sync, read from LastRecordTime by checkHandler.
     */
    int lastDataBaseRecord = 0;

    private ProgressDialog loadingDialog;
    /**
     * Day being fetched in the sync chain; setLastIncompleteDate sets it, the by-date replies
     * advance it by one day, and the save methods write rows for it.
     */
    private Date recordDate;
    FreebeeManager freebeeManager;
    /**
     * Static, so the last ratio and its percent text outlive this instance; onCreate shows them on
     * the ring before the fresh values are loaded.
     */
    private static float ratioTmp = 0;
    private static String valueTmp = "";
    private static String ratioStrTmp = "51";
    ImageButton btn_Refresh;
    private RingView mRingView;
    /**
     * Counts no-device reports since the last success: 0 allows one silent retry in ringHandler
     * case 4, and both the second failure and endConnectDevice set it back to 0.
     */
    int bluetoothFailcount=0;

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Refresh does not connect directly; it posts ShowActivityEvent, which onEvent turns into
     * ringHandler message 3. bluetoothRe also retries by clicking this button.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new ShowActivityEvent());
        }
    };

    /**
     * Opens the goal settings; onResume rereads the goals from preferences when this screen
     * returns.
     */
    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunActivity.this,
                    RunSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Request code 777 is checked in onActivityResult to switch to the chosen screen.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunActivity.this,
                    FunctionActivity.class);
            startActivityForResult(intent, 777);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_run);

        // Guarded because EventBus throws when the same subscriber registers twice; onDestroy
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        textViewDay = (TextView) findViewById(R.id.textViewDay);
        // 按下今日
        textViewDay.setOnClickListener(dayClickListener);
        textViewWeek = (TextView) findViewById(R.id.textViewWeek);
        // 按下一周
        textViewWeek.setOnClickListener(weekClickListener);
        textViewMonth = (TextView) findViewById(R.id.textViewMonth);
        // 按下一月
        textViewMonth.setOnClickListener(monthClickListener);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        textViewRunDistance = (TextView) findViewById(R.id.textViewRunDistance);
        textViewRunTime = (TextView) findViewById(R.id.textViewRunTime);
        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);
        textViewDes = (TextView) findViewById(R.id.textViewDes);
        // Mode 0 is MODE_PRIVATE; the same SPECTRE file holds the goals, LastRecordTime, battery
        // and watch version used elsewhere in this class.
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // The units column is read as a string and parsed, so unit ends as 0 or another integer;
        // the code expects a row for this userId.
        Cursor cursor = db.rawQuery("select units from spectre_user where _id =?",
                new String[]{userId + ""});
        cursor.moveToFirst();

        unit = Integer.valueOf(cursor.getString((0)));
        cursor.close();
        db.close();
        dbhelper.close();
        // Goal settings are read here and again in onResume, so edits made in RunSettingActivity
        // show on return.
        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal = settings.getInt("RUNMGOAL", 5);
        runDGoal = settings.getInt("RUNDGOAL", 9);

        //Refresh
        btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
        btn_Refresh.setOnClickListener(refreshClickListener);
        // ring view
        today = new Date();
        // Strip the time so today is local midnight; the day query's start date and the sync
        // loop's equals check depend on it.
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();

        mRingView = (RingView) findViewById(R.id.timer);
        // Show the cached ratio first; setRingView below replaces it once the database values are
        // read.
        mRingView.start(TIMER_LENGTH, ratioTmp);
        textViewResult = ((TextView) findViewById(R.id.textViewResult));
        textViewResult.setText(ratioStrTmp);

        // pickTimeIndex is 0 here, so these are averages over today's rows with a positive value;
        // index 0 reads recordRunDistance and 2 reads recordRunTime.
        int runDistance = getDBRecord(0);
        int runTime = getDBRecord(2);

        if (runM_or_runD == 0) {
            // The time goal in seconds is (runMGoal + 1) * 5 * 60; with runMGoal 5 that is 1800,
            // so 900 s of running gives 0.5 and the ring shows 50.
            setRingView((((float) runTime) / (((runMGoal + 1) * 5) * 60)));
            textViewDes.setText(getString(R.string.step_goal_sentence_1) + " "
                    + (((runMGoal + 1) * 5)) + " " + getString(R.string.run_goal_min));
        } else {
            // The distance goal in metres is (runDGoal + 1) * 0.5 * 1000; with runDGoal 9 that is
            // 5000, so 2500 m gives 0.5.
            setRingView((float) (((float) runDistance) / (((runDGoal + 1) * 0.5) * 1000)));
            textViewDes.setText(getString(R.string.step_goal_sentence_1) + " "
                    + ((runDGoal + 1) * 0.5) + " " + "km");
        }

        // Distance is stored in metres; miles use the factor 0.0006, so 5000 m shows as 3.0mile,
        // or as 5.0km in metric.
        if (unit == 0) {
            textViewRunDistance.setText(String.format("%.1f",
                    ((float) runDistance / 1000.0))
                    + "km");
        } else {
            textViewRunDistance.setText(String.format("%.1f",
                    ((float) (runDistance * 0.0006)))
                    + "mile");
        }

        // Under an hour shows minutes and seconds, e.g. 125 s as 02 m 05 s; from an hour on it
        // shows hours and minutes, e.g. 3725 s as 01 h 02 m. German text uses its own unit words
        // and a smaller text size for the short form.
        if (runTime < 3600) {

            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewRunTime
                        .setText(String.format("%02d Min %02d Sek",
                                runTime / 60, runTime % 60));
                textViewRunTime.setTextSize(24f);
            } else {
                String time = String.format("%02d m %02d s", runTime / 60,
                        runTime % 60);
                textViewRunTime.setText(time);
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewRunTime.setText(String.format("%02d Std %02d Min",
                        runTime / 3600, (runTime / 60) % 60));
            } else {
                String time = String.format("%02d h %02d m", runTime / 3600,
                        (runTime / 60) % 60);
                textViewRunTime.setText(time);
            }
        }

        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Pulling down starts the same sync as the refresh button and clears the spinner at once;
        // progress is shown by the loading dialog instead.
        swiperefresh
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        EventBus.getDefault().post(new ShowActivityEvent());
                        swiperefresh.setRefreshing(false);
                    }
                });

        textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);

        // Fill the last-update text right away instead of waiting for the first timer tick.
        Message m = new Message();
        m.what = 1;
        checkHandler.sendMessage(m);
    }

    /**
     * Takes the share of the goal reached, e.g. 0.756; the text shows it times 100 truncated to an
     * int, 75, and is not capped, so past the goal it goes above 100.
     */
    public void setRingView(float ratio) {
        if (mRingView == null) {
            // Keep the value until the ring view exists
            ratioTmp = ratio;
            ratioStrTmp = "" + (int) (ratio * 100);
        } else {
            mRingView.start(TIMER_LENGTH, ratio);
            textViewResult.setText("" + (int) (100 * ratio));
        }
    }

    /**
     * Today view: highlights the left tab, then redraws from getDBRecord averages against the
     * daily goal, the same steps as in onCreate.
     */
    View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickTimeIndex = 0;
            textViewDay
                    .setBackgroundResource(R.drawable.gray_round_corner_left);
            textViewDay.setTextColor(getResources().getColor(R.color.black));
            textViewWeek.setBackgroundDrawable(null);
            textViewWeek.setTextColor(getResources().getColor(R.color.white));
            textViewMonth.setBackgroundDrawable(null);
            textViewMonth.setTextColor(getResources().getColor(R.color.white));

            // Called after pickTimeIndex is set to 0, so the query's start date is today.
            int runDistance = getDBRecord(0);
            int runTime = getDBRecord(2);

            if (runM_or_runD == 0) {
                setRingView((((float) runTime) / (((runMGoal + 1) * 5) * 60)));
            } else {
                setRingView((float) (((float) runDistance) / (((runDGoal + 1) * 0.5) * 1000)));
            }
            if (runM_or_runD == 0) {
                setRingView((((float) runTime) / (((runMGoal + 1) * 5) * 60)));
                textViewDes.setText(getString(R.string.step_goal_sentence_1)
                        + " "
                        + (((runMGoal + 1) * 5)) + " " + getString(R.string.run_goal_min));
            } else {
                setRingView((float) (((float) runDistance) / (((runDGoal + 1) * 0.5) * 1000)));
                textViewDes.setText(getString(R.string.step_goal_sentence_1)
                        + " " + ((runDGoal + 1) * 0.5) + " " + "km");
            }

            if (unit == 0) {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) runDistance / 1000.0))
                        + "km");
            } else {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) (runDistance * 0.0006)))
                        + "mile");
            }

            if (runTime < 3600) {

                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Min %02d Sek",
                            runTime / 60, runTime % 60));
                    textViewRunTime.setTextSize(24f);
                } else {
                    String time = String.format("%02d m %02d s", runTime / 60,
                            runTime % 60);
                    textViewRunTime.setText(time);
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Std %02d Min",
                            runTime / 3600, (runTime / 60) % 60));
                } else {
                    String time = String.format("%02d h %02d m", runTime / 3600,
                            (runTime / 60) % 60);
                    textViewRunTime.setText(time);
                }
            }

        }
    };

    /**
     * Week view: totals the last seven days with getDBRecord2 and compares them with seven times
     * the daily goal.
     */
    View.OnClickListener weekClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickTimeIndex = 1;
            textViewDay.setBackgroundDrawable(null);
            textViewDay.setTextColor(getResources().getColor(R.color.white));
            textViewWeek.setBackgroundResource(R.color.white);
            textViewWeek.setTextColor(getResources().getColor(R.color.black));
            textViewMonth.setBackgroundDrawable(null);
            textViewMonth.setTextColor(getResources().getColor(R.color.white));

            // With pickTimeIndex 1 the start date is six days before today, so today and the six
            // days before it are summed.
            int runDistance = getDBRecord2(0);
            int runTime = getDBRecord2(2);
            textViewDes.setText(getString(R.string.week_goal_sentence));
            if (runM_or_runD == 0) {
                // With runMGoal 5 the week goal is 1800 * 7 = 12600 s, so 6300 s gives 0.5.
                setRingView((((float) runTime) / (((runMGoal + 1) * 5) * 60 * 7)));
            } else {
                setRingView((float) (((float) runDistance) / (((runDGoal + 1) * 0.5) * 1000 * 7)));
            }

            if (unit == 0) {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) runDistance / 1000.0))
                        + "km");
            } else {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) (runDistance * 0.0006)))
                        + "mile");
            }

            if (runTime < 3600) {

                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Min %02d Sek",
                            runTime / 60, runTime % 60));
                    textViewRunTime.setTextSize(24f);
                } else {
                    String time = String.format("%02d m %02d s", runTime / 60,
                            runTime % 60);
                    textViewRunTime.setText(time);
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Std %02d Min",
                            runTime / 3600, (runTime / 60) % 60));
                } else {
                    String time = String.format("%02d h %02d m", runTime / 3600,
                            (runTime / 60) % 60);
                    textViewRunTime.setText(time);
                }
            }
        }
    };

    /**
     * Month view: the same steps as the week view, with thirty days and thirty times the daily
     * goal.
     */
    View.OnClickListener monthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickTimeIndex = 2;
            textViewDay.setBackgroundDrawable(null);
            textViewDay.setTextColor(getResources().getColor(R.color.white));
            textViewWeek.setBackgroundDrawable(null);
            textViewWeek.setTextColor(getResources().getColor(R.color.white));
            textViewMonth
                    .setBackgroundResource(R.drawable.gray_round_corner_right);
            textViewMonth.setTextColor(getResources().getColor(R.color.black));

            textViewDes.setText(getString(R.string.month_goal_sentence));

            // pickTimeIndex 2 moves the start back 29 days, giving thirty days including today.
            int runDistance = getDBRecord2(0);
            int runTime = getDBRecord2(2);
            if (runM_or_runD == 0) {
                setRingView((((float) runTime) / (((runMGoal + 1) * 5) * 60 * 30)));
            } else {
                setRingView((float) (((float) runDistance) / (((runDGoal + 1) * 0.5) * 1000 * 30)));
            }

            if (unit == 0) {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) runDistance / 1000.0))
                        + "km");
            } else {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) (runDistance * 0.0006)))
                        + "mile");
            }

            if (runTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Min %02d Sek",
                            runTime / 60, runTime % 60));
                    textViewRunTime.setTextSize(24f);
                } else {
                    String time = String.format("%02d m %02d s", runTime / 60,
                            runTime % 60);
                    textViewRunTime.setText(time);
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Std %02d Min",
                            runTime / 3600, (runTime / 60) % 60));
                } else {
                    String time = String.format("%02d h %02d m", runTime / 3600,
                            (runTime / 60) % 60);
                    textViewRunTime.setText(time);
                }
            }
        }
    };


    /**
     * Returns the average of run distance (pageIndex 0) or run time (pageIndex 2) over
     * spectre_record rows dated from the period start on with a value above 0, truncated to an
     * int. Dates are compared as yyyy-MM-dd strings, which sort in day order. With no matching row
     * AVG yields null and the method returns 0. Any other pageIndex leaves the column name empty.
     */
    private int getDBRecord(int pageIndex) {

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
            columName = "recordRunDistance";
        } else if (pageIndex == 2) {
            columName = "recordRunTime";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // The start date is bound as a parameter; the column name is concatenated and comes only
        // from the two fixed names above.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from "
                        + "spectre_record" + " where "
                        + "recordDate" + " >=? and " + columName
                        + " >0",
                new String[]{getDateTimeString(startDate)});
        // This text is built only for the debug log; the query that runs is the one above.
        String dbStreing = "select AVG(" + columName + ") from "
                + "spectre_record" + " where "
                + "recordDate" + " >= "
                + getDateTimeString(startDate).toString();
        Log.d("jdoe dbQ: ", dbStreing);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            // The numeric result comes back as text, possibly with decimals such as 1250.5, so it
            // is parsed as a float and truncated to 1250.
            if (stepCount != null) {
                // Both return paths close the database, the helper and the cursor.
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
     * Same range and filter as getDBRecord but returns the SUM, used for the week and month
     * totals; e.g. rows of 3000 m and 2000 m give 5000.
     */
    private int getDBRecord2(int pageIndex) {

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
            columName = "recordRunDistance";
        } else if (pageIndex == 2) {
            columName = "recordRunTime";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from "
                        + "spectre_record" + " where "
                        + "recordDate" + " >=? and " + columName
                        + " >0",
                new String[]{getDateTimeString(startDate)});
        String dbStreing = "select SUM(" + columName + ") from "
                + "spectre_record" + " where "
                + "recordDate" + " >= "
                + getDateTimeString(startDate).toString() + " and " + columName + " >0";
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

        return result;
    }

    /**
     * Formats as yyyy-MM-dd, the form stored in recordDate; getDateTime parses the same pattern
     * back.
     */
    private String getDateTimeString(Date date) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        String ds = dateFormat.format(date);
        return ds;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of FunctionActivity is handled; choose_step or choose_sleep opens that
        // screen and finishes this one, and any other value keeps this screen.
        if (resultCode == RESULT_OK && requestCode == 777) {
            String resultString = data.getExtras().getString("choose");
            if (resultString.equals("choose_step")) {
                Intent intent = new Intent(RunActivity.this,
                        StepActivity.class);
                startActivity(intent);
                finish();
            } else if (resultString.equals("choose_sleep")) {
                Intent intent = new Intent(RunActivity.this,
                        SleepActivity.class);
                startActivity(intent);
                finish();
            }

        }
    }

    @Override
    protected void onDestroy() {

        // Close an open band connection so it does not outlive the screen.
        if (freebeeManager != null && freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();
        // Runs on every resume, so the enable-Bluetooth prompt appears each time the screen
        // returns while Bluetooth is off.
        checkBluetooth();
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal = settings.getInt("RUNMGOAL", 5);
        runDGoal = settings.getInt("RUNDGOAL", 9);

        // Redraw the view that was selected, so the chosen period stays after returning from
        // settings or after a sync ends.
        if (pickTimeIndex == 0) {
            int runDistance = getDBRecord(0);
            int runTime = getDBRecord(2);
            if (runM_or_runD == 0) {
                setRingView((((float) runTime) / (((runMGoal + 1) * 5) * 60)));
                textViewDes.setText(getString(R.string.step_goal_sentence_1)
                        + " "
                        + (((runMGoal + 1) * 5)) + " " + getString(R.string.run_goal_min));
            } else {
                setRingView((float) (((float) runDistance) / (((runDGoal + 1) * 0.5) * 1000)));
                textViewDes.setText(getString(R.string.step_goal_sentence_1)
                        + " " + ((runDGoal + 1) * 0.5) + " " + "km");
            }

            if (unit == 0) {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) runDistance / 1000.0))
                        + "km");
            } else {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) (runDistance * 0.0006)))
                        + "mile");
            }

            if (runTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Min %02d Sek",
                            runTime / 60, runTime % 60));
                    textViewRunTime.setTextSize(24f);
                } else {
                    String time = String.format("%02d m %02d s", runTime / 60,
                            runTime % 60);
                    textViewRunTime.setText(time);
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Std %02d Min",
                            runTime / 3600, (runTime / 60) % 60));
                } else {
                    String time = String.format("%02d h %02d m", runTime / 3600,
                            (runTime / 60) % 60);
                    textViewRunTime.setText(time);
                }
            }

        } else if (pickTimeIndex == 1) {
            int runDistance = getDBRecord2(0);
            int runTime = getDBRecord2(2);
            if (runM_or_runD == 0) {
                setRingView((((float) runTime) / (((runMGoal + 1) * 5) * 60 * 7)));
            } else {
                setRingView((float) (((float) runDistance) / (((runDGoal + 1) * 0.5) * 1000 * 7)));
            }
            textViewDes.setText(getString(R.string.week_goal_sentence));

            if (unit == 0) {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) runDistance / 1000.0))
                        + "km");
            } else {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) (runDistance * 0.0006)))
                        + "mile");
            }

            if (runTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Min %02d Sek",
                            runTime / 60, runTime % 60));
                    textViewRunTime.setTextSize(24f);
                } else {
                    String time = String.format("%02d m %02d s", runTime / 60,
                            runTime % 60);
                    textViewRunTime.setText(time);
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Std %02d Min",
                            runTime / 3600, (runTime / 60) % 60));
                } else {
                    String time = String.format("%02d h %02d m", runTime / 3600,
                            (runTime / 60) % 60);
                    textViewRunTime.setText(time);
                }
            }
        } else if (pickTimeIndex == 2) {
            int runDistance = getDBRecord2(0);
            int runTime = getDBRecord2(2);

            if (runM_or_runD == 0) {
                setRingView((((float) runTime) / (((runMGoal + 1) * 5) * 60 * 30)));
            } else {
                setRingView((float) (((float) runDistance) / (((runDGoal + 1) * 0.5) * 1000 * 30)));
            }
            textViewDes.setText(getString(R.string.month_goal_sentence));

            if (unit == 0) {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) runDistance / 1000.0))
                        + "km");
            } else {
                textViewRunDistance.setText(String.format("%.1f",
                        ((float) (runDistance * 0.0006)))
                        + "mile");
            }

            if (runTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Min %02d Sek",
                            runTime / 60, runTime % 60));
                    textViewRunTime.setTextSize(24f);
                } else {
                    String time = String.format("%02d m %02d s", runTime / 60,
                            runTime % 60);
                    textViewRunTime.setText(time);
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewRunTime.setText(String.format("%02d Std %02d Min",
                            runTime / 3600, (runTime / 60) % 60));
                } else {
                    String time = String.format("%02d h %02d m", runTime / 3600,
                            (runTime / 60) % 60);
                    textViewRunTime.setText(time);
                }
            }
        }

        // onResume is also called from ringHandler, so stop the previous timer first
        if (checkDataBaseTimer != null) {
            checkDataBaseTimer.cancel();
        }
        checkDataBaseTimer = new Timer();
        // First tick after 500 ms, then every 60 s; each tick only posts to checkHandler.
        checkDataBaseTimer.schedule(new DataTask(), 500, 60000);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // onResume always runs before onPause, so the timer exists here.
        checkDataBaseTimer.cancel();

    }

    // Periodically refreshes the "last updated" text
    private class DataTask extends TimerTask {
        @Override
        public void run() {
            Message m = new Message();
            m.what = 1;
            checkHandler.sendMessage(m);
        }
    }

    ;

    /**
     * Created on the main thread with the default constructor, so its messages run on the UI
     * thread. Message 1 turns the seconds since LastRecordTime into the largest whole unit: over a
     * day in days, over an hour in hours, over a minute in minutes, otherwise 1 minute. E.g. 7300
     * s gives 2 hours. German text puts update_time2 before the number. A difference of 0 or less
     * leaves the text unchanged.
     */
    private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                    lastDataBaseRecord = settings.getInt("LastRecordTime", 0);
                    Calendar timeC = Calendar.getInstance();
                    // Seconds since the epoch in an int, matching how endConnectDevice stores
                    // LastRecordTime.
                    int timeNow = (int) (timeC.getTimeInMillis() / 1000);
                    int timeZone = timeNow - lastDataBaseRecord;
                    if (timeZone > 24 * 60 * 60) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            // Singular or plural is chosen by whether the whole count is exactly
                            // 1; 90000 s is 1 day, 200000 s is 2 days.
                            if (timeZone / (24 * 60 * 60) == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + ((timeZone / (24 * 60 * 60))) + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + ((timeZone / (24 * 60 * 60))) + " " + getString(R.string.update_time_days));
                            }
                        } else {
                            if (timeZone / (24 * 60 * 60) == 1) {
                                textViewUpdateDes.setText(((timeZone / (24 * 60 * 60))) + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText(((timeZone / (24 * 60 * 60))) + " " + getString(R.string.update_time_days));
                            }
                        }
                    } else if (timeZone > 60 * 60) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (timeZone / (60 * 60) == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + ((timeZone / (60 * 60))) + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + ((timeZone / (60 * 60))) + " " + getString(R.string.update_time_hours));
                            }
                        } else {
                            if (timeZone / (60 * 60) == 1) {
                                textViewUpdateDes.setText(((timeZone / (60 * 60))) + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText(((timeZone / (60 * 60))) + " " + getString(R.string.update_time_hours));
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
                            textViewUpdateDes.setText(getString(R.string.update_time2) + " " + 1 + " " + getString(R.string.update_time_min));
                        } else {
                            textViewUpdateDes.setText(1 + " " + getString(R.string.update_time_min));
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Bound to the main looper so device callbacks, which send 4, and the EventBus refresh, which
     * sends 3, update the UI on that thread. 1 redraws through onResume, 2 shows the loading
     * dialog, 3 starts or stops a connection, 4 handles a failed device search.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onResume();
                    break;
                case 2:

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    // Any earlier dialog is dismissed first so only one is left on screen.
                    loadingDialog = new ProgressDialog(RunActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog
                            .setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true); //模糊
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();

                    break;
                case 3:

                    // When a connection is already open, this message ends it instead of starting
                    // another sync.
                    freebeeManager = FreebeeManager.getInstance(RunActivity.this);

                    if (!freebeeManager.isConnect()) {

                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        loadingDialog = new ProgressDialog(RunActivity.this);
                        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        loadingDialog.setMessage(getString(R.string.loading));
                        loadingDialog.setIndeterminate(true); //模糊
                        loadingDialog.setCanceledOnTouchOutside(false);

                        // Showing a dialog for a finishing activity fails, so it is skipped then;
                        // the device lookup still runs.
                        if (!RunActivity.this.isFinishing()) {
                            loadingDialog.show();
                        }


                        // Two lookups: the user's userDeviceId, then that device's deviceMac;
                        // deviceId is kept for rows inserted later.
                        MyDBHelper dbhelper = new MyDBHelper(RunActivity.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select "
                                        + "userDeviceId" + " from "
                                        + "spectre_user"
                                        + " where _id =?",
                                new String[]{userId
                                        + ""});
                        cursor.moveToFirst();

                        String deviceIdString = cursor.getString((0));
                        deviceId = Long.valueOf(deviceIdString);
                        cursor.close();
                        cursor = db.rawQuery("select "
                                        + "deviceMac" + " from "
                                        + "spectre_device"
                                        + " where _id =?",
                                new String[]{deviceIdString
                                        + ""});
                        cursor.moveToFirst();

                        String deviceMac = cursor.getString((0));

                        db.close();
                        dbhelper.close();
                        cursor.close();

                        // The callback is set before retrieveDevice so deviceReady, noDevice and
                        // readApi reach this activity.
                        freebeeManager.setCallback(RunActivity.this);
                        freebeeManager.retrieveDevice(deviceMac);

                    } else {
                        freebeeManager.disconnectDevice();
                    }

                    break;
                case 4:
                    // Retry once before reporting that no device was found
                    if (bluetoothFailcount == 0) {
                        bluetoothFailcount++;
                        Thread thread = new Thread(new bluetoothRe());
                        thread.start();
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        bluetoothFailcount = 0;
                        AlertDialog.Builder alert = new AlertDialog.Builder(RunActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm),
                                        null);
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                    break;
                default:
                    break;
            }
        }

        ;

    };

    /**
     * Waits 100 ms off the UI thread, then clicks refresh on the UI thread, re-entering the sync
     * through ShowActivityEvent.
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

    ;

    /**
     * With no Bluetooth adapter nothing is shown; only a present but disabled adapter prompts the
     * user.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    // Device supports bluetooth, but it is disabled. Ask the user to enable it
                    new AlertDialog.Builder(RunActivity.this)
                            .setTitle(getText(R.string.bluetooth_access))
                            .setMessage(R.string.bluetooth_enable)
                            .setPositiveButton(getText(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                                        }
                                    }).setNegativeButton(getText(R.string.cancel), null).show();
                }
            }
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * First step of the sync chain once the band is ready; the api_set_time reply in readApi asks
     * for the version next.
     */
    @Override
    public void deviceReady() {
        // Sync the watch clock with the phone
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        // Frame: A0, the year as four hex digits, then the 1-based month, day, hour, minute and
        // second as two hex digits each, then 5A; e.g. month index 0 becomes 01 and hour 13
        // becomes 0d.
        String command = "A0"
                + String.format("%04x", year)
                + String.format("%02x", month + 1)
                + String.format("%02x", day)
                + String.format("%02x", hour)
                + String.format("%02x", min)
                + String.format("%02x", sec)
                + "5A";

        freebeeManager.writeApi(freebeeManager.api_set_time,
                freebeeManager.hexStringToByteArray(command));
    }

    /**
     * Reported when no band was found; handed to ringHandler as message 4 so the retry or alert
     * runs on the main looper.
     */
    @Override
    public void noDevice() {
        Message m = new Message();
        m.what = 4;
        ringHandler.sendMessage(m);
    }

    /**
     * Dispatches each reply by apiCode and either sends the next request or ends the connection.
     * The order is clock, version, battery, stored step records day by day, today's step record,
     * stored run records day by day, today's run record, awake time. Any other code,
     * api_set_step_goal included, ends the connection.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {

        Log.i("readApi", apiCode + " "
                + freebeeManager.byteArrayToＨexString(data));

        if (apiCode == freebeeManager.api_check_ver) {

            String tempString = freebeeManager.byteArrayToＨexString(data);
            // Drops the first and last two bytes (four hex characters at each end) and reads each
            // remaining pair as a character code, e.g. 41 becomes A.
            String hexVerString = tempString.substring(4,
                    tempString.length() - 4);

            StringBuilder verString = new StringBuilder();
            for (int i = 0; i < hexVerString.length(); i = i + 2) {
                verString.append((char) Integer.parseInt(
                        hexVerString.substring(i, i + 2), 16));
            }
            String watchVersion = verString.toString().trim();
            Log.i("watchVersion", watchVersion);

            SharedPreferences settings = getSharedPreferences("SPECTRE",
                    0);
            // Saved as watchversion in SPECTRE, then the battery request follows.
            settings.edit().putString("watchversion", watchVersion.trim())
                    .commit();

            getBattery();

        } else if (apiCode == freebeeManager.api_set_time) {

            // The clock reply only moves the chain on to the version request.
            String command = "BB02005A";
            freebeeManager.writeApi(freebeeManager.api_check_ver,
                    freebeeManager.hexStringToByteArray(command));

        } else if (apiCode == freebeeManager.api_get_battery) {

            // Reads the value from positions 6 to 8 of the reply and keeps it under BATTERY before
            // posting BatteryEvent.
            int battery = freebeeManager.byteArrayToInt(data, 6, 8);

            SharedPreferences settings = getSharedPreferences("SPECTRE",
                    0);

            settings.edit().putInt("BATTERY", battery).commit();

            EventBus.getDefault().post(new BatteryEvent());

            // Start the step catch-up at the first-inserted row not yet complete, or today when
            // there is none.
            setLastIncompleteDate("recordIsComplete");

            // recordDate equal to today asks for the current record; earlier asks for that day's
            // stored record; later ends the sync.
            if (today.equals(recordDate)) {
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }

        } else if (apiCode == freebeeManager.api_get_record_by_date) {

            // Past days are saved as complete ("1"); recordDate then moves on one day, so the loop
            // repeats until it reaches today and asks for the current record.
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

        } else if (apiCode == freebeeManager.api_get_record_now) {

            // Today's record is saved as incomplete ("0") so the next sync fetches it again; then
            // the same catch-up runs for run records from the first row with recordRunIsComplete
            // 0.
            saveRecord(data, "0");

            setLastIncompleteDate("recordRunIsComplete");
            if (today.equals(recordDate)) {
                getRunReordNow();
            } else if (today.after(recordDate)) {
                getRunReord();
            } else {
                endConnectDevice();
            }

        } else if (apiCode == freebeeManager.api_get_run_record_by_date) {

            // Past run days are saved complete and the loop advances one day, as for step records.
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

        } else if (apiCode == freebeeManager.api_get_run_record_now) {

            // The last run record is today's and is saved as incomplete; awake time is requested
            // last.
            saveRunRecord(data, "0");

            getAwakenedSleepNow();

        } else if (apiCode == freebeeManager.api_get_awakened) {

            Log.i("api_get_awakened", data.toString());

            saveAwakenedRecord(data, "0");

            // The awake reply finishes the chain.
            endConnectDevice();

        } else if (apiCode == freebeeManager.api_set_step_goal) {

            endConnectDevice();
        } else {
            endConnectDevice();
        }
    }

    /**
     * Writes one day's step, calories, sleep, step distance and step time for recordDate, updating
     * the row with that date or inserting a new one. Each value at or above 0x00FFFA is stored as
     * 0.
     */
    private void saveRecord(byte[] data, String isComplete) {

        int step = freebeeManager.byteArrayToInt(data, 4, 8);
        if (step >= 0x00FFFA) {
            step = 0;
        }

        int calories = freebeeManager.byteArrayToInt(data, 12, 16);
        if (calories >= 0x00FFFA) {
            calories = 0;
        }

        int sleep = freebeeManager.byteArrayToInt(data, 20, 24);

        if (sleep >= 0x00FFFA) {
            sleep = 0;
        }

        int stepDistance = freebeeManager.byteArrayToInt(data, 16, 20);
        if (stepDistance >= 0x00FFFA) {
            stepDistance = 0;
        }

        int stepTime = freebeeManager.byteArrayToInt(data, 8, 12);
        if (stepTime >= 0x00FFFA) {
            stepTime = 0;
        }

        int awakenedsleep = 0;

        // Only complete days read the extra field; it is subtracted from sleep, e.g. sleep 400 and
        // a read value of 100 store 300, and a read value above sleep stores sleep itself.
        // Incomplete days store 0.
        if (isComplete.equals("1")) {
            awakenedsleep = freebeeManager.byteArrayToInt(data, 24, 28);
            if (awakenedsleep >= 0x00FFFA) {
                awakenedsleep = 0;
            }

            if (awakenedsleep > sleep) {
                awakenedsleep = sleep;
            } else {
                awakenedsleep = sleep - awakenedsleep;
            }
        }


        Log.i("readApi value", step + " " + calories + " " + sleep);


        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select " + "_id"
                        + " from " + "spectre_record" + " where "
                        + "recordDate" + " =?",
                new String[]{getDateTimeString(recordDate)});

        Log.i("readApi value", "select " + "_id"
                + " from " + "spectre_record" + " where "
                + "recordDate" + " = "
                + getDateTimeString(recordDate));

        ContentValues values = new ContentValues();

        // Only the first row with this date is updated; an update leaves the device, user and run
        // columns as they are.
        if (cursor.getCount() != 0) {
            Log.i("readApi value", "1");
            cursor.moveToFirst();
            String recordId = cursor.getString((0));

            values.put("recordIsComplete", isComplete);
            values.put("recordStep", "" + step);
            values.put("recordStepDistance", "" + stepDistance);
            values.put("recordStepTime", "" + stepTime);
            values.put("recordCalories", "" + calories);
            values.put("recordAwakenedSleep", "" + awakenedsleep);
            values.put("recordSleep", "" + sleep);

            db.update("spectre_record", values, "_id"
                    + "=" + recordId, null);

        } else {
            Log.i("readApi value", "2");

            // A new row starts its run columns and recordRunIsComplete at 0, so the run catch-up
            // in the same sync can pick this day up.
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", getDateTimeString(recordDate));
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

    /**
     * Reads sleep and awake values from the awake reply for recordDate; the stored figure is sleep
     * minus the read value, or 0 when that value exceeds sleep. An existing row gets only
     * recordAwakenedSleep; otherwise a row is inserted with zeros and isComplete in
     * recordRunIsComplete.
     */
    private void saveAwakenedRecord(byte[] data, String isComplete) {

        int awakened = freebeeManager.byteArrayToInt(data, 8, 12);
        int sleep = freebeeManager.byteArrayToInt(data, 4, 8);
        if (awakened >= 0x00FFFA) {
            awakened = 0;
        }
        if (sleep >= 0x00FFFA) {
            sleep = 0;
        }

        if (awakened > sleep) {
            awakened = 0;
        } else {
            awakened = sleep - awakened;
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select " + "_id"
                        + " from " + "spectre_record" + " where "
                        + "recordDate" + " =?",
                new String[]{getDateTimeString(recordDate)});

        ContentValues values = new ContentValues();

        if (cursor.getCount() != 0) {
            Log.i("saveAwakenedRecord", "update");
            cursor.moveToFirst();
            String recordId = cursor.getString((0));
            values.put("recordAwakenedSleep", "" + awakened);

            db.update("spectre_record", values, "_id"
                    + "=" + recordId, null);
        } else {
            Log.i("saveAwakenedRecord", "insert");

            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", getDateTimeString(recordDate));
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
     * Stores run steps, time, distance and calories for recordDate with the same 0x00FFFA cutoff;
     * an existing row only has its run columns and recordRunIsComplete changed.
     */
    private void saveRunRecord(byte[] data, String isComplete) {

        int runStep = freebeeManager.byteArrayToInt(data, 4, 8);

        if (runStep >= 0x00FFFA) {
            runStep = 0;
        }

        int runTime = freebeeManager.byteArrayToInt(data, 8, 12);
        if (runTime >= 0x00FFFA) {
            runTime = 0;
        }

        int runDistance = freebeeManager.byteArrayToInt(data, 12, 16);
        if (runDistance >= 0x00FFFA) {
            runDistance = 0;
        }

        int runCalories = freebeeManager.byteArrayToInt(data, 16, 20);
        if (runCalories >= 0x00FFFA) {
            runCalories = 0;
        }

        Log.i("readApi value run", runTime + " " + runDistance);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select " + "_id"
                        + " from " + "spectre_record" + " where "
                        + "recordDate" + " =?",
                new String[]{getDateTimeString(recordDate)});

        ContentValues values = new ContentValues();

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String recordId = cursor.getString((0));

            values.put("recordRunIsComplete", isComplete);
            values.put("recordRunTime", "" + runTime);
            values.put("recordRunDistance", "" + runDistance);
            values.put("recordRunStep", "" + runStep);
            values.put("recordRunCalories", "" + runCalories);

            db.update("spectre_record", values, "_id"
                    + "=" + recordId, null);

        } else {

            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", getDateTimeString(recordDate));
            // Rows created here have recordIsComplete 0, so they stay candidates for the step
            // catch-up.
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
     * Final step of every sync path: closes the link, hides the dialog, saves the current time in
     * seconds as LastRecordTime, clears the failure count and sends ringHandler 1, whose onResume
     * redraws from the new rows and restarts the timer.
     */
    private void endConnectDevice() {

        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        SharedPreferences settings = getSharedPreferences(
                "SPECTRE", 0);
        Calendar calendarNow = Calendar.getInstance();
        int lastRecordTime = (int) (calendarNow.getTimeInMillis() / 1000);
        settings.edit().putInt("LastRecordTime", lastRecordTime).commit();

        bluetoothFailcount=0;

        Message m = new Message();
        m.what = 1;
        ringHandler.sendMessage(m);
    }

    /**
     * Sets recordDate to the date of the row with the lowest _id whose given flag column is 0, or
     * to today's midnight when there is none; columName is one of the two flag names passed from
     * readApi.
     */
    private void setLastIncompleteDate(String columName) {
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + "recordDate"
                        + " from " + "spectre_record" + " where "
                        + columName + " =? order by " + "_id",
                new String[]{"0"});

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String dateString = cursor.getString((0));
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
     * Asks for the stored step record of recordDate: D303, the 1-based month and the day as two
     * hex digits each, then 5A. For the last day of a month it sends the next month with day 00
     * instead; e.g. for month index 4 on its last day, checkMonth is 5 and the bytes are 06 and
     * 00. recordDate stays on the same day.
     */
    private void getReord() {

        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        Calendar check = Calendar.getInstance();
        check.setTime(recordDate);
        check.add(Calendar.DATE, 1);
        int checkMonth = check.get(Calendar.MONTH);
        int checkDay = check.get(Calendar.DATE);

        boolean isLastDayOfMonth = false;
        if (checkDay == 1) {
            isLastDayOfMonth = true;
            checkDay = 0;
        }

        if (isLastDayOfMonth) {
            String command = "D303"
                    + String.format("%02x", checkMonth + 1)
                    + String.format("%02x", checkDay)
                    + "5A";

            recordDate = c.getTime();

            freebeeManager.writeApi(freebeeManager.api_get_record_by_date,
                    freebeeManager.hexStringToByteArray(command));

            Log.i("Reordcommand", command);


        } else {
            String command = "D303" + String.format("%02x", month + 1)
                    + String.format("%02x", day) + "5A";

            recordDate = c.getTime();

            freebeeManager.writeApi(freebeeManager.api_get_record_by_date,
                    freebeeManager.hexStringToByteArray(command));

            Log.i("Reordcommand", command);
        }
    }

    /**
     * Fixed request for awake time; its reply ends the sync.
     */
    private void getAwakenedSleepNow() {
        String command = "C302005A";

        freebeeManager.writeApi(freebeeManager.api_get_awakened,
                freebeeManager.hexStringToByteArray(command));

        Log.i("ReordNowcommand", command);
    }

    /**
     * Fixed request for today's step record.
     */
    private void getReordNow() {

        String command = "B002005A";

        freebeeManager.writeApi(freebeeManager.api_get_record_now,
                freebeeManager.hexStringToByteArray(command));

        Log.i("ReordNowcommand", command);
    }

    /**
     * Asks for the stored run record of recordDate with the D103 prefix; unlike getReord, the last
     * day of a month gets no special form.
     */
    private void getRunReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        String command = "D103" + String.format("%02x", month + 1)
                + String.format("%02x", day) + "5A";

        recordDate = c.getTime();

        freebeeManager.writeApi(freebeeManager.api_get_run_record_by_date,
                freebeeManager.hexStringToByteArray(command));
    }

    /**
     * Fixed request for today's run record.
     */
    private void getRunReordNow() {
        String command = "B102005A";

        freebeeManager.writeApi(freebeeManager.api_get_run_record_now,
                freebeeManager.hexStringToByteArray(command));
    }

    /**
     * Battery request; its reply starts the step catch-up.
     */
    private void getBattery() {
        String command = "42-01-5A";

        freebeeManager.writeApi(freebeeManager.api_get_battery,
                freebeeManager.hexStringToByteArray(command));
    }

    /**
     * Returns null when the text does not parse as yyyy-MM-dd; the error is only printed.
     */
    private Date getDateTime(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        Date date = null;

        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Posted after each battery reading is saved; it carries no data, the reading is in the
     * BATTERY preference.
     */
    public static class BatteryEvent {
    }

    /**
     * Empty event posted by the refresh button and by the swipe; onEvent handles it.
     */
    public static class ShowActivityEvent {
    }

    /**
     * Runs on the posting thread under EventBus's default mode; it only resets today and forwards
     * message 3 to ringHandler, so the connection work happens on the main looper.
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

        Message m = new Message();
        m.what = 3;
        ringHandler.sendMessage(m);

    }
}
