package com.lanralio.apps.spectre.calendarview;

import android.content.Context;
import android.util.AttributeSet;

/** The month grid of the sleep month screen, marking its days in the sleep colour. */
public class MonthViewSleep extends CalendarView2 {

    public MonthViewSleep(Context context, AttributeSet attrs) {
        super(context, attrs, 0xFF7E57C2);
    }
}
