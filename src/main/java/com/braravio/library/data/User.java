package com.braravio.library.data;

import com.google.gson.annotations.SerializedName;

/**
 * The library's user, read by Gson from the "wf_user" object of a session reply.
 */
public class User {

    @SerializedName("member_level_name")
    private String nonTrialMemberLevelName;

    public String getNonTrialMemberLevelName() {
        return nonTrialMemberLevelName;
    }
}
