/*
 * Renders order records with amount, card number and time, plus per-order controls chosen from the
 * order status and business type. The hosting MeOrderScreen is the click listener for both
 * buttons. Each clickable button carries a BusinessElement tag naming the action (1 undo, 2 sign
 * again) and its order, so the screen reads the tag to decide what to do. Rows are recycled, so
 * each branch in getView sets the visibility of the buttons and the status label explicitly.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr.ishua;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;

import java.util.List;

/**
 * 流水列表adapter
 * 
 */
public class OrderAdapter extends BaseAdapter {
	ViewHolder holder;
	private List<queryOrdersDealerBan.OrderList> orderInfos;
	private LayoutInflater mInflater;
	private MeOrderScreen context;
	private String amountFormat;
	private String account, repeal;

	public OrderAdapter(MeOrderScreen context, List<queryOrdersDealerBan.OrderList> orderInfos) {
		this.orderInfos = orderInfos;
		this.context = context;
		// The rmb2 string is a format pattern, applied to each order's amount with String.format.
		this.amountFormat = this.context.getString(R.string.rmb2);
		mInflater = LayoutInflater.from(this.context);
		// Status labels are read once here instead of on every row bind.
		account = context.getString(R.string.account);
		repeal = context.getString(R.string.repealed);
	}

	@Override
	public int getCount() {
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
		queryOrdersDealerBan.OrderList order = orderInfos.get(position);
		holder.amountView.setText(String.format(amountFormat, order.amount));
		holder.cardNoView.setText(order.cardNo);
		holder.orderTimeView.setText(order.orderTime);

		// There are three cases. A non-SUCCESS order hides undo and shows its status label. A
		// SUCCESS order of business type NFC_YHK or XS_SHM_WX also hides undo and shows a success
		// label. Any other SUCCESS order shows the undo button and hides the label. For example,
		// status SUCCESS with type NFC_YHK gets the success label and no undo button.
		if (!"SUCCESS".equals(order.orderStatus)) {
			holder.undoBtn.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.VISIBLE);
			// ACCOUNT and SETTLED share one label and REPEAL has its own; no other status sets the
			// label text in this branch.
			if ("ACCOUNT".equals(order.orderStatus) || "SETTLED".equals(order.orderStatus)) {
				holder.statusView.setText(account);
			} else if ("REPEAL".equals(order.orderStatus)) {
				holder.statusView.setText(repeal);
			} 
		} else if ("NFC_YHK".equals(order.businessType) || "XS_SHM_WX".equals(order.businessType)) {
			holder.undoBtn.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setText(context.getResources().getString(R.string.nfc_trans_succ));
		} else {
			holder.undoBtn.setVisibility(View.VISIBLE);
			holder.statusView.setVisibility(View.GONE);

			// A new tag is built on each bind, so in a recycled row the button points at the order
			// now shown.
			BusinessElement busn = new BusinessElement();
			busn.busType = 1;
			busn.order = order;
			holder.undoBtn.setTag(busn);
			holder.undoBtn.setOnClickListener(context);
		}

		// Sign again is shown for any realCardNo other than the empty string, and that includes
		// null.
		if (!"".equals(order.realCardNo)) {
			holder.signAgainBtn.setVisibility(View.VISIBLE);

			BusinessElement busn = new BusinessElement();
			busn.busType = 2;
			busn.order = order;
			holder.signAgainBtn.setOnClickListener(context);
			holder.signAgainBtn.setTag(busn);
		} else {
			holder.signAgainBtn.setVisibility(View.GONE);
		}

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

	public void setOrderInfos(List<queryOrdersDealerBan.OrderList> orderInfos) {
		this.orderInfos = orderInfos;
	}

}
