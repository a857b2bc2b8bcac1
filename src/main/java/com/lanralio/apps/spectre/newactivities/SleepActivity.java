/*
 * Shows average sleep and awakened-sleep figures from the local spectre_record table for today,
 * the last 7 days or the last 30 days, and pulls new records from a Bluetooth wearable through
 * FreebeeManager. A ShowActivityEvent starts a sync on ringHandler. From then on each reply that
 * reaches readApi triggers the next request: set time, read version, read battery, fetch each
 * incomplete day's step record, fetch today's, do the same for run records, then fetch awakened
 * sleep. Every reply is saved into spectre_record under the recordDate cursor. endConnectDevice
 * then closes the link, stamps LastRecordTime and reruns onResume to redraw. A Timer started in
 * onResume refreshes the last-sync text every minute through checkHandler.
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
 * Acts both as the screen and as the manager's callback target. setCallback(this) in ringHandler
 * case 3 routes getDevice, deviceReady, noDevice and readApi here, so the whole sync state lives
 * in this instance's fields recordDate, deviceId and bluetoothFailcount.
 */
public class SleepActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    /**
     * Intent action passed to startActivity by the confirm button of checkBluetooth's dialog,
     * opening the system Bluetooth settings screen.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    private static final int TIMER_LENGTH = 1;

    /**
     * Selected range: 0 is day, 1 is week (today and the 6 days before) and 2 is month (today and
     * the 29 days before). getDBRecord reads it to pick the start date, and onResume reads it to
     * redraw the same range.
     */
    int pickTimeIndex = 0;
    /**
     * Counts failed device lookups. noDevice retries once while it is 0 and shows the not-found
     * alert once it is 1. endConnectDevice and the alert path reset it.
     */
    int bluetoothFailcount = 0;
    /**
     * Epoch seconds of the last finished sync, reloaded from the LastRecordTime preference on
     * every checkHandler tick.
     */
    int lastDataBaseRecord = 0;
    /**
     * Static fallbacks that setRingView fills while mRingView is not yet bound. onCreate feeds
     * them to the ring and the result text before the database value replaces them. Because they
     * are static, they outlive the instance that wrote them.
     */
    private static float ratioTmp = 0.0f;
    private static String valueTmp="";
    private static String ratioStrTmp="51";
    /**
     * Midnight of the current day in local time. onCreate, onResume and onEvent reset it, so the
     * range start in getDBRecord and the equality checks against recordDate line up with dates
     * parsed from yyyy-MM-dd strings, which also fall on midnight.
     */
    Date today;

    public  TextView textViewResult;

    private RingView mRingView;
    TextView textViewDay;
    TextView textViewWeek;
    TextView textViewMonth;
    ImageView imageViewMenu;
    ImageView imageViewFunction;
    TextView textViewDeepSleep;
    TextView textViewLightSleep;
    TextView textViewSleepTime;
    ImageButton btn_Refresh;
    TextView textViewDes;
    ImageView imageViewSleep;
    TextView textViewDes2;
    TextView textViewUpdateDes;
    SwipeRefreshLayout swiperefresh;

    FreebeeManager freebeeManager;
    /**
     * Cursor of the sync: the day whose record is requested next. setLastIncompleteDate sets it,
     * the by-date branches of readApi advance it one day per reply, and the save methods use it to
     * pick the spectre_record row to update or insert.
     */
    private Date recordDate;
    /**
     * Spinner shown while a sync runs. endConnectDevice and the not-found path dismiss it, and any
     * earlier one is dismissed before a new one is created so two never stack.
     */
    private ProgressDialog loadingDialog;
    /**
     * Filled from spectre_user in ringHandler case 3 and written into every record row the save
     * methods insert.
     */
    private long deviceId;
    /**
     * Read from the SPECTRE preferences in onCreate, defaulting to 0. It selects the paired device
     * in ringHandler case 3 and is stored on inserted rows.
     */
    private long userId;
    /**
     * Drives the once-a-minute refresh of the last-sync text. onResume creates it and onPause
     * cancels it. A cancelled Timer cannot schedule again, so each resume builds a new one.
     */
    Timer checkDataBaseTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sleep);


        // The guard stops a second register call, which EventBus rejects with an exception when
        // the subscriber is already registered. onEvent only receives ShowActivityEvent while this
        // registration holds.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Mode 0 is the private mode. This same SPECTRE file holds USERID, LastRecordTime, BATTERY
        // and watchversion for the rest of the class.
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        userId = settings.getLong("USERID", 0);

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
        textViewDeepSleep = (TextView) findViewById(R.id.textViewDeepSleep);
        textViewLightSleep = (TextView) findViewById(R.id.textViewLightSleep);
        textViewSleepTime = (TextView) findViewById(R.id.textViewSleepTime);
        btn_Refresh = (ImageButton)findViewById(R.id.imageRefreshButton);
        btn_Refresh.setOnClickListener(refreshClickListener);
        textViewDes = (TextView) findViewById(R.id.textViewDes);
        // The day view shows the fixed 8-hour goal sentence. The same 8 hours is the denominator
        // of every ring ratio computed below.
        textViewDes.setText(getString(R.string.step_goal_sentence_1) + " 8 " + getString(R.string.sleep_time_goal_hours));
        imageViewSleep = (ImageView) findViewById(R.id.imageViewSleep);
        textViewDes2 = (TextView) findViewById(R.id.textViewDes2);

        // Truncating to midnight keeps date comparisons consistent. Without it,
        // today.equals(recordDate) in readApi could never be true, because recordDate is always a
        // midnight value.
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();

        mRingView = (RingView) findViewById(R.id.timer);
        // Draws the ring first from the static fallback values; the database read below then
        // replaces them.
        mRingView.start(TIMER_LENGTH, ratioTmp);

        textViewResult=(TextView) findViewById(R.id.textViewResult);
        textViewResult.setText(ratioStrTmp);

        // Average sleep seconds and average awakened-sleep seconds over the selected range, with
        // light sleep as their difference. getDBRecord returns 0 when no row has a positive value,
        // so an empty table shows zeros. Example: 27000 and 18000 give a light value of 9000.
        int sleepTime = getDBRecord(0);
        int deepSleep = getDBRecord(2);
        int lightSleep = sleepTime - deepSleep;

        // Clamping keeps negative numbers away from the formatter. A negative total zeroes all
        // three values. A deep value above the total would make light negative, and only light is
        // then zeroed.
        if (sleepTime < 0) {
            sleepTime = 0;
            deepSleep = 0;
            lightSleep = 0;
        }
        if (deepSleep < 0) deepSleep = 0;
        if (lightSleep < 0) lightSleep = 0;

        // Fraction of the 8-hour goal, 8 * 3600 = 28800 seconds. For example, 21600 seconds gives
        // 0.75 and the result text 75. Totals above the goal give a ratio above 1.
        setRingView((float) sleepTime / (8 * 3600));
        // Below one hour the time shows minutes and seconds, otherwise hours and minutes; the
        // German locale uses its own unit words. Example: 3599 gives 59 m 59 s, and 5400 gives 01
        // h 30 m because 5400 / 60 % 60 = 30.
        if (sleepTime < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewSleepTime.setText(String.format("%02d Min %02d Sek",
                        (sleepTime / 60), (sleepTime % 60)));
            } else {
                textViewSleepTime.setText(String.format("%02d m %02d s",
                        (sleepTime / 60), (sleepTime % 60)));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewSleepTime.setText(String.format("%02d Std %02d Min",
                        (sleepTime / 3600), (sleepTime / 60 % 60)));
            } else {
                textViewSleepTime.setText(String.format("%02d h %02d m",
                        (sleepTime / 3600), (sleepTime / 60 % 60)));
            }
        }
        // Deep and light values use the same two formats as the total. Here only the German
        // branches also set the text size to 24.
        if (deepSleep < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewDeepSleep.setText(String.format("%02d Min %02d Sek",
                        (deepSleep / 60), (deepSleep % 60)));
                textViewDeepSleep.setTextSize(24);
            } else {
                textViewDeepSleep.setText(String.format("%02d m %02d s",
                        (deepSleep / 60), (deepSleep % 60)));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewDeepSleep.setText(String.format("%02d Std %02d Min",
                        (deepSleep / 3600), (deepSleep / 60 % 60)));
                textViewDeepSleep.setTextSize(24);
            } else {
                textViewDeepSleep.setText(String.format("%02d h %02d m",
                        (deepSleep / 3600), (deepSleep / 60 % 60)));
            }
        }
        if (lightSleep < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewLightSleep.setText(String.format("%02d Min %02d Sek",
                        (lightSleep / 60), (lightSleep % 60)));
                textViewLightSleep.setTextSize(24);
            } else {
                textViewLightSleep.setText(String.format("%02d m %02d s",
                        (lightSleep / 60), (lightSleep % 60)));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                textViewLightSleep.setText(String.format("%02d Std %02d Min",
                        (lightSleep / 3600), (lightSleep / 60 % 60)));
                textViewLightSleep.setTextSize(24);
            } else {
                textViewLightSleep.setText(String.format("%02d h %02d m",
                        (lightSleep / 3600), (lightSleep / 60 % 60)));
            }
        }

        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Pulling down posts the same ShowActivityEvent as the refresh button and stops the swipe
        // spinner at once. The loading dialog from ringHandler case 3 covers the sync itself.
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        EventBus.getDefault().post(new ShowActivityEvent());
                        swiperefresh.setRefreshing(false);
                    }
                }
        );
        textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);
        // Fills the last-sync text right away instead of waiting for the first DataTask tick after
        // the timer starts in onResume.
        Message msg = new Message();
        msg.what = 1;
        checkHandler.sendMessage(msg);

    }

    /**
     * Updates the ring and the percent text. Before mRingView is bound it only stores the values
     * in the static fallbacks for the next onCreate. The percent is truncated, not rounded: 0.756
     * shows 75.
     */
    public void setRingView(float ratio) {
        if (mRingView == null)
        {
            ratioTmp = ratio;
            ratioStrTmp = ""+(int)(ratio*100);
        }
        else
        {
            mRingView.start(TIMER_LENGTH, ratio);
            textViewResult.setText(""+(int) (ratio*100));
        }
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Starts a sync through onEvent. bluetoothRe also clicks this button from code to retry after
     * a failed device lookup.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            EventBus.getDefault().post(new ShowActivityEvent());
        }
    };

    /**
     * Opens the function chooser with request code 777, which onActivityResult matches to switch
     * to the run or step screen.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Intent intent = new Intent(SleepActivity.this, FunctionActivity.class);
            startActivityForResult(intent, 777);

        }



    };

    /**
     * Day tab: highlights itself, restores the goal sentence and the sleep image, then recomputes
     * the figures. pickTimeIndex must be set before getDBRecord runs, because that method reads it
     * to choose the range start.
     */
    View.OnClickListener dayClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            pickTimeIndex = 0;
            textViewDay.setBackgroundResource(R.drawable.gray_round_corner_left);
            textViewDay.setTextColor(getResources().getColor(R.color.black));
            textViewWeek.setBackgroundDrawable(null);
            textViewWeek.setTextColor(getResources().getColor(R.color.white));
            textViewMonth.setBackgroundDrawable(null);
            textViewMonth.setTextColor(getResources().getColor(R.color.white));

            textViewDes.setText(getString(R.string.step_goal_sentence_1) + " 8 " + getString(R.string.sleep_time_goal_hours));
            imageViewSleep.setVisibility(View.VISIBLE);
            textViewDes2.setVisibility(View.INVISIBLE);

            int sleepTime = getDBRecord(0);
            int deepSleep = getDBRecord(2);
            int lightSleep = sleepTime - deepSleep;

            if (sleepTime < 0) {
                sleepTime = 0;
                deepSleep = 0;
                lightSleep = 0;
            }
            if (deepSleep < 0) deepSleep = 0;
            if (lightSleep < 0) lightSleep = 0;

            setRingView((float) sleepTime / (8 * 3600));
            if (sleepTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Min %02d Sek",(sleepTime / 60), (sleepTime % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d m %02d s",
                            (sleepTime / 60), (sleepTime % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Std %02d Min",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d h %02d m",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                }
            }
            if (deepSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Min %02d Sek",
                            (deepSleep / 60), (deepSleep % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d m %02d s",
                            (deepSleep / 60), (deepSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Std %02d Min",
                            (deepSleep / 3600), (deepSleep / 60 % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d h %02d m",
                            (deepSleep / 3600), (deepSleep / 60 % 60)));
                }
            }
            if (lightSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Min %02d Sek",
                            (lightSleep / 60), (lightSleep % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d m %02d s",
                            (lightSleep / 60), (lightSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Std %02d Min",
                            (lightSleep / 3600), (lightSleep / 60 % 60)));
                } else {
                    textViewLightSleep.setText(String.format("%02d h %02d m",
                            (lightSleep / 3600), (lightSleep / 60 % 60)));
                }
            }
        }
    };

    /**
     * Week tab: the range becomes today plus the six days before. The description switches to the
     * per-night text, since getDBRecord returns per-row averages. As in the day tab, the index is
     * assigned before any query.
     */
    View.OnClickListener weekClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            pickTimeIndex = 1;
            textViewDay.setBackgroundDrawable(null);
            textViewDay.setTextColor(getResources().getColor(R.color.white));
            textViewWeek.setBackgroundResource(R.color.white);
            textViewWeek.setTextColor(getResources().getColor(R.color.black));
            textViewMonth.setBackgroundDrawable(null);
            textViewMonth.setTextColor(getResources().getColor(R.color.white));

            textViewDes.setText(getString(R.string.per_night));
            imageViewSleep.setVisibility(View.INVISIBLE);
            textViewDes2.setVisibility(View.VISIBLE);

            int sleepTime = getDBRecord(0);
            int deepSleep = getDBRecord(2);
            int lightSleep = sleepTime - deepSleep;

            if (sleepTime < 0) {
                sleepTime = 0;
                deepSleep = 0;
                lightSleep = 0;
            }
            if (deepSleep < 0) deepSleep = 0;
            if (lightSleep < 0) lightSleep = 0;

            setRingView((float) sleepTime / (8 * 3600));
            if (sleepTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Min %02d Sek",
                            (sleepTime / 60), (sleepTime % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d m %02d s",
                            (sleepTime / 60), (sleepTime % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Std %02d Min",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d h %02d m",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                }
            }
            if (deepSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Min %02d Sek",
                            (deepSleep / 60), (deepSleep % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d m %02d s",
                            (deepSleep / 60), (deepSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Std %02d Min",
                        (deepSleep / 3600), (deepSleep / 60 % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d h %02d m",
                        (deepSleep / 3600), (deepSleep / 60 % 60)));
                }
            }
            if (lightSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Min %02d Sek",
                        (lightSleep / 60), (lightSleep % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d m %02d s",
                        (lightSleep / 60), (lightSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Std %02d Min",
                        (lightSleep / 3600), (lightSleep / 60 % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d h %02d m",
                        (lightSleep / 3600), (lightSleep / 60 % 60)));
                }
            }
        }
    };

    /**
     * Month tab: the range becomes today plus the 29 days before. Here setRingView runs before the
     * clamping below, so the ring receives the unclamped average.
     */
    View.OnClickListener monthClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            pickTimeIndex = 2;
            textViewDay.setBackgroundDrawable(null);
            textViewDay.setTextColor(getResources().getColor(R.color.white));
            textViewWeek.setBackgroundDrawable(null);
            textViewWeek.setTextColor(getResources().getColor(R.color.white));
            textViewMonth.setBackgroundResource(R.drawable.gray_round_corner_right);
            textViewMonth.setTextColor(getResources().getColor(R.color.black));

            textViewDes.setText(getString(R.string.per_night));
            imageViewSleep.setVisibility(View.INVISIBLE);
            textViewDes2.setVisibility(View.VISIBLE);

            int sleepTime = getDBRecord(0);
            int deepSleep = getDBRecord(2);
            int lightSleep = sleepTime - deepSleep;

            setRingView((float) sleepTime / (8 * 3600));

            if (sleepTime < 0) {
                sleepTime = 0;
                deepSleep = 0;
                lightSleep = 0;
            }
            if (deepSleep < 0) deepSleep = 0;
            if (lightSleep < 0) lightSleep = 0;

            if (sleepTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Min %02d Sek",
                            (sleepTime / 60), (sleepTime % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d m %02d s",
                            (sleepTime / 60), (sleepTime % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Std %02d Min",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d h %02d m",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                }
            }
            if (deepSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Min %02d Sek",
                            (deepSleep / 60), (deepSleep % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d m %02d s",
                            (deepSleep / 60), (deepSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Std %02d Min",
                            (deepSleep / 3600), (deepSleep / 60 % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d h %02d m",
                            (deepSleep / 3600), (deepSleep / 60 % 60)));
                }
            }
            if (lightSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Min %02d Sek",
                            (lightSleep / 60), (lightSleep % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d m %02d s",
                            (lightSleep / 60), (lightSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Std %02d Min",
                            (lightSleep / 3600), (lightSleep / 60 % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d h %02d m",
                            (lightSleep / 3600), (lightSleep / 60 % 60)));
                }
            }
        }
    };


    /**
     * Returns the average of recordSleep (pageIndex 0) or recordAwakenedSleep (pageIndex 2),
     * truncated to int. Only rows dated on or after the range start count, and only where the
     * column is above 0. Dates are stored as zero-padded yyyy-MM-dd text, so >= compares them as
     * strings, which follows calendar order for that layout. Each call opens and closes its own
     * helper and database.
     */
    private int getDBRecord(int pageIndex) {
        int rtValue = 0;

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Going back 6 or 29 days makes each range include today, giving 7 and 30 days.
        if (pickTimeIndex == 1) {
            c.add(Calendar.DATE, -6);
        } else if (pickTimeIndex == 2) {
            c.add(Calendar.DATE, -29);
        }

        Date startDate = c.getTime();
        String columName = "";

        // Only 0 and 2 map to a column, and every caller passes one of these two.
        if (pageIndex == 0) {       // sleep
            columName = "recordSleep";
        } else if (pageIndex == 2 ) {  //awakenedsleep
            columName = "recordAwakenedSleep";
        }


        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        // The start date is bound as a parameter. A column name cannot be bound, so it is
        // concatenated from the fixed choice above.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record " +
                "where recordDate >=? " +
                "and " + columName + " >0", new String[]{getDateTimeString(startDate)});

        // Readable copy of the query without the > 0 filter, built only for the debug log.
        String dbStreing = "select AVG(" + columName + ") from spectre_record " +
                "where recordDate >= " + getDateTimeString(startDate).toString();
        Log.d("kufuchung dbQ: ", dbStreing);
        // AVG without GROUP BY always yields exactly one row, so the null check on its value is
        // what detects a range with no qualifying rows.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);

            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // AVG returns a decimal text value, which Float.valueOf parses and intValue
                // truncates toward zero; for example, 25200.5 becomes 25200.
                return Float.valueOf(stepCount).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();

        return rtValue;
    }

    /**
     * Formats a date into the yyyy-MM-dd key used in spectre_record.recordDate; getDateTime parses
     * the same pattern back.
     */
    private String getDateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());

        return dateFormat.format(date);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultId, Intent data) {
        super.onActivityResult(requestCode, resultId, data);

        if (resultId == AppCompatActivity.RESULT_OK && requestCode == 777) {

            String resultString = data.getExtras().getString("choose");
            if (resultString.equals("choose_run")) {
                Intent intent = new Intent(SleepActivity.this, RunActivity.class);
                startActivity(intent);
                this.finish();
            } else if (resultString.equals("choose_step")) {
                Intent intent = new Intent(SleepActivity.this, StepActivity.class);
                startActivity(intent);
                this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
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

        // Recomputing midnight here keeps the ranges right when the screen resumes on a later day
        // than it was created.
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();

        checkBluetooth();

        // Same computation as the tab listeners, but only the texts and the ring change; tab
        // highlighting and image visibility stay as last chosen. Week and month use their own goal
        // sentences here.
        if (pickTimeIndex == 0) {
            int sleepTime = getDBRecord(0);
            int deepSleep = getDBRecord(2);
            int lightSleep = sleepTime - deepSleep;

            if (sleepTime < 0) {
                sleepTime = 0;
                deepSleep = 0;
                lightSleep = 0;
            }
            if (deepSleep < 0) deepSleep = 0;
            if (lightSleep < 0) lightSleep = 0;

            textViewDes.setText(getString(R.string.step_goal_sentence_1) + " 8 " + getString(R.string.sleep_time_goal_hours));
            setRingView((float) sleepTime / (8 * 3600));

            if (sleepTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Min %02d Sek",
                            (sleepTime / 60), (sleepTime % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d m %02d s",
                            (sleepTime / 60), (sleepTime % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Std %02d Min",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d h %02d m",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                }
            }
            if (deepSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Min %02d Sek",
                            (deepSleep / 60), (deepSleep % 60)));
                    textViewDeepSleep.setTextSize(24);

                } else {
                    textViewDeepSleep.setText(String.format("%02d m %02d s",
                            (deepSleep / 60), (deepSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Std %02d Min",
                            (deepSleep / 3600), (deepSleep / 60 % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d h %02d m",
                            (deepSleep / 3600), (deepSleep / 60 % 60)));
                }
            }
            if (lightSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Min %02d Sek",
                            (lightSleep / 60), (lightSleep % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d m %02d s",
                            (lightSleep / 60), (lightSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Std %02d Min",
                            (lightSleep / 3600), (lightSleep / 60 % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d h %02d m",
                            (lightSleep / 3600), (lightSleep / 60 % 60)));
                }
            }
        } else if (pickTimeIndex == 1) {
            int sleepTime = getDBRecord(0);
            int deepSleep = getDBRecord(2);
            int lightSleep = sleepTime - deepSleep;

            if (sleepTime < 0) {
                sleepTime = 0;
                deepSleep = 0;
                lightSleep = 0;
            }
            if (deepSleep < 0) deepSleep = 0;
            if (lightSleep < 0) lightSleep = 0;

            setRingView((float) sleepTime / (8 * 3600));

            textViewDes.setText(getString(R.string.week_goal_sentence));

            if (sleepTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Min %02d Sek",
                            (sleepTime / 60), (sleepTime % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d m %02d s",
                            (sleepTime / 60), (sleepTime % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Std %02d Min",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d h %02d m",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                }
            }
            if (deepSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Min %02d Sek",
                            (deepSleep / 60), (deepSleep % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d m %02d s",
                            (deepSleep / 60), (deepSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Std %02d Min",
                            (deepSleep / 3600), (deepSleep / 60 % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d h %02d m",
                            (deepSleep / 3600), (deepSleep / 60 % 60)));
                }
            }
            if (lightSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Min %02d Sek",
                            (lightSleep / 60), (lightSleep % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d m %02d s",
                            (lightSleep / 60), (lightSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Std %02d Min",
                            (lightSleep / 3600), (lightSleep / 60 % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d h %02d m",
                            (lightSleep / 3600), (lightSleep / 60 % 60)));
                }
            }
        } else if (pickTimeIndex == 2) {
            int sleepTime = getDBRecord(0);
            int deepSleep = getDBRecord(2);
            int lightSleep = sleepTime - deepSleep;

            if (sleepTime < 0) {
                sleepTime = 0;
                deepSleep = 0;
                lightSleep = 0;
            }
            if (deepSleep < 0) deepSleep = 0;
            if (lightSleep < 0) lightSleep = 0;

            setRingView((float) sleepTime / (8 * 3600));
            textViewDes.setText(getString(R.string.month_goal_sentence));

            if (sleepTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Min %02d Sek",
                            (sleepTime / 60), (sleepTime % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d m %02d s",
                            (sleepTime / 60), (sleepTime % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewSleepTime.setText(String.format("%02d Std %02d Min",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                } else {
                    textViewSleepTime.setText(String.format("%02d h %02d m",
                            (sleepTime / 3600), (sleepTime / 60 % 60)));
                }
            }
            if (deepSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Min %02d Sek",
                            (deepSleep / 60), (deepSleep % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d m %02d s",
                            (deepSleep / 60), (deepSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewDeepSleep.setText(String.format("%02d Std %02d Min",
                            (deepSleep / 3600), (deepSleep / 60 % 60)));
                    textViewDeepSleep.setTextSize(24);
                } else {
                    textViewDeepSleep.setText(String.format("%02d h %02d m",
                            (deepSleep / 3600), (deepSleep / 60 % 60)));
                }
            }
            if (lightSleep < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Min %02d Sek",
                            (lightSleep / 60), (lightSleep % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d m %02d s",
                            (lightSleep / 60), (lightSleep % 60)));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewLightSleep.setText(String.format("%02d Std %02d Min",
                            (lightSleep / 3600), (lightSleep / 60 % 60)));
                    textViewLightSleep.setTextSize(24);
                } else {
                    textViewLightSleep.setText(String.format("%02d h %02d m",
                            (lightSleep / 3600), (lightSleep / 60 % 60)));
                }
            }
        }

        // onResume is also called directly after a sync, so stop the previous timer first
        if (checkDataBaseTimer != null) {
            checkDataBaseTimer.cancel();
        }
        checkDataBaseTimer = new Timer();
        // First tick after 500 ms, then every 60 000 ms. DataTask runs on the Timer thread and
        // only posts to checkHandler, which was created on the main thread and updates the view
        // there.
        checkDataBaseTimer.schedule(new DataTask(), (long) (0.5 * 1000), 60 * 1000);

    }

    @Override
    protected void onPause() {
        super.onPause();

        checkDataBaseTimer.cancel();

    }

    /**
     * Does nothing on devices without a Bluetooth adapter. When the adapter is off, it shows a
     * dialog whose confirm button opens system settings. Because onResume calls this every time,
     * the dialog reappears on each resume while Bluetooth stays off.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(
                                getText(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(ACTION_BLUETOOTH_SETTINGS);
                                        startActivity(intent);
                                    }
                                }
                        )
                        .setNegativeButton(getText(R.string.cancel), null)
                        .show();
            }
        }
    }

    /**
     * Empty marker event. Posting it to the default EventBus makes onEvent start a device sync.
     */
    public static class ShowActivityEvent {
    }

    /**
     * Shows how long ago LastRecordTime was, in the largest whole unit: days above 86400 seconds,
     * hours above 3600, minutes above 60, and 1 minute for anything from 1 to 60 seconds. Integer
     * division truncates, so 7300 seconds shows 2 hours. A difference of 0 or less leaves the text
     * unchanged. With no stamp stored, the default 0 makes the difference the whole epoch time,
     * shown in days.
     */
    private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:       // show how long ago the last sync was
                    SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                    lastDataBaseRecord = settings.getInt("LastRecordTime", 0);

                    Calendar timeC = Calendar.getInstance();
                    int timeNow = (int) (timeC.getTimeInMillis() / 1000);
                    int timeZone = timeNow - lastDataBaseRecord;

                    if (timeZone > (24 * 60 * 60)) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            // The singular or plural unit string is chosen on a count of exactly
                            // 1, and the German form puts update_time2 in front of the number.
                            if ((timeZone / (24 * 60 * 60)) == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / (24 * 60 * 60)) + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / (24 * 60 * 60)) + " " + getString(R.string.update_time_days));
                            }
                        } else {
                            if ((timeZone / (24 * 60 * 60)) == 1) {
                                textViewUpdateDes.setText((timeZone / (24 * 60 * 60)) + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText((timeZone / (24 * 60 * 60)) + " " + getString(R.string.update_time_days));
                            }
                        }
                    } else if (timeZone > (60 * 60)) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if ((timeZone / (60 * 60)) == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / (60 * 60)) + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / (60 * 60)) + " " + getString(R.string.update_time_hours));
                            }
                        } else {
                            if ((timeZone / (60 * 60)) == 1) {
                                textViewUpdateDes.setText((timeZone / (60 * 60)) + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText((timeZone / (60 * 60)) + " " + getString(R.string.update_time_hours));
                            }
                        }
                    } else if (timeZone > 60) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if ((timeZone / 60) == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 60) + " " + getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (timeZone / 60) + " " + getString(R.string.update_time_mins));
                            }
                        } else {
                            if ((timeZone / 60) == 1) {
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
                default:
                    break;
            }
        }
    };

    /**
     * Bound to the main looper, so any thread can post to it while the work runs on the UI thread.
     * Codes: 1 redraws through onResume, 2 shows the spinner, 3 starts a sync, 4 handles a failed
     * device lookup.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SleepActivity.this.onResume();
                    break;
                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new ProgressDialog(SleepActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 3:
                    // If a link is already open, it only disconnects, so a request arriving during
                    // a sync ends that link instead of starting a second one. Otherwise it shows
                    // the spinner, looks up the user's device, and hands its MAC to retrieveDevice
                    // with this activity as callback.
                    freebeeManager = FreebeeManager.getInstance(SleepActivity.this);
                    if (freebeeManager.isConnect()) {
                        freebeeManager.disconnectDevice();
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        loadingDialog = new ProgressDialog(SleepActivity.this);
                        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        loadingDialog.setMessage(getString(R.string.loading));
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        // Showing a dialog on a finishing activity can fail with a window error,
                        // so the spinner is only shown while the activity is live.
                        if (!isFinishing()) {
                            loadingDialog.show();
                        }

                        // Two lookups: spectre_user.userDeviceId for this userId, then
                        // spectre_device.deviceMac for that id. deviceId is kept because the save
                        // methods write it into every inserted row.
                        MyDBHelper dbhelper = new MyDBHelper(SleepActivity.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
                        String deviceIdString;
                        cursor.moveToFirst();
                        deviceIdString = cursor.getString(0);
                        deviceId = Long.valueOf(deviceIdString);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceIdString + ""});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        db.close();
                        dbhelper.close();
                        cursor.close();

                        // The callback is set before retrieveDevice so that replies from the
                        // device reach this activity's deviceReady, noDevice and readApi.
                        freebeeManager.setCallback(SleepActivity.this);
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    break;
                case 4:
                    // First failure: count it and retry through bluetoothRe, which clicks refresh
                    // after 100 ms and so posts a new ShowActivityEvent. A second failure in a row
                    // dismisses the spinner, resets the count and tells the user no device was
                    // found.
                    if (bluetoothFailcount != 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        bluetoothFailcount = 0;
                        AlertDialog.Builder alert = new AlertDialog.Builder(SleepActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null);
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    } else {
                        bluetoothFailcount++;
                        Thread thread = new Thread(new bluetoothRe());
                        thread.start();
                    }
                    break;
                default:
                    //idle
            }
        }
    };

    /**
     * Runs on its own thread so the 100 ms pause does not block the UI, then hands the click back
     * to the UI thread, where views must be touched.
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
                            // performClick runs refreshClickListener exactly as a tap would,
                            // posting ShowActivityEvent and starting the second attempt.
                            btn_Refresh.performClick();
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("ActivityFragment", "bluetoothRe error");
            }
        }
    }

    @Override
    public void getDevice(BluetoothDevice device) {
    }

    @Override
    public void deviceReady() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        String command = "A0" + String.format("%04x", year)
                + String.format("%02x", month + 1)
                + String.format("%02x", day)
                + String.format("%02x", hour)
                + String.format("%02x", min)
                + String.format("%02x", sec)
                + "5A";
        freebeeManager.writeApi(FreebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(command));
    }

    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("readApi", apiCode + " " + FreebeeManager.byteArrayToＨexString(data));
        if (apiCode == FreebeeManager.api_check_ver) {
            String tempString = FreebeeManager.byteArrayToＨexString(data);
            // Drops the first and last four hex characters, two bytes at each end. Each remaining
            // pair becomes one character by its code; for example, the pair 41 becomes the char
            // 0x41. The trimmed result is stored as watchversion.
            tempString = tempString.substring(4, tempString.length() - 4);
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < tempString.length(); i += 2) {
                stringBuilder.append((char) Integer.parseInt(tempString.substring(i, i + 2), 16));
            }
            String watchVersion = stringBuilder.toString().trim();
            Log.i("watchVersion", watchVersion);

            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            // commit writes synchronously, so the version is stored before getBattery sends the
            // next request.
            settings.edit().putString("watchversion", watchVersion.trim()).commit();

            getBattery();
        } else if (apiCode == FreebeeManager.api_set_time) {
            // Nothing in the time-setting reply is used; it only triggers the version request.
            String command = "BB02005A";
            freebeeManager.writeApi(FreebeeManager.api_check_ver, FreebeeManager.hexStringToByteArray(command));
        } else if (apiCode == FreebeeManager.api_get_battery) {
            // Stores the battery value read with byteArrayToInt over 6 and 8 under BATTERY, and
            // announces it with BatteryEvent for any subscriber.
            int battery = FreebeeManager.byteArrayToInt(data, 6, 8);

            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            settings.edit().putInt("BATTERY", battery).commit();
            EventBus.getDefault().post(new BatteryEvent());

            // Finds where step syncing resumes: the first row whose recordIsComplete is 0, or
            // today if there is none. A past date goes through getReord one day at a time, today
            // asks for the live record, and a later date ends the sync.
            setLastIncompleteDate("recordIsComplete");
            if (today.equals(recordDate)) {
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }

        } else if (apiCode == FreebeeManager.api_get_record_by_date) {
            // Dated replies are final, so the row is saved with recordIsComplete 1 and the cursor
            // moves one day forward. Example: starting two days back, two dated requests run, then
            // recordDate equals today and getReordNow is sent.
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
            // Today's record is saved as incomplete (0), so the next sync fetches it again. The
            // run cursor is then found the same way as the step cursor, using recordRunIsComplete.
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
            // Same day-by-day loop as the step records, applied to run values and
            // recordRunIsComplete.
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
            // Today's run record is saved as incomplete so the next sync fetches it again;
            // awakened sleep follows as the last data request.
            saveRunRecord(data, "0");
            getAwakenedSleepNow();  //開始抓取警醒時間資料
        } else if (apiCode == FreebeeManager.api_get_awakened) {
            Log.i("api_get_awakened", data.toString());
            // The awakened value goes to the row at recordDate. This branch is reached only after
            // the run loop stopped on today, so that row is today's. The link closes afterwards.
            saveAwakenedRecord(data, "0");
            endConnectDevice();
        } else if (apiCode == FreebeeManager.api_set_step_goal) {
            endConnectDevice();
        } else {
            endConnectDevice();
        }
    }

    /**
     * Decodes one step-record reply into spectre_record at recordDate. The row for that date is
     * updated if it exists, otherwise a full row is inserted. Each field comes from byteArrayToInt
     * over the given index pair, and any value at or above 0xFFFA is stored as 0. All numbers are
     * written as strings.
     */
    private void saveRecord(byte[] data, String isComplete) {
        int step = 0, calories = 0, sleep = 0, stepDistance = 0, stepTime = 0, awakenedsleep = 0;

        step = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (step >= 0xFFFA) step = 0;
        calories = FreebeeManager.byteArrayToInt(data, 12, 16);
        if (calories >= 0xFFFA) calories = 0;
        sleep = FreebeeManager.byteArrayToInt(data, 20, 24);
        if (sleep >= 0xFFFA) sleep = 0;
        stepDistance = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (stepDistance >= 0xFFFA) stepDistance = 0;
        stepTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (stepTime >= 0xFFFA) stepTime = 0;

        // Only dated replies (isComplete 1) read the field at 24 to 28. The stored value is sleep
        // minus that field, or the whole sleep when the field exceeds sleep; for example, sleep
        // 28800 and a field of 3600 give 25200. For today's reply it stays 0, and
        // saveAwakenedRecord overwrites it later in the same sync.
        if (isComplete.equals("1")) {
            awakenedsleep = FreebeeManager.byteArrayToInt(data, 24, 28);
            if (awakenedsleep >= 0xFFFA) awakenedsleep = 0;
            if (awakenedsleep > sleep) {
                awakenedsleep = sleep;
            } else {
                awakenedsleep = sleep - awakenedsleep;
            }
        }

        Log.i("readApi value", step + " " + calories + " " + sleep);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
        Log.i("readApi value", "select _id from spectre_record where recordDate = " + getDateTimeString(recordDate));

        ContentValues values = new ContentValues();
        // The update branch leaves run fields, the device and user ids, and the date untouched.
        // The insert branch zeroes run fields and marks runs incomplete, so the run loop picks
        // this date up.
        if (cursor.getCount() != 0) {
            Log.i("readApi value", "1");
            cursor.moveToFirst();
            String recordId = cursor.getString(0);

            values.put("recordIsComplete", isComplete);
            values.put("recordStep", step + "");
            values.put("recordStepDistance", stepDistance + "");
            values.put("recordStepTime", stepTime + "");
            values.put("recordCalories", calories + "");
            values.put("recordAwakenedSleep", awakenedsleep+"");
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

    /**
     * Reads sleep at 4 to 8 and the awakened value at 8 to 12, applying the same 0xFFFA rule to
     * both, and stores sleep minus awakened. Example: sleep 25200 and awakened 1800 store 23400.
     * An awakened value above sleep stores 0 here, whereas saveRecord keeps the whole sleep in
     * that case. On update only recordAwakenedSleep changes.
     */
    private void saveAwakenedRecord(byte[] data, String isComplete) {
        int awakened = 0,sleep=0;

        awakened = FreebeeManager.byteArrayToInt(data, 8, 12);
        sleep = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (awakened >= 0xFFFA) awakened = 0;
        if (sleep >= 0xFFFA) sleep = 0;

        //醒來的時間>睡眠總時間
        if (awakened > sleep) {
            awakened = 0;
        } else {
            awakened = sleep - awakened;
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});

        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0) {
            Log.i("saveAwakenedRecord","update");
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordAwakenedSleep", awakened + "");

            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            Log.i("saveAwakenedRecord","insert");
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
     * Same update-or-insert pattern for the run values read over 4–8, 8–12, 12–16 and 16–20, each
     * set to 0 at 0xFFFA or above. An inserted row carries zero step values and recordIsComplete
     * 0, so the step loop revisits that date.
     */
    private void saveRunRecord(byte[] data, String isComplete) {

        int runStep = 0, runTime = 0, runDistance = 0, runCalories = 0;

        runStep = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (runStep >= 0xFFFA) runStep = 0;
        runTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (runTime >= 0xFFFA) runTime = 0;
        runDistance = FreebeeManager.byteArrayToInt(data, 12, 16);
        if (runDistance >= 0xFFFA) runDistance = 0;
        runCalories = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (runCalories >= 0xFFFA) runCalories = 0;

        Log.i("readApi value run", runTime + " " + runDistance);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});

        ContentValues values = new ContentValues();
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
     * Ends every sync, finished or cut short: disconnects, dismisses the spinner and stamps
     * LastRecordTime in epoch seconds. It then clears the failure count and posts code 1, so
     * onResume redraws from the updated table and its restarted timer refreshes the last-sync
     * text.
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
        int lastRecordTime = (int) (calendarNow.getTimeInMillis() / 1000);
        settings.edit().putInt("LastRecordTime", lastRecordTime).commit();
        bluetoothFailcount = 0;
        Message msg = new Message();
        msg.what = 1;
        ringHandler.sendMessage(msg);
    }

    /**
     * Points recordDate at the date of the lowest-_id row whose given column equals '0', which is
     * where syncing of that data type resumes. With no such row it uses today's midnight. The
     * column name is concatenated, and callers pass only recordIsComplete or recordRunIsComplete.
     * An unparsable date leaves recordDate null through getDateTime.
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
     * Requests the step record for recordDate as D303, a month byte and a day byte, then 5A. On a
     * month's last day the bytes are the next month's number and day 00 instead. Example: day 31
     * of month index 0 gives bytes 02 and 00, and day 5 of month index 2 gives 03 and 05.
     * recordDate stays on the requested date.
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
        // A next day of 1 means recordDate was the last day of its month. This also covers the
        // year end, where the next month index is 0 and the month byte is 01.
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
     * Last data request of a sync; its reply goes to the api_get_awakened branch, which saves it
     * and calls endConnectDevice.
     */
    private void getAwakenedSleepNow() {

        String command = "C302005A";
        freebeeManager.writeApi(FreebeeManager.api_get_awakened, FreebeeManager.hexStringToByteArray(command));

        Log.i("ReordNowcommand", command);
    }

    /**
     * Requests today's live step record; the reply is handled as api_get_record_now.
     */
    private void getReordNow() {
        String command = "B002005A";
        freebeeManager.writeApi(FreebeeManager.api_get_record_now, FreebeeManager.hexStringToByteArray(command));

        Log.i("ReordNowcommand", command);
    }


    /**
     * Requests the run record for recordDate as D103, the month byte (Calendar month + 1) and the
     * day byte, then 5A; unlike getReord, there is no last-day-of-month case. The reply goes to
     * the api_get_run_record_by_date branch.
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
     * Requests today's run record; the reply goes to the api_get_run_record_now branch.
     */
    private void getRunReordNow() {

        String command = "B102005A";
        freebeeManager.writeApi(FreebeeManager.api_get_run_record_now, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Requests the battery level; the reply branch in readApi stores it and starts the step-record
     * loop.
     */
    private void getBattery() {
        String command = "42-01-5A";
        freebeeManager.writeApi(FreebeeManager.api_get_battery, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Parses a yyyy-MM-dd string to local midnight, matching how today is normalised so equals
     * comparisons work; returns null when parsing fails.
     */
    private Date getDateTime(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * EventBus delivers on the posting thread by default, and both posters, the swipe and the
     * refresh button, run on the UI thread. today is refreshed so the loop comparisons in readApi
     * use the current day; the sync itself starts through ringHandler code 3.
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
     * Empty marker posted after a new battery level has been saved under BATTERY.
     */
    public static class BatteryEvent {
    }

    /**
     * Timer task for the minute refresh. It only posts code 1, because it runs on the Timer thread
     * and must not touch views.
     */
    private class DataTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkHandler.sendMessage(msg);
        }
    }
}
