/*
 * Covers daily alarms reached from the time menu of the main screen. The first test adds a 6:30
 * alarm with two day buttons and the switch pressed. It checks the frame the watch receives and
 * the stored preferences, then switches the alarm off from the list and checks the frame again.
 * The second test points the stored device at an address nothing answers. It checks that one
 * failed connection is retried, and that the next failure replaces the spinner with a notice and
 * saves nothing.
 */
package com.lanralio.apps.spectre.newactivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.lanralio.apps.spectre.watch.StandInWatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DailyAlarmTest extends AppHarness {

    @Test
    public void theTimeMenuOpensTimeSyncAndANewAlarmIsSentThenSwitchedOff() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:21:55", "MikeEllis-V03C", 80);
        pairedWith(watch, "Basic");
        click(mainScreen(), R.id.textViewMenuTime);
        NewTimeSettingActivity time = next(NewTimeSettingActivity.class);
        click(time, R.id.relativeLayoutTimeSetting);
        // The time-setting row is checked only through the intent it starts; the test stays on the
        // settings screen to open the alarm list.
        assertEquals(EditTimeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(time, R.id.relativeLayoutDailyAlarm);
        DailyAlarmActivity alarms = next(DailyAlarmActivity.class);
        // With no alarm stored yet, the empty-list layout is shown.
        assertTrue(shown(alarms, R.id.relativeLayoutNoAlarm));

        click(alarms, R.id.imageViewAddNew);
        NewAlarmActivity alarm = next(NewAlarmActivity.class);
        TimePicker picker = (TimePicker) alarm.findViewById(R.id.timePicker);
        picker.setHour(6);
        picker.setMinute(30);
        click(alarm, R.id.buttonM);
        click(alarm, R.id.buttonF);
        click(alarm, R.id.switch1);
        click(alarm, R.id.imageViewSet);
        waitUntil(alarm::isFinishing, 5000);
        // The expected flag byte is 35 for the two day buttons and the switch pressed below.
        int flags = 1 + 2 + 32;
        // The next-to-last byte is the sum of the earlier bytes mod 256: 0x69 plus 0x05 is 110,
        // and adding 35, 6 and 30 gives 181.
        assertArrayEquals(bytes(0x69, 0x05, flags, 6, 30, (110 + flags + 6 + 30) % 256, 0x5A), watch.last(0x69));
        assertTrue(prefs().getBoolean("alarm", false) && prefs().getBoolean("isFri", false));

        // After resuming, the list layout replaces the empty one, and row 0 holds the new alarm
        // with its toggle on.
        resume(alarms);
        assertTrue(shown(alarms, R.id.relativeLayoutAlarm));
        ListView list = (ListView) alarms.findViewById(R.id.listViewAlarm);
        View row = list.getAdapter().getView(0, null, list);
        ToggleButton onOff = (ToggleButton) row.findViewById(R.id.switchAlarm);
        assertTrue(onOff.isChecked());
        onOff.performClick();
        waitUntil(() -> !prefs().getBoolean("alarm", true), 5000);
        assertFalse(watch.connected());
        // Switched off, the flag byte is 0 and the checksum drops to 110 + 6 + 30 = 146.
        assertArrayEquals(bytes(0x69, 0x05, 0, 6, 30, (110 + 6 + 30) % 256, 0x5A), watch.last(0x69));
    }

    @Test
    public void anAlarmSetWhileTheWatchIsOutOfReachIsRetriedOnceThenNoticed() throws Exception {
        pairedWith(new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:22:55", "MikeEllis-V03C", 80), "Basic");
        // The watch is out of reach: nothing answers at the stored address.
        BluetoothDevice away = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:22:99");
        // The update has no where clause, so every stored device row now carries the unreachable
        // address.
        MyDBHelper.getInstance(app).getWritableDatabase().execSQL("update spectre_device set deviceMac = ?", new Object[]{away.getAddress()});
        click(mainScreen(), R.id.textViewMenuTime);
        click(next(NewTimeSettingActivity.class), R.id.relativeLayoutDailyAlarm);
        click(next(DailyAlarmActivity.class), R.id.imageViewAddNew);
        NewAlarmActivity alarm = next(NewAlarmActivity.class);
        click(alarm, R.id.imageViewSet);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());

        // A first failure with status 133 leads to a second GATT connection while the spinner
        // stays up.
        shadowOf(away).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle(10);
        assertEquals(2, shadowOf(away).getBluetoothGatts().size());
        assertTrue(spinner.isShowing());
        shadowOf(away).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle(10);
        // The second failure ends the attempt: the spinner closes and a dialog shows the no-device
        // message.
        assertFalse(spinner.isShowing());
        TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(alarm.getString(R.string.no_device_find), notice.getText().toString());
        // Neither alarm preference is written, and the alarm screen stays open.
        assertFalse(prefs().contains("alarm") || prefs().contains("alarmRecord"));
        assertFalse(alarm.isFinishing());
    }
}
