/*
 * Lists Order records using the same row layout as the order screen, but fills only the amount,
 * card number and time. Both action buttons are hidden on every bind and the status label is never
 * set, so these rows offer no actions. The list is held by reference, and setOrderInfos swaps that
 * reference without notifying the view.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr.ishua;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.Order;

import java.util.List;

/**
 * 流水列表adapter
 * 
 */
public class PaymentAdapter extends BaseAdapter {
	ViewHolder holder;
	private List<Order> orderInfos;
	private LayoutInflater mInflater;
	private String amountFormat;

	public PaymentAdapter(Activity context, List<Order> orderInfos) {
		this.orderInfos = orderInfos;
		// rmb2 is a format pattern, and each amount passes through String.format with it, so its
		// placeholder must fit the type of Order.amount.
		this.amountFormat = context.getString(R.string.rmb2);
		mInflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		// A null list reads as empty. getItem and getView index the list directly, relying on the
		// list view to ask only for positions below getCount.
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
			convertView = mInflater.inflate(R.layout.me_order_list_item, null);
			holder = new ViewHolder();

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
		// Both buttons are hidden on each bind because the shared layout contains the undo and
		// sign-again buttons.
		holder.undoBtn.setVisibility(View.GONE);
		holder.signAgainBtn.setVisibility(View.GONE);
		return convertView;
	}

	class ViewHolder {
		TextView amountView;
		TextView cardNoView;
		TextView orderNoView;
		TextView orderTimeView;
		TextView statusView;
		Button undoBtn;
		Button signAgainBtn;
	}

	/**
	 * Replaces only the reference; the caller calls notifyDataSetChanged to make the list redraw.
	 */
	public void setOrderInfos(List<Order> orderInfos) {
		this.orderInfos = orderInfos;
	}
}
