/*
 * Binds MsgCenterListVO messages to rows built from the msg_center_li_cai_item layout. It follows
 * the same ViewHolder, time-formatting and redirect logic as the other message adapters. getView
 * caches the row's views in the tag and fills in the time, title and HTML content. It shows the
 * redirect row and divider only for usable redirectParams. A click on that row forwards
 * redirectParams, msgGroup and the stored context to MeTools.stepProcess.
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

public class MsgCenterLiCaiAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Caller's list, kept by reference; getView indexes into it directly.
     */
    private List<MsgCenterListVO> mLicaiData;

    public MsgCenterLiCaiAdapter(Context context, List<MsgCenterListVO> data) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        this.mLicaiData = data;
    }

    @Override
    public int getCount() {
        // Returns 0 for a null list, so getView is never called on a missing list.
        return mLicaiData == null ? 0 : mLicaiData.size();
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
        // Only a row that is not being recycled is inflated and looked up; reused rows take the
        // holder back from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.msg_center_li_cai_item, parent, false);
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
        final MsgCenterListVO item = mLicaiData.get(position);
        // createTime is expected in the form "YYYY-MM-DD hh:mm:ss". The "-" split gives MM and
        // then DD (the text before the first space of index 2). The text after the space, split on
        // ":", gives "hh:mm", for a label such as "MM月DD日 hh:mm". Any missing piece, or a null
        // value, raises an exception that is logged through A.e, and tv_time is not set.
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
            // contentTxt is parsed as HTML, so markup becomes styled text.
            holder.tv_content.setText(Html.fromHtml(item.contentTxt));
        }
        final String redirectParams = item.redirectParams;
        // The string "null" is rejected along with null and empty values, so parameters holding
        // that literal text never offer the redirect row.
        if (!TextUtils.equals(redirectParams, "null") && !TextUtils.isEmpty(redirectParams)) {
            // 判断json数据的type
            if (MeTools.processNodata(redirectParams)) {
                // MeTools.processNodata returning true means the redirect row and divider are
                // hidden for these parameters.
                holder.rl_to_product.setVisibility(View.GONE);
                holder.div.setVisibility(View.GONE);
            } else {
                holder.rl_to_product.setVisibility(View.VISIBLE);
                holder.div.setVisibility(View.VISIBLE);
                // The listener is replaced on every bind, so a recycled row always acts on the
                // item it currently shows.
                holder.rl_to_product.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String msgGroup = item.msgGroup;
                        // msgGroup is read from the item at click time rather than at bind time.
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
