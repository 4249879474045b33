/*
 * Binds a list of settlement cards to list rows and handles taps on each row's change label.
 * getView reuses rows through a holder kept in the row tag. It fills the change label, priority,
 * account type, masked card number, holder name and bank icon, and stores the row position in the
 * label's tag. onClick reads that position back and either opens AddCard with the position as a
 * string extra or, when the card's isChange is not "TRUE", shows a notice dialog.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import java.util.ArrayList;
import java.util.List;

public class CarsAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * The constructor replaces this list with its argument, so the adapter reads the caller's list
	 * rather than keeping a copy.
	 */
	private List<DebCars> listData=new ArrayList<DebCars>();
	private LayoutInflater inflater;
	private Context context;
	private AlertDialog dialog;

	public CarsAdapter(Context con, List<DebCars> listData) {
		this.context = con;
		this.listData = listData;
		inflater = LayoutInflater.from(con);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	/**
	 * Returns the position itself, not the DebCars at that position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder v = null;
		if (convertView == null) {
			v = new ViewHolder();
			convertView = inflater.inflate(R.layout.me_item_cars_new, null);
			v.m_canbe_change = (TextView) convertView.findViewById(R.id.canbe_change);
			v.m_priority = (TextView) convertView.findViewById(R.id.m_priority);
			v.m_car_home = (TextView) convertView.findViewById(R.id.car_home);
			v.m_me_bk_nm = (TextView) convertView.findViewById(R.id.me_bk_nm);
			v.m_me_bk_no = (TextView) convertView.findViewById(R.id.me_bk_no);
			v.m_me_bk_ytlg = (TextView) convertView.findViewById(R.id.me_bk_ytlg);
			v.m_me_bck_id = (ImageView) convertView.findViewById(R.id.me_bck_id);
			convertView.setTag(v);
		}else{
			v = (ViewHolder) convertView.getTag();
		}
		// Any non-empty isChange makes the change label visible, but only "TRUE" also sets its
		// text; other values keep whatever text the label already holds. Null or empty hides it.
		if (!TextUtils.isEmpty(listData.get(position).isChange)) {
			if (listData.get(position).isChange.equals("TRUE")) {
				v.m_canbe_change.setVisibility(View.VISIBLE);
				v.m_canbe_change.setText("变更");
			}else{
				v.m_canbe_change.setVisibility(View.VISIBLE);
			}
		}else{
			v.m_canbe_change.setVisibility(View.GONE);
			v.m_canbe_change.setText("");
		}
		// Runs after the isChange block so that an "OPEN" account hides the label whatever
		// isChange says.
		if (listData.get(position).accountType.equals("OPEN")) {
			//对公账户
			v.m_canbe_change.setVisibility(View.GONE);
			v.m_canbe_change.setText("");
		}
		RelativeLayout all_bg=(RelativeLayout)convertView.findViewById(R.id.id_newPg);
		// Alternates row backgrounds: even positions use img_beijing1 and odd ones img_beijing2.
		if(position%2==0){
			all_bg.setBackgroundResource(R.drawable.img_beijing1);
		}else{
			all_bg.setBackgroundResource(R.drawable.img_beijing2);
		}
		// The position stored here is what onClick casts back to Integer to find the card.
		v.m_canbe_change.setTag(position);
		v.m_canbe_change.setOnClickListener(this);
		// Numbering is one-based: position 0 with priority "1" shows 结算卡1  (优先级：1).
		v.m_priority.setText("结算卡" + (position + 1) + "  (优先级：" + listData.get(position).priority + ")");
		v.m_car_home.setText(listData.get(position).accountType.equals("OPEN") ? "对公账户":"对私账户");
		v.m_me_bk_nm.setText(listData.get(position).bankName);
		// Masks everything but the first and last four characters: "6222021234567890" becomes
		// "6222 **** ****7890", with no space before the last four.
		String Temp = listData.get(position).cardNo.substring(listData.get(position).cardNo.length() - 4);
		v.m_me_bk_no.setText(listData.get(position).cardNo.substring(0, 4) + " **** ****" + Temp);
		v.m_me_bk_ytlg.setText(listData.get(position).cardholder);
		// Chooses the icon by the first fragment, in this order, that the bank name contains; if
		// none matches, the icon background is left as it was.
		String bankname = listData.get(position).bankName.toString().trim();
			if (bankname.contains("工商")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.icbc_settle);
			} else if (bankname.contains("农业")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.abc_settle);
			} else if (bankname.contains("交通")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.bcom_settle);
			} else if (bankname.contains("中国银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.boc_settle);
			} else if (bankname.contains("建设银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.ccb_settle);
			} else if (bankname.contains("光大银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.cebb_settle);
			} else if (bankname.contains("兴业银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.cib_settle);
			} else if (bankname.contains("招商银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.cmb_settle);
			} else if (bankname.contains("民生银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.cmbc_settle);
			} else if (bankname.contains("广发银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.gdb_settle);
			} else if (bankname.contains("华夏银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.hxb_settle);
			} else if (bankname.contains("平安银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.pab_settle);
			} else if (bankname.contains("邮储银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.psbc_settle);
			} else if (bankname.contains("上海银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.shbank_settle);
			} else if (bankname.contains("浦发银行")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.spbd_trade);
			} else if (bankname.contains("中信")) {
				v.m_me_bck_id.setBackgroundResource(R.drawable.zx_logo);
			}
        return convertView;
	}
	@Override
	public void onClick(View v) {
		// Reads the row position saved by getView. The constant-first comparison below sends a
		// null isChange to the dialog branch as well.
		int which = (Integer) v.getTag();
		// 该卡不可变更时提示次数已达上限
		if (!"TRUE".equals(listData.get(which).isChange)) {
			showDialog();
			return;
		}else{
			// AddCard receives the card position under the key "wich" as a decimal string, e.g.
			// "0" for the first row.
			Intent mintent = new Intent(context, AddCard.class);
			mintent.putExtra("wich", which+"");
			context.startActivity(mintent);
		}
	}
	/**
	 * Builds a new dialog on each call telling the user the card change limit is reached; both
	 * buttons only dismiss it.
	 */
	private void showDialog(){
		dialog=new AlertDialog.Builder(context).setTitle("温馨提示").setMessage("您本日已变更超过3次或者本月超过6次，无法变更!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		dialog.show();
	}
}
