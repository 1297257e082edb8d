/*
 * Holds one alert's settings as plain fields with getters and setters: the spot and device it
 * belongs to, the wind range and trigger, the daily time window, the chosen directions and days,
 * and its name and flags. getFromTime and getToTime turn the hour and minute fields into request
 * text. equals and hashCode identify an alert by its ids and name alone.
 */
package com.calvarix.android.data;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * One wind alert of the user's alert device. A maximum of 9999 means no maximum; trigger 1 is the
 * average, any other value the gust.
 */
public class Alert {
    /**
     * Every int except windMax starts at 0, while windMax starts at 9999, so an alert built
     * without setWindMax has no upper limit.
     */
    private int alertId, spotId, alertDeviceId, windMin, windMax = 9999, trigger, frequency, fromHour, fromMinute, toHour, toMinute;
    private String alertName;
    private boolean active, enabled;
    /**
     * Both lists start empty, not null. The getters hand out these same lists and the setters
     * store the caller's list without copying, so edits on either side change the alert.
     */
    private ArrayList<Integer> directions = new ArrayList<Integer>();
    private ArrayList<Integer> days = new ArrayList<Integer>();

    public int getAlertId() { return alertId; }
    public void setAlertId(int alertId) { this.alertId = alertId; }
    public int getSpotId() { return spotId; }
    public void setSpotId(int spotId) { this.spotId = spotId; }
    public int getAlertDeviceId() { return alertDeviceId; }
    public void setAlertDeviceId(int alertDeviceId) { this.alertDeviceId = alertDeviceId; }
    public int getWindMin() { return windMin; }
    public void setWindMin(int windMin) { this.windMin = windMin; }
    public int getWindMax() { return windMax; }
    public void setWindMax(int windMax) { this.windMax = windMax; }
    public int getTrigger() { return trigger; }
    public void setTrigger(int trigger) { this.trigger = trigger; }
    public int getFrequency() { return frequency; }
    public void setFrequency(int frequency) { this.frequency = frequency; }
    public int getFromHour() { return fromHour; }
    public int getFromMinute() { return fromMinute; }
    public void setFromHour(int fromHour) { this.fromHour = fromHour; }
    public void setFromMinute(int fromMinute) { this.fromMinute = fromMinute; }
    public int getToHour() { return toHour; }
    public int getToMinute() { return toMinute; }
    public void setToHour(int toHour) { this.toHour = toHour; }
    public void setToMinute(int toMinute) { this.toMinute = toMinute; }
    /** "HH:MM:00", as the alert requests send it. */
    public String getFromTime() { return String.format(Locale.US, "%02d:%02d:00", fromHour, fromMinute); }
    /**
     * Uses the same format as getFromTime, so toHour 18 and toMinute 5 give "18:05:00". Locale.US
     * keeps the digits ASCII whatever the device locale.
     */
    public String getToTime() { return String.format(Locale.US, "%02d:%02d:00", toHour, toMinute); }
    public String getAlertName() { return alertName; }
    public void setAlertName(String alertName) { this.alertName = alertName; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public ArrayList<Integer> getDirections() { return directions; }
    public void setDirections(ArrayList<Integer> directions) { this.directions = directions; }
    public ArrayList<Integer> getDays() { return days; }
    public void setDays(ArrayList<Integer> days) { this.days = days; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Alert)) return false;
        Alert a = (Alert) o;
        // Only the three ids and the name count, so wind range, times, days and flags are ignored
        // and an edited copy of an alert still equals the original. hashCode hashes the same four
        // fields, which keeps the equals/hashCode contract.
        return alertId == a.alertId && spotId == a.spotId && alertDeviceId == a.alertDeviceId && Objects.equals(alertName, a.alertName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertId, spotId, alertDeviceId, alertName);
    }
}
