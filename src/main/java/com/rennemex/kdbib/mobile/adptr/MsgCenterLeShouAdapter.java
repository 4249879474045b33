/*
 * Binds a list of MsgCenterListVO messages to rows built from the msg_center_le_shou_item layout.
 * getView inflates a row once and caches its child views in a ViewHolder kept as the row's tag. On
 * every bind it fills the time, title and HTML content from the item, then decides whether the
 * redirect row and its divider are shown. A click on the redirect row passes the item's
 * redirectParams and msgGroup, with the stored context, to MeTools.stepProcess. The adapter keeps
 * the caller's list by reference, so the row count follows that list.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterListVO;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.util.List;

/**
 * 乐收消息适配器
 */
public class MsgCenterLeShouAdapter extends BaseAdapter {

    /**
     * Used to build the inflater and handed to MeTools.stepProcess when a redirect row is clicked.
     */
    private Context mContext;
    private LayoutInflater inflater;
    private List<MsgCenterListVO> mLeshouData;


    public MsgCenterLeShouAdapter(Context context, List<MsgCenterListVO> data) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        this.mLeshouData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested.
        return mLeshouData == null ? 0 : mLeshouData.size();
    }


    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and the findViewById lookups run only for a new row; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // without attaching it, because the AdapterView adds the row itself.
            convertView = inflater.inflate(R.layout.msg_center_le_shou_item, parent, false);
            holder = new ViewHolder();

            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.rl_to_product = (RelativeLayout) convertView.findViewById(R.id.rl_to_product);
            holder.div = convertView.findViewById(R.id.div);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MsgCenterListVO item = mLeshouData.get(position);
        // createTime is read as "YYYY-MM-DD hh:mm:ss". Splitting on "-" puts MM at index 1 and "DD
        // hh:mm:ss" at index 2, whose part before the space is DD. The part after the space, split
        // on ":", gives hh and mm, so the label becomes "MM月DD日 hh:mm". A null createTime, or a
        // value missing one of these separators, throws; the exception is caught and tv_time is
        // not set.
        try {
            String time = item.createTime;
            A.i("leshou format time" + time);
            String mouth = time.split("-")[1];
            A.i("leshou mouth" + mouth + "月");
            String day = time.split("-")[2].split(" ")[0];
            A.i("leshou day" + day + "日");
            String tempTime = time.split(" ")[1];
            String hour = tempTime.split(":")[0] + ":" + tempTime.split(":")[1];
            String mouthAnday = mouth + "月" + day + "日";
            String finalTime = mouthAnday + " " + hour;
            holder.tv_time.setText(finalTime);
        } catch (Exception e) {
            A.e("process time format time exception" + e);
        }

        holder.tv_title.setText(item.title);
        if (item.contentTxt != null) {
            // Html.fromHtml turns the markup in contentTxt into styled text, so tags are not shown
            // raw.
            holder.tv_content.setText(Html.fromHtml(item.contentTxt));
        }

        final String redirectParams = item.redirectParams;
        // The redirect row can only appear when redirectParams is non-null, non-empty and not the
        // literal text "null". Any other value hides both the row and the divider.
        if (!TextUtils.equals(redirectParams, "null") && !TextUtils.isEmpty(redirectParams)) {

            // 判断json数据的type
            if (MeTools.processNodata(redirectParams)) {
                // If MeTools.processNodata returns true for the parameters, the row and divider
                // stay hidden even though parameters exist.
                holder.rl_to_product.setVisibility(View.GONE);
                holder.div.setVisibility(View.GONE);
            } else {
                holder.rl_to_product.setVisibility(View.VISIBLE);
                holder.div.setVisibility(View.VISIBLE);
                // Each bind sets a fresh listener, which replaces the one left from the row's
                // previous item. It captures this item and its redirectParams, which is why both
                // are final.
                holder.rl_to_product.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String msgGroup = item.msgGroup;
                        MeTools.stepProcess(redirectParams, msgGroup, mContext);
                    }
                });
            }
        } else {
            holder.rl_to_product.setVisibility(View.GONE);
            holder.div.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        public TextView tv_time;
        public TextView tv_title;
        public TextView tv_content;
        public RelativeLayout rl_to_product;
        public View div;
    }
}
