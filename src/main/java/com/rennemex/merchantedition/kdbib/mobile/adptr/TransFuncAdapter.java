/*
 * Lists SearchFuncVO entries as rows showing a title with an icon at its left. Rows are inflated
 * from a caller-supplied layout once and recycled through a FuncItemView holder kept as the view's
 * tag.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.SearchFuncVO;

import java.util.List;

public class TransFuncAdapter extends BaseAdapter {

	private List<SearchFuncVO> listItems;
	private LayoutInflater inflater;
	private int itemViewResource;

	public TransFuncAdapter(Context context, List<SearchFuncVO> data, int resource) {
		this.inflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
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
		FuncItemView funcItemView;  
		// Only new rows are inflated and looked up; recycled rows reuse the holder stored in their
		// tag.
		if (convertView == null) {  
			convertView = inflater.inflate(itemViewResource, null);  
			funcItemView = new FuncItemView();  

			funcItemView.title = (TextView) convertView.findViewById(R.id.func_title_001);
			
			convertView.setTag(funcItemView);  
		} else {  
			funcItemView = (FuncItemView) convertView.getTag();  
		} 

		SearchFuncVO bean = listItems.get(position);
		
		funcItemView.title.setText(bean.title);
		
		// iconId is a drawable resource id placed left of the text at its intrinsic size; 0 means
		// no icon, and the other three sides are cleared, which also drops any icon a recycled row
		// held.
		funcItemView.title.setCompoundDrawablesWithIntrinsicBounds(bean.iconId, 0, 0, 0);
		
		return convertView;
	}
	
	static class FuncItemView {
		public TextView title;
	}
}
