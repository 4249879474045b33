/*
 * Shows roll-out orders in a ListView, each row giving the amount with a ￥ prefix, a status text
 * and the creation time. getView recycles rows through a ViewHolder tag holding the three
 * TextViews. It maps each order's status code to a string resource.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollOutVO;

import java.util.List;

@Deprecated
public class HqbRollOutListAdapter extends BaseAdapter {


    private int itemViewResource;                // 自定义项视图源
    private List<HqbRollOutVO> listItems;        // 数据集合

    private Context context;

    public HqbRollOutListAdapter(Context context, List<HqbRollOutVO> listItems, int itemViewResource) {

        super();
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem then returns null instead of indexing.
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int arg0) {
        return listItems == null ? null : listItems.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {

        ViewHolder vh = null;
        if (arg1 == null) {
            // Rows inflate with a null parent, so the root layout parameters from the XML are not
            // applied.
            arg1 = View.inflate(context, itemViewResource, null);

            vh = new ViewHolder();

            vh.ordermoney = (TextView) arg1.findViewById(R.id.hqb_rollout_money_003);
            vh.orderstatus = (TextView) arg1.findViewById(R.id.hqb_rollout_status_001);
            vh.ordertime = (TextView) arg1.findViewById(R.id.hqb_rollout_time_001);

            arg1.setTag(vh);
        } else {
            vh = (ViewHolder) arg1.getTag();
        }

        HqbRollOutVO rollout = listItems.get(arg0);


        vh.ordermoney.setText("￥" + rollout.amount);

        // Exact, case-sensitive match: SUCCESS shows the success text and SETTLED the settlement
        // text. Every other value, null included, falls through to the failure text.
        if ("SUCCESS".equals(rollout.orderStatus)) {
            vh.orderstatus.setText(R.string.settle_type_map_success);
        } else if ("SETTLED".equals(rollout.orderStatus)) {
            vh.orderstatus.setText(R.string.hqb_rolloutlist_settlement);
        } else {
            vh.orderstatus.setText(R.string.settle_type_map_fail);
        }
        vh.ordertime.setText(rollout.createTime);
        return arg1;
    }

    class ViewHolder {

        TextView ordermoney;
        TextView orderstatus;
        TextView ordertime;
    }

}
