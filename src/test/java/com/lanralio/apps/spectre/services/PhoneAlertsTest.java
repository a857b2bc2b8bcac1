/*
 * Drives the phone-alert path end to end under Robolectric against a StandInWatch. The alert
 * screen must write its switches to preferences and start the helper services, and a boot
 * broadcast must start the three BLE services again. Incoming calls, texts and posted
 * notifications must each reach the watch as one frame whose first byte is 0x70. Each wait ends
 * only when the expected count of such frames is reached and watch.connected() reports false, so
 * every frame is checked after its link has closed. Within a test the order matters: preferences
 * are committed and services run before any event is sent.
 */
package com.lanralio.apps.spectre.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.helpers.BootBroadcastReceiver;
import com.lanralio.apps.spectre.helpers.PhoneBroadcastReceiver;
import com.lanralio.apps.spectre.newactivities.NewNotificationActivity;
import com.lanralio.apps.spectre.watch.StandInWatch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PhoneAlertsTest extends AppHarness {

    /**
     * Uses the package name as both package and op package, with id 1, no tag, uid 1000 and an
     * empty Notification, so the notifications posted in these tests differ only by package.
     */
    static StatusBarNotification posted(String packageName) {
        return new StatusBarNotification(packageName, packageName, 1, null, 1000, 0, 0,
                new Notification(), Process.myUserHandle(), System.currentTimeMillis());
    }

    /** The frames the watch received whose first byte is cmd. */
    static List<byte[]> frames(StandInWatch watch, int cmd) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] frame : watch.received) {
            // Masking with 0xFF compares the byte as unsigned: 0x8F is -113 as a Java byte but 143
            // after the mask, so any cmd from 0 to 255 can match.
            if ((frame[0] & 0xFF) == cmd) {
                frames.add(frame);
            }
        }
        return frames;
    }

    @Test
    public void theAlertsChosenAreStoredAndTheHelperServicesStarted() throws Exception {
        pairedWith(new StandInWatch(StandInWatch.REVOLUTION, "C0:11:22:33:24:55", "MER-V03B", 80), "Revolution");
        click(mainScreen(), R.id.textViewMenuNotifications);
        NewNotificationActivity alerts = next(NewNotificationActivity.class);
        // The assertions below expect calls and social on, and email and vibration off, after
        // these three clicks and the confirm.
        click(alerts, R.id.switchCalls);
        click(alerts, R.id.switchSocial);
        click(alerts, R.id.switchVibration);
        click(alerts, R.id.imageViewConfirm);
        assertTrue(alerts.isFinishing());
        // Each default is the opposite of the expected value, so a key that was never written
        // fails instead of passing on its default.
        assertTrue(prefs().getBoolean("isCalls", false));
        assertFalse(prefs().getBoolean("isEmail", true));
        assertTrue(prefs().getBoolean("isSocial", false));
        assertFalse(prefs().getBoolean("isVibration", true));
        List<String> started = new ArrayList<>();
        for (Service service : runStartedServices()) {
            started.add(service.getClass().getSimpleName());
        }
        assertTrue(started.contains("BLEBackupService") && started.contains("NotificationMonitorService"));
    }

    @Test
    public void afterBootTheBackgroundServicesStartAgain() throws Exception {
        // Calls the receiver directly with a boot-completed intent rather than broadcasting it.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<Class<?>> started = new ArrayList<>();
        for (Service service : runStartedServices()) {
            started.add(service.getClass());
        }
        assertTrue(started.contains(BLENotificationService.class));
        assertTrue(started.contains(BLEService.class));
        assertTrue(started.contains(BLEBackupService.class));
        // Starting the services is not enough; each one's static isStart flag must also be set.
        assertTrue(BLENotificationService.isStart && BLEService.isStart && BLEBackupService.isStart);
    }

    @Test
    public void aCallAnSmsASocialAppAndAnEmailReachTheWatch() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.REVOLUTION, "C0:11:22:33:24:55", "MER-V03B", 80);
        pairedWith(watch, "Revolution");
        // commit() writes synchronously, so the switches are stored before the services are
        // started below.
        prefs().edit().putBoolean("isCalls", true).putBoolean("isSocial", true).putBoolean("isEmail", true).commit();
        // No boot since setup: the main screen starts the services.
        mainScreen();
        runStartedServices();

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(ringing);
        idle(10);
        // Exactly one 0x70 frame so far; the ringing state alone must produce it.
        waitUntil(() -> frames(watch, 0x70).size() == 1 && !watch.connected(), 10000);
        assertArrayEquals(bytes(0x70, 0x05, 0x8F, 0x00, 0x1E, 0x22, 0x5A), frames(watch, 0x70).get(0));
        // The phone goes back to idle before the next event; the final count shows that this adds
        // no frame.
        Intent idleState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        idleState.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        app.sendBroadcast(idleState);

        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle(10);
        waitUntil(() -> frames(watch, 0x70).size() == 2 && !watch.connected(), 10000);
        // A text gives the same bytes as a call except the third (0xAF instead of 0x8F), the
        // fourth (0xFF instead of 0x00) and the sixth (0x41 instead of 0x22).
        assertArrayEquals(bytes(0x70, 0x05, 0xAF, 0xFF, 0x1E, 0x41, 0x5A), frames(watch, 0x70).get(1));

        // The monitor is built directly and fed notifications by hand, with no system binding to a
        // notification listener.
        NotificationMonitorService monitor = Robolectric.buildService(NotificationMonitorService.class).create().get();
        monitor.onNotificationPosted(posted("com.whatsapp"));
        waitUntil(() -> frames(watch, 0x70).size() == 3 && !watch.connected(), 10000);
        // A notification from com.whatsapp gives exactly the frame a text gives.
        assertArrayEquals(bytes(0x70, 0x05, 0xAF, 0xFF, 0x1E, 0x41, 0x5A), frames(watch, 0x70).get(2));
        monitor.onNotificationPosted(posted("com.google.android.gm"));
        waitUntil(() -> frames(watch, 0x70).size() == 4 && !watch.connected(), 10000);
        // The package com.google.android.gm gives its own frame, with 0x9F third and 0x31 sixth.
        assertArrayEquals(bytes(0x70, 0x05, 0x9F, 0xFF, 0x1E, 0x31, 0x5A), frames(watch, 0x70).get(3));
        // Four events, four frames: no duplicates and nothing extra from the idle broadcast.
        assertEquals(4, frames(watch, 0x70).size());
    }

    @Test
    public void aTextBeforeTheServiceRunsOrWhileBluetoothIsOffDoesNotStopLaterAlerts() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.REVOLUTION, "C0:11:22:33:24:56", "MER-V03B", 80);
        pairedWith(watch, "Revolution");
        // Only isSocial is set, yet texts are expected to reach the watch below.
        prefs().edit().putBoolean("isSocial", true).commit();
        // The receiver runs first and starts the service, which is not there yet for this text.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle(10);
        runStartedServices();
        // This second text arrives after the services have run and must produce the first frame.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle(10);
        waitUntil(() -> frames(watch, 0x70).size() == 1 && !watch.connected(), 10000);

        BluetoothAdapter.getDefaultAdapter().disable();
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle(10);
        // Leaves time for any frame that would be sent while Bluetooth is off to show up.
        Thread.sleep(1500);
        assertEquals(1, frames(watch, 0x70).size());
        BluetoothAdapter.getDefaultAdapter().enable();
        // No new text is sent, so this second frame must be the text from while Bluetooth was off,
        // delivered once it is enabled again.
        waitUntil(() -> frames(watch, 0x70).size() == 2 && !watch.connected(), 10000);
    }
}
