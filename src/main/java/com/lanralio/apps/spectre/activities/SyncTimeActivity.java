package com.lanralio.apps.spectre.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.MyProfileActivity;
import com.lanralio.apps.spectre.newactivities.MyWatchActivity;
import com.lanralio.apps.spectre.newactivities.NewSettingActivity;
import com.lanralio.apps.spectre.newactivities.NewTimeSettingActivity;
import com.lanralio.apps.spectre.newactivities.NewTimeSettingActivityIMP;

/**
 * The main screen, where every setup flow ends. Its sliding menu opens on arrival and leads to
 * each section; the sections' menu icons finish() back here.
 */
public class SyncTimeActivity extends AppCompatActivity {

    public SlidingMenu mSlidingMenu;

    /** Each menu entry opens its section; Time and Settings have their own Impulse screens. */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean impulse = getSharedPreferences("SPECTRE", 0).getString("Product", "Basic").equals("Impulse");
            Class<?> section;
            if (v.getId() == R.id.textViewMenuWatch) {
                section = MyWatchActivity.class;
            } else if (v.getId() == R.id.textViewMenuProfile) {
                section = MyProfileActivity.class;
            } else if (v.getId() == R.id.textViewMenuTime) {
                section = impulse ? NewTimeSettingActivityIMP.class : NewTimeSettingActivity.class;
            } else {
                section = NewSettingActivity.class;
            }
            startActivity(new Intent(SyncTimeActivity.this, section));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setContent(getLayoutInflater().inflate(R.layout.activity_sync_time, null));
        mSlidingMenu.setMenu(getLayoutInflater().inflate(R.layout.menu_main, null));
        setContentView(mSlidingMenu);
        for (int id : new int[]{R.id.textViewMenuWatch, R.id.textViewMenuProfile, R.id.textViewMenuTime,
                R.id.textViewMenuSettings}) {
            findViewById(id).setOnClickListener(menuClickListener);
        }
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
