/*
 * Binds a list of PaymentVO records to rows of a caller-supplied layout for a list view. getView
 * inflates a row once, keeps its four TextViews in a ViewHolder set as the row's tag, and refills
 * them from the record at that position on each call. A SUSPEND or FAIL status gets a red label
 * and the record's failMessage in the fee field; any other status gets a gray label and settleFee.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.PaymentVO;

import java.util.List;

public class PayOrdersAdapter extends BaseAdapter {

	/**
	 * Held as passed in; a null list makes getCount report zero rows.
	 */
	private List<PaymentVO> listItems;
	private LayoutInflater inflater;
	private int itemViewResource;
	private Context context;
	/**
	 * Resolved once in the constructor so rows do not look up resources on every bind.
	 */
	private int colorRed, colorGray;
	
	private String payFeeText,transAmountNumText,paySettleText;

	public PayOrdersAdapter(Context context, List<PaymentVO> data,
			int resource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		this.context = context;
		colorRed = context.getResources().getColor(R.color.red_text);
		colorGray = context.getResources().getColor(R.color.gray_text);
		payFeeText = context.getString(R.string.py_fee_text);
		transAmountNumText = context.getString(R.string.sm_trans_today_amount_number);
		paySettleText = context.getString(R.string.py_settle_text);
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
		ViewHolder holder;
		// A recycled row already carries its ViewHolder, so inflation and findViewById run only
		// for new rows.
		if (convertView == null) {
			convertView = inflater.inflate(itemViewResource, null);
			holder = new ViewHolder();

			holder.payStatus = (TextView) convertView
					.findViewById(R.id.pay_status_001);
			holder.payTime = (TextView) convertView
					.findViewById(R.id.pay_time_001);
			holder.settleAmount = (TextView) convertView
					.findViewById(R.id.settle_amount_001);
			holder.settleFee = (TextView) convertView
					.findViewById(R.id.settle_fee_001);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// No null check here, unlike getItem, because getView is only asked for positions below
		// getCount. The date set below is settleDate.subSequence(2, length-3): a 10-character
		// value shows the five characters at indices 2 to 6, and a value shorter than 5 characters
		// throws.
		PaymentVO bean = listItems.get(position);
		// Both branches set color and text, since a recycled row still holds the previous record's
		// values.
		if("SUSPEND".equals(bean.status) || "FAIL".equals(bean.status)){
			holder.payStatus.setTextColor(colorRed);
			holder.payStatus.setText("\u672a\u6c47\u51fa  ");
			holder.settleFee.setText(bean.failMessage);
		}else{
			holder.payStatus.setTextColor(colorGray);
			holder.payStatus.setText("\u5df2\u6c47\u51fa  ");
			holder.settleFee.setText(bean.settleFee);
		}
		
		//日期
		holder.payTime.setText(bean.settleDate.subSequence(2, bean.settleDate.length()-3));
		
		//收款金额
		holder.settleAmount.setText(bean.payAmount);

		return convertView;
	}

	static class ViewHolder {
		public TextView payStatus;//汇出状态
		public TextView payTime;//日期
		public TextView settleAmount;//收款金额
		public TextView settleFee;//收款费用
	}

}
