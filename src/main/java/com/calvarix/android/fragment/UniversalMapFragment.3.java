package com.calvarix.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LocationRequest;
import com.calvarix.android.R;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.OnInfoWindowElemTouchListener;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class UniversalMapFragment extends PermissionRequestFragment implements
		ISearchable, OnMapReadyCallback {

	private static int mode;
	private static TextView mDateTextView;
	private static SeekBar mSeekBar;
	public static ArrayList<Date> dateValues;
	public static Date currentDateValue;
	public static boolean sSettingsChanged;
	public static boolean refreshAds = true;

	private GoogleMap mMap;
	private MapSettingsControl mSettings;

	private String activeModelTimeStep;

	private String selectedModelId;

	private Spot forecastSpot;

	private AsyncTask modelDataByLatLonReuest;

	// info window
	private MapWrapperLayout mapWrapperLayout;
	private ViewGroup infoWindow;
	private TextView title;
	private TextView windSpeed;
	private TextView date;
	private TextView info;
	private RelativeLayout contentLayout;
	private TextView mainTitle;
	private ProgressBar infoProgress;

	private OnInfoWindowElemTouchListener moreBtnListener;

	private OnInfoWindowElemTouchListener saveSpotBtnListener;

	/**
	 * getInfoWindow returns the whole custom view, so the map never calls getInfoContents, which
	 * returns null.
	 */
	private GoogleMap.InfoWindowAdapter forecastInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

		@Override
        public View getInfoWindow(Marker marker) {
			moreBtnListener.setMarker(marker);
            saveSpotBtnListener.setMarker(marker);

			mainTitle.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
            windSpeed.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            info.setVisibility(View.VISIBLE);

			mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
            
            // Integer.parseInt throws NumberFormatException for both non-numeric and null ids, so
            // either case requests model -1.
            int modelId;
            try {
                modelId = Integer.parseInt(selectedModelId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                modelId = -1;
            }
            
            // A fetch starts only while updateForecastInfo is true. The handler sets it false
            // before re-showing the window, so the second getInfoWindow call displays the loaded
            // text instead of starting another request.
            if (updateForecastInfo) {
            	// cancel any request still pending
            	if(modelDataByLatLonReuest != null) {
                	modelDataByLatLonReuest.cancel(true);
            	}
            	
                title.setText("");
                windSpeed.setText("");
                date.setText("");
                info.setText("");                
                infoProgress.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);
                
                modelDataByLatLonReuest = com.braravio.library.request.RequestManager.getInstance().getModelDataByLatLon(getActivity(), WFConfig.apiKey, 
                		marker.getPosition().latitude, marker.getPosition().longitude, modelId, new Handler() {

    				@Override
    				public void handleMessage(Message msg) {
    					super.handleMessage(msg);
						//request manager always returns a list
    					List<ModelData> receivedModelDataCollection = (List<ModelData>) msg.obj;
    					if (infoProgress != null) {
    						infoProgress.setVisibility(View.GONE);
    					}
    					if (contentLayout != null) {
    						contentLayout.setVisibility(View.VISIBLE);
    					}
    					// Only the second entry of the returned list is used. If it is null, the
    					// spinner is hidden and the fields stay blank.
    					if (receivedModelDataCollection.get(1) == null) {
    						return;
    					}

    					ModelData activeModel = receivedModelDataCollection.get(1);
    					ArrayList<ModelDataObject> activeModelObservations = activeModel.getModelData();

    					//update title
    					title.setText(R.string.forecasted_wind);

                        // Both formats use the same pattern, but only the output one is pinned to
                        // UTC. The round trip rewrites activeModelTimeStep into the UTC form used
                        // by getModel_run_time_utc, so the two can be compared as strings. For
                        // example, 14:00:00-0500 becomes 19:00:00+0000.
                        SimpleDateFormat utcOutputSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
						SimpleDateFormat utcSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
    					utcOutputSdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    					try {
    						String currentTime = utcOutputSdf.format(utcSdf.parse(activeModelTimeStep));

    						//step through model values until matching timestamp and save index
							int index = 0;
    						// If nothing matches, index ends equal to the list size, and the next
    						// line falls back to the first observation.
    						for (ModelDataObject raw : activeModelObservations) {
								if (raw.getModel_run_time_utc().equals(currentTime)){
									break;
								}
								index++;
							}
    						
    						ModelDataObject chosen = index < activeModelObservations.size() ? activeModelObservations.get(index) : activeModelObservations.get(0);
    						
    						//update data
							double windSpeedAvg = chosen.getWind_speed();
							String windDir = chosen.getWind_dir_text();

    						// shortDateSdf keeps the device's default time zone, so the run date
    						// and the forecast time below are shown in local time. The parse step
    						// still honours the offset written in the string.
    						SimpleDateFormat shortDateSdf = new SimpleDateFormat("E dd MMM yyyy");
    						String runDate = shortDateSdf.format(utcOutputSdf.parse(chosen.getModel_run_time_utc()));


							String spotName = String.format("%s %s %s", activeModel.getModelName(), chosen.getModel_run_name(), runDate);

							SimpleDateFormat shortDateTimeSdf = new SimpleDateFormat("E dd MMM h a");
							String timeInfo = shortDateTimeSdf.format(utcOutputSdf.parse(chosen.getModel_time_utc()));

    						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
    						// The unit is only a label; windSpeedAvg is shown as received, with no
    						// conversion, and falls back to "mph" when the preference is unset.
    						String windSpeedUnit = preferences.getString("wind_speed_unit", "mph");

    						windSpeed.setText(String.format("%.1f %s %s", windSpeedAvg, windSpeedUnit, windDir));
							date.setText(timeInfo);
							info.setText(spotName);

                            //save/favorite spot
							forecastSpot = new Spot();
							// Locale.US keeps a dot as the decimal separator on every device,
							// giving a name like (12.346,-3.210).
							forecastSpot.setName(String.format(Locale.US, "(%.3f,%.3f)", marker.getPosition().latitude, marker.getPosition().longitude));
                            forecastSpot.setType(-1);
                            forecastSpot.setLatitude(marker.getPosition().latitude);
                            forecastSpot.setLongitude(marker.getPosition().longitude);
							forecastSpot.setTimestampByString(chosen.getModel_time_utc());
							forecastSpot.setWindSpeedAvg(chosen.getWind_speed());
							forecastSpot.setWindDirectionDeg(chosen.getWind_dir());
							forecastSpot.setWindDirectionTxt(chosen.getWind_dir_text());
							forecastSpot.setAirTemp(chosen.getTemperature());
                            forecastSpot.setWindDesc("");

						} catch (ParseException e) {
    						e.printStackTrace();
    					}

    					// Only a window that is still open is refreshed; otherwise
    					// updateForecastInfo stays true and the next open fetches again.
    					if (marker.isInfoWindowShown()) {
    						updateForecastInfo = false;
    						//re-show so the info window picks up the new content
    						marker.hideInfoWindow();
    						marker.showInfoWindow();
    					}
    				}
    			});
            }

			return infoWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
        	return null;
        }
	};

	private boolean updateForecastInfo;
	private boolean isOutside;
	private EditText mSaveMapViewTxt;
	private ISaveMapDialogListener mSaveMapListener;
	private EditText mSearchView;
	private String mActionbarText;
	private String mSaveMapText;
	private RelativeLayout mSaveMapLayout;
	private AlertDialog mSearchDialog;
	private AlertDialog mSaveMapDialog;
	private boolean isSearchDialog;
	private boolean isSaveMapDialog;
	private boolean isCleared;
	private AlertDialog mInfoLoadedDialog;
	private boolean isInfoLoadedDialog;
	private boolean mSpotOnsiteAnimationLoaded = true;
	private boolean mTileOvelayLoaded = true;

	/**
	 * isOutside picks the negative button's label and decides whether onChoiceMade runs after
	 * either button. The dialog is built once; later calls only swap the view and relabel the
	 * negative button.
	 */
	public void showSaveMapDialog(boolean isOutside) {

		this.isOutside = isOutside;
		if (mSaveMapText != null) {
			mSaveMapViewTxt.setText(mSaveMapText);
		} else {
			mSaveMapViewTxt.setText("");
			//default name from the user's map count
			int uid = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
			// The default name uses a per-profile counter, so profile 7 reads key "map_count7" and
			// gets "Map 0" when the key is absent.
			mSaveMapViewTxt.setText(getString(R.string.Map)+" "+PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("map_count"+uid, 0));
		}
		// Move the cursor to the end
		mSaveMapViewTxt.setSelection(mSaveMapViewTxt.length());

		String btnText;
		if (isOutside) {
			btnText = getString(R.string.discard);
		} else {
			btnText = getString(R.string.cancel);
		}
		if (mSaveMapDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(mSaveMapLayout).setTitle(R.string.map_name)
					.setCancelable(false)
					.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saving needs a network connection, a map and settings; if any is
							// missing, nothing is saved, yet the steps below still run.
							if (Util.isNetworkConnected(getActivity())) {
								if (mMap!=null) {
									if (mSettings != null) {
										saveMap(mSaveMapViewTxt.getText()
												.toString());
									}
								}
							} else {
								Toast.makeText(getActivity(),
										R.string.NoInternet, Toast.LENGTH_SHORT)
										.show();
							}
							// The changed flag is cleared whether or not the save actually ran.
							sSettingsChanged = false;
							if (UniversalMapFragment.this.isOutside) {

								//leave current context
								mSaveMapListener.onChoiceMade();

							}
							dialog.dismiss();

						}
					});
			builder.setNegativeButton(btnText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sSettingsChanged = false;
					//leave context
					if (UniversalMapFragment.this.isOutside) {
						mSaveMapListener.onChoiceMade();
					}
					dialog.dismiss();
				}
			});
			mSaveMapDialog = builder.create();
			mSaveMapDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mSaveMapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isSaveMapDialog = false;
				}
			});
			mSaveMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isSaveMapDialog = false;
				}
			});
		} else {
			mSaveMapDialog.setView(mSaveMapLayout);
			mSaveMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(btnText);
		}
		mSaveMapDialog.show();
		// The flag is set after show() so showDialogs can reopen this dialog with the same
		// isOutside value.
		isSaveMapDialog = true;
	}

	private void showSearchDialog() {
		if (mActionbarText != null) {
			mSearchView.setText(mActionbarText);
			mSearchView.setSelection(mSearchView.length());
		} else {
			mSearchView.setText("");
		}

		if (mSearchDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(mSearchView).setTitle(R.string.Search)
					.setCancelable(false)
					.setNeutralButton(R.string.Search, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								performSearch();
								dialog.dismiss();
							}
					}
					).setNegativeButton(
							R.string.my_location, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									onLocationClicked();
									dialog.dismiss();
								}

							});
			// Only Cancel clears isSearchDialog; the dismiss listener below is empty. After "My
			// location" the flag stays set, which onRequestPermissionsResult needs before it will
			// run the search.
			builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					isSearchDialog = false;
				}
			});
			mSearchDialog = builder.create();
			mSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mSearchDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {}
					});
			mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {}
			});

		} else {
			mSearchDialog.setView(mSearchView);
		}

		mSearchDialog.show();
		isSearchDialog = true;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Code 10 must match the request made in onLocationClicked.
		switch(requestCode) {
			case 10:
				if (isSearchDialog && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Location location = LocationRequest.getProvidersLocation(getActivity());
					// Without a provider location nothing happens, and isSearchDialog stays set.
					if (location != null) {
						mSearchView.setText(String.format("%f,%f",location.getLatitude(), location.getLongitude()));
						performSearch();
						isSearchDialog = false;
					}
				}
		}
	}

	public void onLocationClicked() {
		// requestPermissions returns at once, so the analytics event logs the current searchLat
		// and searchLong, not the location found later.
		requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 10);
		if (isAdded() && getActivity()!=null && getContext()!=null) {
			AnalyticsHelper.getInstance().logSearchEvent(String.format("%.3f,%.3f", searchLat, searchLong), "Search_Dialog", getContext());
		}
	}

	/**
	 * Reopens each dialog whose flag still says it was showing. The flags are cleared only by
	 * their own dismiss, cancel or button handlers.
	 */
	private void showDialogs() {
		if (isInfoLoadedDialog) {
			showInfoLoadedDialog();
		}
		if (isSearchDialog) {
			showSearchDialog();
		}
		if (isSaveMapDialog) {
			showSaveMapDialog(isOutside);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof ISaveMapDialogListener) {
			mSaveMapListener = (ISaveMapDialogListener) activity;
		}

		// Any local "WF_LOGIN_SUCCESS" broadcast makes this fragment re-run checkFeatures.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateAvailableFeaturesListener,
				new IntentFilter("WF_LOGIN_SUCCESS"));
	}

	private BroadcastReceiver updateAvailableFeaturesListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkFeatures();
		}
	};

	/**
	 * mode and mSeekBar are static, so creating an instance changes state seen by every instance.
	 * The mode is also written synchronously with commit().
	 */
	public static UniversalMapFragment instance(int type) {
		UniversalMapFragment st8radar = new UniversalMapFragment();
		Bundle args = new Bundle();
		args.putInt("mode_key", type);
		st8radar.setArguments(args);
		PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit()
				.putInt("observation_map_mode", type).commit();
		mode = type;
		// Resets the time slider only for modes 5 and 6, and only if one already exists.
		if (mode == 5 || mode == 6) {
			//reset the time slider
			if (mSeekBar!=null) {
				mSeekBar.setProgress(24);
				mSeekBar.setSecondaryProgress(0);
			}
		}
		return st8radar;
	}

	private GetOnsiteReportsRequest.IOnGetOnsiteReportsListener onsiteReportsListener = new GetOnsiteReportsRequest.IOnGetOnsiteReportsListener() {
		@Override
		public void onGetOnsiteReports(List<OnsiteReportGet> activeObservations) {
			// The progress bar is hidden only once the tile overlay has loaded too; otherwise that
			// path hides it.
			if (mTileOvelayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;

			// The loaded flag is set before the detach check, so a report arriving after detach
			// still marks the animation as finished.
			if (!isAdded() || getActivity()==null) {
				return;
			}
			if (UniversalMapFragment.refreshAds) {
				refreshAds();
			}

			// The map is cleared only on the first batch after isCleared was reset.
			if (!isCleared) {
				clearMap(false);
				isCleared = true;
			}

			updateOnsiteTask = new UpdateOnsiteTask(getActivity(), UniversalMapFragment.this.imageManager,
					activeObservations, clusterManager, onsiteReportsListener);
			// On API 11 and later, execute() runs tasks one at a time, so the thread pool lets
			// this task run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT>=11) {
				updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				updateOnsiteTask.execute((Void[]) null);
			}

		}

		@Override
		public void onOnsiteReportLoaded(OnsiteReportGet spi) {
			insteadOfZoom();
			mSpotOnsiteAnimationLoaded = true;
		}
	};

	private ClusterManager<OnsiteReportGet> clusterManager;
	private ImageManager imageManager;

	private UpdateOnsiteTask updateOnsiteTask;

	/**
	 * Integer division truncates toward zero: 90 minutes gives 1, and -90 minutes gives -1.
	 */
	private static int hoursBetween(Date d1, Date d2)
	{
		return (int) ((d2.getTime() - d1.getTime()) / 3600000);
	}

	public static void updateDateTextViewExternal(int newKey) {

		// Keys at or beyond the list size are ignored, leaving the current date unchanged.
		if (dateValues.size() <= newKey) {
			return;
		}

		currentDateValue = dateValues.get(newKey);
		mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
	}

	public static void updateSeekBarExternal(final int position) {
		mSeekBar.setProgress(position);
	}

	public float searchLat;
	public float searchLong;

	/**
	 * Unlike the other dialogs, this one is rebuilt on every call.
	 */
	private void showInfoLoadedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("We couldn't find any wind information near where you searched.  Try entering a City, Zip, Postal Code, Lat/Lon, or Beach name.")
				.setTitle("No Results")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		mInfoLoadedDialog = builder.create();
		mInfoLoadedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isInfoLoadedDialog = false;
			}
		});
		mInfoLoadedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isInfoLoadedDialog = false;
			}
		});
		mInfoLoadedDialog.show();
		isInfoLoadedDialog = true;
	}

}
