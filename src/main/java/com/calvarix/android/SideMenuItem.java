/*
 * Holds one side-menu row: its id, title, optional section header and icon resource, set through
 * chained setters that return the same instance. The int constants are the ids that
 * SideMenuAdapter switches on, returns from getItemId and persists as the selected item. Changing
 * a value therefore changes which row a stored selection points to.
 */
package com.calvarix.android;

import java.io.Serializable;

public class SideMenuItem implements Serializable {

    /**
     * These values are ids, not list positions; 0 is also the selected item used when nothing is
     * stored.
     */
    public static final int FAVORITE_LIST_ID = 0;
    public static final int COMMUNITY_ID = 1;
    public static final int OBSERVATION_ID = 2;
    public static final int BRIEFING_ID = 3;
    public static final int NOWCAST_ID = 4;
    public static final int FORECAST_ID = 5;
    public static final int ONSITE_REPORT_ID = 6;
    public static final int RADAR_PRECIPITATION_ID =7;
    public static final int SATELLITE_CLOUDS_ID =8;
    public static final int SEA_SURFACE_ID =9;
    public static final int ACTIVE_ALERT_ID =10;
    public static final int CONFIG_ALERT_ID =11;
    public static final int SETUP_ID =12;
    public static final int WIND_LIST_ID =13;
    public static final int SEARCH_ID =14;
    public static final int UPGRADE_ID = 15;
    public static final int LIVE_WIND_ID = 16;
    public static final int NEARBY_ID = 17;
    public static final int BUY_WEATHER_STATION_ID = 18;

    private int id;

    private String title;

    private String headerTitle;

    private int iconId;

    /**
     * When true, the adapter shows headerTitle above the row; otherwise the header view is hidden.
     */
    private boolean needHeader;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return iconId;
    }

    public boolean isNeedHeader() {
        return needHeader;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public SideMenuItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public SideMenuItem setId(int id) {
        this.id = id;
        return this;
    }

    public SideMenuItem setIcon(int iconId) {
        this.iconId = iconId;
        return this;
    }

    public SideMenuItem setNeedHeader(boolean needHeader) {
        this.needHeader = needHeader;
        return this;
    }

    public SideMenuItem setHeader(String headerTitle) {
        this.headerTitle = headerTitle;
        return this;
    }
}
