/*
 * Binds KjskTransRecorderVO collection records to rows inflated from the given layout, reusing
 * recycled rows through a ViewHolder tag. Each row shows the amount, the masked card number, the
 * creation time and a status label. The label reads either "collection succeeded" in yellow or
 * "collection failed" in orange.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KjskTransRecorderVO;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.util.List;

public class KjskTransAdapter extends BaseAdapter{
		private List<KjskTransRecorderVO> list; // 交易记录
		private Context context;
		/**
		 * This layout must contain the four ids looked up in getView.
		 */
		private int itemViewResource;

	    public KjskTransAdapter(Context context, List<KjskTransRecorderVO> list,int resource) {
	        this.context = context;
	        this.list = list;
	        this.itemViewResource = resource;
	    }
	    @Override
	    public int getCount() {
	        return list == null ? 0 : list.size();
	    }
	    @Override
	    public Object getItem(int position) {
	        return list == null ? null : list.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // 重用界面
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = View.inflate(context, itemViewResource, null);
	            // 初始化控件
	            holder.amount = (TextView) convertView
	                    .findViewById(R.id.kjsk_order_money);
	            
	            holder.bankCardNo=(TextView)convertView
	            		.findViewById(R.id.kjsk_order_bankcode);
	            
	            holder.createTime=(TextView)convertView
	            		.findViewById(R.id.kjsk_order_year);
	            
	            holder.status =(TextView)convertView
	            		.findViewById(R.id.kjsk_order_state);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        KjskTransRecorderVO vo=list.get(position);
	        // amount,bankCardNo(hide,status,SUCCESS=收款成功,
	        // status!=SUCCESS=收款失败),createTime
	        holder.amount.setText(vo.amount);
	        // The card number is masked with hideCardNo; the amount above is shown as received,
	        // with no currency sign or unit.
	        String cardNo=MeTools.hideCardNo(vo.bankCardNo);
	        holder.bankCardNo.setText(cardNo);
	        holder.createTime.setText(vo.createTime);
	        
	        // The match is exact and case-sensitive: only "SUCCESS" shows the success text, while
	        // "success", null or any other value shows the failure text.
	        if("SUCCESS".equals(vo.status)){
	        		holder.status.setTextColor(context.getResources().getColor(R.color.yellow));
	        		holder.status.setText("收款成功");
	        		
	        }else{
	        		holder.status.setTextColor(context.getResources().getColor(R.color.orange));
			        holder.status.setText("收款失败");
	        }
	        
	        
	        return convertView;
	    }
	    
	    class ViewHolder {
	        // amount,bankCardNo,status,createTime
	        private TextView amount,bankCardNo,status,createTime;
	        
	    }
}
