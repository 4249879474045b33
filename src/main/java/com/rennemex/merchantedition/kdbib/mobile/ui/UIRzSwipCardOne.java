/*
 * Runs one step of a credit-card flow whose behaviour depends on the "posType" intent extra, which
 * may be "BIG" or "SMALL". initView reads that extra and picks the tip text. The start button then
 * either opens RzScreen for "SMALL", or for "BIG" posts the customer number on a worker thread.
 * The worker parses the reply and hands it to mHandler. mHandler closes the progress dialog on the
 * UI thread and either forwards a success code to MeTools.T0SkipProcess or shows the error.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.QueryIsSupportBean;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIRzSwipCardOne extends Activity implements OnClickListener {

	/**
	 * 查询是否支持大pos信用卡
	 */
	private static final int BIG_POS_RZ_RESULT = 0X122;

	/**
	 * Read once in initView. Only "BIG" and "SMALL" change behaviour; null or any other value
	 * leaves the tip text unchanged and makes the start button do nothing.
	 */
	private String posType;

	private boolean isRzing = false;
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread. The dialog is closed before the switch, so it is closed for every message, including
	 * any unlisted what value.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {

			case BIG_POS_RZ_RESULT:
				QueryIsSupportBean queryIsSupportBean = (QueryIsSupportBean)
						msg.obj;
				if (queryIsSupportBean != null) {
					processBigPosResult(queryIsSupportBean);
				}
				break;
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Error code 784 goes to UIHelper.commErrProcess. Any other error is first offered
				// to MeTools.showCommonErr, and its raw message is toasted only when that returns
				// false.
				if (err.getErrCode() == 784) {
					UIHelper.commErrProcess(UIRzSwipCardOne.this, err);
				} else {
					if (!MeTools.showCommonErr(UIRzSwipCardOne.this, err)) {
						MeTools.showToastLong(UIRzSwipCardOne.this,
								err.getMessage());
					}
				}

				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_rz_swip_card_one);
		AppManager.getInstance().putAct(this);
		initView();
	}

	/**
	 * 处理大POS支持信用卡消费结果
	 */
	protected void processBigPosResult(QueryIsSupportBean queryIsSupportBean) {
		// TextUtils.equals treats a null code as unequal, so a missing code takes the toast branch
		// and shows the server msg.
		if (TextUtils.equals(queryIsSupportBean.code, "00")) {
			MeTools.T0SkipProcess(this, "BIG",
					queryIsSupportBean.resultCode);
		} else {
			MeTools.showToastLong(this, queryIsSupportBean.msg);
		}
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.main_head_title);
		tv_title.setText(R.string.xinyong_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.btn_start_swip).setOnClickListener(this);

		TextView tv_tip = (TextView) findViewById(R.id.tv_tip);


		// Null when the launching intent carries no "posType" extra.
		posType = getIntent().getStringExtra("posType");
		A.e("===========posType=========" + posType);
		if (TextUtils.equals(posType, "BIG")) {
			tv_tip.setText(getResources().getString(R.string.xinyong_card_rz_next_step_content_bigpos_new));
		} else if (TextUtils.equals(posType, "SMALL")) {
			tv_tip.setText(getResources().getString(R.string.xinyong_card_rz_next_step_content_ishua));
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.main_head_back:
				finish();
				break;
			case R.id.btn_start_swip:

				if (TextUtils.equals(posType, "BIG")) {
					queryBigPosRzResult();
				} else if (TextUtils.equals(posType, "SMALL")) {
					startActivity(new Intent(UIRzSwipCardOne.this, RzScreen.class));
				}
				break;
			default:
				break;

		}
	}

	private void queryBigPosRzResult() {
		if (checkParam()) {
			if (!MeTools.isNetAvail(UIRzSwipCardOne.this)) {
				MeTools.showToastLong(UIRzSwipCardOne.this, getString(R.string.no_net_conn));
			} else {
				isRzing = true;
				MeTools.showDialog(UIRzSwipCardOne.this);
				// The request and parsing stay off the UI thread; results reach the screen only
				// through sendMsgToHandler.
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> reqMap = new HashMap<String, String>();
							reqMap.put("customerNo", AppContext.getCustomerNo());
							String rev = Caller.doPost1(reqMap, null,
									MeA.LEFU_CUSTOMERAPP + "posCustValidCreditBig");
							A.e("rev===rev==111=====" + rev);
							A.e("rev===rev===222====" + rev.toString());
							// If doPost1 returned null, rev.toString() throws a
							// NullPointerException. The generic catch below turns that into a
							// WSError built from MeA.FINAL_ERR.
							QueryIsSupportBean queryIsSupportBean = LefuTMsgParser.parseT0IsSupport(rev.toString());
							A.e("rev===rev===333====" + queryIsSupportBean.code + "===" + queryIsSupportBean.msg + "==" + queryIsSupportBean.msg);
							UIHelper.sendMsgToHandler(mHandler, BIG_POS_RZ_RESULT, queryIsSupportBean);
						} catch (WSError e) {
							MeA.e("final WSError,", e);
							UIHelper.sendMsgToHandler(mHandler,
									MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final Exception,", e);
							UIHelper.sendMsgToHandler(mHandler,
									MeA.HANDLE_ERR, new WSError(
											MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	/**
	 * A request needs a non-empty customer number; otherwise the user gets a toast and nothing is
	 * sent.
	 */
	private boolean checkParam() {
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToastLong(this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
			return false;
		}
		return true;
	}
}
