/*
 * Feeds a list of amount strings to a spinner or list, one TextView per row with the unit 元
 * appended. Recycled rows are reused through a ViewHolder tag. BaseAdapter's getDropDownView
 * delegates to getView, so the drop-down uses the same layout.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import java.util.ArrayList;

public class KcSpinnerAdapter  extends BaseAdapter {


    private ArrayList<String> listItems;
    private Context context;
    /**
     * This layout must contain kc_spinner_item_textview.
     */
    private int itemViewResource;

    public KcSpinnerAdapter(Context context,ArrayList<String> list,int resource) {
        this.context = context;
        this.itemViewResource = resource;
        this.listItems=list;
    }

    @Override
    public int getCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems == null ? null : listItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // 重用界面
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, itemViewResource, null);
            // 初始化控件
            holder.money = (TextView) convertView.findViewById(R.id.kc_spinner_item_textview);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem returns this bare string, so a selection handler receives "50" while the row
        // shows "50元".
        String string=listItems.get(position);

        // 塑造界面
        holder.money.setText(string+"元");

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    class ViewHolder {
       TextView money;

    }


}
