/*
 * Retrofit interface: the relative path is resolved against the client's base URL, and both
 * arguments are added as query parameters.
 */
package com.calvarix.android;

import com.calvarix.android.radar.RadarDates;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The radar frame times of a product (the map asks for "SeamlessHSR"), under the API address.
 */
public interface RadarDatesService {
    @GET("tiles/timestamps")
    Call<RadarDates> getLatestRadarDate(@Query("api_key") String apiKey, @Query("product") String product);
}
