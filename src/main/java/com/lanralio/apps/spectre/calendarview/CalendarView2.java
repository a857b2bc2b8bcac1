package com.lanralio.apps.spectre.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The month grid of the month screens: one row a week, the first day of the week in the first
 * column (0 is Sunday). The view draws the grid itself, so it stays when callers remove all child
 * views; days with data are marked in the accent colour, and each day's content view is laid out
 * in its cell.
 */
public class CalendarView2 extends ViewGroup {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseArray<View> dayViews = new SparseArray<>();
    private final int accent;
    private int firstDayOfWeek;
    private int month = 1, year = 2000;
    private boolean[] eventDays = new boolean[32];

    public CalendarView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0xFFE8772E);
    }

    protected CalendarView2(Context context, AttributeSet attrs, int accent) {
        super(context, attrs);
        this.accent = accent;
        setWillNotDraw(false);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setFirstDayOfTheWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        requestLayout();
        invalidate();
    }

    /** Shows the month (1 to 12) of the year; eventDays, by day of month, marks the days with data. */
    public void setDate(int month, int year, boolean[] eventDays) {
        this.month = month;
        this.year = year;
        this.eventDays = eventDays;
        requestLayout();
        invalidate();
    }

    public void addViewToDayInCurrentMonth(int day, View view) {
        dayViews.put(day, view);
        addView(view);
    }

    /** Forgets the days' content views; callers remove the views themselves. */
    public void removeAllContent() {
        dayViews.clear();
    }

    public boolean isMarked(int day) {
        return day < eventDays.length && eventDays[day];
    }

    private int cell(int day) {
        Calendar first = new GregorianCalendar(year, month - 1, 1);
        return (first.get(Calendar.DAY_OF_WEEK) - 1 - firstDayOfWeek + 14) % 7 + day - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? width * 6 / 7 : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        measureChildren(MeasureSpec.makeMeasureSpec(width / 7, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height / 6, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = getWidth() / 7, cellHeight = getHeight() / 6;
        for (int i = 0; i < dayViews.size(); i++) {
            View view = dayViews.valueAt(i);
            int cell = cell(dayViews.keyAt(i));
            int left = cell % 7 * cellWidth + (cellWidth - view.getMeasuredWidth()) / 2;
            int top = (cell / 7 + 1) * cellHeight - view.getMeasuredHeight();
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f, cellHeight = getHeight() / 6f;
        paint.setTextSize(cellHeight / 3);
        int days = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            int cell = cell(day);
            float x = (cell % 7 + 0.5f) * cellWidth, y = (cell / 7 + 0.45f) * cellHeight;
            if (isMarked(day)) {
                paint.setColor(accent);
                canvas.drawCircle(x, y - paint.getTextSize() / 3, paint.getTextSize() * 0.8f, paint);
            }
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(String.valueOf(day), x, y, paint);
        }
    }
}
