/*
 * Lists credit card repayment records, each showing the masked card number, the amount rounded to
 * two decimals, the creation time and a coloured status. The card number is supplied once at
 * construction and masked with MeTools.hideCardNo on each bind. The two status colours are
 * resolved from resources up front. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RepayHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.util.List;

/**
 * 功能描述：信用卡交易记录查询Adapter
 * 
 */
public class RepayHistoryAdapter extends BaseAdapter {
	private List<RepayHistoryBean> repayHistoryBeanList;//交易记录数据
	private String creditCardNo; // 信用卡卡号
	private LayoutInflater mInflater;
	private int colorOrange;
	private int colorBlack;

	public RepayHistoryAdapter(Context context,
			List<RepayHistoryBean> repayHistoryBeanList,
			String creditCardNo) {
		this.repayHistoryBeanList = repayHistoryBeanList;
		this.creditCardNo = creditCardNo;
		mInflater = LayoutInflater.from(context);
		// Colours are resolved once here, so getView only assigns integer colour values.
		colorOrange = context.getResources().getColor(R.color.orange);
		colorBlack = context.getResources().getColor(R.color.black);
	}

	@Override
	public int getCount() {
		if (repayHistoryBeanList != null) {
			return repayHistoryBeanList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return repayHistoryBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View view ;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.me_ccp_record_item, null);
			holder.record_cardno = (TextView) view
					.findViewById(R.id.record_cardno);
			holder.record_amount = (TextView) view
					.findViewById(R.id.record_amount);
			holder.record_time = (TextView) view.findViewById(R.id.record_time);
			holder.repaystatus = (TextView) view.findViewById(R.id.repaystatus);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		if (repayHistoryBeanList != null) {
			RepayHistoryBean repayHistoryBean = repayHistoryBeanList.get(position);
			// Every row shows the same card, the one given to the constructor, rather than a field
			// of the record.
			String newCardNo = MeTools.hideCardNo(creditCardNo);
			holder.record_cardno.setText(newCardNo);
			// payBackAmount must parse as a number: Float.parseFloat throws NumberFormatException
			// on other text and NullPointerException on null. For example, "100.5" becomes 100.5f
			// and is then printed as "100.50". String.format here uses the default locale, which
			// decides the decimal separator.
			float aFloat = Float.parseFloat(repayHistoryBean.payBackAmount);// 金额：String--float
			String amount_str = String.format("%.2f", aFloat);// 保留两位小数，格式化
			holder.record_amount.setText(amount_str);
			holder.record_time.setText(repayHistoryBean.createTime);
			// SUCCESS shows in black and UNKNOWN in orange. Any other status leaves the colour and
			// text the row already had.
			if (repayHistoryBean.status.equals("SUCCESS")) {
				holder.repaystatus.setTextColor(colorBlack);
				holder.repaystatus.setText(R.string.ccpb_pay_result_ok);
			} else if (repayHistoryBean.status.equals("UNKNOWN")) {
				holder.repaystatus.setTextColor(colorOrange);
				holder.repaystatus.setText(R.string.ccpb_pay_result_unknown);
			}
		}
		
		return view;
	}

	
	class ViewHolder {
		private TextView record_cardno;
		private TextView record_amount;
		private TextView record_time;
		private TextView repaystatus;
	}

}
