/*
 * Shows settlement and quota messages in rows built from msg_center_quota_item. It uses one parser
 * and one formatter per adapter instance to reformat createTime. getItem supplies the
 * MsgCenterListVO for each position. getView caches the child views in a ViewHolder tag and fills
 * in the time, title and content. A usable redirectParams, not flagged by MeTools.processNodata,
 * shows the redirect row and sends clicks to MeTools.stepProcess.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterListVO;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Reformats times with SimpleDateFormat instead of splitting strings. Like the other message
 * adapters, it guards null content.
 */
public class MsgCenterSettlementAndQuotaAdapter extends BaseAdapter {

    private Context mContext;
    private List<MsgCenterListVO> mDataList;

    /**
     * Parses the server's "yyyy-MM-dd HH:mm:ss" timestamps. A text that does not fit this pattern
     * raises ParseException.
     */
    private DateFormat mDateParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());
    /**
     * Builds the display label. Months and days are printed with two digits, so the 5th of March
     * at 9:07 becomes "03月05日 09:07".
     */
    private DateFormat mDateFormat = new SimpleDateFormat("MM月dd日 HH:mm",
            Locale.getDefault());

    public MsgCenterSettlementAndQuotaAdapter(Context context, List<MsgCenterListVO> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public MsgCenterListVO getItem(int position) {
        // Unlike getCount, this does no null check, so it is only valid for positions below
        // getCount.
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder vh;
        if (convertView == null) {
            vh = new MsgCenterSettlementAndQuotaAdapter.ViewHolder();
            // Inflates with no parent, so a new row gets its own views; recycled rows skip this
            // and reuse the tag's holder.
            v = View.inflate(mContext, R.layout.msg_center_quota_item, null);
            vh.tvTime = (TextView) v.findViewById(R.id.tv_time);
            vh.tvContent = (TextView) v.findViewById(R.id.tv_content);
            vh.tvTitle = (TextView) v.findViewById(R.id.tv_title);
            vh.rl_to_product = (RelativeLayout) v.findViewById(R.id.rl_to_product);
            vh.div = v.findViewById(R.id.div);
            v.setTag(vh);
        } else {
            vh = (MsgCenterSettlementAndQuotaAdapter.ViewHolder) convertView.getTag();
            v = convertView;
        }

        final MsgCenterListVO item = getItem(position);
        try {
            // createTime is parsed into a Date and reformatted, for example "YYYY-MM-DD hh:mm:ss"
            // becomes "MM月DD日 hh:mm". A null createTime throws NullPointerException and a
            // mismatched one throws ParseException. Both are caught, so tvTime is not set.
            String format = mDateFormat.format(mDateParse.parse(item.createTime));
            vh.tvTime.setText(format);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        vh.tvTitle.setText(item.title);
        // contentTxt is null-checked here, like the 乐收 adapter.
        vh.tvContent.setText(item.contentTxt == null ? "" : Html.fromHtml(item.contentTxt));
        final String redirectParams = item.redirectParams;
        // The redirect row is considered only for a non-null, non-empty value other than the
        // literal text "null"; every other case hides the row and divider.
        if (!TextUtils.equals(redirectParams, "null") && !TextUtils.isEmpty(redirectParams)) {
            // 判断json数据的type
            if (MeTools.processNodata(redirectParams)) {
                // processNodata returning true also hides the row and divider.
                vh.rl_to_product.setVisibility(View.GONE);
                vh.div.setVisibility(View.GONE);
            } else {
                vh.rl_to_product.setVisibility(View.VISIBLE);
                vh.div.setVisibility(View.VISIBLE);
                // The listener captures this item's redirectParams and msgGroup. Setting it again
                // on each bind replaces the listener from the row's earlier item.
                vh.rl_to_product.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String msgGroup = item.msgGroup;
                        MeTools.stepProcess(redirectParams, msgGroup, mContext);
                    }
                });
            }
        } else {
            vh.rl_to_product.setVisibility(View.GONE);
            vh.div.setVisibility(View.GONE);
        }

        return v;
    }

    static class ViewHolder {
        TextView tvTime;
        TextView tvContent;
        TextView tvTitle;
        public RelativeLayout rl_to_product;
        View div;
    }
}
