/*
 * Binds NoticeVO records to rows built from a layout resource the caller chooses, showing each
 * record's showSeq and title. getView reuses rows through a ViewHolder tag.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.NoticeVO;

import java.util.List;

public class NoticeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<NoticeVO> listItems;
	private int itemViewResource;
	
	/**
	 * The resource must contain the notice_seq_001 and notice_title_001 views, or the holder
	 * fields end up null.
	 */
	public NoticeAdapter(Context context, List<NoticeVO> data, int resource) {
		inflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		listItems = data;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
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
			// The layout is inflated with no parent, so it is not sized by the list's layout
			// params at inflation.
			convertView = inflater.inflate(this.itemViewResource, null);
		
			holder = new ViewHolder();
			holder.seq = (TextView) convertView.findViewById(R.id.notice_seq_001);
			holder.title = (TextView) convertView.findViewById(R.id.notice_title_001);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		NoticeVO item = listItems.get(position);
		holder.title.setText(item.title);
		// showSeq is set as given, and nothing here computes the sequence.
		holder.seq.setText(item.showSeq);
		
		return convertView;
	}
	
	
	/**
	 * Caches the two text views of a row.
	 */
	static class ViewHolder {
		public TextView seq;
		public TextView title;
	}
}
