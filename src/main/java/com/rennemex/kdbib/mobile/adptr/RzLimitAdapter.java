/*
 * Supplies an expandable list whose group rows switch between an open and a down label, and whose
 * child rows each show two bank icons. Group count and titles come from ParentData. Child counts
 * and bank values are read from ChildData[0] for every group, so any group expands to the same
 * banks. Every group and child view is inflated fresh on each call, and the passed-in convertView
 * is ignored.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;

/**
 * 信用卡银行限额列表适配器
 */
@Deprecated
public class RzLimitAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	/**
	 * getChild indexes this array by group and child position, unlike getChildView and
	 * getChildrenCount, which read only its first row.
	 */
	private String[][] ChildData;
	private String[] ParentData;
    private Context mContext;
	public RzLimitAdapter(Context c,String[] ParentData, String[][] ChildData) {
		this.ChildData = ChildData;
		this.ParentData = ParentData;
        this.mContext = c;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ChildData[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.rz_bank_child_item, parent,
				false);
		ImageView bankV1 = (ImageView) convertView.findViewById(R.id.iv_bank1);
		ImageView bankV2 = (ImageView) convertView.findViewById(R.id.iv_bank2);
		
		// The row container is made visible only when a bank index falls inside the list;
		// otherwise it keeps the visibility set in the layout.
		LinearLayout l_item = (LinearLayout) convertView.findViewById(R.id.ll_child_item);
		
		//银行列表长度
		int len = ChildData[0].length;
		
		//每行显示两个银行
		int i = 2 * childPosition;
		
		// Row k shows banks 2k and 2k+1. With 5 banks, row 2 puts index 4 in the first slot; index
		// 5 is not below len, so the second image stays as the layout defines it.
		if(i < len){
			String value = ChildData[0][i];
			Tools.setBankType(bankV1, value);
			l_item.setVisibility(View.VISIBLE);
		}
		
		i++;
		
		if(i < len){
			String value = ChildData[0][i];
			Tools.setBankType(bankV2, value);
			l_item.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	/**
	 * Returns the number of rows, each row showing two banks; for 5 banks this reports 3 rows.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return (ChildData[0].length + 1) / 2; 
	}

	@Override
	public Object getGroup(int groupPosition) {
		return ParentData[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return ParentData.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.rz_bank_group_item, parent, false);
		TextView groupItem = (TextView) convertView.findViewById(R.id.tv_list_status);
		View div = convertView.findViewById(R.id.group_div);
        Resources res = mContext.getResources();
		// Expanded groups show the open text and icon with the divider visible. Collapsed ones
		// show the down icon and hide the divider but keep its space, since INVISIBLE is used
		// rather than GONE.
		if (isExpanded) {
			groupItem.setText(res.getString(R.string.xinyong_card_list_status_open));
			Drawable dr = res.getDrawable(R.drawable.icon_open);
            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // to its minimum size first.
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
			groupItem.setCompoundDrawables(null, null, dr, null);
			div.setVisibility(View.VISIBLE);
		} else {
			groupItem.setText(mContext.getResources().getString(R.string.xinyong_card_list_status_down));
			Drawable dr = res.getDrawable(R.drawable.icon_down);
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
			groupItem.setCompoundDrawables(null, null, dr, null);
			div.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
