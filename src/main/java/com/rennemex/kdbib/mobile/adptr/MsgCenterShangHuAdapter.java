/*
 * Binds merchant messages (MsgCenterListVO) to rows built from the msg_center_shang_hu_item
 * layout. getView caches the child views in a ViewHolder tag on first inflation. Each bind formats
 * createTime by splitting the string, sets the title and HTML content, and then handles the
 * redirect row. That row and its divider show only when redirectParams is usable and
 * MeTools.processNodata returns false. Clicks forward the parameters, msgGroup and the context to
 * MeTools.stepProcess.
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
 * 商户消息适配器
 */
public class MsgCenterShangHuAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Caller-owned list kept by reference, so the rows follow its current contents.
     */
    private List<MsgCenterListVO> mShanghuData;

    public MsgCenterShangHuAdapter(Context context, List<MsgCenterListVO> data) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        this.mShanghuData = data;
    }


    @Override
    public int getCount() {
        // A null list yields zero rows.
        return mShanghuData == null ? 0 : mShanghuData.size();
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
        // A new row is inflated and its child views looked up once; recycled rows get the holder
        // back from their tag.
        if (convertView == null) {
            // attachToRoot is false because the AdapterView attaches the row itself; the parent is
            // still used for the layout params.
            convertView = inflater.inflate(R.layout.msg_center_shang_hu_item, parent, false);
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

        final MsgCenterListVO item = mShanghuData.get(position);
        // The split relies on the layout "YYYY-MM-DD hh:mm:ss". Index 1 of the "-" split is MM.
        // Index 2, cut at the first space, is DD. The text after the space gives hh and mm, which
        // produces "MM月DD日 hh:mm". A null createTime, or a value lacking "-", " " or ":" in these
        // places, throws; the exception is logged and tv_time is not set.
        try {
            String time = item.createTime;
            A.i("leshou format time" + time);
            String month = time.split("-")[1];
            A.i("leshou mouth" + month + "月");
            String day = time.split("-")[2].split(" ")[0];
            A.i("leshou day" + day + "日");
            String tempTime = time.split(" ")[1];
            String hour = tempTime.split(":")[0] + ":" + tempTime.split(":")[1];
            String monthAndDay = month + "月" + day + "日";
            String finalTime = monthAndDay + " " + hour;
            holder.tv_time.setText(finalTime);
        } catch (Exception e) {
            A.e("process time format time exception" + e);
        }

        holder.tv_title.setText(item.title);
        if (item.contentTxt != null) {
            // Html.fromHtml renders markup in the content instead of showing tags.
            holder.tv_content.setText(Html.fromHtml(item.contentTxt));
        }

        final String redirectParams = item.redirectParams;
        // null, empty and the literal text "null" all count as no redirect; for these the row and
        // divider are hidden.
        if (!TextUtils.equals(redirectParams, "null") && !TextUtils.isEmpty(redirectParams)) {
            // 判断json数据的type
            if (MeTools.processNodata(redirectParams)) {
                // A true result from MeTools.processNodata hides the row even though parameters
                // are present.
                holder.rl_to_product.setVisibility(View.GONE);
                holder.div.setVisibility(View.GONE);
            } else {
                holder.div.setVisibility(View.VISIBLE);
                holder.rl_to_product.setVisibility(View.VISIBLE);
                // The listener is replaced on each bind and closes over the current item, so a
                // reused row never opens the previous item's target.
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
