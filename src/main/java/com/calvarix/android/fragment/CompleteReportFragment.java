/*
 * Builds the report URL from a spot id or a lat/lon pair and fetches the HTML on a pool thread.
 * The activity's tabs are configured from the section ids found in that HTML, and then the page is
 * shown in a WebView. Once the page finishes, section offsets are measured by script, and each
 * scroll maps the scroll position to a tab index for the activity. webviewIsLoaded gates the
 * service's reload ticks so that loads do not pile up. The host must be a SpotDetailActivity,
 * since it is cast to one throughout, and onCreateView's registrations are undone in
 * onDestroyView.
 */
package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.AutoUpdateDetailService;
import com.calvarix.android.request.UrlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The spot's complete report, one HTML page from the API with a section per tab (element ids
 * "graph" and the options of SpotDetailActivity). It tells the activity which tabs the page has,
 * follows the scroll position with the tab strip, and reloads on "SPOT_DETAIL_REFRESH_PAGE" and
 * on each tick of AutoUpdateDetailService.
 */
public class CompleteReportFragment extends Fragment {

    /**
     * Argument keys; the presence of KEY_SPOT_ID selects the spot form of the request over
     * lat/lon.
     */
    private static final String KEY_SPOT_ID = "spot_id";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LON = "lon";

    /**
     * False from the start of a load until onPageFinished, and also after a failed fetch, so
     * auto-update ticks are skipped meanwhile.
     */
    public boolean webviewIsLoaded = false;

    private WebView webView;
    private String reportUrl;
    /**
     * Empty until the first measurement, so scrolling before then always yields tab -1.
     */
    private int[] tabYPositions = new int[0];
    /**
     * Starts at -1, so the activity hears nothing until the scroll first reaches a section start.
     */
    private int currentTab = -1;
    /**
     * Kept so onDestroyView stops the same service that onCreateView started.
     */
    private Intent autoUpdateIntent;

    /**
     * A refresh broadcast reloads even while a load is still running, unlike the auto-update tick.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadReport();
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. Only
     * messages whose arg1 is -1 cause a reload, and only after the last page finished loading.
     */
    private final Handler autoUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1 && webviewIsLoaded)
                loadReport();
        }
    };

    /**
     * Arguments go in the Bundle so they survive the fragment being recreated.
     */
    public static CompleteReportFragment newInstance(int spotId) {
        Bundle args = new Bundle();
        args.putInt(KEY_SPOT_ID, spotId);
        CompleteReportFragment fragment = new CompleteReportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static CompleteReportFragment newInstance(double lat, double lon) {
        Bundle args = new Bundle();
        args.putDouble(KEY_LAT, lat);
        args.putDouble(KEY_LON, lon);
        CompleteReportFragment fragment = new CompleteReportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only one parameter set is added: spot_id when present, otherwise lat and lon.
        UrlBuilder builder = new UrlBuilder(getActivity(), "/wxengine/rest/spot/getCompleteReport");
        if (getArguments().containsKey(KEY_SPOT_ID)) {
            builder.addParameter("spot_id", getArguments().getInt(KEY_SPOT_ID));
        } else {
            builder.addParameter("lat", getArguments().getDouble(KEY_LAT));
            builder.addParameter("lon", getArguments().getDouble(KEY_LON));
        }
        reportUrl = builder.getURI().toString();

        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A new WebView is made for each view creation, so tabYPositions and currentTab carry over
        // from any earlier page until it is measured again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webviewIsLoaded = true;
                // The page can finish after the fragment has detached, so the activity calls are
                // skipped then. Measuring happens here because offsets are only meaningful once
                // the page is laid out.
                if (getActivity() != null) {
                    ((SpotDetailActivity) getActivity()).hideSpinner();
                    getTabYPositions();
                }
            }
        });
        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Keeps the last index whose start is at or above the scroll position. For
                // example, with positions {0, 900, 2400}, scrollY 1000 gives tab 1 and scrollY
                // 2400 gives tab 2.
                int tab = -1;
                for (int i = 0; i < tabYPositions.length; i++) {
                    if (tabYPositions[i] <= webView.getScrollY())
                        tab = i;
                }
                // selectNewTab fires only on a change, not on every scroll pixel.
                if (tab != currentTab && getActivity() != null) {
                    currentTab = tab;
                    ((SpotDetailActivity) getActivity()).selectNewTab(tab);
                }
            }
        });

        // Registered on each view creation and unregistered in onDestroyView, so registrations
        // stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("SPOT_DETAIL_REFRESH_PAGE"));
        autoUpdateIntent = new Intent(getActivity(), AutoUpdateDetailService.class);
        // The Messenger lets the service send its ticks back to autoUpdateHandler.
        autoUpdateIntent.putExtra(AutoUpdateDetailService.EXTRA_MESSENGER, new Messenger(autoUpdateHandler));
        getActivity().startService(autoUpdateIntent);

        loadReport();
        return webView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        getActivity().stopService(autoUpdateIntent);
        super.onDestroyView();
    }

    private void loadReport() {
        // Clearing the flag first makes ticks that arrive during the fetch do nothing.
        webviewIsLoaded = false;
        ((SpotDetailActivity) getActivity()).showSpinner();
        // The pool executor runs the download alongside other AsyncTasks rather than queueing it
        // behind them on the serial default.
        new ReportRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportUrl);
    }

    /**
     * Shows the section of a tab option; "" is the top of the report.
     */
    public void refreshTab(String option) {
        // An empty option scrolls to the top; any other option scrolls its element into view.
        if (option.length() == 0)
            webView.scrollTo(0, 0);
        else
            webView.evaluateJavascript("document.getElementById('" + option + "').scrollIntoView();", null);
    }

    /**
     * Measures where each tab's section starts, in the WebView's scroll pixels, in the order of
     * the activity's options ("" is the section with id "graph").
     */
    public void getTabYPositions() {
        // The loop runs over a copy of the activity's options.
        List<String> options = new ArrayList<>(((SpotDetailActivity) getActivity()).options);
        StringBuilder script = new StringBuilder("(function(){var r=[];");
        for (String option : options) {
            // offsetTop is in CSS pixels, and multiplying by devicePixelRatio converts it to the
            // pixels getScrollY reports. For example, 450 × 2.625 rounds to 1181. A missing
            // element yields 0.
            String id = option.length() == 0 ? "graph" : option;
            script.append("var e=document.getElementById('").append(id)
                    .append("');r.push(e?Math.round(e.offsetTop*window.devicePixelRatio):0);");
        }
        script.append("return r;})()");
        webView.evaluateJavascript(script.toString(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // The callback gets the result as JSON text, such as "[0,1181,2940]"; anything
                    // that is not an array throws here and keeps the previous positions.
                    JSONArray array = new JSONArray(value);
                    int[] positions = new int[array.length()];
                    for (int i = 0; i < positions.length; i++)
                        positions[i] = array.getInt(i);
                    // The array is swapped in whole, so the scroll listener never sees a
                    // half-filled one.
                    tabYPositions = positions;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the report page; the tabs follow the sections it holds, then the WebView shows it.
     */
    private class ReportRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new java.net.URL(urls[0]).openConnection();
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The body is decoded as UTF-8 whatever charset the response declares.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                in.close();
                return out.toString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String html) {
            // The download can outlive the fragment, so a detached fragment ignores the result.
            if (!isAdded())
                return;
            SpotDetailActivity activity = (SpotDetailActivity) getActivity();
            // After a failed fetch the spinner hides but webviewIsLoaded stays false, so only a
            // refresh broadcast starts a new load.
            if (html == null) {
                activity.hideSpinner();
                return;
            }
            // Tabs are set from the HTML before it is shown, in the order tides, pro-forecast,
            // marine-forecast, wind-archives, wind-stats.
            activity.setTabLayout(hasSection(html, "tides"), hasSection(html, "pro-forecast"), hasSection(html, "marine-forecast"),
                    hasSection(html, "wind-archives"), hasSection(html, "wind-stats"));
            // Using the report URL as the base lets relative links and resources in the page
            // resolve against it.
            webView.loadDataWithBaseURL(reportUrl, html, "text/html", "UTF-8", null);
        }

        private boolean hasSection(String html, String id) {
            // A literal text match: only id="..." with double quotes and no spaces counts as a
            // section.
            return html.contains("id=\"" + id + "\"");
        }
    }
}
