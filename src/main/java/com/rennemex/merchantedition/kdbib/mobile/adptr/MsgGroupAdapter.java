/*
 * Shows MsgGroupData entries as rows with an icon, a read-state icon, a title and a time, reusing
 * row views through a ViewHolder tag. getView also hides the divider on the last row only.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.MsgGroupData;

import java.util.List;

public class MsgGroupAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private Context mContext;
	private List<MsgGroupData> mlistData;
	
	
	/**
	 * The list is kept by reference, so the row count follows the caller's list.
	 */
	public MsgGroupAdapter(Context context, List<MsgGroupData> data) {
		this.mContext =  context;
		this.mlistData = data;
		this.inflater = LayoutInflater.from(this.mContext);
	}
	@Override
	public int getCount() {
		return mlistData == null ? 0 : mlistData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the list is null. Otherwise it returns the element at the position.
		return mlistData == null ? null : mlistData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row is inflated and searched for its children. Recycled rows take their
		// holder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.me_lv_msg_group_item, parent, false);
			
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.iv_read = (ImageView) convertView.findViewById(R.id.iv_read);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.msg_div = convertView.findViewById(R.id.msg_div);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MsgGroupData item = mlistData.get(position);
		
		// Both icons come ready-made as drawables from the data object.
		holder.icon.setImageDrawable(item.iconDrawable);
		holder.iv_read.setImageDrawable(item.iconReadDrawable);
		holder.tv_title.setText(item.title);
		holder.tv_time.setText(item.time);
		// Both branches set visibility, so a recycled row does not keep a hidden divider. With 5
		// items, position 4 hides it and positions 0 to 3 show it.
		if (mlistData.size() == (position + 1)) {
			holder.msg_div.setVisibility(View.GONE);
		}else {
			holder.msg_div.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	
	/**
	 * Caches a row's child views, including the plain divider View.
	 */
	static class ViewHolder {
		public ImageView icon;
		public ImageView iv_read;//已读未读图标
		public View msg_div;//分割线
		public TextView tv_title;
		public TextView tv_time;
	}
}
