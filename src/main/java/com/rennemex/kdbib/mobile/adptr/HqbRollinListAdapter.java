/*
 * Lists roll-in orders with amount, status and time, using a ViewHolder tag to reuse each row's
 * three TextViews and its button. Unlike the other list adapters here, it has no null check in
 * getCount or getItem, so the list passed to the constructor must be non-null.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollinVO;

import java.util.List;

/***
 * @Decription 已废弃
 */
@Deprecated
public class HqbRollinListAdapter extends BaseAdapter {

    private int itemViewResource;                // 自定义项视图源
    private List<HqbRollinVO> listItems;        // 数据集合

    private Context context;

    public HqbRollinListAdapter(Context context, List<HqbRollinVO> listItems, int itemViewResource) {
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public HqbRollinVO getItem(int postion) {
        return listItems.get(postion);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {

        ViewHolder vh = null;
        if (arg1 == null) {
            arg1 = View.inflate(context, itemViewResource, null);

            vh = new ViewHolder();
            vh.ordermoney = (TextView) arg1.findViewById(R.id.hqb_deposit_money_001);
            vh.orderstatus = (TextView) arg1.findViewById(R.id.hqb_deposit_status_001);
            vh.ordertime = (TextView) arg1.findViewById(R.id.hqb_deposit_time_001);
            vh.revoke = (Button) arg1.findViewById(R.id.hqb_deposit_pic_img);

            arg1.setTag(vh);
        } else {
            vh = (ViewHolder) arg1.getTag();
        }
        HqbRollinVO rollin = getItem(arg0);
        vh.ordermoney.setText("￥" + rollin.amount);

        // SUCCESS maps to the success text and REVOKED to the revoked text. Any other value,
        // including null, shows the failure text.
        if ("SUCCESS".equals(rollin.orderStatus)) {
            vh.orderstatus.setText(R.string.settle_type_map_success);
        } else if ("REVOKED".equals(rollin.orderStatus)) {
            vh.orderstatus.setText(R.string.hqb_rollin_revoked);
        } else {
            vh.orderstatus.setText(R.string.settle_type_map_fail);
        }
        vh.ordertime.setText(rollin.createTime);
        // The button is hidden on every row, yet it carries the bound order as its tag. The tag is
        // replaced on each bind, so a recycled row never holds the previous record.
        vh.revoke.setVisibility(View.GONE);
        vh.revoke.setTag(rollin);

        return arg1;
    }

    class ViewHolder {
        TextView ordermoney;
        TextView orderstatus;
        TextView ordertime;
        Button revoke;
    }
}
