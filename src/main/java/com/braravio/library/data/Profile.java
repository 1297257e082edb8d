package com.braravio.library.data;

import com.google.gson.annotations.SerializedName;

/**
 * One favourites profile of the signed-in member, read by Gson from the profile list reply.
 */
public class Profile {

    @SerializedName("profile_id")
    private int profileID;

    private String name;

    public int getProfileID() {
        return profileID;
    }

    public String getName() {
        return name;
    }
}
