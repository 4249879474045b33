/*
 * Shows the merchant's bound credit cards and lets the user add, delete, view the repayment
 * history of, or start repaying a card. onResume posts to "cardbind/list", and a successful reply
 * is rendered by initView and cached to a file. Each card row carries a "cardNo,bankName" tag.
 * onClick copies that tag into AppContext.creditCardNoField48 and AppContext.bankName, which
 * CCRHistory and the delete and repay paths read afterwards. Repaying posts the card to
 * "bankcard/bankCardInfo" and opens CCPBInputAmount on a "Y" or "YB" result. Deleting asks for
 * confirmation, posts to "cardbind/delete", then reloads the list.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.CreditCardBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseCardInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.BaseResponseBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CardInfo;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.QureyCreditCard;

import java.util.List;

import okhttp3.Call;

public class CCPBMain extends Activity implements View.OnClickListener {

	private RelativeLayout addCard;
	/**
	 * Handler message code that reloads the card list after closing the progress dialog.
	 */
	protected static final int DELETE_CARD = 2;

	private ImageView backBtn;
	private RelativeLayout delCard;
	private RelativeLayout payBackNow;
	private RelativeLayout payBackHistory;

	private List<CreditCardBean> creditCardBeanList;

	private static final int GET_CARD = 0;
	/**
	 * Static, so it is built once at class initialisation from whatever operator code AppContext
	 * holds at that moment. sendQuerycard writes the card list to this file after each successful
	 * query.
	 */
	private static final String FILENAME = AppContext.getOperatorCode() + "bindcc";

	/**
	 * Every message first closes the progress dialog. GET_CARD does nothing more, and DELETE_CARD
	 * re-queries the card list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {
			case GET_CARD:
				break;
			case DELETE_CARD:
				sendQuerycard();
				break;
			}
		}
	};
	/**
	 * The last card list returned by the server, replaced on each successful query.
	 */
	List<QureyCreditCard.CreditCard> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ccpb_consume_layout2);
		TextView headerTitle = (TextView) findViewById(R.id.main_head_title);
		headerTitle.setText(getString(R.string.tool_xykhk_title));
		addCard = (RelativeLayout) findViewById(R.id.addcard_rl);

		// This looks the row up in the activity layout. initView later reassigns the field to each
		// card's row, so after rendering it refers to the last card's row.
		payBackNow = (RelativeLayout) findViewById(R.id.ccp_record_rl);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		backBtn = (ImageView) findViewById(R.id.main_head_back);
		backBtn.setOnClickListener(this);

		addCard.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		// The list is re-queried on each resume, so cards added in CCPBAddOneCard or deleted
		// elsewhere show up on return. On N38 devices the check dialog is enabled here and
		// disabled again in onPause.
		sendQuerycard();
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(true, this);
		}
		super.onResume();
	}

	/**
	 * Clears the container and inflates one me_ccpoperate row per card, showing the masked card
	 * number. Each row's history, delete and repay views get the same tag and this activity as
	 * listener. An empty list leaves the container empty, and the caller must pass a non-null
	 * list.
	 */
	private void initView(List<QureyCreditCard.CreditCard> data) {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout addViewLayout = (LinearLayout) findViewById(R.id.ccpoperate_ll);
		addViewLayout.removeAllViews();
		for (QureyCreditCard.CreditCard bean : data) {
			LinearLayout lLayout = (LinearLayout) layoutInflater.inflate(R.layout.me_ccpoperate, null);
			payBackHistory = (RelativeLayout) lLayout.findViewById(R.id.ccphistory_rl);
			delCard = (RelativeLayout) lLayout.findViewById(R.id.deletecard_rl);
			payBackNow = (RelativeLayout) lLayout.findViewById(R.id.ccp_record_rl);
			((TextView)lLayout.findViewById(R.id.bank_name)).setText(bean.bankName);
			((TextView)lLayout.findViewById(R.id.ccp_no_tv)).setText(MeTools.hideCardNo(bean.cardNo));

			// tag holds "cardNo,bankName", read back in onClick
			payBackHistory.setTag(bean.cardNo+","+bean.bankName);
			delCard.setTag(bean.cardNo+","+bean.bankName);
			payBackNow.setTag(bean.cardNo+","+bean.bankName);

			payBackHistory.setOnClickListener(this);
			delCard.setOnClickListener(this);
			payBackNow.setOnClickListener(this);
			addViewLayout.addView(lLayout);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity and is still passed on to super.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		// Only per-card rows carry tags, so the header back button and the add-card row leave the
		// shared fields untouched. The limit of -1 keeps trailing empty parts: "123,ABC" gives
		// ["123","ABC"] and "123," gives ["123",""]. Either way index 1 exists.
		if (v.getTag() != null) {
			String[] splitString = ((String) v.getTag()).split(",", -1);
			AppContext.creditCardNoField48 = splitString[0];
			AppContext.bankName = splitString[1];
		}
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.addcard_rl: {
			Intent intent = new Intent(this, CCPBAddOneCard.class);
			startActivity(intent);
		}
			break;
		case R.id.ccp_record_rl:
				nowPayBack();
			break;
		// CCRHistory reads the card number and bank name that were just copied into AppContext.
		case R.id.ccphistory_rl:
			Intent intent1 = new Intent(CCPBMain.this, CCRHistory.class);
			startActivity(intent1);
			break;
		case R.id.deletecard_rl:
			// The OK button reads AppContext.creditCardNoField48 when it is pressed, not when the
			// dialog is built. Cancel only closes the dialog.
			new AlertDialog.Builder(this)
					.setTitle(R.string.sure_delete)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							DeleCreditCardData(AppContext.creditCardNoField48);
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					}).create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks connectivity before sending a card-info request with business type "0". Without a
	 * network connection it only shows a toast.
	 */
	private void nowPayBack() {
		if (MeTools.isNetAvail(this)) {
			 completeInfoOfBank("0", AppContext.creditCardNoField48);

		} else {
			MeTools.showToast(this, getString(R.string.network_not_connected));
		}
	}

	/**
	 * Posts businessType and bankCardNo. The response decides whether the amount-entry screen
	 * opens or the selection is cleared with a toast. If either argument is empty, no request is
	 * sent: the dialog is closed and a failure toast is shown.
	 */
	public void completeInfoOfBank(final String type, final String account) {

		if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(account)) {
			String mpReqUrl = AppConfig2.LEFU_MES + "bankcard/bankCardInfo";
			com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils.post().url(mpReqUrl).addParams("businessType", type)
					.addParams("bankCardNo", account).build().execute(new GenericsCallback<CardInfo>(new JsonGenericsSerializator()) {
				@Override
				public void onError(Call call, Exception e, int id) {
					MeTools.closeDialog();
					// Both error branches clear the shared card and bank fields, so no card stays
					// selected. They differ only in the toast: the timeout message, or
					// get_card_error with "E1".
					if (e instanceof TimeOutException) {
						AppContext.creditCardNoField48 = "";
						AppContext.bankName = "";
						MeTools.toastNetTimeOut(CCPBMain.this);
					} else {
						AppContext.creditCardNoField48 = "";
						AppContext.bankName = "";
						MeTools.showToast(CCPBMain.this, getString(R.string.get_card_error) + "E1");
					}
					System.out.println(e.toString());

				}

				@Override
				public void onResponse(CardInfo response, int id) {
					MeTools.closeDialog();
					String returnMsg = "";
					// An empty errCode and errMsg means the request itself succeeded, and the
					// success flag then decides the outcome. If either is set, the else branch at
					// the bottom runs.
					if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
						if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
							ResponseCardInfoBean responseCardInfoBean = new ResponseCardInfoBean();
							// busData is "result|bankNo|bankName"
							String[] info = (response.busData == null ? "" : response.busData).split("\\|");
							// Example: "Y|001|Bank" gives result "Y", bankNo "001" and bankName
							// "Bank". "D" alone gives result "D" with empty bankNo and bankName. A
							// null busData becomes "", which splits to [""], so the result is ""
							// and the final else branch runs.
							responseCardInfoBean.result = info[0];
							responseCardInfoBean.bankNo = info.length > 1 ? info[1] : "";
							responseCardInfoBean.bankName = info.length > 2 ? info[2] : "";
							// "Y" and "YB" both open CCPBInputAmount and differ only in
							// isBigBankCCPB. The server's bank name replaces the one taken from
							// the row tag.
							if ("Y".equals(responseCardInfoBean.result)) {
								AppContext.isBigBankCCPB = false;
								AppContext.bankName = responseCardInfoBean.bankName;
								startActivity(new Intent(CCPBMain.this, CCPBInputAmount.class));

							} else if ("YB".equals(responseCardInfoBean.result)) {
								AppContext.isBigBankCCPB = true;
								AppContext.bankName = responseCardInfoBean.bankName;
								startActivity(new Intent(CCPBMain.this, CCPBInputAmount.class));

							} else if ("D".equals(responseCardInfoBean.result)) {
								AppContext.creditCardNoField48 = "";
								AppContext.bankName = "";
								MeTools.showToast(CCPBMain.this, getString(R.string.please_swip_creditcard));

							} else {
								AppContext.creditCardNoField48 = "";
								AppContext.bankName = "";
								MeTools.showToast(CCPBMain.this, getString(R.string.not_support_bank));
							}
						} else {
							// A success flag other than "true" clears the selection and shows the
							// server's reason, or empty text if there is none.
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							if (!TextUtils.isEmpty(response.reason)){
								returnMsg = response.reason;
							}else{
								returnMsg="";
							}
							MeTools.showToast(CCPBMain.this, returnMsg);

						}
					} else {
						// This branch shows errMsg, or a fixed fallback text, as a long toast, and
						// leaves the shared card fields as they were.
						if (!TextUtils.isEmpty(response.errMsg)){
							returnMsg = response.errMsg;
						}else{
							returnMsg="系统异常!";
						}
						Toast.makeText(CCPBMain.this, returnMsg, Toast.LENGTH_LONG).show();
					}
				}

			});

		} else {
			MeTools.closeDialog();
			MeTools.showToast(this, "获取数据失败");
		}
	}

	/**
	 * Sends nothing unless the customer number, card number and terminal code are all non-empty.
	 * The request carries the terminal code as posCati and the card as pan. After a successful
	 * delete the list is re-queried from the server rather than edited locally.
	 */
	protected void DeleCreditCardData(String cardNo) {
		if (!TextUtils.isEmpty(AppContext.getCustomerNo()) && !TextUtils.isEmpty(cardNo) && !TextUtils.isEmpty(AppContext.getTerminalCode())) {
			try {
				String mpReqUrl = AppConfig2.LEFU_MES + "cardbind/delete";
				com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils.post().url(mpReqUrl).addParams("posCati", AppContext.getTerminalCode())
						.addParams("customerNo",AppContext.getCustomerNo())
						.addParams("pan",cardNo)
						.build().execute(new com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {

					@Override
					public void onError(Call call, Exception e, int id) {
						if (!TextUtils.isEmpty(e.toString())) {
							MeTools.showToast(CCPBMain.this, e.toString());
						}
						AppConfig2.logErrorWithThrowable("StateInfo,failed:", e);
					}

					@Override
					public void onResponse(BaseResponseBean response, int id) {
						AppConfig2.logInfo("删除信用卡记录--" + response);
						String returnMsg = "";
						if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
							if (response.success.trim().equals("true")) {
								sendQuerycard();
							} else {
								if (!TextUtils.isEmpty(response.reason)) {
									MeTools.showToast(CCPBMain.this, response.reason);
								} else {
									MeTools.showToast(CCPBMain.this, "删除失败");
								}
								AppConfig2.logError("StateInfo,failed:");
							}
						}else {
							if (!TextUtils.isEmpty(response.errMsg)){
								returnMsg = response.errMsg;
							}else{
								returnMsg="系统异常!";
							}
							Toast.makeText(CCPBMain.this, returnMsg, Toast.LENGTH_LONG).show();
						}
					}
				});
			} catch (Exception e) {
				// Catches exceptions thrown while building or dispatching the request. They are
				// only logged, and no toast is shown.
				AppConfig2.logError("delete--error-" + e);
			}
		} else {
			MeTools.showToast(this, "获取数据失败");
		}
	}

	/**
	 * Needs a non-empty customer number and terminal code. On success it stores the list in data,
	 * rebuilds the rows through initView, and then writes the list to the FILENAME cache.
	 */
	private void sendQuerycard() {

		if (!TextUtils.isEmpty(AppContext.getCustomerNo()) && !TextUtils.isEmpty(AppContext.getTerminalCode())) {
			try {
				String mpReqUrl = AppConfig2.LEFU_MES + "cardbind/list";
				com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils.post().url(mpReqUrl).addParams("posCati", AppContext.getTerminalCode())
						.addParams("customerNo",AppContext.getCustomerNo()).build()
						.execute(new com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback<QureyCreditCard>(new JsonGenericsSerializator()) {

					@Override
					public void onError(Call call, Exception e, int id) {
						if (!TextUtils.isEmpty(e.toString())) {
							MeTools.showToast(CCPBMain.this, e.toString());
						}
						AppConfig2.logErrorWithThrowable("获取绑定信用卡,failed:", e);
					}

					@Override
					public void onResponse(QureyCreditCard response, int id) {
						// Logs the size of response.data, or 0 when the response carries no data
						// list.
						AppConfig2.logInfo("获取绑定信用卡--" + (response.data == null ? 0 : response.data.size()));
						String returnMsg = "";
						if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
							if (response.success.trim().equals("true")) {
								data = response.data;
								initView(data);
								MeTools.writeFile(CCPBMain.this, FILENAME, data);
							} else {
								if (!TextUtils.isEmpty(response.reason)) {
									MeTools.showToast(CCPBMain.this, response.reason);
								} else {
									MeTools.showToast(CCPBMain.this, "获取数据失败");
								}
								AppConfig2.logError("StateInfo,failed:");
							}
						}else {
							if (!TextUtils.isEmpty(response.errMsg)){
								returnMsg = response.errMsg;
							}else{
								returnMsg="系统异常!";
							}
							Toast.makeText(CCPBMain.this, returnMsg, Toast.LENGTH_LONG).show();
						}
					}
				});
			} catch (Exception e) {
				AppConfig2.logError("list--error-" + e);
			}
		} else {
			MeTools.showToast(this, "获取数据失败");
		}
	}

	@Override
	protected void onPause() {
		// Closes any open progress dialog so it does not outlive the visible screen.
		MeTools.closeDialog();
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(false, this);
		}
		super.onPause();
	}

}
