package com.rennemex.kdbib.mobile.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.AutoCompletBean;

import java.util.List;

/**
 * The receiver bank cards suggested while a card number is typed (UIImportCodeActivity), one a
 * row; the merchant edition's adapter of the same name does this for its own AutoCompletBean.
 */
public class NewDThistoryAdapter extends BaseAdapter {

    private final List<AutoCompletBean> data;
    private final LayoutInflater inflater;

    public NewDThistoryAdapter(Context context, List<AutoCompletBean> data) {
        this.inflater = LayoutInflater.from(context);
        // The caller's list is kept, not copied, so changes to it show once notifyDataSetChanged
        // is called.
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is only the position, so it does not follow a card when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows are reused, and the text is set every time, so no row keeps an old card
        // number.
        if (view == null) {
            view = inflater.inflate(R.layout.me_item, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.tvData)).setText(data.get(i).getReceiverBankCard());
        return view;
    }
}
