/*
 * Shows recharge history records as list rows: phone number, amount formatted through a string
 * resource, creation time and a coloured status label. The list is held by reference, not copied
 * into the adapter. Rows are recycled through a ViewHolder kept in the view tag, so each call to
 * getView overwrites the row's fields, including the status text, before returning it.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RechargeInfoHistory;

import java.util.List;

public class MRHistoryAdapter extends BaseAdapter {
	private List<RechargeInfoHistory.Model> histroyList;
	private LayoutInflater mInflater;
	private Context context;

	public MRHistoryAdapter(Context context,
			List<RechargeInfoHistory.Model> histroyList) {
		this.histroyList = histroyList;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// A null list reads as empty, so the adapter can be built before any data arrives.
		if (histroyList != null) {
			return histroyList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (histroyList != null) {
			return histroyList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.me_mr_history_list_item,
					null);
			holder = new ViewHolder();

			holder.phoneNum = (TextView) convertView
					.findViewById(R.id.mr_phone_num);
			holder.recgAmount = (TextView) convertView
					.findViewById(R.id.mr_amount);
			holder.recgTime = (TextView) convertView.findViewById(R.id.mr_time);
			holder.recgStatus = (TextView) convertView
					.findViewById(R.id.mr_status);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RechargeInfoHistory.Model item = histroyList.get(position);
		holder.phoneNum.setText(item.phoneNo);
		// money_format receives rechargeAmount as its single argument, so the resource's
		// placeholder must suit that field's type.
		holder.recgAmount.setText(context.getString(R.string.money_format,
				item.rechargeAmount));
		// Status codes map to colour and text: 30 green, 31 red, 32 to 34 orange. Any other code
		// shows no status text.
		if ("30".equals(item.chargeStatus)) {
			holder.recgStatus.setTextColor(context.getResources().getColor(
					R.color.green));
			holder.recgStatus.setText(context
					.getString(R.string.recharge_status_02));
		} else if ("31".equals(item.chargeStatus)) {
			holder.recgStatus.setTextColor(context.getResources().getColor(
					R.color.red));
			holder.recgStatus.setText(context
					.getString(R.string.recharge_status_03));
		} else if ("32".equals(item.chargeStatus)
				|| "33".equals(item.chargeStatus)
				|| "34".equals(item.chargeStatus)) {
			holder.recgStatus.setTextColor(context.getResources().getColor(
					R.color.orange));
			holder.recgStatus.setText(context
					.getString(R.string.recharge_status_01));
		} else {
			// The text is cleared because a recycled row may still show the status of the record
			// it displayed before.
			holder.recgStatus.setText("");
		}

		holder.recgTime.setText(item.createTime);

		return convertView;
	}

	class ViewHolder {
		TextView phoneNum;
		TextView recgAmount;
		TextView recgTime;
		TextView recgStatus;
	}

	/**
	 * Replaces only the list reference; notifyDataSetChanged is not called here, so the caller
	 * triggers the redraw.
	 */
	public void setHistroyList(List<RechargeInfoHistory.Model> histroyList) {
		this.histroyList = histroyList;
	}
	

}
