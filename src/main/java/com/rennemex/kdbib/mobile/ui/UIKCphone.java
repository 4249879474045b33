/*
 * Collects a phone number, checks its format, and posts it with the customer number to the
 * vas/openvasforapp endpoint on a background thread. The worker reports to handler with one of
 * three codes: OPEN_SUCCESS with the parsed bean, A.HANDLE_ERR with a WSError, or OPEN_FAIL for
 * any other exception. handler closes the progress dialog and clears isSending. On result code "0"
 * it opens UIKcSuccessOrFail with state "open_kc" and finishes this screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 预留手机号页面
 */
@Deprecated
public class UIKCphone extends BasicActivity implements  OnClickListener{

	private EditText cellPhone;

	/**
	 * Handler message codes; A.HANDLE_ERR carries a WSError.
	 */
	private static final int OPEN_SUCCESS = 0x6320;
	private static final int OPEN_FAIL = 0x6321;

	/**
	 * Prevents a second request thread; it is set before the thread starts and cleared only in
	 * handler.
	 */
	private boolean isSending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_phone);
		initViews();
	}


	private void initViews(){
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_xy_cell_btn).setOnClickListener(this);
		cellPhone = (EditText) findViewById(R.id.kc_xy_cellphones);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;

		case R.id.kc_xy_cell_btn:
			// Empty input and a bad format show different toasts; only a number that passes
			// isMobileNO reaches openKC.
			if (!TextUtils.isEmpty(cellPhone.getText().toString())) {
                if (isMobileNO(cellPhone.getText().toString())) {
                    openKC();
                } else {
                    Tools.showToast(UIKCphone.this,
                            getString(R.string.kjsk_check_cellphone_type));
                }
			}else {
				Tools.showToast(UIKCphone.this, getString(R.string.kjsk_check_cellphone));
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Requires exactly 11 characters starting with 1, whose second character is from the bracket
	 * class. For example "13800000000" passes and "12800000000" fails.
	 */
	public static boolean isMobileNO(String mobiles) {
		Pattern p = Pattern.compile("^[1][3,4,5,8][0-9]{9}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private void openKC(){
		
		// With no network it returns before the dialog is shown or any thread is started.
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(UIKCphone.this, getString(R.string.network_not_connected));
			return;
		}
		Tools.showDialog(this);
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					try {
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("customerNo", AppContext.getCustomerNo());
						paramMap.put("phone", cellPhone.getText().toString());
						String result = Caller.doPost1(paramMap, AppContext.getLtLoginKey(), 
								A.LEFU_CUSTOMERAPP + "vas/openvasforapp");
						ResponseKcBean bean = LefuTMsgParser.parseResponseKcBean(result);
						UIHelper.sendMsgToHandler(handler, OPEN_SUCCESS, bean);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,e);	
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, OPEN_FAIL);
					}
				};
			}.start();
		}

	}


	/**
	 * Created without a Looper argument, so it uses the creating thread's looper, the main thread
	 * here, which lets handleMessage update views and show toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case OPEN_SUCCESS:
				ResponseKcBean obj = (ResponseKcBean) msg.obj;
				// Code "1" shows the server's message; any other code only closes the dialog.
				if ("0".equals(obj.resultCode)) {
					Intent intJsp1 = new Intent(UIKCphone.this, UIKcSuccessOrFail.class);
					intJsp1.putExtra("state", "open_kc");
					startActivity(intJsp1);
					finish();
				}else if ("1".equals(obj.resultCode)) {
					Tools.showToast(UIKCphone.this,""+obj.resultMsg);
				}
				break;
			case OPEN_FAIL:
				// The "E0" suffix marks failures other than WSError.
				Tools.showToast(UIKCphone.this,getString(R.string.hqb_at_open_fail)+"E0");
				break;
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				if (err != null) {
					// Code KC_TY_FAILED goes to the common error handler; other errors fall back to
					// the message when no common text is shown.
					if (err.getErrCode() == A.KC_TY_FAILED) {
						// KC_TY_FAILED goes to the shared error handler. Other errors show the
						// WSError message only when showCommonErr returns false.
						UIHelper.commErrProcess(UIKCphone.this, err);
					} else if (!(Tools.showCommonErr(UIKCphone.this, err))) {
						Tools.showToast(UIKCphone.this, err.getMessage());
					}
				}
				break;
			default:
				break;
			}
		}
	};

}
