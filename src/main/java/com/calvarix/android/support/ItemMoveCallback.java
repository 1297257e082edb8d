/*
 * Sets up ItemTouchHelper for the favourites list so that only rows of view type 0 can be dragged,
 * and only up and down, and reports each drag to the adapter through ItemTouchHelperContract:
 * onRowSelected when the drag starts, onRowMoved for each step, onRowClear on release. Long-press
 * drag is off and swiping is disabled, so a drag begins only when the adapter calls
 * ItemTouchHelper.startDrag itself.
 */
package com.calvarix.android.support;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.SpotRecyclerViewAdapter;

/**
 * Drag to reorder for the favourites list: station rows (view type 0) move up and down, started
 * from their handle only; nothing is swiped.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows of any other view type get no flags, so they cannot be picked up.
        if (viewHolder.getItemViewType() != 0)
            return 0;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Refusing targets of other view types keeps a dragged row from passing them; returning
        // false leaves the list unchanged for that step.
        if (target.getItemViewType() != 0)
            return false;
        // Returning true tells ItemTouchHelper the swap happened, so the adapter has to move its
        // data and notify the move in onRowMoved.
        mAdapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The state check skips the idle call made on release, where viewHolder is null; clearView
        // handles the release instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SpotRecyclerViewAdapter.SpotViewRecyclerHolder) {
            mAdapter.onRowSelected((SpotRecyclerViewAdapter.SpotViewRecyclerHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super resets the view's translation and elevation before the adapter restyles the row.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SpotRecyclerViewAdapter.SpotViewRecyclerHolder) {
            mAdapter.onRowClear((SpotRecyclerViewAdapter.SpotViewRecyclerHolder) viewHolder);
        }
    }

    /**
     * Implemented by the list adapter; fromPosition and toPosition are the adapter positions of
     * the dragged row and its target.
     */
    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(SpotRecyclerViewAdapter.SpotViewRecyclerHolder myViewHolder);

        void onRowClear(SpotRecyclerViewAdapter.SpotViewRecyclerHolder myViewHolder);
    }
}
