/*
 * Wraps the profile list reply so Gson can read its "profiles" array into Profile objects.
 */
package com.braravio.library.data;

import java.util.List;

/**
 * The profile list reply, read by Gson; getProfiles() is null when the reply held none.
 */
public class Profiles {

    private List<Profile> profiles;

    public List<Profile> getProfiles() {
        return profiles;
    }
}
