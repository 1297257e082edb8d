/*
 * Base type for favourites list rows, holding only the row kind.
 */
package com.calvarix.android.data;

/**
 * One row of the favourites list: 0 a station (Spot), 2 the upgrade note, 4 an ad, 6 the
 * add-favourites row.
 */
public class SpotListItem {
    private transient int listItemType;

    /**
     * Uses kind 0. Spot's constructor reaches this through its implicit super() call, so every
     * Spot reports 0.
     */
    public SpotListItem() {
        this(0);
    }

    public SpotListItem(int listItemType) {
        this.listItemType = listItemType;
    }

    public int getListItemType() {
        return listItemType;
    }
}
