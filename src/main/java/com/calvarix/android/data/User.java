/*
 * Holds the current user's account fields as plain private fields with getters and setters, plus
 * the users table's content URI. The stored JSON follows the field names, so renaming any field
 * changes that key in saved data or loses it.
 */
package com.calvarix.android.data;

import android.net.Uri;

import com.calvarix.android.database.DataProvider;

/**
 * The signed-in (or guest) user. RequestManager saves it as Gson JSON and reads the field names
 * back as keys, so the names below are part of the stored format.
 */
public class User {
    public static final class Users {
        /**
         * Built from DataProvider's authority with the users path appended.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/users");
    }

    private String username;
    private String email;
    private String memberLevelName;
    private String memberLevel;
    private String token;
    private String showAds;
    /**
     * The JSON key is canAdsToggle, taken from this field, even though the accessors say
     * CanToggleAds, because Gson reads fields, not methods.
     */
    private String canAdsToggle;
    /**
     * defaultAdsToggleState and primaryActivity have no setter in this class, so code here never
     * changes them after Gson reads them.
     */
    private String defaultAdsToggleState;
    private String primaryActivity;
    /**
     * The int fields stay 0 when the stored JSON lacks them, while missing strings stay null.
     */
    private int accessLevel;
    private int zip;
    private int activeProfileId;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMemberLevelName() { return memberLevelName; }
    public void setMemberLevelName(String memberLevelName) { this.memberLevelName = memberLevelName; }
    public String getMemberLevel() { return memberLevel; }
    public void setMemberLevel(String memberLevel) { this.memberLevel = memberLevel; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public void setShowAds(String showAds) { this.showAds = showAds; }
    public String getCanToggleAds() { return canAdsToggle; }
    public void setCanToggleAds(String canToggleAds) { this.canAdsToggle = canToggleAds; }
    public String getDefaultAdsToggleState() { return defaultAdsToggleState; }
    public String getPrimaryActivity() { return primaryActivity; }
    public int getAccessLevel() { return accessLevel; }
    public void setAccessLevel(int accessLevel) { this.accessLevel = accessLevel; }
    public void setZip(int zip) { this.zip = zip; }
    public int getActiveProfileId() { return activeProfileId; }
    public void setActiveProfileId(int activeProfileId) { this.activeProfileId = activeProfileId; }
}
