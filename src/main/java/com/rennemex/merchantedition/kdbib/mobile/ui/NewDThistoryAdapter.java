/*
 * Adapts a list of AutoCompletBean entries for a list-type view, showing each entry's receiver
 * bank card in one text view of a recycled row layout. The list is stored by reference, so its
 * size and contents are read at each getCount and getView call.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.AutoCompletBean;

import java.util.ArrayList;
import java.util.List;

public class NewDThistoryAdapter extends BaseAdapter {

    private List<AutoCompletBean> data = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;


    public NewDThistoryAdapter(Context context, List<AutoCompletBean> data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A fresh row is inflated and its TextView cached in a holder tag; recycled rows reuse
        // that tag, skipping the findViewById lookup.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.me_item, null);
            holder.tvData = (TextView) view.findViewById(R.id.tvData);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Positions index straight into the list, so i must be below data.size().
        AutoCompletBean autoCompletBean = data.get(i);
        holder.tvData.setText(autoCompletBean.getReceiverBankCard());

        return view;
    }

    class ViewHolder {
        TextView tvData;
    }
}
