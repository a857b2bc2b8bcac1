/*
 * Relays notification events to a Bluetooth LE notification service: each posted notification is
 * sorted by the posting app's package name into a social group or a mail group. Each group is
 * forwarded only when Bluetooth is on and the user has enabled that group in the "SPECTRE"
 * preferences. Forwarding is a direct call on the static
 * BLENotificationService.bLENotificationService instance: receiveNotification for social apps and
 * receiveSMS for mail apps. The BLE service is started on demand from here whenever its isStart
 * flag is false, so posted notifications also keep it running.
 */
package com.lanralio.apps.spectre.services;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * Android invokes onNotificationPosted once for each notification posted by any app, and
 * onNotificationRemoved when one is cleared.
 */
public class NotificationMonitorService extends NotificationListenerService {

    /**
     * Package names compared with exact, case-sensitive equals against sbn.getPackageName(). A
     * package counts only if it appears in one of the two conditions in onNotificationPosted;
     * declaring a constant here has no effect on its own.
     */
    static final String GEMAILPKGNAME = "com.google.android.gm";
    static final String EMAILPKGNAME = "com.android.email";
    static final String HANGOUTPKGNAME = "com.google.android.talk";
    static final String FACEBOOKPKGNAME = "com.facebook.katana";
    static final String FACEBOOKMSGPKGNAME = "com.facebook.orca";
    static final String LINEPKGNAME = "jp.naver.line.android";
    static final String SKYPEPKGNAME = "com.skype.raider";
    static final String WECHATPKGNAME = "com.tencent.mm";
    static final String SNAPECHATPKGNAME = "com.snapchat.android";
    static final String WHATSAPPPKGNAME = "com.whatsapp";
    static final String INSTAGRAMPKGNAME = "com.instagram.android";
    static final String VIBERPKGNAME = "com.viber.voip";
    static final String TELEGRAMPKGNAME = "org.telegram.messenger";
    static final String IMOPKGNAME = "com.imo.android.imoim";
    static final String ZALOPKGNAME = "com.zing.zalo";
    static final String KAKAOPKGNAME = "com.kakao.talk";
    static final String BBMPKGNAME = "com.bbm";
    static final String TWITERPKGNAME = "com.twitter.android";
    static final String QQPKGNAME = "com.tencent.mobileqq";
    static final String QQIPKGNAME = "com.tencent.mobileqqi";
    static final String YOUTUBEPKGNAME = "com.google.android.youtube";
    static final String REDDITPKGNAME = "com.reddit.frontpage";
    static final String PINTERESTPKGNAME = "com.pinterest";
    static final String ASKFMPKGNAME = "com.askfm";
    static final String FLICKRPKGNAME = "com.yahoo.mobile.client.android.flickr";
    static final String GOOGLEPLUSPKGNAME = "com.google.android.apps.plus";
    static final String LINKEDINPKGNAME = "com.linkedin.android";
    static final String RUOKPKGNAME = "ru.ok.android";
    static final String VKPKGNAME = "com.vkontakte.android";
    static final String YAHOOMAIL = "com.yahoo.mobile.client.android.mail";
    static final String MSMAIL = "com.microsoft.office.outlook";
    static final String SAMSUNGMAIL = "com.samsung.android.email.provider";
    static final String RUMAIL = "ru.mail.mailapp";
    static final String ASUSMAIL = "com.asus.email";
    static final String INBOXMAIL = "com.google.android.apps.inbox";
    static final String MYMAIL = "com.my.mail";
    static final String NINEMAIL = "com.ninefolders.hd3";
    static boolean isStart = false;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i("SevenNLS","Notification posted " + sbn.getPackageName());
        // Runs before the Bluetooth check, so the BLE service is requested even while Bluetooth is
        // off. startService is asynchronous, so it cannot make the static instance available
        // within this same callback.
        if (!BLENotificationService.isStart) {
            Intent ii = new Intent(NotificationMonitorService.this, BLENotificationService.class);
            startService(ii);
        }
        // Nothing is forwarded while the adapter is disabled; such notifications are not stored
        // for later.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter.isEnabled()){
            // Social apps are tested first, then mail apps, and any other package is ignored. For
            // example, a post from "com.whatsapp" takes this branch, while one from a package in
            // neither list only produces the log line.
            if (sbn.getPackageName().equals(LINEPKGNAME)||
                    sbn.getPackageName().equals(WECHATPKGNAME)||
                    sbn.getPackageName().equals(SKYPEPKGNAME)||
                    sbn.getPackageName().equals(FACEBOOKPKGNAME)||
                    sbn.getPackageName().equals(FACEBOOKMSGPKGNAME)||
                    sbn.getPackageName().equals(WHATSAPPPKGNAME)||
                    sbn.getPackageName().equals(INSTAGRAMPKGNAME)||
                    sbn.getPackageName().equals(VIBERPKGNAME)||
                    sbn.getPackageName().equals(TELEGRAMPKGNAME)||
                    sbn.getPackageName().equals(KAKAOPKGNAME)||
                    sbn.getPackageName().equals(IMOPKGNAME)||
                    sbn.getPackageName().equals(ZALOPKGNAME)||
                    sbn.getPackageName().equals(BBMPKGNAME)||
                    sbn.getPackageName().equals(TWITERPKGNAME)||
                    sbn.getPackageName().equals(QQPKGNAME)||
                    sbn.getPackageName().equals(QQIPKGNAME)||
                    sbn.getPackageName().equals(YOUTUBEPKGNAME)||
                    sbn.getPackageName().equals(REDDITPKGNAME)||
                    sbn.getPackageName().equals(PINTERESTPKGNAME)||
                    sbn.getPackageName().equals(ASKFMPKGNAME)||
                    sbn.getPackageName().equals(FLICKRPKGNAME)||
                    sbn.getPackageName().equals(GOOGLEPLUSPKGNAME)||
                    sbn.getPackageName().equals(LINKEDINPKGNAME)||
                    sbn.getPackageName().equals(RUOKPKGNAME)||
                    sbn.getPackageName().equals(VKPKGNAME)||
                    sbn.getPackageName().equals(HANGOUTPKGNAME)){
                Log.i("SevenNLS","social");
                // Preferences are reread on every notification, so changing a toggle takes effect
                // on the next post without restarting the listener.
                SharedPreferences sharedPrefs =
                        getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                // Forwarding needs "isSocial" to be true, and it defaults to false when unset.
                // When the static instance is null the event is dropped, not queued.
                if(sharedPrefs.getBoolean("isSocial", false) && BLENotificationService.bLENotificationService != null) {
                    BLENotificationService.bLENotificationService.receiveNotification();
                }
            }else if(sbn.getPackageName().equals(EMAILPKGNAME)||
                    sbn.getPackageName().equals(GEMAILPKGNAME)||
                    sbn.getPackageName().equals(YAHOOMAIL)||
                    sbn.getPackageName().equals(MSMAIL)||
                    sbn.getPackageName().equals(SAMSUNGMAIL)||
                    sbn.getPackageName().equals(RUMAIL)||
                    sbn.getPackageName().equals(ASUSMAIL)||
                    sbn.getPackageName().equals(INBOXMAIL)||
                    sbn.getPackageName().equals(MYMAIL)||
                    sbn.getPackageName().equals(NINEMAIL)){
                Log.i("SevenNLS","mail");
                // Reads the same "SPECTRE" preferences file, but this branch is gated by the
                // separate "isEmail" flag.
                SharedPreferences sharedPrefs =
                        getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                // Mail notifications go to receiveSMS, not receiveNotification, so the device
                // treats them on that path.
                if(sharedPrefs.getBoolean("isEmail", false) && BLENotificationService.bLENotificationService != null) {
                    BLENotificationService.bLENotificationService.receiveSMS();
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal is only logged; nothing is sent to the BLE service when a notification is
        // cleared.
        Log.i("SevenNLS","Notification removed");
    }
}
