/*
 * Stand-in for MPAndroidChart 2.x, which no package registry serves: only the members the week
 * screens call. The chart keeps its data and draws plain bars with the limit lines.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData;
    private String mDescription = "";
    private boolean mDrawBarShadow;
    private float mExtraTop, mExtraBottom;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The description is stored but never drawn here, whereas MPAndroidChart draws it on the
     * chart.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * The legend is never drawn by this stub, unlike MPAndroidChart, which draws it.
     */
    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Ignored here, whereas MPAndroidChart turns pinch and drag zooming on or off.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * Ignored here, whereas MPAndroidChart turns all touch handling on or off.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    /**
     * Ignored: this stub never paints a grid background, whereas MPAndroidChart draws one by
     * default.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setExtraTopOffset(float offset) {
        mExtraTop = offset;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottom = offset;
    }

    /** Draws at once; the bars need no animation to be read. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public BarData getData() {
        return mData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float labelHeight = mXAxis.isEnabled() ? 20 * density : 0;
        float top = mExtraTop * density, bottom = getHeight() - mExtraBottom * density - labelHeight;
        float min = mAxisLeft.getAxisMinimum(), range = Math.max(mAxisLeft.getAxisMaximum() - min, 1f);
        int count = Math.max(mData.getXVals().size(), 1);
        float slot = (float) getWidth() / count;
        BarDataSet set = mData.getDataSet();
        float barWidth = slot * (1 - set.getBarSpacePercent() / 100f);
        mPaint.setPathEffect(null);
        mPaint.setStyle(Paint.Style.FILL);
        for (BarEntry entry : set.getEntries()) {
            float left = slot * entry.getXIndex() + (slot - barWidth) / 2;
            if (mDrawBarShadow) {
                mPaint.setColor(set.getBarShadowColor());
                canvas.drawRect(left, top, left + barWidth, bottom, mPaint);
            }
            float height = Math.min(Math.max((entry.getVal() - min) / range, 0f), 1f) * (bottom - top);
            mPaint.setColor(set.getColor());
            canvas.drawRect(left, bottom - height, left + barWidth, bottom, mPaint);
        }
        if (mXAxis.isEnabled()) {
            mPaint.setColor(0xFFFFFFFF);
            mPaint.setTextSize(12 * density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < mData.getXVals().size(); i++) {
                canvas.drawText(mData.getXVals().get(i), slot * i + slot / 2, getHeight() - mExtraBottom * density, mPaint);
            }
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            float y = bottom - (line.getLimit() - min) / range * (bottom - top);
            mPaint.setColor(line.getLineColor());
            mPaint.setStrokeWidth(line.getLineWidth() * density);
            mPaint.setPathEffect(line.getDash() == null ? null : new DashPathEffect(line.getDash(), 0));
            canvas.drawLine(0, y, getWidth(), y, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setColor(line.getTextColor());
            mPaint.setTextSize(line.getTextSize() * density);
            canvas.drawText(line.getLabel(), 4 * density, y - 4 * density, mPaint);
        }
    }
}
