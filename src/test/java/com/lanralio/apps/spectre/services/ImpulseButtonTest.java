/*
 * Checks the Impulse watch's button functions. A function picked on the special settings pager is
 * stored as commandMode. BLEService runs in the background, keeps the watch connected and acts on
 * button presses by ringing, opening the camera or controlling music. openButtonFunctions() must
 * run first, since it sets the watch and special fields that the other helper uses.
 */
package com.lanralio.apps.spectre.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.NewSettingActivity;
import com.lanralio.apps.spectre.newactivities2.IMPSettingActivity;
import com.lanralio.apps.spectre.newactivities2.IMPSpecialSettingActivity;
import com.lanralio.apps.spectre.newactivities2.PhotoFromServiceActivity;
import com.lanralio.apps.spectre.newactivities2.musicplayer.NowplayingActivity;
import com.lanralio.apps.spectre.watch.StandInWatch;

import org.junit.Test;

public class ImpulseButtonTest extends AppHarness {

    /**
     * Set by openButtonFunctions() and shared by the helper and the tests.
     */
    StandInWatch watch;
    IMPSpecialSettingActivity special;

    /** Picks a button function on its page (0 camera, 1 music, 2 find phone). */
    void chooseFunction(int page) {
        ((ViewPager) special.findViewById(R.id.viewpager)).setCurrentItem(page, false);
        // The short idle lets the pager settle before the set button reads the current page.
        idle(10);
        click(special, R.id.buttonSet);
    }

    /** From the main screen to the button functions; BLEService connects the watch in the background. */
    void openButtonFunctions() throws Exception {
        watch = new StandInWatch(StandInWatch.IMPULSE, "C0:11:22:33:25:66", "MEI-V03D", 80);
        pairedWith(watch, "Impulse");
        click(mainScreen(), R.id.textViewMenuSettings);
        IMPSettingActivity settings = next(IMPSettingActivity.class);
        click(settings, R.id.relativeLayoutGeneral);
        // The general settings screen opens from the same menu screen, which stays usable for the
        // next tap.
        next(NewSettingActivity.class);
        click(settings, R.id.relativeLayoutSpecial);
        special = next(IMPSpecialSettingActivity.class);
        // Runs the services started so far; BLEService.isStart then shows the service has begun.
        runStartedServices();
        assertTrue(BLEService.isStart);
    }

    @Test
    public void theChosenFunctionIsStoredAndBleServiceKeepsTheWatchConnected() throws Exception {
        openButtonFunctions();
        chooseFunction(2);
        assertEquals(BLEService.FINDDEVICE, prefs().getInt("commandMode", 0));
        // Find phone needs no further step, so the next layout stays hidden.
        assertFalse(shown(special, R.id.relativeLayoutNext));
        waitUntil(() -> watch.connected(), 20000);
        assertTrue(BLEService.isBleServiceConnect());
    }

    @Test
    public void theButtonRingsThePhoneTakesAPhotoAndControlsMusic() throws Exception {
        openButtonFunctions();
        // Presses are made only after the service has connected the watch.
        waitUntil(() -> watch.connected(), 20000);

        chooseFunction(2);
        // A press is detected by BLEService.ringtone changing to a new object, not by any sound.
        Object standBy = BLEService.ringtone;
        watch.pressButton(1);
        // the press builds and plays a new ringtone
        waitUntil(() -> BLEService.ringtone != standBy, 2000);

        chooseFunction(0);
        watch.pressButton(1);
        idle(10);
        PhotoFromServiceActivity photo = next(PhotoFromServiceActivity.class);
        // The photo screen hands the capture to the camera intent and finishes.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(photo).getNextStartedActivityForResult().intent.getAction());
        assertTrue(photo.isFinishing());

        chooseFunction(1);
        watch.pressButton(1);
        idle(10);
        next(NowplayingActivity.class);
        assertTrue(BLEService.music_open);
        // With music open, button 2 sends a media next key through the audio manager.
        watch.pressButton(2);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        waitUntil(() -> !shadowOf(audio).getDispatchedMediaKeyEvents().isEmpty(), 2000);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        // The stored PressButton flag ends false after the presses.
        assertFalse(prefs().getBoolean("PressButton", true));
    }
}
