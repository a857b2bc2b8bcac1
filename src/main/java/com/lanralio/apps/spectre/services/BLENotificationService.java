/*
 * Relays pending call, SMS and app-notification alerts to a paired BLE peripheral. Other code
 * raises the static flags through receiveCall, receiveSMS and receiveNotification. A daemon timer
 * polls those flags every 500 ms; when one is set, it stops itself and calls sendNotificationBLE,
 * which looks up the stored device MAC and asks FreebeeManager to retrieve the device. The
 * manager's callbacks then drive a chain: deviceReady writes the highest-priority pending command
 * (call, then SMS, then SNS), and readApi clears the acknowledged flag and writes the next.
 * closeBLE ends the chain by disconnecting and restarting the timer.
 */
package com.lanralio.apps.spectre.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lanralio.apps.spectre.helpers.PhoneBroadcastReceiver;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Timer;
import java.util.TimerTask;

public class BLENotificationService extends Service implements FreebeeManager.FreebeeManagerCallback {

    /**
     * Static handle set in onCreate, so the running instance can be reached without binding.
     */
    public static BLENotificationService bLENotificationService;
    /**
     * Daemon timer that drives polling; it is set to null while a send cycle runs, and
     * resumePolling makes a new one.
     */
    private Timer timer = new Timer(true);
    public static boolean isStart = false;

    /**
     * Pending-alert flags, static so receivers can set them; each is cleared once readApi sees its
     * command acknowledged, or dropped by the timer task while isFront or isSending holds.
     */
    public static boolean haveCall = false;
    public static boolean haveSMS = false;
    public static boolean haveSNS = false;
    FreebeeManager freebeeManager;

    public static boolean isFront = false;
    /**
     * Consecutive noDevice callbacks; reset by deviceReady or once the retry limit is reached.
     */
    int bluetoothFailcount = 0;
    /**
     * True from the moment the timer task starts a send cycle until resumePolling ends it.
     */
    private boolean isSending = false;

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate() {
        bLENotificationService = this;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
                    // First run after 500 ms, then every 500 ms; each start command adds another
                    // polling task to the current timer.
                    timer.schedule(new BLETimerTask(), 500, 500);
        isStart = true;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        isStart = false;
        // The timer is already null when the service stops during a send cycle.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    public void receiveCall(){
        haveCall = true;

    }

    public void receiveSMS(){
        haveSMS = true;
    }

    /**
     * Reads the secure setting that lists enabled notification listeners as flattened component
     * names joined by ':', and returns true when any entry's package equals this app's package;
     * for "pkg.one/.A:pkg.two/.B" two names are checked, and an empty or missing setting gives
     * false.
     */
    private boolean isNotifacationEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    public void receiveNotification(){
        haveSNS = true;

    }

    /**
     * Resolves the target MAC in two steps: USERID from the "SPECTRE" preferences (default 0)
     * selects userDeviceId in spectre_user, which selects deviceMac in spectre_device; both
     * queries expect a matching row.
     */
    private void sendNotificationBLE(){
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        long userId = settings.getLong("USERID", 0);

        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[] {""+userId});
        cursor.moveToFirst();
        String deviceIdString = cursor.getString(0);
        // userDeviceId is stored as text; non-numeric text throws NumberFormatException here.
        long deviceId = Long.valueOf(deviceIdString);
        cursor.close();


        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" +deviceId});
        cursor.moveToFirst();
        final String deviceMac = cursor.getString(0);

        freebeeManager = FreebeeManager.getInstance(this);

        db.close();
        cursor.close();
        dbhelper.close();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();




        // With Bluetooth off, the cycle ends at once but the flags stay set, so the next tick, 500
        // ms later, tries again.
        if (mBluetoothAdapter.isEnabled()){

            // Nothing is sent when the device is already connected or no MAC is stored. In that
            // case the sending flag is cleared and polling restarts.
            if (freebeeManager.isConnect() || deviceMac.isEmpty()) {
                resumePolling();
            }
            else {
                // After retrieveDevice, the manager reports back through deviceReady or noDevice
                // on this service.
                freebeeManager.setCallback(BLENotificationService.this);
                freebeeManager.retrieveDevice(deviceMac);
            }

        } else {
            resumePolling();
        }
    }


    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {

        // A ready device starts the write chain with the highest-priority flag; with nothing
        // pending, the link is closed.
        bluetoothFailcount = 0;
        if (haveCall){
            setCallBLE();
        } else if (haveSMS){
            setSMSBLE();
        } else if (haveSNS){
            setSNSBLE();
        } else {
            closeBLE();
        }

    }

    @Override
    public void noDevice() {
        // Retries the whole lookup and retrieval while fewer than five failures are counted: at
        // count 4 it becomes 5 and retries once more, and the next failure sees 5, resets to 0 and
        // closes, so five retries follow the first failure.
        if (bluetoothFailcount < 5) {
            bluetoothFailcount++;
            freebeeManager.disconnectDevice();
            sendNotificationBLE();
        }
        else {
            bluetoothFailcount = 0;
            closeBLE();
        }
    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        // Each acknowledged api code clears its own flag and writes the next lower-priority
        // pending command; a call acknowledgement also clears the receiver's incoming-call flag.
        if (apiCode == FreebeeManager.api_set_call){
            haveCall = false;
            PhoneBroadcastReceiver.isIncoming = false;
                if (haveSMS){
                    setSMSBLE();
                } else if (haveSNS){
                    setSNSBLE();
                } else {
                    closeBLE();
                }

        } else if (apiCode == FreebeeManager.api_set_sms){
                haveSMS = false;
                if (haveSNS){
                    setSNSBLE();
            }else {
                closeBLE();
            }

        }  else if (apiCode == FreebeeManager.api_set_sns){

            haveSNS = false;
            closeBLE();
        }else {
            closeBLE();
        }
    }

    private void closeBLE() {
        freebeeManager.disconnectDevice();
        // Restart polling once the pending notifications have been sent
        resumePolling();
    }

    /**
     * A timer is made only when none exists, so repeated calls never stack polling tasks.
     */
    private void resumePolling() {
        isSending = false;
        if (timer == null) {
            timer = new Timer(true);
            timer.schedule(new BLETimerTask(), 500, 500);
        }
    }

    /**
     * Picks one of three fixed commands: the "Product" setting (default "Basic") picks the layout,
     * and otherwise "isVibration" (default true) picks the variant; api_set_call is what readApi
     * later matches.
     */
    private void setCallBLE(){
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        Boolean isVibration = settings.getBoolean("isVibration", true);
        if(settings.getString("Product", "Basic").equals("Basic")) {
            String command = "6704001E895A";

            freebeeManager.writeApi(FreebeeManager.api_set_call, FreebeeManager.hexStringToByteArray(command));
            Log.i("Call coming ", command);
        }
        else{
            if (isVibration){
                String command = "70058F001E225A";
                freebeeManager.writeApi(FreebeeManager.api_set_call, FreebeeManager.hexStringToByteArray(command));
                Log.i("Call coming ", command);
            }
            else {
                String command = "70050F001EA25A";
                freebeeManager.writeApi(FreebeeManager.api_set_call,FreebeeManager.hexStringToByteArray(command));
                Log.i("Call coming ", command);
            }
        }
    }

    /**
     * Same selection as setCallBLE, with the SMS commands and api_set_sms.
     */
    private void setSMSBLE(){
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        Boolean isVibration = settings.getBoolean("isVibration", true);
        if(settings.getString("Product", "Basic").equals("Basic")) {
            String command = "6804001E8A5A";
            freebeeManager.writeApi(FreebeeManager.api_set_sms,FreebeeManager.hexStringToByteArray(command));
            Log.i("SMS coming ", command);
        }
        else{
            if (isVibration){
                String command = "70059FFF1E315A";
                freebeeManager.writeApi(FreebeeManager.api_set_sms,FreebeeManager.hexStringToByteArray(command));
                Log.i("SMS coming ", command);
            }
            else {
                String command = "70051FFF1EB15A";
                freebeeManager.writeApi(FreebeeManager.api_set_sms,FreebeeManager.hexStringToByteArray(command));
                Log.i("SMS coming ", command);
            }
        }
    }

    /**
     * Same selection as setCallBLE, with the SNS commands and api_set_sns.
     */
    private void setSNSBLE(){
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        Boolean isVibration = settings.getBoolean("isVibration", true);
        if(settings.getString("Product", "Basic").equals("Basic")) {
            String command = "6B04001E8D5A";
            freebeeManager.writeApi(FreebeeManager.api_set_sns,FreebeeManager.hexStringToByteArray(command));
            Log.i("SNS coming ", command);
        }
        else{
            if (isVibration){
                String command = "7005AFFF1E415A";
                freebeeManager.writeApi(FreebeeManager.api_set_sns,FreebeeManager.hexStringToByteArray(command));
                Log.i("SNS coming ", command);
            }
            else {
                String command = "70052FFF1EC15A";
                freebeeManager.writeApi(FreebeeManager.api_set_sns,FreebeeManager.hexStringToByteArray(command));
                Log.i("SNS coming ", command);
            }
        }
    }

    public class BLETimerTask extends TimerTask {
        @Override
        public void run()
        {
            // A call flag survives a tick only while the phone receiver still reports an incoming
            // call.
            if (haveCall){
                KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (!PhoneBroadcastReceiver.isIncoming){
                    haveCall = false;
                }
            }

            // While the app is in front or a send is underway, pending alerts are discarded, not
            // queued.
            if (isFront || isSending) {
                    haveCall = false;
                    haveSMS = false;
                    haveSNS = false;
            }
            else {
                if (!haveCall && !haveSMS && !haveSNS) {
                } else {
                    // The flag is set and polling stops before sending, until the send cycle ends
                    // and restarts it, so no second send cycle can begin meanwhile.
                    isSending = true;
                    timer.cancel();
                    timer = null;
                    // Cancelling from inside the running task lets this run finish as that timer's
                    // last, and the send continues on the timer thread.
                    sendNotificationBLE();
                }
            }
        }
    }
}
