/*
 * Feeds an ExpandableListView from a group title array and a two-dimensional child array, showing
 * child entries as bank icons two per row. Group rows show an open or collapsed label with a
 * matching icon on the right and toggle a divider. Child row counts and row contents are read from
 * ChildData[0] for every group, so each expanded group shows the same icons. Both view methods
 * inflate a fresh layout on each call and do not reuse convertView.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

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
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

public class RzLimitAdapter extends BaseExpandableListAdapter {

    /**
     * One title per group; its length is the group count.
     */
    private String ParentData[];
    private String ChildData[][];
    private LayoutInflater inflater;
    private Context mContext;

    /**
     * Arrays are kept as passed; ChildData needs at least one row, since counts and child views
     * index ChildData[0].
     */
    public RzLimitAdapter(Context mContext, String ParentData[], String ChildData[][]) {
        this.ChildData = ChildData;
        this.ParentData = ParentData;
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(this.mContext);
    }
    /**
     * 获取孩子数据
     */
    public Object getChild(int groupPosition, int childPosition) {
        // Returns one entry indexed directly by group and child position, without the two-per-row
        // pairing that getChildView applies.
        return ChildData[groupPosition][childPosition];
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    /**
     * 获取孩子试图
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Inflated against parent with attachToRoot false, so the layout's own params apply
            // without adding the view to the parent.
            convertView = inflater.inflate(R.layout.me_rz_bank_child_item,parent,false);
            ImageView iv_bank1 = (ImageView)convertView.findViewById(R.id.iv_bank1);
            ImageView iv_bank2 = (ImageView)convertView.findViewById(R.id.iv_bank2);
            LinearLayout ll_child_item = (LinearLayout)convertView.findViewById(R.id.ll_child_item);

                // 每行显示两个银行图标
                int temp = ChildData[0].length;
                // childPosition is a row index: row 2 maps to entries 4 and 5. With 5 entries,
                // entry 4 goes to iv_bank1 and, since 5 is not below 5, iv_bank2 stays as
                // inflated.
                int first = childPosition * 2;
                int second = childPosition * 2 + 1;
                if (first < temp) {
                    MeTools.setBankType(iv_bank1, ChildData[0][first]);
                    ll_child_item.setVisibility(View.VISIBLE);

                }
                if (second < temp) {
                    MeTools.setBankType(iv_bank2, ChildData[0][second]);
                    ll_child_item.setVisibility(View.VISIBLE);

                }

            return convertView;
    }
    /**
     * 获取每个孩子的数量
     */
    public int getChildrenCount(int groupPosition) {
        // One row per two banks, so 5 banks give 3 rows; ChildData[0] must exist even when empty.
        return (ChildData[0].length + 1) / 2;
    }
    /**
     * 获取组织数据
     */
    public Object getGroup(int groupPosition) {
        return ParentData[groupPosition];
    }

    public int getGroupCount() {
        return ParentData.length;
    }
    /**
     * 获取组织试图
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        convertView = inflater.inflate(R.layout.me_rz_bank_group_item, parent, false);

        TextView tv_list_status = (TextView)convertView.findViewById(R.id.tv_list_status);
        View group_divide= (View)convertView.findViewById(R.id.group_div);
        // Expanded shows the open text, icon_open and a visible divider; collapsed shows the down
        // text, icon_down and an INVISIBLE divider, which still keeps its space in the layout.
        if(isExpanded){
            Resources resources = mContext.getResources();
            tv_list_status.setText(resources.getString(R.string.xinyong_card_list_status_open));
            //图片的来源设置
            Drawable drawable = resources.getDrawable(R.drawable.icon_open);
            //设置图片大小
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // setCompoundDrawables draws with the drawable's existing bounds, which is why
            // setBounds to its minimum size runs first; the third argument places the icon right
            // of the text.
            tv_list_status.setCompoundDrawables(null,null,drawable,null);
            group_divide.setVisibility(View.VISIBLE);

        }else{
            tv_list_status.setText(mContext.getResources().getString(R.string.xinyong_card_list_status_down));

            Resources resources = mContext.getResources();
            Drawable drawable = resources.getDrawable(R.drawable.icon_down);
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            tv_list_status.setCompoundDrawables(null,null,drawable,null);
            group_divide.setVisibility(View.INVISIBLE);

        }
        return convertView;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public boolean hasStableIds() {
        // Ids here are plain positions, so they are not reported as stable across data changes.
        return false;
    }
    /**
     * 设置点击孩子是否生效
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // False reports every child row as disabled to the list, so child rows are neither
        // selectable nor clickable.
        return false;
    }

}
