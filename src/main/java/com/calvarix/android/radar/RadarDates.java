/*
 * The getter returns the field's own list, so changes made through it change this object.
 */
package com.calvarix.android.radar;

import java.util.ArrayList;

/**
 * The answer of RadarDatesService: the times of the radar frames, oldest first, as
 * yyyy-MM-dd'T'HH:mm:ss'Z' in UTC.
 */
public class RadarDates {
    private ArrayList<String> timestamps = new ArrayList<String>();

    public ArrayList<String> getTimestamps() {
        return timestamps;
    }
}
