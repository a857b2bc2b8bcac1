/*
 * Keeps a registered BLE device connected and turns its button presses into actions. Start-up sets
 * the FreebeeManager2 callback and an alarm-stream ringtone. It also starts a 30-second handler
 * loop that re-toggles the notification listener and restarts two companion services, a 10-second
 * connection check, and a thread that draws a random number every two minutes. When the product is
 * "Impulse", the user is registered and the stored MAC is not connected, a scan thread starts a
 * scan and a 2-second timer. That timer stops the scan and hands the found devices to scanHandler,
 * which retrieves the device whose address matches. readApi then acts on "CA" packets according to
 * commandMode.
 */
package com.lanralio.apps.spectre.services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lanralio.apps.spectre.managers.FreebeeManager2;
import com.lanralio.apps.spectre.newactivities2.PhotoFromServiceActivity;
import com.lanralio.apps.spectre.newactivities2.musicplayer.NowplayingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BLEService extends Service implements FreebeeManager2.FreebeeManagerCallback {
    public static boolean isStart = false;

    /**
     * Created when the service is constructed, so posted runnables run on that thread's looper.
     */
    private Handler handler = new Handler();
    private Handler handlerSound = new Handler();
    Thread scanT;
    Thread randT;
    Timer checkConnectTimer;
    Timer scanTimer;
    String deviceMac = "";
    /**
     * Filled by getDevice during a scan, cleared when a scan starts, and read by scanHandler after
     * the scan stops.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();
    /**
     * Values for commandMode; the default 0 matches none, so button packets then trigger nothing.
     */
    public static int PICTURE = 1;
    public static int FINDDEVICE = 2;
    public static int MUSIC = 3;
    public static int commandMode = 0;
    /**
     * Static so the static disconnect and isBleServiceConnect can reach it; it stays null until
     * onStart runs with Bluetooth on or the connection check creates it.
     */
    static FreebeeManager2 freebeeManager;
    static Ringtone ringtone;
    public static boolean camera_front = false;
    public static boolean music_open = false;
    /**
     * Redrawn in 0..9999 by the random thread every two minutes.
     */
    static int randomCount = 0;
    public static String product = "";


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Posted by sound to end playback after 20 s.
     */
    private Runnable stopSound = new Runnable() {
        public void run() {
            if(ringtone.isPlaying()) {
                ringtone.stop();
            }
        }
    };


    /**
     * Re-posts itself every 30 s until onDestroy removes it, so the listener toggle and the
     * companion-service checks repeat for the service's lifetime.
     */
    private Runnable showTime = new Runnable() {
        public void run() {
            Log.i("time:", new java.util.Date().toString());
            toggleNotificationListenerService();
            handler.postDelayed(this, 30000);

            if (!isMyServiceRunning(BLEBackupService.class)) {
                Log.i("BLEService:", "start BLEBackupService");
                Intent intentBLEService = new Intent(BLEService.this,
                        BLEBackupService.class);
                startService(intentBLEService);
            }

            if (!isMyServiceRunning(NotificationMonitorService.class)) {
                Intent intentBLEService = new Intent(BLEService.this,
                        NotificationMonitorService.class);
                startService(intentBLEService);
            }
        }
    };

    /**
     * Called by the base onStartCommand, so all of this setup runs again on every start command.
     */
    public void onStart(Intent intent, int startId) {
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter.isEnabled()){

            freebeeManager = FreebeeManager2.getInstance(BLEService.this);
            freebeeManager.setCallback(BLEService.this);
        }

        // Falls back from the default ringtone to the notification sound and then to the alarm
        // sound when no default is set.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (notification == null) {
            notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification == null) {
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        ringtone.setStreamType(AudioManager.STREAM_ALARM);

        product = settings.getString("Product", "Basic");
        commandMode = settings.getInt("commandMode",0);

        handler.postDelayed(showTime, 30000);
        isStart = true;


        // The timer thread only posts a message, so each check runs on checkConnectHandler's
        // thread; the first runs after 10 s, then every 10 s.
        checkConnectTimer = new Timer();
        checkConnectTimer.schedule(new DataTask(), 10000, 10000);

        randT = new Thread(new randomThread());
        randT.start();


        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SERVICE_WHEN_BOOT", "XxxxService onCreate() is invoked");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_STICKY ;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(showTime);
        isStart = false;
        checkConnectTimer.cancel();
        checkConnectHandler.removeMessages(1);
        randT.interrupt();
        super.onDestroy();
    }

    /**
     * Stops any current sound, builds a fresh ringtone and plays it for up to 20 s; removing the
     * pending stop first restarts the window, so presses at 0 s and 15 s end playback at 35 s.
     */
    void sound(){
        if(ringtone.isPlaying()) {
            ringtone.stop();
        }

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (notification == null) {
            notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification == null) {
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        ringtone.setStreamType(AudioManager.STREAM_ALARM);
        ringtone.play();
        handlerSound.removeCallbacks(stopSound);
        handlerSound.postDelayed(stopSound, 20000);
    }

    public static void disconnect(){
        if (freebeeManager.isConnect2()){
            freebeeManager.disconnectDevice();
        }
    }


    // Disables and re-enables the listener component so the system binds it again
    private void toggleNotificationListenerService() {
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(this, NotificationMonitorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(this,	NotificationMonitorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Matches the fully qualified class name against every service that ActivityManager reports as
     * running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops any existing connection before scanning, so results come only from this scan.
     */
    void startScan() {
        listRowArray.clear();
        freebeeManager = FreebeeManager2.getInstance(BLEService.this);
        freebeeManager.setCallback(BLEService.this);
        if (freebeeManager.isConnect()){
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanImp();



    }

    /**
     * Runs on scanTimer's thread; cancelling there makes this its last run, and the message moves
     * result handling to scanHandler.
     */
    void stopScan() {
        freebeeManager.stopScanImp();

        scanTimer.cancel();

        Message msg = new Message();
        msg.what = 1;
        scanHandler.sendMessage(msg);


    }


    class ScanTimerTask extends TimerTask {
        @Override
        public void run() {
            stopScan();
        }
    }

    /**
     * Needs freebeeManager to be set first.
     */
    public static boolean isBleServiceConnect(){
        return freebeeManager.isConnect2();
    }
    

    /**
     * Every reported device is appended, so repeated reports of one device are allowed.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
        listRowArray.add(device);
    }

    @Override
    public void deviceReady() {

        Log.i("RRRRRRRR", "RRR");

    }

    /**
     * A missing device starts a new scan cycle on a new thread.
     */
    @Override
    public void noDevice() {

        scanT = new Thread(new scanThread());
        scanT.start();
    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        // The packet is handled as a hex string: chars 0-2 are the first byte and chars 6-8 the
        // fourth, so bytes CA 01 02 03 give "CA010203", type "CA" and count "03"; a packet shorter
        // than four bytes makes substring throw.
        Log.i("readApi from service", FreebeeManager2.byteArrayToＨexString(data));

        String readString = FreebeeManager2.byteArrayToＨexString(data);
        String readCommandType = readString.substring(0,2);
        Log.i("readCommandType ", readCommandType );
        if (readCommandType.equals("CA")) {
            String commandCount = readString.substring(6, 8);
            Log.i("commandCount ", commandCount);
            // Ring mode plays the alarm sound on every press.
            if (commandMode == FINDDEVICE){
                sound();
            } else if (commandMode == PICTURE){
                KeyguardManager km = (KeyguardManager) getSystemService(this
                        .KEYGUARD_SERVICE);
                boolean isScreenLock = km.inKeyguardRestrictedInputMode();
                Log.i("isScreenLock ", isScreenLock + "");

                // Picture mode does nothing while the keyguard is up.
                if (!isScreenLock) {
                    // When camera_front is set, the press is passed on through the "PressButton"
                    // preference instead of launching a new activity.
                    if (camera_front) {
                        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                        settings.edit().putBoolean("PressButton", true).commit();
                    }
                    else {
                        Intent dialogIntent = new Intent(this, PhotoFromServiceActivity.class);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                    }
                }
            }else if (commandMode == MUSIC){
                KeyguardManager km = (KeyguardManager) getSystemService(this
                        .KEYGUARD_SERVICE);
                boolean isScreenLock = km.inKeyguardRestrictedInputMode();
                Log.i("isScreenLock ", isScreenLock + "");
                // Music mode starts the player only when the screen is unlocked; while locked, a
                // press is passed on only if the player is already open.
                if (!isScreenLock) {
                    if (music_open) {
                        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                        settings.edit().putBoolean("PressButton", true).commit();
                        settings.edit().putString("PressCount", commandCount).commit();
                    } else {
                        Intent dialogIntent = new Intent(this, NowplayingActivity.class);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                    }
                    }else {
                    if (music_open) {
                        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                        settings.edit().putBoolean("PressButton", true).commit();
                        settings.edit().putString("PressCount", commandCount).commit();
                    }
                }
            }

        }


    }

    /**
     * The thread only clears results, arms the 2-second stop timer and starts the scan, then
     * exits; stopping happens later on the timer thread.
     */
    public class scanThread implements Runnable {


        public void run() {

            listRowArray.clear();

            scanTimer = new Timer();
            scanTimer.schedule(new ScanTimerTask(), 2000, 2000);
            startScan();

        }

    }


    /**
     * Each tick reloads product and commandMode from preferences; any product other than "Impulse"
     * sets commandMode to 0, which makes readApi ignore presses.
     */
    private Handler checkConnectHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                    product = settings.getString("Product", "Basic");
                    commandMode = settings.getInt("commandMode",0);

                    if (product.equals("Impulse")){
                        if (settings.getBoolean("ISREGISTER",false) == true){
                            Log.i("BLEService","already register");
                            MyDBHelper dbhelper = new MyDBHelper(BLEService.this);
                            SQLiteDatabase db = dbhelper.getReadableDatabase();
                            long userId = settings.getLong("USERID",0);

                            // Same user-to-device lookup chain as the notification service; if no
                            // device row exists, deviceMac keeps its previous value.
                            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[] {""+userId});
                            cursor.moveToFirst();
                            String deviceIdString = cursor.getString(0);
                            cursor.close();
                            long deviceId = Long.valueOf(deviceIdString);


                            cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" +deviceId});
                            if(cursor.moveToFirst()) {
                                deviceMac = cursor.getString(0);
                            }
                            db.close();
                            cursor.close();
                            dbhelper.close();

                            if (mBluetoothAdapter.isEnabled()){

                                // Creates the manager here when onStart skipped it because
                                // Bluetooth was off then.
                                if (freebeeManager == null){
                                    freebeeManager = FreebeeManager2.getInstance(BLEService.this);
                                    freebeeManager.setCallback(BLEService.this);
                                }
                                // Starts a scan only when no link exists and a MAC is known.
                                if (!freebeeManager.isConnect2() && !deviceMac.equals("")) {
                                    Log.i("check connect", "disconnect");
                                    scanT = new Thread(new scanThread());
                                    scanT.start();
                                }
                            }
                        }
                    }
                    else {
                        commandMode = 0;
                    }




                    Log.i("check connect", "over");


                    break;

                default:
                    break;
            }

        }

    };

    private class DataTask extends TimerTask {

        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkConnectHandler.sendMessage(msg);
        }
    }

    /**
     * Retrieves only the first scanned device whose address equals deviceMac; with no match
     * nothing happens until the next 10-second check.
     */
    private Handler scanHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    Log.i("scanHandler size", "" + listRowArray.size());


                    if (listRowArray.size() > 0) {
                        for (int i = 0; i < listRowArray.size(); i++) {

                            Log.i("scanHandler", "" + i);
                            Log.i("scanHandler", listRowArray.get(i).getAddress());

                            if (!listRowArray.get(i).getAddress().equals(deviceMac)) {
                                continue;
                            }

                            freebeeManager.retrieveDevice(deviceMac);
                            break;

                        }
                    }


                    break;

                default:
                    break;
            }

        }

    };

    /**
     * An interruption is logged and ends the loop, so interrupting this thread ends it.
     */
    public class randomThread implements Runnable {

        /**
         * Sleeps 120000 ms, that is two minutes, before each draw.
         */
        public void run() {

            while (true) {

                try {
                    Thread.currentThread().sleep(120000);

                    Random rand = new Random();
                    randomCount = rand.nextInt(10000);
                    Log.i("BLEservice random", "" + randomCount);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

            }

        }

    }






}
