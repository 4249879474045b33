/*
 * Shows the customer and card details for a credit card authentication, sends an SMS code and
 * submits the authentication, then routes to a result screen. onCreate starts the customer-info
 * request, and mInfoObserver fills the fields and picks the card type from the ICFlag extra.
 * Typing an 11-character phone number triggers an operator check whose result enables or disables
 * the code button. The info, operator and submit requests check the shared isSending flag before
 * sending, and each observer clears it on parse or error. Submitting needs mInfoBean to be loaded
 * first, and mValidateObserver maps the result code to a success page, a failure page or a success
 * dialog.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdb.mobile.dialog.CommonSucDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.ishua.MerchantInfoBean;
import com.rennemex.kdbib.mobile.client.bean.ishua.QueryIsSupportBean;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.ui.setting.UICreditCardAuth;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * 信用卡认证提额信息页
 */
public class UIRzInfoActivity extends BasicActivity implements View.OnClickListener {

	private RelativeLayout re_veri_code;
	/**
	 * Set before the info, operator and submit requests and cleared in every observer's onParse
	 * and onError; sendAuthCode does not check it.
	 */
	private boolean isSending = false;
	private TextView cardno;// 验证码按钮上的显示区域
	private static final int COUNT_DOWN = 1;// 消息
	/**
	 * Seconds left on the resend countdown; the handler lowers it once per second and puts it back
	 * to 60 after it reaches 0.
	 */
	private int mCount = 60;// 倒计时时间60s
	private RelativeLayout remind_content;
	/**
	 * Set only by a successful info response; confirmInfo sends nothing while it is null.
	 */
	private MerchantInfoBean mInfoBean;
	private EditText phone_num, yanzheng_num;
	/**
	 * cardTag is "2" for an IC card and "1" for a magnetic stripe card; mInfoObserver sets it and
	 * the submit sends it as "tag".
	 */
	private String validno, phoneno, cardTag;
	private TextView card_type;// 卡类型
	private TextView card_num;// 卡号
	private TextView ident_num;// 身份证号
	private TextView user_name;// 客户姓名
	private TextView bank_name;// 所属银行
	/**
	 * Read from the intent extra; "Y" or "IC_CARD" selects IC card, and any other value, including
	 * null, selects magnetic stripe.
	 */
	private String ICFlag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_rzinfo);
		AppManager.getInstance().putAct(this);
		setupView();
		getDataInfo();
		ICFlag = getIntent().getStringExtra("ICFlag");
		A.e("ICFlag----------------->"+ICFlag);
	}

	private void setupView() {
		bank_name = (TextView) findViewById(R.id.bank_name);
		card_type = (TextView) findViewById(R.id.card_type);
		user_name = (TextView) findViewById(R.id.user_name);
		ident_num = (TextView) findViewById(R.id.ident_num);
		cardno = (TextView) findViewById(R.id.re_veri_codeshow);
		remind_content = (RelativeLayout) findViewById(R.id.remind_content);
		re_veri_code = (RelativeLayout) findViewById(R.id.re_veri_code);
		View back = findViewById(R.id.main_head_back);
		View confirm = findViewById(R.id.rl_rz_next);
		card_num = (TextView) findViewById(R.id.card_num);
		phone_num = (EditText) findViewById(R.id.phone_num);
		if (android.os.Build.VERSION.SDK_INT >= 3) {
			phone_num.setInputType((InputType.TYPE_CLASS_PHONE));
		}
		phone_num.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs the operator check whenever the text length becomes exactly 11, including
				// after deleting from 12 back to 11.
				if (s.length() == 11) {
					checkPhone();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		yanzheng_num = (EditText) findViewById(R.id.yanzheng_num);
		if (android.os.Build.VERSION.SDK_INT >= 3) {
			yanzheng_num.setInputType((InputType.TYPE_CLASS_PHONE));
		}
		TextView title = (TextView) findViewById(R.id.main_head_title);

		title.setText("信用卡认证提额");

		// These stay blank until a successful info response fills them.
		card_type.setText("");
		card_num.setText("");
		user_name.setText("");
		ident_num.setText("");
		bank_name.setText("");

		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		confirm.setOnClickListener(this);
		re_veri_code.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.rl_rz_next:// 确定
			checkInfo();
			break;
		case R.id.re_veri_code:
			sendAuthCode();
			break;
		}
	}

	// 信用卡开通成功
	private void initDialog(QueryIsSupportBean data) {
		// Builds the success dialog with the current limit from the response formatted into an
		// HTML string resource; confirming opens UICreditCardAuth and closes this screen.
		CommonSucDialog.Builder dialog = new CommonSucDialog.Builder(this);
		dialog.setMessage(Html.fromHtml(getString(
				R.string.ct_authenticate_suc_content, data.getCurrentLimit())));
		dialog.setTitle(getString(R.string.ct_authenticate_suc_title));
		dialog.setSureButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				Intent intent = new Intent(UIRzInfoActivity.this,
						UICreditCardAuth.class);
				startActivity(intent);
				dialog.dismiss();
				finish();
			}
		});
		dialog.create().show();
	}

	/**
	 * Only runs the countdown; the request observers close the progress dialog and clear isSending.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COUNT_DOWN:
				// Each message lowers mCount, shows for example "59" followed by the resend text,
				// and schedules the next message 1 s later; at 0 it resets to 60, re-enables the
				// button and restores the get-code label. Starting from 60 this takes 61 messages,
				// about 61 seconds.
				if (mCount == 0) {
					mCount = 60;
					re_veri_code.setClickable(true);
					cardno.setText(getString(R.string.t0_int_qp_get));
				} else {
					--mCount;
					cardno.setText(mCount + getString(R.string.t0_int_qp_rsend));
					// onDestroy sets handler to null, and this check stops any rescheduling after
					// that.
					if (handler != null)
						handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 获取个人信息 返回更新 card_num ident_num user_name bank_name
	 */
	private SimpleObserver<MerchantInfoBean> mInfoObserver = new SimpleObserver<MerchantInfoBean>() {
		public void onParse(MerchantInfoBean model) {
			isSending = false;
			Tools.closeDialog();
			// Code "00" marks success; any other code shows the server message and leaves the
			// fields blank.
			if ("00".equals(model.code)) {
				mInfoBean = model;
				if ("Y".equals(ICFlag) || "IC_CARD".equals(ICFlag)) {
					card_type.setText("IC卡");
					cardTag = "2";
				} else {
					card_type.setText("磁条卡");
					cardTag = "1";
				}

				// The card number comes from AppContext, not the response; both the card and ID
				// numbers are masked through Tools.hideCardNo.
				card_num.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
				ident_num.setText(Tools.hideCardNo(model.identityCard));
				user_name.setText(model.customerName);
				bank_name.setText(Tools.getBankNameByCode(model.bankCode));
			} else {
				Tools.showNotify(getApplicationContext(), model.msg);
			}
		};

		@Override
		public void onError(Throwable e) {
			super.onError(e);
			isSending = false;
			Tools.showNotify(getApplicationContext(), e.getMessage());
		}
	};
	
	/**
	 * 校验手机运营商结果 通过后验证码按钮可点击
	 */
	private SimpleObserver<JSONEntity> mOperateObserver = new SimpleObserver<JSONEntity>() {
		
		public void onParse(JSONEntity data) {
			Tools.closeDialog();
			isSending = false;
			// A failed check disables the code button and a passed one enables it, so the button
			// follows the latest checked number; onError leaves the button as it was.
			if (!"00".equals(data.getCode())) {
				Tools.showToastLong(UIRzInfoActivity.this, "手机运营商验证失败");
				re_veri_code.setClickable(false);
			} else {
				re_veri_code.setClickable(true);
			}
		};
		
		@Override
		public void onError(Throwable e) {
			super.onError(e);
			isSending = false;
			Tools.showNotify(getApplicationContext(), e.getMessage());
		}
	};
	/**
	 * 信用卡认证
	 */
	private SimpleObserver<QueryIsSupportBean> mValidateObserver = new SimpleObserver<QueryIsSupportBean>() {
		public void onParse(QueryIsSupportBean model) {
			Tools.closeDialog();
			isSending = false;
			// A single intent is built here and its target chosen below; every branch that starts
			// it carries FLAG_ACTIVITY_NEW_TASK.
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if ("00".equals(model.getCode())) {
				String code = model.getResultCode();
				// A "00" response with no result code shows a generic error and returns without
				// finishing the activity.
				if (code == null) {
					Tools.showNotify(getBaseContext(), getString(R.string.err_99));
					return;
				}
				// Result codes are upper-cased before matching, so "ct_yes_yes" takes the first
				// case.
				switch (code.toUpperCase()) {
				case "CT_YES_YES":// 磁条卡_是 _  是
				case "CT_YES_NOPRODUCT":// 磁条卡_是 _  没有匹配的产品
					// Passes only the last four digits; for a number ending in 1234 the cardNo
					// extra is "1234". substring needs the stored number to have at least four
					// characters.
					String cardNo = AppContext.debitCardNoField2;
					String cardNoTail = cardNo.substring(
							cardNo.length() - 4, cardNo.length());
					Tools.dataCount(UIRzInfoActivity.this, "auth_success", "ct_auth_suc", "磁条卡认证成功次数");
					intent.setClass(UIRzInfoActivity.this,
							UICTFirstStepResult.class);
					intent.putExtra("cardNo", cardNoTail);
					startActivity(intent);
					break;
				case "CT_YES_NOTIE":   	// 磁条卡_是 _  否
				case "IC_YES_NOTIE":	// 芯片卡_是_否
					intent.setClass(UIRzInfoActivity.this,
							UIRzCreditFail.class);
					// Only these two codes add the tip and the "success" extra to the failure
					// page.
					intent.putExtra("tip", getString(R.string.xinyong_card_rz_result_fail2));
					intent.putExtra("success", "success");
					startActivity(intent);
					break;
				case "IC_YES_YES":		// 芯片卡_是_是
				case "IC_YES_NOPRODUCT":// 芯片卡_是_没有匹配的产品
					Tools.dataCount(UIRzInfoActivity.this, "auth_success", "ic_auth_suc", "芯片卡认证成功次数");
					// IC success shows the dialog instead of a new screen and returns before
					// finish(), so this activity stays open until the dialog is confirmed.
					initDialog(model);
					return;

				case "CT_NO":			// 磁条卡_否
				case "IC_NO":			// 芯片卡_否
				// Any code not listed falls through to the plain failure page with no tip.
				default:
					intent.setClass(UIRzInfoActivity.this,
							UIRzCreditFail.class);
					startActivity(intent);
					break;
				}
			} else {
				// A non-"00" response passes the server message to the failure page as its tip.
				intent.setClass(UIRzInfoActivity.this,
						UIRzCreditFail.class);
				intent.putExtra("tip", model.getMsg());
				startActivity(intent);
			}
			// Reached by every branch except the IC-success and missing-code returns.
			finish();
		};
		@Override
		public void onError(Throwable e) {
			super.onError(e);
			isSending = false;
			Tools.showNotify(getApplicationContext(), e.getMessage());
		}
	};
	
	/**
	 * 验证码发送结果
	 */
	private SimpleObserver<Map<String, String>> mSendObserver = new SimpleObserver<Map<String, String>>() {
		public void onParse(Map<String, String> model) {
			isSending = false;
			Tools.closeDialog();
			// returnKey "TRUE" means the code was sent; any other value, or no value, shows the
			// failure tip.
			if ("TRUE".equals(model.get("returnKey"))) {
				Tools.showToastLong(UIRzInfoActivity.this,
						getString(R.string.fu_veri_code_succ_tip));
			} else {
				Tools.showToastLong(UIRzInfoActivity.this,
						getString(R.string.fu_veri_code_fail_tip));
			}
		};
		
		public void onError(Throwable e) {
			super.onError(e);
			isSending = false;
			Tools.showNotify(getApplicationContext(), e.getMessage());
		};
	};
	
	/**
	 * A single model instance is used for every request on this screen.
	 */
	private CustomerAppModel mCaModel = CustomerAppModel.getInstance();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Tools.closeDialog();
		// Pending countdown messages are removed before handler is nulled, so none of them runs
		// after destroy.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	/**
	 * Checks in order that the phone is not empty, that it passes Tools.isMobileNo, and that the
	 * code is not empty; the first failed check shows a toast and stops, and confirmInfo runs only
	 * when all three pass.
	 */
	private void checkInfo() {
		phoneno = phone_num.getText().toString();
		if (TextUtils.isEmpty(phoneno)) {
			Tools.showToastLong(this, "手机号不能为空");
		} else {
			if (!Tools.isMobileNo(phoneno)) {
				Tools.showToastLong(this,
						getString(R.string.fu_new_phone_err_tips));
			} else {
					validno = yanzheng_num.getText().toString();
					if (TextUtils.isEmpty(validno)) {
						Tools.showToastLong(this, "验证码不能为空");
					} else {
						confirmInfo();
					}
			}
		}
	}

	// 获取用户信息
	private void getDataInfo() {
		// The progress dialog is shown even when the guard skips the request; it then closes only
		// when the running request finishes.
		Tools.showDialog(this);
		if (!isSending) {
			isSending = !isSending;
			Map<String, String> reqBody = new HashMap<String, String>();
			reqBody.put("cardNo", AppContext.debitCardNoField2);
			mCaModel.getCustomerInfo(reqBody, mInfoObserver);
		}
	}

	/**
	 * Disables the button and starts the countdown before sending, so the countdown runs whatever
	 * the send result is; with an invalid number nothing is sent and the countdown does not start.
	 */
	private void sendAuthCode() {
		phoneno = phone_num.getText().toString();
		if (!Tools.isMobileNo(phoneno)) {
			Tools.showToastLong(this, getString(R.string.fu_new_phone_err_tips));
		} else {
			remind_content.setVisibility(View.VISIBLE);
			re_veri_code.setClickable(false);
			handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
			mCaModel.sendValidNum(phoneno, mSendObserver);
		}
	}

	private void confirmInfo() {
		// Re-reads both fields so the submit uses the current text.
		phoneno = phone_num.getText().toString();
		validno = yanzheng_num.getText().toString();
		if (!isSending) {
			isSending = !isSending;
			Tools.showDialog(this);
			// With no customer info loaded, nothing is sent: the guard is cleared and the dialog closed.
			if (mInfoBean != null) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("code", validno);
				map.put("customerName", mInfoBean.customerName);
				map.put("identityCard", mInfoBean.identityCard);
				// The bankName key carries the bank code, not the looked-up name.
				map.put("bankName", mInfoBean.bankCode);
				map.put("cardNo", AppContext.debitCardNoField2);
				map.put("phone", phoneno);
				map.put("tag", cardTag);
				map.put("customerNo", AppContext.getCustomerNo());
				map.put("currentPosType", "SMALL");
				mCaModel.validCreditCard(map, mValidateObserver);
			} else {
				isSending = false;
				Tools.closeDialog();
				Tools.showNotify("用户信息为空");
			}
		}
	}

	/**
	 * 校验手机运营商
	 */
	protected void checkPhone() {
		phoneno = phone_num.getText().toString();
		// The dialog is shown before the guard, so a check skipped while another request is
		// running leaves it to that request's observer to close.
		Tools.showDialog(this);
		if (!isSending) {
			isSending = !isSending;
			Map<String, String> reqBody = new HashMap<String, String>();
			// The request sends the trimmed text, while phoneno keeps it untrimmed.
			reqBody.put("phone", phone_num.getText().toString().trim());
			mCaModel.validVirtualOperator(reqBody, mOperateObserver);
		}
	}

}
