/*
 * Runs a firmware update of the user's registered watch over Bluetooth, using a hex image bundled
 * in the app's assets and the watch MAC stored in the local database. Tapping Next starts a timed
 * scan and a "starting" text animation; the scan result either starts the upload at once (name
 * starting with FAC-AU) or clicks the refresh button, which connects to the watch so a command can
 * be written before the upload. Worker threads sleep and then post clicks or messages to the UI
 * thread, so each step is a delayed hand-off rather than a direct call. The shared counters
 * failCounter, bluetoothFailCounter and dfuWithoutA4Command decide how many automatic retries
 * happen before the Retry panel or a "no device" dialog is shown.
 */
package com.lanralio.apps.spectre.update;

import android.Manifest;
import android.app.ActivityManager;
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
import android.provider.MediaStore;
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
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.update.fragment.UploadCancelFragment;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Activity that also receives the cancel dialog's callback, cursor loader results and the
 * Bluetooth manager's callbacks (getDevice, deviceReady, readApi, noDevice), all of which feed the
 * update flow below.
 */
public class DfuActivity extends AppCompatActivity implements UploadCancelFragment.CancelFragmentListener, LoaderManager.LoaderCallbacks<Cursor>, FreebeeManager.FreebeeManagerCallback {
    /**
     * Written to the "watchversion2" preference after a completed upload; same value as
     * DFU_TARGET_VERSION.
     */
    public static final String DFU_TARGET_VERSION2 = "MikeEllis-V03C";
    /**
     * Written to the "watchversion" preference after a completed upload, and used as the displayed
     * version when that preference is not set yet.
     */
    public static final String DFU_TARGET_VERSION = "MikeEllis-V03C";
    /**
     * Keys under which onUploadClicked stores the device name and the file name, type and size
     * labels in the default shared preferences.
     */
    private final static String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private final static String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private final static String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    private final static String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";

    /**
     * Bundle key that onCreateLoader reads the content Uri from; the loader args must carry it.
     */
    private static final String EXTRA_URI = "uri";

    /**
     * Keys read back from the saved instance state in onCreate when the activity is recreated.
     */
    private static final String DATA_DEVICE = "device";
    private static final String DATA_FILE_PATH = "file_path";
    private static final String DATA_FILE_STREAM = "file_stream";
    private static final String DATA_FILE_TYPE = "file_type";
    private static final String DATA_FILE_TYPE_TMP = "file_type_tmp";
    private static final String DATA_INIT_FILE_PATH = "init_file_path";
    private static final String DATA_INIT_FILE_STREAM = "init_file_stream";
    private static final String DATA_STATUS = "status";
    /**
     * Number of automatic upload retries; autoClickThread adds one after each retry click, and
     * showErrorMessage compares it with 2, 6 and 9. Reset to 0 by the Retry button and by
     * dfuFinishT.
     */
    int failCounter = 0;
    /**
     * Number of noDevice reports handled by ringHandler case 4; while 0, a report triggers one
     * more connect attempt instead of a direct upload.
     */
    int bluetoothFailCounter = 0;
    /**
     * Set to 1 when the upload is started after a noDevice report without the command having been
     * written; a further report then ends with a dialog, and while it is 1 showErrorMessage gives
     * up after fewer failures.
     */
    int dfuWithoutA4Command = 0;
    /**
     * Tick count of the starting animation; checkHandler uses it modulo 4 to pick 0 to 3 dots, and
     * startingWordThread resets it to 0 when interrupted.
     */
    int startingWordCount = 0;
    private static final String TAG = "DfuActivity";
    private ImageView imageButtonMenu;
    ImageView imageViewNext;
    private Button buttonBottom;
    private ImageView buttonBottom2;
    TextView textViewVersion;
    private ProgressDialog loadingDialog;
    /**
     * Asset name of the firmware image; onCreate copies it into getFilesDir() under the same name
     * and uploads that copy.
     */
    private String dfuHexName = "mec_acme_ancs_v03c.hex";
    /**
     * The selected file type.
     */
    private int mFileType;

    /**
     * A flag indicating whether the selected file is correct.
     */
    private boolean mStatusOk;
    /**
     * Only restored from saved state; no shown code reads it afterwards.
     */
    private int mFileTypeTmp;

    private BluetoothDevice mSelectedDevice;

    RelativeLayout relativeLayoutProgress;
    RelativeLayout relativeLayoutNext;
    RelativeLayout relativeLayoutRetry;
    /**
     * Devices reported by getDevice during a scan; emptied at the start of every scan and read by
     * scanHandler once the scan timer fires.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();
    private String mFilePath;
    private Uri mFileStreamUri;
    private String mInitFilePath;
    private Uri mInitFileStreamUri;

    private TextView mFileNameView;
    private TextView mFileTypeView;
    private TextView mFileSizeView;



    private TextView mTextPercentage;
    private TextView mTextUploading;
    private ProgressBar mProgressBar;
    ImageButton btn_Refresh;

    /**
     * Current user's row id, read from the "SPECTRE" preferences with default 0 and used to look
     * up that user's device row.
     */
    private long userId;
    Timer scanTimer;
    private long deviceId;
    /**
     * MAC address of the user's registered watch, loaded from the database in onCreate; it is both
     * the address that scan results are matched against and the upload target.
     */
    private String deviceMac;

    public SlidingMenu mSlidingMenu;
    FreebeeManager freebeeManager ;
    /**
     * References to the helper threads; startingWordT is interrupted at several points to stop the
     * text animation.
     */
    Thread scanT;
    Thread upgradeT;
    Thread dfuT;
    Thread startingWordT;
    Thread finishDFUT;
    Thread closebleT;



    /**
     * Receives progress events from the DFU service; it is registered only between onResume and
     * onPause, so events that arrive while the screen is paused do not update the views.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            // Phases without a percentage show an indeterminate bar.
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
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {

            // Switches the bar back to determinate so the percentage can be drawn.
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
            mTextPercentage.setText(percent + "%");
            Log.i("percent",""+percent);
            // For a multi-part upload, e.g. currentPart 1 of partsTotal 2, the status line is
            // formatted with both numbers; a single-part upload shows the plain uploading text.
            if (partsTotal > 1)
                mTextUploading.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            else
                mTextUploading.setText(R.string.dfu_uploading);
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

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            mTextPercentage.setText(R.string.dfu_complete);

            // Waits 500 ms before onTransferCompleted, so the completion text is shown briefly
            // before the buttons are disabled and the next screen is scheduled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTransferCompleted();

                    // cancel the DFU notification
                    final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(283);
                }
            }, 500);

        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            mTextPercentage.setText("Aborted");
            // After 200 ms shows the cancel toast; the progress views are left as they are.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onUploadCanceled();

                    // cancel the DFU notification
                    final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(283);
                }
            }, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {

            // showErrorMessage decides between an automatic retry and the Retry panel, based on
            // the failure counters.
            showErrorMessage(message);

            // The notification is cancelled 200 ms later, separately from the retry decision made
            // above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(283);

                }
            }, 200);
        }
    };

    /**
     * Hides the Next panel and menu, then starts the scan and the starting animation in parallel;
     * the scan decides which path the update takes.
     */
    View.OnClickListener clickNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            relativeLayoutNext.setVisibility(View.INVISIBLE);
            relativeLayoutProgress.setVisibility(View.VISIBLE);
            imageButtonMenu.setVisibility(View.INVISIBLE);
            scanT = new Thread(new scanThread());
            scanT.start();
            startingWordT = new Thread(new startingWordThread());
            startingWordT.start();
        }
    };
    /**
     * Runs on the thread that created the activity once stopScan posts what = 1. A matching device
     * whose name starts with FAC-AU goes straight to dfuThread (upload after 3 s); any other first
     * device, including a MEC match or a different address, goes to upGradeThread, which clicks
     * refresh so the watch is connected and sent the command first.
     */
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (listRowArray.size() > 0) {

                        // only the first scanned device is checked
                        for (int i = 0; i < listRowArray.size(); i++) {
                            Log.i("scanHandler",""+i);
                          if (listRowArray.get(i).getAddress().equals(deviceMac) ){
                                if (listRowArray.get(i).getName().startsWith("MEC")) {
                                    Log.i("scanHandler","MEC found");
                                } else if (listRowArray.get(i).getName().startsWith("FAC-AU")) {
                                    Log.i("scanHandler","FAC-AU found");
                                    dfuT = new Thread(new dfuThread());
                                    dfuT.start();
                                    // The animation is stopped because the upload progress text
                                    // takes over the status views.
                                    startingWordT.interrupt();
                                    break;
                                }
                            }
                            upgradeT = new Thread(new upGradeThread());
                            upgradeT.start();
                            break;
                        }

                    } else {
                        // An empty scan result closes the screen without showing a message.
                        finish();
                    }

                    break;

                default:
                    break;
            }
        }
    };




    /**
     * Posts a DFUActivityEvent; onEvent turns it into ringHandler message 3, which connects to the
     * watch. The click is also triggered programmatically by upGradeThread.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new DFUActivityEvent());
            imageButtonMenu.setVisibility(View.INVISIBLE);
            buttonBottom2.setVisibility(View.INVISIBLE);
            relativeLayoutRetry.setVisibility(View.INVISIBLE);
            relativeLayoutProgress.setVisibility(View.VISIBLE);
        }
    };



    /**
     * Clears all three failure counters, then closes the activity on the UI thread after 500 ms.
     */
    public class dfuFinishT implements Runnable {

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
     * After 500 ms clicks the refresh button on the UI thread, which starts another connect
     * attempt through the event bus and ringHandler message 3.
     */
    public class upGradeThread implements Runnable {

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
     * After 3000 ms clicks the bottom button on the UI thread. If the thread is interrupted during
     * the sleep, the click never happens and only a log line is written.
     */
    public class dfuThread implements Runnable {

        public void run() {
            Log.i("DufActivity", "dufThread start");
            try {
                synchronized (this) {
                    Thread.sleep(3000);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            buttonBottom.performClick();

                        }
                    });

                }
            } catch (InterruptedException e) {

                Log.d("dufThread", "Thread error");
            }
        }
    }

    /**
     * Retry used by showErrorMessage: clicks the bottom button after 1 s. failCounter is
     * incremented on this worker thread right after the click is posted, so every automatic retry
     * raises the count by one.
     */
    public class autoClickThread implements Runnable {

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
                    failCounter++;
                }
            } catch (InterruptedException e) {

                Log.d("upGradeThread", "Thread error");
            }
        }
    }

    /**
     * Clears earlier results, schedules ScanTimerTask for 6000 ms, then starts the scan. The task
     * also has a 6000 ms period, but stopScan cancels the timer on the first run, so in practice
     * it fires only once.
     */
    public class scanThread implements Runnable {

        public void run() {
            listRowArray.clear();
            scanTimer = new Timer();
            scanTimer.schedule(new ScanTimerTask(), 6000, 6000);

            startScan();
        }
    }

    /**
     * Runs on the Timer's own thread, not the UI thread; stopScan therefore reports back through a
     * Handler.
     */
    class ScanTimerTask extends TimerTask {

        @Override
        public void run() {
            stopScan();

        }
    }

    /**
     * Registers this activity as the manager's callback, so scan results arrive in getDevice and
     * later events in deviceReady, readApi and noDevice. Any existing connection is dropped before
     * scanning.
     */
    void startScan(){
        listRowArray.clear();
        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);

        if(freebeeManager.isConnect()){
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startDFUScan();

    }

    /**
     * Cancelling the timer stops the repeating task from running again. Posting what = 1 moves
     * processing of listRowArray to scanHandler.
     */
    void stopScan(){



        freebeeManager.stopDFUScan();
        scanTimer.cancel();

        Message msg = new Message();
        msg.what = 1;
        scanHandler.sendMessage(msg);

    }

    /**
     * Bound to the main looper. Message codes: 1 from endConnectDevice only logs; 3 from onEvent
     * connects or disconnects; 4 from noDevice runs the retry and give-up logic. Case 2 handles
     * message code 2.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            Thread recommandThread;

            switch (msg.what) {


                case 1:

                    Log.i("Dfu command","right here");
                    break;

                case 2:

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        Thread.sleep(500);
                        startingWordT.interrupt();
                        upgradeT.start();

                    } catch (InterruptedException e) {
                        Log.d("DfuActivity sleep", "error");
                    }


                    break;
                case 3:
                    // The manager is fetched again because this path can run before startScan has
                    // set the field.
                    freebeeManager = FreebeeManager.getInstance(DfuActivity.this);
                    if (!freebeeManager.isConnect()) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.d("DfuActivity sleep", "error");
                        }
                        // Reads the MAC from the database again, by the same two-step lookup as
                        // onCreate (user row gives userDeviceId, device row gives deviceMac), into
                        // a local variable.
                        MyDBHelper dbhelper = new MyDBHelper(DfuActivity.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
                        cursor.moveToFirst();
                        Log.d("dev debug :", "select userDeviceId from spectre_user where _id =?");
                        String deviceIdString = cursor.getString(0);
                        deviceId = Long.valueOf(deviceIdString);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?",
                                new String[]{"" + deviceIdString});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        dbhelper.close();
                        db.close();
                        cursor.close();
                        freebeeManager.setCallback(DfuActivity.this);
                        // The callback is set again before asking the manager to reach the device
                        // at that MAC, so its results land in this activity's callback methods.
                        freebeeManager.retrieveDevice(deviceMac);
                    } else {
                        freebeeManager.disconnectDevice();
                    }

                    break;
                // Trace of successive noDevice reports: the first (bluetoothFailCounter 0) sets it
                // to 1 and retries the refresh after 500 ms. The second (dfuWithoutA4Command 0)
                // closes the connection after 1 s, starts the upload after 3 s and sets
                // dfuWithoutA4Command to 1. The third shows the "no device" dialog and resets both
                // counters.
                case 4:
                    if (bluetoothFailCounter != 0) {
                        if (dfuWithoutA4Command != 0) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            new android.app.AlertDialog.Builder(DfuActivity.this)
                                    .setTitle(getText(R.string.notice))
                                    .setMessage(R.string.no_device_find)
                                    .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                            // Both counters are cleared, so after the dialog a new attempt starts
                            // from the first-report case.
                            bluetoothFailCounter = 0;
                            dfuWithoutA4Command = 0;
                            startingWordT.interrupt();
                            break;
                        }
                        closebleT = new Thread(new closebleThread());
                        closebleT.start();
                        dfuT = new Thread(new dfuThread());
                        startingWordT.interrupt();
                        dfuT.start();

                        // While this is 1, showErrorMessage gives up once failCounter exceeds 6
                        // instead of 9.
                        dfuWithoutA4Command++;
                    } else {
                        bluetoothFailCounter++;
                        recommandThread = new Thread(new upGradeThread());
                        recommandThread.start();
                        startingWordT.interrupt();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts a full new attempt: clears all counters, rescans and restarts the animation, and
     * swaps the Retry panel for the progress panel.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("Retry click","reset");
            failCounter = 0;

            dfuWithoutA4Command = 0;
            bluetoothFailCounter = 0;

            if (!freebeeManager.isConnect()) {
                freebeeManager.disconnectDevice();

            }


            scanT = new Thread(new scanThread());
            scanT.start();

            startingWordT = new Thread(new startingWordThread());

            startingWordT.start();

            imageButtonMenu.setVisibility(View.INVISIBLE);
            buttonBottom2.setVisibility(View.INVISIBLE);
            relativeLayoutRetry.setVisibility(View.INVISIBLE);
            mTextUploading.setText(R.string.dfu_retry);
            relativeLayoutProgress.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Payload-free event type; posting it to the default EventBus reaches onEvent below.
     */
    public static class DFUActivityEvent {
        public DFUActivityEvent() {

        }
    }
    /**
     * Forwards the event to ringHandler as message 3, so the connect logic runs on the main looper
     * whichever thread posted the event.
     */
    @Subscribe
    public void onEvent(DFUActivityEvent eventId) {
        Message msg = new Message();
        msg.what =3;
        ringHandler.sendMessage(msg);
        Log.i("Event","DFUActivityEvent");
    }
    /**
     * Menu button simply closes the screen; it is hidden while an attempt is in progress.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            finish();
        }
    };
    /**
     * Loops every 900 ms, bumping startingWordCount and posting what = 1 to checkHandler. The loop
     * ends only when the thread is interrupted; an interrupt that arrives between sleeps makes the
     * next sleep throw at once, so the loop still stops.
     */
    public class startingWordThread implements Runnable {

        static final int DONE = 0;
        static final int RUNNING = 1;

        int mState;

        @Override
        public void run() {
            // State is per runnable instance; each new startingWordThread starts in RUNNING.
            mState = RUNNING;
            while (mState == RUNNING) {

                try {

                    Thread.sleep(900);

                    startingWordCount++;
                    Message msg = new Message();
                    msg.what = 1;
                    checkHandler.sendMessage(msg);

                } catch (InterruptedException e) {
                    Log.e("ERROR", "Thread was Interrupted");
                    mState = DONE;
                    startingWordCount = 0;
                }

            }

        }

    }

    /**
     * Redraws the starting text with dots; e.g. startingWordCount 6 gives 6 % 4 = 2, so two " . "
     * are appended. Case 1 falls through to default, which only breaks.
     */
    private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {

                    int tempCount = startingWordCount % 4;
                    String tempStarting = getResources().getString(R.string.dfu_starting);
                    for (int i = 0; i < tempCount; i++) {
                        tempStarting = tempStarting + " . ";
                    }
                    mTextUploading.setText(tempStarting);
                }
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // If this instance is already registered, it is unregistered and registered again, so only
        // one registration is active.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }else {
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().register(this);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_update);

        setGUI();



        // Storage permission is requested on API 23 and later, but the code below does not wait
        // for the result.
        if(Build.VERSION.SDK_INT >= 23 ){
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, 100);
        }

        // Restored values are read here, but the file type and path are replaced further down by
        // the bundled application image.
        mFileType = DfuService.TYPE_AUTO;
        if (savedInstanceState != null) {
            mFileType = savedInstanceState.getInt(DATA_FILE_TYPE);
            mFileTypeTmp = savedInstanceState.getInt(DATA_FILE_TYPE_TMP);
            mFilePath = savedInstanceState.getString(DATA_FILE_PATH);
            mFileStreamUri = savedInstanceState.getParcelable(DATA_FILE_STREAM);
            mInitFilePath = savedInstanceState.getString(DATA_INIT_FILE_PATH);
            mInitFileStreamUri = savedInstanceState.getParcelable(DATA_INIT_FILE_STREAM);
            mSelectedDevice = savedInstanceState.getParcelable(DATA_DEVICE);
            // The OR keeps mStatusOk true if it was already set.
            mStatusOk = mStatusOk || savedInstanceState.getBoolean(DATA_STATUS);
        }

        // The asset is copied only when the file is missing, so an existing copy in getFilesDir()
        // is reused as it is.
        File rawFile = new File(getFilesDir(), dfuHexName);
        if (!rawFile.exists()) {
            CopyAssetsbrochure();
        }
        File file = new File(getFilesDir(), dfuHexName);

        mFileType = DfuService.TYPE_APPLICATION;
        mFilePath = file.getAbsolutePath();
        Log.i("path",mFilePath);
        Log.i("path",String.valueOf(rawFile.exists()));

        // Sets the file labels and mStatusOk; with the ".hex" name and application type, the
        // extension check passes and uploads are allowed.
        updateFileInfo(file.getName(), file.length(), DfuService.TYPE_APPLICATION);
        // "watchversion" holds the firmware version recorded after the last completed update;
        // before any update the target version constant is shown.
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        userId = settings.getLong("USERID", 0);
        String watchVersion = settings.getString("watchversion", DFU_TARGET_VERSION);
        Log.i("watchVersion",watchVersion);
        textViewVersion = (TextView) findViewById(R.id.textViewVersionCode);
        textViewVersion.setText(watchVersion);

        // Two lookups: the user row gives userDeviceId, then the device row with that id gives
        // deviceMac. Both rows must exist, because the cursors are read right after moveToFirst.
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
        cursor.moveToFirst();
        String deviceIdString = cursor.getString(0);
        deviceId = Long.valueOf(deviceIdString);
        cursor.close();
        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?",
                new String[]{"" + deviceIdString});
        cursor.moveToFirst();
        deviceMac = cursor.getString(0);
        db.close();
        dbhelper.close();
        cursor.close();

       // These panels are looked up only here, after setGUI; click listeners that change their
       // visibility rely on this having run.
       relativeLayoutProgress =(RelativeLayout)findViewById(R.id.relativeLayoutProgress);
       relativeLayoutNext =(RelativeLayout)findViewById(R.id.relativeLayoutNext);
        relativeLayoutRetry =(RelativeLayout)findViewById(R.id.relativeLayoutRetry);
        imageViewNext = (ImageView)findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(clickNext);
    }

    /**
     * Binds views and click listeners. The bottom button gets no listener here, so its behavior
     * when clicked comes from outside this method.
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
            btn_Refresh =(ImageButton)findViewById(R.id.imageRefreshButton);
            btn_Refresh .setOnClickListener(refreshClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the listener is registered only while the
        // activity is resumed.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }


    /**
     * Shows name, type label and size, then sets mStatusOk from the file extension. The pattern
     * depends on the field mFileType, not the fileType argument. Example: name
     * "mec_acme_ancs_v03c.hex" with type APPLICATION selects (?i)HEX|BIN, the extension "hex"
     * matches, and mStatusOk becomes true.
     */
    private void updateFileInfo(final String fileName, final long fileSize, final int fileType) {
        mFileNameView.setText(fileName);
        switch (fileType) {
            case DfuService.TYPE_AUTO: {
                mFileTypeView.setText("Distribution packet (ZIP)");
                break;
            }
            case DfuService.TYPE_SOFT_DEVICE: {
                mFileTypeView.setText("Soft Device");
                break;
            }
            case DfuService.TYPE_BOOTLOADER: {
                mFileTypeView.setText("Bootloader");
                break;
            }
            case DfuService.TYPE_APPLICATION: {
                mFileTypeView.setText("Application");
                break;
            }
        }
        mFileSizeView.setText(fileSize + "bytes");

        String s;
        if (mFileType == DfuService.TYPE_AUTO)
            s = "(?i)ZIP";
        else
            s = "(?i)HEX|BIN";
        //noinspection ConstantConditions
        mStatusOk = MimeTypeMap.getFileExtensionFromUrl(fileName).matches(s);
        Log.i("String Extension",s);
        Log.i("String mFileType", ""+mFileType);
            // Clears any init packet, so onUploadClicked passes null init values to the initiator.
            mInitFilePath = null;
            mInitFileStreamUri = null;
    }
    /**
     * Lists the root of the assets and copies the first entry whose name equals dfuHexName
     * (ignoring case) into getFilesDir(). A failed copy is only logged, and the loop then goes on
     * to the remaining entries.
     */
    private void CopyAssetsbrochure() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
        for(int i=0; i<files.length; i++) {
            String fStr = files[i];

            {
                if (fStr.equalsIgnoreCase(dfuHexName)) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = assetManager.open(files[i]);
                        out = new FileOutputStream(new File(getFilesDir(), files[i]));
                        copyFile(in, out);
                        in.close();
                        out.flush();
                        out.close();
                        break;
                    } catch (Exception e) {
                        Log.e("tag", e.getMessage());
                    }
                }
            }
        }
    }


    /**
     * Copies in 1024-byte chunks until read returns -1. The caller closes both streams.
     */
    private  void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }



    /**
     * Called when the transfer is complete.
     */
    private void onTransferCompleted() {
        // Disables the bottom buttons, so no further retry click can start another upload.
        clearUI(true);
        Toast.makeText(this, R.string.dfu_success, Toast.LENGTH_SHORT).show();
        freebeeManager.disconnectDevice();
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        // The version values are saved with commit, which writes synchronously before the next
        // screen is scheduled.
        settings.edit().putString("watchversion", DFU_TARGET_VERSION).commit();
        settings.edit().putString("watchversion2", DFU_TARGET_VERSION2).commit();
        // After 4 s opens EditTimeActivity with "fromDFU" set to true, and closes this screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(DfuActivity.this, EditTimeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromDFU",true);
                i.putExtras(bundle);
                startActivity(i);

                finish();
            }
        }, 4000);

    }


    /**
     * Called when the upload has been aborted.
     */
    public void onUploadCanceled() {
        Toast.makeText(this, "Uploading of the application has been canceled.", Toast.LENGTH_SHORT).show();
    }


    /**
     * Chooses the type for the next attempt and decides whether to give up. Example with
     * dfuWithoutA4Command 0: errors arriving at failCounter 0 to 9 each schedule autoClickThread,
     * and at failCounter 2 the retry uses the bootloader type; the error at failCounter 10 shows
     * the Retry panel. With dfuWithoutA4Command 1, the panel appears at failCounter 7.
     */
    private void showErrorMessage(final String message) {
        Log.i("ErrorMessage",message);
        Log.i("failCounter", "" + failCounter);

        if (failCounter == 2) {
            mFileType = DfuService.TYPE_BOOTLOADER;
        } else {
            mFileType = DfuService.TYPE_APPLICATION;
        }

        if ((failCounter > 9 && dfuWithoutA4Command == 0) || (failCounter > 6 && dfuWithoutA4Command == 1)) {
            buttonBottom2.setVisibility(View.VISIBLE);
            relativeLayoutRetry.setVisibility(View.VISIBLE);
            imageButtonMenu.setVisibility(View.VISIBLE);
            relativeLayoutProgress.setVisibility(View.INVISIBLE);
            // Matches the library's error text to pick the message shown on the Retry panel; any
            // other text gets the generic error string.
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
            // Every message in this branch leads to the same delayed retry click; the checks only
            // separate the named error texts.
            if (message.equals("DFU SERVICE NOT FOUND")) {

                Thread autoClickT = new Thread(new autoClickThread());
                autoClickT.start();
            } else if (message.equals("GATT CONN TIMEOUT")) {

                Thread autoClickT = new Thread(new autoClickThread());
                autoClickT.start();
            } else if (message.equals("GATT ERROR")) {
                Thread autoClickT = new Thread(new autoClickThread());
                autoClickT.start();
            } else if (message.equals("GATT CONN TERMINATE LOCAL HOST")) {
                Thread autoClickT = new Thread(new autoClickThread());
                autoClickT.start();
            } else {

                Thread autoClickT = new Thread(new autoClickThread());
                autoClickT.start();
            }
        }

    }

    /**
     * Hides the progress bar and updates the state of the bottom buttons.
     *
     * @param clearDevice True if the bottom buttons should be disabled
     */
    private void clearUI(final boolean clearDevice) {
        // clearDevice true is used after a completed upload and disables both bottom buttons;
        // false re-enables only the first button.
        mProgressBar.setVisibility(View.INVISIBLE);


        if (clearDevice) {

            buttonBottom.setEnabled(false);
            buttonBottom.setText(R.string.dfu_retry);
            buttonBottom2.setEnabled(false);
        } else {
            buttonBottom.setEnabled(true);

        }
    }

    /**
     * Reports whether DfuService is among the running services, comparing class names from
     * ActivityManager.getRunningServices.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcasts a pause request to DfuService through LocalBroadcastManager before showing the
     * cancel dialog; the dialog's answer arrives in onCancelUpload.
     */
    private void showUploadCancelDialog() {
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        final Intent pauseAction = new Intent(DfuService.BROADCAST_ACTION);
        pauseAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_PAUSE);
        manager.sendBroadcast(pauseAction);

        final UploadCancelFragment fragment = UploadCancelFragment.getInstance();
        fragment.show(getSupportFragmentManager(), "DfuActivity");
    }

    /**
     * Resets the progress views to the uploading state at the start of each upload.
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
     * Does nothing unless updateFileInfo accepted the extension. It saves the file labels, then
     * starts DfuService for deviceMac with device name "MEC". "settings_keep_bond" defaults to
     * false. A ZIP type uses setZip; every other type sends the hex or bin file with the current
     * mFileType, which showErrorMessage may have changed to bootloader.
     */
    public void onUploadClicked(final View view) {
        if (mStatusOk) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFS_DEVICE_NAME, "MEC");
            editor.putString(PREFS_FILE_NAME, mFileNameView.getText().toString());
            editor.putString(PREFS_FILE_TYPE, mFileTypeView.getText().toString());
            editor.putString(PREFS_FILE_SIZE, mFileSizeView.getText().toString());
            editor.apply();

            showProgressBar();

            final boolean keepBond = preferences.getBoolean("settings_keep_bond", false);

            final DfuServiceInitiator starter = new DfuServiceInitiator(deviceMac).setDeviceName("MEC").setKeepBond(keepBond);
            if (mFileType == DfuService.TYPE_AUTO)
                starter.setZip(mFileStreamUri, mFilePath);
            else {
                starter.setBinOrHex(mFileType, mFileStreamUri, mFilePath).setInitFile(mInitFileStreamUri, mInitFilePath);
            }
            Log.i("starter","1");
            starter.start(this, DfuService.class);
        }
    }

    /**
     * Shown while the cancel request is handled; the final state comes from the listener's abort
     * or error callback.
     */
    @Override
    public void onCancelUpload() {
        mProgressBar.setIndeterminate(true);
        mTextUploading.setText("Aborting");
        mTextPercentage.setText(null);
    }

    /**
     * Queries all columns of the Uri stored under EXTRA_URI; args must not be null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final Uri uri = args.getParcelable(EXTRA_URI);
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Only the first row is used. An empty or null cursor shows the error text and leaves the
        // file info unchanged.
        if (data != null && data.moveToNext()) {
            /*
             * Here we have to check the column indexes by name as we have requested for all. The order may be different.
             */
            final String fileName = data.getString(data.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            final int fileSize = data.getInt(data.getColumnIndex(MediaStore.MediaColumns.SIZE)) /* in bytes */;
            String filePath = null;
            // The DATA column may be absent (index -1) or empty; in both cases the current
            // mFilePath is kept.
            final int dataIndex = data.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (dataIndex != -1)
                filePath = data.getString(dataIndex);
            if (!TextUtils.isEmpty(filePath))
                mFilePath = filePath;
            updateFileInfo(fileName, fileSize, mFileType);
        } else {
            mTextUploading.setText(R.string.dfu_error);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // do nothing
    }


    /**
     * Collects every device reported during the scan; scanHandler reads the list after the timer
     * stops the scan.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
        Log.i("get Divece", device.getName());
        listRowArray.add(device);
    }

    /**
     * Reached once the connected watch is ready. It writes the command through api_set_dfu, stops
     * the animation, closes the connection after 1 s (closebleThread) and starts the upload after
     * 3 s (dfuThread), so the link is released before the upload starts.
     */
    @Override
    public void deviceReady() {

       Log.i("DufActivity","device ready");
        String command = "A40329D05A";
        freebeeManager.writeApi(FreebeeManager.api_set_dfu, FreebeeManager.hexStringToByteArray(command));
        startingWordT.interrupt();
        closebleT = new Thread(new closebleThread());
        closebleT.start();
        Log.i("DufActivity","send command");
        dfuT = new Thread(new dfuThread());
        dfuT.start();

    }
    /**
     * Waits 1 s, then disconnects through endConnectDevice; an interrupt during the wait skips the
     * disconnect.
     */
    public class closebleThread implements Runnable {

        public void run() {


            try {
                Thread.sleep(1000); //延遲一秒
                endConnectDevice();
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

        }
    }
    /**
     * Any data read back from the watch ends the connection, whatever apiCode or data contain.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("readApi","here");
        endConnectDevice();

    }

    /**
     * Null-checks the manager and dialog because this can run from threads started before either
     * is set. The posted message 1 only writes a log line in ringHandler.
     */
    private void endConnectDevice() {
        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        Message msg = new Message();
        msg.what = 1;
        ringHandler.sendMessage(msg);


    }

    /**
     * Moves the no-device handling to the main looper as ringHandler message 4.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);
    }
    @Override
    protected void onDestroy() {
        // Drops any live Bluetooth connection and the EventBus registration, so no callbacks or
        // events reach the destroyed activity.
        if(freebeeManager != null && freebeeManager.isConnect()){
            freebeeManager.disconnectDevice();
        }
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();

    }

    /**
     * Since super is not called, this screen closes only through finish() calls in the flow, such
     * as the menu button, an empty scan or a completed upload.
     */
    @Override
    public void onBackPressed() {
        // Back key is ignored on this screen
    }

}
