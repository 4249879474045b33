/*
 * Shows a list of SettleCardVO settlement cards, one row each, in a caller-supplied layout. Three
 * format patterns are loaded from resources once and filled per row with the card's sequence,
 * start settle amount and priority. Bank name and account number are set as they are. Rows are
 * recycled through a ViewHolder kept in the view's tag.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.SettleCardVO;

import java.util.List;

public class SettleCardAdapter extends BaseAdapter {

	private List<SettleCardVO> listItems;
	private LayoutInflater inflater;
	private int itemViewResource;
	/**
	 * Patterns for String.format, each filled with one value from the card in getView.
	 */
	private String sdCardSeqText,settleMoneyText;
	private String priorityText;

	public SettleCardAdapter(Context context, List<SettleCardVO> data,	int resource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		sdCardSeqText = context.getString(R.string.sd_card_seq);
		settleMoneyText = context.getString(R.string.sd_settle_money);
		priorityText = context.getString(R.string.sd_card_priroity);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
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
		// Only new rows pay for inflation and findViewById; recycled rows reuse the holder from
		// the tag.
		if (convertView == null) {
			convertView = inflater.inflate(itemViewResource, null);
			holder = new ViewHolder();

			holder.seq = (TextView) convertView
					.findViewById(R.id.stc_seq_001);
			holder.priroity = (TextView) convertView
					.findViewById(R.id.stc_priroity_001);
			holder.cardNo = (TextView) convertView.findViewById(R.id.stc_card_no_001);
			holder.money = (TextView) convertView.findViewById(R.id.stc_amount_001);
			holder.bank = (TextView) convertView
					.findViewById(R.id.stc_bank_001);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SettleCardVO bean = listItems.get(position);

		holder.seq.setText(String.format(sdCardSeqText,bean.seq));
		
		holder.bank.setText(bean.openBankName);
		
		holder.cardNo.setText(bean.bankAccountNo);
		
		// TextUtils.isEmpty treats null and "" alike, so either hides the amount while INVISIBLE
		// keeps its space. The else sets VISIBLE again because a recycled row may have been hidden
		// for an earlier card.
		if(TextUtils.isEmpty(bean.startSettleAmount)){
			holder.money.setVisibility(View.INVISIBLE);
		}else{
			holder.money.setVisibility(View.VISIBLE);
			holder.money.setText(String.format(settleMoneyText, bean.startSettleAmount));
		}
		
		// priorityText is a format pattern, so bean.priority fills its placeholder rather than
		// being shown on its own.
		holder.priroity.setText(String.format(priorityText,bean.priority));

		return convertView;
	}

	static class ViewHolder {
		public TextView seq;
		public TextView priroity;
		public TextView cardNo;
		public TextView money;
		public TextView bank;
	}

}
