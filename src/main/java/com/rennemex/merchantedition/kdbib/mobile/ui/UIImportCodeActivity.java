/*
 * Lets the user enter a receiving card number for a card-to-card transfer, offers suggestions from
 * earlier entries, and looks up the card's bank before moving on. Each text change can start a
 * background lookup for suggestions. Tapping the next button starts a second lookup for the bank
 * name. Both worker threads post to the one handler, which closes the progress dialog, clears
 * isSending, and then either fills the suggestion list or opens UIMoneyActivity with the card
 * number, the bank name and any names picked from the list. The two lookups share isSending, so
 * only one request runs at a time and a call made while another is pending is dropped.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.AutoCompletBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.AutoCompletList;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.Yhktype;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 卡卡转账输入要转帐的卡号
 */
public class UIImportCodeActivity extends Activity implements View.OnClickListener {

    private ImageView main_head_back;
    private TextView main_head_right_text;    //历史显示文本
    private TextView main_head_title;
    private LinearLayout impart_next;
    private EditText et_code_num;            //卡号
    private FrameLayout fl_listview;
    private ListView lv_history;
    /**
     * Set by whichever lookup starts a request and cleared by the handler, so each lookup blocks
     * the other while a request is pending.
     */
    private boolean isSending = false;
    /**
     * Holds the last suggestion list received. The item click listener indexes into it by
     * position, so it must hold the same list that backs the adapter on lv_history.
     */
    private AutoCompletList result1;
    private TextView impart_interduction;//卡卡转账介绍
    /**
     * Bank and holder names copied from a picked suggestion. Any later edit to the card number
     * sets both back to null, so they reach the next screen only when the number came from the
     * list unchanged.
     */
    String BankName;
    String JSName;
    protected static final int IMPOART_SUCCESS = 1;
    protected static final int IMPOART_FAIL = 2;
    protected static final int HISTORY_SUCCESS = 3;
    protected static final int KKCATETYPE_SUCCESS = 4;
    /**
     * While false, edits start no suggestion lookups. A list pick clears it, and it is set again
     * only when the field reaches exactly 14 characters.
     */
    private boolean opendata = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_import);
        initview();
    }

    UIMoneyBean bean = new UIMoneyBean();

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message, failures included, closes the dialog and releases isSending first, so
            // a new request can start after any outcome.
            MeTools.closeDialog();
            isSending = false;
            switch (msg.what) {
                case IMPOART_SUCCESS:
                    Yhktype yhk = (Yhktype) msg.obj;
                    // The bank name is checked again here, even though the worker posts this
                    // message only for a name that is neither blank nor "null".
                    if (!TextUtils.isEmpty(yhk.receiverBankName)) {
                        Intent intent = new Intent(UIImportCodeActivity.this, UIMoneyActivity.class);
                        // The card number is read from the field when the message is handled, not
                        // taken from the request that was sent.
                        intent.putExtra("code_num", et_code_num.getText().toString());
                        intent.putExtra("receiverBankName", yhk.receiverBankName);
                        intent.putExtra("bname", BankName);
                        intent.putExtra("jsname", JSName);
                        startActivity(intent);
                        finish();
                    } else {
                        MeTools.showToast(UIImportCodeActivity.this, "获取银行信息失败");
                    }
                    break;

                // HANDLE_ERR carries a WSError from either request; errCode 1097 goes to the shared
                // error handler, other codes fall back to the common error display or the raw
                // message.
                case MeA.HANDLE_ERR:
                    WSError e = (WSError) msg.obj;
                    if (e != null) {
                            if (e.getErrCode() == 1097) {
                                UIHelper.commErrProcess(UIImportCodeActivity.this, e);
                            } else if (!MeTools.showCommonErr(UIImportCodeActivity.this, e))
                                MeTools.showToast(UIImportCodeActivity.this, e.getMessage());
                    }
                    break;
                case HISTORY_SUCCESS:
                    result1 = (AutoCompletList) msg.obj;
                    String totalNum = result1.getTotalNum();
                    // A null or "0" total hides the list area completely. Any other total replaces
                    // the adapter and the item listener with ones built on the new list.
                    if (totalNum != null && !"0".equals(totalNum)) {
                        if (et_code_num != null) {
                            fl_listview.setVisibility(View.VISIBLE);
                            lv_history.setVisibility(View.VISIBLE);
                            NewDThistoryAdapter histryadapter = new NewDThistoryAdapter(UIImportCodeActivity.this, result1.autoCompletlist);
                            lv_history.setAdapter(histryadapter);
                            lv_history.setOnItemClickListener(new DTItemClick());
                        } else {
                            lv_history.setVisibility(View.INVISIBLE);
                            fl_listview.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        lv_history.setVisibility(View.GONE);
                        fl_listview.setVisibility(View.GONE);
                    }
                    break;

                // An unexpected exception in either worker ends here, so apart from the shared
                // reset above the user sees no message.
                case IMPOART_FAIL:
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 根据卡号获取银行名字
     */
    private void getCateInfo() {
        // 判断网络
        if (!MeTools.isNetAvail(this)) {
            MeTools.showToast(this, getString(R.string.network_not_connected));
            return;
        }
        MeTools.showDialog(this);
        // The dialog is shown before this check. A tap while a request is pending therefore
        // returns here without starting a second request.
        if (isSending) {
            return;
        }
        isSending = true;
        // Posts the card number to the bank-name endpoint on a worker thread. A WSError reaches
        // the handler as HANDLE_ERR, and any other exception as IMPOART_FAIL.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Map params = new HashMap();
                    params.put("receiverBankCard", et_code_num.getText().toString());// 卡号
                    String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                            MeA.KKTURN_URL + "findBankName");
                    MeA.i("rev===" + rev);
                    Yhktype obj = LefuTMsgParser.parseResponseYhktype
                            (rev);
                    // A blank name, or the literal text "null" from the parser, counts as an
                    // unknown card. This path resets isSending and closes the dialog itself
                    // instead of going through the handler.
                    if (TextUtils.isEmpty(obj.receiverBankName) || obj.receiverBankName.equals("null")) {
                        MeA.i("==为空进来了==" + obj.receiverBankName);
                        isSending = false;
                        MeTools.closeDialog();
                        MeTools.showToast(UIImportCodeActivity.this, "您输入的银行卡号有误请重新输入");
                    } else {
                        MeA.i("==不为空进来了==" + obj.receiverBankName);
                        UIHelper.sendMsgToHandler(handler, IMPOART_SUCCESS, obj);
                    }
                } catch (WSError e) {
                    UIHelper.sendMsgToHandler(handler,
                            MeA.HANDLE_ERR, e);
                    return;
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, IMPOART_FAIL);
                    return;
                }
            }
        }.start();
    }

    /**
     * 卡卡转账初始化界面
     */
    private void initview() {
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_right_text = (TextView) findViewById(R.id.main_head_right_text);
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        impart_next = (LinearLayout) findViewById(R.id.impart_next);
        et_code_num = (EditText) findViewById(R.id.et_code_num);
        lv_history = (ListView) findViewById(R.id.lv_history);
        fl_listview = (FrameLayout) findViewById(R.id.fl_listview);
        impart_interduction = (TextView) findViewById(R.id.impart_interduction);
        // Each change clears any names taken from the list. With opendata set, a lookup is
        // requested. At exactly 14 characters opendata is turned back on and a lookup is requested
        // again. For example, typing the 14th digit with opendata already true makes two calls,
        // but the second returns at the isSending check because the first has just set the flag.
        et_code_num.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                BankName = null;
                JSName = null;
                if (opendata) {
                    getAutoCompleteInfo();
                }
                if (s.length() == 14) {
                    opendata = true;
                    getAutoCompleteInfo();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        main_head_title.setText("卡卡转账");
        main_head_back.setOnClickListener(this);
        main_head_back.setVisibility(View.VISIBLE);// 设置返回可见
        impart_next.setOnClickListener(this);
        main_head_right_text.setOnClickListener(this);
        main_head_right_text.setText("历史");
        main_head_right_text.setVisibility(View.VISIBLE);
        impart_interduction.setOnClickListener(this);
    }

    /*
    *
    * 根据号码联想
    * */

    private void getAutoCompleteInfo() {
        // Fetches suggestions for the partial card number and this customer, then posts the parsed
        // list as HISTORY_SUCCESS. No dialog is shown here, although the handler still closes one.
        if (!MeTools.isNetAvail(UIImportCodeActivity.this)) {
            MeTools.showToast(UIImportCodeActivity.this, getString(R.string.network_not_connected));
            return;
        }
        if (isSending) {
            return;
        }
        isSending = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Map params = new HashMap();
                    params.put("customerNo", AppContext.getCustomerNo());
                    params.put("receiverBankCard", et_code_num.getText().toString());
                    MeA.e("AppContext.getCustomerNo()---------->" + AppContext.getCustomerNo());
                    String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP_NEW + "getListByStr");
                    MeA.i("rev===" + rev);
                    AutoCompletList result = LefuTMsgParser.AutoComple(rev);
                    UIHelper.sendMsgToHandler(handler, HISTORY_SUCCESS, result);
                } catch (WSError e) {
                    UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                    return;
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, IMPOART_FAIL);
                    return;
                }
            }
        }.start();
    }

    /**
     * 卡卡转账页面的点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // The header back button opens the navigation screen and closes this one, the same
                // as the hardware back key in onKeyDown.
                startActivity(new Intent(this, MeUINavi.class));
                finish();
                break;
            case R.id.impart_interduction:
                startActivity(new Intent(this, UITurnActivity.class));
                finish();
                break;
            case R.id.impart_next:
                // Only an empty field is rejected here. Whether the number is a real card is
                // decided by the bank-name lookup.
                if (!TextUtils.isEmpty(et_code_num.getText())) {
                    getCateInfo();
                } else {
                    MeTools.showToast(UIImportCodeActivity.this, "卡号不能为空");
                }
                break;
            case R.id.main_head_right_text:  //弹出历史记录
                startActivity(new Intent(this, UIHistoryActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        MeTools.closeDialog();
        handler.removeCallbacksAndMessages(IMPOART_SUCCESS);
        handler.removeCallbacksAndMessages(IMPOART_FAIL);
        handler.removeCallbacksAndMessages(HISTORY_SUCCESS);
        handler = null;
        super.onDestroy();
    }

    class DTItemClick implements
            android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Cleared before setText so the text change caused by the pick starts no new lookup.
            // The exception is a picked number of exactly 14 characters, which turns lookups back
            // on.
            opendata = false;
            AutoCompletBean bean1 = result1.autoCompletlist.get(position);
            TextView tvData = (TextView) view.findViewById(R.id.tvData);
            String data = (String) tvData.getText();
            // setText fires onTextChanged, which sets BankName and JSName to null, so the names
            // must be assigned after this line, not before it.
            et_code_num.setText(data);
            BankName = bean1.getReceiverBankName();
            JSName  = bean1.getReceiverName();
            // The list is hidden after a pick, but it stays in the layout, so a later suggestion
            // result can show it again.
            lv_history.setVisibility(View.INVISIBLE);
            fl_listview.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the navigation screen and finishes this activity, and the event is
        // still passed on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, MeUINavi.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
