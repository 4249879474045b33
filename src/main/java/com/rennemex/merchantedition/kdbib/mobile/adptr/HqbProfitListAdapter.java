/*
 * Shows profit records as rows of date and amount, built from a layout the caller picks that must
 * contain hqb_hitory_createtime and hqb_hitory_amount. New rows are inflated with the owning
 * UIHqbProfitList's activity, so that fragment must be attached while rows are being built. A
 * ViewHolder on each row's tag keeps its two text views for reuse, and a null list counts as
 * empty.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbProfitVO;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIHqbProfitList;

import java.util.List;

/**
 * Profit records of the wealth product: date and amount.
 */
public class HqbProfitListAdapter extends BaseAdapter {

    private int itemViewResource;
    private List<HqbProfitVO> listItems;
    /**
     * Gives the context for inflation; getActivity is read again for every new row.
     */
    private UIHqbProfitList hqbProfitList;

    public HqbProfitListAdapter(UIHqbProfitList hqbProfitList, List<HqbProfitVO> listItems, int itemViewResource) {
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
        this.hqbProfitList = hqbProfitList;
    }

    @Override
    public int getCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems == null ? null : listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            // No parent is passed, so the row root's layout_ attributes from XML are ignored.
            convertView = View.inflate(hqbProfitList.getActivity(), itemViewResource, null);
            vh = new ViewHolder();
            vh.createtime = (TextView) convertView.findViewById(R.id.hqb_hitory_createtime);
            vh.amount = (TextView) convertView.findViewById(R.id.hqb_hitory_amount);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        HqbProfitVO profit = listItems.get(position);
        // The amount goes after a yuan sign exactly as stored, so "12.30" shows as "￥12.30";
        // nothing is rounded or formatted.
        vh.amount.setText("￥" + profit.incomeAmount);
        vh.createtime.setText(profit.incomeDate);
        return convertView;
    }

    /**
     * The row's two text views, kept on its tag.
     */
    class ViewHolder {
        TextView createtime;
        TextView amount;
    }
}
