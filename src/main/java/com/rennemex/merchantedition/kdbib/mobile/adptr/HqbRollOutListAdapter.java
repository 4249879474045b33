/*
 * Shows roll-out orders as rows of amount, status and creation time, built from a layout the
 * caller picks that must contain the three hqb_rollout views. A ViewHolder on each row's tag keeps
 * them for reuse, and a null list counts as empty. The order's status code is turned into one of
 * three string resources.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollOutVO;

import java.util.List;

/**
 * Roll-out orders of the wealth product with amount, status and time.
 */
public class HqbRollOutListAdapter extends BaseAdapter {

    private int itemViewResource;
    private List<HqbRollOutVO> listItems;
    private Context context;

    public HqbRollOutListAdapter(Context context, List<HqbRollOutVO> listItems, int itemViewResource) {
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
        this.context = context;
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
            // Inflated without a parent, so the row root's layout_ attributes are not applied.
            convertView = View.inflate(context, itemViewResource, null);
            vh = new ViewHolder();
            vh.ordermoney = (TextView) convertView.findViewById(R.id.hqb_rollout_money_003);
            vh.orderstatus = (TextView) convertView.findViewById(R.id.hqb_rollout_status_001);
            vh.ordertime = (TextView) convertView.findViewById(R.id.hqb_rollout_time_001);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        HqbRollOutVO rollout = listItems.get(position);
        // The amount follows a yuan sign as stored, with no formatting.
        vh.ordermoney.setText("￥" + rollout.amount);
        // SUCCESS maps to the success text and SETTLED to the settlement text. Every other value,
        // null included, gets the failure text; the literal-first equals means a null status does
        // not throw.
        if ("SUCCESS".equals(rollout.orderStatus)) {
            vh.orderstatus.setText(R.string.settle_type_map_success);
        } else if ("SETTLED".equals(rollout.orderStatus)) {
            vh.orderstatus.setText(R.string.hqb_rolloutlist_settlement);
        } else {
            vh.orderstatus.setText(R.string.settle_type_map_fail);
        }
        vh.ordertime.setText(rollout.createTime);
        return convertView;
    }

    /**
     * The row's three text views, kept on its tag.
     */
    class ViewHolder {
        TextView ordermoney;
        TextView orderstatus;
        TextView ordertime;
    }
}
