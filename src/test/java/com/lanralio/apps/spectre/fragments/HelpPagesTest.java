/*
 * Walks the help pager on the main screen for a paired Basic watch. It checks that each page's
 * bottom button starts the expected screen with the expected extra, and that the sliding menu
 * opens and closes. The page helper jumps the pager and proves the move by its title. The started
 * helper pulls the next started intent, so each click is checked against its own launch.
 */
package com.lanralio.apps.spectre.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.newregisterActivity.MECConnectActivity;
import com.lanralio.apps.spectre.update.DfuActivity;
import com.lanralio.apps.spectre.watch.StandInWatch;

import org.junit.Test;

public class HelpPagesTest extends AppHarness {

    SyncTimeActivity main;

    /**
     * Jumps without animation, idles, then checks that the title view shows the given string
     * resource, which proves the page really changed.
     */
    void page(int index, int title) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(index, false);
        idle(10);
        assertEquals(main.getString(title), ((TextView) main.findViewById(R.id.textViewTitle)).getText().toString());
    }

    /**
     * Gives the class name for an explicit intent and the action otherwise, so chooser and browser
     * launches can be compared by action.
     */
    String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void theHelpPagesUnderTheMenuLeadToFeedbackManualUpdateFindAndReset() throws Exception {
        pairedWith(new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:33:55", "MikeEllis-V03A", 80), "Basic");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = mainScreen();
        main.onBackPressed();
        // A back press leaves the sliding menu closed, and the pager holds seven pages, indexed 0
        // to 6 below.
        assertFalse(main.mSlidingMenu.isMenuShowing());
        assertEquals(7, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());

        click(main, R.id.buttonFeedback);
        assertEquals(Intent.ACTION_CHOOSER, started());
        click(main, R.id.buttonIM);
        assertEquals(Intent.ACTION_VIEW, started());

        page(2, R.string.help_title_firmware_update);
        click(main, R.id.buttonBottom);
        assertEquals(DfuActivity.class.getName(), started());
        // Starting the update screen leaves the sliding menu open, so a back press follows before
        // the next page.
        assertTrue(main.mSlidingMenu.isMenuShowing());
        main.onBackPressed();

        page(4, R.string.help_title_watches);
        click(main, R.id.buttonBottom);
        Intent find = shadowOf(app).getNextStartedActivity();
        assertEquals(MECConnectActivity.class.getName(), find.getComponent().getClassName());
        // The watch-finding screen is told through the fromHelp1 extra that it was opened from
        // help.
        assertTrue(find.getExtras().getBoolean("fromHelp1"));
        main.onBackPressed();

        page(5, R.string.help_reset);
        click(main, R.id.buttonBottom);
        Intent reset = shadowOf(app).getNextStartedActivity();
        assertEquals(EditTimeActivity.class.getName(), reset.getComponent().getClassName());
        // The reset button opens the edit-time screen with the fromReset extra set.
        assertTrue(reset.getExtras().getBoolean("fromReset"));
        main.onBackPressed();

        page(6, R.string.help_title_terms);
        click(main, R.id.imageButtonMenu);
        assertTrue(main.mSlidingMenu.isMenuShowing());
    }
}
