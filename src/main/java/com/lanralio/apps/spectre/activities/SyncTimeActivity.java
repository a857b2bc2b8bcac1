package com.lanralio.apps.spectre.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanralio.apps.spectre.R;

/**
 * The main screen, where every setup flow ends. Its sliding menu opens on arrival and leads to
 * each section; the sections' menu icons finish() back here.
 */
public class SyncTimeActivity extends AppCompatActivity {

    public SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setContent(getLayoutInflater().inflate(R.layout.activity_sync_time, null));
        mSlidingMenu.setMenu(getLayoutInflater().inflate(R.layout.menu_main, null));
        setContentView(mSlidingMenu);
        mSlidingMenu.showMenu();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the menu over the content.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }
}
