package com.lanralio.apps.spectre.newactivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.watch.StandInWatch;

import org.junit.Test;

public class DailyAlarmTest extends AppHarness {

    @Test
    public void theTimeMenuOpensTimeSyncAndANewAlarmIsSentThenSwitchedOff() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:21:55", "MikeEllis-V03C", 80);
        pairedWith(watch, "Basic");
        click(mainScreen(), R.id.textViewMenuTime);
        NewTimeSettingActivity time = next(NewTimeSettingActivity.class);
        click(time, R.id.relativeLayoutTimeSetting);
        assertEquals(EditTimeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(time, R.id.relativeLayoutDailyAlarm);
        DailyAlarmActivity alarms = next(DailyAlarmActivity.class);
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
        int flags = 1 + 2 + 32;
        assertArrayEquals(bytes(0x69, 0x05, flags, 6, 30, (110 + flags + 6 + 30) % 256, 0x5A), watch.last(0x69));
        assertTrue(prefs().getBoolean("alarm", false) && prefs().getBoolean("isFri", false));

        resume(alarms);
        assertTrue(shown(alarms, R.id.relativeLayoutAlarm));
        ListView list = (ListView) alarms.findViewById(R.id.listViewAlarm);
        View row = list.getAdapter().getView(0, null, list);
        ToggleButton onOff = (ToggleButton) row.findViewById(R.id.switchAlarm);
        assertTrue(onOff.isChecked());
        onOff.performClick();
        waitUntil(() -> !prefs().getBoolean("alarm", true), 5000);
        assertFalse(watch.connected());
        assertArrayEquals(bytes(0x69, 0x05, 0, 6, 30, (110 + 6 + 30) % 256, 0x5A), watch.last(0x69));
    }
}
