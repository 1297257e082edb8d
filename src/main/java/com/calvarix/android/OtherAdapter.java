/*
 * Lists saved maps as rows; tapping a row opens its map, and in delete mode every row but the
 * first shows a delete icon. When the user has an active profile, deletion goes to the server
 * through the braravio request manager and the row is removed only on a true reply. Otherwise the
 * container is deleted from the local containers content provider and the row is removed at once.
 * Every removal passes through the overridden remove, which tells the optional update listener.
 * Opening a map turns the container's options into map settings, hands them to the map fragment
 * through its static fields and swaps that fragment in through the hosting activity.
 */
package com.calvarix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.LocalContainer;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OtherObject;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.request.RequestManager;

import org.json.JSONObject;

import java.util.HashMap;

public class OtherAdapter extends ArrayAdapter<OtherObject> {


    private boolean isDeleteButtonVisible = false;
    private LayoutInflater mInflater;

    private int resource;
    private Context context;

    private IFragmentLoader fragmentLoader;

    private SpotAdapter.IUpdateListener listener;


    public OtherAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context must be a StartActivity; any other context throws ClassCastException here.
        this.fragmentLoader = (StartActivity) context;
    }


    public void setListener(SpotAdapter.IUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void remove(OtherObject object) {
        super.remove(object);
        if (listener != null) {
            listener.onChanged();
        }
    }

    private class ViewHolder {
        public TextView title;
        public ImageView rightIcon;
        public ImageView otherThumbnail;
        public ImageView rightArrowIcon;
        public ImageView deleteIcon;

        public Button button;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are recycled: the ViewHolder is built once per inflated view and kept in its tag.
        // Every bind below rewrites the icon visibilities, so a reused row always matches the
        // current mode.
        if (convertView == null) {
            convertView = mInflater.inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.otherThumbnail = (ImageView) convertView.findViewById(R.id.otherThumbnail);
            viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.deleteIcon);
            viewHolder.rightIcon = (ImageView) convertView.findViewById(R.id.right_icon);
            viewHolder.rightArrowIcon = (ImageView) convertView.findViewById(R.id.right_arrow_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final OtherObject item = getItem(position);

        viewHolder.title.setText(item.getTitle());
        viewHolder.otherThumbnail.setImageResource(item.getImgId());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap(item.getContainer().getOptions().getOptions());
            }
        });

        // Position 0 never gets the delete icon, even in delete mode.
        if (isDeleteButtonVisible && position != 0) {
            viewHolder.deleteIcon.setVisibility(View.VISIBLE);
            viewHolder.rightIcon.setVisibility(View.VISIBLE);
            viewHolder.rightArrowIcon.setVisibility(View.GONE);
            viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        /*
                    Remove Containers
                     */

                    int profileId = RequestManager.getInstance(context).getUser().getActiveProfileId();

                    // A non-zero active profile id sends the removal to the server. The row is
                    // removed only when the reply's obj is true, so a false reply leaves it
                    // listed.
                    if (profileId != 0) {
                        com.braravio.library.request.RequestManager.getInstance().removeContainerFromProfile(context, WFConfig.apiKey,
                                RequestManager.getInstance(context).getUser().getToken(), new Handler() {

                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        if ((Boolean) msg.obj)
                                            remove(item);
                                    }
                                }, item.getContainer().getContainerId());
                    } else {
                        // Without a profile, the container is deleted from the local provider by
                        // its id as a string, e.g. id 42 matches local_map_id = "42", and the row
                        // goes at once.
                        context.getContentResolver().delete(LocalContainer.Containers.CONTENT_URI, "local_map_id = ?", new String[] {item.getContainer().getContainerId() + ""});
                        remove(item);
                    }
                }
            });
        } else {
            viewHolder.deleteIcon.setVisibility(View.GONE);
            viewHolder.rightIcon.setVisibility(View.GONE);
            viewHolder.rightArrowIcon.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Opens a saved map at its camera with the layers its options name, as the map's saveMap
     * writes them (onsite reports of 3, 2 or 1 days are durations 0, 1 and 2).
     */
    private void openMap(HashMap<String, Object> options) {
        // A missing or non-JSON overlays entry becomes an empty object, so every has() check below
        // is false and reports is null.
        JSONObject overlays = options.get("overlays") instanceof JSONObject ? (JSONObject) options.get("overlays") : new JSONObject();
        JSONObject reports = overlays.optJSONObject("onsite-reports");
        int mode = "fx".equals(options.get("mapMode")) ? UniversalMapFragment.MODE_FORECAST : UniversalMapFragment.MODE_OBSERVATION;
        MapSettingsControl settings = new MapSettingsControl(String.valueOf(options.get("mapBackground")),
                3 - (reports != null ? reports.optInt("time_start_offset_minutes", 3 * 24 * 60) : 3 * 24 * 60) / (24 * 60), 0, 0, null);
        settings.setMode(mode);
        settings.setWeatherStation(overlays.has("markers"));
        settings.setOnsiteReports(reports != null);
        settings.setRadar(overlays.has("radar"));
        settings.setSst(overlays.has("sst"));
        // The legend shows only if the preference allows it (default true) and at least one of
        // stations, radar or SST is on, or the map is in forecast mode; onsite reports alone never
        // turn it on.
        settings.setLegend(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_top_legend", true)
                && (settings.isWeatherStation() || settings.isRadar() || settings.isSst() || mode == UniversalMapFragment.MODE_FORECAST));
        // lat, lon and zoom must be present as numbers; a missing key throws NullPointerException
        // when its value is read.
        UniversalMapFragment.sSavedMap = new SavedMap(((Number) options.get("lat")).doubleValue(), ((Number) options.get("lon")).doubleValue(),
                ((Number) options.get("zoom")).floatValue(), settings);
        // Both static fields are set before the fragment is created and swapped in.
        UniversalMapFragment.sLoadSavedMap = true;
        fragmentLoader.replaceFragment(UniversalMapFragment.instance(mode));
    }

    /**
     * The flag is read only in getView, so rows switch mode only when the list is next redrawn.
     */
    public void setDeleteButtonVisibility(boolean visibility) {
        isDeleteButtonVisible = visibility;
    }

}
