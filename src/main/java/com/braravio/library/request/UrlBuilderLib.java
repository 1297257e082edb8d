/*
 * Builds the GET URL that every library request uses, joining the configured base address to the
 * endpoint path and appending query parameters.
 */
package com.braravio.library.request;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.calvarix.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the library's request URLs on the API address setting: the default preference
 * "api_base_url", else the string resource of the same name.
 */
public class UrlBuilderLib {

    private static UrlBuilderLib instance = new UrlBuilderLib();

    public static UrlBuilderLib getInstance() {
        return instance;
    }

    /**
     * Base address, path, then wf_apikey, wf_token (each left out when null) and the params, all
     * values URL-encoded.
     */
    public String getUrl(Context context, String path, String apiKey, String token, HashMap<String, String> params) {
        // The user's preference wins over the built-in resource. Because the path starts with a
        // slash, the base is joined to it with nothing in between.
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString("api_base_url", context.getString(R.string.api_base_url));
        Uri.Builder builder = Uri.parse(base + path).buildUpon();
        if (apiKey != null) {
            // Carries the environment that LibraryRequest reads from params[0].
            builder.appendQueryParameter("wf_apikey", apiKey);
        }
        if (token != null) {
            builder.appendQueryParameter("wf_token", token);
        }
        // HashMap order, not insertion order, decides where each parameter appears in the URL.
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }
}
