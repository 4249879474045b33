/*
 * Backs a list view of devices found during a search, keeping one entry per distinct id in an
 * in-memory list that starts empty. Callers feed results through addDevize, which drops entries
 * whose id matches one already held, and clear resets the list. Both methods notify the view so it
 * redraws. getView shows only each device's name, reusing row views through a holder stored in the
 * view tag.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙列表适配器
 * 
 */
public class BtAdapter extends BaseAdapter {
	private Context context;
	private List<MeDevizeInfo> devizeInfos;
	private LayoutInflater inflater = null;

	public BtAdapter(Context context) {
		super();
		this.context = context;
		devizeInfos = new ArrayList<MeDevizeInfo>();
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void clear() {
		devizeInfos.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Does a linear scan over the held entries. A null argument is never added. A held entry whose
	 * id is null never counts as a match, and an incoming device with a null id is always added.
	 * The view is notified even when nothing was added.
	 */
	public void addDevize(MeDevizeInfo deviceInfo) {
		boolean isExist = false;
		if (!devizeInfos.isEmpty()) {
			int count = devizeInfos.size();
			for (int i = 0; i < count; i++) {
				MeDevizeInfo devInfo = (MeDevizeInfo) devizeInfos.get(i);
				if (devInfo.id != null && deviceInfo != null && devInfo.id.equals(deviceInfo.id)) {
					isExist = true;
					break;
				}
			}
		}
		if (!isExist && deviceInfo != null) {
			devizeInfos.add(deviceInfo);
		}
		this.notifyDataSetChanged();
	}

	public MeDevizeInfo getDevizeInfo(int index) {
		return devizeInfos.get(index);
	}

	@Override
	public int getCount() {
		return devizeInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return devizeInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is built on every call, but it is replaced by the tagged one when a
		// recycled row is passed in.
		ViewHolder holder = new ViewHolder();
		View view;
		if (convertView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			view = inflater.inflate(R.layout.me_search_bt_listview_item, null);
			holder.name = (TextView) view.findViewById(R.id.tv_qpos_name);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		if (devizeInfos != null) {
			holder.name.setText(devizeInfos.get(position).name);
		}

		return view;
	}

	public class ViewHolder {
		private TextView name;
	}
}
