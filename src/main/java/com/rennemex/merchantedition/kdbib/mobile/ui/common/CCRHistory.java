/*
 * Shows the repayment history of the card selected in CCPBMain, whose number onResume reads from
 * AppContext.creditCardNoField48. The history comes from a per-card cache file or from
 * BusinessRPHistoryImpl on a worker thread. Either source hands the list to the main-thread
 * handler with GET_HISTORY, which binds the adapter and rewrites the cache.
 * AppContext.needUpdatePayBackHistory and AppContext.whichCardNo decide whether the server must be
 * asked. The repay button runs a card-info check on a worker thread and opens CCPBInputAmount on
 * success.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.RepayHistoryAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RepayHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestCardInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestRpHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseCardInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseRpHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessCardInfoImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessRPHistoryImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.util.List;

public class CCRHistory extends Activity {
	
	private ListView ccpRecordLv;
	private ImageView backBtn;
	protected static final int GET_HISTORY = 0;
	/**
	 * Prefix only. The card number is appended for each card, so card "123" uses FILENAME + "123".
	 */
	protected static final String FILENAME = AppContext.getOperatorCode() + "ccpbhistory";
	
	
	private RepayHistoryAdapter repayHistoryAdapter;
	/**
	 * Set on the worker thread or in onResume and read by the handler on the main thread. Its
	 * value is replaced only when a load succeeds.
	 */
	private List<RepayHistoryBean> repayHistoryBeanList;
	private TextView headerTitle;
	private Button repayBt;
	/**
	 * Captured from AppContext.creditCardNoField48 on each resume and used for the request, the
	 * cache name and the adapter.
	 */
	private String creditNo;
	
	/**
	 * Created on the main thread during construction, so handleMessage runs there and may touch
	 * views. The update flag is cleared only when the shown card is AppContext.whichCardNo, which
	 * consumes the pending refresh for that card. The cache is rewritten even when the list came
	 * from it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {
			case GET_HISTORY:
			
				if (AppContext.whichCardNo.equals(creditNo)) {
					AppContext.needUpdatePayBackHistory = false;
				}
				
				repayHistoryAdapter = new RepayHistoryAdapter(CCRHistory.this,repayHistoryBeanList,creditNo);
				ccpRecordLv.setAdapter(repayHistoryAdapter);
			
				// cache the history per card number
				MeTools.writeFile(CCRHistory.this, FILENAME + creditNo, repayHistoryBeanList);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ccp_record_layout);
		headerTitle = (TextView) this.findViewById(R.id.main_head_title);
		repayBt = (Button) this.findViewById(R.id.repay_bt);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		backBtn = (ImageView) this.findViewById(R.id.main_head_back);
		((TextView) this.findViewById(R.id.bankname_tv)).setText(AppContext.bankName);
		headerTitle.setText(getString(R.string.repay_record));
		repayBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nowPayBack();
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				return;
			}
		});
		ccpRecordLv = (ListView) findViewById(R.id.ccp_record_lv);

	}
	
	/**
	 * Shows a dialog, then calls BusinessCardInfoImpl.send synchronously on a new thread, with the
	 * selected card and 0 passed to setData. The finally block closes the dialog whatever the
	 * outcome.
	 */
	private void nowPayBack() {
		if (MeTools.isNetAvail(this)) {
			MeTools.showDialog(this);
			new Thread() {
				@Override
				public void run() {
					RequestCardInfoBean requestCardInfoBean = new RequestCardInfoBean();
					requestCardInfoBean.field5 = AppContext.getDevUniqueID();
					requestCardInfoBean.loginKey = AppContext.getLoginKey();
					requestCardInfoBean.macKey = AppContext.getMacKey();
					requestCardInfoBean.operatorCode = AppContext.getOperatorCode();
					requestCardInfoBean.setData(AppContext.creditCardNoField48, 0);

					BusinessCardInfoImpl businessCardInfoImpl = new BusinessCardInfoImpl();
					try {
						ResponseCardInfoBean responseCardInfoBean = businessCardInfoImpl.send(requestCardInfoBean);
						AppConfig2.logInfo(responseCardInfoBean.toString());
						// Only responseCode "00" looks at the result. It branches on "Y", "YB" and
						// "D" the same way as CCPBMain. Codes "30", "31" and any other code each
						// clear the selection and show their own message.
						if ("00".equals(responseCardInfoBean.responseCode)) {
							if ("Y".equals(responseCardInfoBean.result)) {
								AppContext.isBigBankCCPB = false;
								AppContext.bankName = responseCardInfoBean.bankName;
								startActivity(new Intent(CCRHistory.this, CCPBInputAmount.class));
							} else if ("YB".equals(responseCardInfoBean.result)) {
								AppContext.isBigBankCCPB = true;
								AppContext.bankName = responseCardInfoBean.bankName;
								startActivity(new Intent(CCRHistory.this, CCPBInputAmount.class));
							} else if ("D".equals(responseCardInfoBean.result)) {
								AppContext.creditCardNoField48 = "";
								AppContext.bankName = "";
								MeTools.showToast(CCRHistory.this, getString(R.string.please_swip_creditcard));
							} else {
								AppContext.creditCardNoField48 = "";
								AppContext.bankName = "";
								MeTools.showToast(CCRHistory.this, getString(R.string.not_support_bank));
							}
						} else if ("30".equals(responseCardInfoBean.responseCode)) {
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							MeTools.showToast(CCRHistory.this, getString(R.string.regist_bank_card_rules));
						} else if ("31".equals(responseCardInfoBean.responseCode)) {
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							MeTools.showToast(CCRHistory.this, getString(R.string.error_final_server));
						} else {
							AppContext.creditCardNoField48 = "";
							AppContext.bankName = "";
							MeTools.showToast(CCRHistory.this, getString(R.string.get_card_error));
						}
					} catch (TimeOutException e) {
						AppContext.creditCardNoField48 = "";
						AppContext.bankName = "";
						MeTools.toastNetTimeOut(CCRHistory.this);
					} catch (Exception e) {
						AppContext.creditCardNoField48 = "";
						AppContext.bankName = "";
						MeTools.showToast(CCRHistory.this, getString(R.string.get_card_error) + "E1");
					} finally {
						MeTools.closeDialog();
					}
				}
			}.start();

		} else {
			MeTools.showToast(this, getString(R.string.network_not_connected));
		}
	}

	/**
	 * Sends the terminal code and card number. On "00" it stores the list and posts GET_HISTORY.
	 * Other codes show a toast, and exceptions are only printed, leaving the current list
	 * unchanged. The dialog is closed in finally.
	 */
	protected void sendQueryRPHistoryData(final String cardno) {
		if (MeTools.isNetAvail(this)) {
			MeTools.showDialog(this);
			new Thread() {
				@Override
				public void run() {
					AppConfig2.logInfo("cardno" + cardno);
					RequestRpHistoryBean request = new RequestRpHistoryBean();
					request.field5 = AppContext.getDevUniqueID();
					request.loginKey = AppContext.getLoginKey();
					request.macKey = AppContext.getMacKey();
					request.operatorCode = AppContext.getOperatorCode();
					request.setData(AppContext.getTerminalCode(), cardno);

					BusinessRPHistoryImpl businessRPHistoryImpl = new BusinessRPHistoryImpl();
					try {
						ResponseRpHistoryBean response = businessRPHistoryImpl.send(request);
						AppConfig2.logInfo(request.toString());
						if ("00".equals(response.responseCode)) {
							repayHistoryBeanList = response.repayHistoryBeanList;
							handler.sendEmptyMessage(GET_HISTORY);
						} else {
							MeTools.showToast(CCRHistory.this, getString(R.string.get_repayhistory_failed));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						MeTools.closeDialog();
					}
				}
			}.start();

		} else {
			MeTools.showToast(this, getString(R.string.network_not_connected));
		}

	}

	@Override
	protected void onResume() {
		
		// Fetches from the server when the update flag is set and this card is whichCardNo.
		// Otherwise it tries the cache first and asks the server only if nothing is cached.
		// Example: flag set, whichCardNo "A" and creditNo "B" means card B's cache is read.
		creditNo = AppContext.creditCardNoField48;
		AppConfig2.logInfo("=="+AppContext.whichCardNo.equals(creditNo));
		if (AppContext.needUpdatePayBackHistory) {
				if (AppContext.whichCardNo.equals(creditNo)) {
					sendQueryRPHistoryData(creditNo);
				} else {
					repayHistoryBeanList = (List<RepayHistoryBean>) MeTools.readFile(this, FILENAME + creditNo);
					if (repayHistoryBeanList != null) {
						AppConfig2.logInfo("update payback history size:" + repayHistoryBeanList.size());
						handler.sendEmptyMessage(GET_HISTORY);
					}
					else {
						sendQueryRPHistoryData(creditNo);
					}
				}
		} else {
			
			repayHistoryBeanList = (List<RepayHistoryBean>) MeTools.readFile(this, FILENAME + creditNo);
			if (repayHistoryBeanList != null) {
				AppConfig2.logInfo("update payback history size:" + repayHistoryBeanList.size());
				handler.sendEmptyMessage(GET_HISTORY);
			}
			else {
				sendQueryRPHistoryData(creditNo);
			}
		}
		
		super.onResume();
	}
	@Override
	protected void onPause() {
		// Closes any open progress dialog so it does not outlive the visible screen.
		MeTools.closeDialog();
		super.onPause();
	}
}
