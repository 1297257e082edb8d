/*
 * Builds the side navigation menu: a header showing either sign-up/sign-in links or the user's
 * name and rounded avatar, then a list of menu rows from SideMenuAdapter with a version footer.
 * updateTop refreshes both the adapter's items and the header. It runs at view creation, on
 * resume, and after every login, logout and preference-load callback inherited from LoginFragment.
 * Avatars load asynchronously through Universal Image Loader, and the rounding happens in the load
 * callback. setSelectedRow turns a menu item id into a list position, using the primary-activity
 * preference and whether the upgrade row is shown.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.derektrauger.library.imaging.BitmapProcessor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvarix.android.LegacyBridgeUtils;
import com.calvarix.android.R;
import com.calvarix.android.SdkUtils;
import com.calvarix.android.SideMenuAdapter;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedTextView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SlidingMenuFragment extends LoginFragment {
    /**
     * Stays null until onCreateView runs, so updateTop and setSelectedRow must cope with calls
     * made before the view exists.
     */
    private SideMenuAdapter adapter;
    /**
     * Set only when the host activity implements ISaveMapDialogListener; otherwise null is handed
     * to the adapter.
     */
    private ISaveMapDialogListener saveMapListener;
    private TextView name;
    private TextView signUp;
    private TextView signIn;
    private ImageView userView;
    /**
     * Built in onCreateView before the first updateTop. Both avatar loads depend on it for caching
     * and for the fallback icon.
     */
    private DisplayImageOptions avatarOptions;
    private LinearLayout signLayout;
    private ListView listView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An instanceof check rather than a cast, so hosts without the save-map dialog can still
        // attach this fragment.
        if(activity instanceof ISaveMapDialogListener) {
            saveMapListener = ((ISaveMapDialogListener) activity);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_sliding_menu_list, container, false);
        View versionView = inflater.inflate(R.layout.item_side_menu_version, null);

        name = (TypefacedTextView)view.findViewById(R.id.left_menu_name);
        signUp = (TypefacedTextView)view.findViewById(R.id.left_menu_sign_up);
        signIn = (TypefacedTextView)view.findViewById(R.id.left_menu_sign_in);
        signLayout = (LinearLayout)view.findViewById(R.id.left_menu_sign_layout);
        userView = (ImageView)view.findViewById(R.id.user_icon);
        avatarOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageForEmptyUri(R.drawable.icon)
                .showImageOnFail(R.drawable.icon)
                .build();
        // The adapter does not exist yet at this point, so this call only fills in the header; its
        // adapter refresh is skipped.
        updateTop();

        listView = (ListView)view.findViewById(R.id.menuList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The cast throws ClassCastException if the host activity does not implement
        // IStartActivityListener. fragmentLoader is inherited from LoginFragment.
        adapter = new SideMenuAdapter(getActivity(),this.fragmentLoader,(IStartActivityListener) getActivity(), saveMapListener);
        // The footer is added before setAdapter because older ListView versions reject footers
        // added after an adapter is set.
        listView.addFooterView(versionView);
        listView.setFooterDividersEnabled(false);
        listView.setAdapter(adapter);
        // These defaults survive if the package lookup throws, which produces the label "vNot
        // Found(0)".
        String version = "Not Found";
        int versionCode = 0;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (Exception ex) { }


        TypefacedTextView valueView = (TypefacedTextView)versionView.findViewById(R.id.valueVersion);
        valueView.setText("v"+version+"("+ String.valueOf(versionCode) +")");

        // The footer only displays the version, so it is kept from reacting to taps.
        versionView.setClickable(false);
        fixBackgroundRepeat(view);
        return view;
    }

    /**
     * row is a SideMenuItem id, not a list position. It is translated using the same row order the
     * adapter is expected to build.
     */
    public void setSelectedRow(int row) {
        if (listView == null) return;
        // Maps menu row ids to their positions in the list
        SparseIntArray pos = new SparseIntArray();
        // The preference value is compared case-insensitively against "kite"; a missing preference
        // counts as "Fish".
        String activity = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", "Fish");
        if (activity.equalsIgnoreCase("kite")) {
            // When the upgrade row is shown it takes position 0 and pushes every other row down by
            // one. In both activity branches the two orderings are otherwise identical.
            if (SdkUtils.shouldShowUpgrade(getContext())) {
                pos.put(SideMenuItem.UPGRADE_ID, 0);
                pos.put(SideMenuItem.SEARCH_ID, 1);
                pos.put(SideMenuItem.WIND_LIST_ID, 2);
                pos.put(SideMenuItem.LIVE_WIND_ID, 3);
                pos.put(SideMenuItem.OBSERVATION_ID, 4);
                pos.put(SideMenuItem.FAVORITE_LIST_ID, 5);
                pos.put(SideMenuItem.BUY_WEATHER_STATION_ID, 6);
                pos.put(SideMenuItem.BRIEFING_ID, 7);
                pos.put(SideMenuItem.ACTIVE_ALERT_ID, 8);
                pos.put(SideMenuItem.SETUP_ID, 9);
                pos.put(SideMenuItem.NOWCAST_ID, 10);
                pos.put(SideMenuItem.RADAR_PRECIPITATION_ID, 11);
                pos.put(SideMenuItem.SATELLITE_CLOUDS_ID, 12);
                pos.put(SideMenuItem.SEA_SURFACE_ID, 13);
                pos.put(SideMenuItem.FORECAST_ID, 14);
                pos.put(SideMenuItem.ONSITE_REPORT_ID, 15);
            } else {
                pos.put(SideMenuItem.SEARCH_ID, 0);
                pos.put(SideMenuItem.WIND_LIST_ID, 1);
                pos.put(SideMenuItem.LIVE_WIND_ID, 2);
                pos.put(SideMenuItem.OBSERVATION_ID, 3);
                pos.put(SideMenuItem.FAVORITE_LIST_ID, 4);
                pos.put(SideMenuItem.BUY_WEATHER_STATION_ID, 5);
                pos.put(SideMenuItem.BRIEFING_ID, 6);
                pos.put(SideMenuItem.ACTIVE_ALERT_ID, 7);
                pos.put(SideMenuItem.SETUP_ID, 8);
                pos.put(SideMenuItem.NOWCAST_ID, 9);
                pos.put(SideMenuItem.RADAR_PRECIPITATION_ID, 10);
                pos.put(SideMenuItem.SATELLITE_CLOUDS_ID, 11);
                pos.put(SideMenuItem.SEA_SURFACE_ID, 12);
                pos.put(SideMenuItem.FORECAST_ID, 13);
                pos.put(SideMenuItem.ONSITE_REPORT_ID, 14);
            }
        } else {
            if (SdkUtils.shouldShowUpgrade(getContext())) {
                pos.put(SideMenuItem.UPGRADE_ID, 0);
                pos.put(SideMenuItem.SEARCH_ID, 1);
                pos.put(SideMenuItem.WIND_LIST_ID, 2);
                pos.put(SideMenuItem.LIVE_WIND_ID, 3);
                pos.put(SideMenuItem.OBSERVATION_ID, 4);
                pos.put(SideMenuItem.FAVORITE_LIST_ID, 5);
                pos.put(SideMenuItem.BUY_WEATHER_STATION_ID, 6);
                pos.put(SideMenuItem.BRIEFING_ID, 7);
                pos.put(SideMenuItem.ACTIVE_ALERT_ID, 8);
                pos.put(SideMenuItem.SETUP_ID, 9);
                pos.put(SideMenuItem.NOWCAST_ID, 10);
                pos.put(SideMenuItem.RADAR_PRECIPITATION_ID, 11);
                pos.put(SideMenuItem.SATELLITE_CLOUDS_ID, 12);
                pos.put(SideMenuItem.SEA_SURFACE_ID, 13);
                pos.put(SideMenuItem.FORECAST_ID, 14);
                pos.put(SideMenuItem.ONSITE_REPORT_ID, 15);
            } else {
                pos.put(SideMenuItem.SEARCH_ID, 0);
                pos.put(SideMenuItem.WIND_LIST_ID, 1);
                pos.put(SideMenuItem.LIVE_WIND_ID, 2);
                pos.put(SideMenuItem.OBSERVATION_ID, 3);
                pos.put(SideMenuItem.FAVORITE_LIST_ID, 4);
                pos.put(SideMenuItem.BUY_WEATHER_STATION_ID, 5);
                pos.put(SideMenuItem.BRIEFING_ID, 6);
                pos.put(SideMenuItem.ACTIVE_ALERT_ID, 7);
                pos.put(SideMenuItem.SETUP_ID, 8);
                pos.put(SideMenuItem.NOWCAST_ID, 9);
                pos.put(SideMenuItem.RADAR_PRECIPITATION_ID, 10);
                pos.put(SideMenuItem.SATELLITE_CLOUDS_ID, 11);
                pos.put(SideMenuItem.SEA_SURFACE_ID, 12);
                pos.put(SideMenuItem.FORECAST_ID, 13);
                pos.put(SideMenuItem.ONSITE_REPORT_ID, 14);
            }
        }
        // SparseIntArray.get returns 0 for an id that is not mapped. getChildAt indexes only the
        // visible children, hence the subtraction. For example, FORECAST_ID with the upgrade row
        // shown is position 14; with position 10 first visible, child 4 is used. A row scrolled
        // off screen yields null.
        View viewNow = listView.getChildAt(pos.get(row) - listView.getFirstVisiblePosition());
        adapter.setCurrentHighlightedView(viewNow, row);
    }

    /**
     * Rebuilds the menu items, then redraws the header. It may run before the view exists or after
     * detach, so every header step first checks isAdded().
     */
    public void updateTop(){
        if (adapter != null) {
            adapter.initItems();
            adapter.notifyDataSetChanged();
        }

        // isAdded() is checked first so getActivity() is non-null for RequestManager. This branch
        // covers a user object that exists but is not signed in.
        if (isAdded() && RequestManager.getInstance(getActivity()).getUser() != null && !RequestManager.getInstance(getActivity()).isSignedIn()) {
            signLayout.setVisibility(View.VISIBLE);
            name.setVisibility(View.GONE);
            // Clears any earlier avatar so it does not linger while the new image loads.
            userView.setImageDrawable(null);

            if (isAdded() && getContext() != null) {
                // Load image, decode it to Bitmap and return Bitmap to callback
                ImageSize targetSize = new ImageSize((int) getResources().getDimension(R.dimen.action_bar_height), (int) getResources().getDimension(R.dimen.action_bar_height)); // result Bitmap will be fit to this size
                ImageLoader.getInstance().loadImage("drawable://" + R.drawable.default_avatar, targetSize, avatarOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The callback can arrive after the fragment has detached. Returning here
                        // keeps requireContext() and getResources() from throwing.
                        if (getContext() == null) return;
                        BitmapProcessor bitmapProcessor = new BitmapProcessor(requireContext());
                        BitmapDrawable original =  new BitmapDrawable(getResources(),loadedImage);
                        // Rounds the corners with radius 8 before display. The result replaces the
                        // drawable shown in the header.
                        original = bitmapProcessor.getRoundedCorners(original,8);
                        userView.setImageDrawable(original);
                    }
                });
            }

            // The listeners are reassigned on each call, so repeated updateTop calls replace
            // earlier listeners instead of stacking them.
            signUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentLoader.replaceFragment(new SettingsFragment());
                }
            });

            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignInDialog();
                }
            });

        }
        else if(isAdded() && getContext() != null){
            signLayout.setVisibility(View.GONE);
            name.setVisibility(View.VISIBLE);
            User user = RequestManager.getInstance(getActivity()).getUser();
            // For example, username "ana" with member level "Pro" shows as "ana (Pro)".
            name.setText(String.format("%s (%s)",user.getUsername(), user.getMemberLevelName()));
            userView.setImageDrawable(null);
            ImageSize targetSize = new ImageSize((int) getResources().getDimension(R.dimen.action_bar_height), (int) getResources().getDimension(R.dimen.action_bar_height)); // result Bitmap will be fit to this size
            // The trimmed e-mail's MD5 is the Gravatar key, and s=80 asks for an 80-pixel image.
            // When the URI is empty or the load fails, the icon set in avatarOptions is shown
            // instead.
            String url = String.format("https://www.gravatar.com/avatar/%s?s=80",md5(user.getEmail().trim()));
            ImageLoader.getInstance().loadImage(url, targetSize, avatarOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Same detach guard as for the default avatar, since this load is also
                    // asynchronous.
                    if (getContext() == null) return;
                    BitmapProcessor bitmapProcessor = new BitmapProcessor(requireContext());
                    BitmapDrawable original =  new BitmapDrawable(getResources(),loadedImage);
                    original = bitmapProcessor.getRoundedCorners(original,8);
                    userView.setImageDrawable(original);
                }
            });

        }
    }

    /**
     * Returns the lowercase hex MD5 of the text, encoded with the platform default charset.
     * Returns an empty string if MD5 is unavailable.
     */
    public String md5(String plainText)
    {
        MessageDigest m = null;

        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        m.update(plainText.getBytes());
        byte[] digest = m.digest();

        // Signum 1 keeps the digest positive, so toString(16) never yields a minus sign. However,
        // it drops leading zero digits.
        BigInteger bigInt = new BigInteger(1,digest);
        String hashedText = bigInt.toString(16);

        // Pad with leading zeros to the full 32 hex digits
        int length = hashedText.length();
        // For example, a digest whose first byte is 0x0A gives 31 hex characters, so one "0" is
        // prepended to reach 32.
        if(length < 32){
            for (int i = 0; i < (32 - length); i++) {
                hashedText = "0" + hashedText;
            }
        }

        return hashedText;
    }

    public SideMenuAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void loginSuccess() {
        // The token update finishes asynchronously and calls updateTop again on completion. The
        // direct updateTop below refreshes the header right away.
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                updateTop();
            }
        }) ;

        hideProgressBar();
        updateTop();
        // If the screen in R.id.root is SettingsFragment, it reloads its preferences so it
        // reflects the new login.
        Fragment frag = getFragmentManager().findFragmentById(R.id.root);
        if (frag instanceof SettingsFragment) {
            ((SettingsFragment)frag).loadPreferencesData();
        }
        // The local broadcast reaches only receivers in this process. requireActivity() throws if
        // the fragment has already detached.
        Intent intent = new Intent("WF_LOGIN_SUCCESS");
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
    }

    /**
     * Called when login attempt failed
     */
    @Override
    public void loginFailed() {
        hideProgressBar();
        // Redraws the header, which shows the sign-in links again when the user is not signed in.
        updateTop();
    }

    /**
     * Called when logout attempt succeeded
     */
    @Override
    public void logoutSuccess() {
        // As in loginSuccess, the header is refreshed both now and after the token update
        // completes.
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                updateTop();
            }
        }) ;
        hideProgressBar();
        updateTop();
    }

    @Override
    public void loadPreferencesData() {
        hideProgressBar();
        // Refreshing here keeps the header and menu in step with the loaded preferences.
        updateTop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming always refreshes, so sign-in changes made on other screens appear once the menu
        // is visible again.
        updateTop();
    }
}
