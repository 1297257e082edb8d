package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.UpdateMarkersTask;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.IAllSpotsListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import java.util.ArrayList;
import java.util.List;

public class UniversalMapFragment extends PermissionRequestFragment implements OnMapReadyCallback, ISearchable {

	private ImageManager imageManager;
	private final List<Marker> markerList = new ArrayList<>();
	public Marker lastSelectedMarker;
	private Spot lastSelectedSpot;
	private MapScrolledTask task;
	private boolean imageManagerInitializated = false;
	private boolean isCleared;
	private LinearLayout layout;
	private UpdateMarkersTask updateMarkersTask;
	private UpdateOnsiteTask updateOnsiteTask;
	private boolean shouldLoadData = false;
	private List<Spot> spotList = new ArrayList<Spot>();
	private boolean shouldCenter;
	private View emptyFavoritesView;
	private GetForecastMapTask getFMTask;
	private AlertDialog mInfoLoadedDialog;
	private GoogleMap mMap;
	private View markerView;
	
	/**
	 * mode is static, so every instance of this fragment shares it.
	 */
	private static int mode;
	private ClusterManager<OnsiteReportGet> clusterManager;
	private boolean mSpotOnsiteAnimationLoaded = true;
	private boolean mTileOvelayLoaded = true;
	public static boolean refreshAds = true;
	private boolean updateOnScroll = true;
	
	/**
	 * Handles spot-set responses. Every callback marks the spot/onsite load finished, and UI work
	 * is posted to the UI thread.
	 */
	private SpotSetRequest.IOnSpotSetRequestListener spotLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {

		@Override
		public void onSpotsLoaded(final List<Spot> spotList) {
			// A detached fragment has no activity to post to, so the result is dropped.
			if (!isAdded() || getActivity() == null) {
				return;
			}

			// The progress bar hides only once the tile overlay has also finished loading.
			if (mTileOvelayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (refreshAds) {
						refreshAds();
					}
					if (getFMTask != null && getFMTask.getStatus() == AsyncTask.Status.RUNNING) {
						getFMTask.cancel(true);
					}

					// A marker update still in progress is cancelled, so only the latest list
					// drives markerList.
					if (updateMarkersTask != null) {
						updateMarkersTask.cancel(true);
					}

					// The map is cleared at most once until isCleared is reset.
					if (!isCleared) {
						clearMap(false);
						isCleared = true;
					}
					shouldLoadData = true;
					if (mode == 3
							&& (spotList == null || spotList.isEmpty())) {
						emptyFavoritesView.setVisibility(View.VISIBLE);
					} else {
						if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
							emptyFavoritesView.setVisibility(View.GONE);
						}
					}
					// Mode 2 never builds spot markers. Mode 3 with an empty list shows the
					// empty-favorites view instead.
					if (mode != 2) {
						if (imageManagerInitializated) {
							boolean inList = false;
							// updateOnScroll is switched off while a centering pass runs.
							// shouldCenter is consumed by one update.
							if (shouldCenter)
								updateOnScroll = false;
							// Membership is checked by spot id against the previous list. When the
							// spot is found, the open marker view is refilled from
							// lastSelectedSpot. Otherwise the spot is appended to the incoming
							// list.
							if (lastSelectedMarker != null && lastSelectedSpot != null && spotList != null){
								for (Spot spot : UniversalMapFragment.this.spotList){
									if (getActivity() != null && spot.getSpotId()==lastSelectedSpot.getSpotId()){
										inList = true;
										new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot).fillView(markerView);
										break;
									}else{
										inList = false;
									}
								}
								if (!inList){
									spotList.add(lastSelectedSpot);
								}
							}
							// The task takes the incoming list before the field is replaced. A
							// null incoming list leaves the previous field value in place.
							updateMarkersTask = new UpdateMarkersTask(
									getActivity(), mMap, spotList, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);
							// From Honeycomb on, execute() runs tasks one at a time, so the thread
							// pool lets this run alongside other tasks.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							} else {
								updateMarkersTask.execute((Void[]) null);
							}
							if (spotList != null) {
								UniversalMapFragment.this.spotList = spotList;
							}
							if (shouldCenter){
								shouldCenter = false;
							}
						}
					}
				}
			});
		}


		@Override
		public void onSpotLoadFailed() {
			if (mTileOvelayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
		}

		@Override
		public void onInfoLoaded(final double[] infoArray) {
			if (!isAdded()) {
				return;
			}
			if (mTileOvelayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
			// infoArray holds latitude, longitude, a zoom index and a status. Status 0 shows the
			// info dialog and leaves the camera alone. Any other status moves the camera, and
			// status 1 also reloads spots around the center.
			if ((int)infoArray[3] == 0) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The dialog is shown only when none is on screen, so repeated callbacks
						// don't stack dialogs.
						if (mInfoLoadedDialog == null) {
							showInfoLoadedDialog();
						} else if (!mInfoLoadedDialog.isShowing()) {
							showInfoLoadedDialog();
						}
					}
				});
			}
			else {
				// Map the reported zoom index to a camera zoom level
				int zoom = 2;
				// Worked example: index 2 gives zoom 10, index 3 gives 14, and any index outside 0
				// to 3 falls back to 12.
				switch ((int) infoArray[2]) {
					case 0:
						zoom = 2;
						break;
					case 1:
						zoom = 7;
						break;
					case 2:
						zoom = 10;
						break;
					case 3:
						zoom = 14;
						break;
					default:
						zoom = 12;
				}
				final double centerLat = infoArray[0];
				final double centerLon = infoArray[1];
				if ((int)infoArray[3] == 1) {
					Location location = new Location(LocationManager.GPS_PROVIDER);
					location.setLatitude(centerLat);
					location.setLongitude(centerLon);
					// Mode 4 passes 1 to the location request and every other mode passes 0.
					// Results come back to this same listener.
					RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, mode == 4 ? 
							1 : 0, spotLoadingListener);
				}
				Log.d("CalvaRix", centerLat + " | " + centerLon + " | " + (int) infoArray[2] + " | " + zoom);
				final int zoomLevel = zoom;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mMap != null) {
							mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLon), zoomLevel));
						}
					}
				});
			}
		}

		@Override
		public void onSpotMarkerLoaded(Spot spot) {

		}
	};
	
	/**
	 * Handles all-spots and onsite responses. Spot and info handling mirror spotLoadingListener,
	 * except that info never triggers a location reload.
	 */
	private IAllSpotsListener allSpotsListener = new IAllSpotsListener() {
		
		@Override
		public void onGetOnsiteReports(List<OnsiteReportGet> onsiteReports) {
			// Here the progress state is updated before the attachment check, so it changes even
			// when the fragment is detached.
			if (mTileOvelayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
			if (!isAdded() || getActivity() == null) {
				return;
			}
			if (refreshAds) {
				refreshAds();
			}
			if (!isCleared) {
				clearMap(false);
				isCleared = true;
			}
			// The reports are handed to the cluster manager through a background task.
			// onsiteReportsListener receives its result.
			updateOnsiteTask = new UpdateOnsiteTask(getActivity(), imageManager, onsiteReports, clusterManager,
					onsiteReportsListener);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				updateOnsiteTask.execute((Void[]) null);
			}
		}
		
		@Override
		public void onOnsiteReportLoaded(OnsiteReportGet onsiteReport) {
			
			// A single loaded report calls insteadOfZoom and makes no camera move of its own.
			insteadOfZoom();	
			
			mSpotOnsiteAnimationLoaded = true;
		}
		
		@Override
		public void onSpotsLoaded(final List<Spot> spotList) {
			if (!isAdded() || getActivity() == null) {
				return;
			}

			if (mTileOvelayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (refreshAds) {
						refreshAds();
					}
					if (getFMTask != null && getFMTask.getStatus() == AsyncTask.Status.RUNNING) {
						getFMTask.cancel(true);
					}

					if (updateMarkersTask != null) {
						updateMarkersTask.cancel(true);
					}

					if (!isCleared) {
						clearMap(false);
						isCleared = true;
					}
					shouldLoadData = true;
					if (mode == 3
							&& (spotList == null || spotList.isEmpty())) {
						emptyFavoritesView.setVisibility(View.VISIBLE);
					} else {
						if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
							emptyFavoritesView.setVisibility(View.GONE);
						}
					}
					if (mode != 2) {
						if (imageManagerInitializated) {
							if (shouldCenter)
								updateOnScroll = false;
							// Unlike the id loop in the other listener, this uses contains on the
							// previous list, so it relies on Spot equality.
							if (lastSelectedMarker != null && lastSelectedSpot != null && spotList != null && !UniversalMapFragment.this.spotList.contains(lastSelectedSpot)){
								spotList.add(lastSelectedSpot);
							}
							
							updateMarkersTask = new UpdateMarkersTask(
									getActivity(), mMap, spotList, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								Log.d("START UPDATE ", "MARKERS");
								updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							} else {
								updateMarkersTask.execute((Void[]) null);
							}
							if (spotList != null) {
								UniversalMapFragment.this.spotList = spotList;
							}
							if (shouldCenter){
								shouldCenter = false;
							}
						}
					}
				}
			});
		}

		@Override
		public void onSpotLoadFailed() {
			if (mTileOvelayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
		}

		@Override
		public void onInfoLoaded(final double[] infoArray) {
			if (!isAdded()) {
				return;
			}
			if (mTileOvelayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
			if ((int)infoArray[3] == 0) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (mInfoLoadedDialog == null) {
							showInfoLoadedDialog();
						} else if (!mInfoLoadedDialog.isShowing()) {
							showInfoLoadedDialog();
						}
					}
				});
			}
			else {
				// Map the reported zoom index to a camera zoom level
				int zoom = 2;
				switch ((int) infoArray[2]) {
					case 0:
						zoom = 2;
						break;
					case 1:
						zoom = 7;
						break;
					case 2:
						zoom = 10;
						break;
					case 3:
						zoom = 14;
						break;
					default:
						zoom = 12;
				}
				final double centerLat = infoArray[0];
				final double centerLon = infoArray[1];
				Log.d("CalvaRix", centerLat + " | " + centerLon + " | " + (int) infoArray[2] + " | " + zoom);
				final int zoomLevel = zoom;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mMap != null) {
							mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLon), zoomLevel));
						}
					}
				});
			}
		}

		@Override
		public void onSpotMarkerLoaded(Spot spot) {

		}
	};

}
