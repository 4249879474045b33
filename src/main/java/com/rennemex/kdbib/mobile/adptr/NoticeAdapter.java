/*
 * Shows notices as rows of a sequence label and a title, using a layout resource chosen by the
 * caller. getView inflates that layout once per new row and caches its two TextViews in a
 * ViewHolder tag. On each bind it copies the NoticeVO's title and showSeq into them.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.NoticeVO;

import java.util.List;

public class NoticeAdapter extends BaseAdapter {

	/**
	 * Layout used for every row. It must contain views with the ids notice_seq_001 and
	 * notice_title_001, or the holder's fields are null and binding fails.
	 */
	private int itemViewResource;
	private LayoutInflater inflater;
	private List<NoticeVO> listItems;

	public NoticeAdapter(Context context, List<NoticeVO> listItems, int itemViewResource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResource;
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// null for a missing list; otherwise the position must be valid for the list.
		return listItems == null ? null : listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder listItemView = null;
		if (convertView == null) {
			// Inflated with no parent, so a new row is built on its own; recycled rows skip
			// inflation and reuse the tag.
			convertView = inflater.inflate(itemViewResource, null);
			listItemView = new ViewHolder();
			// 获取控件对象
			listItemView.seq = (TextView) convertView.findViewById(R.id.notice_seq_001);
			listItemView.title  = (TextView) convertView.findViewById(R.id.notice_title_001);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ViewHolder) convertView.getTag();
		}

		// 设置文字
         final NoticeVO vo =listItems.get(position);
         // Both fields are overwritten on every bind, so a reused row shows no text from its
         // previous notice.
         listItemView.title.setText(vo.title);
         listItemView.seq.setText(vo.showSeq);
		return convertView;
	}

	static class ViewHolder {
		// 栏目编号
		public TextView seq;
		// 公告标题
		public TextView title;

	}
}
