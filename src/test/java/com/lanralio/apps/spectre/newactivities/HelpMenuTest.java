package com.lanralio.apps.spectre.newactivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.newregisterActivity.MECConnectActivity;
import com.lanralio.apps.spectre.newregisterActivity.SelectWatchActivity;
import com.lanralio.apps.spectre.watch.StandInWatch;

import org.junit.Test;

public class HelpMenuTest extends AppHarness {

    @Test
    public void theHelpMenuOffersSupportMailAndWebsiteTheManualAndTheTerms() throws Exception {
        pairedWith(new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:30:55", "MikeEllis-V03C", 80), "Basic");
        NewHelpActivity help = helpMenu();
        click(help, R.id.relativeLayoutService);
        ServiceActivity service = next(ServiceActivity.class);
        click(service, R.id.imageViewFeedback);
        // The feedback button starts a chooser, so the mail intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The first recipient must be the support address from resources.
        assertEquals(service.getString(R.string.contact_email_europe), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(service, R.id.imageViewWebsite);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        click(help, R.id.relativeLayoutInstruction);
        InstructionActivity manual = next(InstructionActivity.class);
        // The manual screen loads this address into its web view.
        assertEquals("http://www.watchmaker.example/im", shadowOf((WebView) manual.findViewById(R.id.webView)).getLastLoadedUrl());
        click(help, R.id.relativeLayoutTerms);
        next(TermOfUseActivity.class);
    }

    @Test
    public void aNewWatchIsPairedToTheSameUserAndItsTimeSet() throws Exception {
        long userId = pairedWith(new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:31:55", "MikeEllis-V03C", 80), "Basic");
        StandInWatch newWatch = new StandInWatch(StandInWatch.REVOLUTION, "C0:11:22:33:31:66", "MER-V03B", 80);
        click(helpMenu(), R.id.relativeLayoutChange);
        ChangeWatchActivity change = next(ChangeWatchActivity.class);
        click(change, R.id.imageViewChange);
        SelectWatchActivity select = next(SelectWatchActivity.class);
        click(select, R.id.linearLayoutRevolution);
        MECConnectActivity connect = next(MECConnectActivity.class);
        assertTrue(connect.getIntent().getExtras().getBoolean("fromHelp1"));
        click(connect, R.id.imageViewNext);
        // Pairing the new watch is given a longer wait than the other steps before the connect
        // screen finishes.
        waitUntil(connect::isFinishing, 15000);

        // Joins the user row with each of the user's devices, newest device first by descending
        // id.
        Cursor user = query("select u.userDeviceId, d._id, d.deviceMac from spectre_user u, spectre_device d where u._id=? and d.deviceUserId=? order by d._id desc", "" + userId, "" + userId);
        // Two rows mean the new watch was added beside the old one; the first, newest row must be
        // the user's current device and carry the new address.
        assertEquals(2, user.getCount());
        assertEquals(user.getString(1), user.getString(0));
        assertEquals(newWatch.address, user.getString(2));
        // Byte 3 is masked with 0xFF because 170 does not fit a signed Java byte and would
        // otherwise read as -86.
        assertEquals(170, newWatch.last(0x63)[3] & 0xFF);
        assertEquals(60, newWatch.last(0x63)[4]);

        EditTimeActivity edit = next(EditTimeActivity.class);
        waitUntil(() -> shown(edit, R.id.buttonSet), 5000);
        click(edit, R.id.buttonSet);
        waitUntil(edit::isFinishing, 5000);
        // Arriving by way of the help menu, the main screen gets the fromHelp1 extra.
        assertTrue(next(SyncTimeActivity.class).getIntent().getExtras().getBoolean("fromHelp1"));
        assertTrue(newWatch.time != null);
    }

    @Test
    public void aResetSetsTheTimeThenSendsTheSgCode() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:32:55", "MikeEllis-V03C", 80);
        pairedWith(watch, "Basic");
        click(helpMenu(), R.id.relativeLayoutReset);
        ResetActivity reset = next(ResetActivity.class);
        click(reset, R.id.imageViewReset);
        EditTimeActivity edit = next(EditTimeActivity.class);
        assertTrue(edit.getIntent().getExtras().getBoolean("fromReset"));
        waitUntil(() -> shown(edit, R.id.buttonSet), 5000);
        click(edit, R.id.buttonSet);
        waitUntil(() -> watch.sgcode != null, 10000);
        assertEquals("1234", watch.sgcode);
        // The next-to-last byte is the sum of the first seven mod 256: 0xC6, 0x07 and 0x01 add to
        // 206, and adding 21 and 9 gives 236.
        assertArrayEquals(bytes(0xC6, 0x07, 0x01, 21, 0, 9, 0, (21 + 206 + 9) % 256, 0x5A), watch.last(0xC6));
        waitUntil(edit::isFinishing, 5000);
        assertTrue(next(SyncTimeActivity.class).getIntent().getExtras().getBoolean("fromHelp"));
        // The watch restarts on the code: nothing is sent again and the main screen opens once.
        long later = System.currentTimeMillis() + 4000;
        // Waiting about four seconds past the finish gives any delayed resend or second start of
        // the main screen a chance to appear.
        waitUntil(() -> System.currentTimeMillis() > later, 5000);
        // Counts frames beginning with 0x73 then 'g'; exactly one must have been sent.
        int codes = 0;
        for (byte[] frame : watch.received) {
            codes += frame[0] == 0x73 && frame[1] == 'g' ? 1 : 0;
        }
        assertEquals(1, codes);
        // The single main-screen start was already taken by next above, so any further start among
        // the remaining intents fails the test.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            assertFalse(new ComponentName(app, SyncTimeActivity.class).equals(intent.getComponent()));
        }
    }
}
