/*
 * Shows a list of quick-collection bank cards passed in as a JSON array string and lets the user
 * delete one. onCreate parses the "jsolist" extra into list, and the main-thread handler builds
 * the views and adapter once parsing reports success. A long press selects a row, stores its index
 * in positionid and opens a popup. The popup's delete button posts the chosen card to the server
 * on a worker thread, and the reply returns through the same handler, which drops the row from
 * list. isSengding, positionid and myPopupWindow are shared between the click handlers, the worker
 * thread and the handler.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.KjfkCardAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskBankCardVO;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.MyPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *快捷收款银行卡管理
 */
@Deprecated
public class UIKjskBankCardGL extends BasicActivity implements View.OnClickListener {
    private ListView listView;
    private KjfkCardAdapter adapter;
    /**
     * Backing data for the adapter, filled by parseJSO and shrunk by a successful delete, so list
     * indexes match the row positions the listeners receive.
     */
    private ArrayList<KjskBankCardVO> list = new ArrayList<KjskBankCardVO>();
    /**
     * Set before a delete thread starts and cleared by the handler on every reply, so at most one
     * delete request runs at a time.
     */
    private boolean isSengding = false;
    /**
     * These what codes share one switch with A.HANDLE_ERR in the handler, so all of them must stay
     * distinct.
     */
    private static final int DELETE_CARD_SUCCESS = 25136;
    private static final int DELETE_CARD_FAIL = 25137;
    private static final int PARSE_SUCCESS = 25140;
    private static final int PARSE_FAIL = 25141;
    private String jsolist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kjsk_bancard_gl_have_nane);
        jsolist = getIntent().getStringExtra("jsolist");
        // parseJSO posts its outcome to the handler instead of building views directly, so
        // initViews runs on a later pass of the main loop, after onCreate returns.
        parseJSO(jsolist);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText("银行卡管理");
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.kjsk_bankcard_havename_listview);
        ((TextView) findViewById(R.id.kjsk_bank_card_have_name)).setText(list.get(0).payerName);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int indext, long arg3) {
                // adapter.indext marks the selected row, and notifyDataSetChanged redraws the list
                // so the adapter can show the new selection.
                adapter.indext = indext;
                adapter.notifyDataSetChanged();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int indext, long id) {
                adapter.indext = indext;
                // positionid is the row a later delete acts on: the worker thread reads its card
                // number, and the success branch removes that index from list.
                positionid = indext;
                adapter.notifyDataSetChanged();
                // A new popup is made on each long press with the activity passed as its second
                // argument, and onClick handles the delete and cancel ids.
                myPopupWindow = new MyPopupWindow(UIKjskBankCardGL.this, UIKjskBankCardGL.this);
                myPopupWindow.showAtLocation((View) findViewById(R.id.kjsk_bankcard_gl_textview),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return false;
            }
        });
    }

    private MyPopupWindow myPopupWindow;
    private int positionid;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message first closes the progress dialog and clears isSengding, whatever its
            // type.
            com.rennemex.kdbib.mobile.utils.Tools.closeDialog();
            isSengding = false;
            switch (msg.what) {

                case DELETE_CARD_SUCCESS:
                    String result = (String) msg.obj;
                    // Only the exact string "SUCCESS" removes the card; any other result,
                    // including null, just closes the dialog and leaves the popup and list as they
                    // were.
                    if ("SUCCESS".equals(result)) {
                        Tools.showToast(UIKjskBankCardGL.this, getString(R.string.kjsk_delete_card_success));
                        myPopupWindow.dismiss();
                        list.remove(positionid);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case DELETE_CARD_FAIL:
                    myPopupWindow.dismiss();
                    Tools.showToast(UIKjskBankCardGL.this, getString(R.string.kjsk_delete_card_fail));
                    break;
                case PARSE_SUCCESS:
                    // initViews must run before the adapter is set, because it is what assigns
                    // listView.
                    initViews();
                    adapter = new KjfkCardAdapter(UIKjskBankCardGL.this, list, R.layout.kjfk_card_listitem);
                    listView.setAdapter(adapter);
                    break;
                case PARSE_FAIL:
                    com.rennemex.kdbib.mobile.utils.Tools.showToast(UIKjskBankCardGL.this, "解析出错");
                    // With no parsed cards there is nothing to show, so the screen closes.
                    finish();
                    break;
                // HANDLE_ERR carries a WSError thrown by Caller; code OBJECT_FAILED goes to the
                // shared error handler, others fall back to a toast of the message.
                case A.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    if (err.getErrCode() == A.OBJECT_FAILED) {
                        UIHelper.commErrProcess(UIKjskBankCardGL.this, err);
                    } else if (!Tools.showCommonErr(UIKjskBankCardGL.this, err))
                        Tools.showToast(UIKjskBankCardGL.this, err.getMessage());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.kjsk_card_delete:
                deletBankCard();
                break;
            case R.id.kjsk_card_alert_cancle:
                myPopupWindow.dismiss();
                break;
            default:
                break;
        }
    }

    private void deletBankCard() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.network_not_connected));
        } else {
            Tools.showDialog(UIKjskBankCardGL.this);
            // If a delete is already running, no second thread is started.
            if (!isSengding) {
                isSengding = true;
                new Thread() {
                    public void run() {
                        try {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("customerNo", AppContext.getCustomerNo());
                            // ebankCardNo holds the "bankCardNo" value from the parsed JSON and is
                            // sent back under that same key.
                            map.put("bankCardNo", list.get(positionid).ebankCardNo);
                            String flyChainString = Caller.doPost1(map, AppContext.getLtLoginKey(),
                                    A.LEFU_CUSTOMERAPP + "fastPay/deleteFastPayCard");

                            // The reply is reduced to its "result" field, which the handler then
                            // compares with "SUCCESS".
                            String result = LefuTMsgParser.paraseObjectKey(flyChainString, "result");
                            UIHelper.sendMsgToHandler(handler, DELETE_CARD_SUCCESS, result);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, DELETE_CARD_FAIL);
                        }
                    };
                }.start();
            }
        }
    }

    /**
     * 解析出JSOarray
     **/
    private void parseJSO(String jsostr) {
        try {
            // A null or malformed string, or an element that is not a JSON object, throws here or
            // in the loop; the catch below turns it into PARSE_FAIL.
            JSONArray jsoarray = new JSONArray(jsostr);
            for (int i = 0; i < jsoarray.length(); i++) {
                JSONObject cardjso = (JSONObject) jsoarray.opt(i);
                KjskBankCardVO vo = new KjskBankCardVO();
                // optString returns an empty string for a missing key, so absent fields become ""
                // rather than null.
                vo.certNo = cardjso.optString("certNo");
                vo.CVN2 = cardjso.optString("CVN2");
                vo.ebankCardNo = cardjso.optString("bankCardNo");
                vo.expireMonth = cardjso.optString("expireMonth");
                vo.expireYear = cardjso.optString("expireYear");
                vo.payerName = cardjso.optString("payerName");
                vo.bankCode = cardjso.optString("bankCode");
                list.add(vo);
            }
            A.i("解析完成");
            UIHelper.sendMsgToHandler(handler, PARSE_SUCCESS);
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, PARSE_FAIL);
        }
    }

}
