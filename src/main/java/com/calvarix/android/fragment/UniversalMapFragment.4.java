package com.calvarix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import com.derektrauger.library.imaging.DiskLruImageCache;
import com.derektrauger.library.imaging.ImageManager;
import com.derektrauger.library.imaging.InitDiskCacheTask;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    private boolean imageManagerInitializated = false;
    private boolean shouldLoadData = false;
    private boolean isInfoLoadedDialog;
    private boolean isSearchDialog;
    private EditText mSearchView;
    private MapSettingsControl mSettings;
    private boolean isSaveMapDialog;
    private EditText mSaveMapViewTxt;
    private boolean isOutside;
    private Spot lastSelectedSpot;
    private ImageManager imageManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears the disk image cache once after an app update
        InitDiskCacheTask initDiskCacheTask = new InitDiskCacheTask(getActivity()) {
            @Override
            protected void onPostExecute(DiskLruImageCache diskCache) {
                // The task can finish after the fragment is detached, and then getActivity() is
                // null, so the version check is skipped.
                if (getActivity() != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Both versions default to 1, so if the package lookup fails nothing is
                    // cleared. For example, a stored 5 and an installed 6 clear the cache and
                    // store 6.
                    int storedVersion = sp.getInt("storedVersion", 1);
                    int appVersion = 1;
                    try {
                        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
                                getActivity().getPackageName(), 0);
                        appVersion = pInfo.versionCode;
                    } catch (Exception e) {
                    }
                    if (storedVersion < appVersion) {
                        diskCache.clearCache();
                        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // commit() writes synchronously, so the next run sees the new version and
                        // does not clear again.
                        sp.edit().putInt("storedVersion", appVersion).commit();
                    }
                }
            }
        };
        // On API 11 and later, the thread pool lets both cache tasks run at once instead of
        // queuing on the serial executor.
        if (Build.VERSION.SDK_INT >= 11) {
            initDiskCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
        } else {
            initDiskCacheTask.execute(getActivity());
        }

        // A second task builds the ImageManager from its own cache instance.
        initDiskCacheTask = new InitDiskCacheTask(getActivity()) {
            @Override
            protected void onPostExecute(DiskLruImageCache diskLruImageCache) {
                imageManager = new ImageManager(diskLruImageCache, getActivity());
                imageManagerInitializated = true;
                // A search asked for before the image manager was ready is run here, once it
                // exists.
                if (shouldLoadData) refreshLastSearch();
            }
        };
        if (Build.VERSION.SDK_INT >= 11) {
            initDiskCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
        } else {
            initDiskCacheTask.execute(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            lastSelectedSpot = (Spot) savedInstanceState.getParcelable("selectedSpot");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isInfoLoadedDialog", isInfoLoadedDialog);
        savedInstanceState.putBoolean("isSearchDialog", isSearchDialog);
        savedInstanceState.putBoolean("isSaveMapDialog", isSaveMapDialog);
        savedInstanceState.putBoolean("isOutside", isOutside);

        if (isSearchDialog && mSearchView != null) {
            savedInstanceState.putString("mActionbarText", mSearchView.getText().toString());
        }
        savedInstanceState.putSerializable("mSettings", mSettings);
        if (isSaveMapDialog && mSaveMapViewTxt != null) {
            savedInstanceState.putString("mSaveMapViewTxt", mSaveMapViewTxt.getText().toString());
        }
        // Read back under the same key in onCreate.
        savedInstanceState.putParcelable("selectedSpot", lastSelectedSpot);
        super.onSaveInstanceState(savedInstanceState);

    }
}
