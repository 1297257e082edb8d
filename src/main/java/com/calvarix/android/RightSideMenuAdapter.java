/*
 * Backs the right side menu for one spot with a fixed list of five rows, built once in the
 * constructor, whose ids match their positions. Row 0 summarises the spot's latest conditions from
 * fields that setInfo fills. Rows 1 to 4 each start an activity for the spot: wind graph, forecast
 * table, nearby tides and metadata. setInfo must run before any of rows 1 to 4 is tapped, because
 * their clicks read mSpot. The list must also be redrawn after setInfo, because setInfo only
 * updates fields and does not notify the adapter.
 */
package com.calvarix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvarix.android.activity.MetadataActivity;
import com.calvarix.android.activity.ScrollingForecastTableViewActivity;
import com.calvarix.android.activity.ScrollingGraphViewActivity;
import com.calvarix.android.activity.TideListActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RightSideMenuAdapter extends BaseAdapter {

    /**
     * Intent extra keys under which the menu passes the spot and its name to the activities it
     * starts.
     */
    public static final String SPOT_KEY = "key_spot";
    public static final String SPOT_NAME_KEY = "key_spot_name";

    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<RightSideMenuItem> items;

    private String mTemperatureUnit;
    private String mPressureUnit;
    /**
     * Row 0's texts start empty, so that row renders blank until setInfo runs.
     */
    private String mDetailOther = "";
    private String mDetailConditions = "";
    private String mDetailGeneral;
    private String mTime = "";

    private SharedPreferences mPreferences;
    private Spot mSpot;
    private IFragmentLoader fragmentLoader;
    private IStartActivityListener startActivityListener;

    public RightSideMenuAdapter(Context context, IFragmentLoader fragmentLoader, IStartActivityListener startActivityListener) {
        this.context = context;
        this.fragmentLoader = fragmentLoader;
        this.startActivityListener = startActivityListener;
        this.items = new ArrayList<RightSideMenuItem>();

        // Runs before mInflater and mPreferences are set; it only needs context for string
        // resources.
        initItems();

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Rounds half up through float: 17.6 gives 18, 2.5 gives 3 and -2.5 gives -2.
     */
    private static int doubleToInt(double value){
        return Math.round((float) value);
    }

    /**
     * Row ids equal list positions; getItemId returns them and the click switch relies on them.
     * Row 0's texts are copied here while they are still empty, so getView reads the fields
     * directly for that row instead.
     */
    private void initItems() {
        RightSideMenuItem item = new RightSideMenuItem();
        item.setId(0)
                .setIconId(R.drawable.map_arrow)
                .setTitle(mDetailOther)
                .setDescription(mDetailConditions)
                .setBottomTxt(mTime);

        items.add(item);

        item = new RightSideMenuItem();
        item.setId(1)
                .setIconId(R.drawable.container_wind)
                .setTitle(context.getResources().getString(R.string.wind_graph))
                .setDescription("")
                .setBottomTxt("");

        items.add(item);

        item = new RightSideMenuItem();
        item.setId(2)
                .setIconId(R.drawable.container_fx)
                .setTitle(context.getResources().getString(R.string.forecast_table))
                .setDescription("")
                .setBottomTxt("");

        items.add(item);

        item = new RightSideMenuItem();
        item.setId(3)
                .setIconId(R.drawable.container_tides)
                .setTitle(context.getResources().getString(R.string.nearby_tide_spots))
                .setDescription("")
                .setBottomTxt("");

        items.add(item);


        item = new RightSideMenuItem();
        item.setId(4)
                .setIconId(R.drawable.container_metadata)
                .setTitle(context.getResources().getString(R.string.metadata))
                .setDescription("")
                .setBottomTxt("");

        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    public class ViewHolder {
        public TypefacedTextView title;
        public TypefacedTextView description;
        public TypefacedTextView bottomText;
        public ImageView leftIcon;
        public ImageView rightIcon;
        public View view;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RightSideMenuItem item = (RightSideMenuItem) getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_right_side_menu, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TypefacedTextView) convertView.findViewById(R.id.title);
            viewHolder.description = (TypefacedTextView) convertView.findViewById(R.id.description);
            viewHolder.bottomText = (TypefacedTextView) convertView.findViewById(R.id.bottomTxt);
            viewHolder.leftIcon = (ImageView) convertView.findViewById(R.id.leftIcon);
            viewHolder.rightIcon = (ImageView) convertView.findViewById(R.id.rightIcon);

            viewHolder.view = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.title.setText(item.getTitle());
        viewHolder.description.setText(item.getDescription());
        viewHolder.bottomText.setText(item.getBottomTxt());
        // Sets the item's default icon on every bind; row 0 may replace it below.
        viewHolder.leftIcon.setImageDrawable(context.getResources().getDrawable(item.getIconId()));
        // Reset on every bind, because a recycled view may still carry row 0's dark gray
        // background.
        convertView.setBackgroundResource(R.drawable.btn_slide_menu);

        // The summary row reads the live texts that setInfo last built and re-shows description
        // and bottom text, which a recycled view from rows 1 to 4 may have hidden.
        if (item.getId() == 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));
            viewHolder.title.setText(mDetailOther);
            viewHolder.description.setText(mDetailConditions);
            viewHolder.bottomText.setText(mTime);
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.bottomText.setVisibility(View.VISIBLE);
            MarkerDrawable md = new MarkerDrawable();

            BitmapDrawable result = md.getDrawableForList(context, mSpot);

            // If a marker drawable comes back, the icon is resized to the bitmap's pixel size. The
            // cast assumes the icon sits in a RelativeLayout. With no drawable, the icon keeps the
            // resource set above.
            if (result != null) {
                viewHolder.leftIcon.setImageDrawable(result);
                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) viewHolder.leftIcon.getLayoutParams();
                llp.width = result.getBitmap().getWidth();
                llp.height = result.getBitmap().getHeight();
                viewHolder.leftIcon.setLayoutParams(llp);
            }

            viewHolder.rightIcon.setVisibility(View.GONE);
        } else {
            // Rows 1 to 4 show the right arrow, which row 0 hides.
            viewHolder.rightIcon.setVisibility(View.VISIBLE);
            viewHolder.title.setText(item.getTitle());

            // Rows 1 to 4 all have empty descriptions, so this always hides the description,
            // including on a view recycled from row 0.
            if (TextUtils.isEmpty(item.getDescription()))
                viewHolder.description.setVisibility(View.GONE);

            // The bottom text never shows on rows 1 to 4.
            viewHolder.bottomText.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row 0 falls to default, so tapping the summary does nothing.
                switch (item.getId()) {
                    case 1:
                        Intent scrollingGraphIntent = new Intent(context, ScrollingGraphViewActivity.class);
                        // The graph and table activities get the spot id under "_id", plus the
                        // name and the spot object itself.
                        scrollingGraphIntent.putExtra("_id", mSpot.getSpotId());
                        scrollingGraphIntent.putExtra(RightSideMenuAdapter.SPOT_NAME_KEY, mSpot.getName());
                        scrollingGraphIntent.putExtra(RightSideMenuAdapter.SPOT_KEY, mSpot);
                        context.startActivity(scrollingGraphIntent);
                        break;
                    case 2:
                        Intent scrollingTableIntent = new Intent(context, ScrollingForecastTableViewActivity.class);
                        scrollingTableIntent.putExtra("_id", mSpot.getSpotId());
                        scrollingTableIntent.putExtra(RightSideMenuAdapter.SPOT_NAME_KEY, mSpot.getName());
                        scrollingTableIntent.putExtra(RightSideMenuAdapter.SPOT_KEY, mSpot);
                        context.startActivity(scrollingTableIntent);
                        break;
                    case 3:
                        Intent tidesListIntent = new Intent(context, TideListActivity.class);
                        // The tides list gets only the position and the name, not the spot object.
                        tidesListIntent.putExtra("spotLat", mSpot.getLatitude());
                        tidesListIntent.putExtra("spotLon",mSpot.getLongitude());
                        tidesListIntent.putExtra(RightSideMenuAdapter.SPOT_NAME_KEY,mSpot.getName());
                        context.startActivity(tidesListIntent);
                        break;
                    case 4:
                        Intent metadataIntent = new Intent(context, MetadataActivity.class);
                        // The metadata screen gets the name and the spot's source message.
                        metadataIntent.putExtra(RightSideMenuAdapter.SPOT_NAME_KEY, mSpot.getName());
                        metadataIntent.putExtra("spotSourceMessage", mSpot.getSourceMessage());
                        context.startActivity(metadataIntent);
                        break;

                    default:
                        break;
                }
            }
        });

        
        return convertView;
    }


    /**
     * Stores the spot and rebuilds the three texts row 0 shows: conditions, age of the reading and
     * wind. Each part is built in its own try block, so a failure in one leaves the others set.
     * Conditions are cleared first, so a failure midway keeps whatever was appended so far. The
     * age keeps its previous value on failure.
     */
    public void setInfo(Spot spot) {

        mSpot = spot;

        // Defaults to C and is uppercased below, so a stored "f" shows as °F.
        mTemperatureUnit = mPreferences.getString("temperature_unit", "C");
        // Pressure is always labelled mbar, whatever the preferences hold.
        mPressureUnit = "mbar";

        String windUnit = mPreferences.getString("wind_speed_unit", "kph");
        windUnit = windUnit.replace("kph", "km/h");

        mDetailConditions = "";

        try {

            // A reading that rounds to 0 is left out, so 0.3 degrees shows nothing. For example,
            // air 17.6, water 0.2 and pressure 1013.4 give "Air: 18 °C   Pressure: 1013mbar".
            if ( doubleToInt(mSpot.getAirTemp()) != 0) {
                mDetailConditions = mDetailConditions + "Air: " + doubleToInt(mSpot.getAirTemp()) + " °" +
                        mTemperatureUnit.toUpperCase() + "   ";
            }
            if ( doubleToInt(mSpot.getWaterTemp()) != 0) {
                mDetailConditions += "Water: " + doubleToInt(mSpot.getWaterTemp()) + " °"
                        + mTemperatureUnit.toUpperCase() + "   ";
            }
            if ( doubleToInt(mSpot.getPressure()) != 0 ) {
                mDetailConditions += "Pressure: " + doubleToInt(mSpot.getPressure()) + mPressureUnit;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {


            // Age of the reading from now. 5,400,000 ms gives hours 1 and minutes 90 - 60 = 30, so
            // "1 h 30 min ago". 1,800,000 ms has 0 whole hours and gives "30 min ago".
            long timeSpan = System.currentTimeMillis() - mSpot.getTimestamp().getTime() ;

            long hours = TimeUnit.MILLISECONDS.toHours(timeSpan);
            if (hours > 0) {
                long minutes = TimeUnit.MILLISECONDS.toMinutes(timeSpan) - 60 * hours;
                mTime =
                        String.format(
                                "%d h %d min ago",
                                hours,
                                minutes
                        );
            } else {
                mTime =
                        String.format(
                                "%d min ago",
                                TimeUnit.MILLISECONDS.toMinutes(timeSpan)
                        );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Set first, so this text stays if reading the wind fields throws.
        mDetailOther = "Not Available";

        try {
            // Example: a description "NW" with 315 degrees gives "NW (315°)".
            mDetailOther = mSpot.getWindDesc() + " (" + mSpot.getWindDirectionDeg() + "°)";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
