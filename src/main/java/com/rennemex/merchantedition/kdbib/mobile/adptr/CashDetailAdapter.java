/*
 * Turns withdrawal records into list rows, each CashRecordItemBean filling four text views that a
 * ViewHolder keeps on the row's tag, so a recycled row skips the findViewById lookups. A null list
 * counts as empty. The amount is shown as given, the fee is padded with ".00" when it has no
 * decimal point, the time is cut to its first 16 characters, and the status code is mapped to one
 * of three labels.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CashRecordItemBean;

import java.util.List;

/**
 * 提现记录Adapter: amount, fee, time and state of each withdrawal.
 */
public class CashDetailAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<CashRecordItemBean> cashRecord;

    public CashDetailAdapter(Context context, List<CashRecordItemBean> list) {
        this.inflater = LayoutInflater.from(context);
        this.cashRecord = list;
    }

    /**
     * The row's four text views, stored as the row's tag when it is inflated and read back when
     * the row is reused.
     */
    static class ViewHolder {
        public TextView tv_cash_amount;
        public TextView tv_cash_fee;
        public TextView tv_cash_date;
        public TextView tv_cash_state;
    }

    @Override
    public int getCount() {
        return cashRecord == null ? 0 : cashRecord.size();
    }

    @Override
    public Object getItem(int position) {
        return cashRecord == null ? null : cashRecord.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cash_detail_listitem, parent, false);
            holder = new ViewHolder();
            holder.tv_cash_amount = (TextView) convertView.findViewById(R.id.tv_cash_amount);
            holder.tv_cash_fee = (TextView) convertView.findViewById(R.id.tv_cash_fee);
            holder.tv_cash_date = (TextView) convertView.findViewById(R.id.tv_cash_date);
            holder.tv_cash_state = (TextView) convertView.findViewById(R.id.tv_cash_state);
            // Without this tag the else branch below could not recover the holder from a recycled
            // row.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CashRecordItemBean item = cashRecord.get(position);
        holder.tv_cash_amount.setText(item.trans_amount);
        // Only the presence of a dot is checked: "5" shows as "费用：5.00", while "5.5" stays
        // "费用：5.5". product_fee must not be null.
        holder.tv_cash_fee.setText("费用：" + item.product_fee + (item.product_fee.contains(".") ? "" : ".00"));
        // trans_time needs at least 16 characters; for a "yyyy-MM-dd HH:mm:ss" value this keeps
        // "yyyy-MM-dd HH:mm" and drops the seconds.
        holder.tv_cash_date.setText(item.trans_time.substring(0, 16));
        // equals is called on the literal, so a null status does not throw and falls through to
        // the last branch.
        if ("COMPLETE".equals(item.status)) {
            holder.tv_cash_state.setText("完成");
        } else if ("REPEAL".equals(item.status)) {
            holder.tv_cash_state.setText("作废");
        } else {
            // Every status other than COMPLETE or REPEAL, null included, is shown as waiting for
            // payment.
            holder.tv_cash_state.setText("等待付款");
        }
        return convertView;
    }
}
