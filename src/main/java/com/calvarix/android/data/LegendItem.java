package com.calvarix.android.data;

/**
 * One icon of the map legend with its label; arrows are the icons drawn turned to the wind.
 */
public class LegendItem {
    private final int stringRes;
    private final int drawableRes;
    private final boolean showIcon;
    private final boolean arrow;

    public LegendItem(int stringRes, int drawableRes, boolean showIcon, boolean arrow) {
        this.stringRes = stringRes;
        this.drawableRes = drawableRes;
        this.showIcon = showIcon;
        this.arrow = arrow;
    }

    public int getStringRes() { return stringRes; }
    public int getDrawableRes() { return drawableRes; }
    public boolean isShowIcon() { return showIcon; }
    public boolean isArrow() { return arrow; }
}
