/*
 * Binds one list of MsgCenterListVO records to list rows, showing each record's time, title, HTML
 * content and a badge driven by its userRead value. getView reuses row views through ViewHolder
 * tags, reformats sendTime into a short month/day/hour string, and picks colours from userRead.
 * Tapping the title, the content or the detail area starts UIWebShow with the whole list and the
 * tapped position, so that screen can find the chosen record.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIWebShow;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterListVO;

import java.io.Serializable;
import java.util.List;

public class MsgCenterGongGaoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private static Context mContext;
    private List<MsgCenterListVO> mGongaoData;


    /**
     * The list is kept by reference, so changes the caller makes to it show up on the next redraw.
     */
    public MsgCenterGongGaoAdapter(Context mContext, List<MsgCenterListVO> mGongaoData) {
        this.mContext =  mContext;
        this.inflater = LayoutInflater.from(mContext);
        this.mGongaoData = mGongaoData;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of failing in size().
        return mGongaoData == null ? 0 : mGongaoData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids follow list order and are not stable across
        // reordering.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a new row inflates the layout and looks up its children. A recycled row gets them
        // back from the ViewHolder stored as its tag.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.me_msg_center_gong_gao_item, parent, false);

            holder = new ViewHolder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_look_detail = (TextView) convertView.findViewById(R.id.tv_look_detail);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.youxuan_notice_read = (ImageView) convertView.findViewById(R.id.iv_youxuan_notice_read);
            holder.rl_look_detail = (RelativeLayout) convertView.findViewById(R.id.rl_look_detail);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stored in a field, but the click listeners below capture the final position instead, so
        // they do not depend on this value.
        item = mGongaoData.get(position);

        // The three listeners build the same intent. The list is cast to Serializable, which only
        // works if the caller's List implementation is serializable. The position is sent as a
        // String, so row 3 goes as "3".
        holder.tv_title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UIWebShow.class);
                intent.putExtra("title", "公告详情");
                intent.putExtra("mGongaoData", (Serializable) mGongaoData);
                intent.putExtra("position", position + "");
                mContext.startActivity(intent);
            }
        });

        holder.tv_content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UIWebShow.class);
                intent.putExtra("title", "公告详情");
                intent.putExtra("mGongaoData", (Serializable) mGongaoData);
                intent.putExtra("position", position + "");
                A.i("click position"+position);
                A.i("click position data"+mGongaoData.get(position).title);
                mContext.startActivity(intent);
            }
        });

        holder.rl_look_detail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UIWebShow.class);
                intent.putExtra("title", "公告详情");
                intent.putExtra("mGongaoData", (Serializable) mGongaoData);
                intent.putExtra("position", position + "");

                mContext.startActivity(intent);
            }
        });

        // The record id is tagged onto the detail area. Nothing in this class reads it back.
        holder.rl_look_detail.setTag(item.id);

        // The timestamp is read as "YYYY-MM-DD hh:mm:ss". Splitting on "-" gives MM and "DD
        // hh:mm:ss", the space split gives DD and the clock, and the clock is cut to "hh:mm". A
        // null or differently shaped value throws inside the try, which leaves tv_time unchanged.
        try{
            String time = item.sendTime;
            A.i("gonggao format time" + time);
            String month = time.split("-")[1];
            A.i("gonggao mouth" + month + "月");
            String day = time.split("-")[2].split(" ")[0];
            A.i("gonggao day" + day + "日");
            String hourClock = time.split(" ")[1];//09:00:00
            String hourClockStay = hourClock.split(":")[0] + ":" + hourClock.split(":")[1];
            String formatTime = month + "月" + day + "日 " + hourClockStay;
            holder.tv_time.setText(formatTime);
        }catch (Exception e){
            A.e("process time format time exception" + e);
        }

        holder.tv_title.setText(item.title);
        // Content is rendered as HTML. A null contentTxt leaves the view's existing text.
        if(item.contentTxt != null)
            holder.tv_content.setText(Html.fromHtml(item.contentTxt));
        // userRead 0 shows the badge and the darker colours, and any other value hides it and uses
        // minor_text. Both branches set all four views so a recycled row keeps none of its earlier
        // styling.
        if(item.userRead == 0){
            holder.youxuan_notice_read.setVisibility(View.VISIBLE);
            holder.tv_content.setTextColor(mContext.getResources().getColor(R.color.msg_center_dialog_text));
            holder.tv_title.setTextColor(mContext.getResources().getColor(R.color.msg_center_text_black));
            holder.tv_look_detail.setTextColor(mContext.getResources().getColor(R.color.msg_center_text_black));
        }else{
            holder.youxuan_notice_read.setVisibility(View.GONE);
            holder.tv_content.setTextColor(mContext.getResources().getColor(R.color.minor_text));
            holder.tv_title.setTextColor(mContext.getResources().getColor(R.color.minor_text));
            holder.tv_look_detail.setTextColor(mContext.getResources().getColor(R.color.minor_text));
        }



        return convertView;
    }


    private MsgCenterListVO item;

    /**
     * Holds the child views found at inflation, so rebinding a reused row needs no further
     * findViewById calls.
     */
    static class ViewHolder {
        public TextView tv_time;
        public TextView tv_title;
        public TextView tv_look_detail;
        public TextView tv_content;
        public ImageView youxuan_notice_read;
        public RelativeLayout rl_look_detail;
    }
}
