/*
 * Adapts a RecyclerView list of favorite weather stations, saved forecasts and extra rows (ads, an
 * upgrade notice, an "add favorites" prompt) into rows whose view type comes from each item's own
 * list-item type, with forecasts fixed at -2. Adapter positions are laid out as the station list
 * first, then forecasts, then extras, and every index calculation in the class relies on that
 * order. Binding a station row chooses a colored wind arrow and speed label by status, provider
 * and station type, loads a graph thumbnail from a URL built here, and shows upgrade prompts. A
 * shared delete-mode flag switches rows into an edit layout with a drag handle and a delete icon.
 * Drag moves reorder the station list, renumber the favorite sort order and save it to preferences
 * before sending it to the server.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.braravio.library.data.Container;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.fragment.StartDragListener;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.support.ItemMoveCallback;
import com.calvarix.android.widgets.TypefacedButton;
import com.calvarix.android.widgets.TypefacedTextView;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotRecyclerViewAdapter extends RecyclerView.Adapter<SpotRecyclerViewAdapter.SpotViewRecyclerHolder> implements ItemMoveCallback.ItemTouchHelperContract{

    private List<SpotListItem> mSpots;
	private List<SpotListItem> mExtras;
	private List<Container> mForecasts;
    private final StartDragListener mStartDragListener;

    private SpotAdapter.IUpdateListener listener;

    /**
     * Query-string values for the thumbnail graph request built in getThumbnailUrl; they are sent
     * as the literal strings shown.
     */
    private static String COLOR_BG = "0xfffff";
	private static String COLOR_AXES = "0x00c1c1c1";
	private static String COLOR_AXES_BLACK = "0x000000";
	private static String HIDE_ARROWS = "true";
	private static String SCALE_THUMBNAIL = "0.200000";

	private static float GRAPH_WIDTH = 860;
	private static float GRAPH_HEIGHT = 700;
	private static float GRAPH_WIDTH_LANDSC = 1200;

    /**
     * Edit mode shared by every row: when true, binding shows drag handles and delete icons
     * instead of thumbnails and arrows. It only takes effect on rows bound after
     * setDeleteButtonVisibility changes it.
     */
    private boolean isDeleteButtonVisible = false;

    private SpotViewHolder holder;
	/**
	 * Ad containers built by loadAd, keyed by slot; only key 0 is ever written, so each loadAd
	 * call replaces the previous entry.
	 */
	private Map<Integer, LinearLayout> ads = new HashMap<Integer, LinearLayout>();

    private Activity activity;
    private SharedPreferences mPreferences;
    private LayoutInflater inflater;
    private int viewResource;
    private View.OnClickListener itemClickListener;

    /**
     * Keeps the caller's list objects rather than copies, so removeAt, removeForecastAt and
     * onRowMoved change the same lists the caller holds. layoutId is the default row layout used
     * for station rows and any view type without a dedicated layout.
     */
    public SpotRecyclerViewAdapter(Activity ctx, int layoutId, List<SpotListItem> spots, List<Container> forecasts, List<SpotListItem> extras, StartDragListener mStartDragListener, View.OnClickListener onClick) {
        inflater = LayoutInflater.from(ctx);
        activity = ctx;
        viewResource = layoutId;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        mSpots = spots;
        this.mStartDragListener = mStartDragListener;
        mForecasts = forecasts;
        mExtras = extras;
        itemClickListener = onClick;
    }

    /**
     * The position is both the adapter position and the index into mSpots, which only holds
     * because stations come first. The range-changed call rebinds the rows below so their stored
     * tags and click handlers pick up their new positions.
     */
    public void removeAt(int position) {
        mSpots.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mSpots.size());
    }

    /**
     * Converts the adapter position into a forecast index by subtracting the station count: with 3
     * stations, adapter position 4 removes mForecasts.get(1).
     */
    public void removeForecastAt(int position) {
        mForecasts.remove(position - mSpots.size());
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mForecasts.size());
    }

    /**
     * Total rows are the three lists end to end, for example 3 stations + 2 forecasts + 1 extra =
     * 6 rows.
     */
    @Override
    public int getItemCount() {
        return mSpots.size() + mForecasts.size() + mExtras.size();
    }

    /**
     * With 3 stations, 2 forecasts and 1 extra, positions 0–2 return each station's own type, 3–4
     * return -2, and 5 returns the extra's type. A null entry in any list yields -1, which
     * onBindViewHolder leaves unbound.
     */
    @Override
    public int getItemViewType(int position) {
        SpotListItem item;
        if(position < mSpots.size()) {
            item = mSpots.get(position);
            if (item != null)
                return item.getListItemType();
            else
                return -1;
        } else if(position < mSpots.size() + mForecasts.size()) {
            // Forecasts carry no type of their own, so every non-null forecast maps to the fixed
            // -2 type.
            Container forecast = mForecasts.get(position - mSpots.size());
            if(forecast != null)
                return -2; // forecast row
            else
                return -1;
        }
        // Anything past stations and forecasts indexes into mExtras; the offset subtracts both
        // earlier lists.
        item = mExtras.get(position - (mSpots.size() + mForecasts.size()));
        if (item != null)
            return item.getListItemType();
        else
            return -1;
    }

    /**
     * Types 4 (ad), 2 (upgrade message), 6 (add favorites) and -2 (forecast) get dedicated
     * layouts; every other type, including stations (0) and null entries (-1), falls back to the
     * layout passed to the constructor. Views are inflated with no parent, so the holder finds
     * only the ids present in the chosen layout and the rest stay null.
     */
    @Override
    public SpotViewRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SpotViewRecyclerHolder vh;
        if(viewType == 4) { // ad
            View view = inflater.inflate(R.layout.list_item_ad_view, null);
            final WebView mAdsView = view.findViewById(R.id.AdWebView);
            // The ad WebView stays invisible until its page has finished loading, and link clicks
            // inside it are sent out through handleUri instead of navigating in place.
            mAdsView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mAdsView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return SpotRecyclerViewAdapter.this.handleUri(Uri.parse(url));
                }
            });

            mAdsView.invalidate();
            // Hidden here and revealed by onPageFinished, so a blank or half-drawn banner is not
            // shown while the HTML loads.
            mAdsView.setVisibility(View.INVISIBLE);
            mAdsView.getSettings().setJavaScriptEnabled(true);
            Integer mAdWidth = 320;
            Integer mAdHeight = 45;
            // Masking with 0x00ffffff drops the alpha byte so the color fits "#%06x"; for example
            // 0xff1a2b3c becomes "#1a2b3c", which is passed into the ad HTML as its background.
            int color = ContextCompat.getColor(activity, R.color.ListViewCellBackgroundColor) & 0x00ffffff;
            String mHexColor = String.format("#%06x", color);
            String mAdString = Util.adManagerString(Util.bannerAdPa(activity, true), mAdWidth, mAdHeight, mHexColor);
            // The banner markup is loaded as inline HTML with the ads base URL as origin, so
            // relative references in it resolve against that URL.
            mAdsView.loadDataWithBaseURL(activity.getString(R.string.ads_base_url), mAdString, "text/html", "UTF-8", null);

            vh = new SpotViewRecyclerHolder(view);
        } else if(viewType == 2) { // upgrade message
            View view = inflater.inflate(R.layout.list_item_add_station_message, null);

            vh = new SpotViewRecyclerHolder(view);
        } else if(viewType == 6) { // add favorites
            View view = inflater.inflate(R.layout.list_item_add_favorites, null);

            vh = new SpotViewRecyclerHolder(view);
        } else if(viewType == -2) { // forecast
            View view = inflater.inflate(R.layout.spot_list_item_forecast, null);
            vh = new SpotViewRecyclerHolder(view);
        } else {
            // Station rows and null (-1) rows share this layout.
            View view = inflater.inflate(viewResource, null);

            vh = new SpotViewRecyclerHolder(view);
        }

        return vh;
    }

    /**
     * Dispatches on the row's region and type: forecasts first, then station/extra items by
     * list-item type (4 ad, 6 add favorites, 2 upgrade message, 0 station). Every branch resets
     * visibility and listeners explicitly because recycled holders keep whatever the previous row
     * set.
     */
    @Override
    public void onBindViewHolder(final SpotViewRecyclerHolder holder, int position) {
        final Spot spot;
        // A null entry (type -1) keeps its empty default row.
        if (getItemViewType(position) == -1)
            return;

        // Forecast rows occupy the middle block of positions, between the stations and the extras.
        if(position >= mSpots.size() && position < mSpots.size() + mForecasts.size()) {
            final Container mForecast = mForecasts.get(position - mSpots.size());
            holder.forecastName.setText(mForecast.getContainerName());
            final Context context = activity;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail screen receives the forecast id read from the container's option
                    // map under "forecastId"; the cast expects an Integer there.
                    HashMap<String, Object> params = mForecast.getOptions().getOptions();
                    Intent intent = new Intent(context, DailyBriefingsDetailViewActivity.class);
                    intent.putExtra("forecastID", (Integer) params.get("forecastId"));
                    intent.putExtra("forecastName", mForecast.getContainerName());
                    context.startActivity(intent);
                }
            });
            // In edit mode the forecast row swaps its thumbnail and arrow for a delete icon;
            // otherwise the else branch restores the normal layout for a recycled holder.
            if(isDeleteButtonVisible) {
                holder.rightIcon.setVisibility(View.INVISIBLE);
                // Pressing the handle starts a drag through the listener supplied by the owning
                // fragment; returning false lets the touch continue to other handlers.
                holder.rightIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mStartDragListener.requestDrag(holder);
                        }
                        return false;
                    }
                });
                holder.rightArrowIcon.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.forecastWrapper.setVisibility(View.GONE);
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletion only proceeds when a signed-in user is available, because the
                        // removal request needs the user's token.
                        if(RequestManager.getInstance(context) != null && RequestManager.getInstance(context).getUser() != null) {
                            com.braravio.library.request.RequestManager.getInstance().removeContainerFromProfile(context, WFConfig.apiKey, RequestManager.getInstance(context).getUser().getToken(), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    boolean success = (boolean) msg.obj;
                                }
                            }, mForecast.getContainerId());
                            // The row is removed locally right after the request is sent, without
                            // waiting for the handler's reply; getAdapterPosition is read at click
                            // time so it reflects any earlier removals.
                            removeForecastAt(holder.getAdapterPosition());
                        }
                    }
                });
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
                holder.forecastWrapper.setVisibility(View.VISIBLE);
                holder.rightIcon.setVisibility(View.GONE);
                holder.rightArrowIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // Non-forecast rows come either from the station block or, past the forecasts, from
            // the extras block.
            SpotListItem listItem;
            if(position < mSpots.size())
                listItem = mSpots.get(position);
            else
                listItem = mExtras.get(position - (mSpots.size() + mForecasts.size()));
            // Ad rows reuse the same banner HTML as onCreateViewHolder, reloaded on each bind and
            // hidden first.
            if (listItem.getListItemType() == 4) { // ad
                holder.adView.setVisibility(View.INVISIBLE);
                Integer mAdWidth = 320;
                Integer mAdHeight = 45;
                int color = ContextCompat.getColor(activity, R.color.ListViewCellBackgroundColor) & 0x00ffffff;
                String mHexColor = String.format("#%06x", color);
                String mAdString = Util.adManagerString(Util.bannerAdPa(activity, true), mAdWidth, mAdHeight, mHexColor);
                holder.adView.loadDataWithBaseURL(activity.getString(R.string.ads_base_url), mAdString, "text/html", "UTF-8", null);
            } else if (listItem.getListItemType() == 6) { // add favorites
                // The "no favorites" text is shown only when this prompt is the first row, meaning
                // the station list contributes no rows before it.
                if(position > 0) { // Only show the message that there are no spots if we are at position 0 which is always the first position
                    holder.emptyMessage.setVisibility(View.GONE);
                } else {
                    holder.emptyMessage.setVisibility(View.VISIBLE);
                }

                GradientDrawable shape = new GradientDrawable();
                shape.setColor(activity.getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonColor));
                shape.setCornerRadius(30);
                holder.addFavorites.setBackground(shape);
                holder.addText.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonTextColor));

                // The cast requires the hosting activity to be a StartActivity; it is used to swap
                // in the station search screen without a back-stack entry.
                final IFragmentLoader fragmentLoader = (StartActivity) activity;

                holder.addFavorites.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        fragmentLoader.replaceFragmentNoBackstack(new WindListSearchFragment());
                    }
                });
            } else if (listItem.getListItemType() == 2) { // upgrade message
                final Context context = activity;

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent helpIntent = new Intent(Intent.ACTION_VIEW);
                        helpIntent.setData(Uri.parse("https://help.braravio.com/hc/en-us/articles/207913328?mobile_site=true"));
                        context.startActivity(helpIntent);
                    }
                });
            } else if (listItem.getListItemType() == 0) { // station
                // Unit preferences default to kilometers and Celsius; only the temperature unit is
                // used below, for the info text.
                String mDistanceType = mPreferences.getString("distance_unit", "km");
                String mTemperatureType = mPreferences.getString("temperature_unit", "C");
                // Station rows are read straight from mSpots by position and cast to Spot, so a
                // type-0 item is expected to sit in the station block.
                spot = (Spot) mSpots.get(position);

                final Context context = activity;

                // Upgrade button, upgrade wrapper and spinner start hidden on every bind; the
                // upgrade branch below turns the button and wrapper back on only when the station
                // offers an upgrade.
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(activity.getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonColor));
                shape.setCornerRadius(30);
                holder.upgradeButton.setBackground(shape);
                holder.upgradeButton.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonTextColor));
                holder.upgradeButton.setVisibility(View.GONE);
                holder.upgradeAvailableWrapper.setVisibility(View.GONE);
                holder.wheel.setVisibility(View.GONE);

                holder.upgradeButton.setText(activity.getString(R.string.upgrade_station));

                // Skipped entirely when the layout lacks these views, leaving the row's edit-mode
                // state untouched.
                if (holder.thumb != null && holder.rightIcon != null && holder.deleteIcon != null) {
                    if (!isDeleteButtonVisible) {
                        holder.thumb.setImageResource(R.drawable.placeholder);
                        holder.thumb.setVisibility(View.VISIBLE);
                        holder.deleteIcon.setVisibility(View.GONE);
                        holder.rightIcon.setVisibility(View.GONE);
                        holder.rightArrowIcon.setVisibility(View.VISIBLE);
                        holder.graphWrapper.setVisibility(View.VISIBLE);
                        // Stations of type 101 are requested with the fav_spot_id parameter, all
                        // others with spot_id; a null URL from getThumbnailUrl leaves the
                        // placeholder set just above.
                        String url = getThumbnailUrl(activity, spot.getSpotId(), spot.getType() == 101);
                        ImageLoader.getInstance().displayImage(url, holder.thumb, CalvaRixApplication.getInstance().getGraphImageOptions());
                        holder.thumb.setOnClickListener(null);
                    } else {
                        holder.rightIcon.setVisibility(View.VISIBLE);
                        // Same drag-handle behavior as forecast rows: a press starts the drag and
                        // the touch is not consumed.
                        holder.rightIcon.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    mStartDragListener.requestDrag(holder);
                                }
                                return false;
                            }
                        });
                        holder.rightArrowIcon.setVisibility(View.GONE);
                        holder.thumb.setVisibility(View.GONE);
                        holder.deleteIcon.setVisibility(View.VISIBLE);
                        holder.graphWrapper.setVisibility(View.GONE);
                        holder.upgradeAvailableWrapper.setVisibility(View.GONE);
                        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The server removal is fired with no callback and the row is
                                // removed locally at once.
                                RequestManager.getInstance(activity).removeSpotFromProfile(spot, null);
                                removeAt(holder.getAdapterPosition());
                            }
                        });
                    }
                }

                holder.name.setText(spot.getName());
                String time = "";

                // -1 means "not set": a speed of -1 prints as an empty label, and color and icon
                // stay -1 unless a case below assigns them.
                int color = -1;
                long speed = -1;
                int icon = -1;
                // only direction arrows are rotated, "null" icons are drawn as they are
                boolean rotateIcon = false;

                // Upgradable stations outside edit mode replace the graph with an upgrade panel
                // whose arrow is the green arrow rotated a fixed 190 degrees rather than the real
                // wind direction.
                if (spot.isUpgradeAvailable() && !isDeleteButtonVisible) {
                    holder.graphWrapper.setVisibility(View.GONE);
                    holder.upgradeAvailableWrapper.setVisibility(View.VISIBLE);
                    holder.upgradeAvailableWrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Intent upgradePlusStation = new Intent(context, SignUpActivity.class);
                            context.startActivity(upgradePlusStation);
                        }
                    });
                    holder.upgradeButton.setVisibility(View.VISIBLE);
                    holder.upgradeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Intent upgradePlusStation = new Intent(context, SignUpActivity.class);
                            context.startActivity(upgradePlusStation);
                        }
                    });
                    holder.thumb.setVisibility(View.GONE);
                    holder.arrowLayout.setVisibility(View.INVISIBLE);
                    holder.distance.setVisibility(View.VISIBLE);
                    BitmapDrawable myDrawable = Util.rotateBitmap((BitmapFactory.decodeResource(activity.getResources(), R.drawable.green_arrow)), 190);
                    holder.upgradeArrow.setImageDrawable(myDrawable);

                    int upgradePlusStationTypeSize = activity.getResources().getDimensionPixelSize(R.dimen.station_upgrade_type);
                    int upgradePlusStationTypeSubtitleSize = activity.getResources().getDimensionPixelSize(R.dimen.station_upgrade_type_subtitle);

                    // Providers 1 and 1370 get the pro message and pro background; every other
                    // provider gets the plus message.
                    if(spot.getProvider() == 1 || spot.getProvider() == 1370) {
                        holder.infos.setText(R.string.pro_gold);
                        SpannableString upgradeMessage = new SpannableString(activity.getString(R.string.upgrade_station_pro_station));
                        // The span ranges are fixed character offsets: the first 3 characters use
                        // the larger size and characters 3–10 the subtitle size, so the localized
                        // string must be at least 10 characters or setSpan throws
                        // IndexOutOfBoundsException.
                        upgradeMessage.setSpan(new AbsoluteSizeSpan(upgradePlusStationTypeSize), 0, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        upgradeMessage.setSpan(new AbsoluteSizeSpan(upgradePlusStationTypeSubtitleSize), 3, 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        upgradeMessage.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, upgradeMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.upgradeMessageLabel.setText(upgradeMessage);
                        holder.upgradeArrowView.setBackgroundResource(R.drawable.right_rounded_rectangle_pro);
                    } else { // Default weather station message
                        holder.infos.setText(R.string.plus_pro_gold);
                        SpannableString upgradeMessage = new SpannableString(activity.getString(R.string.upgrade_station_plus_station));
                        // Same layout as the pro message but split at 4 and 11, so this string
                        // must be at least 11 characters long.
                        upgradeMessage.setSpan(new AbsoluteSizeSpan(upgradePlusStationTypeSize), 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        upgradeMessage.setSpan(new AbsoluteSizeSpan(upgradePlusStationTypeSubtitleSize), 4, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        upgradeMessage.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, upgradeMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.upgradeMessageLabel.setText(upgradeMessage);
                        holder.upgradeArrowView.setBackgroundResource(R.drawable.right_rounded_rectangle);
                    }

                    // Recorded so the later arrow step still has an icon if no provider or type
                    // case below assigns one.
                    icon = R.drawable.green_arrow;
                } else if (!isDeleteButtonVisible) {
                    holder.graphWrapper.setVisibility(View.VISIBLE);
                    holder.upgradeButton.setVisibility(View.GONE);
                    holder.upgradeAvailableWrapper.setVisibility(View.GONE);
                    holder.thumb.setVisibility(View.VISIBLE);
                    holder.arrowLayout.setVisibility(View.VISIBLE);
                    holder.distance.setVisibility(View.VISIBLE);
                }

                // Status 4 marks a down station: the down icon replaces any arrow and the time and
                // local-time fields are cleared so recycled values do not remain.
                if (spot.getStatusID() == 4) { // station is down
                    icon = R.drawable.down;
                    holder.infos.setVisibility(View.GONE);
                    if (holder.altText != null)
                        holder.altText.setText(R.string.StationIsDown);
                    holder.time.setText(time);
                    holder.distance.setText("");
                } else {
                    holder.infos.setVisibility(View.VISIBLE);
                    if (holder.altText != null) {
                        if (spot.isUpgradeAvailable()) {
                            holder.altText.setText(R.string.AccessRequiresUpgrade);
                        } else {
                            holder.altText.setText("");
                        }
                    }
                    // Any exception here is swallowed, for example when the layout has no arrow
                    // text view and the field is null.
                    try {
                        holder.arrowText.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                    if (!spot.isUpgradeAvailable()) {
                        holder.infos.setText(spot.generateInfoText(mTemperatureType));
                    }

                    // The age label is only set when either timestamp exists; otherwise the
                    // previous row's text can remain on a recycled holder.
                    if (holder.time != null && (spot.getTimestamp() != null || !Objects.isNull(spot.getLastWindObTimestamp()))) {
                        time = spot.getAge();
                        holder.time.setText(time);
                    }
                    // Reuses the distance view to show the station's local time as a 12-hour clock
                    // string.
                    holder.distance.setText(getLocalTimeString(spot));

                    // set the arrow icon for different providers
                    if (spot.getStatusID() == 7) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt()))
                            icon = R.drawable.gray_null;
                        else {
                            icon = R.drawable.gray_arrow;
                            rotateIcon = true;
                        }

                        // The cases are checked in order, so status 7 wins over provider, and
                        // provider wins over station type. A wind speed of exactly 999.99 is
                        // treated as "no reading": speed and color go back to -1, so the label is
                        // blank.
                        if(Double.compare(spot.getWindSpeedAvg(), 999.99) == 0) {
                            speed = -1;
                            color = -1;
                        } else {
                            speed = Math.round(spot.getWindSpeedAvg());
                            color = activity.getResources().getColor(R.color.spot_gray);
                        }
                    } else if (spot.getProvider() == 1) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt()))
                        	icon = R.drawable.yellow_null;
                        else {
                        	icon = R.drawable.yellow_arrow;
                        	rotateIcon = true;
                        }
                        
                        // Example: an average of 12.6 rounds to 13 and is shown in the provider's
                        // color; 999.99 blanks the label.
                        if (spot.getWindSpeedAvg() == 999.99) {
                            speed = -1;
                            color = -1;
                        } else {
							speed = Math.round(spot.getWindSpeedAvg());
							color = activity.getResources().getColor(R.color.spot_yellow);
                        }
                    } else if (spot.getProvider() == 1047) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null"))
                            icon = R.drawable.green_null;
                        else {
                            icon = R.drawable.green_arrow;
                            rotateIcon = true;
                        }

                        if (spot.getWindSpeedAvg() == 999.99) {
                            speed = -1;
                            color = -1;
                        } else {
							speed = Math.round(spot.getWindSpeedAvg());
							color = activity.getResources().getColor(R.color.spot_green);
                        }
                    } else if (spot.getProvider() == 1370) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null"))
                        	icon = R.drawable.dot_aib;
                        else {
                            icon = R.drawable.arrow_aib;
                            rotateIcon = true;
                        }
                        
                        if (spot.getWindSpeedAvg() == 999.99) {
                            speed = -1;
                            color = -1;
                        } else {
							speed = Math.round(spot.getWindSpeedAvg());
							color = activity.getResources().getColor(R.color.spot_orange);
                        }
                    } else if (spot.getType() == 1) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt())) 
                        	icon = R.drawable.white_null;
                        else {
                        	icon = R.drawable.white_arrow;
                        	rotateIcon = true;
                        }

                        if (spot.getWindSpeedAvg() == 999.99) {
                            speed = -1;
                            color = -1;
                        } else {
							speed = Math.round(spot.getWindSpeedAvg());
							color = activity.getResources().getColor(R.color.spot_white_windlist);
                        }
                    } else if (spot.getType() == 100 || spot.getType() == 101) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null"))
                            icon = R.drawable.blue_null;
                        else {
                            icon = R.drawable.blue_arrow_nowcast;
                            rotateIcon = true;
                        }

                        // For types 100 and 101 the color is set to blue even when there is no
                        // reading, and the alternate text is overwritten with the "experimental"
                        // label in that color.
                        if (spot.getWindSpeedAvg() == 999.99) {
                            speed = -1;
                        } else {
							speed = Math.round(spot.getWindSpeedAvg());
                        }
                        color = activity.getResources().getColor(R.color.spot_blue);

                        holder.altText.setText(R.string.experimental);
                        holder.altText.setTextColor(color);
                    }
                }

                // Direction arrows are rotated by the station's wind direction in degrees; "null"
                // dot icons are decoded unrotated. The decode uses whatever icon id the cases
                // above left in place.
                BitmapDrawable myDrawable = null;
                if(rotateIcon) {
                    myDrawable = Util.rotateBitmap((BitmapFactory.decodeResource(activity.getResources(), icon)), spot.getWindDirectionDeg());
                } else {
                    myDrawable = new BitmapDrawable(BitmapFactory.decodeResource(activity.getResources(), icon));
                }
                // Upgradable stations put the icon in the upgrade panel and leave the regular
                // arrow and speed label as they were.
                if(spot.isUpgradeAvailable()){
                    holder.upgradeArrow.setImageDrawable(myDrawable);
                } else {
                    holder.arrow.setImageDrawable(myDrawable);
                    holder.arrowText.setTextColor(color);
                    // Concatenating the long gives "-1" for the unset value, which is turned into
                    // an empty label; any other value, e.g. 13, is shown as "13".
                    String speedTxt = "" + speed;
                    if(!speedTxt.equals("-1"))
                        holder.arrowText.setText(speedTxt);
                    else
                        holder.arrowText.setText("");
                }

                // The position tag lets the single shared click listener from the constructor find
                // which row was tapped.
                holder.itemView.setTag(holder.getAdapterPosition());
                holder.itemView.setOnClickListener(itemClickListener);
            }
        }
    }

    /**
     * Turns a "<date> HH:MM:SS" local-time string into a 12-hour clock: "13:05:00" gives "1:05
     * pm", "12:15:00" gives "12:15 pm", "00:30:00" gives "12:30 am". Anything not shaped as two
     * space-separated parts with a three-part time yields "".
     */
    private String getLocalTimeString(Spot spot) {
        String ret = "";
        if (spot.getCurrentLocalTime() != null && !spot.getCurrentLocalTime().isEmpty()) {
            // Only the time part is used; the date part is ignored.
            String strTime[] = spot.getCurrentLocalTime().split(" ");
            if (strTime.length == 2) {
                String strHours[] = strTime[1].split(":");
                if (strHours.length == 3) {
                    String hour = strHours[0];
                    String min = strHours[1];
                    Integer intHour = Integer.parseInt(hour);
                    // Hours 12–23 are pm, with 13–23 reduced by 12; every other value goes to the
                    // am branch, where only 0 becomes 12.
                    if (intHour >= 12 && intHour < 24) {
                        if (intHour > 12) {
                            intHour -= 12;
                        }
                        ret = String.format("%s:%s pm", intHour, min);
                    } else {
                        // Minutes are kept as the original text, so a leading zero such as "05"
                        // survives; a non-numeric hour makes parseInt throw NumberFormatException.
                        if (intHour == 0) {
                            intHour = 12;
                        }
                        ret = String.format("%s:%s am", intHour, min);
                    }
                }
            }
        }
        return ret;
    }


    /**
     * Builds a stand-alone ad container: a vertical, full-width layout in the list background
     * color, holding a banner WebView only when consent allows, followed by a spacer and a
     * separator line.
     */
    public View loadAd() {
        ConsentInformation c = UserMessagingPlatform.getConsentInformation(activity);
        LinearLayout ad = new LinearLayout(activity);
        ad.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        ad.setBackgroundColor(activity.getResources().getColor(R.color.ListViewCellBackgroundColor));
        ad.setOrientation(LinearLayout.VERTICAL);
        ad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Without a NOT_REQUIRED or OBTAINED consent status no WebView is created, and the
        // container holds only the spacer and separator.
        if(c.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED || c.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
            final WebView mAdsView = new WebView(activity);
            mAdsView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mAdsView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return SpotRecyclerViewAdapter.this.handleUri(Uri.parse(url));
                }
            });
            // Hidden until onPageFinished, matching the ad rows in onCreateViewHolder.
            mAdsView.setVisibility(View.INVISIBLE);
            mAdsView.getSettings().setJavaScriptEnabled(true);
            Integer mAdWidth = 320;
            Integer mAdHeight = 45;
            int color = ContextCompat.getColor(activity, R.color.ListViewCellBackgroundColor) & 0x00ffffff;
            String mHexColor = String.format("#%06x", color);
            String mAdString = Util.adManagerString(Util.bannerAdPa(activity, true), mAdWidth, mAdHeight, mHexColor);
            mAdsView.loadDataWithBaseURL(activity.getString(R.string.ads_base_url), mAdString, "text/html", "UTF-8", null);
            // Clearing first ensures the WebView is the container's first child, with the spacer
            // and line added after it.
            ad.removeAllViews();
            ad.addView(mAdsView);

        }
        // Add padding to the ad for the white space
        View padding = new View(activity);
        // A 3-pixel transparent strip followed by a 1-pixel separator line; the setPadding call
        // does not change the line's fixed 1-pixel height.
        padding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
        padding.setBackgroundColor(activity.getResources().getColor(R.color.transparent));

        View line = new View(activity);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(activity.getResources().getColor(R.color.BrandSeparatorColor));
        line.setPadding(0, 5, 0, 5);

        ad.addView(padding);
        ad.addView(line);

        // Stored under key 0 every time, so the map holds at most the latest container until
        // clearAdViews empties it.
        ads.put(0, ad);
        return ad;
    }

    /**
     * Opens any link from an ad in whichever app handles ACTION_VIEW for it; returning true tells
     * the WebView not to load the URL itself. startActivity throws ActivityNotFoundException if no
     * app can handle the URI.
     */
    private boolean handleUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Rounds half up after narrowing to float: 2.5 gives 3 and -2.5 gives -2.
     */
    private static int doubleToInt(double number) {
        return Math.round((float)number);
    }

    /**
     * Builds the graph-thumbnail request URL for one station, returning null if the URL cannot be
     * formed. The graph covers 4 hours before to 4 hours after now at 1120×585, scaled to 0.2, and
     * carries device id, OS release and app version.
     */
    private static String getThumbnailUrl(Context context, int spotId, boolean fav) {
        String wx_version = "";
        // Concatenation is left to right from a String, so each "length % 10" is appended as its
        // own digit: "35" plus one digit for each of 13 Build fields, 15 characters in all. A
        // 12-character model name, for example, contributes "2".
        String uniqueId = ("35" +
				    Build.BOARD.length() % 10 +
				    Build.BRAND.length() % 10 +
				    Build.CPU_ABI.length() % 10 +
				    Build.DEVICE.length() % 10+
				    Build.DISPLAY.length() % 10 +
				    Build.HOST.length() % 10 +
				    Build.ID.length() % 10 +
				    Build.MANUFACTURER.length() % 10 +
				    Build.MODEL.length() % 10 +
				    Build.PRODUCT.length() % 10 +
				    Build.TAGS.length() % 10
				    + Build.TYPE.length() % 10+
				    Build.USER.length() % 10
				); //13 digits
        try {
			// The app's versionName is sent as wa_ver, with "UNKNOWN" used if the package lookup
			// fails.
			wx_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			wx_version = "UNKNOWN";
		}

        final UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float condensedModeSize = context.getResources().getDisplayMetrics().density;
		// Screens with density 1.5 or higher take this branch; both branches add the same
		// parameters, so the density does not change the resulting URL.
		if (condensedModeSize >= 1.5) {
			try {
				// Either spot_id or fav_spot_id is added, never both, depending on the fav flag.
				url.setFormat("raw");
				if (fav)
					url.addParameter("fav_spot_id", String.valueOf(spotId));
				else 
					url.addParameter("spot_id", String.valueOf(spotId));
				url.addParameter("scale", SCALE_THUMBNAIL)
						.addParameter("spot_types", "1")
						.addParameter("graph_height", String.valueOf(585))
						.addParameter("graph_width", String.valueOf(1120))
						.addParameter("hide_arrows", HIDE_ARROWS)
						.addParameter("color_bg", COLOR_BG)
						.addParameter("color_axes", COLOR_AXES_BLACK)
						.addParameter("font_size", "10")
						.addParameter("device_id", uniqueId)
						.addParameter("device_type", "Android")
						.addParameter("device_os", Build.VERSION.RELEASE)
						.addParameter("wa_ver", wx_version)
						.addParameter("time_end_offset_hours", 4)
						.addParameter("time_start_offset_hours", -4)
						.addParameter("color_grid_x", "transparent")
						.addParameter("color_grid_y", "transparent");
				// Converting to java.net.URL is what can throw MalformedURLException, which leads
				// to the null return below.
				return url.getURI().toURL().toExternalForm();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// Only reached after a MalformedURLException; callers pass this null straight to the
			// image loader.
			return null;
		} else {
			// Lower-density screens build the identical request.
			try {
				url.setFormat("raw");
				if (fav)
					url.addParameter("fav_spot_id", String.valueOf(spotId));
				else 
					url.addParameter("spot_id", String.valueOf(spotId));
				url.addParameter("scale", SCALE_THUMBNAIL)
						.addParameter("spot_types", "1")
						.addParameter("graph_height", String.valueOf(585))
						.addParameter("graph_width", String.valueOf(1120))
						.addParameter("hide_arrows", HIDE_ARROWS)
						.addParameter("color_bg", COLOR_BG)
						.addParameter("color_axes", COLOR_AXES_BLACK)
						.addParameter("font_size", "10")
						.addParameter("device_id", uniqueId)
						.addParameter("device_type", "Android")
						.addParameter("device_os", Build.VERSION.RELEASE)
						.addParameter("wa_ver", wx_version)
						.addParameter("time_end_offset_hours", 4)
						.addParameter("time_start_offset_hours", -4)
						.addParameter("color_grid_x", "transparent")
						.addParameter("color_grid_y", "transparent");
				return url.getURI().toURL().toExternalForm();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

    /**
     * Returns the default display's rotation value from the window service, not a
     * portrait/landscape constant.
     */
    private static int getScreenOrientation(Context c){
        WindowManager windowManager =  (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getOrientation();
    }

    /**
     * Only updates the flag; rows show the new mode once the caller rebinds them, for example
     * through notifyDataSetChanged.
     */
    public void setDeleteButtonVisibility(boolean _isDeleteButtonVisible) {
        isDeleteButtonVisible = _isDeleteButtonVisible;
    }

    /**
     * Drops every stored ad container so the next loadAd starts from an empty map.
     */
    public void clearAdViews() {
        ads.clear();
    }

    /**
     * Called when a row is selected for dragging.
     */
    @Override
    public void onRowSelected(SpotViewRecyclerHolder myViewHolder) {
    }

    /**
     * Called when a dragged row is released.
     */
    @Override
    public void onRowClear(SpotViewRecyclerHolder myViewHolder) {
    }

    /**
     * Moves follow the drag one step at a time. Both positions index mSpots directly, so a drag
     * that reaches the forecast or extra rows makes mSpots.get throw IndexOutOfBoundsException.
     */
    @Override
    public void onRowMoved(int fromPosition, int toPosition) {

        // swap the list positions of spots
        SpotListItem fromListItem = mSpots.get(fromPosition);
        // A move is accepted only between two station rows and only to a target before the last
        // two entries of mSpots: with 8 entries, toPosition can be at most 5.
        SpotListItem toListItem = mSpots.get(toPosition);
        // make sure we only try to move spot list items.
        // make sure to not sort any stations beyond the non-clickable
        if (fromListItem.getListItemType() == 0 && toListItem.getListItemType() == 0 && toPosition < mSpots.size() - 2) {
            // Sets the stored profile view state to "6" whenever a reorder happens.
            mPreferences.edit().putString("profile_view_state", "6").commit();
            // Adjacent swaps shift every item between the two positions by one, so moving 1 to 4
            // turns A B C D E into A C D E B rather than swapping two items.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mSpots, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mSpots, i, i - 1);
                }
            }

            // save new spot order (only store the sort order locally until the app is closed or the servers respond from the first request)
            int index = 0;
            // Renumbers only the station rows, so non-station items in mSpots take no sort index:
            // stations at list positions 0, 2 and 3 get orders 0, 1 and 2. The JSON maps each
            // station id to that order and is saved synchronously under "local_favorite_sort", and
            // the whole list is then sent to the server.
            JSONObject locallySortedSpotsJSON = new JSONObject();
            for (int i = 0; i < mSpots.size(); i++) {
                if (mSpots.get(i).getListItemType() == 0) {
                    ((Spot) mSpots.get(i)).setFavoriteSortOrder(index);
                    try {
                        locallySortedSpotsJSON.put(((Spot) mSpots.get(i)).getSpotId() + "", index);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    index++;
                }
            }

            // save the sort order locally so we quickly view the new order the user just chose
            mPreferences.edit().putString("local_favorite_sort", locallySortedSpotsJSON.toString()).commit();

            // once the servers respond to the change, we will sort again
            RequestManager.getInstance(activity).sortSpotsInProfileRequest(mSpots);

            // Notified last, after the lists and preferences have been updated.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Fixed count of distinct row layouts; RecyclerView does not call this method itself.
     */
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * Holds every view any row layout might contain; fields whose ids are missing from the
     * inflated layout stay null, which is why binding null-checks several of them.
     */
    public class SpotViewRecyclerHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView time;
        public TextView infos;
        public TextView distance;
        public TextView altText;
        public TextView gustText;
        public TextView pressureText;
        public TextView temperatureText;
        public TextView speedText;
        public ImageView arrow;
        public RelativeLayout arrowLayout;
        public SeekBar pressureSeekBar;
        public ImageView rightIcon;
        public ImageView rightArrowIcon;
        public ImageView deleteIcon;
        public ImageView thumb;
        public ProgressBar wheel;
        public TextView arrowText;
        public TypefacedButton upgradeButton;
        public RelativeLayout upgradeAvailableWrapper;
        public RelativeLayout upgradeMessageView;
        public TextView upgradeMessageLabel;
        public RelativeLayout upgradeArrowView;
        public ImageView upgradeArrow;
        public RelativeLayout graphWrapper;
        public RelativeLayout forecastWrapper;
        public TypefacedTextView emptyMessage;
        public View addFavorites;
        public TypefacedTextView addText;
        public TextView forecastName;
        public WebView adView;

        /**
         * Each lookup runs once per created holder, and the references are reused across every
         * rebind of the recycled view.
         */
        public SpotViewRecyclerHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.SearchResultName);
            time = itemView.findViewById(R.id.SearchResultTimeText);
            infos = itemView.findViewById(R.id.SearchResultInfotext);
            distance = itemView.findViewById(R.id.SearchResultDistance);
            altText = itemView.findViewById(R.id.SearchResultAltText);
            arrow = itemView.findViewById(R.id.SearchResultArrow);
            arrowLayout = itemView.findViewById(R.id.ArrowLayout);
            rightIcon = itemView.findViewById(R.id.right_icon);
            rightArrowIcon = itemView.findViewById(R.id.right_arrow_icon);
            deleteIcon = itemView.findViewById(R.id.deleteIcon);
            thumb = itemView.findViewById(R.id.SearchResultThumbnail);
            wheel = itemView.findViewById(R.id.SpinningWheel);
            arrowText = itemView.findViewById(R.id.SearchResultArrowText);
            upgradeButton = itemView.findViewById(R.id.stationUpgrade);
            upgradeAvailableWrapper = itemView.findViewById(R.id.StationUpgradeAvailableWrapper);
            upgradeMessageView = itemView.findViewById(R.id.StationUpgradeMessageView);
            upgradeMessageLabel = itemView.findViewById(R.id.StationUpgradeMessage);
            upgradeArrowView = itemView.findViewById(R.id.StationUpgradeArrowView);
            upgradeArrow = itemView.findViewById(R.id.StationUpgradeArrow);
            graphWrapper = itemView.findViewById(R.id.SearchResultThumbnailWrapper);
            forecastWrapper = itemView.findViewById(R.id.SearchResultThumbnailWrapperForecast);
            emptyMessage = itemView.findViewById(R.id.emptyFavorites);
            addFavorites = itemView.findViewById(R.id.addFavorites);
            addText = itemView.findViewById(R.id.addFavoritesText);
            // Looks up the same id as infos, so in layouts that contain that id both fields point
            // to one TextView.
            forecastName = itemView.findViewById(R.id.SearchResultInfotext);
            adView = itemView.findViewById(R.id.AdWebView);
        }
    }

    /**
     * Single-callback interface declared for change notifications.
     */
    public interface IUpdateListener {
        void onChanged();

    }
}
