/*
 * Base for this package's RecyclerView adapters. It keeps a LayoutInflater built from the
 * constructor's context and an optional item-click listener, and makes subclasses take a
 * replacement data list through notifyDataSetChanged(List).
 */
package com.obririx.tpms.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    // 设置监听事件
    public OnItemClickListener mListener;

    public void setmListener(OnItemClickListener mListener) {
        this.mListener = mListener;
    }

    //引入一个Inflater
    private LayoutInflater mInflater;

    public BaseAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Subclasses store the given list and then refresh every row. The parameter is a raw List, so
     * the element type is not checked when it is passed.
     */
    public abstract void notifyDataSetChanged(List listData);

    //监听器接口
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
