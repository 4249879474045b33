/*
 * Shows bank icons where each list entry is a drawable resource name looked up at bind time. Each
 * row reuses one inflated view and a cached ImageView through the view tag.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rennemex.kdbib.R;

import java.util.ArrayList;

/**
 *<p>银行图标</p>
 */
@Deprecated
public class KjfkUcardAdapter extends BaseAdapter{
	private Context context; // 运行上下文
	/**
	 * This empty list is replaced by the constructor argument, which may be null. getCount and
	 * getItem treat null as no items.
	 */
	private ArrayList<String> arrayList=new ArrayList<String>(); // 数据集合
	private int itemViewResource;// 每一行的布局文件
	
	
	public KjfkUcardAdapter(Context context, ArrayList<String> arrayList, int itemViewResource) {
		this.context = context;
		this.itemViewResource = itemViewResource;
		this.arrayList = arrayList;
	}
	
	@Override
	public int getCount() {
		if (arrayList == null)
			return 0;
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		if (arrayList == null)
			return null;
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			 holder = new ViewHolder();
			 convertView = View.inflate(context, itemViewResource, null);
			 holder.bankima=(ImageView) convertView.findViewById(R.id.kjsk_banks_listitem_ima);
			    convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		    
	    // The name is resolved against this app's package on every bind. getIdentifier returns 0
	    // when the name has no matching drawable.
	    String bankName=arrayList.get(position);//获取银行图标
	    // 获取图标资源的id.参数为图片的name       
	    int imageid = context.getResources().getIdentifier(bankName, "drawable", context.getPackageName());
		holder.bankima.setImageResource(imageid);
		return convertView;

	}
	

	class ViewHolder {
		private ImageView bankima;//银行图标
	}
}
