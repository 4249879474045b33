/*
 * Shows the bank cards passed in as a JSON array string and lets the user delete one. onCreate
 * hands the "jsolist" intent extra to parseJSO, which fills list and posts PARSE_SUCCESS or
 * PARSE_FAIL to handler; the views and adapter are set up only on PARSE_SUCCESS. A long press
 * records the row in positionid and opens MyPopupWindow, and its delete button leads through
 * onClick to deletBankCard. deletBankCard posts to the server on a worker thread and sends the
 * outcome back to handler on the main thread, which removes that row on SUCCESS.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.KjfkCardAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KjskBankCardVO;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.widget.MyPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UIKjskBankCardGL extends Activity implements OnClickListener{

	/**
	 * Message codes for handler: the DELETE_CARD codes come from the delete thread and the PARSE
	 * codes from parseJSO.
	 */
	private static final int DELETE_CARD_SUCCESS = 25136;
	private static final int DELETE_CARD_FAIL = 25137;
	private static final int PARSE_SUCCESS = 25140;
	private static final int PARSE_FAIL = 25141;
	
	private ListView listView;
	private KjfkCardAdapter adapter;
	private MyPopupWindow myPopupWindow;
	
	private String jsolist;
	private ArrayList<KjskBankCardVO> list = new ArrayList<KjskBankCardVO>();
	/**
	 * Row last long-pressed; deletBankCard sends this row's card number, and the success branch
	 * removes the same index from list.
	 */
	private int positionid;
	
	/**
	 * Set when a delete request starts and cleared at the top of every handleMessage call, so a
	 * second delete tap while a request is pending returns early.
	 */
	private boolean isSengding = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_bancard_gl_have_nane);
		jsolist = getIntent().getStringExtra("jsolist");
		// The parse result goes to handler instead of building views here; handler is already
		// non-null because field initializers run before onCreate.
		parseJSO(jsolist);
	}

	/**
	 * Runs only after a successful parse, because the header label reads payerName from the first
	 * parsed card.
	 */
	private void initViews(){
		((TextView)findViewById(R.id.main_head_title)).setText("\u94f6\u884c\u5361\u7ba1\u7406");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.kjsk_bankcard_havename_listview);
		((TextView)findViewById(R.id.kjsk_bank_card_have_name)).setText(list.get(0).payerName);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A plain tap only moves the adapter's highlighted row and redraws; positionid
				// keeps its value.
				adapter.indext = position;
				adapter.notifyDataSetChanged();
			}
		});
		
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.indext = position;
				// Storing the row here is what lets the popup's delete action target it.
				UIKjskBankCardGL.this.positionid = position;
				adapter.notifyDataSetChanged();
				// This activity is passed to the popup, and onClick handles the delete and cancel
				// ids that dismiss or act on it.
				myPopupWindow = new MyPopupWindow(UIKjskBankCardGL.this, UIKjskBankCardGL.this);
				myPopupWindow.showAtLocation((View) findViewById(R.id.kjsk_bankcard_gl_textview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				// Returning false leaves the long press unconsumed.
				return false;
			}
			
		});
	}
	
	/**
	 * Without a network connection a toast is shown and nothing is sent; otherwise the progress
	 * dialog opens before the isSengding check.
	 */
	private void deletBankCard(){
		if(!MeTools.isNetAvail(this)){
			MeTools.showToast(this, getString(R.string.network_not_connected));
			return;
		}else{
			MeTools.showDialog(this);
		}
		if(isSengding)
			return;
		isSengding = true;
		// The HTTP call runs off the main thread; every outcome, success or exception, is posted
		// to handler, which does all UI work.
		new Thread(){
			public void run() {
				try {
					Map<String, String> paraMap = new HashMap<String, String>();
					paraMap.put("customerNo", AppContext.getCustomerNo());
					// The card number is read from list at positionid when the thread runs.
					paraMap.put("bankCardNo", list.get(positionid).ebankCardNo);
					String jso = Caller.doPost1(paraMap, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP + "fastPay/deleteFastPayCard");
					// Only the "result" field of the reply is passed on; handler treats the exact
					// string SUCCESS as a deleted card and ignores any other value.
					String res = LefuTMsgParser.paraseObjectKey(jso, "result");
					UIHelper.sendMsgToHandler(handler, DELETE_CARD_SUCCESS, res);
				} catch (WSError e) {
					// HANDLE_ERR is the code this handler treats as a service error and it carries
					// the WSError as the message object.
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
				} catch (Exception e){
					// Any other exception, for example a reply that cannot be parsed, ends as
					// DELETE_CARD_FAIL.
					UIHelper.sendMsgToHandler(handler, DELETE_CARD_FAIL);
				}
			};
		}.start();
	}
	
	/**
	 * Each array element becomes one KjskBankCardVO appended to list in array order; optString
	 * gives an empty string for a missing key. Any exception, such as text that is not a JSON
	 * array or an element that is not an object, posts PARSE_FAIL.
	 */
	private void parseJSO(String jso){
		try{
			JSONArray jsoArray = new JSONArray(jso);
			KjskBankCardVO vo;
			for(int i = 0; i < jsoArray.length(); i++){
				JSONObject jsoo = (JSONObject) jsoArray.opt(i);
				vo = new KjskBankCardVO();
				vo.certNo = jsoo.optString("certNo");
				vo.CVN2 = jsoo.optString("CVN2");
				// The JSON key bankCardNo is stored as ebankCardNo, and deletBankCard sends it
				// back under bankCardNo.
				vo.ebankCardNo = jsoo.optString("bankCardNo");
				vo.expireMonth = jsoo.optString("expireMonth");
				vo.expireYear = jsoo.optString("expireYear");
				vo.payerName = jsoo.optString("payerName");
				vo.bankCode = jsoo.optString("bankCode");
				list.add(vo);
			}
			MeA.i("\u89e3\u6790\u5b8c\u6210");
			UIHelper.sendMsgToHandler(handler, PARSE_SUCCESS);
		}catch(Exception e){
			UIHelper.sendMsgToHandler(handler, PARSE_FAIL);
		}
	}
	private Handler handler = new Handler(){

		public void handleMessage(Message arg0) {
			// Every message, including the parse ones, closes the progress dialog and clears
			// isSengding.
			MeTools.closeDialog();
			isSengding = false;
			switch(arg0.what){
			case PARSE_SUCCESS:
				initViews();
				// The adapter is built after initViews because listView is looked up there.
				adapter = new KjfkCardAdapter(UIKjskBankCardGL.this, list, R.layout.me_kjfk_card_listitem);
				listView.setAdapter(adapter);
				break;
			case DELETE_CARD_SUCCESS:
				String res = (String)arg0.obj;
				if("SUCCESS".equals(res)){
					MeTools.showToast(UIKjskBankCardGL.this, getString(R.string.kjsk_delete_card_success));
					myPopupWindow.dismiss();
					// list is the object given to the adapter at construction, so removing
					// positionid and notifying drops that row; deleting row 1 of three cards
					// leaves the old rows 0 and 2 as rows 0 and 1.
					list.remove(positionid);
					adapter.notifyDataSetChanged();
				}
				break;
			case DELETE_CARD_FAIL:
				myPopupWindow.dismiss();
				MeTools.showToast(UIKjskBankCardGL.this, getString(R.string.kjsk_delete_card_fail));
				break;
			case PARSE_FAIL:
				// A parse failure closes this screen, since there is nothing to show.
				MeTools.showToast(UIKjskBankCardGL.this, "\u89e3\u6790\u51fa\u9519");
				finish();
				break;
			case MeA.HANDLE_ERR:
				WSError e = (WSError)arg0.obj;
				// Error code OBJECT_FAILED goes to the common error flow; other codes try the shared
				// error display and fall back to the error text.
				if(e.getErrCode() == MeA.OBJECT_FAILED){
					UIHelper.commErrProcess(UIKjskBankCardGL.this, e);
				}else{
					if(!MeTools.showCommonErr(UIKjskBankCardGL.this, e)){
						MeTools.showToast(UIKjskBankCardGL.this, e.getMessage());
					}
				}
				break;
			}
		}
	};
	@Override
	public void onClick(View v) {
		// Handles the header back button and the popup's delete and cancel buttons.
		switch(v.getId()){
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kjsk_card_delete:
			deletBankCard();
			break;
		case R.id.kjsk_card_alert_cancle:
			myPopupWindow.dismiss();
			break;
		}
	}
}
