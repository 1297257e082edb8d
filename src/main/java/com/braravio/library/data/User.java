/*
 * Reads only the member level name out of the app's saved user JSON; Gson skips every other key.
 */
package com.braravio.library.data;

import com.google.gson.annotations.SerializedName;

/**
 * The library's view of the app's saved user (the Gson JSON under "currentUser" in wfPrefs).
 */
public class User {

    @SerializedName("memberLevelName")
    private String nonTrialMemberLevelName;

    public String getNonTrialMemberLevelName() {
        return nonTrialMemberLevelName;
    }
}
