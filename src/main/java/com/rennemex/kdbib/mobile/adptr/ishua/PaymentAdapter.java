/*
 * Lists Order records in order_list_item rows, showing amount, card number and order time. It also
 * hides the undo and sign-again buttons that the row layout contains. Rows are reused through a
 * ViewHolder kept as the view tag.
 */
package com.rennemex.kdbib.mobile.adptr.ishua;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.ishua.Order;

import java.util.List;

public class PaymentAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Order> orderInfos;
	private String amountFormat;
    ViewHolder holder;

	public PaymentAdapter(Activity activity, List<Order> orderInfos) {

		this.orderInfos = orderInfos;
		// Template loaded once; getView passes order.amount as its single argument to
		// String.format.
		amountFormat = activity.getString(R.string.rmb2);
		
		mInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		// A null list reads as empty, so no rows are requested.
		if (orderInfos != null) {
			return orderInfos.size();
		} else {
			return 0;
		}

	}

	@Override
	public Object getItem(int position) {
		return orderInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.order_list_item, null);
			holder =  new ViewHolder();
			holder.amountView = (TextView) convertView
					.findViewById(R.id.amount);
			holder.cardNoView = (TextView) convertView
					.findViewById(R.id.card_no);
			holder.orderTimeView = (TextView) convertView
					.findViewById(R.id.order_time);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.order_status);
			holder.undoBtn = (Button) convertView.findViewById(R.id.delete);
			holder.signAgainBtn = (Button) convertView
					.findViewById(R.id.signAgain);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Order order = orderInfos.get(position);
		holder.amountView.setText(String.format(amountFormat, order.amount));
		holder.cardNoView.setText(order.cardNo);
		holder.orderTimeView.setText(order.orderTime);

		// Both buttons are hidden on every bind, including rows built from recycled views, so
		// neither action is reachable from this list.
		holder.undoBtn.setVisibility(View.GONE);
		holder.signAgainBtn.setVisibility(View.GONE);

		return convertView;
	}

	class ViewHolder {
		TextView amountView;
		TextView cardNoView;
		TextView orderNoView;
		TextView orderTimeView;
		Button undoBtn;
		Button signAgainBtn;
		TextView statusView;
	}
	/**
	 * Replaces the list reference only; a following notifyDataSetChanged call is needed to show
	 * the new orders.
	 */
	public void setOrderInfos(List<Order> list) {
		this.orderInfos = list;
	}
}
