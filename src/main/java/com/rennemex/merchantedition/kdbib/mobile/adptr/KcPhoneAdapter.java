/*
 * Binds CCPBVO records as phone top-up rows, using the same row ids and hidden views as the card
 * repayment list. Rows are inflated from the given layout and reused through a ViewHolder tag. The
 * status code is not shown directly; it selects one of three string resources and a colour.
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

public class KcPhoneAdapter  extends BaseAdapter {

    private List<CCPBVO> listItems;
    private Context context;
    /**
     * This layout must contain the six ids looked up in getView.
     */
    private int itemViewResource;

    public KcPhoneAdapter(Context context, List<CCPBVO> list,int resource) {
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
            // Hidden once at inflation; the setting persists on the view, so recycled rows keep
            // it.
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

        // The phone number is read from the creditCardNo field and masked with hidePhoneNo; unlike
        // the card list there is no check for the text "null".
        String cardNo = MeTools.hidePhoneNo(vo.creditCardNo);
        holder.KcCardNo.setText(cardNo);
        holder.KcTime.setText(vo.createTime);

        // Code "30" is the only one shown in yellow, with the sjcz_pay_result_ok string.
        if("30".equals(vo.status)){
            holder.KcStatusText.setTextColor(context.getResources().getColor(R.color.yellow));
            holder.KcStatusText.setText(context.getResources().getString(R.string.sjcz_pay_result_ok));
        }else if("0".equals(vo.status)||"10".equals(vo.status)||"40".equals(vo.status)){
            holder.KcStatusText.setTextColor(context.getResources().getColor(R.color.orange));
            holder.KcStatusText.setText(context.getResources().getString(R.string.recharge_status_01));

        }else{
            // Any other code, null included, shows recharge_status_03. Both non-"30" branches use
            // orange, so only the text tells them apart.
            holder.KcStatusText.setTextColor(context.getResources().getColor(R.color.orange));
            holder.KcStatusText.setText(context.getResources().getString(R.string.recharge_status_03));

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
