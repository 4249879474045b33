/*
 * Lists bank cards as rows showing a bank icon, a fixed credit card label and the card number's
 * last four digits, with one row highlighted. The public indext field holds the selected position.
 * The caller sets it and refreshes the list, and getView picks the selected or default background
 * by comparing it with each position. Bank icons come from a static map from bank code to drawable
 * name, resolved to a resource id at bind time.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskBankCardVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 卡片还款adapter
 */
@Deprecated
public class KjfkCardAdapter extends BaseAdapter {
	private Context context; 					 // 运行上下文
	private ArrayList<KjskBankCardVO> listItems; // 数据集合
	private int itemViewResource;				 // 每一行的布局文件
	/**
	 * Position of the selected row. The starting value 100000 matches no row unless the list is
	 * that long, so no row is highlighted until the caller sets it.
	 */
	public int indext=100000; 
	//初始条目
	
	public KjfkCardAdapter(Context context, ArrayList<KjskBankCardVO> listItems, int itemViewResource) {
		this.context = context;
		this.itemViewResource = itemViewResource;
		this.listItems = listItems;
	}
	
	@Override
	public int getCount() {
		if (listItems == null)
			return 0;
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		if (listItems == null)
			return null;
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = View.inflate(context, itemViewResource, null);
		
			  holder = new ViewHolder();
			  holder.bankima=(ImageView) convertView.findViewById(R.id.kjsk_sk_item_iam);//卡图片
			  holder.cardNo=(TextView) convertView.findViewById(R.id.kjsk_sk_item_cardnum);//卡号后四位
			  holder.cardTyte=(TextView)convertView.findViewById(R.id.kjsk_sk_item_cardtype);//卡片类型 （信用卡）
		
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The background is set on every bind, in both branches. Otherwise a recycled view would
		// keep the highlight of the row it showed before.
		if(indext==position){
			convertView.setBackgroundResource(R.drawable.bank_card_kjsk_selsect);//选中背景
		}else{
			convertView.setBackgroundResource(R.drawable.bank_card_kjsk);//默认背景
		}
		
		KjskBankCardVO bankCard=listItems.get(position);
		holder.cardTyte.setText("信用卡");//所有为信用卡
		String card="";   //卡号后四位
		String kjnum= bankCard.ebankCardNo;//获取完整卡号  
		// Only numbers longer than four characters are cut, so "123456789" gives "6789". A number
		// of four or fewer characters leaves card empty. ebankCardNo must not be null here.
		if(kjnum.length()>4){  //处理卡号长度
			 card =	kjnum.substring(kjnum.length()-4,kjnum.length());
		}
		// A bank code missing from the map yields null, which TextUtils.isEmpty treats as empty.
		// The icon is then cleared rather than left over from a recycled row.
		if(!TextUtils.isEmpty(banks.get(bankCard.bankCode))){
			// 获取图标资源的id.参数为图片的name                             getPackageName())包名
		    int imageid = context.getResources().getIdentifier(banks.get(bankCard.bankCode), "drawable", context.getPackageName());
		     // getIdentifier returns 0 when no drawable has the given name.
		     holder.bankima.setImageResource(imageid);
			    
		} else {
			holder.bankima.setImageDrawable(null);
		}
		holder.cardNo.setText(card);//设置数据
		return convertView;
	}

	class ViewHolder {
			private ImageView bankima;//银行图标
			private TextView  cardTyte;//卡类型
			private TextView  cardNo;//卡号
	}
		
	/**
	 * Maps bank code to drawable resource name. The static block fills it once, and after that it
	 * is only read.
	 */
	private static  Map<String, String> banks = new HashMap<String, String>();
	static {
		banks.put("CMB", "cmb");
		banks.put("BOC", "boc");
		banks.put("ICBC", "icbc");
		banks.put("CCB", "ccb");
		banks.put("GDC", "gdc");
		banks.put("CNCB", "cncb");
		banks.put("ABC", "abc");
		banks.put("PAB", "pab");
		banks.put("CMBC", "cmbc");
		banks.put("CIB", "cib");
		banks.put("BCM", "bcm");
		banks.put("CEB", "ceb");
		banks.put("PSBC", "psbc");
		banks.put("HXB", "hxb");
		banks.put("SPDB", "spdb");
		banks.put("SHB", "shb");
		banks.put("BOB", "bob");
		banks.put("BSB", "bsb");
	}
}
