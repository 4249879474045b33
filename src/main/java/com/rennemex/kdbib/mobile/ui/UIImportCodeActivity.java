/*
 * Lets the user enter the card number of the person receiving a card-to-card transfer, suggests
 * cards they have used before while they type, and checks the card with a server before opening
 * the amount screen. Typing can start a background post for suggestions, and the Next button
 * starts a post that looks up the card's bank. Both threads report back through the handler, which
 * closes the progress dialog, clears isSending and updates the views on the main thread. Both
 * requests share the isSending flag, so while one is running the other is skipped. Picking a
 * suggestion stores BankName and JSName, which are passed on with the bank name when the lookup
 * succeeds.
 */
package com.rennemex.kdbib.mobile.ui;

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

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.AutoCompletBean;
import com.rennemex.kdbib.mobile.client.bean.lefut.AutoCompletList;
import com.rennemex.kdbib.mobile.client.bean.lefut.Yhktype;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIImportCodeActivity extends BasicActivity implements View.OnClickListener {
    private TextView main_head_title;
    private TextView main_head_right_text;
    private ImageView main_head_back;
    private LinearLayout impart_next;
    private EditText et_code_num;
    private ListView lv_history;
    private FrameLayout fl_listview;
    private TextView impart_interduction;
    /**
     * Message what-codes posted by the two worker threads and handled by the handler below.
     */
    protected static final int IMPOART_SUCCESS = 1;
    protected static final int IMPOART_FAIL = 2;
    protected static final int HISTORY_SUCCESS = 3;
    protected static final int KKCATETYPE_SUCCESS = 4;
    /**
     * Set on the main thread before a worker thread starts, and cleared by the handler, so only
     * one request runs at a time.
     */
    private boolean isSending = false;
    /**
     * When true, every text change asks for suggestions. Picking a suggestion turns it off. It
     * turns back on when the text is exactly 14 characters long.
     */
    private boolean opendata = true;
    /**
     * Holds the last suggestion list shown, so DTItemClick can find the chosen entry by its list
     * position.
     */
    private AutoCompletList result1;
    /**
     * The bank name and receiver name from a picked suggestion. Any text change sets both back to
     * null.
     */
    String BankName;
    String JSName;
    UIMoneyBean bean = new UIMoneyBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        initview();
    }

    // 查询此卡是否存在开户行
    private void getCateInfo() {
        // Without a network the lookup is not started, and the user only sees a toast.
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(UIImportCodeActivity.this, getString(R.string.network_not_connected));
        } else {
            Tools.showDialog(UIImportCodeActivity.this);
            if (isSending)
                return;
            isSending = true;
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        Map param = new HashMap<>();
                        param.put("receiverBankCard", et_code_num.getText().toString());

                        // Posts the typed card number with the login key to the findBankName
                        // endpoint. Yhktype carries the receiving bank name from the reply.
                        String rev = Caller.doPost1(param, AppContext.getLtLoginKey(), AppConfig2.KKTURN_URL + "findBankName");
                        AppConfig2.logInfo("rev===" + rev);
                        Yhktype result = LefuTMsgParser.parseResponseYhktype(rev);

                        // An empty bank name, or the literal text "null", counts as an unknown
                        // card.
                        if (!TextUtils.isEmpty(result.receiverBankName) && !result.receiverBankName.equals("null")) {
                            AppConfig2.logInfo("==不为空进来了==" + result.receiverBankName);
                            UIHelper.sendMsgToHandler(handler, IMPOART_SUCCESS, result);
                        } else {
                            AppConfig2.logInfo("==为空进来了==" + result.receiverBankName);
                            // No message reaches the handler on this branch, so the flag and the
                            // dialog are reset here. Without this, later lookups would stay
                            // blocked.
                            isSending = false;
                            Tools.closeDialog();
                            Tools.showToast(UIImportCodeActivity.this, "您输入的银行卡号有误请重新输入");
                        }
                    } catch (WSError ex) {
                        // HANDLE_ERR is the what-code the handler uses for service errors carrying a
                        // WSError.
                        UIHelper.sendMsgToHandler(handler,
                                A.HANDLE_ERR, ex);
                    } catch (Exception ex) {
                        // Any other failure posts IMPOART_FAIL. The handler only closes the dialog
                        // and clears the flag for it.
                        UIHelper.sendMsgToHandler(handler, IMPOART_FAIL);
                    }
                }
            }.start();
        }
    }

    private void initview() {
        Tools.figureCount(this, "load_card_to_card_input_card_no");
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_right_text = (TextView) findViewById(R.id.main_head_right_text);
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        impart_next = (LinearLayout) findViewById(R.id.impart_next);
        et_code_num = (EditText) findViewById(R.id.et_code_num);
        lv_history = (ListView) findViewById(R.id.lv_history);
        fl_listview = (FrameLayout) findViewById(R.id.fl_listview);
        impart_interduction = (TextView) findViewById(R.id.impart_interduction);
        et_code_num.addTextChangedListener(new TextWatcher() {

            // Both values are cleared before any query. A pick keeps its bank and name only
            // because DTItemClick sets them after calling setText.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                BankName = null;
                JSName = null;
                if (opendata) {
                    getAutoCompleteInfo();
                }
                // 14位时重新开启联想并查询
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
        main_head_back.setVisibility(View.VISIBLE);
        impart_next.setOnClickListener(this);
        main_head_right_text.setOnClickListener(this);
        main_head_right_text.setText("历史");
        main_head_right_text.setVisibility(View.VISIBLE);
        impart_interduction.setOnClickListener(this);
    }


    // 获取联想录入信息
    private void getAutoCompleteInfo() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(UIImportCodeActivity.this, getString(R.string.network_not_connected));
        } else {
            // A lookup or suggestion query that is still running makes this keystroke's query be
            // dropped. It is not queued.
            if (isSending)
                return;
            isSending = true;
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        Map param = new HashMap<>();

                        // The customer number and the text typed so far form the query for
                        // previously used cards.
                        param.put("customerNo", AppContext.getCustomerNo());
                        param.put("receiverBankCard", et_code_num.getText().toString());
                        AppConfig2.logError("AppContext.getCustomerNo()---------->" + AppContext.getCustomerNo());

                        String rev = Caller.doPost1(param, AppContext.getLtLoginKey(), AppConfig2.LEFU_MES + "getListByStr");
                        AppConfig2.logInfo("rev===" + rev);

                        // This local result1 hides the field of the same name. The field is set
                        // only when the handler gets HISTORY_SUCCESS.
                        AutoCompletList result1 = LefuTMsgParser.AutoComple(rev);
                        UIHelper.sendMsgToHandler(handler, HISTORY_SUCCESS,
                                result1);
                    } catch (WSError ex) {
                        UIHelper.sendMsgToHandler(handler,
                                A.HANDLE_ERR, ex);
                    } catch (Exception ex) {
                        UIHelper.sendMsgToHandler(handler, IMPOART_FAIL);
                    }
                }
            }.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // Back in the header goes to UINavi and finishes this screen, the same as the
                // hardware back key.
                startActivity(new Intent(UIImportCodeActivity.this, UINavi.class));
                finish();
                break;
            case R.id.main_head_right_text:
                // 转到转账历史界面
                startActivity(new Intent(UIImportCodeActivity.this, UIHistoryActivity.class));
                finish();
                break;
            case R.id.impart_next:
                // The bank lookup is reached only with a non-empty card number. Its length and
                // format are not checked here.
                if (TextUtils.isEmpty(et_code_num.getText())) {
                    Tools.showToast(this, "卡号不能为空");
                } else {
                    getCateInfo();
                }

                break;
            case R.id.impart_interduction:
                startActivity(new Intent(UIImportCodeActivity.this, UITurnActivity.class));
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * The back key opens UINavi and finishes this screen, and the event is still passed to super.
     */
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, UINavi.class));
            finish();
        }
        return super.onKeyDown(keycode, event);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message closes the dialog and clears isSending. So each worker path must post
            // exactly one message, or reset both itself.
            Tools.closeDialog();
            isSending = false;
            switch (msg.what) {
                case A.HANDLE_ERR:
                    WSError ws = (WSError) msg.obj;
                    if (ws != null) {
                        // A null WSError shows nothing.
                        switch (ws.getErrCode()) {
                            // Error code IMOORT_CODE_ERROR goes to the shared handler in UIHelper.
                            // Other codes fall back to the common error display, or else to the
                            // error text.
                            case A.IMOORT_CODE_ERROR:
                                UIHelper.commErrProcess(UIImportCodeActivity.this, ws);
                                break;
                            default:
                                if (!Tools.showCommonErr(UIImportCodeActivity.this, ws))
                                    Tools.showToast(UIImportCodeActivity.this, ws.getMessage());
                        }
                    }
                    break;
                case HISTORY_SUCCESS:// 联想

                    result1 = (AutoCompletList) msg.obj;
                    String totals = result1.getTotalNum();
                    // A total of null or "0" hides both the list and its frame. For example, with
                    // totalNum "3" the three entries are shown and can be clicked.
                    if (totals == null || "0".equals(totals)) {
                        lv_history.setVisibility(View.GONE);
                        fl_listview.setVisibility(View.GONE);
                    } else {
                        if (et_code_num != null) {
                            fl_listview.setVisibility(View.VISIBLE);
                            lv_history.setVisibility(View.VISIBLE);
                            // A new adapter and click listener are set on each reply, so the list
                            // always shows the latest query.
                            NewDThistoryAdapter madapter = new NewDThistoryAdapter(
                                    UIImportCodeActivity.this, result1.autoCompletlist);
                            lv_history.setAdapter(madapter);
                            lv_history.setOnItemClickListener(new DTItemClick());
                        } else {
                            lv_history.setVisibility(View.INVISIBLE);
                            fl_listview.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case IMPOART_SUCCESS:
                    Yhktype msgvo = (Yhktype) msg.obj;
                    // This check repeats the worker's emptiness test. It does not treat the text
                    // "null" as empty.
                    if (TextUtils.isEmpty(msgvo.receiverBankName)) {
                        Tools.showToast(UIImportCodeActivity.this, "获取银行信息失败");
                    } else {
                        // 转到下个界面
                        Intent intent = new Intent(UIImportCodeActivity.this, UIMoneyActivity.class);
                        // UIMoneyActivity receives the card number, the bank name from the server,
                        // and BankName and JSName. The last two are null unless a suggestion was
                        // picked and the text was not changed afterwards.
                        intent.putExtra("code_num", et_code_num.getText().toString());
                        intent.putExtra("receiverBankName", msgvo.receiverBankName);
                        intent.putExtra("bname", BankName);
                        intent.putExtra("jsname", JSName);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case IMPOART_FAIL:
                    break;
            }
        }
    };

    class DTItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Turned off first, so the setText below does not start another suggestion query. The
            // exception is a 14-character number, which turns suggestions back on.
            opendata = false;
            List<AutoCompletBean> list2 = result1.autoCompletlist;
            AutoCompletBean bean = list2.get(position);
            // The card number put into the field comes from the row's tvData view, not from the
            // bean.
            TextView tv = (TextView) view.findViewById(R.id.tvData);// 拿到textview
            String dText = (String) tv.getText();// 取出数据
            et_code_num.setText(dText);
            // These values must be set after setText, because the text watcher resets both to
            // null.
            BankName = bean.getReceiverBankName();
            JSName = bean.getReceiverName();
            // The list is hidden with INVISIBLE, not GONE, so it keeps its layout space.
            lv_history.setVisibility(View.INVISIBLE);
            fl_listview.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        Tools.closeDialog();
        handler.removeCallbacksAndMessages(IMPOART_SUCCESS);
        handler.removeCallbacksAndMessages(IMPOART_FAIL);
        handler.removeCallbacksAndMessages(HISTORY_SUCCESS);
        // Setting the handler to null after clearing it means it cannot be used after destroy.
        handler = null;
        super.onDestroy();
    }

}
