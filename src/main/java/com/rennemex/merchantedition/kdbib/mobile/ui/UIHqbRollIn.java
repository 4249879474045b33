/*
 * Lets the user move an amount into the product, up to the total passed in the totalAmount extra.
 * AmountTextWatcher keeps the input in a money format, and checSend validates it before posting a
 * buy request on a background thread. The shared handler sends the buy result to
 * UIHqbRollInSuccess or UIHqbRollInFail. It also handles the result of setopenstates, which turns
 * the automatic roll-in plan on from the Mydialog prompt shown at start. Both requests share one
 * isSending flag and progress dialog, so only one of them can be in flight at a time.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.parentActivity.ParentActivity;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbAtRollinResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollInResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIHqbRollIn extends ParentActivity<ParentActivity> implements
		View.OnClickListener {
	private TextView talAmount;// 可转入金额
	private EditText rollInAmount;// 转入金额输入框
	/**
	 * Display text: the total with the currency string appended; sums keeps the bare number for
	 * the comparison in checSend.
	 */
	private String sum = null;
	private String sums;
	/**
	 * The last input that matched the regex in AmountTextWatcher; rejected edits restore this
	 * text.
	 */
	private String amount = "";
	/**
	 * Shared by the buy request and the auto-plan request, and cleared in the handler for either
	 * response.
	 */
	private boolean isSending = false;
	/**
	 * The auto-plan prompt; Mydialog's buttons dismiss it through this field.
	 */
	private Dialog dialog;

	private WebView webView;

	private String autoStatus;// 自动转入计划状态
	/**
	 * Taken from the intent, shown in the label and passed on to UIHqbRollInSuccess.
	 */
	private String earningsTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_roll_in);
		Intent intent = getIntent();
		autoStatus = intent.getStringExtra("autoStatus");
		earningsTime = intent.getStringExtra("earningsTime");
		initViews();
		// openDialog reads autoStatus, which is set from the intent extra above.
		openDialog();

	}

	public void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.hqb_text_deposit);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		((TextView) findViewById(R.id.hqb_rollin_profit))
				.setText(earningsTime);

		// sums must parse as a double, because checSend compares the input against it.
		sums = getIntent().getStringExtra("totalAmount");

		sum = getIntent().getStringExtra("totalAmount");

		sum = sum + getString(R.string.rmb);
		talAmount = (TextView) findViewById(R.id.hqb_rollin_sum_01);
		talAmount.setText(sum);

		rollInAmount = (EditText) findViewById(R.id.hqb_rollin_amount);
		rollInAmount.addTextChangedListener(new AmountTextWatcher(
				rollInAmount));

		findViewById(R.id.hqb_rollin_btn).setOnClickListener(this);

		webView = (WebView) findViewById(R.id.hqb_rollin_web);
		webView.loadUrl("http://app.example/customerapp/assets/lixibao_buy_state.html");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hqb_rollin_btn:
			checSend();
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Validates in order: non-empty, non-zero, not above sums, network available. The first
	 * failing check shows its toast and stops. Example: with totalAmount 100, an input of 150
	 * stops at the third check. AmountTextWatcher has already limited the text to digits with an
	 * optional point and up to two decimals.
	 */
	private void checSend() {
		if (TextUtils.isEmpty(rollInAmount.getText().toString())) {
			MeTools.showToast(UIHqbRollIn.this,
					getString(R.string.hqb_text_hintin_tips));
			return;
		}
		double send = Double.parseDouble(rollInAmount.getText().toString());
		if (0 == send) {
			MeTools.showToast(UIHqbRollIn.this,
					getString(R.string.hqb_money_text1));
			return;
		}

		if (send > Double.valueOf(Double.parseDouble(sums))) {
			MeTools.showToast(UIHqbRollIn.this,
					getString(R.string.hqb_money_text2));
			return;
		}

		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(UIHqbRollIn.this, getString(R.string.no_net_conn));
			return;
		}
		// Set before the isSending check, so it becomes true even if a request is already running.
		AppContext.isNeedLoad = true;
		if (!isSending) {
			isSending = true;
			MeTools.showDialog(UIHqbRollIn.this);

			new Thread() {

				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCustomerNo());
						params.put("productCode", AppConfig.productCode);
						// The amount is read from the EditText on the worker thread, when the
						// request is built.
						params.put("buyAmount", rollInAmount.getText()
								.toString().trim());
						HqbRollInResult result = null;
						String responseResult;
						String ltLoginKey = AppContext.getLtLoginKey();
						String url = MeA.LEFU_CUSTOMERAPP
								+ "fund/tobuy";
						responseResult = Caller.doPost1(params, ltLoginKey,
								url);
						result = LefuTMsgParser
								.parseHQBRollInData(responseResult);
						// This code only means that a response was parsed; the handler still
						// checks result.result.
						UIHelper.sendMsgToHandler(handler,
								MeA.HQB_ROLL_IN_SUCCESS, result);

					} catch (WSError wse) {
						UIHelper.sendMsgToHandler(handler,
								MeA.HANDLE_ERR, wse);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler,
								MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
					}

				}
			}.start();
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reset for both request kinds, since each one posts to this handler.
			isSending = false;
			MeTools.closeDialog();

			switch (msg.what) {
			case MeA.HQB_ROLL_IN_SUCCESS:
				HqbRollInResult result = (HqbRollInResult) msg.obj;
				// SUCCESS and ERROR each open their own screen; any other value opens the failure
				// screen without a reason. Every branch finishes this activity.
				if ("SUCCESS".equals(result.result)) { // 成功
					rollInAmount.setText(""); // 清空
					Intent intent = new Intent(UIHqbRollIn.this,
							UIHqbRollInSuccess.class);
					intent.putExtra("earningsTime", earningsTime);
					startActivity(intent);
					finish();
				} else if ("ERROR".equals(result.result)) { // 失败
					MeA.i(getResources().getString(
									R.string.hqb_roll_in_fail));
					Intent intent = new Intent(UIHqbRollIn.this,
							UIHqbRollInFail.class);
					intent.putExtra("reason", result.reason);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(UIHqbRollIn.this,
							UIHqbRollInFail.class);
					startActivity(intent);
					finish();
				}

				break;
			case MeA.HANDLE_ERR: {
				WSError wse = (WSError) msg.obj;
				// HQB_ROLL_IN_FAILED takes the shared process, and 1113 triggers parseStade. Any
				// other error falls back to the common display or a toast.
				if (wse.getErrCode() == MeA.HQB_ROLL_IN_FAILED) {

					UIHelper.commErrProcess(UIHqbRollIn.this, wse);

				}else if (wse.getErrCode()==1113){
					parseStade(UIHqbRollIn.this);

				} else if (!MeTools.showCommonErr(UIHqbRollIn.this, wse)) {

					MeTools.showToast(UIHqbRollIn.this, wse.getMessage());
				}
			}

				break;

			// Code 1056 is posted by setopenstates; a SUCCESS result stops the auto-plan prompt
			// from being shown again.
			case 1056:
				HqbAtRollinResult atRollinResult = (HqbAtRollinResult) msg.obj;

				if (atRollinResult.result.equals("SUCCESS")) {
					AppContext.setNeedShowAutoRollinDialog(UIHqbRollIn.this,
							false);

					MeTools.showToast(UIHqbRollIn.this,
							getString(R.string.hqb_at_open_success));

				} else {

					MeTools.showToast(UIHqbRollIn.this,
							getString(R.string.hqb_at_open_fail));
				}

				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		// The input is cleared each time the screen resumes, so an amount typed earlier is not
		// kept.
		rollInAmount.setText("");

	}

	private class AmountTextWatcher implements TextWatcher {
		/**
		 * Accepts one or more digits, optionally followed by a point and up to two decimals: 12,
		 * 12. and 12.34 pass, while 12.345 and .5 fail.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";// 格式为0.00或正整数
		private EditText et;
		private Pattern pat = Pattern.compile(regEx);

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		/**
		 * A matching text is remembered in amount; otherwise the field is reset to the last
		 * accepted text with the cursor at its end. Example: typing a third decimal after 1.23
		 * restores 1.23. The restore fires this method again with text that matches or is empty,
		 * so it does not loop.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (TextUtils.isEmpty(s))
				return;
			Matcher mat = pat.matcher(s.toString());
			if (mat.find()) {
				amount = s.toString();
			} else if ("0.00".equals(s.toString())) {
				et.setText("0.0");
				et.setSelection(3);
			} else {
				et.setText(amount);
				et.setSelection(amount.length());
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * 开通"自动转入计划"弹出框
	 */
	private void openDialog() {
		// 如果需要显示自动转入提示 并且自动计划状态为OFF(关闭)
		if (AppContext.getNeedShowAutoRollinDialog()
				&& !TextUtils.isEmpty(autoStatus) && autoStatus.equals("OFF")) {
			// Reached only when the app still wants the prompt and the plan status is OFF; a null
			// or empty autoStatus skips it.
			dialog = new Mydialog(this, R.style.MyDialogs);
			dialog.show();
		}
	}

	/**
	 * Three choices: hqb_open_tv_1 turns the plan on through setopenstates, hqb_open_tv_2 only
	 * closes, and hqb_open_tv_3 closes and stops the prompt from showing again.
	 */
	class Mydialog extends Dialog implements View.OnClickListener {

		public Mydialog(Context context) {
			super(context);
		}

		public Mydialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.me_hqb_check_dialog);
			findViewById(R.id.hqb_open_tv_1).setOnClickListener(Mydialog.this);
			findViewById(R.id.hqb_open_tv_2).setOnClickListener(Mydialog.this);
			findViewById(R.id.hqb_open_tv_3).setOnClickListener(Mydialog.this);

		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hqb_open_tv_1:
				// setopenstates also dismisses the dialog itself when the network is unavailable.
				setopenstates();
				dialog.dismiss();
				break;
			case R.id.hqb_open_tv_2:
				dialog.dismiss();
				break;
			case R.id.hqb_open_tv_3:
				AppContext.setNeedShowAutoRollinDialog(UIHqbRollIn.this, false);
				dialog.dismiss();
				break;

			default:
				break;
			}

		}

	}

	/**
	 * 设置计划状态为"ON"开启
	 */
	private void setopenstates() {

		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
			dialog.dismiss();
			return;
		}
		// Skipped entirely while a buy request is running, since both requests share isSending.
		if (!isSending) {
			AppContext.isNeedLoad = true;
			MeTools.showDialog(this);
			isSending = true;
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCustomerNo());
						// This request only ever turns the plan on; its response comes back to the
						// handler as code 1056.
						params.put("autoStatus", "ON");

						HqbAtRollinResult result = null;
						String responseResult;
						String ltLoginKey = AppContext.getLtLoginKey();
						String url = MeA.LEFU_CUSTOMERAPP
								+ "fund/setautobuy";
						responseResult = Caller.doPost1(params, ltLoginKey,
								url);
						result = LefuTMsgParser
								.praseHqbAtRollinResult(responseResult);
						UIHelper.sendMsgToHandler(handler,
								1056, result);

					} catch (WSError wse) {
						UIHelper.sendMsgToHandler(handler,
								MeA.HANDLE_ERR, wse);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler,
								MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();

		}
	}

}
