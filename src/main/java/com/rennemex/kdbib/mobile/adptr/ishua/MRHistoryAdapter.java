/*
 * Lists recharge history records, showing each record's phone number, formatted amount, creation
 * time and a status label. The label's text and color depend on a status code. The list can be
 * swapped with setHistroyList, and views are reused through a ViewHolder stored as the tag of each
 * row.
 */
package com.rennemex.kdbib.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.RechargeInfoHistory;

import java.util.List;

public class MRHistoryAdapter extends BaseAdapter {
    
    private LayoutInflater mInflater;
    private List<RechargeInfoHistory.Model> histroyList;
    private Context context;
    
    public MRHistoryAdapter(Context context, List<RechargeInfoHistory.Model> histroyList){
        this.histroyList = histroyList;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (histroyList != null) {
            return histroyList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return histroyList == null ? null : histroyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mr_history_list_item, null);
            holder = new ViewHolder();
            holder.phoneNum = (TextView) convertView.findViewById(R.id.mr_phone_num);
            holder.recgAmount = (TextView) convertView.findViewById(R.id.mr_amount);
            holder.recgTime = (TextView) convertView.findViewById(R.id.mr_time);
            holder.recgStatus = (TextView) convertView.findViewById(R.id.mr_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RechargeInfoHistory.Model model = histroyList.get(position);
        holder.phoneNum.setText(model.phoneNo);
        // money_format receives rechargeAmount as its single format argument through
        // Context.getString.
        holder.recgAmount.setText(context.getString(R.string.money_format, model.rechargeAmount));

        // 按充值状态码设置状态文字和颜色
        if ("30".equals(model.chargeStatus)) {
            holder.recgStatus.setTextColor(context.getResources().getColor(R.color.green));
            holder.recgStatus.setText(context.getString(R.string.recharge_status_02));
        } else if ("31".equals(model.chargeStatus)) {
            holder.recgStatus.setTextColor(context.getResources().getColor(R.color.red));
            holder.recgStatus.setText(context.getString(R.string.recharge_status_03));
        } else if ("32".equals(model.chargeStatus) || "33".equals(model.chargeStatus) || "34".equals(model.chargeStatus)) {
            holder.recgStatus.setTextColor(context.getResources().getColor(R.color.orange));
            holder.recgStatus.setText(context.getString(R.string.recharge_status_01));
        } else {
            // Only the text is reset here, so a recycled row keeps the color left by its earlier
            // status; an empty label shows no color anyway.
            holder.recgStatus.setText("");
        }
        holder.recgTime.setText(model.createTime);
        return convertView;
    }

    class ViewHolder {
        TextView phoneNum;
        TextView recgAmount;
        TextView recgTime;
        TextView recgStatus;
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged, so callers must call it
     * afterwards for the rows to redraw. Null is allowed and reads as empty.
     */
    public void setHistroyList(List<RechargeInfoHistory.Model> histroyList) {
        this.histroyList = histroyList;
    }
}
