/*
 * Renders settlement cards from SettleCardVO records in a caller-supplied row layout: sequence,
 * bank name, account number, an optional settlement threshold and priority. Three format strings
 * are read from resources once in the constructor and filled for each row in getView. getView
 * reuses recycled views through a ViewHolder kept in the view tag.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.SettleCardVO;

import java.util.List;

/**结算卡适配器*/
public class SettleCardAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<SettleCardVO> listItems;
	private int itemViewResource;
	
	/**
	 * Format templates loaded once, so each bind only calls String.format. Each template receives
	 * a single argument in getView: seq, startSettleAmount or priority.
	 */
	private String sdCardSeqText;
	private String settleMoneyText;
	private String priorityText;

	public SettleCardAdapter(Context context, List<SettleCardVO> listItems, int itemViewResource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResource;
		this.listItems = listItems;
		sdCardSeqText = context.getString(R.string.sd_card_seq);
		settleMoneyText = context.getString(R.string.sd_settle_money);
		priorityText = context.getString(R.string.sd_card_priroity);
	}
 

	public int getCount() {
		// A null list reads as empty, so no rows are requested.
		return listItems == null ? 0 : listItems.size();
	}

	public Object getItem(int position) {
		return listItems == null ? null : listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(itemViewResource, null);

			holder = new ViewHolder();
			holder.seq = (TextView) convertView.findViewById(R.id.stc_seq_001);
			holder.priroity = (TextView) convertView.findViewById(R.id.stc_priroity_001);
			holder.cardNo = (TextView) convertView.findViewById(R.id.stc_card_no_001);
			holder.money = (TextView) convertView.findViewById(R.id.stc_amount_001);
			holder.bank = (TextView) convertView.findViewById(R.id.stc_bank_001);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		SettleCardVO info = listItems.get(position);
		
		holder.seq.setText(String.format(sdCardSeqText, info.seq));
		holder.bank.setText(info.openBankName);
		holder.cardNo.setText(info.bankAccountNo);
		//结算门槛可能为空
		if(TextUtils.isEmpty(info.startSettleAmount)){
			// INVISIBLE keeps the amount's space in the layout. The VISIBLE branch is needed
			// because a recycled view may still be hidden from an earlier row.
			holder.money.setVisibility(View.INVISIBLE);
		}else{
			holder.money.setVisibility(View.VISIBLE);
			holder.money.setText(String.format(settleMoneyText, info.startSettleAmount));
		}
		holder.priroity.setText(String.format(priorityText, info.priority));
		
		return convertView;
	}

	static class ViewHolder {
		
		public TextView seq;
		public TextView bank;
		public TextView cardNo;
		public TextView money;
		public TextView priroity;
	}
}
