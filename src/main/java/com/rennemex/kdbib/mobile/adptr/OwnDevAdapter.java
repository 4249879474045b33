/*
 * Binds a list of OwnDeviceVO records to rows of a caller-chosen layout, showing each device's
 * type and POS serial in two text views. getView inflates a row only when no recycled view is
 * offered. It caches the row's text views in a ViewHolder stored as the view tag, and rebinds both
 * texts on every call.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.OwnDeviceVO;

import java.util.List;

public class OwnDevAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<OwnDeviceVO> listItems;
    /**
     * Layout inflated for each new row; it has to contain the dev_type_001 and dev_sn_001 views
     * that getView looks up.
     */
    private int itemViewResource;// 自定义项视图源

    public OwnDevAdapter(Context context, List<OwnDeviceVO> listItems, int itemViewResource) {
        this.inflater = LayoutInflater.from(context);
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
    }

    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        return listItems == null ? 0 : listItems.size();
    }

    public Object getItem(int position) {
        return listItems == null ? null : listItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(itemViewResource, null);

            holder = new ViewHolder();
            holder.devType = (TextView) convertView.findViewById(R.id.dev_type_001);
            holder.devSn = (TextView) convertView.findViewById(R.id.dev_sn_001);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OwnDeviceVO info = listItems.get(position);

        holder.devType.setText(info.getType());
        holder.devSn.setText(info.getPosSn());

        return convertView;
    }

    static class ViewHolder {
        public TextView devType;
        public TextView devSn;
    }
}
