/*
 * Shows the favourites screen from two requests. getFavorites reports back through the
 * SpotSetRequest listener methods. loadForecasts fetches the active profile and sorts its
 * containers into forecasts and saved maps. The three lists given to SpotRecyclerViewAdapter are
 * shared by reference, so they are cleared and refilled, never replaced, and the adapter is
 * notified afterwards. The action bar's right button toggles edit mode on both adapters and is
 * reset in onDestroyView, because the bar outlives this screen.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravio.library.data.Container;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.OtherAdapter;
import com.calvarix.android.R;
import com.calvarix.android.SpotRecyclerViewAdapter;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.OtherObject;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.support.ItemMoveCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites profile: its stations (then the add-station note and an ad), its saved forecasts,
 * and the add-favourites row. Edit mode shows delete icons and drag handles; a dragged station's
 * new order goes to the server.
 */
public class FavoriteListFragment extends BaseFragment implements StartDragListener, SpotSetRequest.IOnSpotSetRequestListener {

    /**
     * Holds the returned Spots, followed by two type-only items when there is at least one Spot.
     */
    private final List<SpotListItem> spots = new ArrayList<>();
    private final List<Container> forecasts = new ArrayList<>();
    private final List<SpotListItem> extras = new ArrayList<>();
    private SpotRecyclerViewAdapter adapter;
    private OtherAdapter maps;
    private ItemTouchHelper touchHelper;
    private boolean editMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_favorite_list, container, false);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.favoriteList);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The clicked row's adapter position indexes spots, and that Spot goes to
        // SpotDetailActivity as its extra.
        adapter = new SpotRecyclerViewAdapter(getActivity(), R.layout.favorite_list_item, spots, forecasts, extras, this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SpotDetailActivity.class);
                intent.putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, (Spot) spots.get(list.getChildAdapterPosition(v)));
                startActivity(intent);
            }
        });
        list.setAdapter(adapter);
        // ItemMoveCallback handles the moves; requestDrag starts one when the adapter asks for it.
        touchHelper = new ItemTouchHelper(new ItemMoveCallback(adapter));
        touchHelper.attachToRecyclerView(list);
        maps = new OtherAdapter(getActivity(), R.layout.item_other);
        ((ListView) view.findViewById(R.id.savedMaps)).setAdapter(maps);

        actionBarHolder.title.setText(R.string.favorites);
        actionBarHolder.title.setVisibility(View.VISIBLE);
        actionBarHolder.btnRightText.setVisibility(View.VISIBLE);
        ((TextView) actionBarHolder.btnRightText).setText(R.string.edit);
        actionBarHolder.btnRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both adapters switch together and rebind all rows, so their delete icons show or
                // hide at once.
                editMode = !editMode;
                ((TextView) v).setText(editMode ? R.string.done : R.string.edit);
                adapter.setDeleteButtonVisibility(editMode);
                adapter.notifyDataSetChanged();
                maps.setDeleteButtonVisibility(editMode);
                maps.notifyDataSetChanged();
            }
        });

        showProgressBar();
        // Results come back through onSpotsLoaded or onSpotLoadFailed.
        RequestManager.getInstance(getActivity()).getFavorites(this);
        loadForecasts();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The action bar is shared with other screens, so the button loses this listener and is
        // hidden.
        actionBarHolder.btnRightText.setOnClickListener(null);
        actionBarHolder.btnRightText.setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * The saved forecasts are the containers of the active profile that name a forecast; its
     * saved maps are those whose options hold a place.
     */
    private void loadForecasts() {
        final User user = RequestManager.getInstance(getActivity()).getUser();
        // Id 0 means no active profile; the request is skipped and the forecast and map lists keep
        // their contents.
        if (user.getActiveProfileId() == 0)
            return;
        com.braravio.library.request.RequestManager.getInstance().getProfileById(getActivity(), WFConfig.apiKey, user.getToken(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Replies after detaching, or replies that are not Profiles, change nothing.
                if (!isAdded() || !(msg.obj instanceof Profiles))
                    return;
                forecasts.clear();
                maps.clear();
                // Only the active profile's containers count. A container with both forecastId and
                // lat is taken as a forecast, because that check comes first.
                for (Profile profile : ((Profiles) msg.obj).getProfiles()) {
                    if (profile.getProfileID() != user.getActiveProfileId() || profile.getContainers() == null)
                        continue;
                    for (Container c : profile.getContainers()) {
                        if (c.getOptions() != null && c.getOptions().getOptions().get("forecastId") != null)
                            forecasts.add(c);
                        else if (c.getOptions() != null && c.getOptions().getOptions().get("lat") != null)
                            maps.add(new OtherObject(c.getContainerName(), R.drawable.menu_wind, c));
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }, user.getActiveProfileId());
    }

    @Override
    public void onSpotsLoaded(final List<Spot> results) {
        if (!isAdded())
            return;
        // The callback may arrive off the main thread, so the lists and adapter are changed on the
        // UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
                spots.clear();
                spots.addAll(results);
                // Stations end with the add-station note and an ad, so the last station can
                // still take a dragged row.
                if (!spots.isEmpty()) {
                    spots.add(listItem(2));
                    spots.add(listItem(4));
                }
                // extras always holds one item, even when there are no stations.
                extras.clear();
                extras.add(listItem(6));
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * An item that carries only a type and no data.
     */
    private static SpotListItem listItem(final int type) {
        return new SpotListItem() {
            @Override
            public int getListItemType() {
                return type;
            }
        };
    }

    @Override
    public void onSpotLoadFailed() {
        // A failure is shown as an empty result: the progress bar hides, stations and their two
        // extra items go, and extras still gets its item.
        onSpotsLoaded(new ArrayList<Spot>());
    }

    @Override
    public void onInfoLoaded(double[] info) {
    }

    @Override
    public void onSpotMarkerLoaded(Spot s) {
    }
}
