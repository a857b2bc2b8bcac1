/*
 * Checks that a second time zone picked from the full list on an Impulse watch's time screen is
 * stored and sent to the watch. The phone zone is forced to UTC around the flow so the offset sent
 * is fixed. It is restored afterwards even when an assertion fails.
 */
package com.lanralio.apps.spectre.newactivities2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.NewTimeSettingActivityIMP;
import com.lanralio.apps.spectre.watch.StandInWatch;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

public class TimeZoneTest extends AppHarness {

    @Test
    public void aSecondTimeZoneChosenFromTheListIsSentToAnImpulseWatch() throws Exception {
        // The default zone is process-wide, so it must be put back for the tests that run later.
        TimeZone phone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            chooseAndSend();
        } finally {
            TimeZone.setDefault(phone);
        }
    }

    private void chooseAndSend() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.IMPULSE, "C0:11:22:33:22:55", "MEI-V03D", 80);
        pairedWith(watch, "Impulse");
        click(mainScreen(), R.id.textViewMenuTime);
        NewTimeSettingActivityIMP time = next(NewTimeSettingActivityIMP.class);
        click(time, R.id.relativeLayoutTimeZone);
        TimeZoneActivity zone = next(TimeZoneActivity.class);
        // With no second zone chosen yet, the empty-state layout shows.
        assertTrue(shown(zone, R.id.relativeLayoutNoTimeZone));

        click(zone, R.id.imageViewAddNew);
        TimeZoneListActivity list = next(TimeZoneListActivity.class);
        // The list row is found by the zone's place in TimeZone.getAvailableIDs(), so the list
        // must keep that order.
        int position = Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Kolkata");
        // The list is the first child of the content view, so it is reached without an id.
        ListView listView = (ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        assertTrue(list.isFinishing());
        assertEquals("Asia/Kolkata", prefs().getString("TimeZoneArea", null));

        resume(zone);
        assertEquals("Asia/Kolkata", ((TextView) zone.findViewById(R.id.textViewSecondTimeZone)).getText().toString());
        click(zone, R.id.imageViewNext);
        waitUntil(zone::isFinishing, 5000);
        // 5 h 30 min ahead: 330 minutes
        int sum = (0x3A + 1 + 330 / 256 + 330 % 256) % 256;
        assertEquals("33060101014A" + String.format("%02X", sum) + "5A", hex(watch.last(0x33)));
    }

}
