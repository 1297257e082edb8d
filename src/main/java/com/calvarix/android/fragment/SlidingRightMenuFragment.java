/*
 * Shows the details of one spot in a side menu: a header, a favourite star and a pull-to-refresh
 * list filled by RightSideMenuAdapter. A spot arrives either as an id, which is fetched on a
 * background task, or as a ready Spot object. Both paths end in obtainSpotData, which switches
 * between the list and the empty view and picks the star drawable. The spot id is also written to
 * the default shared preferences under a search key. Tapping the star either adds the spot to the
 * profile, or, for a favourite spot and a signed-in user, starts a request chain: alert devices,
 * then alerts, then a spot set, then AlertSetupActivity. The fields mSpot, mSpotId, alertDeviceId
 * and the static keepSpot are shared by all these callbacks.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvarix.android.R;
import com.calvarix.android.RightSideMenuAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.Iterator;
import java.util.List;

public class SlidingRightMenuFragment extends BaseFragment {
    private TypefacedTextView mHeader;
    private TypefacedTextView emptyView;
    private PullToRefreshListView listView;
    private RightSideMenuAdapter mAdapter;

    private ProgressBar progressBar;

    private int mSpotId;
    private Spot mSpot = null;
    private ImageView favourite;
    /**
     * Static, so one flag covers every instance in the process. It is set when a spot is assigned
     * and cleared by clearSpot, and onCreateView reloads the saved spot id only while it is true.
     */
    private static boolean keepSpot;
    /**
     * Holds the id of the device returned by the first alert request, and stays 0 until then. The
     * alerts handler uses it to filter active alerts.
     */
    public int alertDeviceId = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_sliding_right_menu_list, container, false);

        mHeader = (TypefacedTextView)view.findViewById(R.id.header);
        emptyView = (TypefacedTextView)view.findViewById(R.id.emptyView);
        favourite = (ImageView)view.findViewById(R.id.favourite);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

        listView = (PullToRefreshListView)view.findViewById(R.id.rightMenuList);
        // The host activity is cast to IStartActivityListener, so a host that does not implement
        // it throws ClassCastException when the view is created.
        mAdapter = new RightSideMenuAdapter(getActivity(), fragmentLoader, (IStartActivityListener) getActivity());
        listView.setAdapter(mAdapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull reloads whatever spot mSpotId currently holds, so it assumes a spot id
                // has already been set.
                GetDataTask task = new GetDataTask();
                // Android 3.0 or higher
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }else{
                    task.execute((Void[])null);
                }
            }
        });

        // A freshly created instance has no spot yet, so it starts in the placeholder state that
        // clearSpot also produces.
        if (mSpot == null) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            favourite.setVisibility(View.GONE);
            mHeader.setText(R.string.options);

        }

        fixBackgroundRepeat(view);

        // The saved id is reloaded only while the static keepSpot is still true. A clearSpot call
        // before recreation therefore prevents the old spot from coming back.
        if(savedInstanceState != null && keepSpot){
            setData(savedInstanceState.getInt("spotsId"),0);
        }

        favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFavoriteStatus();
            }
        });
        return view;
    }

    private class GetDataTask extends AsyncTask<Void, Void, Spot> {

        @Override
        protected Spot doInBackground(Void... params) {
                // The id is stored before the fetch, so the preference reflects the requested spot
                // even if the fetch returns null. commit writes synchronously, which is acceptable
                // on this worker thread.
                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                preferences.putString("search_parameter_spotid", String.valueOf(mSpotId));
                preferences.commit();
            // mSpot is written on the worker thread and read in onPostExecute on the UI thread.
            mSpot = RequestManager.getInstance(getActivity()).getSpotById(mSpotId);
                return mSpot;
        }

        @Override
        protected void onPostExecute(Spot result) {
            // obtainSpotData hands the new spot to the adapter first. onRefreshComplete then ends
            // the pull indicator once the list is current.
            obtainSpotData();
            mAdapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            super.onPostExecute(result);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "spotsId", the same key that onCreateView reads back.
        outState.putInt("spotsId", mSpotId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Loads a spot by id off the UI thread and then refreshes the views through obtainSpotData.
     */
    public void setData(int spotId, int mode) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The application instance is used here instead of getActivity(), so the
                // background work does not depend on the fragment being attached.
                keepSpot = true;
                mSpotId = spotId;
                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit();
                preferences.putString("search_parameter_spotid", String.valueOf(spotId));
                preferences.commit();

                mSpot = RequestManager.getInstance(CalvaRixApplication.getInstance()).getSpotById(spotId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                obtainSpotData();
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }else{
            task.execute();
        }
    }

    /**
     * Synchronous variant with no network request. The spot must be non-null, because its id is
     * read straight away.
     */
    public void setData(Spot spot) {
            keepSpot = true;
            mSpotId = spot.getSpotId();
            mSpot = spot;
            obtainSpotData();
    }

    /**
     * Resets to the placeholder state, and clearing keepSpot stops the spot being restored later.
     * The views must already exist, so this is only valid after onCreateView.
     */
    public void clearSpot() {
        mSpot = null;
        keepSpot = false;
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        favourite.setVisibility(View.GONE);
        mHeader.setText(R.string.options);
    }

    /**
     * The listView check lets this run before the view is created without touching the adapter.
     */
    private void setAdapterData() {
        if (listView != null) {
            mAdapter.setInfo(mSpot);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The star defaults to add_favorite and changes only for a signed-in user whose spot is a
     * favourite. For example, a favourite spot seen while signed out keeps add_favorite.
     */
    private void obtainSpotData() {
        int star_drawable = R.drawable.add_favorite;
        if (mSpot != null) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            favourite.setVisibility(View.VISIBLE);

            setAdapterData();


            if (mSpot.getName() != null) {
                mHeader.setText(mSpot.getName());
            }
            // Any exception from the sign-in or favourite checks is caught, and the star keeps the
            // drawable chosen so far.
            try {
            	if(RequestManager.getInstance(getActivity()).isSignedIn()) {            		
            		 	if (mSpot.isFavorite()) {
                         star_drawable = R.drawable.add_favorite_registered;
             			 } else {
             				 star_drawable = R.drawable.add_favorite;
             			 }
            	} else {
            		if (mSpot.isFavorite()) {
            		}
            	}
            } catch (Exception e) {
               
            }
            // getResources needs an attached fragment, and this method can run from async
            // callbacks after the fragment has been detached.
            if (isAdded())
                favourite.setImageDrawable(getResources().getDrawable(star_drawable));
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            favourite.setVisibility(View.GONE);
        }
    }

    /**
     * Relies on mSpot being non-null. The star is only visible when obtainSpotData has found a
     * spot.
     */
    private void switchFavoriteStatus() {
    	
    	if (Util.isNetworkConnected(getActivity())) {
    		
		        int star_drawable;
		        // A favourite spot with a signed-in user starts the alert chain, while a
		        // signed-out user only gets the animation. A spot that is not yet a favourite is
		        // added to the profile and marked favourite locally in either case.
		        if (mSpot.isFavorite()) {
		            if(RequestManager.getInstance(getActivity()).isSignedIn()) {
		            	star_drawable = R.drawable.add_favorite_registered;
		            	addNewAlert();
		            } else {
		            	star_drawable = R.drawable.add_favorite;
		            }
		        } else {
		        	if(RequestManager.getInstance(getActivity()).isSignedIn()) {
		        		star_drawable = R.drawable.add_favorite_registered;
		        	} else {
		        		star_drawable = R.drawable.add_favorite;				
		        	}
		        	RequestManager.getInstance(getActivity()).addSpotToProfile(mSpot, null);
		        	mSpot.setFavorite(true);
		        }
		
		        // A signed-out user sees the star animation but no drawable change. A signed-in
		        // user gets the drawable chosen above.
		        if(!RequestManager.getInstance(getActivity()).isSignedIn()) {
		            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.star_animation);
		            favourite.startAnimation(anim);
		        } else {
		            favourite.setImageDrawable(getResources().getDrawable(star_drawable));
		        }
    	} else {
    		// Without a network connection only a toast is shown, and neither the spot nor the
    		// star changes.
    		Toast.makeText(getActivity(), R.string.NoInternet,
                    Toast.LENGTH_SHORT).show();
    	}
    }
    


    /**
     * First step of the alert chain: alert devices, then alerts, then the spot set, then
     * AlertSetupActivity. The progress bar shown here is hidden when the alerts request fails,
     * or in onSpotsLoaded or onSpotLoadFailed.
     */
    private void addNewAlert() {
    	showProgressBar();
    	
    	// The request is handed the alertDevicesRefreshed handler, which continues the chain with
    	// the device it receives.
    	UrlBuilder getAlertDevicesUri = new UrlBuilder(getActivity(),
                "/wxengine/rest/alert/getAlertDevices");
    	
    	AlertDevicesRequest refreshAlertDevicesTask = new AlertDevicesRequest(getActivity(), alertDevicesRefreshed);
    	// Android 3.0 or higher
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	refreshAlertDevicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAlertDevicesUri);
        } else {
        	refreshAlertDevicesTask.execute(getAlertDevicesUri);
        }     
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs on that thread.
     */
    private Handler alertDevicesRefreshed = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The message is expected to carry an AlertDevice in obj. Its id is kept for filtering
            // the alerts in the next step.
            AlertDevice alertDevice = (AlertDevice) msg.obj;

            alertDeviceId = alertDevice.getId();
            
            UrlBuilder getAlertsUri = new UrlBuilder(getActivity(),
                    "/wxengine/rest/alert/getAlerts");

            getAlertsUri.addParameter(
                    "device_type_ids",
                    5);

            // Completion is reported to allAlertsRefreshed, which builds the spot list for the
            // next request.
            AlertRequest refreshAlertsTask = new AlertRequest(getActivity(), allAlertsRefreshed);
            // Android 3.0 or higher
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {       
                refreshAlertsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                		getAlertsUri);
            } else {         
                refreshAlertsTask.execute(getAlertsUri);
            }
        }
    };
    

    
    private Handler allAlertsRefreshed = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	Log.d("SlidingRightMenuFragment", "allAlertsRefreshed");
        	
            // A what of 1 marks success. Any other value logs, hides the progress bar and ends the
            // chain.
            if (msg.what == 1) {
            	Log.d("SlidingRightMenuFragment", "getAlertsSuccess");
                String strActiveSpotList = "";
                // The alerts are read from the static list in AllAlertsFragment rather than from
                // the message.
                List<Alert> alertItemsList = AllAlertsFragment.alertsList;
                Iterator<Alert> itr = alertItemsList.iterator();
                while (itr.hasNext()) {
                	Log.d("SlidingRightMenuFragment", "getAlertsSuccess-1");
                    Alert a = itr.next();
                    
                    if (a.isActive()) {
                    	Log.d("SlidingRightMenuFragment", "isActive");
                    	Log.d("SlidingRightMenuFragment", String.valueOf(alertDeviceId));
                    	Log.d("SlidingRightMenuFragment", String.valueOf(a.getAlertDeviceId()));
                    	// Compare whole comma-separated entries so that one id is not matched inside another
                    	if ((a.getAlertDeviceId() == alertDeviceId) && (!("," + strActiveSpotList).contains("," + String.valueOf(a.getSpotId()) + ","))) {
                    		Log.d("SlidingRightMenuFragment", String.valueOf(a.getSpotId()));
                    		// Each spot id is appended with a trailing comma. For example, with
                    		// "12,3," spot 3 is skipped because ",12,3," contains ",3,", while
                    		// spot 1 is appended to give "12,3,1,".
                    		strActiveSpotList = strActiveSpotList + String.valueOf(a.getSpotId());
                    		strActiveSpotList = strActiveSpotList + ",";
                    	}
                    }
                }

                // If the fragment has been detached, no spot set request is sent and the chain
                // stops here.
                if (isAdded()) {
                	
                	UrlBuilder searchUri = new UrlBuilder(getActivity(),	
                			"/wxengine/rest/spot/getSpotSetByList");
                	searchUri.addParameter(
                			"spot_list",
                			strActiveSpotList);
                	searchUri.addParameter(
                    		"alertRequest",
                    		"true");
                	
                    // The result goes to alertsRefreshed, which decides between editing an
                    // existing alert and creating a new one.
                    SpotSetRequest searchTask = new SpotSetRequest(getActivity(), SpotSetRequest.BOTH, alertsRefreshed);

                    
                    // Android 3.0 or higher
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {       
                        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                searchUri);
                    } else {         
                        searchTask.execute(searchUri);
                    }  

                } 
            } else {
            	Log.d("SlidingRightMenuFragment", "getAlertsFailed");
            	hideProgressBar();
            }

         
        }

    };
    
    /**
     * Last step of the chain. It opens AlertSetupActivity for the current spot and then hides the
     * progress bar.
     */
    private SpotSetRequest.IOnSpotSetRequestListener alertsRefreshed = new 
			SpotSetRequest.IOnSpotSetRequestListener() {
		
		@Override
		public void onSpotsLoaded(List<Spot> items) {
			if (isAdded() && RequestManager.getInstance(getActivity()).isSignedIn()) {	        
	
	            boolean alertExists = false;
	
	            List<Alert> alertItemsList = AllAlertsFragment.alertsList;
	
	            Iterator<Alert> itr = alertItemsList.iterator();
	
	            while (itr.hasNext()) {
	                Alert a = itr.next();
	
	                // The first alert whose spot matches the current spot wins, and the break
	                // stops the search. This match checks neither the active flag nor the device
	                // id used when building the spot list.
	                if (a.getSpotId() == mSpot.getSpotId()) {
	                    alertExists = true;
	
	                    // Every setting of the existing alert is copied into extras, so the setup
	                    // screen opens pre-filled for editing.
	                    Intent modifyIntent = new Intent(getActivity(),
	                            AlertSetupActivity.class);
	
	                    modifyIntent.putExtra("_id",
	                            a.getSpotId());
	                    modifyIntent.putIntegerArrayListExtra("alertDirections",
	                            a.getDirections());
	                    modifyIntent.putExtra("alertMinThreshold", a.getWindMin());
	                    modifyIntent.putExtra("alertMaxThreshold", a.getWindMax());
	                    modifyIntent.putExtra("alertTrigger", a.getTrigger());
	                    modifyIntent.putExtra("alertFrequency", a.getFrequency());
	                    modifyIntent.putExtra("fromHour", a.getFromHour());
	                    modifyIntent.putExtra("fromMinute", a.getFromMinute());
	                    modifyIntent.putExtra("toHour", a.getToHour());
	                    modifyIntent.putExtra("toMinute", a.getToMinute());
	                    modifyIntent.putExtra("alertStationName",
	                            String.valueOf(a.getAlertName()));
	                    modifyIntent.putExtra("alertId",
	                            a.getAlertId());
	                    modifyIntent.putIntegerArrayListExtra("alertDays",
	                            a.getDays());
	                    modifyIntent.putExtra("alertEnabled", a.isEnabled());
	
	                    startActivity(modifyIntent);
	                    break;
	                }
	            }
	
	            // A new alert gets only the spot id and name, so the setup screen starts with its
	            // own defaults.
	            if (!alertExists) {
	                Intent addAlertsIntent = new Intent(getActivity(),
	                                AlertSetupActivity.class);
	
	                    addAlertsIntent.putExtra("_id",
	                            mSpotId);
	                    addAlertsIntent.putExtra("alertStationName",
	                            mSpot.getName());
	
	                    startActivity(addAlertsIntent);
	            }
	                
	            hideProgressBar();
	        }
		}
	
		@Override
		public void onSpotMarkerLoaded(Spot item) {
			
		}
		
		@Override
		public void onInfoLoaded(double[] points) {
		}
		
		@Override
		public void onSpotLoadFailed() {
			// On failure the only action is hiding the progress bar started in addNewAlert.
			hideProgressBar();
		}
	};
	
    @Override
    public void showProgressBar() {
    	// Posting through runOnUiThread lets the request callbacks call this from any thread. The
    	// isAdded check avoids a null activity after detaching.
    	if (isAdded()) {
    		getActivity().runOnUiThread(new Runnable() {
            
    			@Override
    			public void run() {
    				progressBar.setVisibility(View.VISIBLE);
    			}  			
    		});
    		
    	}    	    	
    }
    
    @Override
    public void hideProgressBar() {
    	// Same guard and posting as showProgressBar, so either call is valid from a background
    	// callback.
    	if (isAdded()) {
    		getActivity().runOnUiThread(new Runnable() {
            
    			@Override
    			public void run() {
    				progressBar.setVisibility(View.GONE);
    			}  			
    		});
    		
    	}
        
    }	
	

}
