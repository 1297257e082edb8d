/*
 * Legend pager page that wraps exactly one LegendItem, fixed at construction.
 */
package com.calvarix.android.data;

/**
 * A legend page of one item.
 */
public class SingleItemLegendPage extends LegendPage {
    private final LegendItem item;

    public SingleItemLegendPage(LegendItem item) {
        this.item = item;
    }

    public LegendItem getItem() { return item; }
}
