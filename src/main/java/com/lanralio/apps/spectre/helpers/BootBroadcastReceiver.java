/*
 * Starts the app's three BLE services whenever any broadcast reaches it, without reading the
 * intent's action or extras.
 */
package com.lanralio.apps.spectre.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanralio.apps.spectre.services.BLEBackupService;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.BLEService;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, BLENotificationService.class);
        context.startService(startServiceIntent);

        // The static isStart flags gate only these two starts; the notification service above is
        // started with no such check.
        if(!BLEService.isStart){
            Intent intentBLEService = new Intent(context, BLEService.class);
            context.startService(intentBLEService);
        }

        if(!BLEBackupService.isStart){
            Intent intentBLEService = new Intent(context, BLEBackupService.class);
            context.startService(intentBLEService);
        }
    }
}
