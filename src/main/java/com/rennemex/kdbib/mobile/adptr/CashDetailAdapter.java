/*
 * Feeds a ListView with withdrawal records. Each row shows the amount, a fee label, the time cut
 * to its first sixteen characters, and a status text mapped from the record's status code. Rows
 * are reused through a ViewHolder kept in the view's tag.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.CashRecordItemBean;

import java.util.List;

/**
 * @Desc 提现记录Adapter
 */
public class CashDetailAdapter extends BaseAdapter {

    private static Context mContext;
    private LayoutInflater inflater;
    private List<CashRecordItemBean> cashRecord;
    private String amountFormat;

    public CashDetailAdapter(Context context, List<CashRecordItemBean> list) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        this.cashRecord = list;
        this.amountFormat = context.getString(R.string.rmb2);
    }

    static class ViewHolder {
        public TextView tv_cash_amount;
        public TextView tv_cash_fee;
        public TextView tv_cash_date;
        public TextView tv_cash_state;
    }

    @Override
    public int getCount() {
        // A null record list counts as empty, so getView is never asked for a row.
        if (cashRecord == null) {
            return 0;
        }
        return cashRecord.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row ID is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cash_detail_listitem, parent, false);
            holder = new ViewHolder();
            holder.tv_cash_amount = (TextView) convertView.findViewById(R.id.tv_cash_amount);
            holder.tv_cash_fee = (TextView) convertView.findViewById(R.id.tv_cash_fee);
            holder.tv_cash_date = (TextView) convertView.findViewById(R.id.tv_cash_date);
            holder.tv_cash_state = (TextView) convertView.findViewById(R.id.tv_cash_state);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // product_fee and trans_time are dereferenced below, so a null in either throws
        // NullPointerException.
        CashRecordItemBean cashRecordItem = cashRecord.get(position);
        // 提现金额
        holder.tv_cash_amount.setText(cashRecordItem.trans_amount);
        // 费用
        if(cashRecordItem.product_fee.contains(".")){
            // A fee that already has a decimal point is shown as is; otherwise ".00" is appended,
            // so "5" is shown as 5.00 and "5.5" stays 5.5.
            holder.tv_cash_fee.setText("费用：" + cashRecordItem.product_fee);
        }else{
            holder.tv_cash_fee.setText("费用：" + cashRecordItem.product_fee+".00");
        }
        // Keeps characters 0 to 15; a trans_time shorter than 16 characters throws
        // StringIndexOutOfBoundsException.
        holder.tv_cash_date.setText(cashRecordItem.trans_time.substring(0,16));
        // All seven statuses in the first four branches show the same waiting text; only COMPLETE
        // and REPEAL differ. A status that matches no branch leaves the text unchanged, which on a
        // recycled row is the previous record's state.
        if ("INIT".equals(cashRecordItem.status) || "SETTLEABLE".equals(cashRecordItem.status)
                || "CALCULATE".equals(cashRecordItem.status) || "DEBIT".equals(cashRecordItem.status)) {
            holder.tv_cash_state.setText("等待付款");
        } else if ("SETTLED".equals(cashRecordItem.status)) {
            holder.tv_cash_state.setText("等待付款");
        } else if ("REMIT_SEND_REQ".equals(cashRecordItem.status)) {
            holder.tv_cash_state.setText("等待付款");
        } else if ("REMIT_SUCCESS".equals(cashRecordItem.status)) {
            holder.tv_cash_state.setText("等待付款");
        } else if ("COMPLETE".equals(cashRecordItem.status)) {
            holder.tv_cash_state.setText("完成");
        } else if ("REPEAL".equals(cashRecordItem.status)) {
            holder.tv_cash_state.setText("作废");
        }

        return convertView;
    }

}
