/*
 * Fills the message-center group list from MsgGroupData entries, one lv_msg_group_item row per
 * group. Each row shows an icon, a read-state icon, a title and a time. The drawables are taken
 * ready-made from the data, so the adapter does no image loading. getView caches the child views
 * in a ViewHolder tag and hides the bottom divider only on the last row.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.ishua.MsgGroupData;

import java.util.List;

/**
 * 消息中心列表适配器
 */
public class MsgGroupAdapter extends BaseAdapter {


    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Caller's list kept by reference; getCount and getView read it on each call.
     */
    private List<MsgGroupData> mlistData;


    public MsgGroupAdapter(Context context, List<MsgGroupData> list) {
        mContext = context;
        mlistData = list;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mlistData == null ? 0 : mlistData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list; for a non-null list the position must be below getCount.
        return mlistData == null ? null : mlistData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated only when no recycled row is offered; parent supplies layout params without
            // attaching.
            convertView = inflater.inflate(R.layout.lv_msg_group_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.iv_read = (ImageView) convertView.findViewById(R.id.iv_read);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.msg_div = convertView.findViewById(R.id.msg_div);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MsgGroupData msgGroupData = mlistData.get(position);
        // Both drawables come straight from the data object, so the read state is chosen by
        // whoever builds MsgGroupData.
        holder.icon.setImageDrawable(msgGroupData.iconDrawable);
        holder.iv_read.setImageDrawable(msgGroupData.iconReadDrawable);
        holder.tv_title.setText(msgGroupData.title);
        holder.tv_time.setText(msgGroupData.time);

        A.e("time-----" + msgGroupData.time + "---title-----" + msgGroupData.title);
        // The divider is hidden only on the last row: with 4 groups, position 3 gives 3 + 1 == 4.
        // The else branch must set VISIBLE because a recycled row may have been the last row
        // before.
        if (mlistData.size() == position + 1) {
            holder.msg_div.setVisibility(View.GONE);
        } else {
            holder.msg_div.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    static class ViewHolder {
        public ImageView icon;
        public ImageView iv_read;
        public TextView tv_title;
        public TextView tv_time;
        public View msg_div;
    }

}
