/*
 * Result screen after a big-POS authentication step: it shows a success message and the product
 * limit, the card-type amounts and the supported banks. initView reads the intent extras "tip",
 * "successType", "product" and "isSubmitInfo" and switches the title, hint and product sections to
 * match. getProductData then posts customerNo to posCustGetBaseInfo on a worker thread, and
 * mHandler passes the parsed CreditRzFirstData to processData on the main thread. The continue
 * button routes either to the card swipe screen or to the info screen, depending on successType
 * and isSubmitInfo.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.RzLimitAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.CreditRzFirstData;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 大pos认证结果，展示产品额度及支持银行
 *
 */
public class UIRzBigPosResultIsProduct extends Activity implements View.OnClickListener {
	/**
	 * Taken from the intent in initView and read later by processData and onClick; only "0" and
	 * "1" are acted on.
	 */
	private String successType;
	private TextView mTvSucTitle;
	private TextView mTvRzInFoHint;
	private LinearLayout mLlRzCTHint;
	private LinearLayout ll_product_info;
	private TextView tv_is_have_product;
	private TextView tv_current_limit;
	private TextView tv_magnetic_card;
	private LinearLayout ll_magnetic_card;
	private TextView tv_ic_card;
	private LinearLayout ll_ic_card;
	private TextView tv_xinyong_card_p6;
	private String[] generalsTypes = new String[1];
	private String[][] generals;
	private TextView tv_product_name;
	private ExpandableListView el_list;
	/**
	 * Guards against overlapping requests: set on the main thread before the worker starts, and
	 * cleared on the worker thread before it posts the result.
	 */
	private boolean isRzing = false;
	private TextView tv_pro_name;
	/**
	 * Defaults to false when the extra is absent, which routes a "1" success to the info screen
	 * rather than the card swipe screen.
	 */
	private boolean isSubmitInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_rz_limit_success_no_product);
		// initView runs before getProductData, so successType is already set when processData
		// reads it.
		initView();
		AppManager.getInstance().putAct(this);
		getProductData();
	}

	private void initView() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
		TextView tv_tip = (TextView) findViewById(R.id.tv_tip);

		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
		tv_current_limit = (TextView) findViewById(R.id.tv_current_limit);
		tv_magnetic_card = (TextView) findViewById(R.id.tv_magnetic_card);
		ll_magnetic_card = (LinearLayout) findViewById(R.id.ll_magnetic_card);
		tv_ic_card = (TextView) findViewById(R.id.tv_ic_card);
		ll_ic_card = (LinearLayout) findViewById(R.id.ll_ic_card);

		generalsTypes[0] = getResources().getString(R.string.xinyong_card_rz_support_bank);
		el_list = (ExpandableListView) findViewById(R.id.el_list);

		mTvSucTitle = (TextView) findViewById(R.id.tv_suc_title);
		tv_xinyong_card_p6 = (TextView) findViewById(R.id.tv_xinyong_card_p6);
		mTvRzInFoHint = (TextView) findViewById(R.id.tv_rz_info_suc_hint);
		mLlRzCTHint = (LinearLayout) findViewById(R.id.ll_rz_ct_suc_hint);
		ll_product_info = (LinearLayout) findViewById(R.id.ll_product_info);
		tv_is_have_product = (TextView) findViewById(R.id.tv_is_have_product);
		el_list.setGroupIndicator(null);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.btn_jxsk).setOnClickListener(this);
		Intent intent = getIntent();
		String tip = intent.getStringExtra("tip");
		// The layout's tip text is replaced only when a non-empty tip was passed.
		if (!TextUtils.isEmpty(tip)) {
			tv_tip.setText(tip);
		}
		successType = intent.getStringExtra("successType");
		String product = intent.getStringExtra("product");
		A.e("successType=====" + successType);
		// Any value other than "0", including a missing extra, takes the trade-success layout with
		// the product section visible.
		if ("0".equals(successType)) {
			mTvSucTitle.setText(getString(R.string.xinyong_card_rz_info_suc));
			mTvRzInFoHint.setVisibility(View.VISIBLE);
			mLlRzCTHint.setVisibility(View.GONE);
			ll_product_info.setVisibility(View.GONE);
		} else {
			mTvSucTitle.setText(getString(R.string.xinyong_card_rz_trade_suc));
			mLlRzCTHint.setVisibility(View.VISIBLE);
			mTvRzInFoHint.setVisibility(View.GONE);
			ll_product_info.setVisibility(View.VISIBLE);
		}
		// Only "N" shows the no-product notice; a missing extra or any other value hides it.
		if ("N".equals(product)) {
			tv_is_have_product.setVisibility(View.VISIBLE);
		} else {
			tv_is_have_product.setVisibility(View.GONE);
		}
		isSubmitInfo = getIntent().getBooleanExtra("isSubmitInfo",false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.btn_jxsk://继续刷卡认证
			// If successType is missing or holds another value, neither branch matches and the
			// button does nothing.
			if (TextUtils.equals(successType, "0")) {//资料认证成功
				Intent i = new Intent(UIRzBigPosResultIsProduct.this, UIRzSwipCardOne.class);
				i.putExtra("posType", "BIG");
				startActivity(i);
			} else if (TextUtils.equals(successType, "1")) {//认证成功
				if(isSubmitInfo){
					Intent i = new Intent(UIRzBigPosResultIsProduct.this, UIRzSwipCardOne.class);
					i.putExtra("posType", "BIG");
					startActivity(i);
				}else{
					Intent i = new Intent(UIRzBigPosResultIsProduct.this, UIRzBigPosInfoActivity.class);
					i.putExtra("posType", "BIG");
					i.putExtra("successType", "1");
					startActivity(i);
				}
			}
			break;
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MeA.HANDLE_ERR:
				MeTools.closeDialog();
				WSError e = (WSError) msg.obj;
				// Code 784 goes to UIHelper.commErrProcess; any other error is toasted with its
				// own message only when MeTools.showCommonErr returns false.
				if (e.getErrCode() == 784) {
					UIHelper.commErrProcess(UIRzBigPosResultIsProduct.this, e);
				} else if (!MeTools.showCommonErr(UIRzBigPosResultIsProduct.this, e)) {
					MeTools.showToastLong(UIRzBigPosResultIsProduct.this, e.getMessage());
				}
				break;
			case 1109:
				MeTools.closeDialog();
				// The response is used once and is not kept in a field; nothing else on this
				// screen depends on it.
				CreditRzFirstData creditRzFirstData = (CreditRzFirstData) msg.obj;
				if (creditRzFirstData != null) {
					processData(creditRzFirstData);
				}
				break;
			}
		}
	};

	private void getProductData() {
		if (checkParam()) {
			if (!MeTools.isNetAvail(UIRzBigPosResultIsProduct.this)) {
				MeTools.showToastLong(UIRzBigPosResultIsProduct.this, getString(R.string.no_net_conn));
			} else {
				if (!isRzing) {
					isRzing = true;
					MeTools.showDialog(UIRzBigPosResultIsProduct.this);
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								Map<String, Object> param = new HashMap<String, Object>();
								param.put("customerNo", AppContext.getCustomerNo());
								// Same request as the no-limit screen: a blocking POST carrying
								// only the customer number.
								String resultStr = Caller.doPost1(param, null, A.LEFU_CUSTOMERAPP + "/posCustGetBaseInfo");
								CreditRzFirstData creditRzFirstData = LefuTMsgParser.parseCreditRzFirstData(resultStr);
								isRzing = false;
								UIHelper.sendMsgToHandler(mHandler, 1109, creditRzFirstData);
							} catch (WSError e) {
								isRzing = false;
								UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, e);
							} catch (Exception e) {
								isRzing = false;
								MeA.e("final err,", e);
								// Unexpected failures are wrapped as a FINAL_ERR WSError, so the
								// HANDLE_ERR case can always cast msg.obj.
								UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
							}
						}
					};
					t.start();
				} else {
					MeTools.showToast(UIRzBigPosResultIsProduct.this, "正在处理上一次请求");
				}
			}
		}
	}

	private boolean checkParam() {
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToastLong(UIRzBigPosResultIsProduct.this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
			return false;
		}
		return true;
	}

	protected void processData(CreditRzFirstData creditRzFirstData) {
		A.e("====customerName===" + creditRzFirstData.customerName + "====expectProName====" + creditRzFirstData.expectProName
				+ "===posType=====" + creditRzFirstData.posType + "=====availableAmount=====" + creditRzFirstData.availableAmount + "====amount0===" + creditRzFirstData.amount0 + "====amount1=====" + creditRzFirstData.amount1 + "====amount2====="
				+ creditRzFirstData.amount2 + "===supportBank====" + creditRzFirstData.supportBank);
		// 客户名称
		if (tv_xinyong_card_p6 != null && !TextUtils.isEmpty(creditRzFirstData.customerName)) {
			String prefix = getResources().getString(R.string.xinyong_card_p6);
			String suffix = getResources().getString(R.string.xinyong_card_p62);
			String contentText = prefix + "<font color=#ff2a2a>" + creditRzFirstData.customerName + "</font>" + suffix;
			tv_xinyong_card_p6.setText(Html.fromHtml(contentText));
		}
		// On any code other than "00", the server's msg is toasted and the screen stays open with
		// its defaults.
		if (TextUtils.equals("00", creditRzFirstData.code)) {
			// 产品名称
			if (tv_product_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
				tv_product_name.setText(creditRzFirstData.expectProName);
			}
			// 可用消费限额
			if (TextUtils.equals(successType, "0") && !TextUtils.isEmpty(creditRzFirstData.availableAmount)) {
				if (tv_current_limit != null) {
					// The text is parsed and compared with 0.0: "0" and "0.00" both display
					// 200000, while "5000.00" is shown as the original text.
					if( 0.00 == Double.parseDouble(creditRzFirstData.availableAmount)){
						tv_current_limit.setText("200000");
					}else{
						tv_current_limit.setText(creditRzFirstData.availableAmount);
					}
				}
				// IC卡
				if (ll_ic_card != null) {
					// successType "0" shows both the IC and the magnetic card rows.
					ll_ic_card.setVisibility(View.VISIBLE);
				}
				// 磁条卡
				if (ll_magnetic_card != null) {
					ll_magnetic_card.setVisibility(View.VISIBLE);
				}
			} else if (TextUtils.equals(successType, "1") && !TextUtils.isEmpty(creditRzFirstData.availableAmount)) {
				if (tv_current_limit != null) {
					if( 0.00 == Double.parseDouble(creditRzFirstData.availableAmount)){
						tv_current_limit.setText("200000");
					}else{
						tv_current_limit.setText(creditRzFirstData.availableAmount);
					}
				}
				// 磁条卡
				if (ll_magnetic_card != null) {
					// successType "1" hides the magnetic card row and keeps only the IC row.
					ll_magnetic_card.setVisibility(View.GONE);
				}
				// IC卡
				if (ll_ic_card != null) {
					ll_ic_card.setVisibility(View.VISIBLE);
				}
			}

			// 产品名称
			if (tv_pro_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
				// Adds a fixed suffix to the product name, e.g. "X" becomes "X额度".
				tv_pro_name.setText(creditRzFirstData.expectProName + "额度");
			}
			// 磁条卡
			if (tv_magnetic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount1)) {
				tv_magnetic_card.setText(creditRzFirstData.amount1);
			}
			// IC卡
			if (tv_ic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount2)) {
				tv_ic_card.setText(creditRzFirstData.amount2);
			}
			// 支持银行列表
			if (creditRzFirstData.supportBank != null && creditRzFirstData.supportBank.size() > 0) {
				int bank_num = creditRzFirstData.supportBank.size();
				// Builds one group of n bank names for RzLimitAdapter, e.g. two banks give
				// generals[0] = {b0, b1}.
				generals = new String[1][bank_num];
				List<String> array = creditRzFirstData.supportBank;
				for (int i = 0; i < bank_num; i++) {
					generals[0][i] = array.get(i);
				}
				if (el_list != null) {
					RzLimitAdapter adapter = new RzLimitAdapter(UIRzBigPosResultIsProduct.this, generalsTypes, generals);
					el_list.setAdapter(adapter);
				}
			} else {
				// A null or empty list only toasts; the fields already set above stay.
				MeTools.showToastLong(UIRzBigPosResultIsProduct.this, "获取支持银行数据失败");
			}
		} else {
			MeTools.showToastLong(UIRzBigPosResultIsProduct.this, creditRzFirstData.msg);
		}
	}
}
