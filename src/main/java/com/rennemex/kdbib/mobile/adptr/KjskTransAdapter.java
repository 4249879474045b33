/*
 * Binds quick-collection transaction records into rows showing amount, masked card number, time
 * and a two-way status. Row views are cached in a ViewHolder on the view tag. The record at the
 * requested position is read from the list given to the constructor.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskTransRecorderVO;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.util.List;

/**
 * 快捷收款 流水分配器
 */
@Deprecated
public class KjskTransAdapter extends BaseAdapter{

	private Context context; // 运行上下文
	private List<KjskTransRecorderVO> list; // 数据集合
	private int itemViewResource;// 每一行的布局文件
	
	
	public KjskTransAdapter(Context context, List<KjskTransRecorderVO> list,
			int itemViewResource) {
		super();
		this.context = context;
		this.list = list;
		this.itemViewResource = itemViewResource;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, and getItem returns null for it.
		if (list == null)
			return 0;
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		if (list == null)
			return null;
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = View.inflate(context, itemViewResource, null);
		
			holder = new ViewHolder();
			holder.amount=(TextView) convertView.findViewById(R.id.kjsk_order_money);//金额
			holder.bankCardNo=(TextView) convertView.findViewById(R.id.kjsk_order_bankcode);//卡号
			holder.createTime=(TextView) convertView.findViewById(R.id.kjsk_order_year);//时间
			holder.status=(TextView) convertView.findViewById(R.id.kjsk_order_state);//状态
		
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		KjskTransRecorderVO kjskTransRecorderVO=list.get(position);
		// The amount string is shown as received, with no currency sign or formatting.
		holder.amount.setText(kjskTransRecorderVO.amount);//金额
		// The card number passes through Tools.hideCardNo before it is shown.
		String cardno=Tools.hideCardNo(kjskTransRecorderVO.bankCardNo);
		holder.bankCardNo.setText(cardno);//卡号
		holder.createTime.setText(kjskTransRecorderVO.createTime);//时间
		// Only the exact string "SUCCESS" counts as success. Any other status, null included, is
		// shown in orange as a failed collection.
		if("SUCCESS".equals(kjskTransRecorderVO.status)){
			holder.status.setTextColor(context.getResources().getColor(R.color.yellow));
			holder.status.setText("收款成功");
		}else{
			holder.status.setTextColor(context.getResources().getColor(R.color.orange));
			holder.status.setText("收款失败");
		}
		return convertView;
	}
	
	class ViewHolder {
		private TextView amount; // 交易金额
		private TextView bankCardNo; //卡号
		private TextView createTime;
		private TextView status;	 // 处理状态
	}

}
