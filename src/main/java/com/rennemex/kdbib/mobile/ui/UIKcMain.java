/*
 * Shows the user's quick top-up balance, fetched from the server, together with a menu of related
 * screens. loadata posts the customer number on a background thread and hands the parsed response,
 * or a failure code, to handler on the main thread. The handler always closes the dialog, clears
 * isSending and stops the pull-to-refresh spinner before showing the balance or an error. A
 * successful load clears AppContext.KCisNeedLoad, and onResume reloads only while that flag is
 * set. The phone recharge entry needs a loaded balance, which it passes on as a number.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseKcBean;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 快充app功能选择类 {@link UIKcMain} <br>
 *
 */
@Deprecated
public class UIKcMain  extends BasicActivity implements OnClickListener, OnRefreshListener {
	/**
	 * What codes used only between loadata's thread and this activity's handler.
	 */
	private static final int LOAD_SUCCESS = 8960;
	private static final int LOAD_FAIL = 8961;
	private SwipeRefreshLayout mSwipeLayout;// 下拉刷新类
	private TextView money;// 快充余额
	private String balance;
	/**
	 * Set before the request thread starts and cleared only in the handler, so overlapping
	 * refreshes start no second request.
	 */
	private boolean isSending = false;// 判断当前数据是否正在刷新

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			isSending = false;
			mSwipeLayout.setRefreshing(false);
			switch (msg.what) {
			case LOAD_SUCCESS:
				ResponseKcBean bean=(ResponseKcBean) msg.obj;
				// resultCode "0" is success and carries the balance text. "1" shows the server's
				// own message. Anything else shows a generic failure with an E0 suffix.
				if("0".equals(bean.resultCode)){
					AppContext.KCisNeedLoad = false;
					balance=bean.resultValue;
					AppConfig2.logInfo("balance"+"--快充余额---"+balance);
					money.setText(balance);
				}else if("1".equals(bean.resultCode)){
					Tools.showToast(UIKcMain.this,bean.resultMsg);
				}else{
					Tools.showToast(UIKcMain.this,getString(R.string.hqb_getmsg_failed)+"E0");
				}
				break;
			// HANDLE_ERR carries a WSError; code KC_TY_FAILED goes to the shared error handler and
			// other errors fall back to their message.
			case A.HANDLE_ERR:
				WSError e = (WSError) msg.obj;
				if (e.getErrCode() == A.KC_TY_FAILED) {
					UIHelper.commErrProcess(UIKcMain.this, e);
				} else {
					if (!Tools.showCommonErr(UIKcMain.this, e)) {
						Tools.showToast(UIKcMain.this, e.getMessage());
					}
				}
				break;
			case LOAD_FAIL:
				Tools.showToast(UIKcMain.this,getString(R.string.kc_err1));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().putActivity(this);
		setContentView(R.layout.kc_main);
		initViews();
		loadata();
	}

	private void initViews() {
		((TextView) this.findViewById(R.id.main_head_title)).setText(getString(R.string.kc_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		money = (TextView) this.findViewById(R.id.kc_main_money);
		findViewById(R.id.kc_main_xy).setOnClickListener(this);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.kc_main_sw);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);
		
		findViewById(R.id.kc_main_zh_set).setOnClickListener(this);
		findViewById(R.id.kc_main_yezc).setOnClickListener(this);
		findViewById(R.id.kc_main_sjcz).setOnClickListener(this);
		findViewById(R.id.kc_main_qbcz).setOnClickListener(this);
		findViewById(R.id.kc_main_more).setOnClickListener(this);
	}

	private void loadata() {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		Tools.showDialog(this);
		if (!isSending) {
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					try {
						Map<String,String> params=new HashMap<>();
						params.put("customerNo", AppContext.getCustomerNo());
						ResponseKcBean response = LefuTMsgParser.parseResponseKcBean(
								Caller.doPost1(params, AppContext.getLtLoginKey(), AppConfig2.LEFU_CUSTOMERAPP+"vas/getbalancebycustomerno"));
						// Any exception during the post or parsing is reported as LOAD_FAIL,
						// without details.
						UIHelper.sendMsgToHandler(handler, LOAD_SUCCESS, response);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, LOAD_FAIL);
					}
				}
			}.start();
		}
	}

	@Override
	protected void onResume() {
		// On first start, onCreate's loadata has already set isSending, so this call starts no
		// second request.
		if (AppContext.KCisNeedLoad) {
			loadata();
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kc_main_xy://协议
			intent=new Intent(UIKcMain.this, UIKcXy.class);
			intent.putExtra("flag", "xy_show");
			startActivity(intent);
			break;
		case R.id.kc_main_zh_set://账户设置
			startActivity(new Intent(UIKcMain.this, UIKcAccount.class));
			break;
		case R.id.kc_main_yezc://余额转出
			startActivity(new Intent(UIKcMain.this, UIKCyezc.class));
			break;
		case R.id.kc_main_sjcz://手机充值
			// The balance text may carry thousands separators, so commas are removed before
			// parsing, e.g. "1,234.50" is passed on as 1234.5. Before a successful load, balance
			// is null and only a toast appears.
			if(!TextUtils.isEmpty(balance)){
				double b = Tools.parse(balance.replace(",", ""));
				intent=new Intent(UIKcMain.this,UIKcRechargePhone.class);
				intent.putExtra("balance", b);
				startActivity(intent);
			}else {
				Tools.showToast(this, getString(R.string.kc_err1));
			}
			break;
		case R.id.kc_main_qbcz://钱包充值
			break;
		case R.id.kc_main_more://更多
			Tools.showToast(this, getString(R.string.kc_main_jqqd));
			break;
		}
	}

	@Override
	public void onRefresh() {
		loadata();
	}

}
