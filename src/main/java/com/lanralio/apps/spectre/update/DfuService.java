package com.lanralio.apps.spectre.update;

import android.app.Activity;
import android.os.Build;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * Nordic's DFU service, which uploads the firmware the update screens start it with. Its
 * notification opens the update screen of the paired watch's model.
 */
public class DfuService extends DfuBaseService {

    @Override
    public void onCreate() {
        super.onCreate();
        // Android 8 and later show the foreground notification only on its channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        String product = getSharedPreferences("SPECTRE", 0).getString("Product", "Basic");
        if (product.equals("Impulse")) {
            return DfuActivityIMP.class;
        } else if (product.equals("Revolution")) {
            return DfuActivityREV.class;
        }
        return DfuActivity.class;
    }
}
