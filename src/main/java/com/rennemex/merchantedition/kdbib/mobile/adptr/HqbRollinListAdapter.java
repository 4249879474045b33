/*
 * Builds roll-in order rows the same way as the roll-out list, adding a revoke button. The adapter
 * itself is the one click listener for every revoke button. It learns which order was clicked from
 * the button's tag, which getView sets again on every bind, and forwards that order to the
 * handler. Rows and clicks both run on the UI thread, and the handler passes the order on to
 * whatever screen owns it.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollinVO;

import java.util.List;

/**
 * Roll-in orders of the wealth product with amount, status and time. An order the host allows to
 * cancel shows the revoke button, which hands the row to the screen's handler (what 1, the row
 * under "lidata").
 */
public class HqbRollinListAdapter extends BaseAdapter implements View.OnClickListener {

    private int itemViewResource;
    private List<HqbRollinVO> listItems;
    private Context context;
    /**
     * Must be non-null: every revoke click posts to it.
     */
    private Handler handler;

    /**
     * The handler decides what happens on revoke; this adapter only reports which order was
     * chosen.
     */
    public HqbRollinListAdapter(Context context, List<HqbRollinVO> listItems, int itemViewResource, Handler handler) {
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return listItems == null ? 0 : listItems.size();
    }

    /**
     * Unlike getCount there is no null check, so the list view only calls this for positions that
     * getCount reports.
     */
    @Override
    public HqbRollinVO getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, itemViewResource, null);
            vh = new ViewHolder();
            vh.ordermoney = (TextView) convertView.findViewById(R.id.hqb_deposit_money_001);
            vh.orderstatus = (TextView) convertView.findViewById(R.id.hqb_deposit_status_001);
            vh.ordertime = (TextView) convertView.findViewById(R.id.hqb_deposit_time_001);
            vh.revoke = (Button) convertView.findViewById(R.id.hqb_deposit_pic_img);
            // Set once, when the row is created; a recycled button keeps this listener, and its
            // tag is what changes.
            vh.revoke.setOnClickListener(this);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        HqbRollinVO rollin = getItem(position);
        vh.ordermoney.setText("￥" + rollin.amount);
        // Literal-first equals: a null status falls to the failure text without throwing.
        if ("SUCCESS".equals(rollin.orderStatus)) {
            vh.orderstatus.setText(R.string.settle_type_map_success);
        } else if ("REVOKED".equals(rollin.orderStatus)) {
            vh.orderstatus.setText(R.string.hqb_rollin_revoked);
        } else {
            vh.orderstatus.setText(R.string.settle_type_map_fail);
        }
        vh.ordertime.setText(rollin.createTime);
        // Only the value "Y" shows the button; any other value, null included, hides it.
        vh.revoke.setVisibility("Y".equals(rollin.allowCancel) ? View.VISIBLE : View.GONE);
        // Reset on every bind, so a recycled button always points at the order now shown in its
        // row; onClick depends on this.
        vh.revoke.setTag(rollin);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Obtaining the message from the handler sets its target, and sendMessage delivers it on
        // that handler's looper.
        Message msg = handler.obtainMessage(1);
        Bundle bundle = new Bundle();
        // putSerializable accepts only a Serializable, so this call compiles only because
        // HqbRollinVO is Serializable; the receiver reads it back under the "lidata" key.
        bundle.putSerializable("lidata", (HqbRollinVO) v.getTag());
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The row's views, revoke button included, kept on its tag.
     */
    class ViewHolder {
        TextView ordermoney;
        TextView orderstatus;
        TextView ordertime;
        Button revoke;
    }
}
