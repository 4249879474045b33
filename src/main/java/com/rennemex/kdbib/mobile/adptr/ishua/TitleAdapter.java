/*
 * Shows a list of TitleItemInfo entries as rows with a left icon and a right notice image, and
 * records each entry's businessType in the row's holder. Data arrives through setShowData. The
 * list starts empty, so the adapter reports zero rows until data is set.
 */
package com.rennemex.kdbib.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.vo.TitleItemInfo;

import java.util.ArrayList;
import java.util.List;

//标题adapter
public class TitleAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<TitleItemInfo> list = new ArrayList<TitleItemInfo>();

    public TitleAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list reference only, without notifyDataSetChanged; a null list makes getCount
     * return 0.
     */
    public void setShowData(List<TitleItemInfo> list) {
        this.list = list;
    }


    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        } else {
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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.simple_list_item_1, null);

            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.notice = (ImageView) convertView.findViewById(R.id.notice);
            // The holder is the view's tag, so businessType can be read back from a row view. It
            // is refreshed on every bind because recycled views move between positions.
            holder.businessType = list.get(position).businessType;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (list != null) {
            holder.icon.setImageResource(list.get(position).drawableLeftId);
            holder.notice.setImageResource(list.get(position).drawableRightId);
            holder.businessType = list.get(position).businessType;
        }

        return convertView;
    }

    public class ViewHolder {
        public int businessType;
        private ImageView icon;
        private ImageView notice;
    }
}
