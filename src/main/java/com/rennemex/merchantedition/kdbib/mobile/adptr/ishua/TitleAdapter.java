/*
 * Shows a list of entries as two images per row: a left icon and a right notice image, both taken
 * from drawable ids on each TitleItemInfo. Each row's holder also stores that entry's
 * businessType, so code reading the view tag can tell which business the row stands for.
 * setShowData replaces the list reference without notifying the view.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.TitleItemInfo;

import java.util.ArrayList;
import java.util.List;

public class TitleAdapter extends BaseAdapter {
	
	/**
	 * The list starts empty, so getCount is zero before any data is set; a null passed to
	 * setShowData also counts as empty.
	 */
	private List<TitleItemInfo> list = new ArrayList<TitleItemInfo>();
	private LayoutInflater mInflater;

	
	public TitleAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setShowData(List<TitleItemInfo> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		if(list!=null){
			return list.size();
		}else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View view = null;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.me_simple_list_item_1,null);
			
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.notice = (ImageView) view.findViewById(R.id.notice);
			holder.businessType = list.get(position).businessType;
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		if (list != null) {
			holder.icon.setImageResource(list.get(position).drawableLeftId);
			holder.notice.setImageResource(list.get(position).drawableRightId);
			// Reassigned on every bind because a recycled row's holder still carries the type of
			// the row it showed before.
			holder.businessType = list.get(position).businessType;
		}
		return view;
	}
	
	public class ViewHolder{
		
		private ImageView icon;
		private ImageView notice;
		public int businessType;
	}

	
}
