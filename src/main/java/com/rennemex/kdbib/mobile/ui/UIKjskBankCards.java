/*
 * Lets the user enter a phone number and look up the quick-collection bank cards bound to it,
 * while a list shows a fixed set of bank codes. Pressing the query button checks that the field is
 * not empty. A worker thread then posts the customer number and phone to the server and sends the
 * parsed card array string to the main-thread handler. The handler clears the in-flight flag,
 * reports errors as toasts or through the shared error path, and on a non-empty result opens
 * UIKjskBankCardGL with the string as its "jsolist" extra.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.KjfkUcardAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 快捷收款已绑定的银行卡管理
 * 
 * */
@Deprecated
public class UIKjskBankCards extends BasicActivity implements View.OnClickListener {
    private ListView listView;
    private KjfkUcardAdapter adapter;
    /**
     * Static and filled once by the static block when the class loads, so every instance and its
     * adapter share the same list of codes.
     */
    private static ArrayList<String> arrayList = new ArrayList<String>();
    private EditText cellphone;
    /**
     * Set when a query thread starts and cleared by the handler on any reply, so a second press
     * while a query is pending starts no new thread.
     */
    private boolean isSending = false;
    /**
     * These what codes share a switch with A.HANDLE_ERR, so all of them must stay distinct.
     */
    private static final int CHECK_SUCCESS = 25345;
    private static final int CHECK_FAIL = 25346;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kjsk_bankcard_main);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_yhkgl));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.kjsk_banks_main_listview);
        // The adapter shows the static code list, not query results; the results go to the next
        // screen instead.
        adapter = new KjfkUcardAdapter(UIKjskBankCards.this, arrayList, R.layout.kjsk_banks_listitem);
        listView.setAdapter(adapter);
        cellphone = (EditText) findViewById(R.id.kjsk_bank_main_cellphones);
        findViewById(R.id.jksk_bank_main_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.jksk_bank_main_btn:
                // A blank phone field shows the phone-number tip and sends no request.
                if (!TextUtils.isEmpty(cellphone.getText().toString())) {
                    checkBankByPhoneNum();
                } else {
                    Tools.showToast(UIKjskBankCards.this, getString(R.string.regist_phone_num_tips));
                }
            default:
                break;
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            com.rennemex.kdbib.mobile.utils.Tools.closeDialog();
            isSending = false;
            switch (msg.what) {
                case A.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    // Error code 840 goes to the shared error handler; other codes get the common
                    // error display, or a toast of the message if that call returns false.
                    if (err.getErrCode() == 840) {
                        UIHelper.commErrProcess(UIKjskBankCards.this, err);
                    } else if (!Tools.showCommonErr(UIKjskBankCards.this, err))
                        Tools.showToast(UIKjskBankCards.this, err.getMessage());
                    break;
                case CHECK_SUCCESS:
                    String jsoarray = (String) msg.obj;
                    // A null or empty string means no bound cards, so only a toast is shown;
                    // anything else is passed on unparsed for UIKjskBankCardGL to decode.
                    if (TextUtils.isEmpty(jsoarray)) {
                        Tools.showToast(UIKjskBankCards.this, getString(R.string.kjsk_nocard));
                    } else {
                        Intent intent = new Intent(UIKjskBankCards.this, UIKjskBankCardGL.class);
                        intent.putExtra("jsolist", jsoarray);
                        startActivity(intent);
                    }
                    break;
                case CHECK_FAIL:
                    Tools.showToast(UIKjskBankCards.this, "查询失败");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 查询绑定的银行卡
     **/
    private void checkBankByPhoneNum() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(UIKjskBankCards.this, getString(R.string.network_not_connected));
        } else {
            // The progress dialog is closed by the handler when any reply arrives.
            Tools.showDialog(UIKjskBankCards.this);
            if (!isSending) {
                isSending = true;
                new Thread() {
                    public void run() {
                        try {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("customerNo", AppContext.getCustomerNo());
                            map.put("phone", cellphone.getText().toString());
                            String flyChainString = Caller.doPost1(map, AppContext.getLtLoginKey(),
                                    A.LEFU_CUSTOMERAPP + "fastPay/queryCardByPhone");
                            // The parser turns the raw reply into the JSON array string that the
                            // handler forwards.
                            String jsonarray = LefuTMsgParser.parseKjfkBankCardListResult(flyChainString);
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS, jsonarray);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAIL);
                        }
                    }
                }.start();
            }
        }
    }

    static {
        // Short bank codes handed to the adapter in this order.
        arrayList.add("abc");
        arrayList.add("bob");
        arrayList.add("boc");
        arrayList.add("bsb");
        arrayList.add("ccb");
        arrayList.add("ceb");
        arrayList.add("cib");
        arrayList.add("cmb");
        arrayList.add("cmbc");
        arrayList.add("cncb");
        arrayList.add("gdc");
        arrayList.add("hxb");
        arrayList.add("icbc");
        arrayList.add("pab");
        arrayList.add("psbc");
        arrayList.add("shb");
        arrayList.add("spdb");
    }
}
