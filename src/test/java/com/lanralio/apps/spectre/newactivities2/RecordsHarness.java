/*
 * Shared setup for the record screens. stepsScreen() pairs a Basic StandInWatch, loads four days
 * of step and run values and seeds the database so the sync has a starting day. It then opens the
 * steps screen from the main menu. synced() adds a refresh and waits for it to complete.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.content.ContentValues;
import android.widget.TextView;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.lanralio.apps.spectre.watch.StandInWatch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** A paired Basic watch holding four days of step and run records, and the steps screen. */
public abstract class RecordsHarness extends AppHarness {

    /**
     * Formats dates as they are stored in recordDate and RecordFirstDay; Locale.US keeps the
     * digits the same whatever the default locale.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Moves back by whole days from now and keeps the current time of day; negative values move
     * forward.
     */
    static Calendar daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        return day;
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Set by stepsScreen() and read by subclasses after it returns.
     */
    StandInWatch watch;

    /** A paired Basic watch holding four days of records; the last sync was three days ago. */
    protected StepActivity2 stepsScreen() throws Exception {
        watch = new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:23:55", "MikeEllis-V03C", 80);
        long userId = pairedWith(watch, "Basic");
        for (int i = 0; i < 4; i++) {
            // Day i holds 8000 + 1000 * i steps, so today has 8000 and three days back has 11000;
            // later tests assert against these formulas.
            watch.putDay(daysAgo(i), 8000 + i * 1000, 3600 + i * 60, 300 + i * 10, 6000 + i * 500, 28000 + i * 100, 1200);
            watch.putRun(daysAgo(i), 3000 + i, 1500 + i, 2000 + i, 150 + i);
        }
        // An incomplete record three days back and a matching RecordFirstDay give the sync its
        // starting day, so it stores that day through today, four rows in all.
        ContentValues row = new ContentValues();
        row.put("recordUserId", "" + userId);
        row.put("recordDate", DAY.format(daysAgo(3).getTime()));
        row.put("recordIsComplete", "0");
        row.put("recordRunIsComplete", "0");
        MyDBHelper.getInstance(app).getWritableDatabase().insert("spectre_record", null, row);
        prefs().edit().putString("RecordFirstDay", DAY.format(daysAgo(3).getTime())).commit();

        SyncTimeActivity main = mainScreen();
        click(main, R.id.textViewMenuSteps);
        return next(StepActivity2.class);
    }

    protected StepActivity2 synced() throws Exception {
        StepActivity2 steps = stepsScreen();
        click(steps, R.id.imageRefreshButton);
        // LastRecordTime appears once the sync has stored records; the extra idle lets the screen
        // update from them.
        waitUntil(() -> prefs().contains("LastRecordTime"), 10000);
        idle(1000);
        return steps;
    }
}
