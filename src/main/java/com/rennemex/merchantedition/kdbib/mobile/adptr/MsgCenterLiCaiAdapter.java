/*
 * Renders MsgCenterListVO records into rows that show a reformatted createTime, a title and HTML
 * content. getView reuses inflated rows through a ViewHolder kept in each view's tag. Tapping a
 * row's product area starts MeUINavi with a "tool" extra, and the record itself is not passed
 * along.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterListVO;

import java.util.List;

public class MsgCenterLiCaiAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context mContext;
    private List<MsgCenterListVO> mLicaiData;


    /**
     * The list is held by reference, and getCount reads its current size on every call.
     */
    public MsgCenterLiCaiAdapter(Context context, List<MsgCenterListVO> mLicaiData) {
        this.mContext =  context;
        this.inflater = LayoutInflater.from(mContext);
        this.mLicaiData = mLicaiData;
    }

    @Override
    public int getCount() {
        // Returns zero for a null list.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // New rows inflate the li_cai item layout and cache their children. Reused rows read the
        // cached holder from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.me_msg_center_li_cai_item, parent, false);

            holder = new ViewHolder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.rl_to_product = (RelativeLayout) convertView.findViewById(R.id.rl_to_product);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MsgCenterListVO item = mLicaiData.get(position);

        //9月29日 13:42
        try{
            // Turns "YYYY-MM-DD hh:mm:ss" into "MM月DD日 hh:mm" by splitting on "-", the space and
            // ":". Any parse failure, including a null createTime, is caught and skips setting the
            // time.
            String time = item.createTime;
            MeA.i("leshou format time" + time);
            String month = time.split("-")[1];
            MeA.i("leshou mouth" + month + "月");
            String day = time.split("-")[2].split(" ")[0];
            MeA.i("leshou day" + day + "日");
            String hourClock = time.split(" ")[1];//09:00:00
            String hourClockStay = hourClock.split(":")[0] + ":" + hourClock.split(":")[1];
            String formatTime = month + "月" + day + "日 " + hourClockStay;
            holder.tv_time.setText(formatTime);
        }catch (Exception e){
            MeA.e("process time format time exception" + e);
        }

        holder.tv_title.setText(item.title);
        // HTML content is set only when present. A null contentTxt leaves the row's previous text
        // in place.
        if(item.contentTxt != null)
            holder.tv_content.setText(Html.fromHtml(item.contentTxt));

        holder.rl_to_product.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same intent is sent whatever the position, so every row leads to the same
                // MeUINavi entry.
                Intent intent = new Intent(mContext, MeUINavi.class);
                intent.putExtra("tool", "tool");
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }


    /**
     * Keeps the row's child views so rebinding skips the lookups.
     */
    static class ViewHolder {
        public TextView tv_time;
        public TextView tv_title;
        public TextView tv_content;
        public RelativeLayout rl_to_product;
    }
}
