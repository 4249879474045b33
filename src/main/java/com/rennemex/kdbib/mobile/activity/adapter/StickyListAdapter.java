/*
 * Feeds a sticky-header list of trade records: each row shows weekday, date, amount, a card
 * description and an issuer icon, and rows are grouped under month headers. getView fills a row
 * from the TradeItemBean at that position, getHeaderId decides which rows share a header, and
 * getHeaderView labels that header from the item's month text. The adapter keeps the caller's list
 * itself, so changes to it show only after notifyDataSetChanged. Tapping a row's re-sign label
 * posts a TradeReSignElement on the default EventBus rather than acting here.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.ishua.TradeReSignElement;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;
import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * The same list instance the caller passed in, never copied here, so positions in this adapter
     * match positions in the caller's list.
     */
    private ArrayList<TradeItemBean> mList;
    private LayoutInflater mInflater;

    private final Context mContext;

    /**
     * The trade manage screen is the context for inflating rows and, in getView, for reading the
     * cloud payment string.
     */
    public StickyListAdapter(UITradeManageActivity context, ArrayList<TradeItemBean> list) {
        this.mContext = context;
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
        // Ids are just positions, so an id does not stay with its item when the list is reordered
        // or changed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Holder reuse: a new row is inflated and its child views are cached in the tag once, and
        // a recycled row gets its holder back from the tag. Anything set below overwrites what the
        // recycled row showed before.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.trade_manage_item, parent, false);
            holder.itemWeek = convertView.findViewById(R.id.tv_trade_week);
            holder.itemDate = convertView.findViewById(R.id.tv_trade_date);
            holder.tradeBank = convertView.findViewById(R.id.iv_trade_bank);
            holder.tradeAmount = convertView.findViewById(R.id.tv_trade_am);
            holder.tradeKind = convertView.findViewById(R.id.tv_trade_kind);
            holder.reSign = (TextView) convertView.findViewById(R.id.tv_re_sign);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TradeItemBean item = mList.get(position);
        holder.itemWeek.setText(item.getDay());
        holder.itemDate.setText(item.getTradeDate());
        holder.tradeAmount.setText(item.getAmount());
        String issuer = item.getIssuer();

        // Card number "0000" shows the agency name alone. Otherwise the card type adds a credit or
        // debit suffix with the card number in brackets, so agency X with CREDIT and card 1234
        // gives X信用卡(1234).
        if ("0000".equals(item.getCardNo())) {
            holder.tradeKind.setText(item.getAgencyName());
        }else if("CREDIT".equals(item.getCardType())){
            holder.tradeKind.setText(item.getAgencyName() + "信用卡(" + item.getCardNo() + ")");
        }else if("DEBIT".equals(item.getCardType())){
            holder.tradeKind.setText(item.getAgencyName() + "借记卡(" + item.getCardNo() + ")");
        }

        // The issuer code picks the icon. Each comparison puts the literal first, so a null issuer
        // falls through to the generic icon at the end.
        if ("ABC".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.abc_trade);
        else if ("BCM".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.bcom_trade);
        else if ("BOB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.bob_trade);
        else if ("BOC".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.boc_trade);
        else if ("CCB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.ccb_trade);
        else if ("CEB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.cebb_trade);
        else if ("CIB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.cib_trade);
        else if ("CMB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.cmb_trade);
        else if ("CMBC".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.cmbc_trade);
        else if ("CNCB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.ecitic_trade);
        else if ("CITIB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.citib_trade);
        else if ("SCBL".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.scbl_trade);
        else if ("CGB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.gdb_trade);
        else if ("BGZ".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.gzbk_trade);
        else if ("HXB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.hxb_trade);
        else if ("ICBC".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.icbc_trade);
        else if ("LZCB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.lzbank_trade);
        else if ("PAB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.pab_trade);
        else if ("PSBC".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.psbc_trade);
        else if ("BOS".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.shbank_trade);
        else if ("SPDB".equals(issuer))
            holder.tradeBank.setImageResource(R.drawable.spdb_trade);
        else if ("WX".equals(issuer))// 微信
            holder.tradeBank.setImageResource(R.drawable.img_weixin_trade);
        else if ("ZFB".equals(issuer))// 支付宝
            holder.tradeBank.setImageResource(R.drawable.img_zhifubao_trade);
        else if ("YL".equals(issuer))// 银联
            holder.tradeBank.setImageResource(R.drawable.img_unionpay_trade);
        else if ("UPTOKEN".equals(issuer)) {// 云收款
            // This branch also replaces the card text set above with the cloud payment string, so
            // it has to stay after the card type block.
            holder.tradeBank.setImageResource(R.drawable.icon_deal_pay);
            holder.tradeKind.setText(mContext.getText(R.string.home_cloud_payment));
        } else {
            holder.tradeBank.setImageResource(R.drawable.img_tongyong_trade);
        }

        // 交易列表中加入重新签名的选项
        if (!TextUtils.isEmpty(item.getRealCardNo())) {
            // Shown only when the item has a real card number. The element carries busType 1 and
            // the item and is also stored as the view's tag. The listener posts it so that a
            // subscriber elsewhere handles the re-sign.
            holder.reSign.setVisibility(View.VISIBLE);
            final TradeReSignElement reSignElement = new TradeReSignElement();
            reSignElement.busType = 1;
            reSignElement.itemBean = item;
            holder.reSign.setTag(reSignElement);
            holder.reSign.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clicked) {
                    EventBus.getDefault().post(reSignElement);
                }
            });
        } else {
            // Hiding it here matters because a recycled row may have had the label visible.
            holder.reSign.setVisibility(View.GONE);
        }

        // 交易列表银联屏蔽重新签名
        if (item != null && issuer != null && TextUtils.equals("YL", issuer)) {
            // This runs after the block above, so for issuer YL the label stays hidden even when a
            // real card number exists.
            holder.reSign.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Header views are reused with the same holder pattern as rows.
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.trade_manage_header, parent, false);
            holder.headerDate = convertView.findViewById(R.id.tv_head_date);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // Compares the item's month text against today. Calendar months are zero-based, so month +
        // 1 is formatted to two digits before matching: in the third month of year Y, month is 2
        // and formats to 03, so text Y-03 reads 本月.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        A.e("年--" + year + "--月--" + month);
        // Expected format: a four-digit year at indexes 0 to 3, one separator character, then a
        // two-digit month from index 5 to the end. Text shorter than five characters makes
        // substring throw.
        String text = mList.get(position).getMonth();
        String getYear = text.substring(0, 4);
        // the month part of the text is two digits wide, e.g. "01"
        if (String.valueOf(year).equals(getYear)
                && String.format(Locale.US, "%02d", month + 1).equals(text.substring(5, text.length()))) {
            holder.headerDate.setText("本月");
        } else if ("2016".equals(text.substring(0, 4))) {
            if ("01".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年1月");
            else if ("02".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年2月");
            else if ("03".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年3月");
            else if ("04".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年4月");
            else if ("05".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年5月");
            else if ("06".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年6月");
            else if ("07".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年7月");
            else if ("08".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年8月");
            else if ("09".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年9月");
            else if ("10".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年10月");
            else if ("11".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年11月");
            else if ("12".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2016年12月");
        } else {
            if ("01".equals(text.substring(5, text.length())))
                holder.headerDate.setText("1月");
            else if ("02".equals(text.substring(5, text.length())))
                holder.headerDate.setText("2月");
            else if ("03".equals(text.substring(5, text.length())))
                holder.headerDate.setText("3月");
            else if ("04".equals(text.substring(5, text.length())))
                holder.headerDate.setText("4月");
            else if ("05".equals(text.substring(5, text.length())))
                holder.headerDate.setText("5月");
            else if ("06".equals(text.substring(5, text.length())))
                holder.headerDate.setText("6月");
            else if ("07".equals(text.substring(5, text.length())))
                holder.headerDate.setText("7月");
            else if ("08".equals(text.substring(5, text.length())))
                holder.headerDate.setText("8月");
            else if ("09".equals(text.substring(5, text.length())))
                holder.headerDate.setText("9月");
            else if ("10".equals(text.substring(5, text.length())))
                holder.headerDate.setText("10月");
            else if ("11".equals(text.substring(5, text.length())))
                holder.headerDate.setText("11月");
            else if ("12".equals(text.substring(5, text.length())))
                holder.headerDate.setText("12月");
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Adjacent rows with the same id are grouped under one header by the sticky list library.
        // The tag must be a decimal number string, or parseLong throws NumberFormatException.
        return Long.parseLong(mList.get(position).getTag());
    }

    /**
     * Caches a row's child views so that getView skips repeated findViewById calls on recycled
     * rows.
     */
    class ViewHolder {

        TextView itemWeek;
        TextView itemDate;
        ImageView tradeBank;
        TextView tradeKind;
        TextView tradeAmount;
        TextView reSign;
    }

    /**
     * Caches the header's single label for reuse.
     */
    class HeaderViewHolder {

        TextView headerDate;
    }

}
