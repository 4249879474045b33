/*
 * Shows whether automatic roll-in is on and toggles it. onCreate reads the current "autoStatus"
 * extra, and initViews paints the switch from it. Tapping the switch runs setopenstates, which
 * posts the opposite status on a worker thread and records which way it asked in targetStatus. The
 * parsed reply goes to the main-thread handler as message 1056. The handler clears the sending
 * flag and the progress dialog, and on "SUCCESS" it repaints the switch, flips autoStatus and
 * shows a centered MyDialog. autoStatus, targetStatus and isSending are shared between the worker
 * thread and the handler.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbAtRollinResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 
 * 类描述：设置自动转入
 */
public class UIHqbRollInSetUp extends Activity implements OnClickListener{
	/**
	 * Set before the worker thread starts and cleared on every handler message, so further taps
	 * are ignored while a request is open.
	 */
	private boolean isSending=false;
	private TextView textView;
	/**
	 * Only the exact string "OFF" counts as off. Any other value, null included, is painted as on,
	 * and tapping then requests "OFF".
	 */
	private String autoStatus;
	/**
	 * Set to 1 when the request asks for "ON" and to 2 when it asks for "OFF". The worker thread
	 * writes it before posting, and the handler reads it to pick the new look.
	 */
	private int targetStatus;
	/**
	 * Assigned in MyDialog.onCreate. show() creates the dialog first, so the handler calls setText
	 * on this only after show().
	 */
	private TextView dialogtextview;
	private WebView webView;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs for both errors and results, so the dialog and the flag are released however
			// the request ends. isNeedLoad is set true either way.
			isSending=false;
			MeTools.closeDialog();
			AppContext.isNeedLoad=true; 
			switch (msg.what) {
			case MeA.HANDLE_ERR:// 错误
				WSError err = (WSError) msg.obj;
				// Error code 1049 is handed to UIHelper.commErrProcess. Every other error first
				// tries the common error display and falls back to a toast of its message.
				if(err.getErrCode() == 1049){
					UIHelper.commErrProcess(UIHqbRollInSetUp.this, err);
				}else{
					if(!MeTools.showCommonErr(UIHqbRollInSetUp.this, err))
						MeTools.showToast(UIHqbRollInSetUp.this, err.getMessage());
				}
				break;
			// Matches the what code that setopenstates uses for the parsed result.
			case 1056:
				HqbAtRollinResult  hqbAtRollinResult = (HqbAtRollinResult) msg.obj;
				// Only a "SUCCESS" result changes the switch, and only while the screen is still
				// open; any other result just closes the dialog with no message.
				if ("SUCCESS".equals(hqbAtRollinResult.result) && !isFinishing()) {
					// Example: autoStatus "OFF", so the request was "ON" and targetStatus is 1.
					// The switch now shows the open text, and autoStatus becomes "ON", so the next
					// tap asks for "OFF".
					if (targetStatus == 1) {
						textView = (TextView) findViewById(R.id.hqb_rollin_set_tv);
						textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_success));
						textView.setText(R.string.hqb_at_open);
						autoStatus = "ON";
						new MyDialog(UIHqbRollInSetUp.this,R.style.MyDialogs).show();
						dialogtextview.setText(R.string.hqb_zd_open);
					}else {
						textView = (TextView) findViewById(R.id.hqb_rollin_set_tv);
						textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_fail));
						textView.setText(R.string.hqb_at_close);
						autoStatus = "OFF";
						new MyDialog(UIHqbRollInSetUp.this,R.style.MyDialogs).show();
						dialogtextview.setText(R.string.hqb_zd_close);
					}
				}
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_rollin_setup);
		autoStatus =  getIntent().getStringExtra("autoStatus");
		MeA.e("autoStatus---------------->"+autoStatus);
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_main_title);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
		textView = (TextView) findViewById(R.id.hqb_rollin_set_tv);
		textView.setOnClickListener(this);
		if ("OFF".equals(autoStatus)) {
			textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_fail));
			textView.setText(R.string.hqb_at_close);
		}else {
			textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_success));
			textView.setText(R.string.hqb_at_open);
		}
		webView =(WebView) findViewById(R.id.auto_roll_in_20);
		webView.loadUrl("http://v.payapp.example/customerapp/assets/lixibao_autobuy_state.html");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.hqb_rollin_set_tv:
			setopenstates();
			break;
		}
	}
	
	private void setopenstates() {
		// The network check comes before the sending guard, so an offline tap only shows a toast
		// and opens no dialog.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
			return;
		}
		if (isSending) {
			return;
		}
		// The dialog and the flag are both set before the thread starts, so a second tap during
		// the request returns at the guard above.
		MeTools.showDialog(UIHqbRollInSetUp.this);
		isSending = true;
		new Thread() {  
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("customerNo", AppContext.getCustomerNo());
					// Always asks for the opposite of the shown state. Example: autoStatus null
					// sends "OFF" and sets targetStatus to 2.
					if ("OFF".equals(autoStatus)) {
						map.put("autoStatus", "ON");
						targetStatus = 1;
					}else {
						map.put("autoStatus", "OFF");
						targetStatus = 2;
					}
					 // Posts the customer number and the requested status with the login key to
					 // the setautobuy endpoint. A WSError thrown here or by the parser reaches the
					 // handler unchanged.
					 String rawData =  Caller.doPost1(map, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP+"fund/setautobuy");
					 HqbAtRollinResult hqbAtRollinResult = LefuTMsgParser.praseHqbAtRollinResult(rawData);
                     UIHelper.sendMsgToHandler(handler,1056,hqbAtRollinResult);  
				}catch(WSError err){
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
				}catch(Exception e){
					MeA.e("final err," , e);
					// Any unexpected failure is reported to the handler as FINAL_ERR.
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
				}
			}
		}.start();
	}
	
	
	/**
	 * Small message dialog whose content view supplies the outer dialogtextview.
	 */
	class MyDialog extends AlertDialog{
		public MyDialog(Context context) {
			super(context);
		}
		/**
		 * Only this themed constructor centers the window. The one-argument constructor leaves the
		 * default gravity.
		 */
		public MyDialog(Context context,int theme) {
			super(context, theme);
			Window win = getWindow();
			WindowManager.LayoutParams params = win.getAttributes();
			params.gravity = Gravity.CENTER;
			win.setAttributes(params);
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.me_mydialog);
			// Runs on the first show(), so after show() returns the outer field points at this
			// dialog's text view.
			dialogtextview = (TextView) findViewById(R.id.mydialog_textview);
		}
	}

}
