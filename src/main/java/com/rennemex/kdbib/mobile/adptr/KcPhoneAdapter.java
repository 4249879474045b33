/*
 * Supplies rows for a list of CCPBVO recharge records. Each row shows the amount, a masked card
 * number, the creation time and a colored status label. The host list calls getCount and getItem
 * against the list given to the constructor. getView inflates the row layout once per recycled
 * view and caches its text views in a ViewHolder stored as the view's tag, so later binds skip the
 * findViewById lookups. The list is held by reference, not copied, so the caller must notify the
 * adapter after changing it.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.CCPBVO;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.util.List;

/**
 * 手机充值记录适配器
 */
@Deprecated
public class KcPhoneAdapter extends BaseAdapter {
    private Context context; // 运行上下文
    private List<CCPBVO> listItems; // 数据集合
    private int itemViewResource;// 每一行的布局文件

    public KcPhoneAdapter(Context context, List<CCPBVO> listItems, int itemViewResource) {
        this.context = context;
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        if (listItems == null)
            return 0;
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (listItems == null)
            return null;
        return listItems.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // The position serves as the id, so ids stay stable only while the list order is
        // unchanged.
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, itemViewResource, null);

            holder.KcAmount = (TextView) convertView
                    .findViewById(R.id.ccpb_amount_001);
            holder.KcCardNo = (TextView) convertView
                    .findViewById(R.id.ccpb_cardno_001);
            holder.KcStatusText = (TextView) convertView
                    .findViewById(R.id.ccpb_status_007);
            holder.KcTime = (TextView) convertView
                    .findViewById(R.id.ccpb_time_001);
            
            // These two views are hidden only when a row is first inflated. Recycled rows keep
            // them hidden because nothing here makes them visible again.
            convertView.findViewById(R.id.ccpb_status_001).setVisibility(View.GONE); // 充值状态 隐藏
            convertView.findViewById(R.id.ccpb_deliver_001).setVisibility(View.GONE); // 投递
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }
        CCPBVO bvo=listItems.get(position);
        // The amount is prefixed with the yuan sign as-is, with no number formatting. A null
        // amount would show as "¥null" through string concatenation.
        holder.KcAmount.setText("¥"+bvo.paybackAmount);
        // The card number passes through Tools.hidePhoneNo before display.
        String cardno=Tools.hidePhoneNo(bvo.creditCardNo);
        holder.KcCardNo.setText(cardno);//卡号
        
        holder.KcTime.setText(bvo.createTime);//时间
        // Status mapping: "30" gets yellow with the pay-result-ok string. "0", "10" and "40" get
        // orange with recharge_status_01. Any other value gets orange with recharge_status_03, and
        // that includes null, since equals is called on the literals.
        if(!"30".equals(bvo.status)){
            if("0".equals(bvo.status)||"10".equals(bvo.status)||"40".equals(bvo.status)){
                holder.KcStatusText.setTextColor(context.getResources().getColor(R.color.orange));
                holder.KcStatusText.setText(context.getResources().getString(R.string.recharge_status_01));
            }else{
                holder.KcStatusText.setTextColor(context.getResources().getColor(R.color.orange));
                holder.KcStatusText.setText(context.getResources().getString(R.string.recharge_status_03));
            }
        }else{
            holder.KcStatusText.setTextColor(context.getResources().getColor(R.color.yellow));
            holder.KcStatusText.setText(context.getResources().getString(R.string.sjcz_pay_result_ok));
        }
        return convertView;
    }

    class ViewHolder {
        public TextView KcAmount;//金额
        public TextView KcCardNo;//信用卡
        public TextView KcStatusText;//状态文本
        public TextView KcTime;		 // 时间
    }
}
