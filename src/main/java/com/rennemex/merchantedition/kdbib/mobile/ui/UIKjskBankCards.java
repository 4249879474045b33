/*
 * Shows a fixed list of bank codes and looks up the cards linked to a phone number. The button
 * checks that the phone field is not empty, then checkBankByPhoneNum posts the customer number and
 * phone on a worker thread and returns the parsed result string to handler on the main thread. A
 * non-empty result opens UIKjskBankCardGL with it as the "jsolist" extra, while an empty one shows
 * a no-card toast. isSending makes a second tap return early until handler receives a message.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.KjfkUcardAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UIKjskBankCards extends Activity implements OnClickListener{

	/**
	 * Message codes posted by the lookup thread to handler.
	 */
	private static final int CHECK_SUCCESS = 25345;
	private static final int CHECK_FAIL = 25346;
	/**
	 * Static, so it is filled once by the static block below and shared by every instance;
	 * insertion order is the order the adapter receives.
	 */
	private static ArrayList<String> arrayList =  new ArrayList<String>();
	private ListView listView;
	private EditText cellphone;
	private KjfkUcardAdapter adapter;
	static{
		arrayList.add("abc"); //农业银行
		arrayList.add("bob"); //北京银行
		arrayList.add("boc"); //中国银行
		arrayList.add("bsb");  //包商银行
		arrayList.add("ccb");  //中国建设银行
		arrayList.add("ceb");  //光大银行
		arrayList.add("cib");  //兴业银行
		arrayList.add("cmb");  //招商银行
		arrayList.add("cmbc"); //中国民生银行
		arrayList.add("cncb"); //中信银行
		arrayList.add("gdc");  //广发银行
		arrayList.add("hxb");  //华夏银行
		arrayList.add("icbc"); //中国工商银行
		arrayList.add("pab");  //平安银行
		arrayList.add("psbc"); //中国邮政储蓄银行
		arrayList.add("shb");  //上海银行
		arrayList.add("spdb"); //上海浦东发展银行
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_bankcard_main);
		initViews();
	}
	
	private void initViews(){
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_yhkgl));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.kjsk_banks_main_listview);
		adapter = new KjfkUcardAdapter(this, arrayList, R.layout.me_kjsk_banks_listitem);
		listView.setAdapter(adapter);
		cellphone = (EditText) findViewById(R.id.kjsk_bank_main_cellphones);
		findViewById(R.id.jksk_bank_main_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_head_back:
			finish();
			break;
		case R.id.jksk_bank_main_btn:
			// Only emptiness is checked here; an empty field shows a toast and sends nothing.
			if(TextUtils.isEmpty(cellphone.getText().toString())){
				MeTools.showToast(this, this.getString(R.string.regist_phone_num_tips));
				return;
			}else{
				checkBankByPhoneNum();
			}
			break;
		}
	}
	/**
	 * Set when a lookup starts and cleared by every handler message.
	 */
	private boolean isSending = false;
	private void checkBankByPhoneNum(){
		// Without a network connection only a toast is shown; otherwise the progress dialog opens
		// before the isSending check.
		if(!MeTools.isNetAvail(this)){
			MeTools.showToast(this, this.getString(R.string.network_not_connected));
			return;
		}else{
			MeTools.showDialog(this);
		}
		if(isSending)
			return;
		isSending = true;
		new Thread(){
			@Override
			public void run() {
				try {
					Map<String, String> paraMap = new HashMap<String, String>();
					paraMap.put("customerNo", AppContext.getCustomerNo());
					// The phone text is read when the worker thread runs, not when the button was
					// tapped.
					paraMap.put("phone", cellphone.getText().toString());
					String jso = Caller.doPost1(paraMap, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP + "fastPay/queryCardByPhone");
					// The parsed string is passed unchanged to the next screen, which reads it as
					// a JSON array.
					String result = LefuTMsgParser.parseKjfkBankCardListResult(jso);
					UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS, result);
				} catch(WSError e2){
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e2);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, CHECK_FAIL);
				}
			}
		}.start();
	}
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Each message closes the dialog and clears isSending, whatever its code.
			MeTools.closeDialog();
			isSending = false;
			switch(msg.what){
			case CHECK_SUCCESS:
				String jso = (String)msg.obj;
				// Null or empty means no cards were found for the phone.
				if(TextUtils.isEmpty(jso)){
					MeTools.showToast(UIKjskBankCards.this, getString(R.string.kjsk_nocard));
				}else{
					Intent intent = new Intent(UIKjskBankCards.this, UIKjskBankCardGL.class);
					// The key must match the getStringExtra("jsolist") call in UIKjskBankCardGL.
					intent.putExtra("jsolist", jso);
					startActivity(intent);
				}
				break;
			case CHECK_FAIL:
				MeTools.showToast(UIKjskBankCards.this, "\u67e5\u8be2\u5931\u8d25");
				break;
			case MeA.HANDLE_ERR:
				WSError e = (WSError)msg.obj;
				// Error code 840 goes to the common error process; other codes try showCommonErr
				// and fall back to a toast with the error message.
				if(e.getErrCode() == 840){
					UIHelper.commErrProcess(UIKjskBankCards.this, e);
				}else{
					if(!MeTools.showCommonErr(UIKjskBankCards.this, e)){
						MeTools.showToast(UIKjskBankCards.this, e.getMessage());
					}
				}
				break;
			}
		}
	};
}
