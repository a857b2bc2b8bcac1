/*
 * Checks the week and month step views, reached by dragging from the day screen after a sync.
 * stepsBetween rebuilds the expected totals from the same per-day step formula the harness loads.
 * monday() gives the week bounds. Together they let the assertions follow the calendar on whatever
 * day the test runs.
 */
package com.lanralio.apps.spectre.newactivities2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.calendarview.CalendarView2;

import java.util.Calendar;

import org.junit.Test;

public class WeekMonthTest extends RecordsHarness {

    /** The steps of the records in [from, to), as the watch holds them (8000 today, +1000 a day back). */
    static int stepsBetween(Calendar from, Calendar to) {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            Calendar day = daysAgo(i);
            // Record days carry the current time of day, so a day counts against a midnight bound
            // from that day on; the to bound is excluded.
            if (!day.before(from) && day.before(to)) {
                total += 8000 + i * 1000;
            }
        }
        return total;
    }

    /**
     * Returns midnight on a week's Monday, treating Sunday as the last day of its week; a weeksAgo
     * of -1 gives next Monday. On a Wednesday, DAY_OF_WEEK 4, the shift is 2 - 4 = -2 days; on a
     * Sunday it is -6.
     */
    static Calendar monday(int weeksAgo) {
        Calendar monday = Calendar.getInstance();
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = monday.get(Calendar.DAY_OF_WEEK);
        monday.add(Calendar.DATE, (dayOfWeek == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dayOfWeek) - 7 * weeksAgo);
        return monday;
    }

    @Test
    public void theWeekChartsEachDayAgainstTheGoalAndPagesBack() throws Exception {
        StepActivity2 steps = synced();
        // The drag on the day layout opens the week screen and finishes the day screen.
        drag(steps.findViewById(R.id.activity_step2), 4, 0, -100);
        StepActivityWeek week = next(StepActivityWeek.class);
        assertTrue(steps.isFinishing());
        // A plain tap low on the screen is no swipe: the week stays.
        View layout = week.findViewById(R.id.activity_step_week);
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 500, 0));
        assertFalse(week.isFinishing());

        // The bounds monday(0) and monday(-1) cover the current week.
        int total = stepsBetween(monday(0), monday(-1));
        assertEquals("" + total, text(week, R.id.textViewStepsTotal));
        // The average divides by all seven days with integer division, whether or not each day has
        // a record.
        assertEquals("" + total / 7, text(week, R.id.textViewStepsAvg));
        BarChart chart = (BarChart) week.findViewById(R.id.barChart);
        assertEquals(7, chart.getData().getDataSet().getEntries().size());
        // The limit line sits at 8000, the same step goal that fills today's ring.
        assertEquals(8000f, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0.1f);

        click(week, R.id.imageViewBackDate);
        // One week back totals only the records before this Monday, which may be zero.
        assertEquals("" + stepsBetween(monday(1), monday(0)), text(week, R.id.textViewStepsTotal));
        assertTrue(shown(week, R.id.imageViewForwardDate));
    }

    @Test
    public void theMonthMarksTheDaysWithStepsAndTotalsThem() throws Exception {
        StepActivity2 steps = synced();
        drag(steps.findViewById(R.id.activity_step2), 4, 0, -100);
        StepActivityWeek week = next(StepActivityWeek.class);
        drag(week.findViewById(R.id.activity_step_week), 4, 0, -100);
        StepActivityMonth month = next(StepActivityMonth.class);
        // Marks appear only after the screen has opened, so the test first waits for today's mark.
        waitUntil(() -> ((CalendarView2) month.findViewById(R.id.monthView)).isMarked(daysAgo(0).get(Calendar.DATE)), 5000);

        // Only records on or after the first of the month are on this calendar; a record from late
        // last month is skipped.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DATE, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        CalendarView2 calendar = (CalendarView2) month.findViewById(R.id.monthView);
        for (int i = 0; i < 4; i++) {
            if (!daysAgo(i).before(first)) {
                assertTrue(calendar.isMarked(daysAgo(i).get(Calendar.DATE)));
            }
        }
        // daysAgo(-1) is tomorrow, so the total runs from the first of the month through today.
        assertEquals("" + stepsBetween(first, daysAgo(-1)), text(month, R.id.textViewStepsTotal));
        assertTrue(calendar.getChildCount() > 0);
    }
}
