package com.lanralio.apps.spectre.calendarview;

import android.content.Context;
import android.util.AttributeSet;

/** The month grid of the runs month screen, marking its days in the runs colour. */
public class MonthViewRun extends CalendarView2 {

    public MonthViewRun(Context context, AttributeSet attrs) {
        super(context, attrs, 0xFF43A047);
    }
}
