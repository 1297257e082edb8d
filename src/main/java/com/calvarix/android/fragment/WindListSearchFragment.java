/*
 * Reuses the wind list but waits for the user. loadSpots only shows the search field, and a search
 * starts when the editor action fires with a non-empty trimmed term.
 */
package com.calvarix.android.fragment;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

/**
 * Searches stations by name or place. The term is kept for the wind list (mode 1).
 */
public class WindListSearchFragment extends WindListFragment {

    @Override
    protected int getTitle() {
        return R.string.search;
    }

    @Override
    protected void loadSpots(View view) {
        final EditText searchField = (EditText) view.findViewById(R.id.windListSearch);
        searchField.setVisibility(View.VISIBLE);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String term = searchField.getText().toString().trim();
                // Returning false for an empty term leaves the action to the keyboard's default
                // handling.
                if (term.length() == 0)
                    return false;
                // The mode and the term go to the default preferences before the request; apply
                // writes them in the background.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putInt("wind_list_mode", MODE_SEARCH_TERM).putString("searchTerm", term).apply();
                showProgressBar();
                // Results come back to the inherited onSpotsLoaded, so each search replaces the
                // list.
                RequestManager.getInstance(getActivity()).getSpotSetBySearch(term, 1, MAX_SPOTS, SpotSetRequest.OBSERVATION, WindListSearchFragment.this);
                return true;
            }
        });
    }
}
