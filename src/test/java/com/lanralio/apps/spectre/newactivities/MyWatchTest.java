/*
 * Checks the watch overview screen for a paired Impulse watch. Preferences for battery, last sync,
 * alarm and settings are written first. The test then reads back the screen's header texts and the
 * alarm and settings children of its expandable list.
 */
package com.lanralio.apps.spectre.newactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.watch.StandInWatch;

import org.junit.Test;

public class MyWatchTest extends AppHarness {

    /**
     * Reads a TextView's text as a String, either from the activity's decor view or from a list
     * child view.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theOverviewShowsBatteryModelLastSyncAlarmAndSettings() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.IMPULSE, "C0:11:22:33:20:55", "MEI-V03D", 45);
        pairedWith(watch, "Impulse");
        // The last sync time is stored in seconds, two days back, which the update description
        // must show as 2.
        prefs().edit().putInt("BATTERY", 45).putInt("LastRecordTime", (int) (System.currentTimeMillis() / 1000) - 2 * 86400)
                .putBoolean("alarm", true).putInt("hour", 6).putInt("min", 30).putBoolean("isMon", true)
                .putInt("commandMode", 3).putInt("STEPGOAL", 9).commit();
        click(mainScreen(), R.id.textViewMenuWatch);
        MyWatchActivity myWatch = next(MyWatchActivity.class);
        // Idling lets the screen fill its views from the preferences before they are read.
        idle(1000);

        assertEquals("45%", text(myWatch.getWindow().getDecorView(), R.id.textViewBattery));
        assertEquals(myWatch.getString(R.string.watch_ips), text(myWatch.getWindow().getDecorView(), R.id.textViewProduct));
        assertTrue(text(myWatch.getWindow().getDecorView(), R.id.textViewUpdateDes).contains(" 2 "));

        ExpandableListView list = (ExpandableListView) myWatch.findViewById(R.id.expandableListView);
        // Child views are built straight from the adapter without expanding the list: group 1
        // holds the alarm and group 2 the settings.
        View alarm = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        assertEquals("06:30", text(alarm, R.id.textViewAlarmTime));
        assertTrue(text(alarm, R.id.textViewAlarmDays).contains(myWatch.getString(R.string.monday)));
        View settings = list.getExpandableListAdapter().getChildView(2, 0, true, null, list);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.relativeLayoutMusic).getVisibility());
        // A stored step goal of 9 appears as text containing 10000.
        assertTrue(text(settings, R.id.textViewStepGoalContent).contains("10000"));
    }
}
