/*
 * Stand-in for MPAndroidChart 2.x, which no package registry serves: only the members the week
 * screens call. The chart keeps its data and draws plain bars with the limit lines.
 */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected boolean mDrawGridLines = true;
    protected final List<LimitLine> mLimitLines = new ArrayList<>();

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}
