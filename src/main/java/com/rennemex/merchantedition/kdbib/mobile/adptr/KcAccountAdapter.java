/*
 * Binds CCPBVO records to rows inflated from the layout resource passed in, reusing recycled rows
 * through a ViewHolder tag. Each row shows the payback amount, a masked card number, the creation
 * time and the status text. The status colour depends on whether the status equals the success
 * text. Two views of the layout are hidden when a row is first inflated.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.CCPBVO;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.util.List;

public class KcAccountAdapter  extends BaseAdapter {

    private List<CCPBVO> listItems; // 信用卡集合
    private Context context;
    /**
     * This layout must contain all six ids looked up in getView, otherwise findViewById returns
     * null and the first use of that view throws.
     */
    private int itemViewResource;

    public KcAccountAdapter(Context context, List<CCPBVO> list,int resource) {
        this.context = context;
        this.itemViewResource = resource;
        this.listItems=list;
    }

    @Override
    public int getCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems == null ? null : listItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // 重用界面
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, itemViewResource, null);
            // 初始化控件
            holder.KcAmount = (TextView) convertView
                    .findViewById(R.id.ccpb_amount_001);
            holder.KcCardNo = (TextView) convertView
                    .findViewById(R.id.ccpb_cardno_001);
            holder.KcStatusText = (TextView) convertView
                    .findViewById(R.id.ccpb_status_007);
            holder.KcTime= (TextView) convertView
                    .findViewById(R.id.ccpb_time_001);

            // 隐藏掉
            View ly_ccpb_001=convertView.findViewById(R.id.ccpb_status_001);
            ly_ccpb_001.setVisibility(View.GONE);
            View ly_ccpb_002=convertView.findViewById(R.id.ccpb_deliver_001);
            ly_ccpb_002.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CCPBVO vo=listItems.get(position);

        // 塑造界面
        holder.KcAmount.setText("¥"+ vo.paybackAmount);
        String cardNo="";
        // Only the four-letter text "null" is caught and shown as a blank cell; a real null
        // reference still goes to hideCardNo.
        if(!"null".equals(vo.creditCardNo)){
            cardNo = MeTools.hideCardNo(vo.creditCardNo);
        }
        holder.KcCardNo.setText(cardNo);
        holder.KcTime.setText(vo.createTime);

        // Only the exact success text "成功" gets the yellow colour; any other status, null
        // included, is orange. The status text itself is displayed in both cases.
        if("成功".equals(vo.status)){
            holder.KcStatusText.setTextColor(context.getResources().getColor(R.color.yellow));
            holder.KcStatusText.setText(vo.status);

        }else{
            holder.KcStatusText.setTextColor(context.getResources().getColor(R.color.orange));
            holder.KcStatusText.setText(vo.status);
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    class ViewHolder {
        public TextView KcAmount, KcCardNo,KcStatusText,KcTime;

    }


}
