/*
 * Shows the orders awaiting settlement from the "orders" extra, with a summary line in which the
 * count and the total are highlighted. On confirm it checks the current card-reader type. N38
 * needs AppContext.posExist, and the other listed types need a Bluetooth link; if the link is
 * missing they open the matching search screen with request code 200. When the link is ready, or
 * the search screen returns RESULT_OK, buildDomain48Data makes a fixed-width string from the total
 * and count and Paying is opened with it. Back, from the header or the hardware key, returns to
 * MeOrderScreen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.PaymentAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.OrderSettleListBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.BtSearchDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.BtSearchIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.BtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.BtSearchMF;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.BtSearchNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.BtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

public class Payment extends Activity implements View.OnClickListener {
	private ListView ordersList;
	private PaymentAdapter adapter;
	private TextView todayPayView;
	private Button payokBtn;
	/**
	 * Display values taken from the settle bean; buildDomain48Data overwrites both with their
	 * zero-padded forms.
	 */
	String settleCount, settleSum;
	private OrderSettleListBean settleOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_payment_layout);
		setupViews();
	}
	
	private void setupViews() {
		todayPayView = (TextView)findViewById(R.id.today_pay);
		ordersList = (ListView)findViewById(R.id.order_list);
		// The "orders" extra must hold an OrderSettleListBean; it is dereferenced directly for its
		// list, count and sum.
		settleOrder = (OrderSettleListBean)getIntent().getSerializableExtra("orders");
		adapter = new PaymentAdapter(this, settleOrder.orderList);
		ordersList.setAdapter(adapter);
		payokBtn = (Button)findViewById(R.id.pay_ok);
		payokBtn.setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.settle);
		settleCount = settleOrder.waitSettleCount;
		settleSum = MeTools.amountFormat(settleOrder.watiSettleSum);

        String content = String.format(getString(R.string.pay_today), settleCount, settleSum);
        // indexOf finds the first occurrence of each value in the formatted text, and each span
        // colours that many characters from there.
        int index1 = content.indexOf(settleCount);
        int index2 = content.indexOf(settleSum);
        
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)), index1, index1 + settleCount.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)), index2, index2 + settleSum.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		todayPayView.setText(style);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_ok:
			// A count of exactly "0" stops settlement with a toast before any device check.
			if (settleCount.equals("0")) {
				MeTools.showToast(this, getString(R.string.no_settleed_order));
				return;
			}
			// N38 is checked through AppContext.posExist rather than a Bluetooth link and has no
			// search screen; if it is absent only a toast is shown.
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
				if (!AppContext.posExist) {
					MeTools.showToast(this, getString(R.string.connect_device_tips));
					return;
				}
				Intent intent = new Intent(this, Paying.class);
				intent.putExtra("domain48", buildDomain48Data());
				startActivity(intent);
				finish();
			}
			else if (AppContext.getMeCurrDevizeType() != MeDevizeType.M35 &&
					AppContext.getMeCurrDevizeType() != MeDevizeType.LD18) {
				if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
					if (!MeTools.checkBtLink(MeDevizeType.C821)) {
						Intent intent = new Intent(this, BtSearchDralero.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);
					}
					else {
						Intent intent = new Intent(this, Paying.class);
						intent.putExtra("domain48", buildDomain48Data());
						startActivity(intent);
						finish();
					}
				}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
					if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
						Intent intent = new Intent(this, BtSearchNewLand.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);
					}
					else {
						Intent intent = new Intent(this, Paying.class);
						intent.putExtra("domain48", buildDomain48Data());
						startActivity(intent);
						finish();
					}
				}  else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
					if (!MeTools.checkBtLink(MeDevizeType.TY)) {
						Intent intent = new Intent(this, BtSearchTy.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);
					}
					else {
						Intent intent = new Intent(this, Paying.class);
						intent.putExtra("domain48", buildDomain48Data());
						startActivity(intent);
						finish();
					}
				} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
					if (!MeTools.checkBtLink(MeDevizeType.MF)) {
						Intent intent = new Intent(this, BtSearchMF.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);
					}
					else {
						Intent intent = new Intent(this, Paying.class);
						intent.putExtra("domain48", buildDomain48Data());
						startActivity(intent);
						finish();
					}
				} else if(AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
					if(!MeTools.checkBtLink(MeDevizeType.Qpos)) {
						Intent intent = new Intent(this, QPBtSearchQpos.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);		
					} else {
						Intent intent = new Intent(this, Paying.class);
						intent.putExtra("domain48", buildDomain48Data());
						startActivity(intent);
						finish();
					}
				} else if(AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
					if(!MeTools.checkBtLink(MeDevizeType.IC)) {
						Intent intent = new Intent(this, BtSearchIC.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);		
					} else {
						Intent intent = new Intent(this, Paying.class);
						intent.putExtra("domain48", buildDomain48Data());
						startActivity(intent);
						finish();
					}
				} else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL){
					if(!MeTools.checkBtLink(MeDevizeType.DL)) {
						Intent intent = new Intent(this, BtSearchDL.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);		
					} else {
						Intent intent = new Intent(this, Paying.class);
						intent.putExtra("domain48", buildDomain48Data());
						startActivity(intent);
						finish();
					}
				} 
			}
			else {
				if (!MeTools.checkBtLink(MeDevizeType.M35)) {
					Intent intent = new Intent(this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				}
				else {
					Intent intent = new Intent(this, Paying.class);
					intent.putExtra("domain48", buildDomain48Data());
					startActivity(intent);
					finish();
				}
			}
			break;
			
		case R.id.main_head_back:
			startActivity(new Intent(this, MeOrderScreen.class));
			finish();
			break;
		}
	}
	
	/**
	 * Removes commas and the dot from the formatted sum, left-pads it to 12, pads the count to 3,
	 * joins them and right-fills to 62 with StringFillRightZero; for example "1,234.50" becomes
	 * "000000123450" and count "7" becomes "007", giving "000000123450007" before the fill.
	 */
	private String buildDomain48Data() {
		settleSum = ISO8583Utile.StringFillLeftZero(settleSum.replaceAll(",", "").replace(".", ""), 12);
		settleCount = ISO8583Utile.StringFillLeftZero(settleCount, 3);
		return ISO8583Utile.StringFillRightZero(settleSum + settleCount, 62);
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Volume keys are consumed and do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		else if (KeyEvent.KEYCODE_BACK == keyCode) {
			startActivity(new Intent(this, MeOrderScreen.class));
			finish();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 200 with RESULT_OK goes on to Paying; a cancelled search leaves this screen
		// open for another try.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 200:
				Intent intent = new Intent(this, Paying.class);
				intent.putExtra("domain48", buildDomain48Data());
				startActivity(intent);
				finish();
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
