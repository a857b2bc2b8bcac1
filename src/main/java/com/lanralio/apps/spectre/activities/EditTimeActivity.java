/*
 * Lets the user enter the time a watch currently shows and sends it, along with the phone's
 * current time, to a Bluetooth watch through FreebeeManager, then moves on to SyncTimeActivity.
 * initLayout builds the screen and shows a loading dialog. It then either reuses an open
 * connection or reads the stored device MAC from SQLite and asks FreebeeManager to find that
 * device. The manager answers through deviceReady, noDevice and readApi, which mostly post
 * messages to loadingHandler and uikHandler so dialog and button changes run on the main thread.
 * The shared fields check_status and supendCommand decide which command is written next and where
 * a reply leads, while the extras of the starting Intent choose the next screen.
 */
package com.lanralio.apps.spectre.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.newregisterActivity.MECConnectActivity;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements the callbacks FreebeeManager calls after retrieveDevice and writeApi; initLayout
 * registers this activity with setCallback before any device call is made.
 */
public class EditTimeActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{
    /**
     * Same value as the platform action for the system Bluetooth settings screen, opened from the
     * dialog in checkBluetooth.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    ImageView backButton;
    ImageView setButton;
    ImageView imageViewWatch;
    TextView textViewDes;
    TextView textViewTitle;
    TextView textViewHour;
    TextView textViewMin;
    TextView textViewSec;
    RelativeLayout relativeLayoutHour;
    RelativeLayout relativeLayoutMin;
    RelativeLayout relativeLayoutSec;


    /**
     * One picker view and layout are shared by the hour, minute and second dialogs;
     * mNumberTmpStorage holds the value a dialog shows until Confirm copies it into mHour, mMin or
     * mSec.
     */
    NumberPicker mNumberPickerView;
    View mNumberPickerLayout;
    int mNumberTmpStorage = 0;

    /**
     * Time entered by the user. It starts at 0 and becomes the first half of the string sent by
     * the Set button.
     */
    int mHour = 0;
    int mMin = 0;
    int mSec = 0;
    /**
     * 0 until the first device readiness, 1 once the stopwatch command has been written, 2 after
     * Set is pressed; readApi leaves the screen only when it is 2, and nothing sets it back.
     */
    int check_status = 0;


    private ProgressDialog loadingDialog;
    FreebeeManager freebeeManager;

    /**
     * Counts reconnect attempts in loadingHandler case 3; deviceReady resets it, and so does the
     * alert shown when it reaches 4.
     */
    int bluetoothFailcount = 0;

    /**
     * MAC address read from the database in initLayout, used later by the dfu_edit and
     * supend_Thread background threads.
     */
    String targetDev = "";

    /**
     * Set from the fromDFU extra near the end of initLayout; the back button reads it to decide
     * whether to return a result.
     */
    boolean fromDFU = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_time);
        initLayout();
    }

    /**
     * Acts only when an adapter exists and is switched off; with no Bluetooth adapter at all
     * nothing is shown. Confirm opens the system Bluetooth settings, and Cancel only closes the
     * dialog.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        this);
                dialogBuilder
                        .setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent(
                                                ACTION_BLUETOOTH_SETTINGS);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(getText(R.string.cancel), null).show();
            }
        }
    }

    /**
     * Runs the Bluetooth check on every resume, so coming back from the settings screen checks the
     * adapter again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkBluetooth();// 判斷藍芽是否開啟
        BLENotificationService.isFront = true;  ///即時通知

    }


    @Override
    protected void onPause() {

        // Cleared before super.onPause, so the flag is true only between onResume and onPause of
        // this screen.
        BLENotificationService.isFront = false;   ////即時通知
        super.onPause();
    }
    @Override
    protected void onStop() {

        // Any move off screen, including opening Bluetooth settings, drops an open link; a later
        // reconnect goes through retrieveDevice and deviceReady again.
        if(freebeeManager != null && freebeeManager.isConnect()){
            freebeeManager.disconnectDevice();
        }
        super.onStop();
    }
    /**
     * Watch model string saved in preferences; readApi compares it, ignoring case, against the
     * default given here to decide whether sleep settings must follow the time command.
     */
    String watchVersion = "";
    void initLayout(){
        SharedPreferences prefs =
                getSharedPreferences("SPECTRE",
                        MODE_PRIVATE);
        // commit writes the flag synchronously before the rest of the screen is built.
        prefs.edit().putBoolean("LuanchActivity",false).commit();
        watchVersion = prefs.getString("watchversion","MikeEllis-V03C");

        setButton = (ImageView)findViewById(R.id.buttonSet);
        setButton.setOnClickListener(setClickListener);

        imageViewWatch = (ImageView)findViewById(R.id.imageViewWatch);
        // The starting Intent is expected to carry extras; this bundle and later reads of it drive
        // navigation here, in the back button and in readApi.
        Bundle bundle = getIntent().getExtras();
        bundle.getBoolean("fromHelp",false);

        textViewDes = (TextView)findViewById(R.id.textViewDes);
        textViewTitle = (TextView)findViewById(R.id.textViewTitle);

        bundle.getBoolean("fromReset",false);
        boolean isSetTime = false;

        if(isSetTime){
            imageViewWatch.setVisibility(View.INVISIBLE);
            textViewDes.setVisibility(View.VISIBLE);
            textViewTitle.setText(R.string.help_title_to_editTime);
        }

        // Highlights a slice counted back from the end of the localized string, so each
        // translation must keep the marked word at the same distance from its end. For example,
        // with the English branch and a 40-character string, the span covers indexes 36 to 38, the
        // three characters before the last one.
        Spannable wordtoSpan = new SpannableString(getResources().getString(R.string.edit_time_string));

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
            wordtoSpan .setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan .length()-18,wordtoSpan .length()-8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("fr")){
            wordtoSpan .setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan .length()-8,wordtoSpan .length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
            wordtoSpan .setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan .length()-8,wordtoSpan .length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("pt")){
            wordtoSpan .setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan .length()-8,wordtoSpan .length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("sl")){
            wordtoSpan .setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan .length()-8,wordtoSpan .length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("nl")){
            wordtoSpan .setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan .length()-10,wordtoSpan .length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("cs")){
            wordtoSpan .setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan .length()-9,wordtoSpan .length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("pl")){
            wordtoSpan .setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan .length()-6,wordtoSpan .length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{//en
            wordtoSpan .setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan .length()-4,wordtoSpan .length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }


        textViewDes.setText(wordtoSpan);



        textViewHour = (TextView)findViewById(R.id.textViewHour);
        textViewMin = (TextView)findViewById(R.id.textViewMin);
        textViewSec = (TextView)findViewById(R.id.textViewSec);

        relativeLayoutHour = (RelativeLayout)findViewById(R.id.relativeLayoutHour);
        relativeLayoutHour.setOnClickListener(hourClickListener);
        relativeLayoutMin = (RelativeLayout)findViewById(R.id.relativeLayoutMin);
        relativeLayoutMin.setOnClickListener(minClickListener);
        relativeLayoutSec = (RelativeLayout)findViewById(R.id.relativeLayoutSec);
        relativeLayoutSec.setOnClickListener(secClickListener);

        Calendar.getInstance();
        // The fields are reset to 0 and shown, so each visit starts from 0:0:0 rather than the
        // current time.
        mHour = 0;
        textViewHour.setText("" + mHour);

        mMin = 0;
        textViewMin.setText("" + mMin);

        mSec = 0;
        textViewSec.setText("" + mSec);

        bundle = getIntent().getExtras();
        boolean fromDFU2 = bundle.getBoolean("fromDFU",false);

        // The callback must be set before retrieveDevice or deviceReady below, so that replies
        // reach this activity.
        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);

        // Message 1 shows the spinner; it stays until message 2, posted by deviceReady or readApi,
        // or until the alert after repeated failures.
        Message msg = new Message();
        msg.what = 1;
        loadingHandler.sendMessage(msg);

        // Not connected: Set stays hidden until deviceReady makes it visible through uikHandler.
        if (!freebeeManager.isConnect()) {
            Log.i("ku","should be here");
            setButton.setVisibility(View.INVISIBLE);

            SharedPreferences settings = getSharedPreferences("SPECTRE",
                    MODE_PRIVATE);
            // Two-step lookup: the saved USERID (0 if absent) gives userDeviceId in spectre_user,
            // and that id gives deviceMac in spectre_device; each query reads the first column of
            // its first row.
            long userId = settings.getLong("USERID",0);

            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId+""});
            cursor.moveToFirst();
            String deviceId = cursor.getString(0);
            cursor.close();
            cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceId+""});
            cursor.moveToFirst();
            String deviceMac = cursor.getString(0);
            db.close();
            dbhelper.close();
            cursor.close();
            Log.i("EditTimeActivity",deviceMac);
            targetDev = deviceMac;
            // Coming from a firmware update, the connection attempt waits 8 seconds in dfu_edit;
            // otherwise it starts at once.
            if(fromDFU2){
                Log.i("EditTimeActivity","sleep");
                new Thread(new dfu_edit()).start();

            }
            else {
                freebeeManager.retrieveDevice(deviceMac);

            }
        } else  {
            Log.i("ku","dont be here");
            // Already connected: deviceReady is called directly, so the stopwatch command goes out
            // immediately, exactly as after a fresh connection.
            deviceReady();
        }
        backButton = (ImageView)findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);

        bundle = getIntent().getExtras();
        boolean fromHelp = bundle.getBoolean("fromHelp",false);
        boolean fromRegister = bundle.getBoolean("fromRegister",false);
        fromDFU = bundle.getBoolean("fromDFU",false);
        if(fromDFU){
            // A different icon on the back button for the DFU path; its click then only finishes,
            // without a result code.
            backButton.setImageResource(R.drawable.btn_menu_nor);
        }
        initNumberPickerView();

        // Starts the 179-second timeout each time initLayout runs. The thread is not kept, so
        // nothing in this class can cancel it.
        new Thread(new stop_edit()).start();
    }
    ////執行緒
    public class dfu_edit implements Runnable{
        @Override
        public void run() {
            try {
                Thread.sleep(8000);
                Log.d("EditTimeActivity","dfu_edit");
                freebeeManager.retrieveDevice(targetDev);
            }catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    };

    /**
     * After a 1-second pause opens SyncTimeActivity with fromReset set and closes this screen.
     */
    public class go_to_timeSyn implements Runnable{
        @Override
        public void run() {

            try {
                Thread.sleep(1000);
                Intent intent = new Intent(EditTimeActivity.this , SyncTimeActivity.class);
                Bundle bundleR = new Bundle();
                bundleR.putBoolean("fromReset", true);
                intent.putExtras(bundleR);
                startActivity(intent);
                finish();
            }catch (InterruptedException e) {
                Log.d("EditTime", "Thread error");
            }
        }
    };

    /**
     * After 179000 ms closes the screen with result code 777 and the starting Intent, whatever the
     * user is doing at that moment.
     */
    public class stop_edit implements Runnable{
        @Override
        public void run() {

            try {
                Thread.sleep(179000);
                Log.d("EditTimeActivity", "Thread finish");
                Intent afterEdit = getIntent();
                setResult(777, afterEdit);
                finish();
            }catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    };

    /**
     * Reconnects 1 second after readApi has disconnected on the fromReset path. supendCommand is
     * set first, so the resulting deviceReady writes the sgcode command and moves to
     * SyncTimeActivity.
     */
    public class supend_Thread implements Runnable{
        @Override
        public void run() {

            try {
                Thread.sleep(1000);
                Log.d("EditTimeActivity","supend");
                supendCommand = 1;
                freebeeManager.retrieveDevice(targetDev);
            }catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    };

    /**
     * Disconnects before leaving. A true fromHelp1 extra opens MECConnectActivity, a DFU start
     * just closes, and any other start returns result 888; finish runs on every path.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(freebeeManager!=null){
                freebeeManager.disconnectDevice();
            }
            Bundle bundle = getIntent().getExtras();
            boolean fromHelp1 = bundle.getBoolean("fromHelp1");
            bundle.getBoolean("fromReset",false);

            if(fromHelp1){
                Intent intent = new Intent(EditTimeActivity.this , MECConnectActivity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putBoolean("fromHelp1", true);
                intent.putExtras(bundle1);
                startActivity(intent);
            }else if(fromDFU){

                finish();
            }else {
                Intent intent = getIntent();
                setResult(888, intent);
            }
            finish();
        }
    };
    /**
     * Records the phone's clock at the moment of the tap and sets check_status to 2, so the next
     * reply that readApi does not treat as a time reply for the default watch model leads off this
     * screen. The spinner is shown again while the write is pending.
     */
    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar c =Calendar.getInstance();
            int nHour =c.get(Calendar.HOUR_OF_DAY);
            int nMin =c.get(Calendar.MINUTE);
            int nSec =c.get(Calendar.SECOND);
            check_status =2;
            Message msg = new Message();
            msg.what = 1;
            loadingHandler.sendMessage(msg);


            // For example, an entered 3:05:00 tapped at 14:07:09 gives "Z03:05:00/14:07:09"; each
            // field is padded to two digits.
            String time_sync_string = String.format("Z%02d:%02d:%02d/%02d:%02d:%02d", mHour, mMin,mSec,nHour,nMin,nSec);

            byte []  time_sync_byte;
            try {
                // US-ASCII is a charset every Java platform must support; the catch is only there
                // because getBytes(String) declares the checked exception.
                time_sync_byte = time_sync_string.getBytes("US-ASCII");
                freebeeManager.writeApi(FreebeeManager.api_set_time, time_sync_byte);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener hourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // implement the NumberPicker to choose number
            if (null == mNumberPickerLayout || null == mNumberPickerView || null != mNumberPickerLayout.getParent()) {
                // A view that still has a parent from an earlier dialog cannot be added to a new
                // one, so a fresh picker layout is inflated in that case.
                initNumberPickerView();
            }
            // mNumberTmpStorage changes only on a value-change event. Confirming without scrolling
            // takes the value the picker shows, and Cancel leaves the field unchanged.
            // Hours are offered from 1 to 12, while minutes and seconds use 0 to 59.
            mNumberPickerView.setMaxValue(12);
            mNumberPickerView.setMinValue(1);
            // setValue keeps the value inside the range just set, so reading it back gives what
            // the picker actually shows, including when mHour is still 0.
            mNumberPickerView.setValue(mHour);
            mNumberTmpStorage = mNumberPickerView.getValue();
            AlertDialog.Builder mNumberPickerDialog =
                    new AlertDialog.Builder(EditTimeActivity.this);
            mNumberPickerDialog
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_hour_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Copies whatever the picker last showed or reported, then refreshes
                            // the label; the value is sent only when Set is tapped.
                            mHour = mNumberTmpStorage;
                            textViewHour.setText("" + mHour);
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create().show();
        }
    };

    View.OnClickListener minClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // implement the NumberPicker to choose number
            if (null == mNumberPickerLayout || null == mNumberPickerView || null != mNumberPickerLayout.getParent()) {
                initNumberPickerView();
            }
            // Minutes seed the pending value from mMin directly, so Confirm without scrolling
            // keeps the current minute.
            mNumberTmpStorage = mMin;
            mNumberPickerView.setMaxValue(59);
            mNumberPickerView.setMinValue(0);
            mNumberPickerView.setValue(mMin);
            AlertDialog.Builder mNumberPickerDialog =
                    new AlertDialog.Builder(EditTimeActivity.this);
            mNumberPickerDialog
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_min_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMin = mNumberTmpStorage;
                            textViewMin.setText("" + mMin);
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create().show();
        }
    };

    View.OnClickListener secClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // implement the NumberPicker to choose number
            if (null == mNumberPickerLayout || null == mNumberPickerView || null != mNumberPickerLayout.getParent()) {
                initNumberPickerView();
            }
            mNumberTmpStorage = mSec;
            mNumberPickerView.setMaxValue(59);
            mNumberPickerView.setMinValue(0);
            mNumberPickerView.setValue(mSec);
            AlertDialog.Builder mNumberPickerDialog =
                    new AlertDialog.Builder(EditTimeActivity.this);
            mNumberPickerDialog
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_sec_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same flow as minutes: the pending value starts from mSec and only
                            // Confirm writes it back.
                            mSec = mNumberTmpStorage;
                            textViewSec.setText("" + mSec);
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create().show();
        }
    };
    /**
     * Created with the field initializers on the main thread, so its messages run there; message 1
     * is the only case and shows the Set button.
     */
    Handler uikHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    setButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    /**
     * Shared Cancel handler for the three pickers; it closes the dialog and leaves mHour, mMin and
     * mSec untouched.
     */
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };


    /**
     * 1 only between supend_Thread starting a reconnect and the deviceReady that follows;
     * deviceReady sets it back to 0.
     */
    int supendCommand = 0;
    /**
     * Message 1 shows the spinner, 2 marks the device as answered, and 3 handles a failed search
     * by retrying or alerting.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Any earlier spinner is dismissed first, so repeated case-1 messages never
                    // stack dialogs.
                    loadingDialog = new ProgressDialog(EditTimeActivity.this);
                    loadingDialog
                            .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 2:
                    if (loadingDialog != null) {
                        // The stopwatch command is written only on the first readiness; setting
                        // check_status to 1 keeps later reconnects from sending it again, and a
                        // value of 2 after Set also skips it.
                        if(check_status == 0){
                            check_status =1;
                            String command = "6E03FF705A";
                            freebeeManager.writeApi(freebeeManager.api_set_time_stopWatch, freebeeManager.hexStringToByteArray(command));
                        }
                        loadingDialog.dismiss();
                    }
                    break;
                case 3:
                    // With the count starting at 0, the first four failures each retry and
                    // increase it. The fifth finds 4, dismisses the spinner, shows the no-device
                    // alert and resets the count.
                    if(bluetoothFailcount == 4){
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        bluetoothFailcount =0;
                        new AlertDialog.Builder(EditTimeActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null )
                                .show();
                    }else {
                        Log.i("EditTimeActivity","reconnect to bluetooth "+bluetoothFailcount);
                        bluetoothFailcount++;
                        setButton.setVisibility(View.INVISIBLE);
                        // Same two-table MAC lookup as in initLayout, repeated on every retry.
                        SharedPreferences settings = getSharedPreferences("SPECTRE",
                                MODE_PRIVATE);
                        long userId = settings.getLong("USERID",0);
                        MyDBHelper dbhelper = new MyDBHelper(EditTimeActivity.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId+""});
                        cursor.moveToFirst();
                        String deviceId = cursor.getString(0);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceId+""});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        dbhelper.close();
                        db.close();
                        cursor.close();
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    break;
            }
        }
    };
    /**
     * Left empty; this screen does not use individual device reports.
     */
    @Override
    public void getDevice(BluetoothDevice bluetoothDevice) {

    }

    /**
     * Resets the retry count, shows Set and posts message 2, which dismisses the spinner and may
     * send the stopwatch command later on the main thread.
     */
    @Override
    public void deviceReady() {
        bluetoothFailcount = 0;
        Message msg = new Message();
        msg.what =1;
        uikHandler.sendMessage(msg);

        msg = new Message();
        msg.what =2;
        loadingHandler.sendMessage(msg);
        // Only set by supend_Thread, which runs after Set, so check_status is already 2 and
        // message 2 just dismisses the spinner. The sgcode command is written here directly,
        // before the screen switches to SyncTimeActivity.
        if(supendCommand ==1){
            String command = "736731323334";
            Log.i("fa","sgcode");
            freebeeManager.writeApi(freebeeManager.api_set_sgcode, freebeeManager.hexStringToByteArray(command));
            supendCommand = 0;
            supendCommand = 0;
            Intent intent = new Intent(EditTimeActivity.this , SyncTimeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp", true);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what =3;
        loadingHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int aid, byte[] data) {
        Log.i("readApi",aid+" "+freebeeManager.byteArrayToＨexString(data));
        if(aid == FreebeeManager.api_set_time && watchVersion.toLowerCase().equals("MikeEllis-V03C".toLowerCase())){
            SharedPreferences settings = getSharedPreferences("SPECTRE",
                    MODE_PRIVATE);
            // Defaults are 1, 21 and 9. They are written back below, so after the first run the
            // stored values exist even if nothing else saved them.
            int sleepTimeCount = settings.getInt("SleepTimeCount", 1);
            int startHour = settings.getInt("StartSleepHour",21);
            int endHour = settings.getInt("EndSleepHour",9);
            int hexValue,hexValue2;
            String command ;
            if(sleepTimeCount==1){
                hexValue = 0xCE;
                hexValue2 = 1;
            }else{
                hexValue = 0xCD;
                hexValue2 = 0;
            }
            // With the defaults, a count of 1 gives 0xCE and 01; 206+21+9=236 gives ec, so the
            // command is "C607011500090" + "0ec5A", that is C6 07 01 15 00 09 00 ec 5A. The sum is
            // taken modulo 256 so it always fits in two hex digits.
            command = "C607"+String.format("%02x",hexValue2)+String.format("%02x",startHour)+"00"+String.format("%02x",endHour)+"00"+String.format("%02x",(hexValue+startHour+endHour)%256)+"5A";
            freebeeManager.writeApi(freebeeManager.api_set_sleep, freebeeManager.hexStringToByteArray(command));
            settings.edit().putInt("SleepTimeCount",sleepTimeCount).putInt("StartSleepHour",startHour).putInt("EndSleepHour",endHour).commit();
        }else {
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
            // Replies before Set only dismiss the spinner; after Set the link is closed and the
            // extras pick the next screen.
            if (check_status == 2) {
                freebeeManager.disconnectDevice();
                Bundle bundle = getIntent().getExtras();
                boolean fromHelp = bundle.getBoolean("fromHelp", false);
                boolean fromRegister = bundle.getBoolean("fromRegister", false);
                boolean fromHelp1 = bundle.getBoolean("fromHelp1", false);
                boolean fromDFU = bundle.getBoolean("fromDFU", false);
                boolean fromReset = bundle.getBoolean("fromReset", false);
                // fromReset is checked first. While supendCommand is 0 it reconnects through
                // supend_Thread, and the later deviceReady does the navigation instead of this
                // method.
                if (fromReset && supendCommand == 0) {
                    new Thread(new supend_Thread()).start();
                } else if (fromHelp) {
                    Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putBoolean("fromHelp", true);
                    intent.putExtras(bundle1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.i("EditTimeActivity", "fromHelp");
                    startActivity(intent);
                    finish();
                } else if (fromHelp1) {
                    Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putBoolean("fromHelp1", true);
                    intent.putExtras(bundle2);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.i("EditTimeActivity", "fromHelp1");
                    startActivity(intent);
                    finish();
                } else if (fromRegister) {
                    Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle3 = new Bundle();
                    bundle3.putBoolean("fromRegister", true);
                    intent.putExtras(bundle3);
                    Log.i("EditTimeActivity", "fromRegister");
                    startActivity(intent);
                } else if (fromDFU) {
                    Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle4 = new Bundle();
                    bundle4.putBoolean("fromDFU", true);
                    intent.putExtras(bundle4);
                    Log.i("EditTimeActivity", "fromDFU");
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
                    Bundle bundle5 = new Bundle();
                    bundle5.putBoolean("fromHelp", true);
                    intent.putExtras(bundle5);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.i("EditTimeActivity", "fromHelp");
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
    /**
     * True for 3 seconds after a first back press; a second press in that window sends the task to
     * the background.
     */
    private boolean exit=false;
    @Override
    public void onBackPressed() {
        if(exit){
            // moveTaskToBack hides the whole task without finishing this activity, so its
            // connection and the timeout thread continue until onStop and later.
            moveTaskToBack (true);
        }else {
            Toast.makeText(this,R.string.press_back, Toast.LENGTH_SHORT).show();
            exit=true;
            Handler handler=new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit=false;
                }
            }, 3000);
        }
    }
    /**
     * Inflates with no parent so the layout can be given to a dialog. Every scroll stores the new
     * value in mNumberTmpStorage, which the open dialog's Confirm then reads.
     */
    private void initNumberPickerView() {
        mNumberPickerLayout = getLayoutInflater()
                .inflate(R.layout.view_number_picker, null);
        mNumberPickerView = (NumberPicker) mNumberPickerLayout
                .findViewById(R.id.view_number_picker);
        mNumberPickerView.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        mNumberTmpStorage = newVal;
                    }
                });

    }

}
