/*
 * Shows a list of bank logos, each row a single ImageView whose image is the drawable named by the
 * string at that position. Rows are reused through a ViewHolder tag, and the image is reset on
 * every bind so a recycled row never keeps an old logo.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rennemex.kdbib.R;

import java.util.ArrayList;

public class KjfkUcardAdapter extends BaseAdapter{
	/**
	 * The constructor replaces this initial list with the caller's, which may be null; getCount
	 * then returns zero.
	 */
	private ArrayList<String> arrayList=new ArrayList<String>();
	
	private int itemViewResource;
	private Context context;
	public KjfkUcardAdapter(Context context, ArrayList<String> list,int resource){
		this.context=context;
		this.itemViewResource=resource;
		this.arrayList=list;
		
	}
	
	@Override
	public int getCount() {
		return arrayList == null ? 0 : arrayList.size();
	}
	@Override
	public Object getItem(int position) {
		return arrayList == null ? null : arrayList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// 重用界面
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, itemViewResource, null);
			// 初始化控件
			holder.bankima = (ImageView) convertView
					.findViewById(R.id.kjsk_banks_listitem_ima);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 塑造界面
		String sname = arrayList.get(position);
		// A name such as "icbc" resolves to the drawable of that name in this package; an unknown
		// name yields 0.
		int imageId = context.getResources().getIdentifier(sname, "drawable", context.getPackageName());
		holder.bankima.setImageResource(imageId);

		return convertView;
	}
	class ViewHolder {
		private ImageView bankima;
		
	}
	
}
