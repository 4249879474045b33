/*
 * Binds the shared list of recharge history rows to a ListView, drawing each entry's phone number,
 * province and supplier, creation time, data-plan type and a status label. Row views are inflated
 * once and then reused through a ViewHolder stored as the view's tag. The list is held by
 * reference, so the activity changes it and calls notifyDataSetChanged for new rows to appear.
 */
package com.rennemex.merchantedition.kdb.mobile.flowrecharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RechargehistoryItemBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RechargeHsitoryAdapter extends BaseAdapter {

    List<RechargehistoryItemBean> list = new ArrayList<RechargehistoryItemBean>();
    Context mContext;
    LayoutInflater mInflater;
    /**
     * Reassigned on every getView call; it only points at the holder of the row currently being
     * bound.
     */
    private ViewHolder viewHolder;

    public RechargeHsitoryAdapter(Context mContext, List<RechargehistoryItemBean> list) {
        super();
        // Keeps the caller's list itself, so rows added to it later appear after the next
        // notifyDataSetChanged.
        this.list = list;
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated and its five text views looked up once; recycled views reuse
        // the holder saved in their tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so no layout params from the list are applied.
            convertView = mInflater.inflate(R.layout.me_activity_recharge_history, null);
            viewHolder.tv_histphone = (TextView) convertView.findViewById(R.id.tv_histphone);//电话号码
            viewHolder.tv_yh_code = (TextView) convertView.findViewById(R.id.tv_yh_code);
            viewHolder.recharge_data = (TextView) convertView.findViewById(R.id.recharge_data);
            viewHolder.history_MB = (TextView) convertView.findViewById(R.id.history_MB);
            viewHolder.suc_ok = (TextView) convertView.findViewById(R.id.suc_ok);


            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        RechargehistoryItemBean thisData = list.get(position);
        String phone = thisData.phone;
        // Creation time as a millisecond timestamp, turned into date and time text by initData.
        Long updatedTimelist = thisData.createTime;

        String updatedTime = initData(updatedTimelist);
        A.i("updatedTime-------" + updatedTime);
        String supplier = thisData.supplier;
        String status = thisData.status;

        String respMsg = thisData.respMsg;
        String provinceName = thisData.provinceName;
        String flowType = thisData.flowType;


        viewHolder.tv_histphone.setText(phone);
        // Province name and supplier are joined with no separator.
        viewHolder.tv_yh_code.setText(provinceName + supplier);
        viewHolder.recharge_data.setText(updatedTime);
        viewHolder.history_MB.setText(flowType);
        // 充值状态 UNDERWAY-进行中 FAILED-失败，其余视为成功

        if (status.equals("FAILED")) {
            viewHolder.suc_ok.setText("充值失败");
            viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(R.color.gray));
        } else if (status.equals("UNDERWAY")) {
            viewHolder.suc_ok.setText("充值中...");
            viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(R.color.orange));
        } else {
            viewHolder.suc_ok.setText("充值成功");
            viewHolder.suc_ok.setTextColor(mContext.getResources().getColor(R.color.orange));
        }
        return convertView;
    }


    private String initData(Long updatedTimelist) {
        // Uses the device's default time zone; e.g. a timestamp of 0 read in UTC shows 1970-01-01
        // 00:00:00.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(updatedTimelist);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView draws no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? Integer.valueOf(0) : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are added before it.
        return position;
    }

    class ViewHolder {
        TextView tv_histphone;
        TextView tv_yh_code;
        TextView recharge_data;
        TextView history_MB;
        TextView suc_ok;

    }

}
