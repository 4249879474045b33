/*
 * Feeds a sticky-header list with credit card repayment records from an ArrayList of RepayItemBean
 * shared with the caller. getView fills a row with the record's time, amount and a Chinese status
 * label. getHeaderId groups rows by their month string, and getHeaderView labels each group,
 * showing a this-month label when the month matches the device's current year and month. Row and
 * header views are recycled through holder objects kept in view tags.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.uicreditcard.UICreditCardRepayHistory;
import com.rennemex.kdbib.okhttp.responseBean.RepayItemBean;

import java.util.ArrayList;
import java.util.Calendar;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CreditCardRepayAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private final UICreditCardRepayHistory mContext;
    private LayoutInflater mInflater;
    private ArrayList<RepayItemBean> mList;

    public CreditCardRepayAdapter(UICreditCardRepayHistory context,
                                  ArrayList<RepayItemBean> list) {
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
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates the row only when no recycled view is offered, caching its three text views in
        // the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.repayment_history_item, parent, false);
            holder.repayTime = (TextView) convertView.findViewById(R.id.tv_repay_time);
            holder.repayAmount = (TextView) convertView.findViewById(R.id.tv_repay_amount);
            holder.repayStatus = (TextView) convertView.findViewById(R.id.tv_repay_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RepayItemBean item = mList.get(position);
        holder.repayTime.setText(item.createTime);
        holder.repayAmount.setText(item.payBackAmount);
        // Visibility is reset on every bind so a reused row always shows its status view.
        holder.repayStatus.setVisibility(View.VISIBLE);
        if ("INIT".equals(item.status)) {
            holder.repayStatus.setText("还款中");
        } else if ("SUCCESS".equals(item.status)) {
            holder.repayStatus.setText("还款成功");
        } else if ("FAILED".equals(item.status) || "UNKNOWN".equals(item.status)) {
            holder.repayStatus.setText("还款失败");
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
//        判断是不是本月
        Calendar date = Calendar.getInstance();
        int year = date.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is why the comparison below adds one.
        int month = date.get(Calendar.MONTH);
        AppConfig2.logError("年--" + year + "--月--" + month);
        String headMonth = mList.get(position).month;
        // The header month is expected as YYYY-MM: characters 0 to 3 must equal the current year,
        // and the text after index 5 must equal the current month padded to two digits. For
        // example, Calendar month 2 formats as "03" and matches a month ending in 03.
        if ((String.valueOf(year)).equals(headMonth.substring(0, 4)) && String.format("%02d", month + 1).equals(headMonth.substring(5, headMonth.length()))) {
            holder.headerDate.setText("本月");
        } else {
            // For other months the two-digit suffix loses its leading zero, so 01 shows as 1月 and
            // 12 as 12月.
            if ("01".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("1月");
            } else if ("02".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("2月");
            } else if ("03".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("3月");
            } else if ("04".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("4月");
            } else if ("05".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("5月");
            } else if ("06".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("6月");
            } else if ("07".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("7月");
            } else if ("08".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("8月");
            } else if ("09".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("9月");
            } else if ("10".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("10月");
            } else if ("11".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("11月");
            } else if ("12".equals(headMonth.substring(5, headMonth.length()))) {
                holder.headerDate.setText("12月");
            }
        }
        return convertView;
    }


    @Override
    public long getHeaderId(int position) {
        // Hyphens are removed and the rest parsed, so a YYYY-MM month becomes YYYYMM; rows sharing
        // that number share one header, so the list should be grouped by month.
        return Long.parseLong(mList.get(position).month.replace("-", ""));
    }

    class HeaderViewHolder {
        TextView headerDate;
    }

    class ViewHolder {
        TextView repayTime;
        TextView repayAmount;
        TextView repayStatus;
    }
}
