/*
 * Describes one forecast model offered for an area: its id and name, how far it overlaps the area,
 * the area's time zone and its list of ModelRuns.
 */
package com.braravio.library.data;

import java.util.ArrayList;

/**
 * One forecast model available for an area, with its runs and the area's time zone.
 */
public class Models {

    private String modelID, modelName, localTimeZone, localTimeZoneShort;

    private double overlapPercent;

    /**
     * Null until setModelRuns is called; the setter keeps the list it is given, so later changes
     * to that list show here.
     */
    private ArrayList<ModelRuns> modelRuns;

    public String getModelID() {
        return modelID;
    }

    public void setModelID(String modelID) {
        this.modelID = modelID;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setOverlapPercent(double overlapPercent) {
        this.overlapPercent = overlapPercent;
    }

    /** A Java time-zone id, such as "America/Los_Angeles". */
    public String getLocalTimeZone() {
        return localTimeZone;
    }

    public void setLocalTimeZone(String localTimeZone) {
        this.localTimeZone = localTimeZone;
    }

    public void setLocalTimeZoneShort(String localTimeZoneShort) {
        this.localTimeZoneShort = localTimeZoneShort;
    }

    public ArrayList<ModelRuns> getModelRuns() {
        return modelRuns;
    }

    public void setModelRuns(ArrayList<ModelRuns> modelRuns) {
        this.modelRuns = modelRuns;
    }
}
