/*
 * Reacts to outgoing-call, SMS-received and phone-state broadcasts by first requesting the
 * notification service and then branching on the action. It stores the dialled number, forwards an
 * SMS event, or tracks call state in static fields that carry over between calls. An event is
 * forwarded to BLENotificationService's static instance only when the matching SharedPreferences
 * flag (isSocial or isCalls) is true and that instance is not null.
 */
package com.lanralio.apps.spectre.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanralio.apps.spectre.services.BLENotificationService;

import java.util.Date;

public class PhoneBroadcastReceiver extends BroadcastReceiver {
    /**
     * Starts as IDLE and is compared with each new state, so isIncoming changes only on a
     * transition.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    public static boolean isIncoming;
    private static String savedNumber;
    @Override
    public void onReceive(Context context, Intent intent) {

        // startService is asynchronous, so a service requested here has not yet set its static
        // instance during this call, and any forwarding below is skipped.
        if (!BLENotificationService.isStart) {
            Intent startServiceIntent = new Intent(context, BLENotificationService.class);
            context.startService(startServiceIntent);
        }

        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            savedNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        }
        else if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            boolean isSocial = sharedPreferences.getBoolean("isSocial",false);
            if(isSocial && BLENotificationService.bLENotificationService != null){
                BLENotificationService.bLENotificationService.receiveNotification();
            }
        } else {
            // Any action other than the two above is treated as a phone-state change and expects
            // the EXTRA_STATE extra to be present.
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            int state = 0;
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;
                if (lastState != state) {
                    lastState = state;
                    isIncoming = false;
                }
                Log.d("phone", "idle");
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
                if (lastState != state) {
                    lastState = state;
                    isIncoming = false;
                }
                Log.d("phone", "offhook");
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
                // Example: IDLE then RINGING sets isIncoming to true, a repeated RINGING leaves it
                // unchanged, and a later OFFHOOK or IDLE resets it to false.
                if (lastState != state) {
                    lastState = state;
                    isIncoming = true;
                }
                Log.d("phone", "ringing");

                SharedPreferences sharedPreferences = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                boolean isCalls = sharedPreferences.getBoolean("isCalls",false);
                // Runs on every RINGING broadcast, including repeats, not only when the state
                // changes.
                if(isCalls && BLENotificationService.bLENotificationService != null){
                    BLENotificationService.bLENotificationService.receiveCall();
                }
            }
        }
    }

}
