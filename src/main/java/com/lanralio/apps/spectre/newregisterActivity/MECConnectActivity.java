/*
 * Runs the screen that scans for a watch over Bluetooth, connects to it, records it for the
 * current user and pushes the user's settings to it before moving on. A tap starts a scan through
 * FreebeeManager, a Timer stops it six seconds later, and scanHandler then shows the no-watch
 * panel, auto-connects to a single hit, or shows the list so the user can pick one. FreebeeManager
 * reports back through getDevice, deviceReady, noDevice and readApi. readApi steps through a chain
 * in which each acknowledged write triggers the next command, until a final time write or
 * goNext/goNext2 starts the next activity. Background threads and timers reach the UI only by
 * posting what-codes to the three Handlers, and the product string read in initLayout picks the
 * scan mode, the list adapter and several later branches.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.adapters.ConnectDeviceListAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.newactivities2.EditTimeActivityImp;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class MECConnectActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    /**
     * Screen panels that are switched visible or invisible as the flow moves from start to
     * searching to found or no-watch, and then to the security countdown.
     */
    RelativeLayout relativeLayoutBegin, relativeLayoutSearching, relativeLayoutFound, relativeLayoutNoWatch, relativeLayoutSecurity;
    TextView  textViewCountDown, textViewHello, textViewConnectDes;
    ImageView imageViewConnect,imageViewConnectSearch, imageViewConnectFound, imageViewNowatch;
    ImageView imageViewCancel,imageViewNext,imageViewNowatchRetry,imageViewBack, imageViewCheckCancel;
    ImageView imageViewWhiteCoil, imageViewOrangeCoil;
    RotateAnimation rotateAnimWhite, rotateAnimOrange;
    /**
     * Both flags come from the intent extras in initLayout. fromHelp1 also switches the user id
     * and the personal data to come from preferences and the database instead of the extras.
     */
    boolean fromRegister;
    boolean fromHelp1;
    private ProgressDialog loadingDialog;
    private ProgressDialog checkingDialog;
    Timer scanTimer;
    /**
     * Device last chosen for connection, kept so loadingHandler case 3 can retry the same device
     * once.
     */
    BluetoothDevice reDevice;
    FreebeeManager freebeeManager;
    boolean isAnimationRuning = false;
    /**
     * Scan results shared with whichever list adapter exists, so a list position maps directly to
     * an index here; auto_connect and the item click both read from it.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<>();
    /**
     * Address and name of the chosen device, written into spectre_device once pairing is accepted
     * or the device is ready.
     */
    String targetMAC, targetName;
    /**
     * Only the adapter matching product is built in initLayout; the other two stay null, which is
     * why every notify call is chosen by product.
     */
    ConnectDeviceListAdapter connectDeviceListAdapter;
    ConnectDeviceListAdapter connectDeviceListAdapterRevolution;
    ConnectDeviceListAdapter connectDeviceListAdapterImpulse;
    String product;
    /**
     * One-shot 60 s timer started in deviceReady for Basic; if no confirmation arrives before it
     * fires, stopCheckButton disconnects.
     */
    Timer checkButtonTimer;
    /**
     * Read from preferences in initLayout. Values of 1 or more switch the first daily time command
     * to its 01 variant, and values of 2 or more do the same for the second.
     */
    int timeCount = 0;
    /**
     * 0 means the next connect failure earns one automatic retry; loadingHandler case 2 resets it
     * after a successful connection.
     */
    int bluetoothFailCounter = 0;
    ListView listView;
    ProgressBar progressBar1, progressBar2;
    Thread progressDialogCountDownT, auto_connect_T;
    /**
     * Countdown seconds left, written by ProgressThread on its own thread and shown by
     * checkHandler case 4 on the main thread.
     */
    int total=0;
    /**
     * Set from the api_check_suspend reply; it decides whether a time command is sent or the flow
     * jumps straight to goNext/goNext2.
     */
    boolean isSuspendMode = false;
    /**
     * Set in the version branch of readApi; when true, the stride acknowledgement ends the setup
     * chain early.
     */
    boolean isV02 = false;
    /**
     * Counts api_set_third_function acknowledgements so the Impulse sequence sends its three
     * writes in order.
     */
    int third_function_count =0;
    Button rescanButton;


    ImageButton backButton;
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    /**
     * Guards connectDevice so a second tap or the auto-connect thread does not start a second
     * connection while one is pending; cleared on each failure or rescan.
     */
    boolean isConnected = false;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MECConnectActivity.this.finish();
        }
    };

    /**
     * Used on the security panel: cancels the pending 60 s timer first so it cannot fire after the
     * activity is gone, then drops any live connection.
     */
    View.OnClickListener backClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (checkButtonTimer != null) {
                checkButtonTimer.cancel();
            }
            if(freebeeManager.isConnect()){
                freebeeManager.disconnectDevice();
            }

            MECConnectActivity.this.finish();
        }
    };

    /**
     * Bound to both the Next button and the no-watch retry button, so a retry repeats exactly the
     * first search.
     */
    View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isConnected = false;
            relativeLayoutBegin.setVisibility(View.INVISIBLE);
            relativeLayoutSearching.setVisibility(View.VISIBLE);
            relativeLayoutNoWatch.setVisibility(View.INVISIBLE);
            listRowArray.clear();
            if(product.equals("Basic")) {
                connectDeviceListAdapter.notifyDataSetChanged();
            }else if(product.equals("Revolution")) {
                connectDeviceListAdapterRevolution.notifyDataSetChanged();
            }else if(product.equals("Impulse")) {
                connectDeviceListAdapterImpulse.notifyDataSetChanged();
            }
            scanTimer = new Timer();
            // Scheduled to repeat every 6 s, but stopScan cancels scanTimer, so in practice it
            // fires once, 6 s after the scan starts.
            scanTimer.schedule(new ScanTimerTask(), 6000, 6000);
            startScan();
        }
    };

    /**
     * Runs on the Timer's background thread; stopScan hands the UI work to scanHandler for that
     * reason.
     */
    class ScanTimerTask extends TimerTask {

        public void run() {
            stopScan();
        }
    }


    /**
     * Handles what=1 posted by stopScan and decides the screen from the number of devices found.
     * The Handler is created with the activity, so it runs on the main thread.
     */
    private Handler scanHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if(listRowArray.size() == 0) {
                        relativeLayoutSearching.setVisibility(View.INVISIBLE);
                        relativeLayoutNoWatch.setVisibility(View.VISIBLE);
                    }else if(listRowArray.size() == 1){
                        listView.setVisibility(View.VISIBLE);
                        relativeLayoutSearching.setVisibility(View.INVISIBLE);
                        relativeLayoutFound.setVisibility(View.VISIBLE);
                        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                        if(product.equals("Basic")){
                            settings.edit().putString("Product","Basic").commit();
                        }else if(product.equals("Revolution")) {
                            settings.edit().putString("Product", "Revolution").commit();
                        }else if(product.equals("Impulse")) {
                            settings.edit().putString("Product", "Impulse").commit();
                        }
                        // Connecting happens on a short-lived thread that first sleeps, see
                        // auto_connect.
                        auto_connect_T = new Thread (new auto_connect());
                        auto_connect_T.start();
                    }else if(listRowArray.size() > 0){
                        listView.setVisibility(View.VISIBLE);
                        relativeLayoutSearching.setVisibility(View.INVISIBLE);
                        relativeLayoutFound.setVisibility(View.VISIBLE);
                    }
                    break;

            }
        }
    };

    /**
     * Restarts the scan without touching the panels, with the same 6 s stop timer as
     * connectClickListener.
     */
    View.OnClickListener rescanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isConnected = false;
            listRowArray.clear();
            connectDeviceListAdapter.notifyDataSetChanged();
            scanTimer = new Timer();
            scanTimer.schedule(new ScanTimerTask(), 6000, 6000);
            startScan();
        }
    };

    /**
     * The user picked a device from the list of two or more: stop scanning, save the product, show
     * the spinner, then connect.
     */
    AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            stopScan();
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            if(product.equals("Basic")){
                settings.edit().putString("Product","Basic").commit();
            }else if(product.equals("Revolution")) {
                settings.edit().putString("Product", "Revolution").commit();
            }else if(product.equals("Impulse")) {
                settings.edit().putString("Product", "Impulse").commit();
            }

            // Shows the loading spinner through loadingHandler case 1; deviceReady or noDevice
            // later dismisses or replaces it.
            Message msg = new Message();
            msg.what = 1;
            loadingHandler.sendMessage(msg);

            BluetoothDevice device = (BluetoothDevice)listRowArray.get(position);
            // Also kept as reDevice so a first failure can be retried against the same device.
            reDevice = (BluetoothDevice)listRowArray.get(position);
            targetMAC = device.getAddress();
            targetName = device.getName();

            // Skips connecting if another connection attempt is already flagged.
            if(!isConnected) {
                isConnected = true;
                freebeeManager.connectDevice(device);
            }

        }
    };




    /**
     * Owns the loading dialog. what=1 shows it, 2 dismisses it after a successful connection, and
     * 3 handles a connection failure reported by noDevice.
     */
    private Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Dismisses any earlier dialog first so repeated shows never stack spinners.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new ProgressDialog(MECConnectActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    // Skips show() once the activity is finishing, since its window may already be
                    // going away.
                    if (!MECConnectActivity.this.isFinishing())
                        loadingDialog.show();
                    break;
                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Resetting here lets a later failure on a new attempt get its one retry
                    // again.
                    bluetoothFailCounter = 0;
                    break;
                case 3:
                    // Second consecutive failure: give up, clear the list and tell the user no
                    // device was found.
                    if(bluetoothFailCounter != 0){
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        isConnected = false;
                        Log.i("ConnectActivity","case 3 cant connect");
                        listRowArray.clear();
                        if(product.equals("Basic")) {
                            connectDeviceListAdapter.notifyDataSetChanged();
                        }else if(product.equals("Revolution")){
                            connectDeviceListAdapterRevolution.notifyDataSetChanged();
                        }else if(product.equals("Impulse")) {
                            connectDeviceListAdapterImpulse.notifyDataSetChanged();
                        }
                        // Passing null as the button listener makes the button only close the
                        // dialog.
                        new AlertDialog.Builder(MECConnectActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm),null)
                                .show();

                    }else{
                        // First failure: retry the connection once
                        Log.i("ConnectActivity","case 3 cant connect re");
                        bluetoothFailCounter++;
                        isConnected = false;

                        if(!isConnected) {
                            isConnected = true;
                            freebeeManager.connectDevice(reDevice);
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Controls the security countdown. what=1 starts it and shows the security panel, 2 stops the
     * countdown thread, 3 resets the list, and 4 shows the remaining seconds.
     */
    private Handler checkHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressDialogCountDownT = new Thread (new ProgressThread());
                    progressDialogCountDownT.start();
                    relativeLayoutFound.setVisibility(View.INVISIBLE);
                    relativeLayoutSecurity.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // Interrupting wakes ProgressThread from its sleep, and its catch block ends
                    // the loop.
                    progressDialogCountDownT.interrupt();
                    break;
                case 3:
                    if (checkingDialog != null) {
                        checkingDialog.dismiss();
                    }
                    isConnected = false;
                    listRowArray.clear();
                    if(product.equals("Basic")){
                        connectDeviceListAdapter.notifyDataSetChanged();
                    }else if(product.equals("Revolution")) {
                        connectDeviceListAdapterRevolution.notifyDataSetChanged();
                    }
                    break;
                case 4:
                    // Reads total, which ProgressThread decremented just before posting this
                    // message.
                    textViewCountDown.setText(total+"s");
                    break;

            }
        }
    };

    /**
     * Counts down from 60 on a background thread, posting what=4 after each tick. A tick is 900
     * ms, so reaching 0 takes about 54 s, a little under the 60 s checkButtonTimer.
     */
    private class ProgressThread implements Runnable {
        static final int DONE = 0;
        static final int RUNNING = 1;
        int mState;

        @Override
        public void run() {
            mState = RUNNING;
            total = 60;
            while (mState == RUNNING) {
                try {
                    Thread.sleep(900);
                } catch (InterruptedException e) {
                    Log.e("ERROR", "Thread was Interrupted");
                    mState = DONE;
                }

                if (total > 0) {
                    total--;
                    Message msg = new Message();
                    msg.what = 4;
                    checkHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 4;
                    checkHandler.sendMessage(msg);
                    mState = DONE;
                }
            }
        }
    }



    /**
     * Fires 60 s after deviceReady if readApi did not cancel it on a confirmation reply.
     */
    class CheckButtonTimerTask extends TimerTask {

        public void run() {
            stopCheckButton();
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_mec);
        initLayout();
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, so only a present but disabled
     * adapter triggers the prompt to open Bluetooth settings.
     */
    private void checkBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.bluetooth_access))
                    .setMessage(R.string.bluetooth_enable)
                    .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel),null)
                    .show();
        }
    }

    /**
     * Checking on every resume also catches the return from the Bluetooth settings screen when the
     * user left it still disabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkBluetooth();
    }

    /**
     * Reads the launch flags and saved product, binds views and listeners, greets the newest user,
     * registers for FreebeeManager callbacks and builds the one list adapter that matches product.
     */
    void initLayout(){
        // The intent must carry extras, since bundle is used without a null check.
        Bundle bundle = this.getIntent().getExtras();
        fromHelp1 = bundle.getBoolean("fromHelp1", false);
        fromRegister = bundle.getBoolean("fromRegister",false);
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        // The product chosen earlier is stored under ProductC and defaults to Basic. Anything
        // other than the three known names gets no adapter.
        product = settings.getString("ProductC", "Basic");
        timeCount = settings.getInt("TimeCount", 0);

        relativeLayoutBegin = (RelativeLayout) findViewById(R.id.relativeLayoutBegin);
        relativeLayoutSearching = (RelativeLayout) findViewById(R.id.relativeLayoutSearching);
        relativeLayoutFound = (RelativeLayout) findViewById(R.id.relativeLayoutFound);
        relativeLayoutNoWatch = (RelativeLayout) findViewById(R.id.relativeLayoutNoWatch);
        relativeLayoutSecurity = (RelativeLayout) findViewById(R.id.relativeLayoutSecurity);

        textViewCountDown = (TextView) findViewById(R.id.textViewCountDown);

        imageViewNext = (ImageView) findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(connectClickListener);

        listView = (ListView) findViewById(R.id.listView);

        imageViewCancel = (ImageView) findViewById(R.id.imageViewCancel);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewCheckCancel = (ImageView) findViewById(R.id.imageViewCheckCancel);
        imageViewNowatchRetry = (ImageView) findViewById(R.id.imageViewNowatchRetry);

        imageViewNowatchRetry.setOnClickListener(connectClickListener);
        imageViewCheckCancel.setOnClickListener(backClickListener2);
        imageViewCancel.setOnClickListener(backClickListener);
        imageViewBack.setOnClickListener(backClickListener);


        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);

        progressBar1.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.mec_dark_gray), PorterDuff.Mode.MULTIPLY);
        progressBar2.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.mec_gray_background), PorterDuff.Mode.MULTIPLY);

        textViewHello = (TextView) findViewById(R.id.textViewHello);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Takes the user row with the highest _id as the current user; moveToFirst assumes at
        // least one row exists.
        Cursor cursor = db.rawQuery("select userName from spectre_user order by _id DESC",null);
        cursor.moveToFirst();
        String userName = cursor.getString(0);
        db.close();
        dbhelper.close();
        cursor.close();

        imageViewConnect = (ImageView) findViewById(R.id.imageViewConnect);
        imageViewConnectSearch = (ImageView) findViewById(R.id.imageViewConnectSearch);
        imageViewConnectFound = (ImageView) findViewById(R.id.imageViewConnectFound);
        imageViewNowatch = (ImageView) findViewById(R.id.imageViewNowatch);
        textViewConnectDes = (TextView) findViewById(R.id.textViewConnectDes);
        // Basic keeps the images and text from the layout; only Revolution and Impulse swap them.
        if (product.equals("Revolution")) {
            imageViewConnect.setImageDrawable(getResources().getDrawable(R.drawable.revolution_connect_now));
            imageViewConnectSearch.setImageDrawable(getResources().getDrawable(R.drawable.revolution_connect_now02));
            imageViewConnectFound.setImageDrawable(getResources().getDrawable(R.drawable.revolution_connect_now02));
            imageViewNowatch.setImageDrawable(getResources().getDrawable(R.drawable.revolution_connect_now02));
            textViewConnectDes.setText(Html.fromHtml(getString(R.string.connect_des_rev_ips)));
        }else if (product.equals("Impulse")) {
            imageViewConnect.setImageDrawable(getResources().getDrawable(R.drawable.impulse_connect_now));
            imageViewConnectSearch.setImageDrawable(getResources().getDrawable(R.drawable.impulse_connect_now02));
            imageViewConnectFound.setImageDrawable(getResources().getDrawable(R.drawable.impulse_connect_now02));
            imageViewNowatch.setImageDrawable(getResources().getDrawable(R.drawable.impulse_connect_now02));
            textViewConnectDes.setText(Html.fromHtml(getString(R.string.connect_des_rev_ips)));
        }
        // Commas in the stored name are shown as spaces.
        textViewHello.setText(getString(R.string.connect_hi) + " " + userName.replace(",", " "));

        freebeeManager = FreebeeManager.getInstance(this);
        // From here on, scan results and connection events arrive in getDevice, deviceReady,
        // noDevice and readApi.
        freebeeManager.setCallback(this);

        if(product.equals("Basic")) {
            connectDeviceListAdapter = new ConnectDeviceListAdapter(this, listRowArray);
            listView.setAdapter(connectDeviceListAdapter);
        }else if(product.equals("Revolution")) {
            connectDeviceListAdapterRevolution = new ConnectDeviceListAdapter(this, listRowArray);
            listView.setAdapter(connectDeviceListAdapterRevolution);
        }else if(product.equals("Impulse")) {
            connectDeviceListAdapterImpulse = new ConnectDeviceListAdapter(this, listRowArray);
            listView.setAdapter(connectDeviceListAdapterImpulse);
        }

        listView.setOnItemClickListener(deviceItemClickListener);

    }

    /**
     * Fetches the singleton again and re-registers this activity as its callback before scanning.
     * Any existing connection is dropped first, so a rescan never keeps an earlier watch
     * connected.
     */
    void startScan() {

        listRowArray.clear();
        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);
        if(freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }

        if(product.equals("Basic")) {
            freebeeManager.startScan();
        }else if(product.equals("Revolution")){
            freebeeManager.startScanRev();
        }else if(product.equals("Impulse")){
            freebeeManager.startScanImp();
        }

    }

    /**
     * Runs on the Timer thread when the 60 s confirmation window expires, so the countdown thread
     * is stopped through checkHandler before disconnecting.
     */
    void stopCheckButton(){
        Message msg = new Message();
        msg.what = 2;
        checkHandler.sendMessage(msg);
        isConnected=false;
        freebeeManager.disconnectDevice();
    }

    /**
     * Stops the scan mode matching product, cancels the repeating scanTimer and posts the result
     * to scanHandler. Every path that stops a scan therefore re-runs the found/not-found decision.
     */
    void stopScan() {
        if(product.equals("Basic")) {
            freebeeManager.stopScan();
        }else if(product.equals("Revolution")){
            freebeeManager.stopScanRev();
        }else if(product.equals("Impulse")){
            freebeeManager.stopScanImp();
        }

        scanTimer.cancel();
        Message msg = new Message();
        msg.what = 1;
        scanHandler.sendMessage(msg);
    }

    /**
     * BluetoothDevice equality compares addresses, so repeated advertisements from the same watch
     * add only one row.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
        Log.i("get Divece", device.getName());
        if(!listRowArray.contains(device)) {
            listRowArray.add(device);
        }

        if(product.equals("Basic")) {
            connectDeviceListAdapter.notifyDataSetChanged();
        }else if(product.equals("Revolution")) {
            connectDeviceListAdapterRevolution.notifyDataSetChanged();
        }else if(product.equals("Impulse")) {
            connectDeviceListAdapterImpulse.notifyDataSetChanged();
        }
    }

    /**
     * Basic watches need a button confirmation before anything is saved. Other products are
     * registered at once and go straight to setPersonalData.
     */
    @Override
    public void deviceReady() {
        Log.i("ready", "ready");

        if(product.equals("Basic")) {
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
            // Ask the watch to confirm pairing; the user has 60 seconds to respond
            String command = "CA02015A";
            // The reply comes back through readApi under api_check_confirm.
            freebeeManager.writeApi(freebeeManager.api_check_confirm, freebeeManager.hexStringToByteArray(command));
            Message msg2 = new Message();
            msg2.what = 1;
            checkHandler.sendMessage(msg2);
            // If no accepted reply arrives within 60 000 ms, CheckButtonTimerTask stops the
            // countdown and disconnects.
            checkButtonTimer = new Timer();
            checkButtonTimer.schedule(new CheckButtonTimerTask(), 60000);

        }else{
            // The user id comes from the extras, or from preferences when launched with fromHelp1;
            // 0 is used when neither is present.
            Bundle bundle = this.getIntent().getExtras();
            long userId = bundle.getLong("userId", 0);
            if (fromHelp1){
                SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                userId = settings.getLong("USERID", 0);
            }

            // Inserts the device row, then stores its new row id in the user's userDeviceId so the
            // user points at this watch.
            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("deviceMac",targetMAC);
            values.put("deviceName",targetName);
            values.put("deviceUserId", "" + userId);
            long deviceId = db.insert("spectre_device", null, values);
            values.clear();
            values.put("userDeviceId", "" + deviceId);
            db.update("spectre_user", values, "_id=" + userId, null);
            db.close();
            dbhelper.close();
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            // Marks registration done and remembers which user id owns the device.
            settings.edit().putBoolean("ISREGISTER", true).putLong("USERID", userId).commit();
            setPersonalData();
        }

    }

    /**
     * Routes the failure to the main thread, where the first failure retries and the second shows
     * an alert.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    /**
     * Gathers height, weight and age, from the database when fromHelp1 is set and otherwise from
     * the intent extras, and sends them as the api_set_settings command. Its acknowledgement in
     * readApi starts the rest of the setup chain.
     */
    private void setPersonalData() {
        int height = 0, age = 0, weight = 0;
        Bundle bundle;
        if (fromHelp1) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            long userid = settings.getLong("USERID", 0);
            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select height,weight,birth from spectre_user where _id =?", new String[]{"" + userid});
            cursor.moveToFirst();
            // Height and weight are stored as text and must parse as integers.
            height = Integer.valueOf(cursor.getString(0));
            weight = Integer.valueOf(cursor.getString(1));
            String birthdayStr = cursor.getString(2);

            cursor.close();
            db.close();
            dbhelper.close();

            Calendar dateBirth = new GregorianCalendar();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date birthday = null;
            try {
                birthday = formatter.parse(birthdayStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dateBirth.setTime(birthday);
            Calendar today = Calendar.getInstance();


            // The year difference overshoots by one when this year's birthday has not come yet.
            // Adding that difference to the birth date and checking whether today is still before
            // it detects that case.
            age = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
            dateBirth.add(Calendar.YEAR, age);
            if (today.before(dateBirth)) {
                age--;
            }

        } else {
            // Defaults of 170 and 60 apply when the extras lack height or weight.
            bundle = this.getIntent().getExtras();
            height = bundle.getInt("height", 170);
            weight = bundle.getInt("weight", 60);
            bundle.getInt("stride", 100);
            bundle.getInt("check_stride", 1);

            String birthdayStr = bundle.getString("birthday", "01/01/1990");
            Calendar dateBirth = new GregorianCalendar();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date birthday = null;
            try {
                birthday = formatter.parse(birthdayStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dateBirth.setTime(birthday);
            Calendar today = Calendar.getInstance();


            age = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
            dateBirth.add(Calendar.YEAR, age);
            if (today.before(dateBirth)) {
                age--;
            }
        }

        // Each value becomes two hex digits, so each must stay within 0–255 to fill exactly one
        // byte. Example: height 170, weight 60, age 30 give "630A01aa3c00001e00006D5A".
        String command = "63" + "0A" + "01"
                + String.format("%02x", height)
                + String.format("%02x", weight)
                + "00" + "00"
                + String.format("%02x", age)
                + "00" + "00" +"6D" +"5A";
        freebeeManager.writeApi(freebeeManager.api_set_settings, FreebeeManager.hexStringToByteArray(command));

    }




    /**
     * Receives every reply and acknowledgement from FreebeeManager and issues the next write. For
     * Basic the order is: confirm, settings, version, first time, second time, stride, then sleep
     * (or the early V01/V02 stop), Impulse extras, suspend check and time, before leaving the
     * screen. Other products join at the settings step from deviceReady.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {

        if(apiCode == freebeeManager.api_check_confirm) {
            String hexConfirmString = freebeeManager.byteArrayToＨexString(data);
            Log.i("check_confirm",hexConfirmString);

            // Only this exact reply, with a device chosen, counts as acceptance; any other reply
            // takes the else branch and disconnects.
            if(hexConfirmString.equals("CA0301015A") && (!targetMAC.isEmpty())) {
                Message msg = new Message();
                msg.what = 2;
                checkHandler.sendMessage(msg);
                msg = new Message();
                msg.what = 1;
                loadingHandler.sendMessage(msg);
                // Cancelling here stops CheckButtonTimerTask from disconnecting a watch that has
                // already been accepted.
                checkButtonTimer.cancel();

                Bundle bundle = this.getIntent().getExtras();
                long userId = bundle.getLong("userId", 0);
                if (fromHelp1){
                    SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                    userId = settings.getLong("USERID", 0);
                }
                MyDBHelper dbhelper = new MyDBHelper(this);
                SQLiteDatabase db = dbhelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("deviceMac",targetMAC);
                values.put("deviceName",targetName);
                values.put("deviceUserId", userId+"");
                long deviceId = db.insert("spectre_device", null, values);
                values.clear();
                values.put("userDeviceId", deviceId + "");
                db.update("spectre_user", values, "_id=" + userId, null);
                db.close();
                dbhelper.close();
                SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                settings.edit().putBoolean("ISREGISTER", true).putLong("USERID", userId).commit();

                setPersonalData(); // Basic
            }else{
                Message msg = new Message();
                msg.what = 2;
                checkHandler.sendMessage(msg);
                isConnected = false;
                Log.i("ConnectActivity", "case 3 cant connect");
                listRowArray.clear();

                connectDeviceListAdapter.notifyDataSetChanged();
                freebeeManager.disconnectDevice();

            }
        }

        // A separate if from the confirm branch above. The settings acknowledgement triggers a
        // version query, whose reply lands in the api_check_ver branch.
        if(apiCode == freebeeManager.api_set_settings){
            String command = "BB02005A";
            freebeeManager.writeApi(freebeeManager.api_check_ver, freebeeManager.hexStringToByteArray(command));

        }else if(apiCode == freebeeManager.api_check_ver){
            String tempString = FreebeeManager.byteArrayToＨexString(data);
            Log.i("tempString length", tempString.length() + "");
            // Strip the 2-byte header and trailer, then decode the ASCII version text
            String hexVerString = tempString.substring(4, tempString.length() - 4);
            StringBuilder verString = new StringBuilder();
            for (int i = 0; i < hexVerString.length(); i += 2) {
                String outputString = hexVerString.substring(i, i + 2);
                verString.append((char) Integer.parseInt(outputString, 16));
            }

            String watchVersion = verString.toString().trim();
            Log.i("watchVersion",watchVersion);
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            settings.edit().putString("watchversion",watchVersion.trim()).commit();

            watchVersion = watchVersion.toLowerCase();
            // Compares the lowercased version, so these two prefixes match in any letter case.
            if (watchVersion.startsWith("mikeellis-v02") || watchVersion.startsWith("mikeellis-v01")) {
                isV02 = true;
            }

            // Defaults of 9 and 21 are used when these hours were never saved.
            int startHour0 = settings.getInt("StartHour0", 9);
            int endHour0 = settings.getInt("EndHour0", 21);
            if (timeCount >= 1) {
                // 116 equals 0x6C+0x07+0x01, so the byte before 5A is the sum of every earlier
                // byte modulo 256. With 9 and 21 it is (9+116+21)%256=146, giving
                // "6C070109001500925A".
                String command = "6C" + "07" + "01"
                        + String.format("%02x", startHour0)
                        + "00"
                        + String.format("%02x", endHour0)
                        + "00"
                        + String.format("%02x", (startHour0 + 116 + endHour0) % (256)) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_1, freebeeManager.hexStringToByteArray(command));
            } else {
                // Same layout with 00 in the third byte, hence the constant 115: 9 and 21 give
                // 145, or "91".
                String command = "6C" + "07" + "00"
                        + String.format("%02x", startHour0)
                        + "00"
                        + String.format("%02x", endHour0)
                        + "00"
                        + String.format("%02x", (startHour0 + 115 + endHour0) % (256)) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_1, freebeeManager.hexStringToByteArray(command));

            }
        }else if(apiCode == freebeeManager.api_set_time_1){
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            int startHour1 = settings.getInt("StartHour1", 9);
            int endHour1 = settings.getInt("EndHour1", 21);

            // This window takes the 01 variant only when timeCount is at least 2.
            if (timeCount >= 2) {
                String command = "6D" + "07" + "01"
                        + String.format("%02x", startHour1)
                        + "00"
                        + String.format("%02x", endHour1)
                        + "00"
                        + String.format("%02x", (startHour1 + 117 + endHour1) % (256)) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_2, freebeeManager.hexStringToByteArray(command));
            } else {
                String command = "6D" + "07" + "00"
                        + String.format("%02x", startHour1)
                        + "00"
                        + String.format("%02x", endHour1)
                        + "00"
                        + String.format("%02x", (startHour1 + 116 + endHour1) % (256)) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_2, freebeeManager.hexStringToByteArray(command));
            }

        }else if(apiCode == freebeeManager.api_set_time_2){
            Bundle bundle = this.getIntent().getExtras();
            int stride = bundle.getInt("stride", 100);
            int check_stride = bundle.getInt("check_stride", 1);
            if(check_stride == 1) {
                String command = "AE" + "05" + "00"
                        + "00" + "00" + "B3" + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_stride, freebeeManager.hexStringToByteArray(command));
            }else {
                // 211 is 0xAE+0x05+0x20; a stride of 100 gives "64" and (100+211)%256=55, or "37",
                // making "AE052064 00375A" without the space.
                String command = "AE" + "05"
                        + "20" + String.format("%02x", stride) + "00"
                        + String.format("%02x", (stride + 211 + 0) % (256)) + "5A";
                Log.i("stride_command", command.toString());
                freebeeManager.writeApi(freebeeManager.api_set_stride, freebeeManager.hexStringToByteArray(command));
            }

        }else if(apiCode == freebeeManager.api_set_stride){
            // For V01/V02 watches the sleep, Impulse and suspend steps are skipped. A time write
            // follows only for the register or help entry points; otherwise nothing further is
            // written from here.
            if (isV02) {
                if (fromRegister || fromHelp1) {
                    Calendar c = Calendar.getInstance();
                    int phoneHour = c.get(Calendar.HOUR_OF_DAY);
                    int phoneMin = c.get(Calendar.MINUTE);
                    int phoneSec = c.get(Calendar.SECOND);
                    int mHour = 10;
                    int mMin = 10;
                    int mSec = 30;
                    // Sends the fixed 10:10:30 together with the phone's current time as ASCII,
                    // e.g. "Z10:10:30/08:05:09".
                    String command = String.format("Z%02d:%02d:%02d/%02d:%02d:%02d", (mHour), (mMin), (mSec),
                            (phoneHour), (phoneMin), (phoneSec));
                    try {
                        byte[] data1 = command.getBytes("US-ASCII");
                        freebeeManager.writeApi(freebeeManager.api_set_time, data1);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }

            // Sleep window defaults to 21 and 9; the 206 and 205 constants follow the same sum
            // rule (0xC6+0x07 plus the enable byte).
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            int startHour0 = settings.getInt("StartSleepHour", 21);
            int endHour0 = settings.getInt("EndSleepHour", 9);
            int sleepTimeCount = settings.getInt("SleepTimeCount", 1);
            if (sleepTimeCount == 1) {
                String command = "C6" + "07" + "01"
                        + String.format("%02x", startHour0)
                        + "00"
                        + String.format("%02x", endHour0)
                        + "00"
                        + String.format("%02x", (startHour0 + 206 + endHour0) % (256)) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_sleep, freebeeManager.hexStringToByteArray(command));
            } else {
                String command = "C6" + "07" + "00"
                        + String.format("%02x", startHour0)
                        + "00"
                        + String.format("%02x", endHour0)
                        + "00"
                        + String.format("%02x", (startHour0 + 205 + endHour0) % (256)) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_sleep, freebeeManager.hexStringToByteArray(command));
            }




        }else if(apiCode == freebeeManager.api_set_sleep){
            // Impulse watches get the extra third-function sequence before the suspend check;
            // other products go to it directly.
            if(product.equals("Impulse")) {
                String command = "CA0203" + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_third_function, freebeeManager.hexStringToByteArray(command));
            }else{
                String command = "C502005A";
                freebeeManager.writeApi(freebeeManager.api_check_suspend, freebeeManager.hexStringToByteArray(command));
            }

        }else if(apiCode == freebeeManager.api_set_third_function){
            third_function_count++;
            if(third_function_count == 1) {
                String command = "CA0201" + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_third_function, freebeeManager.hexStringToByteArray(command));
            }else if(third_function_count == 2){
                String command = "CA0203" + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_third_function, freebeeManager.hexStringToByteArray(command));
            }else{
                String command = "C502005A";
                freebeeManager.writeApi(freebeeManager.api_check_suspend, freebeeManager.hexStringToByteArray(command));
            }
        }else if(apiCode == freebeeManager.api_check_suspend){
            String hexSuspendString = freebeeManager.byteArrayToＨexString(data);
            // Only this exact reply sets suspend mode; any other reply clears it.
            if(hexSuspendString.equals("C50301C95A")){
                isSuspendMode = true;
            }else{
                isSuspendMode = false;
            }

            if(!product.equals("Impulse")) {
                // Non-Impulse watches get the ASCII time command only when in suspend mode and
                // reached from registration or help; otherwise the flow continues to
                // EditTimeActivity.
                if ((fromRegister || fromHelp1) && isSuspendMode) {
                    Calendar c = Calendar.getInstance();
                    int phoneHour = c.get(Calendar.HOUR_OF_DAY);
                    int phoneMin = c.get(Calendar.MINUTE);
                    int phoneSec = c.get(Calendar.SECOND);
                    int mHour = 10;
                    int mMin = 10;
                    int mSec = 30;
                    String command = String.format("Z%02d:%02d:%02d/%02d:%02d:%02d", (mHour), (mMin), (mSec),
                            (phoneHour), (phoneMin), (phoneSec));
                    try {
                        byte[] data1 = command.getBytes("US-ASCII");
                        freebeeManager.writeApi(freebeeManager.api_set_time, data1);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }else{
                    goNext();
                }
            }else{
                // Impulse watches in suspend mode get a binary time command instead; otherwise the
                // flow continues to EditTimeActivityImp.
                if (isSuspendMode) {
                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);
                    int sec = c.get(Calendar.SECOND);
                    // The year fills four hex digits (two bytes). Calendar.MONTH counts from 0, so
                    // 1 is added before encoding.
                    String command = "A0" + String.format("%04x", (year)) + String.format("%02x", (month+1))
                            + String.format("%02x", (day)) + String.format("%02x", (hour))
                            + String.format("%02x", (min)) + String.format("%02x", (sec))+ "5A";
                    freebeeManager.writeApi(freebeeManager.api_set_time, freebeeManager.hexStringToByteArray(command));
                }else{
                    goNext2();
                }
            }


        }else if(apiCode == freebeeManager.api_set_time){
            freebeeManager.disconnectDevice();
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            settings.edit().putBoolean("LuanchActivity", true).commit();
            Intent intent = new Intent(MECConnectActivity.this, SyncTimeActivity.class);
            Bundle bundle = new Bundle();
            // fromHelp1 is passed as true here regardless of how this screen was entered.
            bundle.putBoolean("fromHelp1", true);
            intent.putExtras(bundle);
            // CLEAR_TOP removes the activities above an existing SyncTimeActivity in the task
            // instead of stacking a new copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.i("ConnectActivity", "fromHelp1");
            startActivity(intent);
            finish();
        }
    }

    /**
     * Non-Impulse exit: dismisses the spinner, sets the launch flag and hands both entry flags to
     * EditTimeActivity before finishing.
     */
    private void goNext(){
        Message msg = new Message();
        msg.what = 2;
        loadingHandler.sendMessage(msg);
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        settings.edit().putBoolean("LuanchActivity", true).commit();
        Intent intent = new Intent(MECConnectActivity.this, EditTimeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromHelp1", fromHelp1);
        bundle.putBoolean("fromRegister", fromRegister);
        intent.putExtras(bundle);
        startActivity(intent);
        listRowArray.clear();
        finish();
    }

    /**
     * Impulse counterpart of goNext, differing only in the target EditTimeActivityImp.
     */
    private void goNext2(){
        Message msg = new Message();
        msg.what = 2;
        loadingHandler.sendMessage(msg);
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        settings.edit().putBoolean("LuanchActivity", true).commit();
        Intent intent = new Intent(MECConnectActivity.this, EditTimeActivityImp.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromHelp1", fromHelp1);
        bundle.putBoolean("fromRegister", fromRegister);
        intent.putExtras(bundle);
        startActivity(intent);
        listRowArray.clear();
        finish();
    }

    /**
     * Set by the first back press and cleared 3 s later, so only a second press inside that window
     * sends the task to the background.
     */
    private boolean exit = false;
    @Override
    public void onBackPressed() {
        if (exit) {
            // The task is moved to the background rather than the activity being finished, so this
            // screen is still there on return.
            moveTaskToBack(true);

        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    /**
     * Used when the scan found exactly one watch: after 300 ms it shows the spinner and connects
     * to that watch, unless a connection attempt is already flagged.
     */
    public class auto_connect implements Runnable {
        public auto_connect(){

        }
        @Override
        public void run() {
            try {
                Thread.sleep(300);
                Message msg = new Message();
                msg.what = 1;
                loadingHandler.sendMessage(msg);
                // Index 0 is the single device that scanHandler saw when it started this thread.
                BluetoothDevice device = (BluetoothDevice) listRowArray.get(0);
                reDevice = (BluetoothDevice) listRowArray.get(0);
                targetMAC = device.getAddress();
                targetName = device.getName();

                if (!isConnected) {
                    isConnected = true;
                    freebeeManager.connectDevice(device);
                }
            }catch(InterruptedException e) {
                Log.d("ConnectActivity","Thread error");
            }
        }
    }
}
