/*
 * Holds one spot's identity, position, latest wind, wave and weather readings, and list flags. It
 * is filled in one of three ways: field by field through setters, from a provider cursor row by
 * populateFromCursor, or from a Parcel by CREATOR. generateInfoText and getAge turn the stored
 * readings into display text, and getMarkerImage draws and caches the spot's icon. writeToParcel
 * and createFromParcel must handle the fields in the same order. equals and hashCode identify a
 * spot by id, type, coordinates and name.
 */
package com.calvarix.android.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.database.DataProvider;
import com.calvarix.android.fragment.UniversalMapFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * One spot of a spot set answer, as SpotSetRequest parses it and the Spots provider stores it.
 */
public class Spot extends SpotListItem implements Parcelable {
    /** A single row is this URI with the spot id appended. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/spots");

    /**
     * Alias holding the same Uri instance as Spot.CONTENT_URI, so both names address the same
     * table.
     */
    public static final class Spots {
        public static final Uri CONTENT_URI = Spot.CONTENT_URI;
    }

    private int spotId, favSpotId, windDirectionDeg, favoriteSortOrder, provider, rank, regionId, statusID, type;
    /**
     * windSpeedAvg starts at 999.99 rather than 0 and keeps that value until a setter, a cursor
     * row or a parcel replaces it.
     */
    private double windSpeedAvg = 999.99, windSpeedGust, windSpeedLull, latitude, longitude, waveHeight, wavePeriod,
            airTemp, waterTemp, pressure, distance;
    private boolean calvaRixActive, calvaRixExists, favorite, upgradeAvailable;
    private String name, windDirectionTxt, sourceMessage, spotMessage, statusMessage, windDesc, currentLocalTime, timestampString;
    private Date timestamp;
    /**
     * Boxed so that null can mean no observation time. populateFromCursor maps a stored 0 to null,
     * and getAge reads the value as seconds.
     */
    private Long lastWindObTimestamp;
    private List<String> productIds = new ArrayList<String>();
    /**
     * Marked transient and left out of writeToParcel, so a Spot rebuilt from a parcel starts with
     * no icon and draws it again on its first getMarkerImage call.
     */
    private transient Bitmap markerImage;

    /**
     * CREATOR needs this constructor to build an empty Spot before filling its fields. The
     * implicit super() call sets list kind 0.
     */
    public Spot() {
    }

    /** Fills the spot from the current row of a Spots provider cursor. */
    public void populateFromCursor(Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException for any missing column, so the
        // cursor must carry every column read here and must already be positioned on a row.
        spotId = c.getInt(c.getColumnIndexOrThrow("_id"));
        name = c.getString(c.getColumnIndexOrThrow("name"));
        windDirectionTxt = c.getString(c.getColumnIndexOrThrow("wind_direction_text"));
        sourceMessage = c.getString(c.getColumnIndexOrThrow("source_message"));
        spotMessage = c.getString(c.getColumnIndexOrThrow("spot_message"));
        statusMessage = c.getString(c.getColumnIndexOrThrow("status_message"));
        timestampString = c.getString(c.getColumnIndexOrThrow("timestamp"));
        windDesc = c.getString(c.getColumnIndexOrThrow("wind_desc"));
        favSpotId = c.getInt(c.getColumnIndexOrThrow("fav_spot_id"));
        windDirectionDeg = c.getInt(c.getColumnIndexOrThrow("wind_direction_deg"));
        favoriteSortOrder = c.getInt(c.getColumnIndexOrThrow("favorite_sort_order"));
        provider = c.getInt(c.getColumnIndexOrThrow("provider"));
        rank = c.getInt(c.getColumnIndexOrThrow("rank"));
        regionId = c.getInt(c.getColumnIndexOrThrow("region_id"));
        statusID = c.getInt(c.getColumnIndexOrThrow("status_id"));
        type = c.getInt(c.getColumnIndexOrThrow("spot_type"));
        windSpeedAvg = c.getDouble(c.getColumnIndexOrThrow("wind_speed_average"));
        windSpeedGust = c.getDouble(c.getColumnIndexOrThrow("wind_speed_gust"));
        windSpeedLull = c.getDouble(c.getColumnIndexOrThrow("wind_speed_lull"));
        latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
        longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
        waveHeight = c.getDouble(c.getColumnIndexOrThrow("wave_height"));
        wavePeriod = c.getDouble(c.getColumnIndexOrThrow("wave_period"));
        airTemp = c.getDouble(c.getColumnIndexOrThrow("air_temperature"));
        waterTemp = c.getDouble(c.getColumnIndexOrThrow("water_temperature"));
        pressure = c.getDouble(c.getColumnIndexOrThrow("pressure"));
        distance = c.getDouble(c.getColumnIndexOrThrow("distance"));
        calvaRixActive = c.getInt(c.getColumnIndexOrThrow("alert_active")) != 0;
        calvaRixExists = c.getInt(c.getColumnIndexOrThrow("alert_exists")) != 0;
        favorite = c.getInt(c.getColumnIndexOrThrow("is_favorite")) != 0;
        upgradeAvailable = c.getInt(c.getColumnIndexOrThrow("upgrade_available")) != 0;
        long ob = c.getLong(c.getColumnIndexOrThrow("last_wind_ob_utc"));
        // A stored 0 is read as no observation, which leaves getAge to fall back to the current
        // time when timestamp is also null.
        lastWindObTimestamp = ob == 0 ? null : ob;
        try {
            // The pattern expects a numeric offset straight after the seconds, as in ":45+0000". A
            // new formatter is made on each call, so none is shared across threads.
            timestamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).parse(timestampString);
        } catch (Exception e) {
            // Any parse failure leaves timestamp null instead of ending the load; this includes a
            // null timestamp column, which makes parse throw.
            timestamp = null;
        }
    }

    /**
     * "12 mph NW, Air 18°C": the wind description, then the air temperature in the given unit when
     * there is a reading.
     */
    public CharSequence generateInfoText(String temperatureUnit) {
        // A null wind description starts the text empty, so the result may hold only the
        // temperature part, or nothing at all.
        StringBuilder sb = new StringBuilder(windDesc == null ? "" : windDesc);
        // Both NaN and exactly 0 count as no reading and add nothing. A reading of 0.4 still
        // rounds to 0 and is shown as "Air 0°".
        if (!Double.isNaN(airTemp) && airTemp != 0) {
            // The comma is added only after a wind part, so a null windDesc with airTemp 18.4 and
            // unit "c" gives "Air 18°C".
            if (sb.length() > 0) sb.append(", ");
            // Math.round rounds halves up, so 17.5 shows as 18 and -2.5 as -2. A null unit leaves
            // the degree sign on its own.
            sb.append("Air ").append(Math.round(airTemp)).append("°").append(temperatureUnit == null ? "" : temperatureUnit.toUpperCase(Locale.US));
        }
        return sb.toString();
    }

    /** Age of the last reading, "1 h 5 min ago" or "5 min ago"; last_wind_ob_utc is in seconds. */
    public String getAge() {
        // Uses the parsed timestamp first, then the observation time converted from seconds to
        // milliseconds, and otherwise now, which yields "0 min ago".
        long time = timestamp != null ? timestamp.getTime() : lastWindObTimestamp != null ? lastWindObTimestamp * 1000 : System.currentTimeMillis();
        // Clamped at 0, so a reading time ahead of the device clock gives "0 min ago" instead of a
        // negative age.
        long span = Math.max(0, System.currentTimeMillis() - time);
        long hours = TimeUnit.MILLISECONDS.toHours(span);
        // Gives the minutes left over after whole hours. A span of 3,900,000 ms is 1 hour and 65
        // minutes in total, so 65 - 60 gives "1 h 5 min ago".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(span) - 60 * hours;
        // Under an hour only minutes are shown, and 299,999 ms truncates to 4, which reads "4 min
        // ago".
        return hours > 0 ? String.format(Locale.US, "%d h %d min ago", hours, minutes) : String.format(Locale.US, "%d min ago", minutes);
    }

    public int getSpotId() { return spotId; }
    public void setSpotId(int spotId) { this.spotId = spotId; }
    public void setFavSpotId(int favSpotId) { this.favSpotId = favSpotId; }
    public int getWindDirectionDeg() { return windDirectionDeg; }
    public void setWindDirectionDeg(int windDirectionDeg) { this.windDirectionDeg = windDirectionDeg; }
    public void setFavoriteSortOrder(int favoriteSortOrder) { this.favoriteSortOrder = favoriteSortOrder; }
    public int getProvider() { return provider; }
    public void setProvider(int provider) { this.provider = provider; }
    public void setRank(int rank) { this.rank = rank; }
    public void setRegionId(int regionId) { this.regionId = regionId; }
    public int getStatusID() { return statusID; }
    public void setStatusID(int statusID) { this.statusID = statusID; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public double getWindSpeedAvg() { return windSpeedAvg; }
    public void setWindSpeedAvg(double windSpeedAvg) { this.windSpeedAvg = windSpeedAvg; }
    public void setWindSpeedGust(double windSpeedGust) { this.windSpeedGust = windSpeedGust; }
    public void setWindSpeedLull(double windSpeedLull) { this.windSpeedLull = windSpeedLull; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setWaveHeight(double waveHeight) { this.waveHeight = waveHeight; }
    public void setWavePeriod(double wavePeriod) { this.wavePeriod = wavePeriod; }
    public double getAirTemp() { return airTemp; }
    public void setAirTemp(double airTemp) { this.airTemp = airTemp; }
    public double getWaterTemp() { return waterTemp; }
    public void setWaterTemp(double waterTemp) { this.waterTemp = waterTemp; }
    public double getPressure() { return pressure; }
    public void setPressure(double pressure) { this.pressure = pressure; }
    public void setDistance(double distance) { this.distance = distance; }
    public void setCalvaRixActive(boolean calvaRixActive) { this.calvaRixActive = calvaRixActive; }
    public void setCalvaRixExists(boolean calvaRixExists) { this.calvaRixExists = calvaRixExists; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
    public boolean isUpgradeAvailable() { return upgradeAvailable; }
    public void setUpgradeAvailable(boolean upgradeAvailable) { this.upgradeAvailable = upgradeAvailable; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getWindDirectionTxt() { return windDirectionTxt; }
    public void setWindDirectionTxt(String windDirectionTxt) { this.windDirectionTxt = windDirectionTxt; }
    public String getSourceMessage() { return sourceMessage; }
    public void setSourceMessage(String sourceMessage) { this.sourceMessage = sourceMessage; }
    public void setSpotMessage(String spotMessage) { this.spotMessage = spotMessage; }
    public void setStatusMessage(String statusMessage) { this.statusMessage = statusMessage; }
    public String getWindDesc() { return windDesc; }
    public void setWindDesc(String windDesc) { this.windDesc = windDesc; }
    public String getCurrentLocalTime() { return currentLocalTime; }
    public void setCurrentLocalTime(String currentLocalTime) { this.currentLocalTime = currentLocalTime; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    /**
     * Stores only the text and leaves the parsed timestamp unchanged, so getAge keeps using the
     * previous Date.
     */
    public void setTimestampByString(String timestampString) { this.timestampString = timestampString; }
    public Long getLastWindObTimestamp() { return lastWindObTimestamp; }
    public void setLastWindObTimestamp(long lastWindObTimestamp) { this.lastWindObTimestamp = lastWindObTimestamp; }
    public void setProductIds(List<String> productIds) { this.productIds = productIds; }

    /**
     * The spot's map and list icon as MarkerDrawable draws it for the map's mode (its nowcast form
     * in nowcast mode), drawn on first use; null when no icon matches the spot.
     */
    public Bitmap getMarkerImage() {
        // The icon is drawn once and cached. A null drawable leaves the field null, so the next
        // call tries to draw again.
        if (markerImage == null) {
            MarkerDrawable drawable = new MarkerDrawable();
            // The map mode is read from UniversalMapFragment's static getter only at drawing time,
            // so a cached icon keeps the form for the mode that was current when it was drawn. The
            // application instance serves as the Context.
            BitmapDrawable icon = UniversalMapFragment.getMode() == UniversalMapFragment.MODE_NOWCAST ? drawable.getDrawableNowcast(CalvaRixApplication.getInstance(), this)
                    : drawable.getDrawable(CalvaRixApplication.getInstance(), this);
            if (icon != null) markerImage = icon.getBitmap();
        }
        return markerImage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Spot)) return false;
        Spot s = (Spot) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // how Objects.hash hashes the boxed doubles, so equals and hashCode agree.
        return spotId == s.spotId && type == s.type && Double.compare(latitude, s.latitude) == 0
                && Double.compare(longitude, s.longitude) == 0 && Objects.equals(name, s.name);
    }

    @Override
    public int hashCode() {
        // Uses exactly the five fields that equals compares and leaves out readings and flags, so
        // an updated copy of a spot still equals and hashes like the old one.
        return Objects.hash(spotId, type, latitude, longitude, name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The element order of each array is the contract with createFromParcel's indexes. A new
        // field must be appended at the same position in both places.
        p.writeIntArray(new int[]{spotId, favSpotId, windDirectionDeg, favoriteSortOrder, provider, rank, regionId, statusID, type});
        p.writeDoubleArray(new double[]{windSpeedAvg, windSpeedGust, windSpeedLull, latitude, longitude, waveHeight, wavePeriod, airTemp, waterTemp, pressure, distance});
        p.writeBooleanArray(new boolean[]{calvaRixActive, calvaRixExists, favorite, upgradeAvailable});
        p.writeStringArray(new String[]{name, windDirectionTxt, sourceMessage, spotMessage, statusMessage, windDesc, currentLocalTime, timestampString});
        // writeSerializable accepts null, so a missing timestamp or observation time comes back
        // from the round trip as null.
        p.writeSerializable(timestamp);
        p.writeSerializable(lastWindObTimestamp);
        p.writeStringList(productIds);
    }

    /**
     * Reads the parcel back in the exact order writeToParcel wrote it: ints, doubles, booleans,
     * strings, the two serializables, then the product ids.
     */
    public static final Creator<Spot> CREATOR = new Creator<Spot>() {
        @Override
        public Spot createFromParcel(Parcel p) {
            Spot s = new Spot();
            int[] i = p.createIntArray();
            s.spotId = i[0]; s.favSpotId = i[1]; s.windDirectionDeg = i[2]; s.favoriteSortOrder = i[3]; s.provider = i[4];
            s.rank = i[5]; s.regionId = i[6]; s.statusID = i[7]; s.type = i[8];
            double[] d = p.createDoubleArray();
            s.windSpeedAvg = d[0]; s.windSpeedGust = d[1]; s.windSpeedLull = d[2]; s.latitude = d[3]; s.longitude = d[4];
            s.waveHeight = d[5]; s.wavePeriod = d[6]; s.airTemp = d[7]; s.waterTemp = d[8]; s.pressure = d[9]; s.distance = d[10];
            boolean[] b = p.createBooleanArray();
            s.calvaRixActive = b[0]; s.calvaRixExists = b[1]; s.favorite = b[2]; s.upgradeAvailable = b[3];
            String[] t = p.createStringArray();
            s.name = t[0]; s.windDirectionTxt = t[1]; s.sourceMessage = t[2]; s.spotMessage = t[3]; s.statusMessage = t[4];
            s.windDesc = t[5]; s.currentLocalTime = t[6]; s.timestampString = t[7];
            s.timestamp = (Date) p.readSerializable();
            s.lastWindObTimestamp = (Long) p.readSerializable();
            s.productIds = p.createStringArrayList();
            return s;
        }

        @Override
        public Spot[] newArray(int size) {
            return new Spot[size];
        }
    };
}
