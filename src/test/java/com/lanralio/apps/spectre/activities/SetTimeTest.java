package com.lanralio.apps.spectre.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities2.EditTimeActivityImp;
import com.lanralio.apps.spectre.watch.StandInWatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SetTimeTest extends AppHarness {

    /**
     * Opens the picker dialog behind a field, sets its number, confirms with the positive button,
     * then idles so the choice lands before the next pick.
     */
    private static void pick(Activity screen, int field, int value) {
        click(screen, field);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        pickNumber((NumberPicker) dialog.findViewById(R.id.view_number_picker), value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    @Test
    public void theHandsArePickedAndSetSendsTheTimeThenTheSleepWindow() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:17:55", "MikeEllis-V03C", 80);
        pair(R.id.linearLayoutBasic, watch);
        EditTimeActivity edit = next(EditTimeActivity.class);
        waitUntil(() -> shown(edit, R.id.buttonSet), 5000);
        // The watch's hands are already stopped by the time the edit screen shows its Set button.
        assertTrue(watch.handsStopped);

        pick(edit, R.id.relativeLayoutHour, 3);
        pick(edit, R.id.relativeLayoutMin, 25);
        pick(edit, R.id.relativeLayoutSec, 40);
        // Clearing here makes frame 0 the first frame sent by Set, not a leftover from pairing.
        watch.received.clear();
        click(edit, R.id.buttonSet);
        waitUntil(() -> watch.received.size() >= 2, 5000);

        // The picks 3, 25 and 40 come out zero-padded at the start of the first frame, which is
        // read as ASCII text.
        assertTrue(new String(watch.received.get(0), "US-ASCII").startsWith("Z03:25:40/"));
        assertArrayEquals(watch.last(0xC6), watch.received.get(1));
        // Once both frames are sent, the main screen opens flagged as coming from registration,
        // and the watch is disconnected.
        SyncTimeActivity main = next(SyncTimeActivity.class);
        assertTrue(main.getIntent().getExtras().getBoolean("fromRegister"));
        assertFalse(watch.connected());
        assertFalse(prefs().getBoolean("LuanchActivity", true));
    }

    @Test
    public void anImpulseWatchHasEachHandTurnedThenTheDateAndTimeSynced() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.IMPULSE, "C0:11:22:33:17:66", "MEI-V03D", 80);
        pair(R.id.linearLayoutImpulse, watch);
        EditTimeActivityImp edit = next(EditTimeActivityImp.class);
        waitUntil(() -> shown(edit, R.id.turnRight), 5000);

        click(edit, R.id.turnRight);
        click(edit, R.id.buttonSet);
        click(edit, R.id.turnLeft);
        click(edit, R.id.turnLeft);
        click(edit, R.id.buttonSet);
        click(edit, R.id.turnRight);
        idle(100);
        // Each Set moves on to the next hand, so right once, left twice, then right once leaves 1,
        // -2 and 1.
        assertArrayEquals(new int[]{1, -2, 1}, watch.hands);

        click(edit, R.id.buttonSet);
        waitUntil(edit::isFinishing, 5000);
        assertEquals(9, watch.last(0x5A).length);
        // The format reuses one timestamp through %<t, so the expected prefix is today's year,
        // month and day joined by hyphens.
        assertTrue(watch.time.startsWith(String.format("%tY-%<tm-%<td", System.currentTimeMillis())));
        assertTrue(watch.last(0xC6) != null);
        next(SyncTimeActivity.class);
    }
}
