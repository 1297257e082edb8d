/*
 * Holds one data point as plain fields with a getter and setter for each. Measurements are
 * doubles, model names, run times and text labels are Strings, and ids and directions are ints.
 * Every field is package-private and keeps its Java default until a setter runs: 0.0, 0 or null.
 * Setters store values as given, with no range or null checks. getModel_time_utc has no field of
 * its own; it reads the same value as getModel_run_time_utc.
 */
package com.braravio.library.data;

public class ModelDataObject {

	/**
	 * A double that was never set reads as 0.0, so a missing value looks the same as a real zero.
	 */
	double cloud_cover, latitude, longitude, max_wind_speed, pressure, temperature, total_precip, wind_gust, wind_speed, wave_height,wave_period,relative_humidity;
	/**
	 * Each of these reads as null until its setter is called, and the getters pass that null on
	 * unchanged.
	 */
	String model_run_name, model_run_time_utc, model_run_time_local, precip_type,wind_dir_text,model_name;
	/**
	 * wind_dir and wave_dir are ints while the other measurements are doubles, so a fractional
	 * direction must be converted before it is set.
	 */
	int model_id, model_run_id,wind_dir,wave_dir;

	
	public double getCloud_cover() {
		return cloud_cover;
	}
	public void setCloud_cover(double cloud_cover) {
		this.cloud_cover = cloud_cover;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getMax_wind_speed() {
		return max_wind_speed;
	}
	public void setMax_wind_speed(double max_wind_speed) {
		this.max_wind_speed = max_wind_speed;
	}
	public double getPressure() {
		return pressure;
	}
	public void setPressure(double pressure) {
		this.pressure = pressure;
	}
	public double getTemperature() {
		return temperature;
	}
	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}
	public double getTotal_precip() {
		return total_precip;
	}
	public void setTotal_precip(double total_precip) {
		this.total_precip = total_precip;
	}
	public double getWind_gust() {
		return wind_gust;
	}
	public void setWind_gust(double wind_gust) {
		this.wind_gust = wind_gust;
	}
	public double getWind_speed() {
		return wind_speed;
	}
	public void setWind_speed(double wind_speed) {
		this.wind_speed = wind_speed;
	}
	public double getWave_height() {
		return wave_height;
	}
	public void setWave_height(double wave_height) {
		this.wave_height = wave_height;
	}
	public double getWave_period() {
		return wave_period;
	}
	public void setWave_period(double wave_period) {
		this.wave_period = wave_period;
	}
	public int getModel_id() {
		return model_id;
	}
	public void setModel_id(int model_id) {
		this.model_id = model_id;
	}
	public int getModel_run_id() {
		return model_run_id;
	}
	public void setModel_run_id(int model_run_id) {
		this.model_run_id = model_run_id;
	}
	public double getRelative_humidity() {
		return relative_humidity;
	}
	public void setRelative_humidity(double relative_humidity) {
		this.relative_humidity = relative_humidity;
	}
	/**
	 * The numeric wind_dir and the wind_dir_text label are stored separately, and setting one
	 * never updates the other.
	 */
	public int getWind_dir() {
		return wind_dir;
	}
	public void setWind_dir(int wind_dir) {
		this.wind_dir = wind_dir;
	}
	public int getWave_dir() {
		return wave_dir;
	}
	public void setWave_dir(int wave_dir) {
		this.wave_dir = wave_dir;
	}
	public String getModel_run_name() {
		return model_run_name;
	}
	public void setModel_run_name(String model_run_name) {
		this.model_run_name = model_run_name;
	}
	public String getModel_run_time_utc() {
		return model_run_time_utc;
	}
	public void setModel_run_time_utc(String model_run_time_utc) {
		this.model_run_time_utc = model_run_time_utc;
	}
	/** The reply gives each point's own time as its model_run_time_utc. */
	public String getModel_time_utc() {
		// There is no matching setter. A call to setModel_run_time_utc changes what this getter
		// and getModel_run_time_utc both return.
		return model_run_time_utc;
	}
	public String getModel_run_time_local() {
		return model_run_time_local;
	}
	public void setModel_run_time_local(String model_run_time_local) {
		this.model_run_time_local = model_run_time_local;
	}
	public String getPrecip_type() {
		return precip_type;
	}
	public void setPrecip_type(String precip_type) {
		this.precip_type = precip_type;
	}
	public String getWind_dir_text() {
		return wind_dir_text;
	}
	public void setWind_dir_text(String wind_dir_text) {
		this.wind_dir_text = wind_dir_text;
	}
	public String getModel_name() {
		return model_name;
	}
	public void setModel_name(String model_name) {
		this.model_name = model_name;
	}
	
	
}
