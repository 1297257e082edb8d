/*
 * Holds the list of legend items given at construction and hands that same list back.
 */
package com.calvarix.android.data;

import java.util.List;

/**
 * The legend page of the station providers.
 */
public class AibLegendPage extends LegendPage {
    private final List<LegendItem> items;

    public AibLegendPage(List<LegendItem> items) {
        this.items = items;
    }

    public List<LegendItem> getItems() { return items; }
}
