/*
 * Feeds a spinner with amount strings, binding each one into a single text view with the 元 suffix
 * appended. The row view and its holder are created once and reused through the view tag.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import java.util.ArrayList;

/**
 * <p>
 * 金额滚动条
 * </p>
 */
@Deprecated
public class KcSpinnerAdapter extends BaseAdapter{

	private int itemViewResource;
	private ArrayList<String> listItems;
	private Context context; // 运行上下文
	
	public KcSpinnerAdapter(Context context, ArrayList<String> listItems, int itemViewResource) {
		this.context = context;
		this.itemViewResource = itemViewResource;
		this.listItems = listItems;
	}
	
	@Override
	public int getCount() {
		// A null list reads as empty, so the spinner shows no entries.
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
		
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, itemViewResource, null);//加载布局文件
			holder.money = (TextView) convertView.findViewById(R.id.kc_spinner_item_textview);//金额文本
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The text is the raw string plus "元", so "100" displays as "100元". No parsing or number
		// formatting happens here.
		holder.money.setText(listItems.get(position)+"元");//设置显示内容

		return convertView;
	}

	class ViewHolder {
		TextView money;
	}
}
