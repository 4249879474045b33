/*
 * Draws the progress history of one unfreeze case as a vertical timeline, one row per
 * ThawScheduleBean. getView reuses rows through a ViewHolder kept in each row's tag. The entry at
 * position zero is highlighted in red with its own dot icon, and every other entry is drawn in
 * black with a different dot. The connector lines above and below each dot are shown or hidden by
 * position, so the line runs only between entries. The time text is the string that
 * U.getDateTimeFromMillisecond returns for operateTime parsed as a long.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.U;

import java.util.List;

public class ThawScheduleAdapeter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    private List<ThawScheduleBean> list;
    private int isFistGetView = 0;

    String processInstanceId;



    public ThawScheduleAdapeter(List<ThawScheduleBean> data, Context context) {

        this.list = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        isFistGetView++;
        ViewHolder holder=null;
          // Rows are recycled, so every branch below must set each colour, icon and line
          // visibility again. A branch that skipped one would keep the value from the row's
          // previous position.
          if (convertView==null){

            holder=new ViewHolder();

            convertView = inflater.inflate(R.layout.me_thaw_schedule_iterm, parent,false);
              holder.id_pot = (ImageView) convertView.findViewById(R.id.id_pot);
            holder.mthw_top_line = (ImageView) convertView.findViewById(R.id.thw_top_line);
            holder.mthw_below_line = (ImageView) convertView.findViewById(R.id.thw_below_line);
            holder.thw_item_time= (TextView) convertView.findViewById(R.id.thw_item_time);
            holder.thw_item_operator = (TextView)  convertView.findViewById(R.id.thw_item_operator);
            holder.thw_item_remarks = (TextView)  convertView.findViewById(R.id.thw_item_remarks);
            holder.thw_item_result = (TextView)  convertView.findViewById(R.id.thw_item_result);

            convertView.setTag(holder);
        }else
            holder = (ViewHolder) convertView.getTag();


        final ThawScheduleBean bean = list.get(position);

        // Recomputed from the position on every call, so the flag read just below matches the row
        // being drawn.
        if (position==0){
            list.get(position).isPositionOne=true;
        }else {
            list.get(position).isPositionOne=false;
        }

        // First row: red text and red dot, no line above because nothing comes before it, and a
        // line below leading to the next entry.
        if (bean.isPositionOne) {

            holder.thw_item_time.setTextColor(0xffff0000);
            holder.thw_item_operator.setTextColor(0xffff0000);
            holder.thw_item_remarks.setTextColor(0xffff0000);
            holder.thw_item_result.setTextColor(0xffff0000);
            holder.mthw_top_line.setVisibility(View.GONE);
            holder.mthw_below_line.setVisibility(View.VISIBLE);
            holder.id_pot.setBackgroundResource(R.drawable.icon_hongdian);
        // A single-entry list has nothing below the first row either, so both lines are hidden.
        // The colour and icon calls repeat the ones just made.
        if (list.size()==1){

                holder.thw_item_time.setTextColor(0xffff0000);
                holder.thw_item_operator.setTextColor(0xffff0000);
                holder.thw_item_remarks.setTextColor(0xffff0000);
                holder.thw_item_result.setTextColor(0xffff0000);
                holder.mthw_top_line.setVisibility(View.GONE);
                holder.mthw_below_line.setVisibility(View.GONE);
                holder.id_pot.setBackgroundResource(R.drawable.icon_hongdian);

        }

        } else {

            holder.thw_item_time.setTextColor(0xff000000);
            holder.thw_item_operator.setTextColor(0xff000000);
            holder.thw_item_remarks.setTextColor(0xff000000);
            holder.thw_item_result.setTextColor(0xff000000);

            holder.id_pot.setBackgroundResource(R.drawable.icon_lvdian);


            // The last row keeps the line above and drops the one below; for example, position 2
            // in a 3-item list. Middle rows show both lines.
            if (list.size()==position+1){
                holder.mthw_top_line.setVisibility(View.VISIBLE);
                holder.mthw_below_line.setVisibility(View.GONE);
            }else {
                holder.mthw_top_line.setVisibility(View.VISIBLE);
                holder.mthw_below_line.setVisibility(View.VISIBLE);
            }




        }

        // operateTime must be a decimal long string. Long.parseLong throws NumberFormatException
        // on null or non-numeric text.
        long aLong = Long.parseLong(bean.operateTime);

        String dateTimeFromMillisecond = U.getDateTimeFromMillisecond(Long.valueOf(aLong));

        holder.thw_item_time.setText(dateTimeFromMillisecond);
        holder.thw_item_operator.setText(bean.operator);
        holder.thw_item_remarks.setText(bean.remark);
        holder.thw_item_result.setText(bean.isAgree);

        return convertView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }


    /**
     * Holds the seven views that are looked up once per inflated row and then reused through the
     * row's tag.
     */
    class ViewHolder {

         ImageView mthw_top_line, mthw_below_line,id_pot;
        TextView  thw_item_time, thw_item_operator, thw_item_remarks, thw_item_result;

    }
}
