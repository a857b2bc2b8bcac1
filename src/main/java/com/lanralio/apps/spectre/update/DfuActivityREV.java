/*
 * Runs an over-the-air firmware update of a paired Bluetooth watch from a hex image bundled in the
 * app's assets. onCreate copies that image to internal storage and reads the watch's MAC address
 * from the local database. Tapping Next starts a six-second scan on a worker thread while a second
 * thread animates the "starting" text. When the scan ends, scanHandler checks the first device
 * found: a normal-mode watch is connected through FreebeeManager and sent a command, then
 * disconnected; a watch already in DFU mode skips that step. In both cases, buttonBottom is
 * clicked after a delay to launch the Nordic DFU service. DFU progress, errors and completion come
 * back through mDfuProgressListener, and counters shared across callbacks and helper threads
 * decide whether to retry automatically, fall back, or show the retry screen.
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
 * Serves as the callback target for FreebeeManager (getDevice, deviceReady, noDevice, readApi),
 * for the cursor loader that describes a picked file, and for the upload-cancel dialog fragment,
 * so results from all three arrive in the methods below.
 */
public class DfuActivityREV  extends AppCompatActivity implements UploadCancelFragment.CancelFragmentListener,LoaderManager.LoaderCallbacks<Cursor> , FreebeeManager.FreebeeManagerCallback{

    private static final String TAG = "DfuActivity";

    /**
     * Keys read from the saved-state Bundle in onCreate to restore the selected file, init file,
     * device and status.
     */
    private static final String DATA_FILE_TYPE = "file_type";
    private static final String DATA_FILE_PATH = "file_path";
    private static final String DATA_FILE_STREAM = "file_stream";
    private static final String DATA_INIT_FILE_PATH = "init_file_path";
    private static final String DATA_INIT_FILE_STREAM = "init_file_stream";
    private static final String DATA_STATUS = "status";
    private static final String DATA_DEVICE = "device";
    private static final String DATA_FILE_TYPE_TMP = "file_type_tmp";

    /**
     * Keys under which onUploadClicked stores the device name and the file name, type and size
     * shown on screen, in the default SharedPreferences.
     */
    private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
    private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";

    /**
     * Bundle key that onCreateLoader reads to find the content Uri to query.
     */
    private static final String EXTRA_URI = "uri";
    // Dfu version control
    public static final String DFU_TARGET_VERSION = "MER-V03B";
    public static final String DFU_TARGET_VERSION2 = "NorthLine-V03B";

    private ProgressBar mProgressBar;
    private TextView mTextPercentage;
    private TextView mTextUploading;
    private TextView mFileNameView;
    private TextView mFileTypeView;
    private TextView mFileSizeView;

    /**
     * Singleton obtained from FreebeeManager.getInstance; it is fetched again in startScan and in
     * ringHandler case 3, with this activity installed as its callback each time.
     */
    FreebeeManager freebeeManager;
    private BluetoothDevice mSelectedDevice;

    private ProgressDialog loadingDialog;

    private Button buttonBottom;
    private ImageView buttonBottom2;
    /**
     * Each field holds the thread of that kind started most recently; startingWordT is interrupted
     * from several places to stop the animated "starting" text.
     */
    Thread scanT,upgradeT,dfuT,startingWordT,closebleT,finishDFUT;
    ImageButton  btn_Refresh;
    private ImageView imageButtonMenu;
    private Uri mFileStreamUri;
    private String mFilePath;
    /**
     * Selects how onUploadClicked configures DfuServiceInitiator (zip versus bin/hex) and how
     * updateFileInfo validates the extension; showErrorMessage switches it between bootloader and
     * application before each automatic retry.
     */
    private int mFileType;
    private int mFileTypeTmp;
    /**
     * Gates onUploadClicked: the upload starts only when the current file's extension matched the
     * pattern chosen by mFileType.
     */
    private boolean mStatusOk;
    private long deviceId;
    TextView textViewVersion; // watch version
    private long userId;
    RelativeLayout relativeLayoutProgress,relativeLayoutNext,relativeLayoutRetry;
    ImageView imageViewNext;
    Timer scanTimer;
    /**
     * MAC address of the user's watch, loaded from the database in onCreate; scan results must
     * match it, and it is the address given to DfuServiceInitiator.
     */
    private String deviceMac;
    /**
     * Number of automatic retries already clicked after DFU errors; autoClickThread increments it
     * and showErrorMessage compares it with the give-up thresholds.
     */
    int failCounter = 0;
    /**
     * Counts noDevice reports; the first one triggers one reconnection attempt before ringHandler
     * case 4 escalates.
     */
    int bluetoothFailCounter = 0;
    /**
     * Becomes 1 once DFU has been started without first sending the command over the normal
     * connection; it lowers the error threshold in showErrorMessage from above 9 to above 6.
     */
    int dfuWithoutA4Command = 0;
    public SlidingMenu mSlidingMenu;
    private String mInitFilePath;
    private Uri mInitFileStreamUri;

    /**
     * Tick counter for the animated "starting" text, bumped every 900 ms by startingWordThread and
     * reset to 0 when that thread is interrupted.
     */
    int startingWordCount = 0;

    /**
     * Name of the firmware image in the app's assets; it is copied under the same name into
     * getFilesDir(), and that path becomes mFilePath.
     */
    private String dfuHexName = "mer_v03b.hex";

    /**
     * Empty marker event posted on EventBus by the refresh button and received by onEvent in this
     * activity, which moves handling to ringHandler case 3.
     */
    public static class DFUActivityEvent{

        public DFUActivityEvent(){

        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // EventBus refuses to register the same subscriber twice, so any earlier registration of
        // this instance is removed first.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_update);

        setGUI();
        // On API 23 and later, storage write permission must be requested at runtime; the request
        // uses code 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

        }
        mFileType = DfuService.TYPE_AUTO;
        if (savedInstanceState != null) {
            mFileType = savedInstanceState.getInt(DATA_FILE_TYPE);
            mFileTypeTmp = savedInstanceState.getInt(DATA_FILE_TYPE_TMP);
            mFilePath = savedInstanceState.getString(DATA_FILE_PATH);
            mFileStreamUri = savedInstanceState.getParcelable(DATA_FILE_STREAM);
            mInitFilePath = savedInstanceState.getString(DATA_INIT_FILE_PATH);
            mInitFileStreamUri = savedInstanceState.getParcelable(DATA_INIT_FILE_STREAM);
            mSelectedDevice = savedInstanceState.getParcelable(DATA_DEVICE);
            // The OR keeps a status that is already true; otherwise the saved value is taken.
            mStatusOk = mStatusOk || savedInstanceState.getBoolean(DATA_STATUS);

        }

        // The asset is copied only when no file of that name exists yet, so an existing copy in
        // internal storage is never replaced.
        File file0 = new File(getFilesDir() + "/" + dfuHexName);
        if(!file0.exists()){
            CopyAssetsbrochure();
        }
        File file = new File(getFilesDir() + "/" + dfuHexName);
        // The upload is always set up as a bootloader hex from internal storage. updateFileInfo
        // labels it "Application", but its extension check uses mFileType: for "mer_v03b.hex" the
        // extension "hex" matches "(?i)HEX|BIN", so mStatusOk becomes true.
        mFileType = DfuService.TYPE_BOOTLOADER;
        mFilePath = getFilesDir() + "/" + dfuHexName;
        Log.i("path",mFilePath);
        Log.i("path",String.valueOf(file0.exists()));
        updateFileInfo(file.getName(), file.length(),DfuService.TYPE_APPLICATION);

        // Mode 0 is MODE_PRIVATE; "SPECTRE" holds the user id and the watch version strings this
        // screen reads and writes.
        SharedPreferences spectreDB = getSharedPreferences("SPECTRE", 0);
        userId = spectreDB.getLong("USERID",0);
        // Shows the stored watch version, or DFU_TARGET_VERSION when none has been saved.
        String watchVersion = spectreDB.getString("watchversion",DFU_TARGET_VERSION);
        Log.i("watchVersion",watchVersion);
        textViewVersion = (TextView)findViewById(R.id.textViewVersionCode);
        textViewVersion.setText(watchVersion);
        //==================================================
        MyDBHelper myDBHelper = new MyDBHelper(DfuActivityREV.this);
        SQLiteDatabase db = myDBHelper.getReadableDatabase();

        // Two-step lookup: the user row gives userDeviceId, which is then used as the _id in
        // spectre_device to fetch the MAC. Both queries read only the first row.
        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[] {"" + userId});
        cursor.moveToFirst();
        String deviceCode = cursor.getString(0);
        deviceId = Long.valueOf(deviceCode);
        cursor.close();
        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[] {"" + deviceCode});
        cursor.moveToFirst();
        deviceMac = cursor.getString(0);

        db.close();
        myDBHelper.close();
        cursor.close();
        //==================================================
        relativeLayoutProgress = (RelativeLayout)findViewById(R.id.relativeLayoutProgress);
        relativeLayoutNext = (RelativeLayout)findViewById(R.id.relativeLayoutNext);
        relativeLayoutRetry = (RelativeLayout)findViewById(R.id.relativeLayoutRetry);
        imageViewNext = (ImageView)findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(clickNext);
    }

    /**
     * Runs on the scanThread worker. It clears the previous results, routes new results to
     * getDevice by setting this activity as the callback, and disconnects any existing link before
     * starting the DFU scan.
     */
    void startScan(){
        listRowArray.clear();
        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);
        if(freebeeManager.isConnect())
            freebeeManager.disconnectDevice();
        freebeeManager.startDFUScanMER();
    }

    /**
     * Called on the Timer thread when the scan period ends. Cancelling the timer stops the 6000 ms
     * schedule from repeating, and message 1 moves the result check onto scanHandler's looper.
     */
    void stopScan(){
        freebeeManager.stopDFUScanMER();
        scanTimer.cancel();
        Message msg = new Message();
        msg.what = 1;
        scanHandler.sendMessage(msg);
    }

    /**
     * Scheduled by scanThread; its only job is to end the scan when the timer fires.
     */
    class ScanTimerTask extends TimerTask {

        @Override
        public void run() {
            stopScan();
        }
    }


    /**
     * Must run after setContentView because it looks up views in that layout. It wires the retry
     * image, the menu (close) button and the refresh button, which starts the connect step.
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

        btn_Refresh = (ImageButton)findViewById(R.id.imageRefreshButton);
        btn_Refresh.setOnClickListener(refreshClickListener);
    }

    /**
     * The DFU progress listener is registered only while the activity is in the foreground and
     * removed again in onPause.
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
     * Drops any remaining watch connection and the EventBus registration made in onCreate before
     * the activity is destroyed.
     */
    @Override
    protected void onDestroy() {

        if(freebeeManager != null && freebeeManager.isConnect())
            freebeeManager.disconnectDevice();

        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
    /**
     * Because super is not called, the back key does nothing; the screen closes only through the
     * menu button, completion, the no-device dialog or an empty scan.
     */
    @Override
    public void onBackPressed() {
        // nothing to do. back key is closed.
    }

    /**
     * Fills the file name, type label and size views. The fileType argument only chooses the label
     * text, while validity is judged with the mFileType field. An unknown fileType leaves the
     * previous label in place.
     */
    private void updateFileInfo(final String fileName, final long fileSize, final int fileType) {
        mFileNameView.setText(fileName);

        switch (fileType) {
            case DfuService.TYPE_AUTO:
                mFileTypeView.setText("Distribution packet (ZIP)");
                break;
            case DfuService.TYPE_SOFT_DEVICE:
                mFileTypeView.setText("Soft Device");
                break;
            case DfuService.TYPE_BOOTLOADER:
                mFileTypeView.setText("Bootloader");
                break;
            case DfuService.TYPE_APPLICATION:
                mFileTypeView.setText("Application");
                break;
        }

        mFileSizeView.setText(fileSize + "bytes");

        // TYPE_AUTO requires a .zip extension and any other type requires .hex or .bin, ignoring
        // case; for example "image.ZIP" passes only under TYPE_AUTO.
        String s = mFileType == DfuService.TYPE_AUTO ? "(?i)ZIP" : "(?i)HEX|BIN"; // (?i) = case insensitive
        mStatusOk = MimeTypeMap.getFileExtensionFromUrl(fileName).matches(s);
        Log.i("String Extension", s);
        Log.i("String mFileType", String.valueOf(mFileType));
        // Any init file chosen earlier is dropped, so setInitFile later receives nulls unless
        // something sets these again after this call.
        mInitFilePath = null;
        mInitFileStreamUri = null;
    }

    /**
     * Lists the root of the assets folder and copies the first entry whose name equals dfuHexName,
     * ignoring case, to internal storage under the asset's own name. It returns right after a
     * successful copy; a failed copy is logged and the loop keeps looking.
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

            // If it is hex file, copy it to internal storage
            if (fStr.equalsIgnoreCase(dfuHexName)) {
                try {
                    InputStream in = assetManager.open(files[i]);
                    OutputStream out = new FileOutputStream(getFilesDir() + "/" + files[i]);
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                    return;
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
            }
        }
    }
    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time. It
     * does not close either stream; the caller does that.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
    /**
     * Runs on the main thread after a successful DFU. It disables the buttons, drops the
     * connection and records the new firmware version, then opens EditTimeActivity after 4000 ms.
     */
    private void onTransferCompleted() {
        clearUI(true);
        Toast.makeText(this, R.string.dfu_success, Toast.LENGTH_SHORT).show();
        freebeeManager.disconnectDevice();
        SharedPreferences spectreDB = getSharedPreferences("SPECTRE", 0);
        // Both version keys are set to DFU_TARGET_VERSION with commit, which writes synchronously,
        // so the values are stored before the delayed handoff.
        spectreDB.edit().putString("watchversion",DFU_TARGET_VERSION).commit();
        spectreDB.edit().putString("watchversion2",DFU_TARGET_VERSION).commit();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The "fromDFU" extra tells EditTimeActivity it was opened after an update; this
                // screen finishes so it is not left behind on the back stack.
                Intent i = new Intent(DfuActivityREV.this ,EditTimeActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("fromDFU",true);
                i.putExtras(b);
                startActivity(i);
                DfuActivityREV.this.finish();
            }
        },4000);
    }

    /**
     * Called from onDfuAborted 200 ms after the library reports the abort.
     */
    public void onUploadCanceled() {
        Toast.makeText(this, "Uploading of the application has been canceled.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Decides, after each DFU error, whether to retry automatically or stop and show the Retry
     * panel. Every message that does not reach the threshold starts an autoClickThread, which
     * clicks buttonBottom again after 1 s and increments failCounter.
     */
    private void showErrorMessage(final String message) {
        Log.i("ErrorMessage",message);
        Log.i("failCounter",""+failCounter);
        // The next attempt uses bootloader mode only when exactly two automatic retries have
        // already run; at 0, 1 and 3 or more it uses application mode. For example, the third
        // error sees failCounter 2 and switches to bootloader.
        if(failCounter == 2){
            mFileType = DfuService.TYPE_BOOTLOADER;
        }else {
            mFileType =  DfuService.TYPE_APPLICATION;
        }
        // The code gives up when failCounter is above 9 on the normal path, or above 6 after the
        // command-less fallback. With dfuWithoutA4Command 0, errors are retried while the count is
        // 0 to 9, and the next error after ten retries shows the Retry panel.
        if((failCounter > 9 && dfuWithoutA4Command == 0)|| (failCounter > 6 && dfuWithoutA4Command == 1)){
            buttonBottom2.setVisibility(View.VISIBLE);
            relativeLayoutRetry.setVisibility(View.VISIBLE);
            imageButtonMenu.setVisibility(View.VISIBLE);
            relativeLayoutProgress.setVisibility(View.INVISIBLE);
            // The message text only chooses which error string is shown once retrying has stopped.
            if (message.equals("DFU SERVICE NOT FOUND")) {
               Toast.makeText(this, R.string.dfu_service_not_found, Toast.LENGTH_SHORT).show();
                mTextUploading.setText(R.string.dfu_service_not_found);
            } else if(message.equals("GATT CONN TIMEOUT")){
                Toast.makeText(this, R.string.dfu_timeout, Toast.LENGTH_SHORT).show();
                mTextUploading.setText(R.string.dfu_timeout);
            }else {
                Toast.makeText(this, R.string.dfu_error, Toast.LENGTH_SHORT).show();
                mTextUploading.setText(R.string.dfu_error);
            }
        }
        // Next can retry start
        else if (message.equals("DFU SERVICE NOT FOUND")) {
            Thread autoClickT = new Thread(new autoClickThread());
            autoClickT.start();
        }else if(message.equals("GATT CONN TIMEOUT")){
            Thread autoClickT = new Thread(new autoClickThread());
            autoClickT.start();
        }
        else if(message.equals("GATT ERROR")){
            Thread autoClickT = new Thread(new autoClickThread());
            autoClickT.start();
        }
        else if(message.equals("GATT CONN TERMINATE LOCAL HOST")){
            Thread autoClickT = new Thread(new autoClickThread());
            autoClickT.start();
        } else {
            Thread autoClickT = new Thread(new autoClickThread());
            autoClickT.start();
        }
    }

    /**
     * Hides the progress bar. With clearDevice true, both bottom buttons are disabled and
     * relabelled for retry, as after completion; with false, buttonBottom is only re-enabled.
     */
    private void clearUI(boolean clearDevice) {
         mProgressBar.setVisibility(View.INVISIBLE);
        if(clearDevice) {

            buttonBottom.setEnabled(false);
            buttonBottom.setText(R.string.dfu_retry);
            buttonBottom2.setEnabled(false);
        } else {
            buttonBottom.setEnabled(true);
        }
    }

    // Checks if the DFU service is running.
    private boolean isDfuServiceRunning() {
        // Compares each running service's class name with DfuService; Integer.MAX_VALUE asks for
        // the full list so the check is not cut short.
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the cancel DFU confirmation dialog. The upload will be paused (not cancelled!) while dialog is shown.
     */
    private void showUploadCancelDialog() {
        // Pause the upload
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // The pause travels as a local broadcast that carries the pause action as an extra; the
        // dialog fragment reports the user's choice back through CancelFragmentListener, such as
        // onCancelUpload.
        final Intent pauseAction = new Intent(DfuService.BROADCAST_ACTION);
        pauseAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_PAUSE);
        manager.sendBroadcast(pauseAction);

        final UploadCancelFragment fragment = UploadCancelFragment.getInstance();
        fragment.show(getSupportFragmentManager(), "DfuActivity");
    }

    /**
     * Resets the progress area for a new upload and enables buttonBottom with the retry label.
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
     * Starts the Nordic DFU service for mFilePath when mStatusOk is set and does nothing
     * otherwise. The automatic flows reach this point through buttonBottom.performClick in
     * dfuThread and autoClickThread.
     */
    public void onUploadClicked(final View view) {
        if (mStatusOk) {
            // Save current connected device's name in shared preferences
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFS_DEVICE_NAME, "MEC");
            editor.putString(PREFS_FILE_NAME, mFileNameView.getText().toString());
            editor.putString(PREFS_FILE_TYPE, mFileTypeView.getText().toString());
            editor.putString(PREFS_FILE_SIZE, mFileSizeView.getText().toString());
            editor.apply();

            // Show and prepare the upload status UI
            showProgressBar();

            // Get options and start the service
            final boolean keepBond = preferences.getBoolean("settings_keep_bond", false);

            // The target is the MAC loaded from the database, so the upload goes to that address
            // whatever device name appears in the scan. Keeping the bond comes from the
            // "settings_keep_bond" preference, false by default.
            final DfuServiceInitiator starter = new DfuServiceInitiator(deviceMac).setDeviceName("MEC")
                    .setKeepBond(keepBond);
            // A zip package is passed whole; a bin/hex image is passed with its type plus the
            // optional init file, which updateFileInfo cleared.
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
     * Only switches the UI to an indeterminate "Aborting" state; the final outcome arrives later
     * through onDfuAborted.
     */
    @Override
    public void onCancelUpload() {
        mProgressBar.setIndeterminate(true);
        mTextUploading.setText("Aborting");
        mTextPercentage.setText(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The args Bundle must carry the file Uri under EXTRA_URI; the CursorLoader queries it
        // with every column and no filter.
        final Uri uri = args.getParcelable(EXTRA_URI);
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Only the first row is read. DATA is optional: when it is missing or empty, the earlier
        // mFilePath is kept, and the size is read as an int number of bytes.
        if (data != null && data.moveToNext()) {
            final String fileName = data.getString(data.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            final int fileSize = data.getInt(data.getColumnIndex(MediaStore.MediaColumns.SIZE)); // in bytes
            String filePath = null;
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
     * Receives progress events from the DFU service while the activity is resumed and maps each
     * stage onto the progress bar and text views.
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

        // After a 500 ms pause, the completion handoff runs and the notification with id 283 is
        // cleared.
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            mTextPercentage.setText(R.string.dfu_complete);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTransferCompleted();

                    // Let's hide it
                    final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(283);
                }
            }, 500);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            mTextPercentage.setText("Aborted");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onUploadCanceled();

                    final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(283);
                }
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
            mTextPercentage.setText(percent+"%");
           Log.i("percent",percent+"");
            if (partsTotal > 1)
                mTextUploading.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            else
                mTextUploading.setText(R.string.dfu_uploading);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            showErrorMessage(message);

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
     * Starts the update flow: it switches to the progress panel, hides the close button, and
     * launches the scan and the "starting" animation together.
     */
    ImageButton.OnClickListener clickNext = new  ImageButton.OnClickListener(){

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
     * Starts the connect step indirectly: the posted DFUActivityEvent reaches onEvent in this
     * activity, which hands off to ringHandler case 3. upGradeThread clicks this button
     * programmatically.
     */
    View.OnClickListener refreshClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new DfuActivityREV.DFUActivityEvent());
            imageButtonMenu.setVisibility(View.INVISIBLE);
            buttonBottom2.setVisibility(View.INVISIBLE);
            relativeLayoutRetry.setVisibility(View.INVISIBLE);
            relativeLayoutProgress.setVisibility(View.VISIBLE);

        }
    };
    /**
     * Resets all three failure counters so the thresholds in showErrorMessage and ringHandler case
     * 4 apply afresh, then repeats the scan-and-animate start used by the Next button.
     */
    View.OnClickListener retryClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("Retry click","reset");
            failCounter = 0;
            dfuWithoutA4Command = 0;
            bluetoothFailCounter = 0;
            if(!freebeeManager.isConnect())
                freebeeManager.disconnectDevice();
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
     * The only user-driven way off this screen, because the back key is disabled.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DfuActivityREV.this.finish();
        }
    };

    /**
     * Created on the main thread during activity construction, so stopScan's message from the
     * Timer thread is handled on the UI thread.
     */
    private Handler scanHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    if(listRowArray.size() > 0) {

                        // Only the first scanned device is checked
                        int i = 0;
                        if (i < listRowArray.size()) {
                            Log.i("scanHandler",""+i);

                            // The device must have the stored MAC. Names starting with "MER" go
                            // through the connect-and-command path via upGradeThread; names
                            // starting with "ZEC-DFU" go straight to the DFU start after 3 s and
                            // stop the animation. Any other name leads to no action.
                            if(listRowArray.get(i).getAddress().equals(deviceMac)){
                                if(listRowArray.get(i).getName().startsWith("MER")){
                                    Log.i("scanHandler","MEC found");

                                    upgradeT = new Thread(new upGradeThread());
                                    upgradeT.start();
                                    break;
                                } else if (listRowArray.get(i).getName().startsWith("ZEC-DFU")){
                                    Log.i("scanHandler","FAC-AU found");
                                    dfuT = new Thread(new dfuThread());
                                    dfuT.start();
                                    startingWordT.interrupt();
                                    break;
                                }

                            }

                        }
                    }else {
                        // An empty scan result closes the screen.
                        DfuActivityREV.this.finish();

                    }
                    break;
            }
        }
    };

    /**
     * Bound explicitly to the main looper so requests posted from BLE callbacks and worker threads
     * run on the UI thread.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //read event in this case
                case 1:
                    Log.i("Dfu command","right here");
                    break;
                case 2:
                    if(loadingDialog != null)
                        loadingDialog.dismiss();

                    try {
                        Thread.sleep(500);
                        startingWordT.interrupt();
                        upgradeT.start();
                    } catch (InterruptedException e) {
                        Log.d("DfuActivity sleep", "error");
                    }
                    break;
                // Connect step: if no link exists, the MAC is read again from the database and
                // FreebeeManager is asked to retrieve that device, with this activity as its
                // callback; if a link already exists, it is only dropped.
                case 3:
                    freebeeManager = FreebeeManager.getInstance(DfuActivityREV.this);

                    if(!freebeeManager.isConnect()) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.d("DfuActivity sleep", "error");
                        }

                        MyDBHelper myDBHelper = new MyDBHelper(DfuActivityREV.this);
                        SQLiteDatabase db = myDBHelper.getReadableDatabase();

                        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
                        cursor.moveToFirst();
                        Log.d("jdoe debug :", "select userDeviceId from spectre_user where _id =?");
                        String deviceCode = cursor.getString(0);
                        deviceId = Long.valueOf(deviceCode);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + deviceCode});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        myDBHelper.close();
                        db.close();
                        cursor.close();

                        freebeeManager.setCallback(DfuActivityREV.this);
                        freebeeManager.retrieveDevice(deviceMac);
                    }else {

                        freebeeManager.disconnectDevice();
                    }

                    break;
                // Escalates on repeated noDevice reports. The first report retries the connect
                // through upGradeThread. The second, with no fallback used yet, skips the command
                // and starts DFU directly, so later errors give up sooner. The third shows a
                // dialog, resets both counters and closes the screen on confirm.
                case 4:
                    if (bluetoothFailCounter == 0) {
                        bluetoothFailCounter++;
                        Thread recommandThread = new Thread(new upGradeThread());
                        recommandThread.start();
                        startingWordT.interrupt();
                    } else {
                        if (dfuWithoutA4Command == 0) {
                            closebleT = new Thread(new closebleThread());
                            closebleT.start();
                            dfuT = new Thread(new dfuThread());
                            startingWordT.interrupt();
                            dfuT.start();
                            dfuWithoutA4Command++;

                        } else {
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            new AlertDialog.Builder(DfuActivityREV.this)
                                    .setTitle(getText(R.string.notice))
                                    .setMessage(R.string.no_device_find)
                                    .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DfuActivityREV.this.finish();
                                        }
                                    }).show();
                            bluetoothFailCounter = 0;
                            dfuWithoutA4Command = 0;
                            startingWordT.interrupt();
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Builds the "starting" text with startingWordCount % 4 dots, so the dots cycle from 0 to 3;
     * for example, count 5 gives one " . " and count 4 gives none.
     */
    private Handler checkHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int tempCount = startingWordCount%4;
                    String tempStarting = getResources().getString(R.string.dfu_starting);
                    for (int i = 0 ; i < tempCount ; i++){
                        tempStarting = tempStarting+" . ";
                    }
                    mTextUploading.setText(tempStarting);
                    break;
            }
        }
    };

    @Override
    public void getDevice(BluetoothDevice device) {
        Log.i("get Divece",device.getName());
        listRowArray.add(device);
    }

    @Override
    public void deviceReady() {
        Log.i("DufActivity","device ready");
        String command = "A40329D05A";
        freebeeManager.writeApi(FreebeeManager.api_set_dfu,FreebeeManager.hexStringToByteArray(command));
        startingWordT.interrupt();
        closebleT = new Thread(new closebleThread());
        closebleT.start();
        Log.i("DufActivity","send command");
        dfuT = new Thread(new dfuThread());
        dfuT.start();
    }

    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);
    }


    /**
     * Scan results shared between getDevice, startScan, scanThread (both clear it) and scanHandler
     * (reads it).
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();

    @Override
    public void readApi(final int apiCode, final byte[] apiValue) {
        Log.i("readApi","here");
        endConnectDevice();
    }

    /**
     * Shared teardown used by readApi and closebleThread: it disconnects, dismisses the loading
     * dialog if there is one, and signals ringHandler with message 1.
     */
    private void endConnectDevice() {
        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }

        if(loadingDialog != null)
            loadingDialog.dismiss();

        Message msg = new Message();
        msg.what = 1;
        ringHandler.sendMessage(msg);

    }

    @Subscribe
    public void onEvent(DFUActivityEvent eventId) {
        Message msg = new Message();
        msg.what = 3;
        ringHandler.sendMessage(msg);
        Log.i("Event", "DFUActivityEvent");
    }

    /**
     * Waits 500 ms, then clicks the refresh button on the UI thread to start the connect step
     * again. If interrupted during the wait, no click happens.
     */
    public class upGradeThread implements Runnable {
        @Override
        public void run() {
            Log.i("DufActivity","upGradeThread start");
            try {
                synchronized (this) {
                    Thread.sleep(500);
                    DfuActivityREV.this.runOnUiThread(new Runnable() {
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
     * Waits 1000 ms, clicks buttonBottom on the UI thread, then counts the retry. If interrupted
     * during the wait, neither the click nor the count happens.
     */
    public class autoClickThread implements Runnable {
        @Override
        public void run() {
            Log.i("DufActivity","autoClickThread start");
            try {
                synchronized (this) {
                    Thread.sleep(1000);
                    DfuActivityREV.this.runOnUiThread(new Runnable() {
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
     * Waits 1000 ms off the main thread before tearing down the connection, giving a write just
     * sent time to go out.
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
     * Waits 3000 ms, then clicks buttonBottom on the UI thread to start the upload.
     */
    public class dfuThread implements Runnable {
        @Override
        public void run() {
            Log.i("DufActivity","dufThread start");
            try {
                synchronized (this) {
                    Thread.sleep(3000);
                    DfuActivityREV.this.runOnUiThread(new Runnable() {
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
     * Resets the failure counters right away, then closes the screen 500 ms later on the UI
     * thread.
     */
    public class dfuFinishT implements Runnable {
        @Override
        public void run() {
            failCounter = 0;
            dfuWithoutA4Command = 0;
            bluetoothFailCounter = 0;
            Log.i("DufActivity","dfuFinishT start");
            try {
                synchronized (this) {
                    Thread.sleep(500);
                    DfuActivityREV.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DfuActivityREV.this.finish();
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("dfuFinishT", "Thread error");
            }
        }
    }

    /**
     * Starts the scan with a 6000 ms timer whose first run cancels itself in stopScan, so only one
     * check follows each scan.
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
     * Animates the "starting" text until interrupted. An interrupt during sleep raises
     * InterruptedException, which ends the loop and resets the count. An interrupt between sleeps
     * sets the flag, so the next sleep throws at once.
     */
    public class startingWordThread implements Runnable {
        static final int DONE = 0;
        static final int RUNNING = 1;
        int mState;
        @Override
        public void run() {

            mState = RUNNING;
            while(mState == RUNNING){
                try {
                    Thread.sleep(900);
                    // This count is shared with checkHandler; each tick posts message 1 so the
                    // text is updated on that handler's UI thread.
                    startingWordCount= startingWordCount+1;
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
}
