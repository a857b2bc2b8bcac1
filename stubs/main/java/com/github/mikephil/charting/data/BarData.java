/*
 * Stand-in for MPAndroidChart 2.x, which no package registry serves: only the members the week
 * screens call. The chart keeps its data and draws plain bars with the limit lines.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class BarData {
    private final List<String> mXVals;
    private final BarDataSet mDataSet;
    private ValueFormatter mFormatter;
    private float mValueTextSize = 10f;

    public BarData(List<String> xVals, BarDataSet dataSet) {
        mXVals = xVals;
        mDataSet = dataSet;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public BarDataSet getDataSet() {
        return mDataSet;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mFormatter;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }
}
