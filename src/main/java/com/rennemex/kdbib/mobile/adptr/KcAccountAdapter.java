/*
 * Lists payback records, each row showing the amount with a currency sign, a masked credit card
 * number, the time and a coloured status text. The status and delivery views in the row layout are
 * hidden once, when a row is inflated. Recycled rows were inflated by that same branch, so those
 * views stay hidden on reuse. The ViewHolder tag keeps the four bound TextViews.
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

@Deprecated
public class KcAccountAdapter extends BaseAdapter {

    private Context context;
    private int itemViewResource;                // 自定义项视图源
    private List<CCPBVO> listItems;                // 数据集合

    public KcAccountAdapter(Context context, List<CCPBVO> listItems, int itemViewResource) {
        super();
        this.context = context;
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
    }

    @Override
    public int getCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int arg0) {
        return listItems == null ? null : listItems.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {

        ViewHolder vh = null;
        if (arg1 == null) {
            vh = new ViewHolder();
            arg1 = View.inflate(context, itemViewResource, null);

            vh.KcAmount = (TextView) arg1.findViewById(R.id.ccpb_amount_001);              //回款
            vh.KcCardNo = (TextView) arg1.findViewById(R.id.ccpb_cardno_001);//银行卡号
            vh.KcTime = (TextView) arg1.findViewById(R.id.ccpb_time_001);                      //时间
            vh.KcStatusText = (TextView) arg1.findViewById(R.id.ccpb_status_007);             //结果

            // 隐藏类别
            arg1.findViewById(R.id.ccpb_status_001).setVisibility(View.GONE);

            arg1.findViewById(R.id.ccpb_deliver_001).setVisibility(View.GONE);

            arg1.setTag(vh);
        } else {
            vh = (ViewHolder) arg1.getTag();
        }
        CCPBVO ccpbvo = listItems.get(arg0);

        vh.KcAmount.setText("\u00A5" + ccpbvo.paybackAmount);                                      //回款

        String kcCardNo = "";//null值取空字符
        // Only the literal four-letter string null is treated as missing and shown blank. Any
        // other value, an actual null reference included, is passed to Tools.hideCardNo.
        if (!"null".equals(ccpbvo.creditCardNo)) {
            kcCardNo = Tools.hideCardNo(ccpbvo.creditCardNo);
        }
        vh.KcCardNo.setText(kcCardNo);//银行卡号
        vh.KcTime.setText(ccpbvo.createTime);                                                   //时间
        //成功状态为黄色 失败为橙色
        if ("成功".equals(ccpbvo.status)) {
            vh.KcStatusText.setTextColor(context.getResources().getColor(R.color.yellow));
            vh.KcStatusText.setText(ccpbvo.status);   //结果
        } else {
            vh.KcStatusText.setTextColor(context.getResources().getColor(R.color.orange));
            vh.KcStatusText.setText(ccpbvo.status);   //结果
        }

        return arg1;
    }

    class ViewHolder { // 自定义控件集合

        public TextView KcAmount;
        public TextView KcCardNo;
        public TextView KcTime;
        public TextView KcStatusText;
    }
}
