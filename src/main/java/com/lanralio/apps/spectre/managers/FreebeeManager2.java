/*
 * Manages one Bluetooth LE link. It scans for advertisers whose names match the prefixes of the
 * chosen start method and reports each new address once to the registered FreebeeManagerCallback.
 * It then connects over GATT, picks a service and characteristics based on the saved product type,
 * and turns on notifications. The expected order is setCallback, a start method, connectDevice (or
 * retrieveDevice with a saved address), wait for deviceReady, then writeApi. Replies arrive
 * through readApi, tagged with the last written code. All state lives in fields of the single
 * getInstance object, and a 45-second timer reports noDevice if setup doesn't finish.
 */
package com.lanralio.apps.spectre.managers;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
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
 * A service that interacts with the BLE device via the Android BLE API.
 */
public class FreebeeManager2 extends Service {

	/**
	 * Context from the first getInstance call; enableBLE and the scan callbacks cast it to
	 * Activity, so it must be an Activity when those paths run.
	 */
	private Context mContext;
	private static FreebeeManager2 instance = null;

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Device of the current or pending connection; cleared on disconnect and by disconnectDevice,
	 * and isConnect treats null as not connected.
	 */
	private BluetoothDevice targetDevice;
	private boolean mScanning;
	private Handler mHandler;
	/**
	 * Setup watchdog started only by connectDevice; while it is non-null, setup hasn't reached
	 * deviceReady. It is cancelled and nulled on a successful descriptor write, on disconnect, by
	 * retrieveDevice, or when it fires.
	 */
	private Timer getServiceTimer;
	/**
	 * Becomes true only in onDescriptorWrite after the notification descriptor write succeeds;
	 * every scan start, retrieveDevice and a disconnect reset it.
	 */
	private boolean writeDescription = false;

	private static final int REQUEST_ENABLE_BT = 1;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	/**
	 * Addresses already reported during the current scan; each start method replaces it with a new
	 * list and each stop method clears it, so a stop relies on an earlier start.
	 */
	private ArrayList<String> deviceRecords;

	/**
	 * Receiver for scan results and link events: getDevice once per new matching address, noDevice
	 * when the watchdog fires or the link drops before ready, deviceReady after notifications are
	 * on, readApi for incoming values.
	 */
	public interface FreebeeManagerCallback {
		public void getDevice(BluetoothDevice device);

		public void noDevice();

		public void deviceReady();

		public void readApi(int api, byte[] data);
	}

	private FreebeeManagerCallback connectCallback;

	public void setCallback(FreebeeManagerCallback callback) {
		this.connectCallback = callback;
	}

	private FreebeeManager2(Context context) {
		mContext = context;
		init();
	}

	/**
	 * Creates the instance on the first call only; the context passed to later calls is ignored,
	 * and the constructor already runs enableBLE.
	 */
	public static FreebeeManager2 getInstance(Context context) {
		if (instance == null) {
			instance = new FreebeeManager2(context);
		}
		return instance;
	}

	private void init() {
		enableBLE();
	}

	/**
	 * Looks up and stores the adapter on every call. Returns true only when an adapter exists and
	 * is on; otherwise it launches the system enable request with request code 1 (the same value
	 * as REQUEST_ENABLE_BT) and returns false without waiting for the answer.
	 */
	public boolean enableBLE() {
		boolean isEnabled = false;

		bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			((Activity) mContext).startActivityForResult(enableBtIntent, 1);
		} else {
			isEnabled = true;
		}

		return isEnabled;
	}

	/**
	 * targetChar receives the bytes from writeApi; targetCharNotification is the one whose
	 * notifications are enabled. In Impulse mode both point at the same characteristic.
	 */
	BluetoothGattCharacteristic targetCharNotification, targetChar;

	BluetoothGattService targetService;

	/**
	 * UUID sets matched in onServicesDiscovered: Service_UUID with Char2/Char3, or DFUService_UUID
	 * with DFUChar2/DFUChar3, for other products; Service_UUID2 with Char2_UUID2 for Impulse.
	 * Char2_UUID2 equals Char3_UUID2, and the ...3 set repeats the ...2 values.
	 */
	public static UUID Service_UUID = UUID
			.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static UUID Char2_UUID = UUID
			.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static UUID Char3_UUID = UUID
			.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Descriptor that onServicesDiscovered writes so the device starts sending notifications on
	 * targetCharNotification.
	 */
	public static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static UUID Service_UUID2 = UUID
			.fromString("79052200-b5ce-4e99-a40f-4b1e122d00d0");
	public static UUID Char2_UUID2 = UUID
			.fromString("00002201-0000-1000-8000-00805f9b34fb");
	public static UUID Char3_UUID2 = UUID
			.fromString("00002201-0000-1000-8000-00805f9b34fb");

	public static UUID Service_UUID3 = UUID
			.fromString("79052200-b5ce-4e99-a40f-4b1e122d00d0");
	public static UUID Char2_UUID3 = UUID
			.fromString("00002201-0000-1000-8000-00805f9b34fb");
	public static UUID Char3_UUID3 = UUID
			.fromString("00002201-0000-1000-8000-00805f9b34fb");

	public static UUID DFUService_UUID = UUID
			.fromString("00001530-1212-efde-1523-785feabcd123");
	public static UUID DFUChar2_UUID = UUID
			.fromString("00001532-1212-efde-1523-785feabcd123");
	public static UUID DFUChar3_UUID = UUID
			.fromString("00001531-1212-efde-1523-785feabcd123");

	/**
	 * Command codes callers pass as apiCode to writeApi. writeApi doesn't put them into the
	 * payload; it keeps the last one in targetApi to tag replies and only checks two of them for
	 * logging.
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

	public static int api_set_time_1 = 0x6c;
	public static int api_set_time_2 = 0x6d;
	public static int api_set_alarm = 0x69;
	public static int api_set_step_goal = 0x65;

	public static int api_set_time_stopWatch = 0x6e;
	public static int api_set_time_goWatch = 0x6f;

	public static int api_set_stride = 0xAE;
	public static int api_set_dfu = 0xA4;
	public static int api_check_ver = 0xBB;
	public static int api_check_confirm = 0xCA;
	public static int api_get_awakened = 0xC3;
	public static int api_set_sgcode = 0x73;
	public static int api_check_suspend = 0xC5;
	public static int api_set_sleep = 0xC6;

	public static int api_test_bt = 0xAA;

	public static int api_turn_right = 0xF1;
	public static int api_turn_left = 0xF2;

	public static int api_set_time_stopWatch2 = 0xFF;

	public static int api_set_second_timezone = 0x33;

	/**
	 * Code of the last writeApi call; every incoming value goes to readApi with this code, so a
	 * newer write retags replies to an older one.
	 */
	int targetApi;

	/**
	 * True once any connection has saved an address under "device" in the "Freebee" preferences.
	 */
	public boolean hasDevice() {
		return mContext.getSharedPreferences("Freebee", Context.MODE_PRIVATE)
				.contains("device");
	}

	/**
	 * Ready only when a device, a write characteristic and a successful descriptor write all
	 * exist. Whenever it returns false it also calls disconnectDevice, so calling it during setup
	 * closes the pending connection.
	 */
	public boolean isConnect() {
		boolean ret = true;
		if (targetDevice == null || targetChar == null || !writeDescription) {
			disconnectDevice();
			ret = false;
		}
		return ret;
	}

	/**
	 * Indexed by a 4-bit nibble value to get its uppercase hex digit.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Mirrors the raw link state from onConnectionStateChange; it turns true before services are
	 * found, so isConnect2 can be true while isConnect is still false.
	 */
	private boolean isConnectOrNot = false;

	public boolean isConnect2() {
		return isConnectOrNot;
	}

	/**
	 * Reconnects by address, such as the one saved under "device". Unlike connectDevice, it
	 * cancels any watchdog and starts none, so a drop during this setup doesn't trigger noDevice.
	 * It also leaves any scan running. The previous GATT client is closed first.
	 */
	public void retrieveDevice(String address) {

		if (getServiceTimer != null) {
			getServiceTimer.cancel();
			getServiceTimer = null;
		}

		writeDescription = false;

		targetDevice = mBluetoothAdapter.getRemoteDevice(address);

		Log.i("freebeeManager", address + " connectGatt");
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = targetDevice.connectGatt(this, false, mGattCallback);

	}

	/**
	 * Needs finished setup, with targetChar and mBluetoothGatt set. The value is sent unchanged;
	 * the write result only reaches onCharacteristicWrite, which logs success.
	 */
	public void writeApi(int apiCode, byte[] value) {

		if (apiCode == api_set_time_stopWatch) {
			Log.d("devuser", "stopWatch api");
		}

		if (apiCode == api_set_time_goWatch) {
			Log.d("devuser", "goWatch api");
		}

		targetApi = apiCode;
		targetChar.setValue(value);
		mBluetoothGatt.writeCharacteristic(targetChar);

	}

	/**
	 * Every start method follows these steps and differs only in its callback and so its name
	 * filter; a fresh list means devices from an earlier scan are reported again.
	 */
	public void startScan() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	/**
	 * stopLeScan only ends a scan started with the same callback, so each start method must be
	 * paired with its own stop method.
	 */
	public void stopScan() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	/**
	 * Pairs with mLeScanCallbackRev, which also requires the advertisement check in
	 * printScanRecord.
	 */
	public void startScanRev() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallbackRev);
	}

	public void stopScanRev() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallbackRev);
	}

	/**
	 * Pairs with mLeScanCallbackImp, which reports devices on the scan thread.
	 */
	public void startScanImp() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallbackImp);
	}

	public void stopScanImp() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallbackImp);
	}

	/**
	 * DFU variants widen the name filter with extra prefixes; see their callbacks.
	 */
	public void startDFUScan() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallbackDFU);
	}

	public void stopDFUScan() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallbackDFU);
	}

	public void startDFUScanMER() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallbackDFUMER);
	}

	public void stopDFUScanMER() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallbackDFUMER);
	}

	public void startDFUScanMEI() {
		writeDescription = false;
		deviceRecords = new ArrayList<String>();
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallbackDFUMEI);
	}

	public void stopDFUScanMEI() {
		deviceRecords.clear();
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallbackDFUMEI);
	}

	/**
	 * Stops the plain scan, restarts the 45 s watchdog, closes any previous GATT client and
	 * connects without autoConnect; the result arrives in mGattCallback.
	 */
	public void connectDevice(BluetoothDevice _device) {

		stopScan();

		if (getServiceTimer != null) {
			getServiceTimer.cancel();
			getServiceTimer = null;
		}

		// 45 seconds to get service
		getServiceTimer = new Timer();
		// First run comes after 45 s; the task cancels the timer on that run, so the period never
		// comes into play.
		getServiceTimer.schedule(new getServiceTimerTask(), 1000 * 45,
				1000 * 45);

		targetDevice = _device;

		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = _device.connectGatt(this, false, mGattCallback);

	}

	class getServiceTimerTask extends TimerTask {

		@Override
		public void run() {

			// Reads the shared field once, so the null check and cancel act on the same timer even
			// if a GATT callback clears the field at the same time.
			Timer timer = getServiceTimer;
			if (timer != null) {
				connectCallback.noDevice();
				disconnectDevice();
				timer.cancel();
				getServiceTimer = null;
			}
		}

	}

	/**
	 * Clearing targetDevice alone is enough to make isConnect report false; the GATT client is
	 * closed if one exists.
	 */
	public void disconnectDevice() {
		targetDevice = null;

		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
	}

	/**
	 * Two hex digits per byte, high nibble first: "0AFF" gives {0x0A, (byte)0xFF}. The input must
	 * have an even length, since charAt(i + 1) is read for every pair.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Each byte is masked to 0..255 and split into two nibbles: {0x0A, (byte)0xFF} gives "0AFF".
	 * The length and result are also logged.
	 */
	public static String byteArrayToＨexString(byte[] arg) {
		char[] hexChars = new char[arg.length * 2];
		for (int j = 0; j < arg.length; j++) {
			int v = arg[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		Log.i("byteLengthCheck", arg.length + " " + new String(hexChars));
		return new String(hexChars);
	}

	/**
	 * Values below 255 give one byte, others the low two bytes of the big-endian int. For example,
	 * 300 = 0x012C gives {0x01, 0x2C}, 255 gives {0x00, (byte)0xFF}, and -1 gives {(byte)0xFF}.
	 * Values above 0xFFFF lose their upper bytes.
	 */
	public static byte[] intToByteArray(int arg0) {

		byte[] tmp = ByteBuffer.allocate(4).putInt(arg0).array();
		byte[] ret;
		if (arg0 < 255) {
			ret = new byte[] { tmp[3] };
		} else {
			ret = new byte[] { tmp[2], tmp[3] };
		}
		return ret;
	}

	/**
	 * begin2 and end2 index the hex string, two characters per byte, end exclusive. For example,
	 * src {0x01, 0x2C, 0x05} with 0 and 4 parses "012C" to 300. The value is parsed as a long and
	 * cast, so spans longer than 8 digits keep only the low 32 bits.
	 */
	public static int byteArrayToInt(byte[] src, int begin2, int end2) {

		String hexString = byteArrayToＨexString(src);
		return (int) Long.parseLong(hexString.substring(begin2, end2), 16);

	}

	private int mConnectionState = STATE_DISCONNECTED;

	boolean isDfuMode = false;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				SharedPreferences pref = mContext.getSharedPreferences(
						"Freebee", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// Saves the address that hasDevice checks and retrieveDevice can reuse; commit
				// writes synchronously.
				editor.putString("device", targetDevice.getAddress()).commit();

				Log.i("connect", "Connected to GATT server.");
				isConnectOrNot = true;
				// Attempts to discover services after successful connection.
				mBluetoothGatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				Log.i("connect", "Disconnected from GATT server.");
				isConnectOrNot = false;
				targetDevice = null;
				targetChar = null;
				writeDescription = false;
				// A timer that still exists means setup never reached deviceReady, so noDevice is
				// sent. After ready, the timer is already null and a drop only resets the fields.
				if (getServiceTimer != null) {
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
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Any product other than "Impulse", including the default "Basic", uses the first
				// UUID set or the DFU set.
				String target = mContext.getSharedPreferences("SPECTRE",
						Context.MODE_PRIVATE).getString("Product", "Basic");

				targetService = null;
				// Stops at the first matching service; the log line below only runs for services
				// that didn't match.
				for (BluetoothGattService service : mBluetoothGatt
						.getServices()) {

					if (!target.equals("Impulse")) {

						if (service.getUuid().equals(Service_UUID)) {
							isDfuMode = false;
							targetService = service;
							break;
						} else if (service.getUuid().equals(DFUService_UUID)) {
							isDfuMode = true;
							targetService = service;
							break;
						}
					} else {
						if (service.getUuid().equals(Service_UUID2)) {
							isDfuMode = false;
							targetService = service;
							break;
						}
					}

					Log.i("service", service.getUuid() + "");
				}

				// With no match, no descriptor is written, so deviceReady never comes and a
				// running watchdog later reports noDevice.
				if (targetService == null) {
					Log.w("connect", "target service not found");
					return;
				}

				// Later matches overwrite earlier ones, so if both the normal and DFU
				// characteristics were present the last one listed would win.
				for (BluetoothGattCharacteristic characteristic : targetService
						.getCharacteristics()) {

					if (!target.equals("Impulse")) {
						Log.i("characteristic", characteristic.getUuid() + "");

						if (characteristic.getUuid().equals(Char2_UUID)) {
							targetChar = characteristic;
						} else if (characteristic.getUuid().equals(Char3_UUID)) {
							targetCharNotification = characteristic;

						} else if (characteristic.getUuid().equals(
								DFUChar2_UUID)) {
							targetChar = characteristic;
						} else if (characteristic.getUuid().equals(
								DFUChar3_UUID)) {
							targetCharNotification = characteristic;

						}

					} else {

						Log.i("characteristic", characteristic.getUuid() + "");

						if (characteristic.getUuid().equals(Char2_UUID2)) {
							targetChar = characteristic;
							targetCharNotification = characteristic;
							Log.i("service1", characteristic.getUuid() + "");
						}
					}
				}
				// This enables delivery on the phone side only; the descriptor write tells the
				// device to send. If local enabling fails, {0x0, 0x0} is written instead of the
				// enable value.
				boolean isEnable = mBluetoothGatt.setCharacteristicNotification(
						targetCharNotification, true);
				Log.i("Notification", "enable" + isEnable);

				BluetoothGattDescriptor descriptor = targetCharNotification
						.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
				if (isEnable) {
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					descriptor.setValue(new byte[] { 0x0, 0x0 });
				}
				// Completion arrives in onDescriptorWrite, which finishes setup.
				gatt.writeDescriptor(descriptor);
			} else {
				Log.w("connect", "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Forwarded with targetApi, the same tag that notifications get.
				connectCallback.readApi(targetApi, characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("write", "success");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.i("read", "success " + characteristic.getValue());
			// Each notification is passed on with the code of the most recent write, whichever
			// request it actually answers.
			connectCallback.readApi(targetApi, characteristic.getValue());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {

			// Only success marks the link ready; a failed write leaves writeDescription false, and
			// the watchdog, if running, later reports noDevice.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("write onDescriptorWrite", "success");
				writeDescription = true;

				if (getServiceTimer != null) {
					getServiceTimer.cancel();
					getServiceTimer = null;
				}

				connectCallback.deviceReady();
			}
		}

	};

	/**
	 * Plain scan: names starting with "MEC"; devices without a name are skipped.
	 */
	private LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			String deviceName = device.getName();

			if (deviceName != null && deviceName.startsWith("MEC")) {

				// Checked once here to avoid needless posts, and again inside the Runnable because
				// several posts for one address can queue before the first runs; adding happens on
				// the UI thread.
				if (!deviceRecords.contains(device.getAddress())) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (deviceRecords.contains(device.getAddress())) return;
							deviceRecords.add(device.getAddress());
							connectCallback.getDevice(device);

						}
					});
				}

			}
		}
	};

	/**
	 * Names starting with "MER" that also pass printScanRecord. A rejected device isn't recorded,
	 * so its later advertisements are checked again.
	 */
	private LeScanCallback mLeScanCallbackRev = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				final byte[] scanRecord) {

			String deviceName = device.getName();

			if (deviceName != null && deviceName.startsWith("MER")) {

				if (!deviceRecords.contains(device.getAddress())) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (deviceRecords.contains(device.getAddress())) return;
							if (printScanRecord(scanRecord)) {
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
	 * Names starting with "MEI"; it adds and reports directly on the scan-result thread, so
	 * getDevice runs there rather than on the UI thread.
	 */
	private LeScanCallback mLeScanCallbackImp = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			String deviceName = device.getName();

			if (deviceName != null && deviceName.startsWith("MEI")) {

				if (!deviceRecords.contains(device.getAddress())) {

					deviceRecords.add(device.getAddress());
					connectCallback.getDevice(device);

				}

			}
		}
	};

	/**
	 * Names starting with "MEC" or "FAC-AU".
	 */
	private LeScanCallback mLeScanCallbackDFU = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			String deviceName = device.getName();

			if (deviceName != null
					&& (deviceName.startsWith("MEC") || deviceName
							.startsWith("FAC-AU"))) {

				if (!deviceRecords.contains(device.getAddress())) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (deviceRecords.contains(device.getAddress())) return;
							deviceRecords.add(device.getAddress());
							connectCallback.getDevice(device);
						}
					});
				}

			}
		}
	};

	/**
	 * Names starting with "MER", "ZEC-DFU" or "STX-DFU"; unlike the Rev scan, there is no
	 * advertisement check.
	 */
	private LeScanCallback mLeScanCallbackDFUMER = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			String deviceName = device.getName();

			if (deviceName != null
					&& (deviceName.startsWith("MER")
							|| deviceName.startsWith("ZEC-DFU") || deviceName
							.startsWith("STX-DFU"))) {

				if (!deviceRecords.contains(device.getAddress())) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (deviceRecords.contains(device.getAddress())) return;
							deviceRecords.add(device.getAddress());
							connectCallback.getDevice(device);
						}
					});
				}

			}
		}
	};

	/**
	 * Names starting with "MEI" or "FAC-DFU", posted to the UI thread like the others.
	 */
	private LeScanCallback mLeScanCallbackDFUMEI = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			String deviceName = device.getName();

			if (deviceName != null
					&& (deviceName.startsWith("MEI") || deviceName
							.startsWith("FAC-DFU"))) {

				if (!deviceRecords.contains(device.getAddress())) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (deviceRecords.contains(device.getAddress())) return;
							deviceRecords.add(device.getAddress());
							connectCallback.getDevice(device);
						}
					});
				}

			}
		}
	};

	/**
	 * Static and shared by all parses: the AdRecord constructor writes it, and printScanRecord
	 * resets and then reads it.
	 */
	static String ffPosition = "";

	/**
	 * Returns true only when the last manufacturer-type record (type 0xFF) holds exactly the data
	 * bytes 01 FF 01. ffPosition is reset first because parseScanRecord sets it through the
	 * AdRecord constructor. With no such record, it stays empty and the result is false;
	 * everything else only logs.
	 */
	public boolean printScanRecord(byte[] scanRecord) {
		ffPosition = "";
		// Simply print all raw bytes
		try {
			String decodedRecord = new String(scanRecord, "UTF-8");
			
			Log.d("DEBUG", "decoded String : "
					+ ByteArrayToString(scanRecord));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Parse data bytes into individual records
		List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);

		// Print individual records
		if (records.size() == 0) {
			Log.i("DEBUG", "Scan Record Empty");
		} else {
			
			Log.i("DEBUG", "Scan Record: "
					+ TextUtils.join(",", records));
		}

		return ffPosition.equals("01FF01");
	}

	/**
	 * One advertisement record; building it logs the fields and, for type 0xFF, updates
	 * ffPosition.
	 */
	public static class AdRecord {

		public AdRecord(int length, int type, byte[] data) {
			try {
				String dataString = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.d("DEBUG", "Length: " + length + " Type : " + type + " Data : "
					+ ByteArrayToString(data));

			// manufacturer specific data (0xFF as a signed byte)
			if (type == -1) {
				// type is a signed byte, so 0xFF arrives as -1; if several such records appear,
				// the last one wins.
				ffPosition = byteArrayToＨexString(data);
			}

		}

		/**
		 * Walks length-type-data records. For example, {0x02, 0x01, 0x06, 0x00} gives length 2,
		 * type 1 and data {0x06}, then index moves to 3, where the zero length ends parsing. A
		 * truncated record or a zero type also stops it.
		 */
		public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
			List<AdRecord> records = new ArrayList<AdRecord>();

			int index = 0;
			while (index < scanRecord.length) {
				// The length counts the type byte plus the data bytes, so the data is length - 1
				// bytes long.
				int length = scanRecord[index++] & 0xFF;
				// Done once we run out of records
				if (length == 0)
					break;

				// Done if the record does not fit in the remaining bytes
				if (index + length > scanRecord.length)
					break;

				// Kept signed, so type bytes 0x80–0xFF become negative values.
				int type = scanRecord[index];
				// Done if our record isn't a valid type
				if (type == 0)
					break;

				// Data starts after the type byte and ends before the next record's length byte.
				byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index
						+ length);

				records.add(new AdRecord(length, type, data));
				// Advance
				index += length;
			}

			return records;
		}

	}

	/**
	 * Writes each byte as a signed decimal followed by a space: {(byte)0xFF, 0x0A} gives "-1 10 ".
	 */
	public static String ByteArrayToString(byte[] ba) {
		StringBuilder hex = new StringBuilder(ba.length * 2);
		for (byte b : ba)
			hex.append((int) b + " ");

		return hex.toString();
	}

	/**
	 * Returns null, so binding yields no interface; callers reach the object through getInstance
	 * instead.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
