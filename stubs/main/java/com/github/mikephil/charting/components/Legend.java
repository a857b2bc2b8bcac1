/*
 * Stand-in for MPAndroidChart 2.x, which no package registry serves: only the members the week
 * screens call. The chart keeps its data and draws plain bars with the limit lines.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
