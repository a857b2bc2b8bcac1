/*
 * Checks registration from the launch screen. A missing first name is refused, and an already
 * registered user goes straight to the main screen. A profile entered in feet and pounds is stored
 * with metric height and weight and default reminder windows. Choosing a model opens pairing for
 * it.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RegistrationTest extends AppHarness {

    @Test
    public void aNewUserNamesThemselfAndAnEmptyFirstNameIsRefused() throws Exception {
        Activity launch = launch();
        // Next with the first name empty brings up a dialog and starts no activity.
        click(launch, R.id.imageViewNext);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());

        register();
        assertEquals("Ada", prefs().getString("FirstName", null));
        assertEquals("Lovelace", prefs().getString("LastName", null));
    }

    @Test
    public void aRegisteredUserLandsOnTheMainScreenWithItsMenuOpen() throws Exception {
        prefs().edit().putBoolean("ISREGISTER", true).commit();
        Activity launch = launch();
        // ISREGISTER alone makes the launch screen forward to the main screen and finish.
        assertTrue(launch.isFinishing());
        SyncTimeActivity main = next(SyncTimeActivity.class);
        assertTrue(main.mSlidingMenu.isMenuShowing());
        // Back closes the open menu first.
        main.onBackPressed();
        assertFalse(main.mSlidingMenu.isMenuShowing());
    }

    @Test
    public void registrationStoresAProfileEnteredInFeetAndPounds() throws Exception {
        SelectWatchActivity select = register();
        Cursor user = query("select userName, gender, birth, units, height, weight, stride_default from spectre_user");
        assertEquals(1, user.getCount());
        assertEquals("Ada,Lovelace", user.getString(0));
        assertEquals("1", user.getString(1));
        assertEquals("20/05/1990", user.getString(2));
        // units "1" marks the feet-and-pounds choice, the same value the pound setting writes
        // later.
        assertEquals("1", user.getString(3));
        assertEquals("170", user.getString(4));   // 67 in
        assertEquals("59", user.getString(5));    // 133 lb
        // stride_default stays "1" until a stride is set by hand, when it becomes "0".
        assertEquals("1", user.getString(6));
        // Registration stores one reminder window ending at 21 and a sleep window ending at 9.
        assertEquals(1, prefs().getInt("TimeCount", 0));
        assertEquals(21, prefs().getInt("EndHour1", 0));
        assertEquals(9, prefs().getInt("EndSleepHour", 0));

        // The profile is passed on to the model choice as extras, with height and weight already
        // converted.
        Bundle extras = select.getIntent().getExtras();
        assertTrue(extras.getBoolean("fromRegister"));
        assertEquals(170, extras.getInt("height"));
        assertEquals(59, extras.getInt("weight"));

        // Back from the model choice, Next again keeps the one user row.
        select.finish();
        click(weightScreen, R.id.imageViewNext);
        // An unchanged userId extra shows the stored row is reused rather than a second one
        // inserted.
        assertEquals(extras.getLong("userId"), next(SelectWatchActivity.class).getIntent().getExtras().getLong("userId"));
        assertEquals(1, query("select _id from spectre_user").getCount());
    }

    @Test
    public void choosingTheModelOpensPairingForIt() throws Exception {
        MECConnectActivity connect = choose(R.id.linearLayoutRevolution);
        // The chosen model is kept under ProductC before any watch is paired.
        assertEquals("Revolution", prefs().getString("ProductC", null));
        assertTrue(connect.getIntent().getExtras().getBoolean("fromRegister"));
        assertTrue(shown(connect, R.id.relativeLayoutBegin));
    }
}
