/*
 * Holds one profile as Gson reads it from the profile list reply. ProfileListRequest adds its
 * containers afterwards, because Gson skips transient fields.
 */
package com.braravio.library.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One favourites profile of the signed-in member, read by Gson from the profile list reply.
 */
public class Profile {

    @SerializedName("profile_id")
    private int profileID;

    private String name;

    /** Filled by ProfileListRequest from the reply's "containers". */
    private transient List<Container> containers = new ArrayList<Container>();

    public int getProfileID() {
        return profileID;
    }

    public String getName() {
        return name;
    }

    public List<Container> getContainers() {
        return containers;
    }
}
