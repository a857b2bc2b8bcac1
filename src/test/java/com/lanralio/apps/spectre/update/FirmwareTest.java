/*
 * Drives firmware updates from the help menu against StandInWatch. A watch already on the current
 * version goes straight to FirmwareDoneActivity. An older watch goes through the update screen:
 * the watch enters DFU mode, the update service that is then started is run, and the test waits
 * for the watch to leave DFU mode. The new version must then be on the watch and under
 * watchversion in preferences, and for a Basic watch the time editor follows with fromDFU set. The
 * Impulse test pairs from scratch and sets all three hands first, because no boot has started the
 * services the update needs.
 */
package com.lanralio.apps.spectre.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.newactivities.NewHelpActivity;
import com.lanralio.apps.spectre.newactivities.FirmwareDoneActivity;
import com.lanralio.apps.spectre.newactivities2.EditTimeActivityImp;
import com.lanralio.apps.spectre.watch.StandInWatch;

import org.junit.Test;

public class FirmwareTest extends AppHarness {

    @Test
    public void aCurrentWatchIsUpToDate() throws Exception {
        pairedWith(new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:26:55", "MikeEllis-V03C", 80), "Basic");
        click(helpMenu(), R.id.relativeLayoutFirmware);
        FirmwareDoneActivity done = next(FirmwareDoneActivity.class);
        // Only checks that some version text is shown, not its value.
        assertTrue(((android.widget.TextView) done.findViewById(R.id.textViewVersionCode)).getText().length() > 0);
    }

    @Test
    public void anOlderBasicWatchIsUpdatedWithTheBundledImageThenItsTimeIsSet() throws Exception {
        // The version ends in V03A, older than the V03C the first test treats as current.
        StandInWatch watch = new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:44:F1", "MikeEllis-V03A", 80);
        pairedWith(watch, "Basic");
        click(helpMenu(), R.id.relativeLayoutFirmware);
        DfuActivity update = next(DfuActivity.class);
        runStartedServices();
        click(update, R.id.imageViewNext);
        waitUntil(watch::inDfuMode, 15000);
        // peekNextStartedService does not consume the intent, so runStartedServices can still run
        // the update service.
        waitUntil(() -> shadowOfApp().peekNextStartedService() != null, 10000);
        runStartedServices();
        waitUntil(() -> !watch.inDfuMode(), 20000);
        assertEquals("MikeEllis-V03C", watch.version);
        waitUntil(update::isFinishing, 15000);
        assertEquals("MikeEllis-V03C", prefs().getString("watchversion", null));
        // getNextStartedActivity consumes the recorded intent; after the update the time editor
        // must open with fromDFU true.
        Intent setTime = shadowOfApp().getNextStartedActivity();
        assertEquals(EditTimeActivity.class.getName(), setTime.getComponent().getClassName());
        assertTrue(setTime.getExtras().getBoolean("fromDFU"));
    }

    /**
     * The shadow records the services and activities the app starts, and the waits and checks in
     * this class read them.
     */
    org.robolectric.shadows.ShadowApplication shadowOfApp() {
        return org.robolectric.Shadows.shadowOf(app);
    }

    @Test
    public void anImpulseWatchTakesTheZipPacketAtItsBootloaderAddress() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.IMPULSE, "C0:11:22:33:44:F2", "MEI-V03A", 80);
        // No boot since pairing: the main screen starts the services the update rests on.
        pair(R.id.linearLayoutImpulse, watch);
        EditTimeActivityImp edit = next(EditTimeActivityImp.class);
        waitUntil(() -> shown(edit, R.id.turnRight), 5000);
        // One press of buttonSet for each of the three hands.
        for (int hand = 0; hand < 3; hand++) {
            click(edit, R.id.buttonSet);
        }
        waitUntil(edit::isFinishing, 5000);
        click(next(SyncTimeActivity.class), R.id.textViewMenuHelp);
        runStartedServices();
        click(next(NewHelpActivity.class), R.id.relativeLayoutFirmware);
        DfuActivityIMP update = next(DfuActivityIMP.class);
        click(update, R.id.imageViewNext);
        waitUntil(watch::inDfuMode, 15000);
        waitUntil(() -> shadowOfApp().peekNextStartedService() != null, 10000);
        // The DFU target's address is one more in its last byte (F3) than the paired watch's
        // C0:11:22:33:44:F2.
        assertEquals("C0:11:22:33:44:F3", shadowOfApp().peekNextStartedService().getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        runStartedServices();
        waitUntil(() -> !watch.inDfuMode(), 20000);
        // Unlike the Basic case, no time editor is checked after this update.
        assertEquals("MEI-V03D", watch.version);
        waitUntil(update::isFinishing, 15000);
        assertEquals("MEI-V03D", prefs().getString("watchversion", null));
    }
}
