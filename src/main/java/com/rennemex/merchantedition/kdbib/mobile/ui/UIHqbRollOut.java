/*
 * Quick cash-out form. initViews reads the "totalAmount" and "accountTime" extras, shows the
 * total, and attaches AmountTextWatcher so the amount field keeps at most two decimals. The button
 * runs checSend, which validates the amount against the total and posts the sell request on a
 * worker thread. The main-thread handler gets either an error or the parsed result as message 841.
 * It opens the success or failure page and finishes this form, forwarding accountTime or the
 * server reason.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.parentActivity.ParentActivity;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollOutResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 零钱宝 --快速取现
 */
public class UIHqbRollOut extends ParentActivity<ParentActivity> implements OnClickListener{
	private EditText rollOutAmount;
	/**
	 * Total available, taken from the intent. checSend parses it with Double.parseDouble as the
	 * upper bound, so it must be a numeric string.
	 */
	private String sums="";
	/**
	 * Last text in the field that matched the watcher pattern. Invalid edits are rolled back to
	 * this value, and it starts empty.
	 */
	private String amount="";
	private boolean isSending=false;
	private String failreason;
	/**
	 * Passed through unchanged to the success page.
	 */
	private String accountTime;
	private WebView webView;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so the progress dialog and the sending flag are released on
			// both success and error.
			isSending=false;
			MeTools.closeDialog();
			switch (msg.what) {
			case MeA.HANDLE_ERR:// 错误
				WSError err = (WSError) msg.obj;
				// Error code 840 goes to UIHelper.commErrProcess, and 1113 goes to the inherited
				// parseStade. Any other code tries the common error display and then falls back to
				// a toast.
				if(err.getErrCode() == 840){
					UIHelper.commErrProcess(UIHqbRollOut.this, err);
				}else if(err.getErrCode()== 1113){
					parseStade(UIHqbRollOut.this);
				}
				else{
					if(!MeTools.showCommonErr(UIHqbRollOut.this, err))
						MeTools.showToast(UIHqbRollOut.this, err.getMessage());
				}
				break;
			case 841:
				HqbRollOutResult hqbRollOutResult =  (HqbRollOutResult) msg.obj;
				// "SUCCESS" opens the success page with accountTime, and "ERROR" opens the failure
				// page with the server reason. Any other result opens the failure page with no
				// reason extra. Every branch finishes this form.
				if ("SUCCESS".equals(hqbRollOutResult.result)) {
					Intent intent = new Intent(UIHqbRollOut.this, UIHqbRollOutSuccess.class);
					intent.putExtra("accountTime", accountTime);
					startActivity(intent);
					finish();
				}else if ("ERROR".equals(hqbRollOutResult.result)) {
					failreason = hqbRollOutResult.reason;
					Intent intent = new Intent(UIHqbRollOut.this, UIHqbRollOutFail.class);
					intent.putExtra("reason", failreason);
					startActivity(intent);
					finish();
				}else {
					Intent intent = new Intent(UIHqbRollOut.this, UIHqbRollOutFail.class);
					startActivity(intent);
					finish();
				}
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_rollout);
		initViews();
	}

	public void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_text_rollout);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
		sums =getIntent().getStringExtra("totalAmount");
		accountTime= getIntent().getStringExtra("accountTime");
		// Example: totalAmount "100.00" shows as "100.00" followed by the currency string.
		String str   = sums+getString(R.string.rmb);
		((TextView) findViewById(R.id.hqb_rollout_sum_01)).setText(str);
		rollOutAmount = (EditText) findViewById(R.id.hqb_rollout_amount);
		rollOutAmount.addTextChangedListener(new AmountTextWatcher(rollOutAmount));
		findViewById(R.id.hqb_rollout_btn).setOnClickListener(this);
		webView =(WebView) findViewById(R.id.hqb_rollout_web);
		webView.loadUrl("https://v.payapp.example/customerapp/assets/lixibao_sell_state.html");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.hqb_rollout_btn:
			checSend();
			break;
		}
	}

	private void checSend() {
		// Checks run in this order: empty, zero, above total, network. Example: a total of "50.00"
		// and an input of "60" parse to 60.0 > 50.0, so text2 is shown and nothing is sent.
		if (TextUtils.isEmpty(rollOutAmount.getText().toString())) {
			MeTools.showToast(this, getString(R.string.hqb_text_hintin_tips));
			return;
		}
		double parseDouble = Double.parseDouble(rollOutAmount.getText().toString());
		
		// Exact comparison. "0", "0.", "0.0" and "0.00" all parse to 0.0 and are rejected here.
		if(0.0 == parseDouble){
			MeTools.showToast(this, getString(R.string.hqb_money_text1));
			return;
		}
		
		if(parseDouble>Double.valueOf(Double.parseDouble(sums))){
			MeTools.showToast(this, getString(R.string.hqb_money_text2));
			return;
		}
		
		if(!MeTools.isNetAvail(this)){
			MeTools.showToast(this, getString(R.string.no_net_conn));
			return;
		}
		
		// Set once validation passes and before the sending guard, so a repeated tap also sets it.
		AppContext.isNeedLoad=true; 
		
		if(isSending){
			return;
		}
		// The flag is raised before the thread starts, so a second tap returns at the guard until
		// the handler clears it.
		isSending=true;
		MeTools.showDialog(UIHqbRollOut.this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("customerNo", AppContext.getCustomerNo());
					param.put("productCode", AppConfig.productCode);
					// The amount is read again from the field when the thread runs, trimmed.
					param.put("sellAmount", rollOutAmount.getText().toString().trim());
					String rawData =  Caller.doPost1(param, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP+"fund/tosell");
					HqbRollOutResult hqbRollOutResult = LefuTMsgParser.parseHQBRollOutData(rawData);
					UIHelper.sendMsgToHandler(handler,841,hqbRollOutResult);
				}catch(WSError err){
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
				}catch(Exception e){
					MeA.e("final err," , e);
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
				}
			}
		}.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	  * @Title: AmountTextWatcher 
	  * @Description:金额输入框监听类   限制用户只能输入0.1  ---xxxx.00
	 */
		private class AmountTextWatcher implements TextWatcher{
			/**
			 * One or more digits, then optionally a lone dot or a dot with one or two digits.
			 * "12", "12.", "12.5" and "12.50" match. ".5", "1.234" and "1..2" do not.
			 */
			private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
			private EditText et;
			private Pattern pat = Pattern.compile(regEx);
			
			public AmountTextWatcher(EditText et){
				this.et = et;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// An empty field is allowed and does not overwrite amount, so amount keeps the
				// last non-empty valid text.
				if(TextUtils.isEmpty(s))
					return;
				Matcher matcher = pat.matcher(s.toString());
				// Example: amount is "12.50" and the user types "7". "12.507" fails, so the field
				// is reset to "12.50" with the cursor at its end.
				if(!matcher.find()){
					if ("0.00".equals(s.toString())) {
						et.setText("0.0");
						et.setSelection(3);
					}else {
						// setText calls onTextChanged again with the restored value. That value is
						// empty, so it returns early, or it matched before, so no further reset
						// happens.
						et.setText(amount);
						et.setSelection(amount.length());
					}
				}else {
					// Only matching text is stored, so amount always satisfies the pattern or is
					// empty.
					amount = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key closes the form, and the event is then still passed on to the
			// superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK){
				finish();
			}
			return super.onKeyDown(keyCode, event);
		} 
}
