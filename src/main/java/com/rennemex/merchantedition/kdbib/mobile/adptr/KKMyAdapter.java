/*
 * Binds transaction history records (HistoryBean) to list rows, one record per row. getView
 * inflates a row only when no recycled view is supplied. It caches that row's child views in a
 * ViewHolder stored as the view's tag, then refills every field on each call so a reused row never
 * shows the previous record. The result code picks the status label, colour and icon. Both card
 * numbers are masked through MeTools.hideCardNo. The adapter holds the caller's list by reference,
 * so changes to that list appear when rows are next rebound.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KKMyAdapter extends BaseAdapter implements ListAdapter {
    /**
     * The initial empty list is replaced by the constructor argument, which may be null; getCount
     * then reports zero rows.
     */
    List<HistoryBean> list = new ArrayList<>();
    LayoutInflater mInflater;
    Context mContext;

    public KKMyAdapter(Context context, List<HistoryBean> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
        this.mContext=context;
    }
    /**
     * Formats epoch milliseconds as two-digit year, month, day and time down to milliseconds, in
     * the default time zone and locale. Because "SS" only sets a minimum width, 5 ms ends in ":05"
     * while 123 ms prints all three digits.
     */
    public String fullTime4MsgShow(Long timeMillis) {
        Date date = new Date(timeMillis);
        return new SimpleDateFormat("yy-MM-dd HH:mm:ss:SS").format(date);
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
        // Row ids are plain positions, so they do not follow a record if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        if (view == null) {
            view = mInflater.inflate(R.layout.me_item_history, null);
            viewHolder = new ViewHolder();

            viewHolder.tv_yh_code = (TextView) view.findViewById(R.id.tv_yh_code);
            viewHolder.tv_out_num = (TextView) view.findViewById(R.id.tv_out_num);
            viewHolder.history_money = (TextView) view.findViewById(R.id.history_money);
            viewHolder.turn_data = (TextView) view.findViewById(R.id.turn_data);

            viewHolder.suc_ok = (TextView) view.findViewById(R.id.suc_ok);
            viewHolder.iv_suc_fal = (ImageView) view.findViewById(R.id.iv_suc_fal);

            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();
        // The position comes from the list view and is expected to be below getCount.
        HistoryBean hb = list.get(position);
        MeA.i(" ---result=history--：     "+hb.result );
        // Only the exact code "0000" counts as success; a null result fails every equals check and
        // lands in the failure branch.
        if("0000".equals(hb.result)){   // 正确的交易
            viewHolder.suc_ok.setText("成功");
            viewHolder.suc_ok.setTextColor(Color.GREEN);
            viewHolder.iv_suc_fal.setImageResource(R.drawable.suc);
        }else if("ZZCS".equals(hb.result)||"ZZ00".equals(hb.result)){
            viewHolder.suc_ok.setText("未知");
            viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(R.color.yellow_warm));
            viewHolder.iv_suc_fal.setImageResource(R.drawable.ylll);
        }else{ // 其他的错误交易记录
            viewHolder.suc_ok.setText("失败");
            viewHolder.suc_ok.setTextColor(Color.RED);
            viewHolder.iv_suc_fal.setImageResource(R.drawable.wrong);
        }

        String money =hb.amount;
        MeA.i(money+"------分--------");
        // The amount text is shown unchanged between the currency sign and the yuan unit, so
        // "12.50" becomes "￥12.50元" and a null amount prints as "null".
        viewHolder.history_money.setText("￥"+money+"元");
        viewHolder.tv_yh_code.setText(MeTools.hideCardNo(hb.receiverBankcardNo));   // 卡号
        viewHolder.tv_out_num.setText(MeTools.hideCardNo(hb.payerBankcardNo));

        // The time string is displayed as received, without reformatting.
        viewHolder.turn_data.setText(hb.time);
        return view;
    }

    /**
     * Holds the six child views found once per inflated row, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView tv_yh_code, tv_out_num, history_money, turn_data, suc_ok;
        ImageView iv_suc_fal;

    }

}
