/*
 * Runs one shared BLE session. It scans for advertising devices by name prefix, connects a GATT
 * client, finds a write characteristic and a notify characteristic, and passes the results to a
 * single registered callback. Scan callbacks report each new device address once per scan, through
 * FreebeeManagerCallback.getDevice, on the UI thread of the Activity given to getInstance. A
 * connect starts a watchdog timer, and the link counts as ready only after the notification
 * descriptor write succeeds, which cancels the timer and calls deviceReady; a timeout, or a
 * disconnect while the timer is pending, calls noDevice instead. writeApi records a command code
 * that tags every later incoming value. Static helpers convert between bytes, hex strings and ints
 * and parse advertisement records.
 */
package com.lanralio.apps.spectre.managers;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * BLE連線管理Service
 */
public class FreebeeManager extends Service {
    /**
     * First UUID group, chosen in onServicesDiscovered unless the "Product" preference is exactly
     * "Impulse". Char2 becomes the write target and Char3 the notification source.
     */
    public static UUID Service_UUID = UUID.fromString( "6e400001-b5a3-f393-e0a9-e50e24dcca9e" );
    public static UUID Char2_UUID = UUID.fromString( "6e400002-b5a3-f393-e0a9-e50e24dcca9e" );
    public static UUID Char3_UUID = UUID.fromString( "6e400003-b5a3-f393-e0a9-e50e24dcca9e" );
    /**
     * Standard Client Characteristic Configuration descriptor. Writing it is what makes the
     * peripheral start or stop sending notifications.
     */
    public static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Second UUID group, matched only when the "Product" preference equals "Impulse".
     */
    public static UUID Service_UUID2 = UUID.fromString( "79050001-b5ce-4e99-a40f-4b1e122d00d0" );
    public static UUID Char2_UUID2 = UUID.fromString( "79050002-b5ce-4e99-a40f-4b1e122d00d0" );
    public static UUID Char3_UUID2 = UUID.fromString( "79050003-b5ce-4e99-a40f-4b1e122d00d0" );

    public static UUID Service_UUID3 = UUID.fromString( "79052200-b5ce-4e99-a40f-4b1e122d00d0" );
    public static UUID Char2_UUID3 = UUID.fromString( "00002201-0000-1000-8000-00805f9b34fb" );
    public static UUID Char3_UUID3 = UUID.fromString( "00002201-0000-1000-8000-00805f9b34fb" );

    /**
     * Accepted only on the non-Impulse path. When this service is found, isDfuMode becomes true
     * and DFUChar2/DFUChar3 become the write and notify targets.
     */
    public static UUID DFUService_UUID = UUID.fromString( "00001530-1212-efde-1523-785feabcd123" );
    public static UUID DFUChar2_UUID = UUID.fromString( "00001532-1212-efde-1523-785feabcd123" );
    public static UUID DFUChar3_UUID = UUID.fromString( "00001531-1212-efde-1523-785feabcd123" );
    
    /**
     * Command codes for writeApi. writeApi does not send the code itself; it only stores it in
     * targetApi, which then tags later readApi callbacks. Some codes are written in hex and others
     * in decimal.
     */
    public static int api_set_time = 0xA0;

    public static int api_get_record_by_date = 0xD0;
    public static int api_get_run_record_by_date = 0xD1;

    public static int api_get_record_now = 0xB0;
    public static int api_get_run_record_now = 0xB1;

    public static int api_get_battery = 0x42;

    public static int api_set_settings = 0x63;
    public static int api_set_call = 0x67;
    public static int api_set_sms = 0x68;
    public static int api_set_sns = 0x6B;

    public static int api_set_time_mode = 0xA1;

    public static int api_end = 0x5A;

    public static int api_set_time_1 = 108;
    public static int api_set_time_2 = 109;

    public static int api_set_alarm = 105;
    public static int api_set_step_goal = 101;

    public static int api_set_time_stopWatch = 110;
    public static int api_set_time_goWatch = 111;

    public static int api_set_stride = 174;

    public static int api_set_dfu = 0xA4;

    public static int api_check_ver = 0xBB;

    public static int api_check_confirm = 0xCA;

    public static int api_get_awakened = 195;

    public static int api_set_sgcode = 0x73;

    public static int api_check_suspend = 197;

    public static int api_set_sleep = 198;

    public static int api_test_bt = 0xAA;

    public static int api_turn_right = 241;
    public static int api_turn_left = 242;

    public static int api_set_time_stopWatch2 = 255;

    public static int api_set_second_timezone = 51;

    public static int api_set_third_function = 203;




    /**
     * True only after the notification descriptor write succeeds. It is cleared by every scan
     * start, by retrieveDevice and by the disconnected callback, and isConnect treats false as not
     * connected.
     */
    private boolean writeDescription = false;

    /**
     * Single instance created by getInstance. Every caller shares its GATT client, targets and
     * callback.
     */
    private static FreebeeManager instance = null;

    private BluetoothDevice targetDevice;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;

    BluetoothGattService targetService;
    BluetoothGattCharacteristic targetChar;
    BluetoothGattCharacteristic targetCharNotification;
    /**
     * Last command code passed to writeApi. Every notification is reported with this value, so a
     * reply that arrives after a newer write is tagged with the newer code.
     */
    int targetApi;

    /**
     * Single listener. Set it before scanning or connecting, because scan, timer and GATT
     * callbacks call it without a null check.
     */
    private FreebeeManagerCallback connectCallback;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler;

    private Context mContext;

    private static final int REQUEST_ENABLE_BT = 1;

    // 搜尋到的設備
    private ArrayList<String> deviceRecords;

    /**
     * Set true when the GATT link connects and false when it disconnects. Unlike isConnect, it
     * does not wait for service discovery or the descriptor write.
     */
    private boolean isConnectOrNot = false;

    /**
     * Records which service matched in the latest discovery: false for the main or Impulse
     * service, true for the DFU service.
     */
    boolean isDfuMode = false;

    public void setCallback(FreebeeManagerCallback callback) {
        connectCallback = callback;
    }

    /**
     * The context from the first call is kept for the life of the instance, and later arguments
     * are ignored. It must be an Activity, because enableBLE and every scan callback cast it to
     * one.
     */
    public static FreebeeManager getInstance(Context context) {
        if(instance == null) {
            instance = new FreebeeManager(context);

        }
        return instance;
    }

    private FreebeeManager(Context context) {
        mContext = context;
        init();
    }

    /**
     * Called once from the constructor, so a missing or disabled adapter already triggers the
     * enable request when the instance is created.
     */
    private void init() {
        enableBLE();
    }

    /**
     * Returns true only when an adapter exists and is enabled. Otherwise it launches the system
     * enable request with request code 1 and returns false; the user's answer arrives in that
     * Activity's onActivityResult.
     */
    public boolean enableBLE(){
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            ((Activity)mContext).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }


    /**
     * Resets the duplicate list and the readiness flag, then starts a legacy LE scan that accepts
     * names beginning with "MEC". Each stop method must pass the same callback instance its start
     * method used, because stopLeScan matches by callback.
     */
    public void startScan(){
        writeDescription = false;
        deviceRecords = new ArrayList<>();
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * deviceRecords is created only by a start method, so one must have run first. connectDevice
     * calls this method.
     */
    public void stopScan(){
        deviceRecords.clear();
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Same as startScan, but the callback accepts "MER" names and also requires printScanRecord to
     * approve the advertisement data.
     */
    public void startScanRev(){
        writeDescription = false;
        deviceRecords = new ArrayList<>();
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallbackRev);
    }

    public void stopScanRev(){
        deviceRecords.clear();
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallbackRev);
    }

    /**
     * Same pattern as startScanRev, with the "MEI" prefix.
     */
    public void startScanImp(){
        writeDescription = false;
        deviceRecords = new ArrayList<>();
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallbackImp);
    }

    public void stopScanImp(){
        deviceRecords.clear();
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallbackImp);
    }

    /**
     * Each DFU scan variant accepts its own set of name prefixes and reports devices without any
     * advertisement-data check.
     */
    public void startDFUScan(){
        writeDescription = false;
        deviceRecords = new ArrayList<>();
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallbackDFU);
    }

    public void stopDFUScan(){
        deviceRecords.clear();
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallbackDFU);
    }

    public void startDFUScanMER(){
        writeDescription = false;
        deviceRecords = new ArrayList<>();
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallbackDFUMER);
    }

    public void stopDFUScanMER(){
        deviceRecords.clear();
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallbackDFUMER);
    }

    public void startDFUScanMEI(){
        writeDescription = false;
        deviceRecords = new ArrayList<>();
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallbackDFUMEI);
    }

    public void stopDFUScanMEI(){
        deviceRecords.clear();
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallbackDFUMEI);
    }

    /**
     * Becomes true after the first successful connection, because onConnectionStateChange stores
     * the address under "device" in the "Freebee" preferences.
     */
    public boolean hasDevice(){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Freebee", Context.MODE_PRIVATE);
        return sharedPreferences.contains("device");
    }

    /**
     * Requires a target device, a write characteristic and a successful descriptor write. If any
     * is missing, it also calls disconnectDevice, so calling it while a connection is still being
     * set up tears that attempt down.
     */
    public boolean isConnect(){
        if(targetDevice == null || targetChar == null || !writeDescription){
            disconnectDevice();
            return false;
        }
        return true;
    }

    public boolean isConnect2(){
        return isConnectOrNot;
    }

    /**
     * Watchdog for a pending connection attempt. Non-null means the attempt is still open; it is
     * cancelled and nulled on ready, on timeout, and on a disconnect that then reports noDevice.
     */
    private Timer getServiceTimer;

    /**
     * Reconnects by stored address with a 60000 ms watchdog. The task cancels the timer on its
     * first run, so the repeat period never fires.
     */
    public void retrieveDevice(String retrieveAddr){

        if(getServiceTimer != null){
            getServiceTimer.cancel();
            getServiceTimer = null;
        }

        getServiceTimer = new Timer();
        getServiceTimer.schedule(new getServiceTimerTask(), 60000, 60000);

        writeDescription = false;
        targetDevice = mBluetoothAdapter.getRemoteDevice(retrieveAddr);
        Log.i("freebeeManager", retrieveAddr + " connectGatt");
        // Closes any previous client first so only one GATT client is held. autoConnect false
        // requests a direct connection attempt.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = targetDevice.connectGatt(this, false, mGattCallback);
    }

    /**
     * Runs on the Timer's own background thread, so noDevice is called off the UI thread. The null
     * check skips the timeout if the attempt already finished and nulled the field.
     */
    class getServiceTimerTask extends TimerTask {
        @Override
        public void run() {
            Timer timer = getServiceTimer;
            if(timer != null){
                connectCallback.noDevice();

                disconnectDevice();
                timer.cancel();
                getServiceTimer = null;
            }
        }
    }


    /**
     * getDevice is posted to the UI thread by the scan callbacks. noDevice follows a timeout or a
     * disconnect during a pending attempt. readApi receives the last command code with the raw
     * bytes. deviceReady follows a successful notification setup.
     */
    public interface FreebeeManagerCallback{
        void getDevice(BluetoothDevice device);
        void noDevice();

        void readApi(int api, byte[] data);

        void deviceReady();
    }

    /**
     * Needs targetChar and mBluetoothGatt, which exist only after discovery, so call it after
     * deviceReady. The data bytes go out unchanged, and onCharacteristicWrite only logs the
     * outcome.
     */
    public void writeApi(int api, byte[] data){
        if(api == api_set_time_stopWatch){
            Log.d("devtag","stopWatch api");
        }

        if(api == api_set_time_goWatch){
            Log.d("devtag","goWatch api");
        }

        targetApi = api;
        targetChar.setValue(data);
        mBluetoothGatt.writeCharacteristic(targetChar);
    }

    /**
     * Stops the "MEC" scan, then connects with a 45000 ms watchdog. Like retrieveDevice, it closes
     * any previous client before opening a new one.
     */
    public void connectDevice(BluetoothDevice deviceToConnect){
        stopScan();

        if(getServiceTimer != null){
            getServiceTimer.cancel();
            getServiceTimer = null;
        }

        getServiceTimer = new Timer();
        getServiceTimer.schedule(new getServiceTimerTask(), 45000, 45000);

        targetDevice = deviceToConnect;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = targetDevice.connectGatt(this, false, mGattCallback);
    }

    /**
     * Clears the target and closes the client. targetChar and writeDescription are cleared
     * elsewhere, by the disconnected callback or the next scan or retrieve.
     */
    public void disconnectDevice(){
        targetDevice = null;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
    }

    /**
     * Runs on a scan thread. The outer contains check cheaply skips repeats, and the check inside
     * the UI runnable is needed because several advertisements from one device can be queued
     * before the first runnable adds its address.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    String deviceName = device.getName();
                    if(deviceName != null && deviceName.startsWith("MEC")){
                        if(!deviceRecords.contains(device.getAddress())){
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(deviceRecords.contains(device.getAddress())) return;
                                    deviceRecords.add(device.getAddress());
                                    connectCallback.getDevice(device);
                                }
                            });
                        }
                    }

                }
            };

    /**
     * A device whose advertisement fails printScanRecord is not added to deviceRecords, so each of
     * its later advertisements is parsed and checked again.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallbackRev =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     final byte[] scanRecord) {
                    String deviceName = device.getName();
                    if(deviceName != null && deviceName.startsWith("MER")){
                        if(!deviceRecords.contains(device.getAddress())){
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(deviceRecords.contains(device.getAddress())) return;
                                    if(printScanRecord(scanRecord)){
                                        deviceRecords.add(device.getAddress());
                                        connectCallback.getDevice(device);

                                    }

                                }
                            });
                        }
                    }

                }
            };

    private BluetoothAdapter.LeScanCallback mLeScanCallbackImp =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     final byte[] scanRecord) {
                    String deviceName = device.getName();
                    if(deviceName != null && deviceName.startsWith("MEI")){
                        if(!deviceRecords.contains(device.getAddress())){
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(deviceRecords.contains(device.getAddress())) return;
                                    if(printScanRecord(scanRecord)){
                                        deviceRecords.add(device.getAddress());
                                        connectCallback.getDevice(device);

                                    }

                                }
                            });
                        }
                    }

                }
            };

    /**
     * Accepts "MEC" or "FAC-AU" names with no advertisement-data check. The duplicate handling
     * matches mLeScanCallback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallbackDFU =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    String deviceName = device.getName();
                    if(deviceName != null && (deviceName.startsWith("MEC") || deviceName.startsWith("FAC-AU"))){
                        if(!deviceRecords.contains(device.getAddress())){
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(deviceRecords.contains(device.getAddress())) return;
                                    deviceRecords.add(device.getAddress());
                                    connectCallback.getDevice(device);
                                }
                            });
                        }
                    }

                }
            };

    /**
     * Accepts "MER", "ZEC-DFU" or "STX-DFU" names without calling printScanRecord.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallbackDFUMER =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    String deviceName = device.getName();
                    if(deviceName != null && (deviceName.startsWith("MER") || deviceName.startsWith("ZEC-DFU") || deviceName.startsWith("STX-DFU"))){
                        if(!deviceRecords.contains(device.getAddress())){
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(deviceRecords.contains(device.getAddress())) return;
                                    deviceRecords.add(device.getAddress());
                                    connectCallback.getDevice(device);
                                }
                            });
                        }
                    }

                }
            };

    /**
     * Accepts "MEI" or "FAC-DFU" names without calling printScanRecord.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallbackDFUMEI =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    String deviceName = device.getName();
                    if(deviceName != null && (deviceName.startsWith("MEI") || deviceName.startsWith("FAC-DFU"))){
                        if(!deviceRecords.contains(device.getAddress())){
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(deviceRecords.contains(device.getAddress())) return;
                                    deviceRecords.add(device.getAddress());
                                    connectCallback.getDevice(device);
                                }
                            });
                        }
                    }

                }
            };

    /**
     * Drives setup in order: connected, then discoverServices, then onServicesDiscovered, then the
     * descriptor write, then onDescriptorWrite, which calls deviceReady. A failure at any step
     * leaves writeDescription false.
     */
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mConnectionState = STATE_CONNECTED;

                        // commit writes synchronously, so hasDevice sees the address as soon as
                        // this returns.
                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Freebee", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("device", targetDevice.getAddress()).commit();

                        Log.i("connect", "Connected to GATT server.");
                        // Attempts to discover services after successful connection.
                        isConnectOrNot = true;
                        mBluetoothGatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Clears the link state. noDevice is reported only if the watchdog is
                        // still pending, so a drop after deviceReady (timer already null) does not
                        // call it.
                        mConnectionState = STATE_DISCONNECTED;
                        Log.i("connect", "Disconnected from GATT server.");
                        isConnectOrNot = false;
                        targetDevice = null;
                        targetChar = null;
                        writeDescription = false;

                        if(getServiceTimer != null){
                            connectCallback.noDevice();

                            getServiceTimer.cancel();
                            getServiceTimer = null;
                        }

                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                        }
                    }
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Only the exact value "Impulse" selects the second UUID group. A missing
                        // preference reads as "Basic" and takes the first path.
                        String productType =  mContext.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE).getString("Product", "Basic");
                        targetService = null;
                        // The first matching service wins. On the non-Impulse path, whichever of
                        // the main or DFU service comes first in the list is used.
                        for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
                            if(!productType.equals("Impulse")) {
                                if (gattService.getUuid().equals(Service_UUID)) {
                                    isDfuMode = false;
                                    targetService = gattService;
                                    break;
                                }else if(gattService.getUuid().equals(DFUService_UUID)) {
                                    isDfuMode = true;
                                    targetService = gattService;
                                    break;
                                }
                            }else{
                                if (gattService.getUuid().equals(Service_UUID2)) {
                                    isDfuMode = false;
                                    targetService = gattService;
                                    break;
                                }
                            }
                            // Reached only for services that did not match, because a match breaks
                            // out of the loop first.
                            Log.i("service", "" + gattService.getUuid());
                        }
                        if (targetService == null) {
                            Log.w("connect", "no matching service found");
                            return;
                        }

                        // Matches overwrite the targets, and nothing resets them beforehand. If a
                        // characteristic is missing, its field keeps the value from an earlier
                        // connection.
                        for (BluetoothGattCharacteristic chara : targetService.getCharacteristics()) {
                            if(!productType.equals("Impulse")) {
                                Log.i("characteristic", "" + chara.getUuid());
                                if (chara.getUuid().equals(Char2_UUID)) {
                                    targetChar = chara;
                                } else if (chara.getUuid().equals(Char3_UUID)) {
                                    targetCharNotification = chara;
                                } else if (chara.getUuid().equals(DFUChar2_UUID)) {
                                    targetChar = chara;
                                } else if (chara.getUuid().equals(DFUChar3_UUID)) {
                                    targetCharNotification = chara;
                                }
                            }else{
                                Log.i("characteristic", "" + chara.getUuid());
                                if (chara.getUuid().equals(Char2_UUID2)) {
                                    targetChar = chara;
                                } else if (chara.getUuid().equals(Char3_UUID2)) {
                                    targetCharNotification = chara;
                                }
                            }
                        }

                        // The local enable only routes notifications to this callback. The device
                        // sends them only after the descriptor below is written.
                        boolean enable = mBluetoothGatt.setCharacteristicNotification(targetCharNotification, true);
                        Log.i("Notification", "enable" + enable);

                        BluetoothGattDescriptor descriptor = targetCharNotification.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                        // If the local enable failed, it writes {0,0}, which turns notifications
                        // off on the device.
                        byte[] descriptorValue = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[]{ 0 , 0};
                        descriptor.setValue(descriptorValue);
                        // Its result arrives in onDescriptorWrite, which completes setup.
                        gatt.writeDescriptor(descriptor);

                    } else {
                        Log.w("connect", "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                // Result of a characteristic read operation
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // Reports the value with the current targetApi, the same way notifications are
                    // reported.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connectCallback.readApi(targetApi, characteristic.getValue());
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i("write", "success");
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    Log.i("read", "success " + characteristic.getValue());
                    // Every notification is forwarded, tagged with the last code given to
                    // writeApi. The bytes come from the shared characteristic object at the time
                    // of the call.
                    connectCallback.readApi(targetApi, characteristic.getValue());
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Cancelling the watchdog here stops a late noDevice. Any successful
                    // descriptor write counts as ready, and setup issues only one.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i("write onDescriptorWrite", "success");
                        writeDescription = true;

                        if(getServiceTimer != null){
                            getServiceTimer.cancel();
                            getServiceTimer = null;
                        }

                        connectCallback.deviceReady();
                    }
                }
            };

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so the service cannot be bound. The instance comes from getInstance, not
        // from binding.
        return null;
    }

    /**
     * Lookup table used by byteArrayToＨexString; each nibble value 0-15 indexes its uppercase hex
     * digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Reads two characters per byte, high nibble first: "0A1F" gives {0x0A, 0x1F}. The length must
     * be even, because an odd length makes charAt(i + 1) throw. A non-hex character gives digit
     * -1: "G0" gives -16 + 0, stored as 0xF0.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Uses two uppercase characters per byte. Masking with 0xFF maps a negative byte into 0-255
     * first: (byte)0xAB is -85, which masks to 171 and yields "AB". It also logs the length and
     * the hex string.
     */
    public static String byteArrayToＨexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        Log.i("byteLengthCheck", "" + bytes.length + " " + new String(hexChars));

        return new String(hexChars);
    }

    /**
     * Keeps the low byte of the big-endian int if value < 255, and the low two bytes otherwise.
     * For example, 300 = 0x0000012C gives {0x01, 0x2C}, while 255 gives {0x00, 0xFF}. Above 65535
     * the upper bytes are dropped: 70000 = 0x11170 gives {0x11, 0x70}. A negative value gives one
     * byte: -1 gives {0xFF}.
     */
    public static byte[] intToByteArray(int value) {
        byte [] byteValue;
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();

        if(value < 255){
            byteValue = new byte[1];
            byteValue[0] = bytes[3];
        }else{
            byteValue = new byte[2];
            byteValue[0] = bytes[2];
            byteValue[1] = bytes[3];
        }

        return byteValue;
    }

    // start and end are character indexes into the hex string
    public static int byteArrayToInt(byte[] value, int start, int end){
        // Byte k covers hex characters 2k to 2k+2, so {0x01, 0x2C} with start 0 and end 4 reads
        // "012C", which is 300. Eight characters "FFFFFFFF" parse as 4294967295 and cast to -1,
        // and more than 16 characters exceed a long and throw NumberFormatException.
        String test = byteArrayToＨexString(value);
        int test2 = (int)Long.parseLong(test.substring(start,end), 16);
        return test2;
    }

    /**
     * Shared between the AdRecord constructor, which writes it, and printScanRecord, which resets
     * and reads it. It holds the hex of the data from the latest type 0xFF record.
     */
    static String ffPosition = "";

    /**
     * Stores no fields; constructing one only logs the record and may update ffPosition.
     */
    public static class AdRecord {

        public AdRecord(int length, int type, byte[] data) {
            try {
                String str = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Log.d("DEBUG", "Length: " + length + " Type : " + type +
                    " Data : " + ByteArrayToString(data));


            // type comes from a signed byte, so an 0xFF type byte arrives as -1, which equals
            // (byte)0xFF and matches.
            if (type == (byte)0xFF){
                ffPosition = byteArrayToＨexString(data);
            }
        }

        /**
         * Each record is a length byte, then a type byte, then length - 1 data bytes. For example,
         * {0x02, 0x01, 0x06} gives length 2, type 1, data {0x06}, and index moves forward 3.
         * Parsing stops at a zero length, at a header that runs past the end, or at type 0.
         */
        public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
            List<AdRecord> records = new ArrayList<AdRecord>();

            int index = 0;
            while (index < scanRecord.length) {
                int length = scanRecord[index++] & 0xFF;
                //Done once we run out of records
                if (length == 0) break;
                //Done if the record header runs past the end
                if (index >= scanRecord.length) break;

                int type = scanRecord[index];
                //Done if our record isn't a valid type
                if (type == 0) break;

                // index + 1 never exceeds the array length, so copyOfRange does not throw. If the
                // record claims more bytes than remain, the copy is padded with zeros.
                byte[] data = Arrays.copyOfRange(scanRecord, index+1, index+length);

                records.add(new AdRecord(length, type, data));
                //Advance
                index += length;
            }

            return records;
        }
    }

    /**
     * Resets ffPosition so an earlier scan cannot leak into this result, then parses the
     * advertisement. Each type 0xFF record overwrites ffPosition, so the last one decides.
     */
    public boolean printScanRecord(byte[] scanRecord) {
        ffPosition = "";
        try {
            String str = new String(scanRecord, "UTF-8");
            Log.d("DEBUG", "decoded String : " + ByteArrayToString(scanRecord));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Decode the advertisement packets
        List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);

        // Print the packet

        if (records.size() == 0) {
            Log.i("DEBUG", "Scan Record Empty");
        } else {
            Log.i("DEBUG", "Scan Record: "
                    + TextUtils.join(",", records));
        }

        // True only when that record's data, as uppercase hex, is exactly "01FF01". This is the
        // check the "MER" and "MEI" scans use to accept a device.
        if (ffPosition.equals("01FF01")){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Writes each byte as a signed decimal followed by a space, so 0xFF prints as "-1 ", and the
     * result ends with a trailing space.
     */
    public static String ByteArrayToString(byte[] ba)
    {
        StringBuilder hex = new StringBuilder(ba.length * 2);
        for (byte b : ba)
            hex.append((int)b + " ");
        return hex.toString();
    }
}
