/*
 * Lets the user choose a daily step goal from 1000 to 65000 in steps of 1000 and sends it to a
 * Bluetooth device through FreebeeManager. onCreate looks up the current user's device MAC address
 * and sets up the picker. The confirm button shows a loading spinner, registers this activity as
 * the manager's callback and asks it to retrieve the device. On deviceReady the goal is encoded as
 * a hex command and written. The reply in readApi ends the connection, stores the goal index under
 * STEPGOAL and closes the screen. ringHandler runs the spinner and the retry-or-alert steps on the
 * main thread.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.lang.reflect.Field;

public class StepSettingActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    ImageView imageViewBack;
    ImageView imageViewConfirm;

    NumberPicker numberPicker;

    private String[] minuteValues;
    /**
     * This is an index into minuteValues, not a step count: 7 means 8000 steps. The STEPGOAL
     * preference stores this index, and onCreate replaces the initial 8 with it, defaulting to 7.
     */
    private int stepGoal = 8;

    private long deviceId;
    private long userId;

    FreebeeManager freebeeManager;
    String deviceMac = "";
    /**
     * Set when the confirm button starts a connection, so that deviceReady knows to send the goal.
     * deviceReady clears it before sending.
     */
    boolean isSetStepGoal = false;
    /**
     * Counts failed device searches handled by message 4. It is reset to 0 after the no-device
     * alert and in endConnectDevice.
     */
    int bluetoothFailcount = 0;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If the manager is already connected, the tap disconnects instead of sending the
            // goal.
            freebeeManager = FreebeeManager.getInstance(StepSettingActivity.this);
            if(!freebeeManager.isConnect()){
                Message msg = new Message();
                isSetStepGoal = true;
                // Message 2 shows the loading spinner through the main-looper handler before the
                // device search starts.
                msg.what = 2;
                ringHandler.sendMessage(msg);

                freebeeManager.setCallback(StepSettingActivity.this);
                freebeeManager.retrieveDevice(deviceMac);
            }
            else
                freebeeManager.disconnectDevice();
        }
    };

    private View mNumberPickerLayout;
    private NumberPicker mNumberPickerView;
    private int mNumberTmpStorage = 0;
    private ProgressDialog loadingDialog;
    /**
     * Bound to the main looper, so messages sent from any thread touch the dialogs on the UI
     * thread.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Any earlier spinner is dismissed first, so repeated taps do not stack
                    // dialogs.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    loadingDialog = new ProgressDialog(StepSettingActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 4:
                    // On the first failure the count is 0, so it is incremented and the same MAC
                    // is searched again. On the second failure the spinner is dismissed, the count
                    // is reset, and an alert with a single confirm button reports that no device
                    // was found.
                    if (bluetoothFailcount != 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        bluetoothFailcount = 0;
                        AlertDialog.Builder alert = new AlertDialog.Builder(StepSettingActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm),
                                        null);
                        final AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    } else {
                        bluetoothFailcount++;
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_setting);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);

        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);

        // Holds 65 labels: index i shows (i + 1) * 1000, so index 0 is 1000 and index 64 is 65000.
        minuteValues = new String[65];
        for (int i = 0; i < 65; i++) {
            minuteValues[i] = "" + ((i + 1) * 1000);
        }

        SharedPreferences settings = this.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        stepGoal = settings.getInt("STEPGOAL",7);
        userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // The user row gives the device _id as text. That same text is then the parameter for the
        // spectre_device query, which yields the MAC passed to retrieveDevice.
        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?",new String[]{""+userId});
        cursor.moveToFirst();
        String deviceIdString = cursor.getString(0);
        deviceId = Long.valueOf(deviceIdString);
        cursor.close();
        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?",new String[]{""+deviceIdString});
        cursor.moveToFirst();
        deviceMac = cursor.getString(0);

        dbhelper.close();
        db.close();
        cursor.close();


        setNumberPickerTextColor(numberPicker, getResources().getColor(R.color.mec_dark_gray));
        setDividerColor(numberPicker, getResources().getColor(R.color.mec_light_gray));
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(minuteValues.length - 1);
        // The stored index is used directly as the picker position, and the labels show the
        // matching step count.
        numberPicker.setValue(stepGoal);
        numberPicker.setDisplayedValues(minuteValues);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                stepGoal = newVal;
                Log.i("stepGoal",""+stepGoal);
            }
        });
    }

    public static boolean setNumberPickerTextColor(NumberPicker numberPicker,int color) {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                Field selectorWheelPaintField = null;
                try {
                    selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                selectorWheelPaintField.setAccessible(true);
                try {
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    // 必须调用invalidate更新
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                ((EditText)child).setTextColor(color);
                numberPicker.invalidate();
                return true;
            }
        }
        return false;
    }

    private void setDividerColor(NumberPicker picker,int color) {

        java.lang.reflect.Field[] pickerFields = NumberPicker.class
                .getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {
        // Only a ready event that follows a confirm tap sends the goal; any other ready event
        // disconnects.
        if(isSetStepGoal){  //設定步數
            isSetStepGoal = false;

            // The label is parsed back into the step count. For example, index 7 gives 8000 =
            // 0x1f40, so the goal field is "1f40". The byte after it is (0x69 + 8000/256 +
            // 8000%256) % 256 = (105 + 31 + 64) % 256 = 200, written as "c8". The full command is
            // "65041f40c85A", which hexStringToByteArray converts to bytes. The largest goal,
            // 65000, still fits in four hex digits.
            int stepGoalInt = Integer.valueOf(minuteValues[stepGoal]);
            String command = "6504" + String.format("%04x", stepGoalInt) + String.format("%02x", (0x69 + stepGoalInt / 256 +  stepGoalInt % 256) % 256) + "5A";
            freebeeManager.writeApi(FreebeeManager.api_set_step_goal, FreebeeManager.hexStringToByteArray(command));
        }
        else
            freebeeManager.disconnectDevice();
    }

    @Override
    public void noDevice() {

    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        // The step-goal reply and any other API reply end the connection in the same way.
        if(apiCode == FreebeeManager.api_set_step_goal){    //結束設定步數
            endConnectDevice();
        }
        else{
            endConnectDevice();
        }

    }

    /**
     * Disconnects, dismisses the spinner and resets the retry counter. It then saves the chosen
     * index under STEPGOAL with commit, which writes synchronously, before finishing. No result
     * intent is set, so callers see the new goal only through the preferences.
     */
    private void endConnectDevice(){
        if(freebeeManager != null){
            freebeeManager.disconnectDevice();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        bluetoothFailcount = 0;

        SharedPreferences settings = this.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        settings.edit().putInt("STEPGOAL",stepGoal).commit();
        finish();
    }

}
