package com.lanralio.apps.spectre.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started beside BLEService and the notification services when they are not running; isStart
 * tells them it is. Sticky, so Android starts it again after killing it.
 */
public class BLEBackupService extends Service {

    public static boolean isStart = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isStart = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isStart = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
