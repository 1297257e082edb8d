/*
 * A row's drag handle calls requestDrag with its own holder, and the owner starts the drag.
 */
package com.calvarix.android.fragment;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by the screen that owns the ItemTouchHelper; a list row asks it to start a drag.
 */
public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
