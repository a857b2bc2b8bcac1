/*
 * Shows the single daily alarm kept in the "SPECTRE" shared preferences as one list row. The row
 * holds the time, a repeat icon, the chosen weekdays and a countdown, and the activity pushes
 * on/off changes to a Bluetooth device. Flipping the row's switch records the wanted state and
 * looks up the current user's device MAC in the local SQLite tables. It then shows a spinner and
 * asks FreebeeManager to reach the device. FreebeeManager calls back: deviceReady writes the alarm
 * command, readApi ends the exchange, and noDevice retries once before showing an alert. Each
 * callback posts a numbered message to loadingHandler, which owns the dialog, saves the "alarm"
 * flag only after a reply, and rebuilds the list through onResume.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DailyAlarmActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    RelativeLayout relativeLayoutNoAlarm;
    RelativeLayout relativeLayoutAlarm;
    ListView listViewAlarm;
    ImageView imageViewAddAlarm;
    ImageView imageViewAddNew;
    ImageView imageViewBack;
    ImageView imageViewMenu;
    ListAdapter mListAdapter;
    /**
     * Number of alarm entries found in preferences. It is 0 or 1, because only the presence of the
     * "alarm" key is counted. onResume resets it before each recount.
     */
    int alarmSettingCount = 0;
    FreebeeManager freebeeManager;
    /**
     * MAC address read from the database in setAlarm. It is kept so the retry in loadingHandler
     * case 3 can ask for the same device again.
     */
    String deviceMac = "";
    ToggleButton control_alarm_switch;
    private ProgressDialog loadingDialog;

    /**
     * Counts failed device lookups in the current attempt. At 0, a noDevice callback triggers one
     * retry. At 1, the user gets an alert. Both a success and the alert reset it to 0.
     */
    int bluetoothFailcount = 0;
    /**
     * Switch state the user asked for. deviceReady encodes it into the command, and it is written
     * to the "alarm" preference only after the device answers. Until then the stored value still
     * holds the previous state.
     */
    boolean targetAlarm = false;
    /**
     * Opens NewAlarmActivity with the extra "Alarm" = "New". Both the add button and the time text
     * in the list row use this listener.
     */
    View.OnClickListener addNewAlarmClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("Alarm", "New");
            Intent intent = new Intent(DailyAlarmActivity.this, NewAlarmActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };
    View.OnClickListener backClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Fires on every change of the row's switch, whether the user tapped it or setChecked was
     * called in code. Each change starts a full Bluetooth round trip through setAlarm.
     */
    CompoundButton.OnCheckedChangeListener alarmSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            targetAlarm = b;
            setAlarm();
        }
    };

    /**
     * Created on the main thread with no explicit Looper, so each message from the FreebeeManager
     * callbacks runs on the UI thread. This lets it touch dialogs and views. Message codes: 1
     * shows the spinner, 2 marks success, 3 marks a failed device lookup.
     */
    private Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Any spinner left from an earlier attempt is dismissed first, so only one dialog
                // is ever referenced. show() is skipped while the activity is finishing, to avoid
                // showing a dialog on a window that is going away.
                case 1://initial loading
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    loadingDialog = new ProgressDialog(DailyAlarmActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    if (!isFinishing())
                        loadingDialog.show();
                    break;
                case 2://cancel progress bar
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        Log.i("case 2 ", "in loading Dialog");
                    }
                    // The device answered, so the wanted state becomes the stored state. commit()
                    // writes synchronously. Calling onResume directly then rebuilds the adapter,
                    // so the row reflects the new flag.
                    Log.i("case 2 ", "after loading Dialog");
                    SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                    settings.edit().putBoolean("alarm", targetAlarm).commit();
                    bluetoothFailcount = 0;
                    onResume();
                    break;
                case 3:
                    // First failure: retry the lookup once with the same MAC, keeping the spinner
                    // up. Second failure: drop the spinner, show an alert and refresh the row.
                    // Nothing is written to preferences, so the row shows the old stored state
                    // again.
                    if (bluetoothFailcount == 0) {
                        bluetoothFailcount++;
                        freebeeManager.retrieveDevice(deviceMac);
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        new AlertDialog.Builder(DailyAlarmActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null).show();
                        onResume();
                        bluetoothFailcount = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_alarm_des);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        // The menu icon uses the same listener as back, so it also closes the activity.
        imageViewMenu.setOnClickListener(backClickListener);
        relativeLayoutNoAlarm = (RelativeLayout) findViewById(R.id.relativeLayoutNoAlarm);
        relativeLayoutAlarm = (RelativeLayout) findViewById(R.id.relativeLayoutAlarm);
        listViewAlarm = (ListView) findViewById(R.id.listViewAlarm);
        imageViewAddAlarm = (ImageView) findViewById(R.id.imageViewAddAlarm);
        imageViewAddNew = (ImageView) findViewById(R.id.imageViewAddNew);
        imageViewAddNew.setOnClickListener(addNewAlarmClickListener);
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        ArrayList<String> arrayList = new ArrayList<String>();
        // Only the presence of the key matters here, not its true or false value. Once any on/off
        // state has been stored, the alarm row appears and the add icon is hidden.
        if (settings.contains("alarm")) {
            alarmSettingCount++;
            arrayList.add("alarm");
            imageViewAddAlarm.setVisibility(View.INVISIBLE);
        }
        if (alarmSettingCount > 0) {
            mListAdapter = new ListAdapter(this, arrayList);
            listViewAlarm.setAdapter(mListAdapter);
            Log.i("alarmSettingCount1",""+alarmSettingCount);
            relativeLayoutNoAlarm.setVisibility(View.INVISIBLE);
            relativeLayoutAlarm.setVisibility(View.VISIBLE);
        } else {
            Log.i("alarmSettingCount2",""+alarmSettingCount);
            relativeLayoutNoAlarm.setVisibility(View.VISIBLE);
            relativeLayoutAlarm.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        // The counter is reset because onResume also runs after onCreate, after returning from
        // NewAlarmActivity, and when loadingHandler calls it directly. Without the reset, the
        // counter would keep growing.
        alarmSettingCount = 0;
        ArrayList<String> arrayList = new ArrayList<String>();
        if (settings.contains("alarm")) {
            alarmSettingCount++;
            imageViewAddAlarm.setVisibility(View.INVISIBLE);
            arrayList.add("alarm");
        }
        if (alarmSettingCount > 0) {
            mListAdapter = new ListAdapter(this, arrayList);
            listViewAlarm.setAdapter(mListAdapter);
            relativeLayoutNoAlarm.setVisibility(View.INVISIBLE);
            relativeLayoutAlarm.setVisibility(View.VISIBLE);
        } else {
            relativeLayoutNoAlarm.setVisibility(View.VISIBLE);
            relativeLayoutAlarm.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Resolves the device MAC in two queries: the user id stored under "USERID" (default 0)
     * selects that user's userDeviceId, and that id selects deviceMac from spectre_device. Each
     * query needs a matching row: on an empty cursor, getString after moveToFirst throws.
     */
    private void setAlarm() {
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        long userId = settings.getLong("USERID", 0);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        String userDeviceId = "";
        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
        cursor.moveToFirst();
        userDeviceId = cursor.getString(0);
        // Long.valueOf throws NumberFormatException if the stored userDeviceId is not numeric.
        // This stops setAlarm before any Bluetooth work begins.
        long deviceId = Long.valueOf(userDeviceId);
        cursor.close();
        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + userDeviceId});
        cursor.moveToFirst();
        deviceMac = cursor.getString(0);
        db.close();
        dbhelper.close();
        cursor.close();
        freebeeManager = FreebeeManager.getInstance(this);
        // The spinner message is queued before the device request. The callback is registered
        // before retrieveDevice, so deviceReady or noDevice reach this activity and not an earlier
        // listener.
        Message msg = new Message();
        msg.what = 1;
        loadingHandler.sendMessage(msg);
        freebeeManager.setCallback(this);
        freebeeManager.retrieveDevice(deviceMac);
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * Called when the device connection is ready. It builds the alarm packet from the saved time
     * and weekday flags plus targetAlarm, then sends it. The default time is 09:00 when no hour or
     * minute has been saved.
     */
    @Override
    public void deviceReady() {
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        boolean alarm = settings.getBoolean("alarm", false);
        int hour = settings.getInt("hour", 9);
        int min = settings.getInt("min", 0);
        boolean isMon = settings.getBoolean("isMon", false);
        boolean isTue = settings.getBoolean("isTue", false);
        boolean isWed = settings.getBoolean("isWed", false);
        boolean isThu = settings.getBoolean("isThu", false);
        boolean isFri = settings.getBoolean("isFri", false);
        boolean isSat = settings.getBoolean("isSat", false);
        boolean isSun = settings.getBoolean("isSun", false);
        boolean isRepeat = settings.getBoolean("isRepeat", false);
        int check = 0;
        // One bit per flag: repeat = 1, Monday = 2, Tuesday = 4, Wednesday = 8, Thursday = 16,
        // Friday = 32, Saturday = 64, Sunday = 128. Example: repeat on Monday and Friday gives 1 +
        // 2 + 32 = 35. When the switch is being turned off, every bit stays 0 and only the time is
        // sent.
        if (targetAlarm) {
            if (isRepeat)
                check = check + 1;
            if (isMon)
                check = check + 2;
            if (isTue)
                check = check + 4;
            if (isWed)
                check = check + 8;
            if (isThu)
                check = check + 16;
            if (isFri)
                check = check + 32;
            if (isSat)
                check = check + 64;
            if (isSun)
                check = check + 128;
        }
        // Packet layout: "69" "05", then the flag byte, hour, minute, a checksum byte and "5A",
        // each written as two hex digits. 110 equals 0x69 + 0x05, so the checksum is the low byte
        // of the sum of all bytes before it. Example: 07:30 with flags 35 gives "6905" "23" "07"
        // "1e" "b6" "5A". The checksum is (110 + 35 + 7 + 30) % 256 = 182 = 0xb6.
        String command = "6905" + String.format("%02x", check) +
                String.format("%02x", hour) +
                String.format("%02x", min) +
                String.format("%02x", (110 + check + hour + min) % 256) + "5A";

        freebeeManager.writeApi(freebeeManager.api_set_alarm, freebeeManager.hexStringToByteArray(command));
    }

    /**
     * Only forwarded to loadingHandler, so the retry and the alert happen on the UI thread.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    /**
     * Any reply counts as success, whatever the apiCode or data. The link is dropped first, then
     * message 2 saves the state and hides the spinner.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        if (freebeeManager != null)
            freebeeManager.disconnectDevice();
        Log.i("NotificationListAdapter", "readApi");
        Message msg = new Message();
        msg.what = 2;
        loadingHandler.sendMessage(msg);
    }

    /**
     * The first back press shows a hint and arms exit for 3 seconds. A second press within that
     * window sends the whole task to the background instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    private boolean exit = false;

    /**
     * Adapter for the alarm list, which holds the single "alarm" entry at most. The stored strings
     * themselves are never read: each row is built entirely from preferences.
     */
    public class ListAdapter extends BaseAdapter {
        ArrayList mItemList;
        private LayoutInflater mLayInf;

        public ListAdapter(Context context, ArrayList itemList) {
            mLayInf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = itemList;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the stored string.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, so listeners and views are never shared between
            // rows. Only position 0 is filled in.
            View v = mLayInf.inflate(R.layout.list_view_alarm, parent, false);
            if (position == 0) {
                SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                boolean alarm = settings.getBoolean("alarm", false);
                int hour = settings.getInt("hour", 9);
                int min = settings.getInt("min", 0);
                boolean isMon = settings.getBoolean("isMon", false);
                boolean isTue = settings.getBoolean("isTue", false);
                boolean isWed = settings.getBoolean("isWed", false);
                boolean isThu = settings.getBoolean("isThu", false);
                boolean isFri = settings.getBoolean("isFri", false);
                boolean isSat = settings.getBoolean("isSat", false);
                boolean isSun = settings.getBoolean("isSun", false);
                boolean isRepeat = settings.getBoolean("isRepeat", false);
                TextView textViewAlarmTime = (TextView) v.findViewById(R.id.textViewAlarmTime);
                textViewAlarmTime.setText(String.format("%02d", hour) + ":" + String.format("%02d", min));
                textViewAlarmTime.setOnClickListener(addNewAlarmClickListener);
                ImageView imageViewRepeat = (ImageView) v.findViewById(R.id.imageViewRepeat);
                if(isRepeat){
                    imageViewRepeat.setVisibility(View.VISIBLE);
                }else{
                    imageViewRepeat.setVisibility(View.INVISIBLE);
                }
                ToggleButton switchAlarm = (ToggleButton) v.findViewById(R.id.switchAlarm);
                control_alarm_switch = (ToggleButton) v.findViewById(R.id.switchAlarm);
                // The saved state is applied before the listener is attached, so filling in the
                // row does not start a Bluetooth write. Later setChecked(false) calls in this
                // method do fire the listener.
                switchAlarm.setChecked(alarm);
                switchAlarm.setOnCheckedChangeListener(alarmSwitchClickListener);
                TextView textViewCountDown = (TextView) v.findViewById(R.id.textViewCountDown);
                TextView textViewAlarmDays = (TextView) v.findViewById(R.id.textViewAlarmDays);
                // Reference time for one-shot alarms, read with a default of 0 when it was never
                // stored.
                long alarmRecordTime = settings.getLong("alarmRecord", 0);
                Calendar calendarNow = Calendar.getInstance();
                boolean isFirstSunday = ( calendarNow.getFirstDayOfWeek() == Calendar.SUNDAY );
                Log.i("isFirstSunday", ""+isFirstSunday);
                isFirstSunday = true;
                // Indexed Monday = 1 to Sunday = 7, matching the mapped day numbers below. Slot 0
                // stays false.
                boolean[] weekDayBoolean = new boolean[8];
                weekDayBoolean[0] = false;
                weekDayBoolean[1] = isMon;
                weekDayBoolean[2] = isTue;
                weekDayBoolean[3] = isWed;
                weekDayBoolean[4] = isThu;
                weekDayBoolean[5] = isFri;
                weekDayBoolean[6] = isSat;
                weekDayBoolean[7] = isSun;
                // Starts from today at the alarm hour and minute, keeping the current seconds and
                // milliseconds. It moves forward by days until it is no longer before now.
                // Example: at 10:00, an alarm set for 09:00 starts tomorrow at 09:00.
                Calendar calendarAlarm = Calendar.getInstance();
                calendarAlarm.set(Calendar.HOUR_OF_DAY, hour);
                calendarAlarm.set(Calendar.MINUTE, min);
                while(calendarAlarm.before(calendarNow)){
                    calendarAlarm.add(Calendar.DATE, 1);
                }
                boolean check = true;
                // The loop checks at most seven consecutive days: countForAlarm goes from 1 and
                // stops at 8. If the seventh day still doesn't match, notFound is set, which
                // happens only when no weekday flag is true.
                int countForAlarm = 1;
                boolean notFound = false;
                if (isFirstSunday) {
                    while (check) {
                        // map Calendar's Sunday-based day of week to Monday = 1 .. Sunday = 7
                        int weekDay = calendarAlarm.get(Calendar.DAY_OF_WEEK);
                        if (--weekDay == 0)
                            weekDay = 7;
                        if (weekDayBoolean[weekDay]) {
                            check = false;
                        } else {
                            calendarAlarm.add(Calendar.DATE, 1);
                        }
                        countForAlarm++;
                        if (countForAlarm == 8){
                            if(check)
                                notFound = true;
                            check = false;
                        }
                    }
                } else {
                    while (check) {
                        int weekDay = calendarAlarm.get(Calendar.DAY_OF_WEEK);
                        if (weekDayBoolean[weekDay]) {
                            check = false;
                        } else {
                            calendarAlarm.add(Calendar.DATE, 1);
                        }
                        countForAlarm++;
                        if (countForAlarm == 8) {
                            if(check)
                                notFound = true;
                            check = false;
                        }
                    }
                }
                if(isRepeat){
                    if(notFound){
                        if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                            textViewCountDown.setText("00 Min 00 Sek");
                        }else{
                            textViewCountDown.setText("00 m 00 s");
                        }
                        Log.i("DA","1");
                    }else {

                        // Both times are in whole seconds. The difference is the countdown to the
                        // next selected weekday at the alarm time. It is always non-negative,
                        // because calendarAlarm was moved to or past now.
                        long timeNow = calendarNow.getTimeInMillis() / 1000;
                        long timeAlarm = calendarAlarm.getTimeInMillis() / 1000;

                        int countDown = (int) (timeAlarm - timeNow);

                        // More than one hour shows hours and minutes. Example: 5430 s gives 5430 /
                        // 3600 = 1 and (5430 / 60) % 60 = 30, so "01 h 30 m". Exactly 3600 s falls
                        // to the other branch and shows "60 m 00 s". German locales get
                        // "Std/Min/Sek" labels.
                        if (countDown > 3600) {
                            if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                                textViewCountDown.setText(String.format("%02d", (countDown / 3600))
                                        + " Std " + String.format("%02d", (countDown / 60) % 60) + " Min");
                            }else {
                                textViewCountDown.setText(String.format("%02d", (countDown / 3600))
                                        + " h " + String.format("%02d", (countDown / 60) % 60) + " m");
                            }
                        } else {

                            if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                textViewCountDown.setText(String.format("%02d", (countDown / 60))
                                        + " Min " + String.format("%02d", (countDown % 60)) + " Sek");
                            }else{
                                textViewCountDown.setText(String.format("%02d", (countDown / 60))
                                        + " m " + String.format("%02d", (countDown % 60)) + " s");
                            }
                        }
                        Log.i("DA","2");
                    }
                }else{
                    if(notFound){
                        if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                            textViewCountDown.setText("00 Min 00 Sek");
                        }else{
                            textViewCountDown.setText("00m00s");
                        }
                        Log.i("DA","3");
                    }else {

                        long timeNow = calendarNow.getTimeInMillis() / 1000;
                        long timeAlarm = calendarAlarm.getTimeInMillis() / 1000;

                        int countDown = (int) (timeAlarm - timeNow);
                        // This is a one-shot alarm: it counts as expired when the next occurrence
                        // lies more than 604800 s (7 × 24 × 3600, one week) after the stored
                        // record. If "alarmRecord" was never saved, the record is 0 and the
                        // difference is far beyond a week, so the row shows zero.
                        int countDownFromRecord = (int) (timeAlarm - alarmRecordTime);
                        if(countDownFromRecord > 604800){
                            if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                                textViewCountDown.setText("00 Min 00 Sek");
                            }else {
                                textViewCountDown.setText("00 m 00 s");
                            }
                            // The switch listener is already attached, so this uncheck runs
                            // setAlarm and sends an off packet if the switch was on.
                            switchAlarm.setChecked(false);
                            Log.i("DA","4");
                        }else{
                            if (countDown > 3600) {
                                Log.i("DA","5");
                                if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                    textViewCountDown.setText(String.format("%02d", (countDown / 3600))
                                            + " Std " + String.format("%02d", (countDown / 60) % 60) + " Min");
                                }
                                else
                                    textViewCountDown.setText(String.format("%02d", (countDown / 3600))
                                            + " h "+ String.format("%02d", (countDown / 60) % 60) + " m");
                            } else {
                                Log.i("DA", "6");
                                if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                    textViewCountDown.setText(String.format("%02d", (countDown / 60))
                                            + " Min " + String.format("%02d", (countDown % 60)) + " Sek");
                                }else{
                                    textViewCountDown.setText(String.format("%02d", (countDown / 60))
                                            + " m " + String.format("%02d", (countDown % 60)) + " s");
                                }
                            }
                        }
                    }
                }

                // With no weekday selected, the countdown is zeroed and the switch is forced off,
                // which again fires the listener. This runs after the countdown branches and
                // overrides their text.
                if (!isSun && !isMon && !isTue && !isWed && !isThu && !isFri && !isSat) {
                    textViewAlarmDays.setText("");
                    if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCountDown.setText("00 Min 00 Sek");
                    }else{
                        textViewCountDown.setText("00 m 00 s");
                    }
                    switchAlarm.setChecked(false);
                    Log.i("DA", "7");
                } else {
                    Resources tmpRes = getResources();
                    String tmpString = "";
                    int count = 0;
                    boolean frontDay = false;
                    // Days are listed from Sunday to Saturday, comma-separated with no spaces.
                    // Example: Sunday and Wednesday give the sunday and wednesday strings joined
                    // by ",".
                    if (isSun) {
                        tmpString += tmpRes.getString(R.string.sunday);
                        count++;
                        frontDay = true;
                    }

                    if (isMon) {
                        if (frontDay)
                            tmpString += ",";
                        tmpString += tmpRes.getString(R.string.monday);
                        count++;
                        frontDay = true;
                    }

                    if (isTue) {
                        if (frontDay)
                            tmpString += ",";
                        frontDay = true;
                        tmpString += tmpRes.getString(R.string.tuesday);
                        count++;
                    }

                    if (isWed) {
                        if (frontDay)
                            tmpString += ",";
                        frontDay = true;
                        tmpString += tmpRes.getString(R.string.wednesday);
                        count++;
                    }

                    if (isThu) {
                        if (frontDay)
                            tmpString += ",";
                        frontDay = true;
                        tmpString += tmpRes.getString(R.string.thursday);
                        count++;
                    }

                    if (isFri) {
                        if (frontDay)
                            tmpString += ",";
                        frontDay = true;
                        tmpString += tmpRes.getString(R.string.friday);
                        count++;
                    }

                    if (isSat) {
                        if (frontDay)
                            tmpString += ",";
                        tmpString += tmpRes.getString(R.string.saturday);
                        count++;
                    }
                    // When all seven days are selected, the list is replaced by the single
                    // everyday string.
                    if (count == 7) {
                        tmpString = "";
                        tmpString += tmpRes.getString(R.string.everyday);
                    }
                    textViewAlarmDays.setText(tmpString);
                }

                // A stored off state always shows a zero countdown, overriding any value computed
                // above.
                if (!alarm) {
                    if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCountDown.setText("00 Min 00 Sek");
                    } else{
                        textViewCountDown.setText("00 m 00 s");
                    }
                }
            }
            return v;
        }
    }

}
