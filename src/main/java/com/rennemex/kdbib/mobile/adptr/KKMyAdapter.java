/*
 * Lists transfer history records. Each row shows an outcome label, icon and colour, the amount
 * between ￥ and 元, the receiver and payer card numbers passed through Tools.hideCardNo, and the
 * time. getView caches the row's six views in a ViewHolder tag and sorts each record's result code
 * into success, failure or unknown. fullTime4MsgShow is a separate formatter that row binding does
 * not call.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HistoryBean;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//转移刷卡
public class KKMyAdapter extends BaseAdapter implements ListAdapter {
    LayoutInflater mInflater;
    /**
     * The empty ArrayList is replaced by the constructor argument, which may be null. getCount and
     * getItem treat null as no rows.
     */
    List<HistoryBean> list = new ArrayList<>();
    Context mContext;

    public KKMyAdapter(Context context, List<HistoryBean> list) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            // The row layout is fixed here rather than passed in, and it is inflated without a
            // parent.
            convertView = mInflater.inflate(R.layout.item_history, null);
            holder = new ViewHolder();
            holder.tv_yh_code = (TextView) convertView.findViewById(R.id.tv_yh_code);
            holder.tv_out_num = (TextView) convertView.findViewById(R.id.tv_out_num);
            holder.history_money = (TextView) convertView.findViewById(R.id.history_money);
            holder.turn_data = (TextView) convertView.findViewById(R.id.turn_data);
            holder.suc_ok = (TextView) convertView.findViewById(R.id.suc_ok);
            holder.iv_suc_fal = (ImageView) convertView.findViewById(R.id.iv_suc_fal);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HistoryBean historyBean = list.get(position);
        A.i(" ---result=history--：     " + historyBean.result);
        // Checked in order. 0000 is success (green, suc icon). Any code other than ZZCS and ZZ00
        // is failure (red, wrong icon), and null also lands there. Only ZZCS and ZZ00 reach the
        // unknown branch (warm yellow, ylll icon).
        if ("0000".equals(historyBean.result)) {
            holder.suc_ok.setText("成功");
            holder.suc_ok.setTextColor(Color.GREEN);
            holder.iv_suc_fal.setImageResource(R.drawable.suc);
        } else if (!"ZZCS".equals(historyBean.result) && !"ZZ00".equals(historyBean.result)) {
            holder.suc_ok.setText("失败");
            holder.suc_ok.setTextColor(Color.RED);
            holder.iv_suc_fal.setImageResource(R.drawable.wrong);
        } else {
            holder.suc_ok.setText("未知");
            holder.suc_ok.setTextColor(mContext.getResources().getColor(R.color.yellow_warm));
            holder.iv_suc_fal.setImageResource(R.drawable.ylll);
        }

        String amount = historyBean.amount;
        A.i(amount + "------分--------");
        // The amount string is shown without conversion: an amount of 100 displays as ￥100元.
        holder.history_money.setText("￥" + amount + "元");
        holder.tv_yh_code.setText(Tools.hideCardNo(historyBean.receiverBankcardNo));
        holder.tv_out_num.setText(Tools.hideCardNo(historyBean.payerBankcardNo));
        holder.turn_data.setText(historyBean.time);
        return convertView;
    }

    class ViewHolder {
        TextView tv_yh_code;
        TextView tv_out_num;
        TextView history_money;
        TextView turn_data;
        TextView suc_ok;
        ImageView iv_suc_fal;
    }

    public String fullTime4MsgShow(Long time) {
        // The pattern gives a two-digit year and puts the milliseconds after a colon, padded to at
        // least two digits. The time is rendered in the device's default time zone. A null
        // argument throws a NullPointerException when it is unboxed for new Date.
        SimpleDateFormat fommat = new SimpleDateFormat("yy-MM-dd HH:mm:ss:SS");
        Date date = new Date(time);
        return fommat.format(date);
    }
}
