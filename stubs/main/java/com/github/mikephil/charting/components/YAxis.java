/*
 * Stand-in for MPAndroidChart 2.x, which no package registry serves: only the members the week
 * screens call. The chart keeps its data and draws plain bars with the limit lines.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float mMin = 0f, mMax = 100f;

    public void setAxisMinValue(float min) {
        mMin = min;
    }

    public void setAxisMaxValue(float max) {
        mMax = max;
    }

    public float getAxisMinimum() {
        return mMin;
    }

    public float getAxisMaximum() {
        return mMax;
    }

    public void setStartAtZero(boolean startAtZero) {
        if (startAtZero) {
            mMin = 0f;
        }
    }
}
