/*
 * Stand-in for MPAndroidChart 2.x, which no package registry serves: only the members the week
 * screens call. The chart keeps its data and draws plain bars with the limit lines.
 */
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {
    private final float mLimit;
    private final String mLabel;
    private int mLineColor = 0xFFED5B5B;
    private float mLineWidth = 2f;
    private float[] mDash;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDash = new float[]{lineLength, spaceLength};
    }

    public float[] getDash() {
        return mDash;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
