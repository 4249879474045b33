/*
 * Adapts a list of Subbranch entries for a list view, one row per entry showing only its name. The
 * list is kept by reference, so rows follow whatever the owner puts into it once
 * notifyDataSetChanged is called. getCount reads its size directly, so the list passed in must not
 * be null.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.Subbranch;

import java.util.ArrayList;

/**
 * 支行列表adapter: one row per branch found by the branch search, showing its name.
 */
public class AdptBankInfo extends BaseAdapter {
    /**
     * The caller's own list, not a copy; changes to it show up on the next refresh.
     */
    private ArrayList<Subbranch> list;
    private Context context;

    public AdptBankInfo(Context context, ArrayList<Subbranch> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Subbranch getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row already holds the layout, so only a new one is inflated; parent supplies
        // layout params, and false keeps the list view in charge of attaching it.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_bank_info, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_bank_info_name)).setText(getItem(position).name);
        return view;
    }
}
