/*
 * Shows a list of SearchFuncVO entries as single text rows, each with its title and an icon drawn
 * to the left of the text. Rows are recycled through a one-field holder stored in the view tag.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.SearchFuncVO;

import java.util.List;

@Deprecated
public class TransFuncAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<SearchFuncVO> listItems;
	private int itemViewResource;

	public TransFuncAdapter(Context context, List<SearchFuncVO> listItems, int itemViewResource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = itemViewResource;
		this.listItems = listItems;
	}

	public int getCount() {
		// A null list counts as empty.
		return listItems == null ? 0 : listItems.size();
	}

	public Object getItem(int position) {
		return listItems == null ? null : listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		FuncItemView holder;
		if (convertView == null) {
			convertView = inflater.inflate(itemViewResource, null);

			holder = new FuncItemView();
			holder.title = (TextView) convertView.findViewById(R.id.func_title_001);
			convertView.setTag(holder);
		} else {
			holder = (FuncItemView) convertView.getTag();
		}
		
		SearchFuncVO info = listItems.get(position);
		holder.title.setText(info.title);
		// The icon resource goes in the left slot at its intrinsic size. Passing 0 for the other
		// three sides means no drawable there, which also clears any icon a recycled view carried.
		holder.title.setCompoundDrawablesWithIntrinsicBounds(info.iconId, 0, 0, 0);
		return convertView;
	}

	static class FuncItemView {
		
		public TextView title;
	}
}
