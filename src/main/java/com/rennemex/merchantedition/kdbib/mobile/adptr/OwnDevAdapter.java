/*
 * Binds OwnDeviceVO records to rows from a layout resource the caller supplies, showing each
 * device's type and posSn. getView reuses rows through a ViewHolder tag.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.OwnDeviceVO;

import java.util.List;

public class OwnDevAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<OwnDeviceVO> listItems;
	private int itemViewResource;
	
	/**
	 * The resource must contain dev_type_001 and dev_sn_001, because the holder looks up those
	 * ids.
	 */
	public OwnDevAdapter(Context context, List<OwnDeviceVO> data, int resource) {
		inflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		listItems = data;
	}

	@Override
	public int getCount() {
		// Returns zero when no list was given.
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
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated without a parent view, and only when no recycled row is passed in.
			convertView = inflater.inflate(this.itemViewResource, null);
		
			holder = new ViewHolder();
			holder.devType = (TextView) convertView.findViewById(R.id.dev_type_001);
			holder.devSn = (TextView) convertView.findViewById(R.id.dev_sn_001);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both fields are copied straight from the record into the two text views.
		OwnDeviceVO item = listItems.get(position);
		holder.devType.setText(item.type);
		holder.devSn.setText(item.posSn);
		
		return convertView;
	}
	
	
	/**
	 * Caches the type and serial views of one row.
	 */
	static class ViewHolder {
		public TextView devType;
		public TextView devSn;
	}
}
