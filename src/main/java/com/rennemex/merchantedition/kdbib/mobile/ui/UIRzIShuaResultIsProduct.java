/*
 * Loads the merchant's credit product data and shows the product name, the current limit, which
 * card types apply, and a one-group expandable list of supported banks. onCreate binds the views,
 * reads tip and successType from the intent, and then calls getProductData. That method starts a
 * worker thread which posts the customer number to posCustGetBaseInfo and parses the reply into
 * CreditRzFirstData. The worker hands the result to mHandler as message 1109, or a WSError as
 * HANDLE_ERR. On the main thread the handler closes the progress dialog and either reports the
 * error or calls processData. The isRzing flag keeps a second request from starting while one is
 * running.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class UIRzIShuaResultIsProduct extends Activity implements View.OnClickListener {
	private TextView tv_product_name;// 产品名称
	private TextView tv_pro_name;// 产品名称+额度
	private TextView tv_current_limit;// 当前额度
	private TextView tv_magnetic_card;// 磁条卡
	private LinearLayout ll_magnetic_card;// 磁条卡
	private TextView tv_ic_card;// IC卡
	private LinearLayout ll_ic_card;// IC卡
	private ExpandableListView el_list;

	/**
	 * Built in processData as a single row holding every supported bank name; together with the
	 * one title in generalsTypes it gives RzLimitAdapter one group whose children are the banks.
	 */
	private String[][] generals;
	/**
	 * Holds exactly one group title, filled from a string resource in initView before any data
	 * arrives.
	 */
	private String[] generalsTypes = new String[1];

	private String successType;// 0 支持磁条卡或者IC卡 、1 只支持IC卡

	/**
	 * Set on the main thread before the worker starts, and cleared in each branch of the worker
	 * before its message is posted, so a later call can run again.
	 */
	private boolean isRzing = false;

	/**
	 * Runs on the main thread: HANDLE_ERR carries a WSError from the worker, 1109 carries the parsed
	 * CreditRzFirstData, which may be null.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MeA.HANDLE_ERR:
				MeTools.closeDialog();
				WSError wsError = (WSError) msg.obj;
				// Error code 784 goes to UIHelper.commErrProcess; any other code first tries
				// MeTools.showCommonErr and falls back to a long toast of the message when that
				// returns false.
				if (wsError.getErrCode() == 784)
					UIHelper.commErrProcess(UIRzIShuaResultIsProduct.this, wsError);
				else {
					boolean isShow = MeTools.showCommonErr(UIRzIShuaResultIsProduct.this, wsError);
					if (!isShow)
						MeTools.showToastLong(UIRzIShuaResultIsProduct.this, wsError.getMessage());
				}
				break;
			case 1109:
				MeTools.closeDialog();
				CreditRzFirstData data = (CreditRzFirstData) msg.obj;
				// A null parse result only closes the dialog; the screen keeps its layout
				// defaults.
				if (data != null) {
					processData(data);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_rz_limit_success_no_product);
		AppManager.getInstance().closeT0();
		initView();
		// Must follow initView: processData writes into the fields bound there and reads
		// successType, which is set there too.
		getProductData();
	}

	private void initView() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
		TextView tv_tip= (TextView) findViewById(R.id.tv_tip);
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
		tv_current_limit = (TextView) findViewById(R.id.tv_current_limit);
		tv_magnetic_card = (TextView) findViewById(R.id.tv_magnetic_card);
		ll_magnetic_card = (LinearLayout) findViewById(R.id.ll_magnetic_card);
		tv_ic_card = (TextView) findViewById(R.id.tv_ic_card);
		ll_ic_card = (LinearLayout) findViewById(R.id.ll_ic_card);
		generalsTypes[0] = getResources().getString(R.string.xinyong_card_rz_support_bank);
		el_list = (ExpandableListView) findViewById(R.id.el_list);
		// Passing null removes the default expand/collapse arrow from the groups.
		el_list.setGroupIndicator(null);
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.btn_jxsk).setOnClickListener(this);
		
		Intent intent=getIntent();
		String tipString=intent.getStringExtra("tip");
		// A non-empty tip from the intent replaces the layout's default tip text.
		if(!TextUtils.isEmpty(tipString)){
			tv_tip.setText(tipString);
		}
		
		successType=intent.getStringExtra("successType");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.btn_jxsk:
			// Always sends posType "SMALL", whatever successType is.
			Intent intent=new Intent(UIRzIShuaResultIsProduct.this,UIRzSwipCardOne.class);
			intent.putExtra("posType", "SMALL");
			startActivity(intent);
			break;
		}
	}

	private void getProductData() {
		// The guards run in order (customer number, network, request in flight), and each returns
		// before the dialog is shown, so a rejected call leaves no dialog open.
		if (!checkParam())
			return;
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToastLong(this, getString(R.string.no_net_conn));
			return;
		}
		if (isRzing) {
			MeTools.showToast(this, "正在处理上一次请求");
			return;
		}
		isRzing = true;
		MeTools.showDialog(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());// 客户号
					// The customer number is the only parameter sent.
					String response = Caller.doPost1(params, null, A.LEFU_CUSTOMERAPP + "/posCustGetBaseInfo");
					CreditRzFirstData data = LefuTMsgParser.parseCreditRzFirstData(response);
					isRzing = false;
					UIHelper.sendMsgToHandler(mHandler, 1109, data);
				} catch (WSError e) {
					isRzing = false;
					UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, e);
				} catch (Exception e) {
					isRzing = false;
					MeA.e("final err,", e);
					// Any unexpected failure is logged and reported as a FINAL_ERR WSError, so the
					// handler always receives a WSError on case HANDLE_ERR.
					UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
				}
			}
		}.start();
	}

	private boolean checkParam() {
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToastLong(this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
			return false;
		}
		return true;
	}

	protected void processData(CreditRzFirstData data) {
		// "00" marks success; any other code shows data.msg as a toast and changes nothing on
		// screen.
		if (TextUtils.equals("00", data.code)) {
			if (tv_product_name != null) {
				if (!TextUtils.isEmpty(data.expectProName))
					tv_product_name.setText(data.expectProName);
			}
			// With successType "0", amount0 becomes the current limit and both card rows show;
			// with "1", amount1 becomes the limit, the magnetic row is hidden and the IC row
			// shows. Rows change only when that amount is non-empty, and other successType values
			// leave the limit and rows as the layout set them.
			if(TextUtils.equals(successType, "0")){
				if(!TextUtils.isEmpty(data.amount0)){
					if (tv_current_limit != null)
						tv_current_limit.setText(data.amount0);
					if(ll_ic_card!=null){
						ll_ic_card.setVisibility(View.VISIBLE);
					}
					if(ll_magnetic_card!=null){
						ll_magnetic_card.setVisibility(View.VISIBLE);
					}
				}
			}else if(TextUtils.equals(successType, "1")){
				if(!TextUtils.isEmpty(data.amount1)){
					if (tv_current_limit != null){
						tv_current_limit.setText(data.amount1);
					}
					if(ll_magnetic_card!=null){
						ll_magnetic_card.setVisibility(View.GONE);
					}
					if(ll_ic_card!=null){
						ll_ic_card.setVisibility(View.VISIBLE);
					}
				}
			}
			if (tv_pro_name != null) {
				if (!TextUtils.isEmpty(data.expectProName)) {
					tv_pro_name.setText(data.expectProName + "额度");
				}
			}
			// These fill no matter what successType is: for "1", amount1 is both the current limit
			// and the text of the hidden magnetic row.
			if (tv_magnetic_card != null) {
				if (!TextUtils.isEmpty(data.amount1)) {
					tv_magnetic_card.setText(data.amount1);
				}
			}
			if (tv_ic_card != null) {
				if (!TextUtils.isEmpty(data.amount2)) {
					tv_ic_card.setText(data.amount2);
				}
			}
			// For example, three bank names give generals of size [1][3], one group with three
			// children; a null or empty list shows a toast and leaves the list without a new
			// adapter.
			if (data.supportBank != null && data.supportBank.size() > 0) {
				int column = data.supportBank.size();
				generals = new String[1][column];
				List<String> supportBkList=data.supportBank;
				for (int i = 0; i < column; i++) {
					generals[0][i] = supportBkList.get(i);
				}
				if (el_list != null) {
					RzLimitAdapter clAdapter = new RzLimitAdapter(this, generalsTypes, generals);
					el_list.setAdapter(clAdapter);
				}
			} else {
				MeTools.showToastLong(UIRzIShuaResultIsProduct.this, "获取支持银行数据失败");
			}
		} else {
			MeTools.showToastLong(UIRzIShuaResultIsProduct.this, data.msg);
		}
	}
}
