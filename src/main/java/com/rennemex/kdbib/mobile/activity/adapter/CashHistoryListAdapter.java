/*
 * Feeds a sticky-header list with cash history entries held in an ArrayList of CashItemBean shared
 * with the caller. getView fills one row per entry from the entry's day, time, amount and status,
 * plus a settlement card name and flag read from AppContext. getHeaderId and getHeaderView group
 * rows under a header built from the entry's month string. Because the list is held by reference,
 * the caller changes it and then notifies the adapter for rows to update. Both row and header
 * views are recycled through holder objects stored as view tags.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.uimine.UICashHistoryActivity;
import com.rennemex.kdbib.okhttp.responseBean.CashItemBean;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CashHistoryListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private final UICashHistoryActivity mContext;
    private LayoutInflater mInflater;
    /**
     * Not copied: every count, row and header lookup reads this list directly by position.
     */
    private ArrayList<CashItemBean> mList;

    public CashHistoryListAdapter(UICashHistoryActivity context, ArrayList<CashItemBean> list) {
        mContext = context;
        mList = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the entry, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means there is no recycled row to reuse, so the layout is inflated
        // once and its child views are cached in a ViewHolder tag, letting later reuse skip
        // findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.trade_manage_item, parent, false);
            holder.itemWeek = (TextView) convertView.findViewById(R.id.tv_trade_week);
            holder.itemDate = (TextView) convertView.findViewById(R.id.tv_trade_date);
            holder.tradeBank = (ImageView) convertView.findViewById(R.id.iv_trade_bank);
            holder.tradeAmount = (TextView) convertView.findViewById(R.id.tv_trade_am);
            holder.tradeKind = (TextView) convertView.findViewById(R.id.tv_trade_kind);
            holder.tv_cash_status = (TextView) convertView.findViewById(R.id.tv_cash_status);
            convertView.setTag(holder);
        } else {
            // A reused row still carries the holder set when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        CashItemBean item = mList.get(position);
        // Maps the trimmed English day name to its Chinese label; a value matching none of the
        // seven leaves the label text unchanged.
        if ("monday".equals(item.getDay().trim())) {
            holder.itemWeek.setText("周一");
        } else if ("tuesday".equals(item.getDay().trim())) {
            holder.itemWeek.setText("周二");

        } else if ("wednesday".equals(item.getDay().trim())) {
            holder.itemWeek.setText("周三");

        } else if ("thursday".equals(item.getDay().trim())) {
            holder.itemWeek.setText("周四");

        } else if ("friday".equals(item.getDay().trim())) {
            holder.itemWeek.setText("周五");
        } else if ("saturday".equals(item.getDay().trim())) {
            holder.itemWeek.setText("周六");
        } else if ("sunday".equals(item.getDay().trim())) {
            holder.itemWeek.setText("周日");
        }

        // Takes characters 5 to 9 of the transaction time, so the value needs at least 10
        // characters; for a value laid out as YYYY-MM-DD hh:mm this yields the MM-DD part.
        holder.itemDate.setText(item.getTrans_time().substring(5, 10));
        holder.tradeAmount.setText(item.getTrans_amount());
        // The kind text comes from AppContext rather than from the entry, so every row shows the
        // same settlement card name.
        holder.tradeKind.setText(AppContext.getSettleCareName());
        //设置银行的小图标
        String bankTag = AppContext.getSettleCareFlag();
        // The icon is picked by comparing the AppContext settlement card flag against fixed codes,
        // so it is the same for all rows. Because equals is called on the literal, a null or
        // unmatched flag falls through to the generic icon.
        if ("ABC".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.abc_trade);
        } else if ("BCM".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.bcom_trade);
        } else if ("BOB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.bob_trade);
        } else if ("BOC".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.boc_trade);
        } else if ("CCB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.ccb_trade);
        } else if ("CEB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.cebb_trade);
        } else if ("CIB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.cib_trade);
        } else if ("CMB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.cmb_trade);
        } else if ("CMBC".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.cmbc_trade);
        } else if ("CNCB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.ecitic_trade);
        } else if ("CITIB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.citib_trade);
        } else if ("SCBL".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.scbl_trade);
        } else if ("CGB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.gdb_trade);
        } else if ("BGZ".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.gzbk_trade);
        } else if ("HXB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.hxb_trade);
        } else if ("ICBC".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.icbc_trade);
        } else if ("LZCB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.lzbank_trade);
        } else if ("PAB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.pab_trade);
        } else if ("PSBC".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.psbc_trade);
        } else if ("BOS".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.shbank_trade);
        } else if ("SPDB".equals(bankTag)) {
            holder.tradeBank.setImageResource(R.drawable.spdb_trade);
        } else {
            holder.tradeBank.setImageResource(R.drawable.img_tongyong_trade);
        }
        // Unknown statuses show an empty label, so a recycled row does not keep its old text.
        holder.tv_cash_status.setVisibility(View.VISIBLE);
        // Seven intermediate statuses all show the same waiting text. Because equals is called on
        // the literals, a null status reaches the final empty branch.
        if ("REMIT_SUCCESS".equals(item.getStatus())
                || "INIT".equals(item.getStatus())
                || "SETTLEABLE".equals(item.getStatus())
                || "CALCULATE_FEE".equals(item.getStatus())
                || "DEBIT".equals(item.getStatus())
                || "SETTLED".equals(item.getStatus())
                || "REMIT_SEND_REQ".equals(item.getStatus())) {
            holder.tv_cash_status.setText("等待付款");
        } else if ("COMPLETE".equals(item.getStatus())) {
            holder.tv_cash_status.setText("完成");
        } else if ("REPEAL".equals(item.getStatus())) {
            holder.tv_cash_status.setText("作废");
        } else {
            holder.tv_cash_status.setText("");
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.trade_manage_header, parent, false);
            holder.headerDate = (TextView) convertView.findViewById(R.id.tv_head_date);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header shows the entry's month string exactly as given.
        holder.headerDate.setText(mList.get(position).getMonth());

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Removes the hyphens from the month and parses the rest as a number, so a YYYY-MM value
        // becomes the six-digit YYYYMM. Consecutive rows with equal ids share one header, so the
        // list should be ordered by month. A month with any other non-digit character throws
        // NumberFormatException.
        return Long.parseLong(mList.get(position).getMonth().replace("-", ""));
    }

    /**
     * Caches the date view of a recycled header layout.
     */
    class HeaderViewHolder {
        TextView headerDate;
    }

    /**
     * Caches a row's child views so getView can refill a recycled row without looking them up
     * again.
     */
    class ViewHolder {
        TextView itemWeek;
        TextView itemDate;
        ImageView tradeBank;
        TextView tradeAmount;
        TextView tradeKind;
        TextView tv_cash_status;
    }
}
