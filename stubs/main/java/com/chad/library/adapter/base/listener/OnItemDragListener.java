/*
 * Stand-in for BaseRecyclerViewAdapterHelper's OnItemDragListener (com.chad.library.adapter.base.listener),
 * which no registry serves for the support library: written from its caller (BleListActivity).
 */
package com.chad.library.adapter.base.listener;

import android.support.v7.widget.RecyclerView;

public interface OnItemDragListener {
    void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos);

    void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to);

    void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos);
}
