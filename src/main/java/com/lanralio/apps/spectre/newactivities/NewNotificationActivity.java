/*
 * Lets the user choose which watch notifications are on (calls, email, social) and, for non-Basic
 * products, vibration. Toggling a switch only changes in-memory fields. The confirm button writes
 * them to the "SPECTRE" preferences and closes the screen, while the menu arrow closes it without
 * saving. onCreate also requests runtime permissions on API 23 and above, and starts two
 * background services if they are not already running.
 */
package com.lanralio.apps.spectre.newactivities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.services.BLEBackupService;
import com.lanralio.apps.spectre.services.NotificationMonitorService;

public class NewNotificationActivity extends AppCompatActivity {
    ImageView imageViewMenu, imageViewConfirm;
    LinearLayout linearLayoutVibration;
    ToggleButton switchCalls, switchEmail, switchSocial, switchVibration;
    /**
     * These initial values act only as fallbacks when a key is missing from the preferences.
     * Vibration defaults to on, the three categories to off.
     */
    Boolean isCalls = false, isEmail = false, isSocial = false, isVibration = true;
    String product = "";

    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            // Each put uses its own editor and a synchronous commit, so the four keys are written
            // one after another rather than as one atomic change.
            settings.edit().putBoolean("isCalls", isCalls).commit();
            settings.edit().putBoolean("isEmail", isEmail).commit();
            settings.edit().putBoolean("isSocial", isSocial).commit();

            // For the Basic product the vibration row is never shown, so its stored value is left
            // untouched rather than overwritten with the in-memory default.
            if(!product.equals("Basic")) {
                settings.edit().putBoolean("isVibration", isVibration).commit();
            }

            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_notification);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        linearLayoutVibration = (LinearLayout) findViewById(R.id.linearLayoutVibration);
        switchCalls = (ToggleButton) findViewById(R.id.switchCalls);
        switchEmail = (ToggleButton) findViewById(R.id.switchEmail);
        switchSocial = (ToggleButton) findViewById(R.id.switchSocial);
        switchVibration = (ToggleButton) findViewById(R.id.switchVibration);

        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        // Stored choices replace the field defaults here, before the switches are set. This way
        // the screen opens showing what was last confirmed.
        isCalls = settings.getBoolean("isCalls", isCalls);
        isEmail = settings.getBoolean("isEmail", isEmail);
        isSocial = settings.getBoolean("isSocial", isSocial);

        isVibration = settings.getBoolean("isVibration", isVibration);
        product = settings.getString("Product", "Basic");

        // For Basic products the row keeps whatever visibility the layout gives it, and its switch
        // gets no listener.
        if (!product.equals("Basic")) {
            linearLayoutVibration.setVisibility(View.VISIBLE);
            // The listener is attached before setChecked. Setting the checked state therefore
            // fires it once, which only reassigns the value just loaded.
            switchVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isVibration = isChecked;
                }
            });
            switchVibration.setChecked(isVibration);
        }

        switchCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCalls = isChecked;
            }
        });

        switchEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isEmail = isChecked;
            }
        });

        switchSocial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSocial = isChecked;
            }
        });

        // As with vibration, the listeners are already attached, so these calls just reassign the
        // loaded values. The UI and the fields start out in agreement.
        switchCalls.setChecked(isCalls);
        switchEmail.setChecked(isEmail);
        switchSocial.setChecked(isSocial);

        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);

        // Runtime permission prompts only exist from API 23. On earlier versions the manifest
        // grants them at install.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE);

            int permissionCheck_sms = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.RECEIVE_SMS);

            int permissionCheck_location = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);

            int permissionCheck_storage = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // If any one of the four permissions is missing, all four are requested together under
            // request code 100. The system prompts only for those not yet granted.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED ||
                    permissionCheck_sms != PackageManager.PERMISSION_GRANTED ||
                    permissionCheck_location != PackageManager.PERMISSION_GRANTED ||
                    permissionCheck_storage != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            }
        }

        // Starting is skipped for a service that is already running, checked by class name, so
        // reopening this screen does not issue a second start.
        if(!isMyServiceRunning(BLEBackupService.class)) {
            Log.i("BLEService:", "start BLEBackupService");
            Intent intentBLEService = new Intent(this, BLEBackupService.class);
            startService(intentBLEService);
        }

        if(!isMyServiceRunning(NotificationMonitorService.class)) {
            Intent intentBLEService = new Intent(this, NotificationMonitorService.class);
            startService(intentBLEService);
        }
    }

    /**
     * Looks through the services the ActivityManager reports as running and returns true on the
     * first whose class name equals the fully qualified name of serviceClass, or false if none
     * match. From API 26, getRunningServices lists only the caller's own services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
