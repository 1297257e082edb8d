/*
 * Collects a path and ordered parameters, then on every getURI call assembles the full address
 * from the current base address setting, the parameters, the format, the API key and the stored
 * token, encoding every name and value. Nothing is cached, so a changed preference or token
 * appears on the next getURI call, and toString builds a new URI the same way.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calvarix.android.R;
import com.calvarix.android.WFConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the URL of one API call: the base address (default preference "api_base_url", else the
 * string resource), the path, the parameters in the order added, the format when one is set, the
 * API key "wf_apikey" and the session token "wf_token" when one is stored.
 */
public class UrlBuilder {
    private final Context context;
    private final String path;
    /**
     * Name-value pairs in the order added; addParameter keeps names unique, while
     * addParameterIgnoreReplace allows repeats, such as two entries named id.
     */
    private final List<String[]> params = new ArrayList<String[]>();
    private String format;

    public UrlBuilder(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** Sets the parameter, replacing an earlier value of the same name. */
    public UrlBuilder addParameter(String name, String value) {
        // Removes every earlier entry with this name, so the new value moves to the end of the
        // order.
        for (Iterator<String[]> it = params.iterator(); it.hasNext(); )
            if (it.next()[0].equals(name))
                it.remove();
        return addParameterIgnoreReplace(name, value);
    }

    public UrlBuilder addParameter(String name, int value) {
        return addParameter(name, String.valueOf(value));
    }

    public UrlBuilder addParameter(String name, double value) {
        return addParameter(name, String.valueOf(value));
    }

    /** Adds the parameter and keeps any earlier one of the same name. */
    public UrlBuilder addParameterIgnoreReplace(String name, String value) {
        // getURI sends a null value as an empty one.
        params.add(new String[]{name, value});
        return this;
    }

    /** "raw" asks for the image itself instead of JSON. */
    public UrlBuilder setFormat(String format) {
        this.format = format;
        return this;
    }

    /** The API address setting: the default preference "api_base_url", else the string resource of the same name. */
    public static String getBaseAddress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("api_base_url", context.getString(R.string.api_base_url));
    }

    public URI getURI() {
        // Trailing slashes are stripped so that a base ending in / and a path starting with / join
        // with a single slash; the path itself is not encoded.
        StringBuilder url = new StringBuilder(getBaseAddress(context).replaceAll("/+$", "")).append(path);
        // Works on a copy, so format, key and token are never stored in params and repeated calls
        // do not add them twice.
        List<String[]> all = new ArrayList<String[]>(params);
        if (format != null)
            all.add(new String[]{"format", format});
        all.add(new String[]{"wf_apikey", WFConfig.apiKey});
        // The token comes from the private WFPREFS preferences, not the default ones the base
        // address uses; an empty token means wf_token is left out.
        String token = context.getSharedPreferences(RequestManager.WFPREFS, Context.MODE_PRIVATE).getString("token", "");
        if (!token.isEmpty())
            all.add(new String[]{"wf_token", token});
        char separator = '?';
        try {
            for (String[] p : all) {
                // URLEncoder writes form encoding, so "a b" becomes a+b and any & or = inside a
                // value is escaped.
                url.append(separator).append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        // URI.create throws IllegalArgumentException if the base address or the path holds
        // characters a URI cannot contain, since neither of them is encoded.
        return URI.create(url.toString());
    }

    @Override
    public String toString() {
        return getURI().toString();
    }
}
