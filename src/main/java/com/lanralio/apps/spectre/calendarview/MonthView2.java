package com.lanralio.apps.spectre.calendarview;

import android.content.Context;
import android.util.AttributeSet;

/** The month grid of the steps month screen, marking its days in the steps colour. */
public class MonthView2 extends CalendarView2 {

    public MonthView2(Context context, AttributeSet attrs) {
        super(context, attrs, 0xFFE8772E);
    }
}
