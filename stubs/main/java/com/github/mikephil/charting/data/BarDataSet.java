/*
 * Stand-in for MPAndroidChart 2.x, which no package registry serves: only the members the week
 * screens call. The chart keeps its data and draws plain bars with the limit lines.
 */
package com.github.mikephil.charting.data;

import android.content.Context;

import java.util.List;

public class BarDataSet {
    private final List<BarEntry> mEntries;
    private final String mLabel;
    private int mColor = 0xFF8CEAFF;
    private float mBarSpacePercent = 15f;
    private int mBarShadowColor = 0x00000000;

    public BarDataSet(List<BarEntry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<BarEntry> getEntries() {
        return mEntries;
    }

    /** The colours are resource ids, resolved through the context; bars take the first. */
    public void setColors(int[] colors, Context context) {
        mColor = context.getResources().getColor(colors[0]);
    }

    public int getColor() {
        return mColor;
    }

    public void setBarSpacePercent(float percent) {
        mBarSpacePercent = percent;
    }

    public float getBarSpacePercent() {
        return mBarSpacePercent;
    }

    public void setBarShadowColor(int color) {
        mBarShadowColor = color;
    }

    public int getBarShadowColor() {
        return mBarShadowColor;
    }
}
