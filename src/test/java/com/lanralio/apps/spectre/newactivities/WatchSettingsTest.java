/*
 * Drives the settings screen of a paired Basic StandInWatch through its sleep, move-reminder, unit
 * and stride editors, then checks what reaches the watch and what is stored. Each editor opens
 * from a child row of the expandable settings list. It is confirmed with its set button and
 * returned from before the next editor opens. The frames are read only after the final confirm has
 * finished the settings screen. A second test checks that the stride picker opens on the stored
 * stride.
 */
package com.lanralio.apps.spectre.newactivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.watch.StandInWatch;

import org.junit.Test;

public class WatchSettingsTest extends AppHarness {

    /**
     * Asks the list's adapter for child 0 of the given group, passing no view to reuse, so the
     * clicks that follow go through whatever listeners that adapter attaches to the view it
     * builds.
     */
    static View child(NewSettingActivity settings, int group) {
        ExpandableListView list = (ExpandableListView) settings.findViewById(R.id.expandableListView);
        return list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
    }

    @Test
    public void sleepWindowRemindersUnitsAndStrideReachTheWatch() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:18:55", "MikeEllis-V03C", 80);
        long userId = pairedWith(watch, "Basic");
        SyncTimeActivity main = mainScreen();
        click(main, R.id.textViewMenuSettings);
        NewSettingActivity settings = next(NewSettingActivity.class);

        child(settings, 0).findViewById(R.id.child_sleep_habit).performClick();
        SleepHabitActivity sleep = next(SleepHabitActivity.class);
        pickHour(sleep, R.id.textViewStart, 22);
        pickHour(sleep, R.id.textViewEnd, 7);
        click(sleep, R.id.imageViewSet);
        returnTo(settings, sleep);

        View moving = child(settings, 1);
        // Adding a window before tapping its time opens the editor for the second window; the
        // later TimeCount of 2 and EndHour1 of 17 depend on this order.
        moving.findViewById(R.id.buttonAdd).performClick();
        moving.findViewById(R.id.textViewTime1).performClick();
        MovingActivity second = next(MovingActivity.class);
        pickHour(second, R.id.textViewStart, 13);
        pickHour(second, R.id.textViewEnd, 17);
        click(second, R.id.imageViewSet);
        returnTo(settings, second);

        child(settings, 2).findViewById(R.id.textViewUnit).performClick();
        UnitActivity unit = next(UnitActivity.class);
        click(unit, R.id.textViewLB);
        click(unit, R.id.imageViewSet);
        returnTo(settings, unit);

        child(settings, 3).findViewById(R.id.stepLength).performClick();
        StepLengthActivity stride = next(StepLengthActivity.class);
        // Picker index 36 is the one that stores a stride of 75, as the second test confirms from
        // the other side.
        pickNumber((NumberPicker) stride.findViewById(R.id.numberPicker), 36);
        click(stride, R.id.imageViewSet);
        returnTo(settings, stride);

        // The watch frames are asserted only after this confirm has finished the screen, which the
        // wait below ensures.
        click(settings, R.id.imageViewConfirm);
        waitUntil(settings::isFinishing, 5000);

        // Each frame ends in a byte summing all earlier bytes mod 256, then 0x5A; here 0x6C + 7 +
        // 1 + 9 + 21 = 146, and this first window keeps its 9 to 21 hours.
        assertArrayEquals(bytes(0x6C, 0x07, 0x01, 9, 0, 21, 0, (0x6C + 7 + 1 + 9 + 21) % 256, 0x5A), watch.last(0x6C));
        // The 0x6D frame carries the 13 to 17 hours picked for the second window.
        assertArrayEquals(bytes(0x6D, 0x07, 0x01, 13, 0, 17, 0, (0x6D + 7 + 1 + 13 + 17) % 256, 0x5A), watch.last(0x6D));
        // The 0xAE frame carries the stride 75 chosen through picker index 36.
        assertArrayEquals(bytes(0xAE, 0x05, 0x20, 75, 0, (0xAE + 5 + 0x20 + 75) % 256, 0x5A), watch.last(0xAE));
        assertArrayEquals(bytes(0xC6, 0x07, 0x01, 22, 0, 7, 0, (0xC6 + 7 + 1 + 22 + 7) % 256, 0x5A), watch.last(0xC6));
        assertEquals(2, prefs().getInt("TimeCount", 0));
        assertEquals(17, prefs().getInt("EndHour1", 0));
        assertEquals(22, prefs().getInt("StartSleepHour", 0));
        // units becomes "1" after the pound choice, and stride_default drops to "0" once a stride
        // is set by hand.
        Cursor user = query("select units, stride, stride_default from spectre_user where _id=?", "" + userId);
        assertEquals("1", user.getString(0));
        assertEquals("75", user.getString(1));
        assertEquals("0", user.getString(2));
    }

    @Test
    public void theStridePickerOpensOnTheStoredStride() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:18:55", "MikeEllis-V03C", 80);
        pairedWith(watch, "Basic");
        query("update spectre_user set stride='75', stride_default='0'").close();
        // Starts the picker directly after writing the stride, so its opening value can come only
        // from the database.
        StepLengthActivity stride = start(StepLengthActivity.class, new android.content.Intent(app, StepLengthActivity.class));
        assertEquals(36, ((NumberPicker) stride.findViewById(R.id.numberPicker)).getValue());
    }

}
