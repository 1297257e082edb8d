package com.calvarix.android;

/**
 * Holder type of SpotRecyclerViewAdapter's unused holder field; the adapter binds its rows through
 * SpotRecyclerViewAdapter.SpotViewRecyclerHolder.
 */
public class SpotViewHolder {
}
