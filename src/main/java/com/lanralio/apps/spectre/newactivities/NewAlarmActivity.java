/*
 * Lets the user pick an alarm time, weekdays and a repeat flag, sends them to a paired Bluetooth
 * device through FreebeeManager, and saves them locally once the device answers. onResume restores
 * the last saved choices from the SPECTRE preferences into the fields and widgets, and the
 * listeners keep those fields current as the user edits. Tapping the set icon looks up the device
 * MAC in the local database and asks FreebeeManager to find that device, with this activity as its
 * callback. The callbacks deviceReady, readApi and noDevice drive the rest by posting message
 * codes 1 to 3 to ringHandler, which runs the dialog, save and retry steps on the main thread.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

/**
 * Registers itself as FreebeeManager's callback on each set tap, so the manager's results arrive
 * in deviceReady, readApi and noDevice below.
 */
public class NewAlarmActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    FreebeeManager freebeeManager;

    TimePicker timePicker;
    Resources system;

    ImageView imageViewBack;
    ImageView imageViewSet;

    Button buttonSun, buttonMon, buttonTue, buttonWed, buttonThu, buttonFri, buttonSat;
    ToggleButton switchRepeat;

    /**
     * Day flags; each maps to one bit of the check byte built in deviceReady and to a saved
     * preference of the same name.
     */
    Boolean isMon = false;
    Boolean isTue = false;
    Boolean isWed = false;
    Boolean isThu = false;
    Boolean isFri = false;
    Boolean isSat = false;
    Boolean isSun = false;

    /**
     * These defaults match the fallbacks used when reading the preferences in onResume, so a first
     * run shows 09:00.
     */
    int hour = 9;
    int min = 0;

    Boolean isRepeat = false;

    /**
     * Raw value of the system 12/24-hour setting, read in onResume.
     */
    String strTimeFormat = "";

    /**
     * Row id of the current user in spectre_user, read from preferences on each set tap; 0 when
     * none was saved.
     */
    private long userId;
    private static final String ACTION_BLUETOOTH_SETTINGS =
            "android.settings.BLUETOOTH_SETTINGS";

    public AlarmCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_alarm);

        // The picker is looked up here so its wheel colours are set once; onResume finds the same
        // view again.
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        set_timepicker_text_colour();
    }

    OnClickListener backClickListener = new OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Keeps hour and min in step with the picker, since deviceReady and the save step read the
     * fields, not the widget.
     */
    OnTimeChangedListener timeChangedListener = new OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            hour = hourOfDay;
            min = minute;
        }
    };

    /**
     * Shared by all seven day buttons: the button is identified by reference, its flag is flipped,
     * and its text turns green when selected or gray when not, matching the colours onResume
     * applies.
     */
    OnClickListener dayClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;

            if (button == buttonSun) {
                if (isSun) {
                    isSun = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isSun = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonMon) {
                if (isMon) {
                    isMon = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isMon = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonTue) {
                if (isTue) {
                    isTue = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isTue = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonWed) {
                if (isWed) {
                    isWed = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isWed = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonThu) {
                if (isThu) {
                    isThu = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isThu = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonFri) {
                if (isFri) {
                    isFri = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isFri = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonSat) {
                if (isSat) {
                    isSat = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isSat = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The Bluetooth prompt is shown again on each resume while the adapter stays off.
        checkBluetooth();
        freebeeManager = FreebeeManager.getInstance(this);
        imageViewSet = (ImageView) findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);
        timePicker = (TimePicker) findViewById(R.id.timePicker);

        buttonSun = (Button) findViewById(R.id.buttonSun);
        buttonSun.setOnClickListener(dayClickListener);
        buttonMon = (Button) findViewById(R.id.buttonM);
        buttonMon.setOnClickListener(dayClickListener);
        buttonTue = (Button) findViewById(R.id.buttonTue);
        buttonTue.setOnClickListener(dayClickListener);
        buttonWed = (Button) findViewById(R.id.buttonW);
        buttonWed.setOnClickListener(dayClickListener);
        buttonThu = (Button) findViewById(R.id.buttonThu);
        buttonThu.setOnClickListener(dayClickListener);
        buttonFri = (Button) findViewById(R.id.buttonF);
        buttonFri.setOnClickListener(dayClickListener);
        buttonSat = (Button) findViewById(R.id.buttonSat);
        buttonSat.setOnClickListener(dayClickListener);
        switchRepeat = (ToggleButton) findViewById(R.id.switch1);


        // Because these reads run on every resume, they replace any unsaved day, time and repeat
        // selections with the values last saved by ringHandler's success case.
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);

        isMon = settings.getBoolean("isMon", false);
        isTue = settings.getBoolean("isTue", false);
        isWed = settings.getBoolean("isWed", false);
        isThu = settings.getBoolean("isThu", false);
        isFri = settings.getBoolean("isFri", false);
        isSat = settings.getBoolean("isSat", false);
        isSun = settings.getBoolean("isSun", false);
        hour = settings.getInt("hour", 9);
        min = settings.getInt("min", 0);
        Log.i("hour and min", hour + " " + min);

        // setCurrentHour takes 0 to 23 whatever the display mode, so the stored 24-hour value can
        // be passed straight in.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(min);


        // The system setting can be null when no format was chosen; equals on null then throws,
        // and the catch falls back to a 24-hour view.
        try {
            strTimeFormat = android.provider.Settings.System.getString(getContentResolver(),
                    android.provider.Settings.System.TIME_12_24);
                if (strTimeFormat.equals("24")) {
                    Log.i("activity", "24");
                    timePicker.setIs24HourView(true);
                } else {
                    timePicker.setIs24HourView(false);
                }
            } catch (NullPointerException n) {
                timePicker.setIs24HourView(true);
            }

        // Reflect the reloaded flags on the buttons: green for selected, gray for not.
        if (isSun) {
            buttonSun.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        } else {
            buttonSun.setTextColor(getResources().getColor(R.color.mec_light_gray));
        }

        if (isMon) {
            buttonMon.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        } else {
            buttonMon.setTextColor(getResources().getColor(R.color.mec_light_gray));
        }

        if (isTue) {
            buttonTue.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        } else {
            buttonTue.setTextColor(getResources().getColor(R.color.mec_light_gray));
        }

        if (isWed) {
            buttonWed.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        } else {
            buttonWed.setTextColor(getResources().getColor(R.color.mec_light_gray));
        }

        if (isThu) {
            buttonThu.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        } else {
            buttonThu.setTextColor(getResources().getColor(R.color.mec_light_gray));
        }

        if (isFri) {
            buttonFri.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        } else {
            buttonFri.setTextColor(getResources().getColor(R.color.mec_light_gray));
        }

        if (isSat) {
            buttonSat.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        } else {
            buttonSat.setTextColor(getResources().getColor(R.color.mec_light_gray));
        }

        timePicker.setOnTimeChangedListener(timeChangedListener);

        // isRepeat is assigned from preferences before setChecked below, so it ends equal to the
        // switch whether or not setChecked fires this listener.
        switchRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                isRepeat = isChecked;
            }
        });


        isRepeat = settings.getBoolean("isRepeat", false);
        switchRepeat.setChecked(isRepeat);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        // Polish day labels get a smaller size, given in scaled pixels, the default unit of
        // setTextSize.
        String language= Locale.getDefault().getLanguage();
        if(language.equalsIgnoreCase("pl")){
            buttonSun.setTextSize(16.0f);
            buttonMon.setTextSize(16.0f);
            buttonTue.setTextSize(16.0f);
            buttonWed.setTextSize(16.0f);
            buttonThu.setTextSize(16.0f);
            buttonFri.setTextSize(16.0f);
            buttonSat.setTextSize(16.0f);
        }

    }

    /**
     * Does nothing on a device without an adapter, where getDefaultAdapter returns null, or when
     * Bluetooth is already on.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Check for Bluetooth support and then check to make sure it is turned
        // on If it isn't request to turn it on
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.bluetooth_access))
                    .setMessage(R.string.bluetooth_enable)
                    .setPositiveButton(getText(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Opens the system Bluetooth settings screen instead of
                                    // turning the radio on directly; the user must enable it
                                    // there.
                                    startActivity(new Intent(
                                            ACTION_BLUETOOTH_SETTINGS));
                                }
                            })
                    .setNegativeButton(getText(R.string.cancel), null).show();
        }
    }

    /**
     * Starts a send: shows the spinner via message 1 and resolves the user's device MAC in two
     * queries, spectre_user giving the device id and spectre_device giving the MAC. It then asks
     * FreebeeManager to retrieve that device, and the outcome arrives through deviceReady or
     * noDevice.
     */
    OnClickListener setClickListener = new OnClickListener() {
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            userId = settings.getLong("USERID", 0);

            // Sent through the handler so the dialog is built on the main thread.
            Message msg2 = new Message();
            msg2.what = 1;
            ringHandler.sendMessage(msg2);

            MyDBHelper dbhelper = new MyDBHelper(NewAlarmActivity.this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
            cursor.moveToFirst();
            String deviceIdString = cursor.getString(0);
            // Fails early if the stored device id is not numeric
            Long.valueOf(deviceIdString);
            cursor.close();
            cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceIdString + ""});
            cursor.moveToFirst();
            String deviceMac = cursor.getString(0);
            dbhelper.close();
            db.close();
            cursor.close();
            // Kept so a noDevice retry in ringHandler can reconnect to the same MAC without
            // repeating the queries.
            devMac2 = deviceMac;

            freebeeManager = FreebeeManager.getInstance(NewAlarmActivity.this);
            freebeeManager.setCallback(NewAlarmActivity.this);
            freebeeManager.retrieveDevice(deviceMac);

        }
    };
    /**
     * Empty until the first set tap.
     */
    String devMac2 = "";
    /**
     * 0 means no retry has been made for the current send; the first noDevice retries, and the
     * second shows the alert.
     */
    int bluetoothFailCounter = 0;

    /**
     * Not used by this screen; the write happens in deviceReady.
     */
    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * Builds the alarm frame from the current fields and writes it; the device's reply comes back
     * through readApi. The frame is the fixed prefix, then check, hour, minute and a checksum as
     * two lowercase hex digits each, then the fixed suffix.
     */
    @Override
    public void deviceReady() {
        boolean alarm = true;


        // check packs the options as bits: 1 for repeat, 2 for Monday up to 64 for Saturday, and
        // 128 for Sunday, so it is at most 255 and fits one byte.
        int check = 0;
        if (alarm) {
            if (isRepeat) {
                check += 1;
            }

            if (isMon) {
                check += 2;
            }

            if (isTue) {
                check += 4;
            }

            if (isWed) {
                check += 8;
            }

            if (isThu) {
                check += 16;
            }
            if (isFri) {
                check += 32;
            }
            if (isSat) {
                check += 64;
            }
            if (isSun) {
                check += 128;
            }

        }


        // Example: repeat, Monday and Friday at 07:30 give check 1+2+32 = 35 ("23"), hour "07",
        // minute "1e" and checksum (110+35+7+30) % 256 = 182 ("b6"), so str is "6905" + "23071eb6"
        // + "5A". An hour of 0 to 23 and a minute of 0 to 59 always fit two digits.
        String str = "6905" + String.format("%02x", check) + String.format("%02x", hour) + String.format("%02x", min)
                + String.format("%02x", (110 + check + hour + min) % 256) + "5A";

        freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray(str));
    }

    /**
     * Forwards to ringHandler so the retry or alert runs on the main thread.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        ringHandler.sendMessage(msg);
    }

    /**
     * Set by the first back press and cleared 3 seconds later.
     */
    private boolean exit = false;

    /**
     * Bound to the main looper, so callbacks arriving on any thread can touch dialogs and finish
     * the activity. Code 1 shows the spinner, 2 saves and closes after a reply, and 3 handles a
     * missing device.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Dismissing any earlier dialog first keeps repeated taps from stacking
                    // spinners.
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    loadingDialog = new ProgressDialog(NewAlarmActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;

                case 2:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();

                    // Reset so the next send starts with its one retry available.
                    bluetoothFailCounter = 0;

                    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    // Reached only after the device replies, so the saved values are the ones just
                    // sent; commit writes synchronously before finish closes the screen.
                    settings.edit().
                            putBoolean("isMon",isMon).
                            putBoolean("isTue",isTue).
                            putBoolean("isWed",isWed).
                            putBoolean("isThu",isThu).
                            putBoolean("isFri",isFri).
                            putBoolean("isSat",isSat).
                            putBoolean("isSun",isSun).
                            putInt("hour",hour).
                            putInt("min",min).
                            putBoolean("isRepeat",isRepeat).
                            putBoolean("alarm",true).commit();

                    Calendar calendar= Calendar.getInstance();
                    // Time of the send in seconds since the epoch.
                    long alarmRecord = (calendar.getTimeInMillis() / 1000);
                    settings.edit().putLong("alarmRecord",alarmRecord).commit();
                    finish();
                    break;
                case 3:
                    // Second failure in a row: stop retrying and tell the user.
                    if (bluetoothFailCounter != 0) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        new AlertDialog.Builder(NewAlarmActivity.this).setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null).show();
                        bluetoothFailCounter = 0;
                    } else {
                        // First failure: drop any half-open connection, then try the saved MAC
                        // again; if that also fails, control comes back here with the counter at
                        // 1.
                        bluetoothFailCounter++;
                        freebeeManager = FreebeeManager.getInstance(NewAlarmActivity.this);
                        freebeeManager.setCallback(NewAlarmActivity.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(devMac2);
                    }
                    break;
            }
        }
    };

    /**
     * One press only warns; a second press within 3 seconds sends the whole task to the background
     * instead of closing this screen.
     */
    @Override
    public void onBackPressed() {

        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back,
                    Toast.LENGTH_SHORT).show();
            exit = true;
            // new Handler() binds to the looper of the calling thread, which here is the main
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    private ProgressDialog loadingDialog;
    /**
     * Treats any reply from the device as success, ignoring apiCode and data: it disconnects, then
     * lets ringHandler save the settings and close.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        if(freebeeManager != null)
            freebeeManager.disconnectDevice();
        Message msg2 = new Message();
        msg2.what = 2;
        ringHandler.sendMessage(msg2);
        Log.i("AlarmActivity","readApi");

    }

    public interface AlarmCallback {
        void openSwitch();
    }

    /**
     * Looks up the platform's internal ids for the hour, minute and AM/PM wheels inside the
     * TimePicker and recolours each one.
     */
    private void set_timepicker_text_colour() {
        system = Resources.getSystem();
        int hour_numberpicker_id = system.getIdentifier("hour", "id", "android");
        int minute_numberpicker_id = system.getIdentifier("minute", "id", "android");
        int ampm_numberpicker_id = system.getIdentifier("amPm", "id", "android");
        NumberPicker hour_numberpicker = (NumberPicker) timePicker.findViewById(hour_numberpicker_id);
        NumberPicker minute_numberpicker = (NumberPicker) timePicker.findViewById(minute_numberpicker_id);
        NumberPicker ampm_numberpicker = (NumberPicker) timePicker.findViewById(ampm_numberpicker_id);

        set_numberpicker_text_colour(hour_numberpicker);
        set_numberpicker_text_colour(minute_numberpicker);
        set_numberpicker_text_colour(ampm_numberpicker);
    }

    /**
     * Changes both the wheel's private paint, which draws the scrolling numbers, and each child's
     * text colour, then redraws. The paint field is reached by reflection, so on a platform
     * without that field the code only logs a warning and leaves the colour unchanged.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker) {
        final int count = number_picker.getChildCount();
        final int color = getResources().getColor(R.color.mec_dark_gray);
        for (int i = 0; i < count; i++) {
            final View child = number_picker.getChildAt(i);
            try {
                // The field is fetched inside the loop, so the same paint is set once per child.
                Field wheelpaint_field = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                wheelpaint_field.setAccessible(true);

                ((Paint) wheelpaint_field.get(number_picker)).setColor(color);
                ((EditText) child).setTextColor(color);
                number_picker.invalidate();
            }
            catch(NoSuchFieldException e) {
                Log.w("setNumberPickerColor", e);
            }
            catch(IllegalAccessException e) {
                Log.w("setNumberPickerColor", e);
            }
            catch(IllegalArgumentException e) {
                Log.w("setNumberPickerColor", e);
            }
        }
    }
}
