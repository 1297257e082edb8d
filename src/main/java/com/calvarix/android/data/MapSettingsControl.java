/*
 * Carries the map's display settings as one Serializable object. The map type, animation duration,
 * loop count and opacity are set at construction; mode, layer switches and forecast choices are
 * set later. Java serialization writes every field, so both lists must be serializable List
 * implementations for the object to pass between activities and into saved state. equals compares
 * every field, so any changed setting makes two objects differ, while hashCode reads only a subset
 * that equal objects always share.
 */
package com.calvarix.android.data;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * The map's layer and forecast settings, handed to MapSettingsActivity and back, and kept in the
 * saved instance state.
 */
public class MapSettingsControl implements Serializable {
    private String mapType;
    private int duration;
    private int loopCount;
    private int opacity;
    private int mode;
    private int parameter;
    private boolean weatherStation, onsiteReports, nowcastSpots, radar, sst, legend, nautical, loadSettingsFragment;
    private String lastForecastId;
    private String activeModelTimeStep;
    /**
     * Both lists are compared with List.equals, so the same names in a different order count as a
     * different setting.
     */
    private List<String> forecastModel;
    private List<String> forecastIds;

    /**
     * Only these five fields are set here. Mode, parameter, the layer flags and the forecast
     * strings keep their defaults of 0, false and null until a setter runs. modelNames is stored
     * as given, not copied.
     */
    public MapSettingsControl(String mapType, int duration, int loopCount, int opacity, List<String> modelNames) {
        this.mapType = mapType;
        this.duration = duration;
        this.loopCount = loopCount;
        this.opacity = opacity;
        this.forecastModel = modelNames;
    }

    public void setMode(int mode) { this.mode = mode; }
    public int getMode() { return mode; }
    public int getDuration() { return duration; }
    public int getOpacity() { return opacity; }
    public int getParameter() { return parameter; }
    public boolean isWeatherStation() { return weatherStation; }
    public void setWeatherStation(boolean weatherStation) { this.weatherStation = weatherStation; }
    public boolean isOnsiteReports() { return onsiteReports; }
    public void setOnsiteReports(boolean onsiteReports) { this.onsiteReports = onsiteReports; }
    public boolean isNowcastSpots() { return nowcastSpots; }
    public void setNowcastSpots(boolean nowcastSpots) { this.nowcastSpots = nowcastSpots; }
    public boolean isRadar() { return radar; }
    public void setRadar(boolean radar) { this.radar = radar; }
    public boolean isSst() { return sst; }
    public void setSst(boolean sst) { this.sst = sst; }
    public boolean isLegend() { return legend; }
    public void setLegend(boolean legend) { this.legend = legend; }
    public void setNautical(boolean nautical) { this.nautical = nautical; }
    public boolean isLoadSettingsFragment() { return loadSettingsFragment; }
    public void setLoadSettingsFragment(boolean loadSettingsFragment) { this.loadSettingsFragment = loadSettingsFragment; }
    public String getLastForecastId() { return lastForecastId; }
    public void setLastForecastId(String lastForecastId) { this.lastForecastId = lastForecastId; }
    public String getActiveModelTimeStep() { return activeModelTimeStep; }
    public void setActiveModelTimeStep(String activeModelTimeStep) { this.activeModelTimeStep = activeModelTimeStep; }
    public List<String> getForecastModel() { return forecastModel; }
    public void setForecastModel(List<String> forecastModel) { this.forecastModel = forecastModel; }
    public List<String> getForecastIds() { return forecastIds; }
    public void setForecastIds(List<String> forecastIds) { this.forecastIds = forecastIds; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MapSettingsControl)) return false;
        MapSettingsControl m = (MapSettingsControl) o;
        // Objects.equals counts two nulls as equal but a null and a non-null string or list as
        // different.
        return duration == m.duration && loopCount == m.loopCount && opacity == m.opacity && mode == m.mode
                && parameter == m.parameter && weatherStation == m.weatherStation && onsiteReports == m.onsiteReports
                && nowcastSpots == m.nowcastSpots && radar == m.radar && sst == m.sst && legend == m.legend
                && nautical == m.nautical && loadSettingsFragment == m.loadSettingsFragment
                && Objects.equals(mapType, m.mapType) && Objects.equals(lastForecastId, m.lastForecastId)
                && Objects.equals(activeModelTimeStep, m.activeModelTimeStep)
                && Objects.equals(forecastModel, m.forecastModel) && Objects.equals(forecastIds, m.forecastIds);
    }

    @Override
    public int hashCode() {
        // Hashes eight of the fields that equals checks, so objects that compare equal always hash
        // alike. Settings that differ only in opacity or the lists share a hash but still compare
        // unequal.
        return Objects.hash(mapType, mode, lastForecastId, radar, sst, weatherStation, nowcastSpots, onsiteReports);
    }
}
