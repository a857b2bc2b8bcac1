/*
 * Builds the main screen as a SlidingMenu. Its content holds a HelpFragment placed in
 * content_frame, and its menu holds nine entries that share one click listener. onCreate first
 * broadcasts to BootBroadcastReceiver, then inflates and wires both layouts, then shows the menu.
 * The listener maps the tapped view's id to a section activity, picks the Impulse screens for Time
 * and Settings from the "Product" preference, and passes today's date as extras. The fragment is
 * handed the menu reference before its transaction is committed.
 */
package com.lanralio.apps.spectre.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.fragments.HelpFragment;
import com.lanralio.apps.spectre.helpers.BootBroadcastReceiver;
import com.lanralio.apps.spectre.newactivities.MyProfileActivity;
import com.lanralio.apps.spectre.newactivities.MyWatchActivity;
import com.lanralio.apps.spectre.newactivities.NewHelpActivity;
import com.lanralio.apps.spectre.newactivities.NewNotificationActivity;
import com.lanralio.apps.spectre.newactivities.NewSettingActivity;
import com.lanralio.apps.spectre.newactivities.NewTimeSettingActivity;
import com.lanralio.apps.spectre.newactivities.NewTimeSettingActivityIMP;
import com.lanralio.apps.spectre.newactivities2.IMPSettingActivity;
import com.lanralio.apps.spectre.newactivities2.RunActivity2;
import com.lanralio.apps.spectre.newactivities2.SleepActivity2;
import com.lanralio.apps.spectre.newactivities2.StepActivity2;

import java.util.Calendar;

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
            // Product is read on every tap rather than cached, so a model change saved elsewhere
            // applies at the next tap. A missing value defaults to "Basic", which counts as not
            // Impulse.
            boolean impulse = getSharedPreferences("SPECTRE", 0).getString("Product", "Basic").equals("Impulse");
            Class<?> section;
            if (v.getId() == R.id.textViewMenuSteps) {
                section = StepActivity2.class;
            } else if (v.getId() == R.id.textViewMenuRun) {
                section = RunActivity2.class;
            } else if (v.getId() == R.id.textViewMenuSleep) {
                section = SleepActivity2.class;
            } else if (v.getId() == R.id.textViewMenuWatch) {
                section = MyWatchActivity.class;
            } else if (v.getId() == R.id.textViewMenuProfile) {
                section = MyProfileActivity.class;
            } else if (v.getId() == R.id.textViewMenuNotifications) {
                section = NewNotificationActivity.class;
            } else if (v.getId() == R.id.textViewMenuHelp) {
                section = NewHelpActivity.class;
            } else if (v.getId() == R.id.textViewMenuTime) {
                section = impulse ? NewTimeSettingActivityIMP.class : NewTimeSettingActivity.class;
            } else {
                // Any id without its own branch lands here, in practice textViewMenuSettings. A
                // new entry added to the id array in onCreate without a branch above would open a
                // settings screen.
                section = impulse ? IMPSettingActivity.class : NewSettingActivity.class;
            }
            Intent intent = new Intent(SyncTimeActivity.this, section);
            // The day screens open on today.
            Calendar today = Calendar.getInstance();
            intent.putExtra("targetYear", today.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based and is passed unchanged, so a tap in May sends
            // targetMonth 4.
            intent.putExtra("targetMonth", today.get(Calendar.MONTH));
            intent.putExtra("targetDay", today.get(Calendar.DAY_OF_MONTH));
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The background services start here as they do after boot.
        sendBroadcast(new Intent(this, BootBroadcastReceiver.class));
        mSlidingMenu = new SlidingMenu(this);
        // Both layouts are inflated without a parent. setContentView(mSlidingMenu) then makes the
        // menu the activity's root, which is why findViewById below reaches views in both of them.
        mSlidingMenu.setContent(getLayoutInflater().inflate(R.layout.activity_sync_time, null));
        mSlidingMenu.setMenu(getLayoutInflater().inflate(R.layout.menu_main, null));
        setContentView(mSlidingMenu);
        for (int id : new int[]{R.id.textViewMenuSteps, R.id.textViewMenuRun, R.id.textViewMenuSleep,
                R.id.textViewMenuWatch, R.id.textViewMenuProfile, R.id.textViewMenuNotifications,
                R.id.textViewMenuTime, R.id.textViewMenuSettings, R.id.textViewMenuHelp}) {
            // Each id must exist in one of the two inflated layouts. Otherwise findViewById
            // returns null and this line throws.
            findViewById(id).setOnClickListener(menuClickListener);
        }
        // The content under the menu is the help pages; their menu button opens this menu.
        HelpFragment helpFragment = new HelpFragment();
        // Set before the commit so the fragment already holds the menu when its views are created.
        helpFragment.mSlidingMenu = mSlidingMenu;
        // This commit is asynchronous, so the fragment is attached after onCreate returns, not at
        // this line.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, helpFragment).commit();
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
