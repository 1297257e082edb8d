/*
 * Returns a new ArrayList with the same spots in the same order; the spot objects themselves are
 * shared, not copied.
 */
package com.calvarix.android;

import com.calvarix.android.data.Spot;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a loaded spot list into the list a SpotAdapter shows: its own copy, so the adapter's list
 * is not the request's.
 */
public class SpotTransformer {

    public static ArrayList<Spot> transformList(List<Spot> spots) {
        return new ArrayList<Spot>(spots);
    }
}
