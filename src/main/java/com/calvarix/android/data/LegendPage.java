package com.calvarix.android.data;

/**
 * One page of the map legend's pager: a list of items, one item or an image.
 */
public abstract class LegendPage {
}
