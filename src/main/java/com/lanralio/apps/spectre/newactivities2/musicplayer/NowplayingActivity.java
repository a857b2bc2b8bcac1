package com.lanralio.apps.spectre.newactivities2.musicplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.services.BLEService;

/**
 * Shown while the watch's button controls music. BLEService then writes each press as prefs
 * "PressButton" with its count "PressCount"; this hands it to the phone's music player as a media
 * key, "01" play or pause and "02" the next track, and clears PressButton.
 */
public class NowplayingActivity extends AppCompatActivity {

    SharedPreferences settings;
    Handler handler = new Handler();

    /** Runs after BLEService has also written PressCount, which it commits after PressButton. */
    Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
            if (settings.getBoolean("PressButton", false)) {
                int keyCode = "02".equals(settings.getString("PressCount", "01"))
                        ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                settings.edit().putBoolean("PressButton", false).commit();
            }
        }
    };

    SharedPreferences.OnSharedPreferenceChangeListener pressListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if ("PressButton".equals(key) && preferences.getBoolean("PressButton", false)) {
                handler.post(pressRunnable);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nowplaying);
        settings = getSharedPreferences("SPECTRE", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BLEService.music_open = true;
        settings.registerOnSharedPreferenceChangeListener(pressListener);
    }

    @Override
    protected void onPause() {
        settings.unregisterOnSharedPreferenceChangeListener(pressListener);
        BLEService.music_open = false;
        super.onPause();
    }
}
