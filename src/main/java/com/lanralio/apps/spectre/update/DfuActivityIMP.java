/*
 * Drives a firmware update of the user's watch over Bluetooth LE with the Nordic DFU library,
 * using the ZIP package bundled as an asset and copied into app storage. onCreate reads the watch
 * MAC from the local database and derives the address the watch uses in DFU mode (the MAC plus
 * one). Tapping next either scans for the watch or connects to it through FreebeeManager, sends
 * the DFU command, disconnects, and after a delay clicks buttonBottom to start DfuService. Worker
 * threads sleep and then post clicks or Messages to the UI thread, where three Handlers move the
 * flow forward. The counters failCounter, bluetoothFailCounter and dfuWithoutA4Command decide when
 * to retry automatically and when to show the retry panel or give up.
 */
package com.lanralio.apps.spectre.update;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.BLEService;
import com.lanralio.apps.spectre.update.fragment.UploadCancelFragment;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Activity that uploads the bundled firmware package to the watch over DFU.
 */
public class DfuActivityIMP extends AppCompatActivity implements
        UploadCancelFragment.CancelFragmentListener,
        LoaderManager.LoaderCallbacks<Cursor>, FreebeeManager.FreebeeManagerCallback {
    private static final String TAG = "DfuActivity";

    /**
     * Bundle keys that onCreate reads when it restores state after recreation.
     */
    private static final String DATA_DEVICE = "device";
    private static final String DATA_FILE_TYPE = "file_type";
    private static final String DATA_FILE_TYPE_TMP = "file_type_tmp";
    private static final String DATA_FILE_PATH = "file_path";
    private static final String DATA_FILE_STREAM = "file_stream";
    private static final String DATA_INIT_FILE_PATH = "init_file_path";
    private static final String DATA_INIT_FILE_STREAM = "init_file_stream";
    private static final String DATA_STATUS = "status";

    /**
     * SharedPreferences keys that onUploadClicked writes with the device name and the shown file
     * details before starting the upload.
     */
    private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";


    /**
     * Written to the "watchversion" and "watchversion2" preferences after a successful upload, and
     * shown as the version when no watchversion is stored yet.
     */
    public static final String DFU_TARGET_VERSION = "MEI-V03D";
    public static final String DFU_TARGET_VERSION2 = "MEI-V03D";

    private static final String EXTRA_URI = "uri";

    public SlidingMenu mSlidingMenu;
    /**
     * Automatic upload retries so far. autoClickThread increments it after each retry click, and
     * showErrorMessage compares it with 9 or 6 to decide whether to stop retrying.
     */
    int failCounter = 0;
    /**
     * Zero until the first noDevice report. ringHandler case 4 then sets it to 1 and retries the
     * connection once before falling back to a direct DFU attempt.
     */
    int bluetoothFailCounter = 0;
    /**
     * Becomes 1 once an upload is tried without first sending the DFU command. That lowers the
     * retry limit in showErrorMessage, and a further noDevice report makes ringHandler give up.
     */
    int dfuWithoutA4Command = 0;
    /**
     * Tick count for the "starting" animation. startingWordThread increments it and resets it to
     * zero when interrupted.
     */
    int startingWordCount = 0;


    /**
     * 0 selects the ZIP path in onUploadClicked and the ZIP extension check in updateFileInfo.
     * onCreate always ends with it set to 0.
     */
    private int mFileType;
    private int mFileTypeTmp;
    private String mFilePath;
    private TextView mFileNameView;
    private TextView mFileTypeView;
    private TextView mFileSizeView;
    private ProgressBar mProgressBar;
    private TextView mTextPercentage;
    private TextView mTextUploading;
    private Uri mFileStreamUri;
    private String mInitFilePath;
    private Uri mInitFileStreamUri;
    /**
     * Set by updateFileInfo when the file extension matches the expected type. onUploadClicked
     * does nothing while it is false.
     */
    private boolean mStatusOk;
    private BluetoothDevice mSelectedDevice;
    ImageButton btn_Refresh;
    private Button buttonBottom;
    private ImageView buttonBottom2;
    private ImageView imageButtonMenu;
    RelativeLayout relativeLayoutProgress;
    RelativeLayout relativeLayoutNext;
    RelativeLayout relativeLayoutRetry;
    TextView textView3;

    /**
     * Row id of the user's device in spectre_device, looked up from spectre_user by userId.
     */
    private long deviceId;

    private long userId;

    /**
     * The watch's normal MAC address as stored in spectre_device, in colon-separated hex.
     */
    private String deviceMac;

    /**
     * Address the watch advertises under in DFU mode, computed by macAddressPlus1. It is the
     * target passed to DfuServiceInitiator.
     */
    private String deviceMacDFU;

    /**
     * Asset name of the firmware package. The same name is used for the copy in getFilesDir() that
     * is uploaded.
     */
    private String dfuHexName = "mei_v03d.zip";

    private ProgressDialog loadingDialog;

    Timer scanTimer;

    /**
     * Devices reported through getDevice during a scan. It is cleared when a scan starts, and
     * scanHandler inspects only its first entry.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();

    Thread scanT;

    /**
     * Runs the "starting . . ." text animation. Most steps of the flow interrupt it once the next
     * stage begins.
     */
    Thread startingWordT;

    Thread closebleT;
    Thread dfuT;

    Thread finishDFUT;

    Thread upgradeT;


    FreebeeManager freebeeManager;

    ImageView imageViewNext;

    TextView textViewVersion;

    /**
     * Progress callbacks from DfuService. They arrive only between onResume and onPause, because
     * that is where the listener is registered and unregistered.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_starting);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_starting);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_disconnect);
        }

        // Shows completion, then after 500 ms runs onTransferCompleted and cancels the DFU
        // progress notification by its id.
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            mTextPercentage.setText(R.string.dfu_complete);
            // A Handler built with no arguments posts to the looper of the thread that creates it,
            // here the thread delivering this callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTransferCompleted();
                    final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(283);
                }
            }, 500);
        }

        // An aborted upload only shows the cancel toast after 200 ms. It does not retry or change
        // the retry panel.
        @Override
        public void onDfuAborted(final String deviceAddress) {
            mTextPercentage.setText("Aborted");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onUploadCanceled();
                    final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(283);
                }
            }, 200);
        }

        // Switches the bar from indeterminate to real progress and mirrors the percent as text.
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
            mTextPercentage.setText(percent + "%");

            Log.i("percent", "" + percent);

            // A multi-part package shows "part n of m". For example, currentPart 2 of partsTotal 2
            // during the application part of a two-part ZIP.
            if (partsTotal > 1)
                mTextUploading.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            else
                mTextUploading.setText(R.string.dfu_uploading);
        }

        // showErrorMessage decides between an automatic retry and the retry panel, and the
        // notification is cleared 200 ms later.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            showErrorMessage(message);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(283);
                }
            }, 200);
        }
    };

    /**
     * Sets up the screen, makes sure the firmware file exists, loads the watch MAC from the
     * database and computes the DFU address. No scan or upload starts until the next button is
     * tapped.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // EventBus rejects a second registration of the same subscriber, so any earlier
        // registration is removed first.
        if (EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().unregister(this);

        }
        EventBus.getDefault().register(this);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_update);

        setGUI();
        // From API 23 on, storage permission must be requested at runtime. The result is not
        // awaited, and the rest of onCreate continues at once.
        if (Build.VERSION.SDK_INT >= 23) {

            this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

        }


        mFileType = 0;
        // Restores the upload state after recreation. mStatusOk stays true if it was already true.
        if (savedInstanceState != null) {
            mFileType = savedInstanceState.getInt(DATA_FILE_TYPE);
            mFileTypeTmp = savedInstanceState.getInt(DATA_FILE_TYPE_TMP);
            mFilePath = savedInstanceState.getString(DATA_FILE_PATH);
            mFileStreamUri = savedInstanceState.getParcelable(DATA_FILE_STREAM);
            mInitFilePath = savedInstanceState.getString(DATA_INIT_FILE_PATH);
            mInitFileStreamUri = savedInstanceState.getParcelable(DATA_INIT_FILE_STREAM);
            mSelectedDevice = savedInstanceState.getParcelable(DATA_DEVICE);
            mStatusOk = mStatusOk || savedInstanceState.getBoolean(DATA_STATUS);
        }


        // The asset is copied only the first time. Afterwards the copy in internal storage is
        // reused.
        File rawFile = new File(getFilesDir(), dfuHexName);
        if (!rawFile.exists())
            CopyAssetsbrochure();

        final File file = new File(getFilesDir(), dfuHexName);

        // Whatever was restored, the bundled ZIP is forced as the upload file.
        mFileType = 0;
        mFilePath = file.getAbsolutePath();
        Log.i("path", mFilePath);
        Log.i("path", String.valueOf(rawFile.exists()));
        // The label shows type 4 ("Application"), while the extension check inside uses mFileType,
        // which is 0 (ZIP). So "mei_v03d.zip" sets mStatusOk to true.
        updateFileInfo(file.getName(), file.length(), 4);

        // userId must already be stored under "USERID". The queries below read the first row
        // without checking that one exists.
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);

        // Shows the last recorded watch firmware version, or DFU_TARGET_VERSION when none is
        // stored.
        String watchVersion = settings.getString("watchversion", DfuActivityIMP.DFU_TARGET_VERSION);
        Log.i("watchVersion", watchVersion);
        textViewVersion = (TextView) findViewById(R.id.textViewVersionCode);
        textViewVersion.setText(watchVersion);

        textView3 = (TextView) findViewById(R.id.textView3);
        textView3.setText(getString(R.string.update_des2));

        // Two lookups: spectre_user gives the user's device row id, and spectre_device gives that
        // device's MAC.
        MyDBHelper dbhelper = new MyDBHelper(DfuActivityIMP.this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        Cursor cursor;
        cursor = db.rawQuery(
                "select userDeviceId from spectre_user where _id =?",
                new String[]{"" + userId});
        cursor.moveToFirst();
        String userDeviceId = cursor.getString(0);
        deviceId = Long.valueOf(userDeviceId);
        cursor.close();

        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + userDeviceId});
        cursor.moveToFirst();
        deviceMac = cursor.getString(0);

        db.close();
        dbhelper.close();
        cursor.close();

        // Must run after deviceMac is loaded, because it parses that string.
        macAddressPlus1();

        relativeLayoutProgress = (RelativeLayout)findViewById(R.id.relativeLayoutProgress);
        relativeLayoutNext = (RelativeLayout)findViewById(R.id.relativeLayoutNext);
        relativeLayoutRetry = (RelativeLayout)findViewById(R.id.relativeLayoutRetry);
        imageViewNext = (ImageView)findViewById(R.id.imageViewNext);
        // The flow starts only when imageViewNext is tapped, which runs clickNext.
        imageViewNext.setOnClickListener(clickNext);


    }


    // The device advertises in DFU mode with its MAC address incremented by one
    void macAddressPlus1() {
        // Treats the MAC as an array of byte values and adds one to the last byte, carrying into
        // earlier bytes.
        String device = deviceMac;

        ArrayList<String> macArray = new ArrayList<String>();

        String[] list = device.split(":");
        macArray = new ArrayList<String>(Arrays.asList(list));

        ArrayList<Integer> macTable = new ArrayList<Integer>();
        for (int i = 0; i < macArray.size(); i++) {
            Integer converted = Integer.valueOf(macArray.get(i), 16);
            macTable.add(converted);
        }

        // For example, "AA:BB:CC:DD:EE:FF" gives a last value of 0xFF + 1 = 256, which the loop
        // below turns into 0x00 and carries into 0xEE.
        macTable.set(macTable.size() - 1, macTable.get(macTable.size() - 1) + 1);


        // Each pass checks the byte at cursor-1. If it overflowed past 255, it subtracts 256,
        // moves one byte left and adds the carry there. Continuing the example: index 5 becomes 0,
        // index 4 becomes 0xEF, then 0xEF is at most 255, so the loop stops.
        Boolean carry;
        int cursor = macTable.size();
        do {
            if (macTable.get(cursor - 1) > 255) {
                carry = true;
                macTable.set(cursor - 1, macTable.get(cursor - 1) - 256);
                cursor--;
                macTable.set(cursor - 1, macTable.get(cursor - 1) + 1);
            } else
                carry = false;
        } while (carry);

        // Rebuilds the address as two uppercase hex digits per byte joined by colons. The example
        // gives "AA:BB:CC:DD:EF:00".
        String listItem = "";
        for (int i = 0; i < macArray.size(); i++) {
            if (macTable.get(i) == 0)
                listItem = listItem + "00";
            else

                listItem = listItem + String.format("%02X", macTable.get(i));
            if (i != macArray.size() - 1)
                listItem = listItem + ":";
        }

        deviceMacDFU = listItem;

    }


    /**
     * First runs 6 s after scheduling. stopScan cancels the timer, so the repeat period never
     * fires again.
     */
    class ScanTimerTask extends TimerTask {
        @Override
        public void run() {
            stopScan();
        }
    }

    /**
     * Any open connection is dropped before scanning. Results arrive through the getDevice
     * callback, and scanThread's timer ends the scan.
     */
    void startScan() {
        listRowArray.clear();
        freebeeManager = FreebeeManager.getInstance(DfuActivityIMP.this);
        freebeeManager.setCallback(DfuActivityIMP.this);
        if (freebeeManager.isConnect())
            freebeeManager.disconnectDevice();
        freebeeManager.startDFUScanMEI();


    }

    /**
     * Called on the Timer thread. Message 1 hands the scan results to scanHandler on the UI
     * thread.
     */
    void stopScan() {
        freebeeManager.stopDFUScanMEI();
        scanTimer.cancel();
        Message msg = new Message();
        msg.what = 1;
        scanHandler.sendMessage(msg);
    }


    /**
     * Clears old results, arms the 6 s stop timer and then starts the scan, so the timer always
     * exists before stopScan can use it.
     */
    public class scanThread implements Runnable {

        @Override
        public void run() {

            listRowArray.clear();

            scanTimer = new Timer();
            scanTimer.schedule(new ScanTimerTask(), 6000, 6000);
            startScan();
        }
    }


    /**
     * Created during construction on the UI thread, so it handles scan results there. Message 1
     * means the scan has ended.
     */
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Outcome of a scan. If the watch is found under its normal MAC with a name
                    // starting "MEI", a connect is started through upGradeThread. If it is found
                    // under the DFU MAC with a name starting "FAC-DFU", it is already in DFU mode
                    // and the upload is started directly. If the list is empty, the connect path
                    // is also tried.
                    if (listRowArray.size() > 0) {
                        // Only the first scanned device is checked
                        int i = 0;
                        if (i < listRowArray.size()) {
                            Log.i("scanHandler", "" + i);

                            Log.i("scanHandler", listRowArray.get(i).getAddress());
                            if (listRowArray.get(i).getAddress().equals(deviceMac))//Equal MEI
                            {

                                if (listRowArray.get(i).getName().startsWith("MEI")) {
                                    Log.i("scanHandler", "MEC found");
                                    upgradeT = new Thread(new upGradeThread());
                                    upgradeT.start();
                                }
                                // This break leaves the switch, as does the one at the end of the
                                // case.
                                break;
                            } else if (listRowArray.get(i).getAddress().equals(deviceMacDFU))//Equal FAC-DFU
                            {

                                if (listRowArray.get(i).getName().startsWith("FAC-DFU")) {
                                    Log.i("scanHandler", "FAC-DFU found");
                                    dfuT = new Thread(new dfuThread());

                                    dfuT.start();
                                    // Stops the "starting" animation, because the upload's own
                                    // progress text takes over.
                                    startingWordT.interrupt();
                                }

                            }
                        }
                    } else {

                        upgradeT = new Thread(new upGradeThread());
                        upgradeT.start();
                    }
                    break;
                default:
                    break;
            }

        }
    };


    /**
     * Retries the upload: it waits 1 s, clicks buttonBottom on the UI thread, then counts the
     * attempt in failCounter.
     */
    public class autoClickThread implements Runnable {

        @Override
        public void run() {
            Log.i("DufActivity", "autoClickThread start");
            try {
                synchronized (this) {

                    Thread.sleep(1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonBottom.performClick();
                        }
                    });
                    // The increment happens after the click is posted, so showErrorMessage sees
                    // the old count if the retry fails quickly.
                    failCounter++;
                }
            } catch (InterruptedException e) {
                Log.d("upGradeThread", "Thread error");
            }
        }
    }

    /**
     * Waits 3 s so the watch can restart and advertise in DFU mode, then clicks buttonBottom on
     * the UI thread to start the upload.
     */
    public class dfuThread implements Runnable {

        @Override
        public void run() {
            Log.i("DufActivity", "dfuThread start");
            try {
                synchronized (this) {

                    Thread.sleep(3000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonBottom.performClick();
                            Log.i("DufActivity", "dfuThread click");
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("dufThread", "Thread error");
            }
        }
    }


    /**
     * Waits 1 s, giving the DFU command time to be written, then drops the normal connection
     * through endConnectDevice.
     */
    public class closebleThread implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
                endConnectDevice();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After 500 ms it clicks the refresh button. refreshClickListener posts DFUActivityEvent,
     * which leads to ringHandler case 3 and a connection attempt.
     */
    public class upGradeThread implements Runnable {

        @Override
        public void run() {
            Log.i("DufActivity", "upGradeThread start");
            try {
                synchronized (this) {

                    Thread.sleep(500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_Refresh.performClick();
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("upGradeThread", "Thread error");
            }
        }
    }

    /**
     * Resets all retry counters, then closes the screen after 500 ms.
     */
    public class dfuFinishT implements Runnable {

        @Override
        public void run() {
            failCounter = 0;
            dfuWithoutA4Command = 0;
            bluetoothFailCounter = 0;
            Log.i("DufActivity", "dfuFinishT start");
            try {
                synchronized (this) {

                    Thread.sleep(500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("dfuFinishT", "Thread error");
            }
        }
    }

    /**
     * Posts a tick to checkHandler about every 900 ms until interrupted.
     */
    public class startingWordThread implements Runnable {
        static final int RUNNING = 1;
        static final int DONE = 0;
        int mState;

        @Override
        public void run() {
            mState = RUNNING;
            // An interrupt that arrives while sendMessage is running leaves the interrupted flag
            // set, so the next sleep throws at once and the loop still ends.
            while (mState == RUNNING) {
                try {
                    Thread.sleep(900);

                    startingWordCount++;

                    Message msg = new Message();
                    msg.what = 1;
                    checkHandler.sendMessage(msg);

                } catch (InterruptedException ex) {
                    // Ending here resets startingWordCount, so the next animation starts without
                    // dots.
                    Log.e("ERROR", "Thread was Interrupted");
                    mState = DONE;
                    startingWordCount = 0;
                }
            }
        }

    }


    /**
     * Appends count mod 4 " . " groups to the starting text. For example, count 6 gives 6 % 4 = 2
     * groups, and count 8 gives none, so the dots cycle from 0 to 3.
     */
    private Handler checkHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    int tempCount = startingWordCount % 4;
                    String tempStarting = getResources().getString(R.string.dfu_starting);
                    for (int i = 0; i < tempCount; i++)
                        tempStarting = tempStarting + " . ";

                    mTextUploading.setText(tempStarting);

                    break;
                default:
                    break;
            }

        }
    };


    /**
     * Switches to the progress panel and hides the menu, then connects directly if the BLE service
     * reports a connection, and otherwise scans first. In both cases the starting animation
     * begins.
     */
    View.OnClickListener clickNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            relativeLayoutNext.setVisibility(RelativeLayout.INVISIBLE);
            relativeLayoutProgress.setVisibility(RelativeLayout.VISIBLE);
            imageButtonMenu.setVisibility(ImageView.INVISIBLE);

            if (BLEService.isBleServiceConnect()) {
                upgradeT = new Thread(new upGradeThread());
                upgradeT.start();
            } else {
                scanT = new Thread(new scanThread());
                scanT.start();
            }
            startingWordT = new Thread(new startingWordThread());
            startingWordT.start();

        }
    };

    /**
     * Posting DFUActivityEvent here delivers it to onEvent, which sends message 3 to ringHandler
     * to connect to the watch.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new DFUActivityEvent());
            imageButtonMenu.setVisibility(ImageView.INVISIBLE);
            buttonBottom2.setVisibility(ImageView.INVISIBLE);
            relativeLayoutRetry.setVisibility(RelativeLayout.INVISIBLE);
            relativeLayoutProgress.setVisibility(RelativeLayout.VISIBLE);


        }
    };


    /**
     * Starts a fresh attempt from the retry panel. It clears all counters so showErrorMessage
     * again allows the full number of automatic retries, then rescans.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i("Retry click", "reset");
            failCounter = 0;
            dfuWithoutA4Command = 0;
            bluetoothFailCounter = 0;
            if (!freebeeManager.isConnect())
                freebeeManager.disconnectDevice();
            scanT = new Thread(new scanThread());
            scanT.start();
            startingWordT = new Thread(new startingWordThread());
            startingWordT.start();

            imageButtonMenu.setVisibility(ImageView.INVISIBLE);
            buttonBottom2.setVisibility(ImageView.INVISIBLE);
            relativeLayoutRetry.setVisibility(RelativeLayout.INVISIBLE);
            mTextUploading.setText(R.string.dfu_retry);
            relativeLayoutProgress.setVisibility(RelativeLayout.VISIBLE);
        }
    };

    /**
     * The menu button is the only way out the user has, because onBackPressed is ignored.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };


    /**
     * Bound to the main looper, so every case runs on the UI thread. Case 1 marks that the normal
     * connection was closed and only logs. Cases 3 and 4 drive the connect and recovery steps.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    Log.i("Dfu command", "right here");
                    break;
                // The 500 ms sleep blocks the UI thread before upgradeT is started.
                case 2:

                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    try {
                        Thread.sleep(500);
                        startingWordT.interrupt();
                        upgradeT.start();
                    } catch (InterruptedException e) {
                        Log.d("DfuActivity sleep", "error");
                    }
                    break;
                // Connects to the watch by its stored MAC if not connected, otherwise disconnects.
                // The deviceMac here is a local reread from the database that shadows the field.
                // FreebeeManager continues the flow through the deviceReady or noDevice callbacks.
                case 3:
                    freebeeManager = FreebeeManager.getInstance(DfuActivityIMP.this);
                    if (!freebeeManager.isConnect()) {


                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.d("DfuActivity sleep", "error");
                        }
                        MyDBHelper dbhelper = new MyDBHelper(DfuActivityIMP.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();

                        Cursor cursor;
                        cursor = db.rawQuery(
                                "select userDeviceId from spectre_user where _id =?",
                                new String[]{"" + userId});
                        Log.d("jsmith debug :", "select userDeviceId from spectre_user where _id =?");
                        cursor.moveToFirst();
                        String userDeviceId = cursor.getString(0);
                        deviceId = Long.valueOf(userDeviceId);
                        cursor.close();

                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + userDeviceId});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);

                        dbhelper.close();
                        db.close();
                        cursor.close();

                        freebeeManager.setCallback(DfuActivityIMP.this);
                        freebeeManager.retrieveDevice(deviceMac);
                    } else
                        freebeeManager.disconnectDevice();
                    break;
                // The watch could not be reached. The first failure retries the connection, the
                // second tries an upload straight to the DFU address without sending the command,
                // and the third shows a "no device" dialog that closes the screen.
                case 4:
                    if (bluetoothFailCounter != 0) {
                        // Second failure: drop any connection, then after 3 s click buttonBottom
                        // in case the watch is already in DFU mode. This is recorded in
                        // dfuWithoutA4Command.
                        if (dfuWithoutA4Command == 0) {

                            closebleT = new Thread(new closebleThread());
                            closebleT.start();


                            dfuT = new Thread(new dfuThread());
                            startingWordT.interrupt();
                            dfuT.start();
                            dfuWithoutA4Command++;
                        } else {

                            // Third failure: both counters are reset and confirming the dialog
                            // closes the screen.
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            new AlertDialog.Builder(DfuActivityIMP.this)
                                    .setTitle(getText(R.string.notice))
                                    .setMessage(R.string.no_device_find)
                                    .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }

                                    }).show();
                            bluetoothFailCounter = 0;
                            dfuWithoutA4Command = 0;
                            startingWordT.interrupt();

                        }
                    } else {

                        // First failure: it is counted, and upGradeThread repeats the
                        // refresh-driven connect.
                        bluetoothFailCounter++;
                        Thread recommandT = new Thread(new upGradeThread());
                        recommandT.start();
                        startingWordT.interrupt();

                    }
                    break;
            }

        }
    };

    /**
     * Back is ignored so the user cannot leave in the middle of the update sequence.
     */
    @Override
    public void onBackPressed() {


    }


    /**
     * Drops the normal BLE connection and any loading dialog, then signals ringHandler with
     * message 1. Both closebleThread and readApi use it.
     */
    private void endConnectDevice() {

        if (freebeeManager != null) {

            freebeeManager.disconnectDevice();

        }
        if (loadingDialog != null) {


            loadingDialog.dismiss();

        }

        Message ringMsg = new Message();
        ringMsg.what = 1;
        ringHandler.sendMessage(ringMsg);
    }

    /**
     * Binds the views. buttonBottom gets no listener here; the threads and retries that call
     * performClick rely on whatever click handling the layout gives it.
     */
    private void setGUI() {

        imageButtonMenu = (ImageView) findViewById(R.id.imageButtonMenu);

        buttonBottom = (Button) findViewById(R.id.buttonBottom);
        buttonBottom2 = (ImageView) findViewById(R.id.buttonBottom2);
        buttonBottom2.setOnClickListener(retryClickListener);


        imageButtonMenu.setOnClickListener(menuClickListener);
        

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);
        mTextPercentage = (TextView) findViewById(R.id.textviewProgress);
        mTextUploading = (TextView) findViewById(R.id.textviewUploading);

        mFileNameView = (TextView) findViewById(R.id.file_name);
        mFileTypeView = (TextView) findViewById(R.id.file_type);


        mFileSizeView = (TextView) findViewById(R.id.file_size);


        btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
        btn_Refresh.setOnClickListener(refreshClickListener);
    }

    /**
     * The progress listener is registered only while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    /**
     * Fills in the file labels and sets mStatusOk from the file name's extension, using the
     * mFileType field rather than the fileType parameter.
     */
    private void updateFileInfo(final String fileName, final long fileSize, final int fileType) {
        mFileNameView.setText(fileName);
        switch (fileType) {
            case 0:
                mFileTypeView.setText("Distribution packet (ZIP)");
                break;
            case 1:
                mFileTypeView.setText("Soft Device");
                break;
            case 2:
                mFileTypeView.setText("Bootloader");
                break;
            case 4:
                mFileTypeView.setText("Application");
                break;
        }
        mFileSizeView.setText(fileSize + "bytes");

        // With mFileType 0, "mei_v03d.zip" yields the extension "zip", which matches "(?i)ZIP".
        final String extension = mFileType == 0 ? "(?i)ZIP" : "(?i)HEX|BIN"; // matches case insensitive HEX or hex
        mStatusOk = MimeTypeMap.getFileExtensionFromUrl(fileName).matches(extension);

        Log.i("String Extension", "0");
        Log.i("String Extension", extension);
        Log.i("String mFileType", String.valueOf(mFileType));

        // No init packet is used. The ZIP path in onUploadClicked does not read these, and the HEX
        // or BIN path passes them as null.
        mInitFilePath = null;
        mInitFileStreamUri = null;
    }


    /**
     * Copies the asset whose name matches dfuHexName, ignoring case, into getFilesDir() under
     * dfuHexName, and stops after the first successful copy.
     */
    private void CopyAssetsbrochure() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
        for (int i = 0; i < files.length; i++) {
            String fStr = files[i];
            if (fStr.equalsIgnoreCase(dfuHexName))
            {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(files[i]);
                    out = new FileOutputStream(new File(getFilesDir(), dfuHexName));
                    copyFile(in, out);
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                    // A failed copy only logs, and the loop goes on to the remaining asset names.
                    break;
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. A short read writes only the bytes read.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * After a successful upload it records DFU_TARGET_VERSION as the watch version, then after 8 s
     * opens SyncTimeActivity with fromHelp set and closes this screen.
     */
    private void onTransferCompleted() {
        clearUI(true);
        Toast.makeText(this, R.string.dfu_success, Toast.LENGTH_SHORT).show();
        freebeeManager.disconnectDevice();
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // Each commit() writes the preference synchronously before the next line runs.
        settings.edit().putString("watchversion", DFU_TARGET_VERSION).commit();
        settings.edit().putString("watchversion2", DFU_TARGET_VERSION2).commit();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(DfuActivityIMP.this, SyncTimeActivity.class);
                Bundle bundle = new Bundle();//用Bundle携带数据
                bundle.putBoolean("fromHelp", true);
                i.putExtras(bundle);
                startActivity(i);
                finish();
            }
        }, 1000 * 8);



    }

    /**
     * Runs on abort. The message is fixed English text rather than a string resource.
     */
    public void onUploadCanceled() {
        Toast.makeText(this, "Uploading of the application has been canceled.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Either retries automatically through autoClickThread or, past the limit, shows the retry
     * panel with a message picked from the error text. Every message below the limit leads to the
     * same retry.
     */
    private void showErrorMessage(final String message) {
        Log.i("ErrorMessage", message);
        Log.i("failCounter", "" + failCounter);
        // The limit is tighter after a direct DFU attempt. With dfuWithoutA4Command 0, errors seen
        // at failCounter 0 to 9 retry (ten retries) and the one at 10 stops. With 1, retries
        // continue through failCounter 6.
        if ((failCounter > 9 && dfuWithoutA4Command == 0) || (failCounter > 6 && dfuWithoutA4Command == 1)) {
            buttonBottom2.setVisibility(ImageView.VISIBLE);
            relativeLayoutRetry.setVisibility(RelativeLayout.VISIBLE);
            imageButtonMenu.setVisibility(ImageView.VISIBLE);
            relativeLayoutProgress.setVisibility(RelativeLayout.INVISIBLE);
            if (message.equals("DFU SERVICE NOT FOUND")) {
                Toast.makeText(this, R.string.dfu_service_not_found, Toast.LENGTH_SHORT).show();
                mTextUploading.setText(R.string.dfu_service_not_found);
            } else if (message.equals("GATT CONN TIMEOUT")) {
                Toast.makeText(this, R.string.dfu_timeout, Toast.LENGTH_SHORT).show();
                mTextUploading.setText(R.string.dfu_timeout);
            } else {
                Toast.makeText(this, R.string.dfu_error, Toast.LENGTH_SHORT).show();
                mTextUploading.setText(R.string.dfu_error);
            }

        } else {
            if (message.equals("DFU SERVICE NOT FOUND")) {
                Thread autoClickT = new Thread(new autoClickThread());
                autoClickT.start();
            } else if (message.equals("GATT CONN TIMEOUT")) {
                Thread autoClickT = new Thread(new autoClickThread());
                autoClickT.start();
            } else if (message.equals("GATT ERROR")) {
                Thread autoClickT = new Thread(new autoClickThread());
                autoClickT.start();
            }else if (message.equals("GATT CONN TERMINATE LOCAL HOST")){
                Thread autoClickT = new Thread(new autoClickThread());
                autoClickT.start();
            }
            else {
                Thread autoClickT = new Thread(new autoClickThread());
                autoClickT.start();
            }
        }
    }

    /**
     * Hides the progress bar. With clearDevice true both bottom buttons are disabled; otherwise
     * buttonBottom is re-enabled.
     */
    private void clearUI(final boolean clearDevice) {
        mProgressBar.setVisibility(View.INVISIBLE);

        if (clearDevice) {
            buttonBottom.setEnabled(false);
            buttonBottom.setText(R.string.dfu_retry);
            buttonBottom2.setEnabled(false);
        } else
            buttonBottom.setEnabled(true);
    }


    /**
     * Reports whether DfuService appears among the running services by comparing class names.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Pauses a running upload through the DFU library's local broadcast, with action value 0,
     * before showing the cancel dialog. The fragment reports back through onCancelUpload.
     */
    private void showUploadCancelDialog() {
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        final Intent pauseAction = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        pauseAction.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", 0);
        manager.sendBroadcast(pauseAction);

        final UploadCancelFragment fragment = UploadCancelFragment.getInstance();
        fragment.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Resets the progress display to an empty percentage and the "uploading" text before the
     * service reports progress.
     */
    private void showProgressBar() {

        mProgressBar.setVisibility(View.VISIBLE);
        mTextPercentage.setVisibility(View.VISIBLE);
        mTextPercentage.setText(null);
        mTextUploading.setText(R.string.dfu_uploading);
        mTextUploading.setVisibility(View.VISIBLE);
        buttonBottom.setEnabled(true);
        buttonBottom.setText(R.string.dfu_retry);
    }

    /**
     * Starts DfuService against the DFU-mode address. It only runs when updateFileInfo accepted
     * the file, and it saves the shown file details under the PREFS_ keys first.
     */
    public void onUploadClicked(final View view) {
        // Check if the selected file is correct
        if (mStatusOk) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFS_DEVICE_NAME, "MEI");
            editor.putString(PREFS_FILE_NAME, mFileNameView.getText().toString());
            editor.putString(PREFS_FILE_TYPE, mFileTypeView.getText().toString());
            editor.putString(PREFS_FILE_SIZE, mFileSizeView.getText().toString());
            editor.apply();

            showProgressBar();

            // keepBond comes from the default preferences and is false when unset.
            final boolean keepBond = preferences.getBoolean("settings_keep_bond", false);


            final DfuServiceInitiator starter = new DfuServiceInitiator(deviceMacDFU).setDeviceName("MEI").setKeepBond(keepBond);
            // mFileType 0 uploads the ZIP at mFilePath. mFileStreamUri is set only when restored
            // from saved state.
            if (mFileType == 0) {
                starter.setZip(mFileStreamUri, mFilePath);
            } else {
                starter.setBinOrHex(mFileType, mFileStreamUri, mFilePath).setInitFile(mInitFileStreamUri, mInitFilePath);
            }
            Log.i("starter", "1");
            starter.start(this, DfuService.class);


        }
    }

    @Override
    public void onCancelUpload() {
        mProgressBar.setIndeterminate(true);
        mTextUploading.setText("Aborting");
        mTextPercentage.setText(null);
    }

    /**
     * Needs the Uri under EXTRA_URI in args. The query uses no projection, selection or sort.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final Uri uri = args.getParcelable(EXTRA_URI);
        return new CursorLoader(this /* context */, uri, null, null, null, null);
    }

    /**
     * Takes name and size from the first row, and replaces mFilePath only when a non-empty "_data"
     * column is present. A null or empty cursor shows the error text.
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        if (data != null && data.moveToNext()) {
            final String fileName = data.getString(data.getColumnIndex("_display_name"));
            final int fileSize = data.getInt(data.getColumnIndex("_size"));

            String filePath = null;
            final int dataIndex = data.getColumnIndex("_data");
            if (dataIndex != -1)
                filePath = data.getString(dataIndex);

            if (!TextUtils.isEmpty(filePath))
                mFilePath = filePath;

            // The size goes in as an int from getInt, so updateFileInfo receives it widened to
            // long.
            updateFileInfo(fileName, fileSize, mFileType);
        } else {
            mTextUploading.setText(R.string.dfu_error);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Do nothing
    }

    /**
     * Scan callback: collects every reported device for scanHandler, which looks only at the
     * first.
     */
    @Override
    public void getDevice(BluetoothDevice mDevice) {


        Log.i("get Divece", mDevice.getName());

        listRowArray.add(mDevice);


    }

    /**
     * Connection callback: writes the DFU command to the watch, stops the animation, drops the
     * connection after 1 s and clicks buttonBottom after 3 s. These delays run in parallel from
     * the same moment.
     */
    @Override
    public void deviceReady() {


        Log.i("DufActivity", "device ready");

        // Command that switches the watch into DFU mode
        String command = "A40329D05A";

        freebeeManager.writeApi(FreebeeManager.api_set_dfu, FreebeeManager.hexStringToByteArray(command));
        startingWordT.interrupt();
        closebleT = new Thread(new closebleThread());
        closebleT.start();
        Log.i("DufActivity", "send command");
        dfuT = new Thread(new dfuThread());
        dfuT.start();

    }


    /**
     * Forwarded to ringHandler case 4 so that the escalation counters are changed on the UI
     * thread.
     */
    @Override
    public void noDevice() {


        Message ringMsg = new Message();
        ringMsg.what = 4;
        ringHandler.sendMessage(ringMsg);
    }

    /**
     * Any reply from the watch ends the normal connection.
     */
    @Override
    public void readApi(int api, byte[] data) {

        Log.i("readApi", "here");
        endConnectDevice();

    }


    /**
     * Default EventBus delivery runs this on the posting thread, here the UI thread of the refresh
     * click. Message 3 starts the connect step.
     */
    @Subscribe
    public void onEvent(DFUActivityEvent eventId) {
        Message msg = new Message();
        msg.what = 3;
        ringHandler.sendMessage(msg);
        Log.i("Event", "DFUActivityEvent");

    }

    /**
     * Drops a live connection and unregisters from EventBus so the singleton bus releases this
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (freebeeManager != null && freebeeManager.isConnect())
            freebeeManager.disconnectDevice();


        if (EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().unregister(this);


        }
        super.onDestroy();

    }


    /**
     * Marker event with no data. refreshClickListener posts it and onEvent receives it.
     */
    public static class DFUActivityEvent {

    }


}
