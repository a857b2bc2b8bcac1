/*
 * Shows the phone's own time zone next to a second time zone saved in shared preferences, with a
 * live clock for each, and writes the minute offset between them to a Bluetooth device. onCreate
 * and onResume read "TimeZoneArea" and "isTimeZoneArea" and call setTimeZoneInformation. That
 * method fills the views, computes timeMin and schedules a one-second timer that ticks through
 * clockHandler. Tapping next looks up the device MAC in SQLite, shows a spinner and asks
 * FreebeeManager for the device. Its callbacks then drive the flow: deviceReady builds and writes
 * the command, readApi ends it, and noDevice retries once; results go through loadingHandler so
 * dialogs and finish run on the main thread.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TimeZoneActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    ImageView imageViewBack;
    ImageView imageViewMenu;
    ImageView imageViewNext;
    ImageView imageViewAddNew;
    ImageView imageViewFind;
    ToggleButton timezone_switch;

    RelativeLayout relativeLayoutNoTimeZone;
    RelativeLayout relativeLayoutTimeZone;
    TextView textViewLocalTimeZone;
    TextView textViewLocalTimeZoneGMT;
    TextView textViewLocalDate;
    TextView textViewLocalTime;
    TextView textViewSecondTimeZone;
    TextView textViewSecondTimeZoneGMT;
    TextView textViewSecondDate;
    TextView textViewSecondTime;

    FreebeeManager freebeeManager;

    Boolean isTimeZoneON = false;
    String timezoneArea = "";
    Boolean isTimeZoneArea = true;
    String localTimezoneArea = "";
    /**
     * Minutes by which the second zone is ahead of the local zone, set in setTimeZoneInformation
     * and encoded by deviceReady.
     */
    int timeMin = 0;
    String deviceMac = "";
    private ProgressDialog loadingDialog;
    /**
     * Holds 0 or 1: the number of failed device searches so far in the current attempt, used by
     * loadingHandler case 3 to allow one retry.
     */
    int bluetoothFailcount = 0;
    /**
     * Created once per activity and shared by every clockTimerTask that setTimeZoneInformation
     * schedules.
     */
    Timer clockTimer;

    /**
     * Used by both the back and menu icons; leaving this way skips case 2, so a changed switch
     * state is not saved.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Used by both the add and find icons; onResume re-reads "TimeZoneArea" when this screen comes
     * back to the front.
     */
    View.OnClickListener addNewTimezoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(TimeZoneActivity.this, TimeZoneListActivity.class);
            startActivity(intent);

        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // Falls back to user id 0 when no user id has been stored.
            long userId = settings.getLong("USERID", 0);

            //connect to database
            MyDBHelper dbhelper = new MyDBHelper(TimeZoneActivity.this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();

            //get userDeviceId
            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
            cursor.moveToFirst();
            String deviceIdString = cursor.getString(0);
            long deviceId = Long.valueOf(deviceIdString);

            cursor.close();
            //get deviceMac
            cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + deviceIdString});

            cursor.moveToFirst();
            // Kept in a field so that loadingHandler case 3 can retry with the same address.
            deviceMac = cursor.getString(0);
            db.close();
            dbhelper.close();
            cursor.close();

            //turn on loading dialog
            freebeeManager = FreebeeManager.getInstance(TimeZoneActivity.this);
            Message msg = new Message();
            msg.what = 1;
            loadingHandler.sendMessage(msg);

            //connect to freebee
            freebeeManager.setCallback(TimeZoneActivity.this);
            freebeeManager.retrieveDevice(deviceMac);
        }
    };

    /**
     * Only changes the in-memory flag; it is sent as the zone byte in deviceReady and saved to
     * preferences only in case 2.
     */
    CompoundButton.OnCheckedChangeListener timezoneSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            isTimeZoneArea = b;
        }
    };

    /**
     * Message codes: 1 shows the spinner, 2 means the device answered, 3 means no device was
     * found; built on the main looper, so dialogs and finish run there.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    // Dismisses any spinner still open, so a repeated tap leaves only one dialog
                    // on screen.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    loadingDialog = new ProgressDialog(TimeZoneActivity.this);

                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);

                    // Showing a dialog for an activity that is already finishing can throw, so the
                    // dialog is only built in that case.
                    if (!isFinishing())
                        loadingDialog.show();
                    break;

                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        Log.i("case 2 ", "in loading Dialog");
                    }
                    Log.i("case 2 ", "after loading Dialog");

                    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    // commit writes synchronously, so the flag is stored before finish closes the
                    // screen.
                    settings.edit().putBoolean("isTimeZoneArea", isTimeZoneArea).commit();
                    bluetoothFailcount = 0;
                    finish();

                    break;

                case 3:
                    // The first failure increments the counter and searches again; the second
                    // dismisses the spinner, shows the alert and resets the counter, so each tap
                    // gets at most one retry.
                    if (bluetoothFailcount != 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        AlertDialog alertDialog = new AlertDialog.Builder(TimeZoneActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null)
                                .show();
                        bluetoothFailcount = 0;
                    } else {
                        bluetoothFailcount++;
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    // Both clocks use the same instant: the local one from Calendar fields in the
                    // default zone, and the second one formatted in timezoneArea.
                    Calendar c = Calendar.getInstance();
                    Date dLocal = c.getTime();
                    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an
                    // unknown stored ID shows GMT time.
                    df.setTimeZone(TimeZone.getTimeZone(timezoneArea));
                    textViewLocalTime.setText(String.format("%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
                    textViewSecondTime.setText(df.format(dLocal));
                    break;


                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(backClickListener);
        imageViewAddNew = (ImageView) findViewById(R.id.imageViewAddNew);
        imageViewAddNew.setOnClickListener(addNewTimezoneClickListener);
        imageViewFind = (ImageView) findViewById(R.id.imageViewFind);
        imageViewFind.setOnClickListener(addNewTimezoneClickListener);
        timezone_switch = (ToggleButton) findViewById(R.id.switch1);

        imageViewNext = (ImageView) findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(nextClickListener);

        relativeLayoutNoTimeZone = (RelativeLayout) findViewById(R.id.relativeLayoutNoTimeZone);
        relativeLayoutTimeZone = (RelativeLayout) findViewById(R.id.relativeLayoutTimeZone);

        textViewLocalTimeZone = (TextView) findViewById(R.id.textViewLocalTimeZone);
        textViewLocalTimeZoneGMT = (TextView) findViewById(R.id.textViewLocalTimeZoneGMT);
        textViewLocalDate = (TextView) findViewById(R.id.textViewLocalDate);
        textViewLocalTime = (TextView) findViewById(R.id.textViewLocalTime);
        textViewSecondTimeZone = (TextView) findViewById(R.id.textViewSecondTimeZone);
        textViewSecondTimeZoneGMT = (TextView) findViewById(R.id.textViewSecondTimeZoneGMT);
        textViewSecondDate = (TextView) findViewById(R.id.textViewSecondDate);
        textViewSecondTime = (TextView) findViewById(R.id.textViewSecondTime);

        TimeZone localTimeZone = TimeZone.getDefault();
        localTimezoneArea = localTimeZone.getID();
        // setTimeZoneInformation schedules onto this timer, so the timer must exist before that
        // first call below.
        clockTimer = new Timer();

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        isTimeZoneON = settings.getBoolean("isTimeZoneON",false);

        // Whether the key exists decides which of the two layouts is visible.
        if (settings.contains("TimeZoneArea")) {
            relativeLayoutTimeZone.setVisibility(View.VISIBLE);
            relativeLayoutNoTimeZone.setVisibility(View.INVISIBLE);

            timezoneArea = settings.getString("TimeZoneArea", "");
            isTimeZoneArea = settings.getBoolean("isTimeZoneArea",true);
            setTimeZoneInformation();
        } else {
            relativeLayoutTimeZone.setVisibility(View.INVISIBLE);
            relativeLayoutNoTimeZone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeats the onCreate load, so a zone picked while this screen was hidden shows on
        // return.
        TimeZone localTimeZone = TimeZone.getDefault();
        localTimezoneArea = localTimeZone.getID();
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        if (settings.contains("TimeZoneArea")) {
            relativeLayoutTimeZone.setVisibility(View.VISIBLE);
            relativeLayoutNoTimeZone.setVisibility(View.INVISIBLE);

            timezoneArea = settings.getString("TimeZoneArea", "");
            isTimeZoneArea = settings.getBoolean("isTimeZoneArea",true);
            setTimeZoneInformation();
        } else {
            relativeLayoutTimeZone.setVisibility(View.INVISIBLE);
            relativeLayoutNoTimeZone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels every scheduled clockTimerTask, so no tick posts to clockHandler after the
        // activity is gone.
        clockTimer.cancel();
        super.onDestroy();
    }

    /**
     * Each call adds one more repeating task to clockTimer; onCreate followed by onResume calls it
     * twice.
     */
    void setTimeZoneInformation(){
        textViewLocalTimeZone.setText(localTimezoneArea);
        textViewSecondTimeZone.setText(timezoneArea);

        TimeZone timeZoneLocal = TimeZone.getTimeZone(localTimezoneArea);
        TimeZone timeZoneSecond = TimeZone.getTimeZone(timezoneArea);
        boolean isDSTLocal = timeZoneLocal.inDaylightTime(new Date());
        boolean isDSTSecond = timeZoneSecond.inDaylightTime(new Date());

        // The hours part is truncated toward zero, and the minutes are the remainder. For example,
        // +5:30 gives 19,800,000 ms, so 5 hours and 330-300=30 minutes; -3:30 gives -3 hours and
        // -30 minutes, which abs turns into 30.
        long hoursLocal = TimeUnit.MILLISECONDS.toHours(timeZoneLocal.getRawOffset());
        long minutesLocal = TimeUnit.MILLISECONDS.toMinutes(timeZoneLocal.getRawOffset()) -
                TimeUnit.HOURS.toMinutes(hoursLocal);
        minutesLocal = Math.abs(minutesLocal);

        long hoursSecond = TimeUnit.MILLISECONDS.toHours(timeZoneSecond.getRawOffset());
        long minutesSecond = TimeUnit.MILLISECONDS.toMinutes(timeZoneSecond.getRawOffset()) -
                TimeUnit.HOURS.toMinutes(hoursSecond);
        minutesSecond = Math.abs(minutesSecond);

        // Daylight time is judged for the current instant and adds one hour to the hours part
        // only. For example, a raw offset of -5 shows as -4 in summer.
        if(isDSTLocal)
            hoursLocal+=1;
        if(isDSTSecond)
            hoursSecond+=1;

        // A plus sign is added only for non-negative hours; negative hours keep their own minus
        // sign, so -3 and 30 give "GMT -3:30", while 5 and 30 give "GMT +05:30".
        if(hoursLocal>=0)
        textViewLocalTimeZoneGMT.setText(String.format("GMT +%02d:%02d",hoursLocal,minutesLocal));
        else
            textViewLocalTimeZoneGMT.setText(String.format("GMT %02d:%02d",hoursLocal,minutesLocal));

        if(hoursSecond>=0)
            textViewSecondTimeZoneGMT.setText(String.format("GMT +%02d:%02d",hoursSecond,minutesSecond));
        else
            textViewSecondTimeZoneGMT.setText(String.format("GMT %02d:%02d",hoursSecond,minutesSecond));

        Calendar cLocal = Calendar.getInstance();
        Date dLocal = cLocal.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        // The same instant is formatted in the second zone, so the two dates can differ near
        // midnight.
        df.setTimeZone(TimeZone.getTimeZone(timezoneArea));

        textViewLocalDate.setText(getDateTimeString2(dLocal));
        textViewSecondDate.setText(df.format(dLocal));

        clockTimer.schedule(new clockTimerTask(), 0, 1000);

        int tempLocal;
        int tempSecond;

        // Rebuilds the signed total in minutes: when the hours are negative the minute part is
        // subtracted, so -3:30 gives -180-30 = -210.
        if(hoursLocal<0)
            tempLocal =(int)hoursLocal*60-(int)minutesLocal;
        else
            tempLocal =(int)hoursLocal*60+(int)minutesLocal;

        if(hoursSecond<0)
            tempSecond =(int)hoursSecond*60-(int)minutesSecond;
        else
            tempSecond =(int)hoursSecond*60+(int)minutesSecond;

        // Shows the stored value first and then attaches the listener, so later taps update
        // isTimeZoneArea.
        timezone_switch.setChecked(isTimeZoneArea);

        timezone_switch.setOnCheckedChangeListener(timezoneSwitchClickListener);

        // For example, local +05:30 (330) and second -03:30 (-210) give -540.
        timeMin = tempSecond-tempLocal;
        Log.i("timeMin",timeMin+"");
    }

    private String getDateTimeString(java.util.Date date) {
        // Formats the date with a 12-hour clock in the default zone and locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    private String getDateTimeString2(java.util.Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {

        // For example, timeMin -540 becomes 32768+540 = 33308, which is 0x821c.
        int time = timeMin;

        // negative offsets are sent as 0x8000 plus the absolute minutes
        if(time<0){
            time = 32768;
            time +=Math.abs(timeMin);

        }
        // The switch state becomes the zone byte: 01 when on, 00 when off.
        int zone =isTimeZoneArea ? 0x01: 0x00;

        String commandValue =
                String.format("%02x",zone)+String.format("%04x",time);

        // 0x3a is 0x33+0x06+0x01, the fixed header bytes, so sum is the low byte of the sum of
        // every byte before it. For example, 0x3a+0x01+0x82+0x1c = 217 gives d9 and the command
        // "33060101821cd95A".
        int sum = 0x3a+zone+(time/256)+((time)%256);

        sum %=256;

        String sumValue = String.format("%02x",sum);

        String command = "3306"
                + "01"
                + commandValue
                + sumValue
                + "5A";

        Log.i("timezone Command", command);
        // The device's reply arrives through readApi, which closes the flow.
        freebeeManager.writeApi(
                FreebeeManager.api_set_second_timezone,
                FreebeeManager.hexStringToByteArray(command));
    }

    @Override
    public void noDevice() {
        // Posted to loadingHandler so the retry or the alert runs on the main thread.
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        // Any reply ends the flow as a success, whatever apiCode or data hold: disconnect, log,
        // then post code 2.
        if(freebeeManager!=null)
            freebeeManager.disconnectDevice();
        Log.i("readApi", FreebeeManager.byteArrayToＨexString(data));
        Message msg = new Message();
        msg.what = 2;
        loadingHandler.sendMessage(msg);
    }

    /**
     * run executes on the Timer's own thread, so it only posts a message; clockHandler updates the
     * views on the main thread.
     */
    class clockTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            clockHandler.sendMessage(msg);
        }
    }
}
