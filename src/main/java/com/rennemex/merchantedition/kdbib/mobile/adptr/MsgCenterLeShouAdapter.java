/*
 * Shows MsgCenterListVO records as rows with a reformatted createTime, a title and HTML content,
 * reusing row views through a ViewHolder tag. Tapping a row's product area opens UILeShouYin. The
 * URL it passes is built when the tap happens from static AppContext values, and which of two page
 * paths it uses depends on AppContext.lsy_Isopen.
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

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.ui.UILeShouYin;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterListVO;

import java.util.List;

public class MsgCenterLeShouAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context mContext;
    private List<MsgCenterListVO> mLeshouData;


    /**
     * The inflater comes from the given context, which is also used later to start the activity.
     */
    public MsgCenterLeShouAdapter(Context context, List<MsgCenterListVO> mLeshouData) {
        this.mContext =  context;
        this.inflater = LayoutInflater.from(mContext);
        this.mLeshouData = mLeshouData;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A view is inflated only when none is recycled. Otherwise the ViewHolder saved in its tag
        // supplies the children.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.me_msg_center_le_shou_item, parent, false);

            holder = new ViewHolder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.rl_to_product = (RelativeLayout) convertView.findViewById(R.id.rl_to_product);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MsgCenterListVO item = mLeshouData.get(position);


        //9月29日 13:42
        try{
            // "YYYY-MM-DD hh:mm:ss" becomes "MM月DD日 hh:mm". The date splits on "-", the day and
            // clock split on the space, and only the first two clock fields are kept. A null or
            // short value is caught, and the row keeps its previous time text.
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
        // Without this check a null contentTxt would reach Html.fromHtml. When it is null, the row
        // keeps whatever content it last showed.
        if(item.contentTxt != null)
            holder.tv_content.setText(Html.fromHtml(item.contentTxt));

        holder.rl_to_product.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both query strings read AppContext at tap time, so a later change to the
                // customer or login key is picked up.
                Intent intent = new Intent(mContext, UILeShouYin.class);
                String member_info = "/lsycustomerorder/pageToLsyBuyComplite?postType=" + AppContext.lsy_Device + "&customer="
                        + AppContext.customerNo + "&loginKey=" + AppContext.getLtLoginKey();
                String no_member_info = "/lsycustomerorder/pageToLsyIntroduce?postType=" + AppContext.lsy_Device + "&customer="
                        + AppContext.customerNo + "&loginKey=" + AppContext.getLtLoginKey();
                // Only the exact string "1" selects the pageToLsyBuyComplite path, and anything
                // else selects pageToLsyIntroduce. Since equals is called on lsy_Isopen, a null
                // value throws here.
                if(AppContext.lsy_Isopen.equals("1")){
                    //已经订购
                    intent.putExtra("url", MeA.LEFU_CUSTOMERAPP + member_info);
                }else{
                    //未订购
                    intent.putExtra("url", MeA.LEFU_CUSTOMERAPP + no_member_info);
                }

                // The static flag is set before the activity starts, so the new screen can see it
                // as soon as it opens.
                AppContext.isFromMain = true;
                intent.putExtra("isNotification", true);

                mContext.startActivity(intent);
            }
        });


        return convertView;
    }


    /**
     * Caches the four child views of one row.
     */
    static class ViewHolder {
        public TextView tv_time;
        public TextView tv_title;
        public TextView tv_content;
        public RelativeLayout rl_to_product;
    }
}
