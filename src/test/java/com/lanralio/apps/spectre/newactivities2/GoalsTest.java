/*
 * Sets goals from the day screens and checks their effects. The step goal is stored, sent to the
 * watch and redraws the steps ring. The run goal by distance is stored and redraws the run ring.
 * Ring ratios are read after resume() brings each screen back.
 */
package com.lanralio.apps.spectre.newactivities2;

import static org.junit.Assert.assertEquals;

import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.RunDistanceSettingActivity;
import com.lanralio.apps.spectre.newactivities.RunSettingActivity;
import com.lanralio.apps.spectre.newactivities.StepSettingActivity;
import com.lanralio.apps.spectre.views.RingView;

import org.junit.Test;

public class GoalsTest extends RecordsHarness {

    /**
     * Chooses an index on the number picker that the goal screens all find under the same id.
     */
    static void pick(android.app.Activity screen, int index) {
        pickNumber((NumberPicker) screen.findViewById(R.id.numberPicker), index);
    }

    @Test
    public void theStepGoalGoesToTheWatchAndTheRunGoalByDistanceSetsTheRing() throws Exception {
        StepActivity2 steps = synced();
        click(steps, R.id.imageViewGoal);
        StepSettingActivity stepGoal = next(StepSettingActivity.class);
        pick(stepGoal, 9);
        click(stepGoal, R.id.imageViewConfirm);
        waitUntil(stepGoal::isFinishing, 5000);
        assertEquals(9, prefs().getInt("STEPGOAL", 0));
        // 0x2710 is 10000, and the checksum is 0x65 + 0x04 + 0x27 + 0x10 = 0xA0, before the 0x5A
        // end byte.
        assertEquals("65042710A05A", hex(watch.last(0x65)));
        resume(steps);
        // Today's 8000 steps over a 10000 goal give the 0.8 ratio.
        assertEquals(0.8f, ((RingView) steps.findViewById(R.id.timer)).getRatio(), 0.001f);

        click(steps, R.id.imageViewFunction);
        FunctionActivity chooser = next(FunctionActivity.class);
        click(chooser, R.id.textViewChooseRun);
        returnTo(steps, chooser);
        RunActivity2 run = next(RunActivity2.class);
        click(run, R.id.imageViewGoal);
        RunSettingActivity runGoal = next(RunSettingActivity.class);
        // Distance goals have their own picker screen; confirming it returns to the run goal
        // screen, and that screen's own confirm stores runM_or_runD as 1.
        click(runGoal, R.id.relativeLayoutRunDistance);
        RunDistanceSettingActivity distance = next(RunDistanceSettingActivity.class);
        pick(distance, 5);
        click(distance, R.id.imageViewConfirm);
        returnTo(runGoal, distance);
        click(runGoal, R.id.imageViewConfirm);
        assertEquals(1, prefs().getInt("runM_or_runD", 0));
        assertEquals(5, prefs().getInt("RUNDGOAL", 0));
        resume(run);
        assertEquals(2000f / 3000, ((RingView) run.findViewById(R.id.timer)).getRatio(), 0.001f);
    }
}
