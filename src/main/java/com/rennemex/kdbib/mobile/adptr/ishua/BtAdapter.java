/*
 * Holds a growing list of DevizeInfo entries and shows each one's name in a
 * search_bt_listview_item row. Callers feed it through addDevize, which skips null entries and any
 * entry whose id already appears. They empty it with clear; both methods refresh the list view.
 */
package com.rennemex.kdbib.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;

import java.util.ArrayList;
import java.util.List;

public class BtAdapter extends BaseAdapter {
	private Context context;
	private List<DevizeInfo> devizeInfos;
	private LayoutInflater inflater = null;

	public BtAdapter(Context context) {
		this.context = context;
		devizeInfos = new ArrayList<DevizeInfo>();
		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
		inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
	}

	public void clear(){
		devizeInfos.clear();
		this.notifyDataSetChanged();
	}
	public void addDevize(DevizeInfo devizeInfo) {
		// This is a linear scan over all entries. An entry with a null id never matches, so such
		// devices are appended each time they are added. The list view is refreshed even when
		// nothing was added.
		boolean find = false;
		if (!devizeInfos.isEmpty()) {
			int size = devizeInfos.size();
			for (int i = 0; i < size; i++) {
				DevizeInfo shiInfo = devizeInfos.get(i);
				if (shiInfo.id != null && devizeInfo != null && shiInfo.id.equals(devizeInfo.id)) {
					find = true;
				}
			}

		}
		if (!find) {
			if (devizeInfo != null) {
				devizeInfos.add(devizeInfo);
			}
		}
		this.notifyDataSetChanged();
	}

	public DevizeInfo getDevizeInfo(int index) {
		return devizeInfos.get(index);
	}

	@Override
	public int getCount() {
		return this.devizeInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return this.devizeInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is built on every call and replaced by the tag when a view is recycled.
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {
			if (this.inflater == null) {
				this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
			}
			convertView = inflater.inflate(R.layout.search_bt_listview_item, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_qpos_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (devizeInfos != null) {
			viewHolder.name.setText(devizeInfos.get(position).name);
		}
		return convertView;
	}

	public class ViewHolder {
		private TextView name;
	}
}
