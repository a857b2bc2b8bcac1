/*
 * Checks the day screens after a sync: which rows the sync stores, how the step day view shows and
 * pages through them, and how the chooser moves from steps to run to sleep. Every test starts from
 * synced(), so the StandInWatch holds four days and the database already names the oldest one as
 * its first day.
 */
package com.lanralio.apps.spectre.newactivities2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.views.RingView;
import com.lanralio.apps.spectre.watch.StandInWatch;

import org.junit.Test;

public class DayScreensTest extends RecordsHarness {

    @Test
    public void aSyncSetsTheTimeAndStoresEachMissedDayAndToday() throws Exception {
        StepActivity2 steps = synced();
        assertNotNull(watch.time);
        assertEquals(80, prefs().getInt("BATTERY", 0));
        // The sync leaves the watch disconnected once it is done.
        assertFalse(watch.connected());
        Cursor rows = query("select recordDate, recordStep, recordStepDistance, recordRunStep, recordSleep, recordIsComplete from spectre_record order by recordDate");
        assertEquals(4, rows.getCount());
        // Rows come back oldest first, so i counts down from 3 while the cursor moves forward;
        // only today, where i is 0, is stored as incomplete.
        for (int i = 3; i >= 0; i--, rows.moveToNext()) {
            assertEquals(DAY.format(daysAgo(i).getTime()), rows.getString(0));
            assertEquals("" + (8000 + i * 1000), rows.getString(1));
            assertEquals("" + (6000 + i * 500), rows.getString(2));
            assertEquals("" + (3000 + i), rows.getString(3));
            assertEquals(i == 0 ? "0" : "1", rows.getString(5));
        }
        assertEquals("8000", text(steps, R.id.textViewSteps));
        assertTrue(text(steps, R.id.textViewUpdateDes).length() > 0);
    }

    @Test
    public void theDayViewShowsStepsAgainstTheGoalAndPagesBackToTheFirstRecordDay() throws Exception {
        StepActivity2 steps = synced();
        // Today's loaded values 300 and 3600 seconds show as 300 calories and 01 h 00 m, and 8000
        // steps against the 8000 goal fill the ring.
        assertEquals("300", text(steps, R.id.textViewCalories));
        assertEquals("01 h 00 m", text(steps, R.id.textViewStepTime));
        assertEquals(1f, ((RingView) steps.findViewById(R.id.timer)).getRatio(), 0.001f);
        // Today is the newest record day, so there is no forward arrow.
        assertFalse(shown(steps, R.id.imageViewForwardDate));

        click(steps, R.id.imageViewBackDate);
        assertEquals("9000", text(steps, R.id.textViewSteps));
        assertTrue(shown(steps, R.id.imageViewForwardDate));
        click(steps, R.id.imageViewBackDate);
        click(steps, R.id.imageViewBackDate);
        // Three days back is RecordFirstDay, with 8000 + 3 * 1000 = 11000 steps, and the back
        // arrow hides there.
        assertEquals("11000", text(steps, R.id.textViewSteps));
        assertFalse(shown(steps, R.id.imageViewBackDate));
        click(steps, R.id.imageViewForwardDate);
        assertEquals("10000", text(steps, R.id.textViewSteps));
        assertTrue(shown(steps, R.id.imageViewBackDate));
    }

    @Test
    public void theChooserSwitchesFromStepsToRunToSleep() throws Exception {
        StepActivity2 steps = synced();
        click(steps, R.id.imageViewFunction);
        FunctionActivity chooser = next(FunctionActivity.class);
        // Choosing run finishes the steps screen and opens the run screen on today's 3000 run
        // steps.
        click(chooser, R.id.textViewChooseRun);
        returnTo(steps, chooser);
        RunActivity2 run = next(RunActivity2.class);
        assertTrue(steps.isFinishing());
        assertEquals("3000", text(run, R.id.textViewSteps));

        click(run, R.id.imageViewFunction);
        chooser = next(FunctionActivity.class);
        click(chooser, R.id.textViewChooseSleep);
        returnTo(run, chooser);
        SleepActivity2 sleep = next(SleepActivity2.class);
        assertTrue(text(sleep, R.id.textViewSleepTime).length() > 0);
        assertTrue(((RingView) sleep.findViewById(R.id.timer)).getRatio() > 0.9f);
    }
}
