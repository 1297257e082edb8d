/*
 * Drives the settings and help screen: it shows each stored preference as readable text and opens
 * a sub-screen, web page, dialog or system page when a row is tapped. onCreateView finds the
 * views, wires them all to clickListener and starts AsyncLoadSettings through loadPreferencesData.
 * That task reads preferences and account data on a worker thread and fills the views on the main
 * thread. While the fragment is started, onSharedPreferenceChangeListener refreshes single rows as
 * keys change. The notification and ringtone flows pass between clickListener,
 * onRequestPermissionsResult and onActivityResult through the request codes below.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LegacyBridgeUtils;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.IResumable;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedButton;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Login, logout and token callbacks come from LoginFragment; each outcome here ends by reloading
 * the whole screen, so the account block always matches the signed-in state.
 */
public class SettingsFragment extends LoginFragment implements IResumable
{

    /**
     * The four request codes must stay distinct, because permission requests and the ringtone
     * picker result all land in the same switch in onActivityResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1000;
    private static final int NOTIFICATIONS_REQUEST_CODE = 1001;
    private static final int READ_MEDIA_REQUEST_CODE = 1002;
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 1003;

    /**
     * Tappable rows, each routed by its view id through clickListener; the value views that follow
     * show the current choice for the matching row.
     */
    private View btnMapType;
    private View btnMapOverlay;
    private View btnShowLocation;
    private View btnDistance;
    private View btnSpeed;
    private View btnTemperature;
    private View btnProfile;
    private View btnSearchOptions;
    private View btnAutoRefresh;
    private View btnWidgetUpdateInterval;
    private View btnAlertSoundOnOff;
    private View btnAlertSound;
    private View btnShowAds;
    private View btnPrimaryActivity;
    private View btnNotificationSettings;
    private TypefacedButton btnSignIn, btnSignInLearnMore, btnHelpFaq, btnFeedback, btnFeedback2, btnSignOut, btnEnterPromoCode, btnTerms, btnDisclaimer, btnPrivacyPolicy, btnUpgradeMembership;

    private TypefacedButton btnRateText;
    private LinearLayout btnRate;

    private TypefacedButton btnResetPassword;

    private TypefacedTextView txtLikeUs;

    private TypefacedTextView valueMapType;
    private TypefacedTextView valueMapOverlay;
    private TypefacedTextView valueShowLocation;
    private TypefacedTextView valueDistance;
    private TypefacedTextView valueSpeed;
    private TypefacedTextView valueTemperature;
    private TypefacedTextView valueProfile;
    private TypefacedTextView valueSearchOptions;
    private TypefacedTextView valueAutoRefresh;
    private TypefacedTextView valueWidgetUpdateInterval;
    private TypefacedTextView valueAlertSoundOnOff;
    private TypefacedTextView valueAlertSound;
    private TypefacedTextView valueShowAds;

    private TypefacedTextView valuePrimaryActivity;

    private TypefacedTextView valueUserInfo;
    private TypefacedTextView accountInfo;

    private RingtonePreference mRingtonePreference;
    private ListPreference mSearchRadiusPref;


    /**
     * Written by AsyncLoadSettings on its worker thread, and left as "Not Found" when the package
     * lookup throws.
     */
    private String version;
    private int versionCode;

    /**
     * Holds the raw member level from the signed-in user, set by AsyncLoadSettings; it keeps "-1"
     * until a signed-in load has run. The local of the same name in doInBackground holds the
     * level's display name instead.
     */
    private String memberLevel = "-1";

    /**
     * Only the latest task is kept here; a new load replaces the reference while any earlier task
     * runs on to completion.
     */
    private AsyncLoadSettings asyncTask;
    /**
     * Shown while AsyncLoadSettings runs, with the settings container hidden; onPostExecute swaps
     * them back.
     */
    private ProgressBar detailSpinningWheel;
    private View container;
    private View v_notification_settings_divider;
    private View v_notification_sound_on_divider;
    private View v_notification_sound_divider;

    /**
     * Visible only when a username is loaded; onPostExecute toggles it against the sign-in buttons
     * and divider1.
     */
    private View logoutBlock;
    private View divider1;
    private View divider2;

    /**
     * Static, so every instance and any reader share the last lists built by
     * loadFeatureAvailability.
     */
    public static ArrayList<String> sstArrayList;
    public static ArrayList<String> adsArrayList;
    public static ArrayList<String> chartsArrayList;

    /**
     * Keeps single rows current while the fragment is started (registered in onStart, removed in
     * onStop). Keys with no branch below, such as push_sound_name or map_vs, change nothing on
     * screen.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // getReadableValue needs getResources(), which a fragment cannot give once it is
            // detached.
            if (!isAdded())
            {
                return;
            }

            TypefacedTextView textView = null;
            // PrefYesNo is the default label array; the map_location and push_sound_on branches
            // keep it and only set the values array.
            int resource = R.array.PrefYesNo, resourceValues = -1;
            String value = null;
            // Each branch picks the value view, the label and value arrays, and the default used
            // when the key is absent; the defaults match those read in doInBackground.
            if ("map_type".equalsIgnoreCase(key))
            {
                textView = valueMapType;
                resource = R.array.PrefMapType;
                resourceValues = R.array.PrefMapTypeValues;
                value = "satellite";
            }
            else if ("map_overlay".equalsIgnoreCase(key))
            {
                textView = valueMapOverlay;
                resource = R.array.PrefMapOverlay;
                resourceValues = R.array.PrefMapOverlayValues;
                value = "none";
            }
            else if ("map_location".equalsIgnoreCase(key))
            {
                textView = valueShowLocation;
                resourceValues = R.array.PrefShowAdsValues;
                value = "1";
            }
            else if ("distance_unit".equalsIgnoreCase(key))
            {
                textView = valueDistance;
                resource = R.array.PrefDistanceUnits;
                resourceValues = R.array.PrefDistanceUnitsValues;
                value = "km";
            }
            else if ("wind_speed_unit".equalsIgnoreCase(key))
            {
                textView = valueSpeed;
                resource = R.array.PrefWindSpeedUnits;
                resourceValues = R.array.PrefWindSpeedUnitsValues;
                value = "kph";
            }
            else if ("temperature_unit".equalsIgnoreCase(key))
            {
                textView = valueTemperature;
                resource = R.array.PrefTemperatureUnits;
                resourceValues = R.array.PrefTemperatureUnitsValues;
                value = "C";
            }
            else if ("profile_view_state".equalsIgnoreCase(key))
            {
                textView = valueProfile;
                resource = R.array.PrefFavoritesOrder;
                resourceValues = R.array.PrefFavoritesOrderValues;
                value = "6";
            }
            else if ("search_options".equalsIgnoreCase(key))
            {
                textView = valueSearchOptions;
                resource = R.array.PrefSearchOptions;
                resourceValues = R.array.PrefSearchOptionsValues;
                value = "wind_list";
            }
            else if ("auto_refresh".equalsIgnoreCase(key))
            {
                textView = valueAutoRefresh;
                resource = R.array.PrefAutoRefresh;
                resourceValues = R.array.PrefAutoRefreshValues;
                value = "15";
            }
            else if ("widget_update_interval".equalsIgnoreCase(key))
            {
                textView = valueWidgetUpdateInterval;
                resource = R.array.PrefWidgetInterval;
                resourceValues = R.array.PrefWidgetIntervalValues;
                value = "60";
            }
            else if ("push_sound_on".equalsIgnoreCase(key))
            {
                textView = valueAlertSoundOnOff;
                resourceValues = R.array.PrefShowAdsValues;
                value = "1";
            }
            else if ("show_ads".equalsIgnoreCase(key))
            {
                textView = valueShowAds;
                resource = R.array.PrefAds;
                resourceValues = R.array.PrefShowAdsValues;
                value = "1";
            }
            else if ("primary_activity".equalsIgnoreCase(key))
            {
                setText(valuePrimaryActivity, getValue(sharedPreferences, key, "Fish"));
            }

            // Reads the stored string (or the branch's default), lowercases it and turns it into
            // the label at the same index in the label array.
            if (textView != null)
            {
                Log.d("set text", getValue(sharedPreferences, key, value));
                Log.d("set text", getReadableValue(getValue(sharedPreferences, key, value), resource, resourceValues));
                setText(textView, getReadableValue(getValue(sharedPreferences, key, value), resource, resourceValues));
            }
        }

        // Returns the stored string in lowercase; if reading or lowercasing throws, it falls back
        // to the unmodified getString result.
        private String getValue(SharedPreferences sharedPreferences, String key, String value)
        {
            String val = null;
            try
            {
                val = sharedPreferences.getString(key, value).toLowerCase();
            }
            catch (Exception e)
            {
                val = sharedPreferences.getString(key, value);
            }
            return val;
        }

        // Tolerates a null view, since the chosen view field can be null before onCreateView has
        // run.
        private void setText(TextView textView, String value)
        {
            if (textView == null)
            {
                return;
            }
            textView.setText(value);
        }
    };

    /**
     * Dispatches every row tap by view id; ids with no case fall through and do nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @SuppressLint("StringFormatInvalid")
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // Each of these rows opens its own sub-screen through the inherited addFragment.
                case R.id.btnWidgetUpdateInterval:
                    addFragment(new WidgetUpdateFragment());
                    break;
                case R.id.btnDistance:
                    addFragment(new DistanceFragment());
                    break;
                case R.id.btnMapType:
                    addFragment(new MapTypeFragment());
                    break;
                case R.id.btnPrimaryActivity:
                    addFragment(new PrimaryActivityFragment());
                    break;
                case R.id.btnSearchOptions:
                    addFragment(new SearchOptionsUpdateFragment());
                    break;
                case R.id.btnProfile:
                    addFragment(new ProfileFragment());
                    break;
                case R.id.btnShowAds:
                    addFragment(new AdsFragment());
                    break;
                case R.id.btnMapOverlay:
                    addFragment(new MapOverlayFragment());
                    break;
                case R.id.btnAutoRefresh:
                    addFragment(new AutoRefreshFragment());
                    break;
                case R.id.btnShowLocationOnMap:
                    addFragment(new MapLocationFragment());
                    break;
                case R.id.btnSpeed:
                    addFragment(new SpeedFragment());
                    break;
                case R.id.btnTemperature:
                    addFragment(new TemperatureFragment());
                    break;

                case R.id.btnAlertSoundOnOff:
                    addFragment(new AlertSoundFragment());
                    break;

                // Opens the notification sound picker, preselecting the saved sound. Without the
                // storage permission the picker is not opened yet, and the request result decides
                // what happens next.
                case R.id.btnAlertSound:
                    if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        // The branch of this request code in onActivityResult opens the ringtone
                        // picker.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                    }
                    else
                    {
                        // A missing push_sound_name leaves soundUri null, so the picker opens with
                        // no sound preselected.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String path = sp.getString("push_sound_name", null);
                        Uri soundUri = null;
                        if (path != null)
                            soundUri = Uri.parse(path);

                        // Silent is hidden and the system default is offered, limited to
                        // notification sounds. The picker is started on the host activity with
                        // RINGTONE_REQUEST_CODE.
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundUri);
                        getActivity().startActivityForResult(intent, RINGTONE_REQUEST_CODE);
                    }
                    break;
                // The help, legal and feedback rows each open a URL from a string resource in
                // whatever app handles ACTION_VIEW.
                case R.id.btnHelpFaq:
                {
                    String faq = getString(R.string.faq_url);
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(faq));
                    startActivity(browse);
                    break;
                }
                case R.id.btnTermsAndConditions:
                {
                    String terms = getString(R.string.TermsURL);
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(terms));
                    startActivity(browse);
                    break;
                }
                case R.id.btnDisclaimer:
                {
                    String disclaimer = getString(R.string.DisclaimerURL);
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(disclaimer));
                    startActivity(browse);
                    break;
                }
                case R.id.btnPrivacyPolicy:
                {
                    String privacypolicy = getString(R.string.PrivacyURL);
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(privacypolicy));
                    startActivity(browse);
                    break;
                }
                case R.id.btnFeedbackAndQuestions:
                {
                    String feedback = getString(R.string.feedback_url);
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(feedback));
                    startActivity(browse);
                    break;
                }
                case R.id.btnFeedbackAndQuestions2:
                {
                    String feedback = getString(R.string.feedback_url);
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(feedback));
                    startActivity(browse);
                    break;
                }
                // The promo dialog is built on first use and reused afterwards. The inherited
                // mShowDialog field is set to 3 alongside it, and to 4 and 2 for the reset and
                // sign-out dialogs below.
                case R.id.btnEnterPromoCode:
                    if (Util.isNetworkConnected(getActivity()))
                    {
                        if (mDialogPromo == null)
                        {
                            setupPromoCodeDialog();
                        }
                        mDialogPromo.show();
                        mShowDialog = 3;
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Same lazy build and reuse as the promo dialog, and likewise refused when Util
                // reports no network.
                case R.id.btnResetPassword:
                    if (Util.isNetworkConnected(getActivity()))
                    {
                        if (mDialogResetPass == null)
                            setupResetPassDialog();
                        mDialogResetPass.show();
                        mShowDialog = 4;
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The dialog is created on every tap rather than cached.
                case R.id.btnSignOut:
                    createSignOutdialog();
                    mShowDialog = 2;
                    break;
                case R.id.btnUpgradeMembership:
                    Intent intent = new Intent(getActivity(), SignUpActivity.class);
                    getActivity().startActivity(intent);
                    break;
                case R.id.btnSignIn:
                    showSignInDialog();
                    break;
                // Unlike btnUpgradeMembership, this path opens SignUpActivity only when a network
                // is reported.
                case R.id.btnSignInLearnMore:
                    if (Util.isNetworkConnected(getActivity()))
                    {
                        Intent upgradeMembership = new Intent(getActivity(), SignUpActivity.class);
                        startActivity(upgradeMembership);
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Targets the store listing through the market scheme.
                case R.id.btn_rate:
                    Uri uri = Uri.parse("market://details?id=com.calvarix.android.sailflow");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // resolveActivity returns null when no installed app handles the market
                    // scheme; the tap then does nothing instead of startActivity throwing
                    // ActivityNotFoundException.
                    if (goToMarket.resolveActivity(getActivity().getPackageManager()) != null)
                    {
                        getActivity().startActivity(goToMarket);
                    }
                    break;
                case R.id.btnNotificationSettings:
                    // From API 33 POST_NOTIFICATIONS is a runtime permission. The first tap asks
                    // for it, and the settings page opens once it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    {
                        if (!checkNotificationPermissions())
                        {
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_REQUEST_CODE);
                        }
                        else
                        {
                            Intent notificationSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                            notificationSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                            startActivity(notificationSettingsIntent);
                        }
                    }
                    else
                    {
                        Intent notificationSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        notificationSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                        startActivity(notificationSettingsIntent);
                    }
                    break;
            }
        }
    };

    /**
     * Builds the screen synchronously and starts the background load, so the values appear only
     * when AsyncLoadSettings finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view returned by the superclass is discarded; this fragment inflates and returns its
        // own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        leftMenuCallListener.onSetMode(0);

        detailSpinningWheel = (ProgressBar) view.findViewById(R.id.DetailSpinningWheel);
        this.container = view.findViewById(R.id.container);

        btnRate = (LinearLayout) view.findViewById(R.id.btn_rate);
        txtLikeUs = (TypefacedTextView) view.findViewById(R.id.txt_like_us);
        btnSignIn = (TypefacedButton) view.findViewById(R.id.btnSignIn);
        btnSignInLearnMore = (TypefacedButton) view.findViewById(R.id.btnSignInLearnMore);
        btnEnterPromoCode = (TypefacedButton) view.findViewById(R.id.btnEnterPromoCode);
        btnResetPassword = (TypefacedButton) view.findViewById(R.id.btnResetPassword);
        btnFeedback = (TypefacedButton) view.findViewById(R.id.btnFeedbackAndQuestions);
        btnFeedback2 = (TypefacedButton) view.findViewById(R.id.btnFeedbackAndQuestions2);
        btnHelpFaq = (TypefacedButton) view.findViewById(R.id.btnHelpFaq);
        btnTerms = (TypefacedButton) view.findViewById(R.id.btnTermsAndConditions);
        btnDisclaimer = (TypefacedButton) view.findViewById(R.id.btnDisclaimer);
        btnPrivacyPolicy = (TypefacedButton) view.findViewById(R.id.btnPrivacyPolicy);
        btnMapType = view.findViewById(R.id.btnMapType);
        btnMapOverlay = view.findViewById(R.id.btnMapOverlay);
        btnShowLocation = view.findViewById(R.id.btnShowLocationOnMap);
        btnDistance = view.findViewById(R.id.btnDistance);
        btnSpeed = view.findViewById(R.id.btnSpeed);
        btnTemperature = view.findViewById(R.id.btnTemperature);
        btnProfile = view.findViewById(R.id.btnProfile);
        btnSearchOptions = view.findViewById(R.id.btnSearchOptions);
        btnAutoRefresh = view.findViewById(R.id.btnAutoRefresh);
        btnWidgetUpdateInterval = view.findViewById(R.id.btnWidgetUpdateInterval);
        btnAlertSoundOnOff = view.findViewById(R.id.btnAlertSoundOnOff);
        btnAlertSound = view.findViewById(R.id.btnAlertSound);
        btnShowAds = view.findViewById(R.id.btnShowAds);
        btnPrimaryActivity = view.findViewById(R.id.btnPrimaryActivity);
        btnNotificationSettings = view.findViewById(R.id.btnNotificationSettings);
        valueMapType = (TypefacedTextView) view.findViewById(R.id.valueMapType);
        valueMapOverlay = (TypefacedTextView) view.findViewById(R.id.valueMapOverlay);
        valueShowLocation = (TypefacedTextView) view.findViewById(R.id.valueShowLocationOnMap);
        valueDistance = (TypefacedTextView) view.findViewById(R.id.valueDistance);
        valueSpeed = (TypefacedTextView) view.findViewById(R.id.valueSpeed);
        valueTemperature = (TypefacedTextView) view.findViewById(R.id.valueTemperature);
        valueProfile = (TypefacedTextView) view.findViewById(R.id.valueProfile);
        valueSearchOptions = (TypefacedTextView) view.findViewById(R.id.valueSearchOptionSettings);
        valueAutoRefresh = (TypefacedTextView) view.findViewById(R.id.valueAutoRefresh);
        valueWidgetUpdateInterval = (TypefacedTextView) view.findViewById(R.id.valueWidgetUpdateInterval);
        valueAlertSoundOnOff = (TypefacedTextView) view.findViewById(R.id.valueAlertSoundOnOff);
        valueAlertSound = (TypefacedTextView) view.findViewById(R.id.valueAlertSound);
        valueShowAds = (TypefacedTextView) view.findViewById(R.id.valueShowAds);
        valuePrimaryActivity = (TypefacedTextView) view.findViewById(R.id.valuePrimaryActivity);
        btnUpgradeMembership = (TypefacedButton) view.findViewById(R.id.btnUpgradeMembership);
        btnSignOut = (TypefacedButton) view.findViewById(R.id.btnSignOut);
        accountInfo = (TypefacedTextView) view.findViewById(R.id.accountInfo);
        valueUserInfo = (TypefacedTextView) view.findViewById(R.id.valueUserInfo);

        logoutBlock = view.findViewById(R.id.logoutBlock);
        divider1 = view.findViewById(R.id.divider1);
        v_notification_settings_divider = view.findViewById(R.id.v_notification_settings_divider);
        v_notification_sound_on_divider = view.findViewById(R.id.v_notification_sound_on_divider);
        v_notification_sound_divider = view.findViewById(R.id.v_notification_sound_divider);

        // Every tappable view shares clickListener, which must have a case for each id to react.
        btnRate.setOnClickListener(clickListener);
        txtLikeUs.setOnClickListener(clickListener);
        // like_us is a format string filled with the flavor string resource.
        txtLikeUs.setText(getString(R.string.like_us, getString(R.string.flavor)));
        btnHelpFaq.setOnClickListener(clickListener);
        btnSignIn.setOnClickListener(clickListener);
        btnSignInLearnMore.setOnClickListener(clickListener);
        btnEnterPromoCode.setOnClickListener(clickListener);
        btnResetPassword.setOnClickListener(clickListener);
        btnMapType.setOnClickListener(clickListener);
        btnMapOverlay.setOnClickListener(clickListener);
        btnShowLocation.setOnClickListener(clickListener);
        btnFeedback.setOnClickListener(clickListener);
        btnFeedback2.setOnClickListener(clickListener);
        btnDistance.setOnClickListener(clickListener);
        btnSpeed.setOnClickListener(clickListener);
        btnTemperature.setOnClickListener(clickListener);
        btnProfile.setOnClickListener(clickListener);
        btnSearchOptions.setOnClickListener(clickListener);
        btnAutoRefresh.setOnClickListener(clickListener);
        btnWidgetUpdateInterval.setOnClickListener(clickListener);
        btnAlertSoundOnOff.setOnClickListener(clickListener);
        btnAlertSound.setOnClickListener(clickListener);
        btnShowAds.setOnClickListener(clickListener);
        btnPrimaryActivity.setOnClickListener(clickListener);
        btnTerms.setOnClickListener(clickListener);
        btnDisclaimer.setOnClickListener(clickListener);
        btnPrivacyPolicy.setOnClickListener(clickListener);
        btnSignOut.setOnClickListener(clickListener);
        btnUpgradeMembership.setOnClickListener(clickListener);
        btnNotificationSettings.setOnClickListener(clickListener);

        // Reshapes the shared action bar for this screen: search, refresh and the filler hidden,
        // location removed, and only the title shown.
        actionBarHolder.searchBar.setVisibility(View.INVISIBLE);
        actionBarHolder.refresh.setVisibility(View.INVISIBLE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
        actionBarHolder.title.setVisibility(View.VISIBLE);
        actionBarHolder.title.setText(getString(R.string.setup_and_help));

        fixBackgroundRepeat(view);

        // Load preferences data.
        loadPreferencesData();

        // The primary activity row and its divider are always hidden, although both the listener
        // and the loader still write its value view.
        btnPrimaryActivity.setVisibility(View.GONE);
        divider2 = view.findViewById(R.id.vPrimaryActivityDivider);
        divider2.setVisibility(View.GONE);
        // From API 26 notification sound is set per channel in system settings, so the two sound
        // rows and their dividers give way to the notification settings row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            v_notification_sound_divider.setVisibility(View.GONE);
            v_notification_sound_on_divider.setVisibility(View.GONE);
            btnAlertSound.setVisibility(View.GONE);
            btnAlertSoundOnOff.setVisibility(View.GONE);
            btnNotificationSettings.setVisibility(View.VISIBLE);
            v_notification_settings_divider.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Paired with onStop so the listener only touches views while the fragment is started; edits
     * made while stopped show up on the next full load.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onStop()
    {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        super.onStop();
    }

    /**
     * Called through IResumable. Resets the title, runs a one-off delayed refresh when
     * refresh_settings is set, and logs a screen view.
     */
    @Override
    public void resume()
    {
        if (actionBarHolder != null && actionBarHolder.title != null)
        {
            {
                actionBarHolder.title.setText(getString(R.string.setup_and_help));
            }

            // refresh_settings is a one-shot flag in the application's default preferences; it is
            // cleared below as soon as the refresh is scheduled.
            if (PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getBoolean("refresh_settings", false))
            {
                // Handler() binds to the calling thread's looper. The token check fires after 1000
                // ms and the full reload after 2000 ms, so the reload comes after the check has
                // been started.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        RequestManager.getInstance(getActivity()).checkToken(SettingsFragment.this);
                    }
                }, 1000);

                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        loadPreferencesData();
                    }
                }, 2000);

                // Cleared at once, before the delayed tasks run, so a second resume in that window
                // does not schedule them again.
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putBoolean("refresh_settings", false).apply();
            }
            // Analytics needs a live context, which a detached fragment does not have.
            if (isAdded() && getContext() != null)
            {
                AnalyticsHelper.getInstance().logScreenView("Settings", requireContext());
                AnalyticsHelper.getInstance().logScreenEvent("Settings", "Settings", null, null, getContext());
            }
        }
    }

    /**
     * Maps a stored code to its label by position: the code's index in the values array selects
     * the entry in the readable array. For example, with values {"km","mi"} and labels
     * {"Kilometers","Miles"}, "MI" becomes "mi", index 1, giving "Miles". A code that is not found
     * gives index 0, the first label.
     */
    @SuppressWarnings("deprecation")
    private String getReadableValue(String code, int readable, int values)
    {
        // Only the stored code is lowercased, not the array entries, so a default such as "C"
        // becomes "c" and matches only an entry written "c"; otherwise the first label is shown.
        code = code.toLowerCase(); // Compare in lowercase.

        final String[] codeArray = getResources().getStringArray(values);
        final String[] nameArray = getResources().getStringArray(readable);

        List<String> codes = Arrays.asList(codeArray);
        List<String> names = Arrays.asList(nameArray);

        int index = codes.indexOf(code);
        if (index == -1)
            index = 0;

        return names.get(index);
    }

    /**
     * On API 33 and up the audio media permission applies; below it, external storage read access.
     */
    private boolean checkRingtonePermissions()
    {
        // requireActivity() throws if the fragment is not attached to an activity.
        int result = ActivityCompat.checkSelfPermission(requireActivity(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * POST_NOTIFICATIONS only exists from API 33; clickListener calls this only on that branch.
     */
    private boolean checkNotificationPermissions()
    {
        int result = ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles the ringtone picker result and, through onRequestPermissionsResult, the outcome of
     * each permission request. Permission branches arrive with RESULT_OK and check the actual
     * grant themselves.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Uri uri;
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
                // A cancelled picker leaves the saved sound unchanged. The pick is saved only if
                // READ_MEDIA_AUDIO (below API 33, READ_EXTERNAL_STORAGE) is granted; otherwise
                // that permission is requested and the pick is not kept.
                if (resultCode == Activity.RESULT_OK)
                {
                    // The permission is checked when the pick returns, not when the picker opens.
                    if (checkRingtonePermissions())
                    {
                        // The picker returns a null uri for some choices; then nothing is saved
                        // and the shown title stays as it was.
                        uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (uri != null)
                        {
                            // commit() writes synchronously. The change listener has no branch for
                            // push_sound_name, so the title is written to the view right here.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("push_sound_name", uri.toString()).commit();

                            // The title is resolved on the main thread from the newly picked uri.
                            Ringtone rt = RingtoneManager.getRingtone(getActivity(), uri);
                            valueAlertSound.setText(rt.getTitle(getActivity()));
                        }
                    }
                    else
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        {
                            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, READ_MEDIA_REQUEST_CODE);
                        }
                        else
                        {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                        }
                    }
                }
                break;
            // After a grant, opens the channel settings page the user first tapped for; after a
            // denial nothing happens.
            case NOTIFICATIONS_REQUEST_CODE:
                if ((resultCode == Activity.RESULT_OK) && ((getContext() != null) && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)))
                {
                    Intent notificationSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    notificationSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                    startActivity(notificationSettingsIntent);
                }
                break;
            // Reads the picked uri from data, so this branch only saves a sound when an intent
            // carrying EXTRA_RINGTONE_PICKED_URI is passed in.
            case READ_MEDIA_REQUEST_CODE:
                if ((resultCode == Activity.RESULT_OK) && ((getContext() != null) && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED)))
                {
                    uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null)
                    {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("push_sound_name", uri.toString()).commit();

                        Ringtone rt = RingtoneManager.getRingtone(getActivity(), uri);
                        valueAlertSound.setText(rt.getTitle(getActivity()));
                    }
                }
                break;
            // Reached from onRequestPermissionsResult with null data; this branch ignores data
            // and, when the grant holds, reopens the picker as clickListener would.
            case READ_EXTERNAL_STORAGE_REQUEST_CODE:
            {
                if ((resultCode == Activity.RESULT_OK) && ((getContext() != null) && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)))
                {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String path = sp.getString("push_sound_name", null);
                    Uri soundUri = null;
                    if (path != null)
                        soundUri = Uri.parse(path);

                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundUri);
                    getActivity().startActivityForResult(intent, RINGTONE_REQUEST_CODE);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only READ_EXTERNAL_STORAGE_REQUEST_CODE and NOTIFICATIONS_REQUEST_CODE are forwarded;
     * answers for other codes stop here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answers arrive here, not in onActivityResult, whose branches check the grant.
        if (requestCode == READ_EXTERNAL_STORAGE_REQUEST_CODE || requestCode == NOTIFICATIONS_REQUEST_CODE)
            onActivityResult(requestCode, Activity.RESULT_OK, null);
    }

    /**
     * Refreshes the token and then updates the menu top once the bridge reports completion; the
     * progress bar is hidden and the screen reloaded straight away, without waiting for that
     * update.
     */
    @Override
    public void loginSuccess()
    {
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener()
        {
            @Override
            public void onComplete()
            {
                leftMenuCallListener.onUpdateTop();
            }
        });
        hideProgressBar();
        loadPreferencesData();
    }

    /**
     * Only hides the progress bar and reloads, so the screen returns to the signed-out layout if
     * no user is stored.
     */
    @Override
    public void loginFailed()
    {
        hideProgressBar();
        loadPreferencesData();
    }

    /**
     * Same sequence as loginSuccess; the reload makes the empty username switch the layout back to
     * the sign-in buttons.
     */
    @Override
    public void logoutSuccess()
    {
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener()
        {
            @Override
            public void onComplete()
            {
                leftMenuCallListener.onUpdateTop();
            }
        });
        hideProgressBar();
        loadPreferencesData();
    }

    /**
     * Reads every displayed preference, the ringtone title, the app version and the account off
     * the main thread, and returns one map of display strings keyed by preference name for
     * onPostExecute to copy into the views.
     */
    private class AsyncLoadSettings extends AsyncTask<Void, Void, HashMap<String, String>>
    {

        /**
         * Runs on the main thread before doInBackground, so the spinner shows and the settings
         * container hides at once.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgressBar();
            detailSpinningWheel.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        }

        /**
         * Each getString falls back to the same default the change listener uses, so both paths
         * show the same label for a missing key.
         */
        @Override
        protected HashMap<String, String> doInBackground(Void... arg0)
        {

            // getReadableValue and getActivity() need an attached fragment; a detached one yields
            // a null result.
            if (!isAdded())
            {
                return null;
            }

            loadFeatureAvailability();

            // Preferences are read through the application instance rather than the activity, so
            // these reads hold even if the activity changes meanwhile.
            String mapType = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_type", "satellite");
            String mapOverlay = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_overlay", "none");
            String mapLocation = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_location", "1");
            String mapVesselSpeed = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_vs", "1");
            String spotUnit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("distance_unit", "km");
            String windUnit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("wind_speed_unit", "kph");
            String temperatureUnit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("temperature_unit", "C");
            String profileViewState = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("profile_view_state", "6");
            // Sort order of search results.
            String sortOrderSearch = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("sort_order_search", "5");
            String searchOptions = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("search_options", "wind_list");
            String autoRefreshFreq = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("auto_refresh", "15");
            String widgetUpdateInterval = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("widget_update_interval", "60");
            String pushSoundOn = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("push_sound_on", "1");
            String showAds = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_ads", "1");

            // A missing sound name is read as "", which Uri.parse accepts.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
            String path = sp.getString("push_sound_name", "");
            Uri soundUri = Uri.parse(path);

            // When RingtoneManager returns no ringtone for the uri, the title stays "Unknown".
            Ringtone rt = RingtoneManager.getRingtone(CalvaRixApplication.getInstance(), soundUri);
            String ringtoneTitle = "Unknown";
            if (rt != null)
            {
                ringtoneTitle = rt.getTitle(CalvaRixApplication.getInstance());
            }

            String primary = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", "Fish");

            // Both fields come from the same package lookup; if anything throws, version becomes
            // "Not Found" and versionCode keeps its earlier value.
            try
            {
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(CalvaRixApplication.getInstance().getPackageName(), 0);
                version = info.versionName;
                PackageManager pm = getActivity().getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(CalvaRixApplication.getInstance().getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                version = "Not Found";
            }
            catch (Exception e)
            {
                version = "Not Found";
            }
            // Empty strings make up the signed-out state; onPostExecute treats an empty username
            // as signed out.
            String user = "";
            String memberLevel = "";
            String userinfo = "";

            // Only a signed-in user fills the account fields; trial_msg is read only then and
            // defaults to "".
            if (CalvaRixApplication.getInstance() != null && RequestManager.getInstance(CalvaRixApplication.getInstance()).isSignedIn())
            {
                User appUser = RequestManager.getInstance(CalvaRixApplication.getInstance()).getUser();
                user = appUser.getUsername();
                memberLevel = appUser.getMemberLevelName();

                // Written to the fragment field here, from the worker thread.
                SettingsFragment.this.memberLevel = appUser.getMemberLevel();
                userinfo = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("trial_msg", "");
            }

            // Every code is turned into its label here, on the worker thread, so onPostExecute
            // only sets text.
            String mapTypeReadable = getReadableValue(mapType, R.array.PrefMapType, R.array.PrefMapTypeValues);
            String mapOverlayReadable = getReadableValue(mapOverlay, R.array.PrefMapOverlay, R.array.PrefMapOverlayValues);
            String mapLocationReadable = getReadableValue(mapLocation, R.array.PrefYesNo, R.array.PrefShowAdsValues);
            String mapVesselSpeedReadable = getReadableValue(mapVesselSpeed, R.array.PrefYesNo, R.array.PrefShowAdsValues);
            String spotUnitReadable = getReadableValue(spotUnit, R.array.PrefDistanceUnits, R.array.PrefDistanceUnitsValues);
            String windUnitReadable = getReadableValue(windUnit, R.array.PrefWindSpeedUnits, R.array.PrefWindSpeedUnitsValues);
            String temperatureUnitReadable = getReadableValue(temperatureUnit, R.array.PrefTemperatureUnits, R.array.PrefTemperatureUnitsValues);
            String profileViewStateReadable = getReadableValue(profileViewState, R.array.PrefFavoritesOrder, R.array.PrefFavoritesOrderValues);
            String sortOrderSearchReadable = getReadableValue(sortOrderSearch, R.array.PrefSearchOrder, R.array.PrefSearchOrderValues);
            String searchOptionsReadable = getReadableValue(searchOptions, R.array.PrefSearchOptions, R.array.PrefSearchOptionsValues);
            String autoRefreshReadable = getReadableValue(autoRefreshFreq, R.array.PrefAutoRefresh, R.array.PrefAutoRefreshValues);
            String widgetUpdateIntervalReadable = getReadableValue(widgetUpdateInterval, R.array.PrefWidgetInterval, R.array.PrefWidgetIntervalValues);
            String showAdsReadable = getReadableValue(showAds, R.array.PrefAds, R.array.PrefShowAdsValues);

            String pushSoundOnReadable = getReadableValue(pushSoundOn, R.array.PrefYesNo, R.array.PrefShowAdsValues);

            // Display strings are keyed by preference name; username, memberlevel and userinfo
            // carry the account values.
            HashMap<String, String> preferences = new HashMap<String, String>();

            preferences.put("map_type", mapTypeReadable);
            preferences.put("map_overlay", mapOverlayReadable);
            preferences.put("map_location", mapLocationReadable);
            preferences.put("map_vs", mapVesselSpeedReadable);
            preferences.put("distance_unit", spotUnitReadable);
            preferences.put("wind_speed_unit", windUnitReadable);
            preferences.put("temperature_unit", temperatureUnitReadable);
            preferences.put("profile_view_state", profileViewStateReadable);
            preferences.put("sort_order_search", sortOrderSearchReadable);
            preferences.put("search_options", searchOptionsReadable);
            preferences.put("auto_refresh", autoRefreshReadable);
            preferences.put("widget_update_interval", widgetUpdateIntervalReadable);
            preferences.put("push_sound_on", pushSoundOnReadable);
            preferences.put("push_sound_name", ringtoneTitle);
            preferences.put("primary_activity", primary);
            preferences.put("show_ads", showAdsReadable);

            preferences.put("username", user);
            preferences.put("memberlevel", memberLevel);
            preferences.put("userinfo", userinfo);

            return preferences;
        }

        /**
         * Runs on the main thread; it copies the map into the views and swaps the spinner back for
         * the settings container.
         */
        @Override
        protected void onPostExecute(HashMap<String, String> result)
        {
            super.onPostExecute(result);

            // The views may belong to a fragment that has since been detached, so nothing is
            // touched then.
            if (!isAdded())
            {
                return;
            }

            valueMapType.setText(result.get("map_type"));
            valueMapOverlay.setText(result.get("map_overlay"));
            valueShowLocation.setText(result.get("map_location"));
            valueDistance.setText(result.get("distance_unit"));
            valueSpeed.setText(result.get("wind_speed_unit"));
            valueTemperature.setText(result.get("temperature_unit"));
            valueProfile.setText(result.get("profile_view_state"));
            valueSearchOptions.setText(result.get("search_options"));
            valueAutoRefresh.setText(result.get("auto_refresh"));
            valueWidgetUpdateInterval.setText(result.get("widget_update_interval"));
            valueAlertSoundOnOff.setText(result.get("push_sound_on"));
            valueAlertSound.setText(result.get("push_sound_name"));
            valuePrimaryActivity.setText(result.get("primary_activity"));
            valueShowAds.setText(result.get("show_ads"));

            // An empty username means signed out: the logout block is hidden and the sign-in
            // buttons and divider1 shown; any username reverses all four.
            if (TextUtils.isEmpty(result.get("username")))
            {
                logoutBlock.setVisibility(View.GONE);
                btnSignIn.setVisibility(View.VISIBLE);
                btnSignInLearnMore.setVisibility(View.VISIBLE);
                divider1.setVisibility(View.VISIBLE);
            }
            else
            {
                logoutBlock.setVisibility(View.VISIBLE);
                btnSignIn.setVisibility(View.GONE);
                btnSignInLearnMore.setVisibility(View.GONE);
                divider1.setVisibility(View.GONE);
            }

            // Username and member level name go on two lines of one view.
            valueUserInfo.setText(result.get("username") + "\n" + result.get("memberlevel"));
            accountInfo.setText(result.get("userinfo"));

            // Each completed load starts a token check with this fragment as its callback target.
            RequestManager.getInstance(getActivity()).checkToken(SettingsFragment.this);
            hideProgressBar();
            detailSpinningWheel.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            leftMenuCallListener.onUpdateTop();
        }
    }

    /**
     * Uses the thread pool executor, so loads started close together (on create, after login or
     * logout, after the delayed resume refresh) can run at the same time rather than queue.
     */
    @Override
    public void loadPreferencesData()
    {
        asyncTask = new AsyncLoadSettings();
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Rebuilds the three public static lists from comma-separated preference strings. New list
     * objects replace the old ones on each call. Readers holding an old reference keep the old
     * contents. Overlapping loads of the screen run it one at a time.
     */
    private synchronized void loadFeatureAvailability()
    {
        // Fresh lists are assigned before parsing, so readers can see a list that is still being
        // filled.
        sstArrayList = new ArrayList<>();
        adsArrayList = new ArrayList<>();
        chartsArrayList = new ArrayList<>();
        String sst_arraylist = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("sstArrayList", "");
        String ads_arraylist = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("adsArrayList", "");
        String charts_arraylist = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chartsArrayList", "");
        Log.d("sst_arraylist", sst_arraylist);
        // Splitting "a,b" gives ["a","b"], and "a,,b" keeps an empty middle item; trailing empty
        // items are dropped, so "a," gives ["a"].
        String[] items = sst_arraylist.split(",");
        sstArrayList.clear();
        // "".split(",") yields one empty item; this check keeps an empty or blank preference from
        // adding it, leaving the list empty.
        if (sst_arraylist.trim().length() > 0)
        {
            for (int i = 0; i < items.length; i++)
            {
                Log.d("CalvaRix", items[i]);
                sstArrayList.add(items[i]);
            }
        }

        Log.d("ads_arraylist", ads_arraylist);
        // Same parsing as the sst list, from the adsArrayList preference.
        items = ads_arraylist.split(",");
        adsArrayList.clear();
        if (ads_arraylist.trim().length() > 0)
        {
            for (int i = 0; i < items.length; i++)
            {
                Log.d("CalvaRix", items[i]);
                adsArrayList.add(items[i]);
            }
        }

        Log.d("charts_arraylist", charts_arraylist);
        // Same parsing again for the chartsArrayList preference.
        items = charts_arraylist.split(",");
        chartsArrayList.clear();
        if (charts_arraylist.trim().length() > 0)
        {
            for (int i = 0; i < items.length; i++)
            {
                Log.d("CalvaRix", items[i]);
                chartsArrayList.add(items[i]);
            }
        }
    }
}
