/*
 * Wraps the item list passed in without copying it, so later changes to that list show on the
 * page.
 */
package com.calvarix.android.data;

import java.util.List;

/**
 * A legend page of items with no title.
 */
public class NoTitleLegendPage extends LegendPage {
    private final List<LegendItem> items;

    public NoTitleLegendPage(List<LegendItem> items) {
        this.items = items;
    }

    public List<LegendItem> getItems() { return items; }
}
