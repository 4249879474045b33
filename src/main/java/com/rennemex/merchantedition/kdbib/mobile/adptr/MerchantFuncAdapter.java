/*
 * Binds merchant function entries to rows that show a title with an icon on its left. Rows are
 * inflated from the given layout through a LayoutInflater created once from the context. They are
 * reused through a ViewHolder tag. One bus type supplies its icon as a Drawable object; every
 * other type supplies a resource id.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.MeMerchantFuncVO;

import java.util.List;

public class MerchantFuncAdapter extends BaseAdapter {

	private List<MeMerchantFuncVO> listItems; // 用户功能集合

	/**
	 * Created once in the constructor, so the adapter keeps no Context of its own.
	 */
	private LayoutInflater inflater;
	private int itemViewResource;

	public MerchantFuncAdapter(Context context, List<MeMerchantFuncVO> list,int resource) {
		super();
		inflater = LayoutInflater.from(context);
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	    // 重用界面
	    if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(itemViewResource, null);
            // 初始化控件
            holder.title = (TextView) convertView
                    .findViewById(R.id.func_title_002);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MeMerchantFuncVO vo=listItems.get(position);
        //iconId,iconDrawable,title,type
        holder.title.setText(vo.title);

        // this bus type carries a Drawable icon instead of a resource id
        if(vo.busType == 39321){
            holder.title.setCompoundDrawablesWithIntrinsicBounds(vo.iconDrawable, null, null, null);
        }else{
			// A resource id of 0 leaves the left icon empty; the padding between icon and text is
			// 30 pixels.
			holder.title.setCompoundDrawablesWithIntrinsicBounds(vo.iconId, 0, 0, 0);
			// Padding is set only in this branch, so a recycled row that switches to the Drawable
			// branch keeps the padding it last had.
			holder.title.setCompoundDrawablePadding(30);
		}

	    return convertView;
	}


	/**
	 * Static, so each holder carries no reference to the adapter.
	 */
	static class ViewHolder {
		public TextView title;

	}

}
