/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (com.chad.library.adapter.base), which no
 * registry serves for the support library: written from its callers in the app. Binds each item of the
 * caller's own list through convert(), with an optional header row (adapter position 0) and an empty view
 * shown while the list is empty; reports row and child-view clicks with the item's index in the list.
 */
package com.chad.library.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    static final int TYPE_DATA = 0;
    static final int TYPE_HEADER = 0x111;
    static final int TYPE_EMPTY = 0x222;

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    protected Context mContext;
    private final int mLayoutResId;
    private List<T> mData;
    private View mHeaderView;
    private View mEmptyView;
    private OnItemClickListener mOnItemClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return mData;
    }

    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public void addData(T data) {
        mData.add(data);
        // This stub redraws the whole list, so a new row gets no insert animation. The library
        // calls notifyItemInserted at the position shifted by the header.
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mData.remove(position);
        // As with addData, this stub redraws everything. The library calls notifyItemRemoved at
        // the position shifted by the header.
        notifyDataSetChanged();
    }

    public void addHeaderView(View header) {
        // A second header replaces the first in this stub. The library's addHeaderView stacks
        // headers in one header layout, which still counts as one row.
        mHeaderView = header;
        notifyDataSetChanged();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    int getHeaderLayoutCount() {
        return mHeaderView == null ? 0 : 1;
    }

    private boolean showsEmptyView() {
        return mEmptyView != null && mData.isEmpty();
    }

    @Override
    public int getItemCount() {
        // This stub keeps the header above the empty view. The library by default hides the header
        // while the empty view shows, unless header-and-empty display is enabled.
        return getHeaderLayoutCount() + (showsEmptyView() ? 1 : mData.size());
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderLayoutCount()) {
            return TYPE_HEADER;
        }
        return showsEmptyView() ? TYPE_EMPTY : TYPE_DATA;
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View itemView;
        if (viewType == TYPE_HEADER || viewType == TYPE_EMPTY) {
            itemView = wrap(viewType == TYPE_HEADER ? mHeaderView : mEmptyView, viewType == TYPE_EMPTY);
        } else {
            itemView = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
        }
        final K holder = createHolder(itemView);
        holder.adapter = this;
        if (viewType == TYPE_DATA) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition() - getHeaderLayoutCount();
                    if (mOnItemClickListener != null && position >= 0) {
                        mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                    }
                }
            });
        }
        return holder;
    }

    /** Header and empty views are full-width rows; they are moved out of any earlier row first. */
    private View wrap(View view, boolean fillHeight) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FrameLayout frame = new FrameLayout(mContext);
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                fillHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                fillHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    @SuppressWarnings("unchecked")
    private K createHolder(View itemView) {
        return (K) new BaseViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (holder.getItemViewType() == TYPE_DATA) {
            convert(holder, mData.get(position - getHeaderLayoutCount()));
        }
    }

    void dispatchChildClick(BaseViewHolder holder, View view) {
        int position = holder.getAdapterPosition() - getHeaderLayoutCount();
        if (mOnItemChildClickListener != null && position >= 0) {
            mOnItemChildClickListener.onItemChildClick(this, view, position);
        }
    }
}
