/*
 * Loads the merchant's base credit-auth info from the server when created, then fills the screen
 * with it. onCreate runs initView and then initData. initData posts customerNo to
 * posCustGetBaseInfo on a worker thread and sends the parsed CreditRzFirstData or a WSError to
 * mHandler on the main thread. mHandler stores the result and has processData write the customer
 * name, product name, per-card amounts and the supported-bank list into the views found by
 * initView. The start button opens UIRzBigPosInfoActivity only once a response has been stored.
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
 * 大pos无消费限额的
 *
 */
public class UIRzBigPosNoLimit extends Activity implements View.OnClickListener {
	private ExpandableListView el_list;
	private RzLimitAdapter myRzLimitAdapter;
	/**
	 * Single group title for the expandable list. generals holds one row of bank names, so
	 * RzLimitAdapter sees one group whose children are the banks.
	 */
	private String[] generalsTypes = new String[1];
	private String[][] generals;
	private TextView tv_ic_card;
	private TextView tv_magnetic_card;
	private TextView tv_info_card;
	private TextView tv_xinyong_card_p6;
	private TextView tv_pro_name;
	private String promptPrefix;
	private String promptSuffix;
	/**
	 * Set on the main thread before the worker starts and cleared on the worker thread before it
	 * posts its result, so a second initData call while a request is in flight only shows a toast.
	 */
	private  boolean isRzing ;
	/**
	 * Assigned in the handler's success case from whatever the parser returned, and read by
	 * onClick to decide whether the start button may proceed.
	 */
	private CreditRzFirstData creditRzFirstData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_rz_limit_no);
		AppManager.getInstance().putAct(this);
		// initView must run first, because the response path writes to the views and to
		// generalsTypes that it fills.
		initView();
		initData();

	}

	private void initView() {
		generalsTypes[0] = getResources().getString(R.string.xinyong_card_rz_support_bank);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		promptPrefix = getResources().getString(R.string.xinyong_card_p6);
		promptSuffix = getResources().getString(R.string.xinyong_card_p62);
		findViewById(R.id.btn_start_rz).setOnClickListener(this);
		tv_xinyong_card_p6 = (TextView) findViewById(R.id.tv_xinyong_card_p6);
		tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
		tv_info_card = (TextView) findViewById(R.id.tv_info_card);
		tv_magnetic_card = (TextView) findViewById(R.id.tv_magnetic_card);
		tv_ic_card = (TextView) findViewById(R.id.tv_ic_card);
		el_list = (ExpandableListView) findViewById(R.id.el_list);
		el_list.setGroupIndicator(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.btn_start_rz:
			// Any parsed response makes this non-null, including codes other than "00";
			// processData finishes the activity in those cases.
			if(creditRzFirstData != null){
				Intent i = new Intent(UIRzBigPosNoLimit.this, UIRzBigPosInfoActivity.class);
				startActivity(i);
			}else{
				MeTools.showToastLong(UIRzBigPosNoLimit.this, "数据异常，请稍后再试");
			}
			break;
		}
	}

	private void initData() {
		// With no customer number, checkParam has already shown a toast and nothing is requested.
		if (checkParam()) {
			if (!MeTools.isNetAvail(UIRzBigPosNoLimit.this)) {
				MeTools.showToastLong(UIRzBigPosNoLimit.this, getString(R.string.no_net_conn));
			} else {
				if (!isRzing) {
					isRzing = true;
					// The progress dialog opened here is closed in both handler cases, for success
					// and for error.
					MeTools.showDialog(UIRzBigPosNoLimit.this);
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								Map<String, Object> param = new HashMap<String, Object>();
								param.put("customerNo", AppContext.getCustomerNo());
								// Blocking network call, so it runs off the main thread; the only
								// parameter sent is the customer number.
								String resultStr = Caller.doPost1(param, null,A.LEFU_CUSTOMERAPP + "/posCustGetBaseInfo");
								CreditRzFirstData creditRzFirstData = LefuTMsgParser.parseCreditRzFirstData(resultStr);
								isRzing = false;
								// Results go through mHandler, which is created with the activity
								// on the main thread, so all view updates in processData happen
								// there.
								UIHelper.sendMsgToHandler(mHandler, 1109, creditRzFirstData);
							} catch (WSError e) {
								isRzing = false;
								UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, e);
							} catch (Exception e) {
								isRzing = false;
								// Logs the unexpected failure before reporting it through the same
								// error path as a WSError.
								MeA.e("final err,", e);
								// Any other failure is wrapped as a FINAL_ERR WSError, so case
								// HANDLE_ERR can always cast msg.obj to WSError.
								UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
							}
						}
					};
					t.start();
				} else {
					MeTools.showToast(UIRzBigPosNoLimit.this, "正在处理上一次请求");
				}
			}
		}
	}

	private boolean checkParam() {
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToastLong(UIRzBigPosNoLimit.this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
			return false;
		}
		return true;
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MeA.HANDLE_ERR:
				MeTools.closeDialog();
				WSError e = (WSError) msg.obj;
				// Error code 784 goes to UIHelper.commErrProcess; any other error first goes to
				// MeTools.showCommonErr, and its raw message is toasted only when that call
				// returns false.
				if (e.getErrCode() == 784) {
					UIHelper.commErrProcess(UIRzBigPosNoLimit.this, e);
				} else if (!MeTools.showCommonErr(UIRzBigPosNoLimit.this, e)) {
					MeTools.showToastLong(UIRzBigPosNoLimit.this, e.getMessage());
				}
				break;
			case 1109:
				MeTools.closeDialog();
				creditRzFirstData = (CreditRzFirstData) msg.obj;
				// A null parse result leaves the screen untouched but still stored as null, so the
				// start button keeps showing its data error toast.
				if (creditRzFirstData != null) {
					processData(creditRzFirstData);
				}
				break;
			}
		}
	};

	protected void processData(CreditRzFirstData creditRzFirstData) {
		// "00" is the only code that fills the screen; any other code toasts a failure message and
		// closes the activity.
		if (TextUtils.equals("00", creditRzFirstData.code)) {
			if (tv_xinyong_card_p6 != null && !TextUtils.isEmpty(creditRzFirstData.customerName)) {
				String prefix = getResources().getString(R.string.xinyong_card_p6);
				String suffix = getResources().getString(R.string.xinyong_card_p62);
				// The customer name is wrapped in a red font tag between two string resources and
				// rendered by Html.fromHtml, e.g. prefix + "<font color=#ff2a2a>Name</font>" +
				// suffix.
				String contentText = prefix + "<font color=#ff2a2a>" + creditRzFirstData.customerName + "</font>" + suffix;
				findViewById(R.id.btn_start_rz).setOnClickListener(this);
				tv_xinyong_card_p6.setText(Html.fromHtml(contentText));
			}
			// Each field below is written only when non-empty, so otherwise the layout's default
			// text stays.
			if (tv_pro_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
				tv_pro_name.setText(creditRzFirstData.expectProName);
			}
			// 信息卡
			if (tv_info_card != null && !TextUtils.isEmpty(creditRzFirstData.amount0)) {
				tv_info_card.setText(creditRzFirstData.amount0);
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
				// Copies the list into a 1×n array: three banks give generals[0] = {b0, b1, b2},
				// shown as three children under the single group.
				generals = new String[1][bank_num];
				List<String> array = creditRzFirstData.supportBank;
				for (int i = 0; i < bank_num; i++) {
					generals[0][i] = array.get(i);
				}
				if (el_list != null) {
					myRzLimitAdapter = new RzLimitAdapter(UIRzBigPosNoLimit.this, generalsTypes, generals);
					el_list.setAdapter(myRzLimitAdapter);
				}
			} else {
				// A null or empty bank list only toasts; the fields already filled above stay and
				// the activity stays open.
				MeTools.showToastLong(UIRzBigPosNoLimit.this, "获取支持银行数据失败");
			}
		} else {
			MeTools.showToastLong(UIRzBigPosNoLimit.this, getResources().getString(R.string.xinyong_card_rz_support_bank_data_fail));
			finish();
		}
	}
}
