/*
 * Renders TransOrderVO transactions as list rows: card number or a fixed label, status text with a
 * color and optional red prefix, amount, time and a signature-slip icon. Status text comes from
 * AppContext.mEMsgCodeMap by status code; for SMYS orders a label plus "|" is put before it and
 * only the label is colored red through a span. When an order has a signature picture, tapping the
 * icon opens UISignPic with that order's externalId. Rows are recycled through a ListItemView
 * holder kept in the view's tag.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TransOrderVO;
import com.rennemex.merchantedition.kdbib.mobile.ui.UISignPic;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;

import java.util.List;

public class TransOrdersAdapter extends BaseAdapter {

	private List<TransOrderVO> listItems;
	private LayoutInflater inflater;
	private int itemViewResource;
	/**
	 * Kept so the sign icon's click listener can start UISignPic.
	 */
	private Context context;
	/**
	 * colorRed holds R.color.yellow and colorGray holds R.color.gray_text, both resolved once
	 * here.
	 */
	private int colorRed, colorGray;
	/**
	 * Format pattern filled with order.amount for each row.
	 */
	private String settleAmountNumText;

	public TransOrdersAdapter(Context context, List<TransOrderVO> data, int resource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		this.context = context;
		colorRed = context.getResources().getColor(R.color.yellow);
		colorGray = context.getResources().getColor(R.color.gray_text);
		settleAmountNumText = context.getString(R.string.sm_trans_today_amount_number);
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		if (convertView == null) {
			convertView = inflater.inflate(itemViewResource, null);
			listItemView = new ListItemView();
			
			listItemView.orderEntity = (LinearLayout) convertView
					.findViewById(R.id.order_entity);
			
			listItemView.signPic = (ImageView) convertView
					.findViewById(R.id.sign_pic_img);

			listItemView.cardNo = (TextView) convertView.findViewById(R.id.hide_cardno_001);
			listItemView.orderStatus = (TextView) convertView.findViewById(R.id.order_status_001);

			listItemView.amount = (TextView) convertView.findViewById(R.id.money_001);
			listItemView.time = (TextView) convertView.findViewById(R.id.time_301);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Final so the anonymous click listener below can capture this row's order.
		final TransOrderVO order = listItems.get(position);
	
		//签购单图片
		if (!order.haveSignPic)  {
			listItemView.signPic.setImageResource(R.drawable.sign_pic_fail);
			// A disabled icon does not react to taps for orders without a signature picture.
			listItemView.signPic.setEnabled(false);
		} else {
			listItemView.signPic.setEnabled(true);
			listItemView.signPic.setImageResource(R.drawable.sign_pic_succ);
			// A new listener per bind captures the current order, so a recycled row opens the
			// order it now shows.
			listItemView.signPic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UISignPic.class);
					intent.putExtra("externalId", order.externalId);
					intent.putExtra("isElectronic", true);
					context.startActivity(intent);
				}
			});
		}
		// Stores the order on the row container so code holding that view can read it back with
		// getTag.
		listItemView.orderEntity.setTag(order);
		
		// A pan containing the string 000111 is shown as a fixed escaped label in green instead of
		// the number; pan must not be null here.
		if(order.pan.contains("000111")){
			listItemView.cardNo.setText("\u5fae    \u4fe1");
			listItemView.cardNo.setTextColor(Color.GREEN);
		}else{
			listItemView.cardNo.setText(order.pan);
			listItemView.cardNo.setTextColor(colorGray);
		}
		
		//交易状态
		if("REPEAL".equals(order.status)
				|| "REVERSALED".equals(order.status)
				|| "INIT".equals(order.status)){
			// REPEAL, REVERSALED and INIT statuses take colorRed; any other status takes
			// colorGray.
			listItemView.orderStatus.setTextColor(colorRed);
		}else{
			listItemView.orderStatus.setTextColor(colorGray);
		}
		
		String orderStatusText = AppContext.mEMsgCodeMap.getByCode(order.status, CodeType.ORDER_STATUS);
		
		// Set true only when a prefix was added, which is what guarantees a "|" for the span
		// below.
		boolean status = false;
		// TextUtils.equals is null-safe, so missing codes fall through. The checks run in order,
		// so cloudPay Y with contactType RA gets the combined label, not either single one.
		if(TextUtils.equals(order.institutionBrandCode, "SMYS")){
			if(TextUtils.equals(order.cloudPay, "Y") 
					&& TextUtils.equals(order.contactType, "RA")){
				orderStatusText = "\u4e91\u95ea\u4ed8,\u53cc\u514d"+"|"+orderStatusText;
				status = true;
				
			}else if(TextUtils.equals(order.cloudPay, "Y")){
				orderStatusText = "\u4e91\u95ea\u4ed8"+"|"+orderStatusText;
				status = true;
				
			}else if(TextUtils.equals(order.contactType, "RA")){
				orderStatusText = "\u53cc\u514d"+"|"+orderStatusText;
				status = true;
			}
		}
		
		if (status) {
			// 标记部分显示为红色
			SpannableStringBuilder builder = new SpannableStringBuilder(orderStatusText);  
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);  
			// The span runs from index 0 up to the "|": for a 2-character prefix, characters 0 and
			// 1 turn red while the bar and status keep the TextView's color.
			builder.setSpan(redSpan, 0, orderStatusText.indexOf("|"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			listItemView.orderStatus.setText(builder);
		} else {
			// Plain text replaces any span left from the recycled row's previous order.
			listItemView.orderStatus.setText(orderStatusText);
		}
		
		//金额
		listItemView.amount.setText(String.format(settleAmountNumText, order.amount));

		//时间
		listItemView.time.setText(order.createTime);

		return convertView;
	}

	static class ListItemView {
		public LinearLayout orderEntity;//订单
		public ImageView signPic;//签购单图标
		
		public TextView cardNo;//交易卡号
		public TextView orderStatus;//交易状态
		
		public TextView amount;//金额
		public TextView time;//时间
	}
	

}
