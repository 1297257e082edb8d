/*
 * Immutable legend entry holding two int resource ids, one for the label text and one for the
 * icon.
 */
package com.calvarix.android.data;

/**
 * One icon of the map legend with its label.
 */
public class LegendItem {
    private final int stringRes;
    private final int drawableRes;

    public LegendItem(int stringRes, int drawableRes, boolean showIcon, boolean arrow) {
        this.stringRes = stringRes;
        this.drawableRes = drawableRes;
    }

    public int getStringRes() { return stringRes; }
    public int getDrawableRes() { return drawableRes; }
}
