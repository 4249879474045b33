/*
 * Builds the function menu rows for the merchant main screen. Each row is a single text view
 * showing the entry title with an icon drawn to its left. The icon comes either from a Drawable
 * object or from a resource id, chosen per entry by its busType.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.MerchantFuncVO;

import java.util.List;

/**
 * KDB商户主界面功能区的列表适配器
 */
public class MerchantFuncAdapter extends BaseAdapter {
	private List<MerchantFuncVO> listItems; // 数据集合
	private LayoutInflater inflater;

	public MerchantFuncAdapter(Context context, List<MerchantFuncVO> listItems) {
		// The inflater is created once here and reused for every row.
		this.inflater = LayoutInflater.from(context);
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		if (listItems == null)
			return 0;
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		if (listItems == null)
			return null;
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// The layout is fixed to sub_merchant_listitem, unlike adapters that take a layout id
			// in the constructor.
			convertView = inflater.inflate(R.layout.sub_merchant_listitem, null);
			holder.title = (TextView) convertView.findViewById(R.id.func_title_002);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		MerchantFuncVO mvo = listItems.get(position);
		holder.title.setText(mvo.title);
		// Entries with busType 39321 carry a ready Drawable in iconDrawable. Every other entry
		// supplies a resource id in iconId and gets a 30-pixel gap between the icon and the title.
		if (mvo.busType == 39321) {// 该业务类型使用 Drawable 图标
			holder.title.setCompoundDrawablesWithIntrinsicBounds(mvo.iconDrawable, null, null, null);
		} else {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(mvo.iconId, 0, 0, 0);
			holder.title.setCompoundDrawablePadding(30);
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView title;
	}
}
