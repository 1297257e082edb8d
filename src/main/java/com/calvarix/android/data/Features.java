/*
 * Gson fills the private fields by name, so id and memberLevels must keep the JSON key names. The
 * class has no setters.
 */
package com.calvarix.android.data;

import java.util.List;

/**
 * A feature and the member levels that have it, read by Gson from the "featuresArrayList"
 * preference.
 */
public class Features {
    private String id;
    private List<String> memberLevels;

    public String getId() { return id; }
    public List<String> getMemberLevels() { return memberLevels; }
}
