/*
 * Shows the phone recharge history for one phone number as a paged list of ten rows per page, with
 * pull-to-refresh and load-more. A search click or onRefresh resets the page counters and calls
 * loadLvData, which runs fetchOrdersData on a worker thread. The result goes back as a message to
 * the handler from getLvHandler, which merges it into orderList through handleLvData and redraws
 * the adapter. isSending is set before the worker starts and is cleared in the handler, so only
 * one request runs at a time. pageIndex and page are shared by onLoadMore, fetchOrdersData and the
 * handler.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.KcPhoneAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.CCPBVO;
import com.rennemex.kdbib.mobile.client.bean.lefut.KcRecorderResult;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
@Deprecated
public class UIKcPhoneRecorder extends BasicActivity implements View.OnClickListener,
        AutoRefreshListView.IAutoListListener {
    /**
     * Backing list of the adapter, which is built on this same list. handleLvData changes it on
     * the main thread, and the handler then calls notifyDataSetChanged.
     */
    private List<CCPBVO> orderList = new ArrayList<CCPBVO>();
    private KcPhoneAdapter kcAdapter;
    private AutoRefreshListView listview;
    private Handler listDataHandler;

    /**
     * Set when a worker starts and cleared by the list handler on any message, so a load or search
     * started while one runs is dropped.
     */
    private boolean isSending = false;
    private EditText phoneNum;
/**
 * Zero-based page to request next. onLoadMore raises it, and a failed load-more lowers it again.
 */
private int pageIndex = 0;
    /**
     * Last page index reported by the server, kept as the string from Conversion. fetchOrdersData
     * only calls the server while pageIndex is not above it.
     */
    private String page = "0";
    /**
     * Phone number sent with each history request. Only a valid search click sets it, and emptying
     * the field clears it.
     */
    private String phoneNumS;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kc_recorder);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_history_ph_title));

        /* 返回 */
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.kc_recroder_ima).setOnClickListener(this);
        findViewById(R.id.kc_recroder_delete).setOnClickListener(this);

        phoneNum = (EditText) findViewById(R.id.kc_recorder_edi);
        ContentTextWatcher contentWathcer = new ContentTextWatcher(phoneNum);
        phoneNum.addTextChangedListener(contentWathcer);
        
        
        kcAdapter = new KcPhoneAdapter(this, orderList, R.layout.ccpb_listitem);
        listview = (AutoRefreshListView) findViewById(R.id.kc_recorder_listview);
        listview.enablePullLoad(true);
        listview.setAdapter(kcAdapter);
        listview.setPageSize(10);
        listview.setAutoListListener(this);
        // The handler is created on the main thread, so messages posted from the worker run there
        // and may touch the views.
        listDataHandler = getLvHandler(listview, kcAdapter, pageIndex);

        if(orderList.isEmpty()){
            listview.startRefresh(false);
        }
    }

    private class ContentTextWatcher implements TextWatcher {
        private EditText et;
        public ContentTextWatcher(EditText et) {
            this.et = et;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Only an empty field resets the search phone and hides the delete button. Typing a
            // number changes nothing until the search button is clicked.
            if (TextUtils.isEmpty(s.toString())) {
                phoneNumS = "";
                findViewById(R.id.kc_recroder_delete).setVisibility(View.GONE);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private void loadLvData(final String indexId, final Handler handler, final int action) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                // The worker only acts for the INIT, REFRESH and SCROLL list actions. Any other
                // code leaves isSending stuck at true, because no message comes back to clear it.
                public void run() {
                    if (action == A.LISTVIEW_ACTION_REFRESH || action == A.LISTVIEW_ACTION_SCROLL
                            || action == A.LISTVIEW_ACTION_INIT) {
                        try {
                            // A result of 1093 carries the list. A result of HANDLE_ERR carries a
                            // WSError, and any unexpected exception is turned into a FINAL_ERR
                            // WSError so the handler can always cast it.
                            List<CCPBVO> list = fetchOrdersData(indexId);
                            UIHelper.sendMsgToHandler(handler, 1093, action, list);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, e);
                        } catch (Exception e) {
                            A.e("final err,", e);
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action,
                                    new WSError(A.FINAL_ERR));
                        }
                    }
                };
            }.start();
        }
    }

    private Handler getLvHandler(final AutoRefreshListView lv,
            final BaseAdapter adapter, final int startPage) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared first, for success and error alike, so the next pull or scroll can start
                // a new request.
                isSending = false;
                if (msg.what == 1093) {
                    int lvSum = handleLvData(msg.obj, msg.arg1);
                    listview.setResultSize(lvSum);
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time)
                            + (new Date()).toLocaleString());
                } else if (msg.what == A.HANDLE_ERR) {
                    listview.setResultSize(-1);
                    if (msg.arg1 == A.LISTVIEW_ACTION_SCROLL) {
                        // Undoes the advance made by onLoadMore, so the next scroll asks for the
                        // same page again. Example: loading page 2 fails, pageIndex goes back from
                        // 2 to 1, and the next scroll requests 2 again.
                        pageIndex = pageIndex - 1;
                    }
                    WSError e = (WSError) msg.obj;
                    // Error code 1094 goes to the common error handling. Other errors show the
                    // common message, or a toast with the error text when showCommonErr returns
                    // false.
                    if (e.getErrCode() == 1094) {
                        UIHelper.commErrProcess(UIKcPhoneRecorder.this, e);
                    } else if (!Tools.showCommonErr(UIKcPhoneRecorder.this,e)) {
                        Tools.showToast(UIKcPhoneRecorder.this, e.getMessage());
                    }
                }
                // Runs for every message, so the refresh indicator stops and the adapter redraws
                // whatever the outcome.
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    @SuppressWarnings("unchecked")
    private int handleLvData(Object obj, int what) {
        List<CCPBVO> list = (List<CCPBVO>) obj;
        int lvDataSum = 0;
        if (what == A.LISTVIEW_ACTION_INIT || what == A.LISTVIEW_ACTION_REFRESH) {
            orderList.clear();
        }
        if (!list.isEmpty()) {
            lvDataSum = list.size();
            switch (what) {
            case A.LISTVIEW_ACTION_INIT:
                orderList.clear();
                orderList.addAll(list);
                break;
            case A.LISTVIEW_ACTION_REFRESH:
                orderList.clear();
                orderList.addAll(list);
                break;
            // A load-more (SCROLL) appends to the current rows. INIT and REFRESH replace them.
            case A.LISTVIEW_ACTION_SCROLL:
                for(CCPBVO order :list){
                    orderList.add(order);
                }
                break;
            }
        }
        return lvDataSum;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            finish();
            break;
            case R.id.kc_recroder_delete:
                phoneNum.setText("");
                phoneNumS="";
                findViewById(R.id.kc_recroder_delete).setVisibility(View.GONE);
                break;
            case R.id.kc_recroder_ima:
            // The field must be non-empty and pass Tools.isMobileNo. The search then restarts at
            // page 0 with this number and shows the delete button.
            if(!TextUtils.isEmpty(phoneNum.getText().toString())){
                if(Tools.isMobileNo(phoneNum.getText().toString())){
                    this.pageIndex = 0;
                    page = "0";
                    phoneNumS = phoneNum.getText().toString();
                    loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_REFRESH);
                    findViewById(R.id.kc_recroder_delete).setVisibility(View.VISIBLE);
                }else{
                    Tools.showToast(this, getString(R.string.regist_phone_num_rules));
                }
            }else{
                Tools.showToast(this, getString(R.string.kc_toos1));
            }
        break;
        default:
            break;
        }
    }

    /**
     * Runs on the worker thread, and its argument is the page index as a string, sent as the page
     * parameter. It throws WSError when the network is down. Otherwise it posts to the history
     * service only while pageIndex is at most page, and after each call it stores the server's
     * last page index in page.
     */
    private List<CCPBVO> fetchOrdersData(String pageSize) throws WSError {
     // 检查网络状况
        if (!Tools.isNetAvail(this)) {
            throw new WSError(A.NET_UNAVAILABLE);
        }
        // 加载数据
        double page1 = Tools.parse(String.valueOf(page));
        double indexPage = Tools.parse(String.valueOf(pageIndex));
        // Example: with page "2", indexes 0, 1 and 2 are fetched. A scroll to index 3 returns an
        // empty list without a request, and handleLvData then appends nothing.
        if(indexPage<=page1){
            Map<String, String> params = new HashMap<String, String>();
            params.put("customerNo", AppContext.getCustomerNo());
            params.put("page", pageSize);
            params.put("phone", phoneNumS);
            String resultInfo = Caller.doPost1(params, AppContext.getLtLoginKey(),
                    (A.LEFU_CUSTOMERAPP + "vas/getphonechargehistory"));
            KcRecorderResult result = LefuTMsgParser.parseCCPBResultKCP(resultInfo);
            page = Conversion(result.totalNum);
            A.i("PAGE----totalnum--"+page);
            return result.ccpbList;
        }
        return new ArrayList<CCPBVO>();
    }

    @Override
    public void onRefresh() {
        // Both counters go back to 0, so the check in fetchOrdersData (0 <= 0) lets the first page
        // through whatever page held before.
        this.pageIndex = 0;
        page = "0";
        loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_REFRESH);
    }
    @Override
    public void onLoadMore() {
        // pageIndex is advanced before the request. If the request is skipped because isSending is
        // set, the index stays where it is.
        if (!isSending) {
            this.pageIndex = this.pageIndex + 1;
        }
        loadLvData(String.valueOf(this.pageIndex), listDataHandler, A.LISTVIEW_ACTION_SCROLL);
    }
    /**
     * Turns a total row count into the last zero-based page index for pages of 10. a/10 is integer
     * division, so the floor does not change it. Examples: 25 has remainder 5, so 25/10 gives "2";
     * 30 has remainder 0, so 3 - 1 gives "2"; 0 gives "-1", so later load-mores fetch nothing. An
     * empty total returns null, and text that does not parse returns an empty string.
     */
    private String Conversion(String total){
        if (TextUtils.isEmpty(total)) {
            return null;
        }
        try {
            int a =Integer.parseInt(total);/*总条数*/
        int b=a%10;/*取余*/
        if(b == 0){
            return  (String.valueOf((int)Math.floor(a/10)-1));
        }else{
            return (String.valueOf((int)Math.floor(a/10)));
        }
        } catch (Exception e) {
            A.e("Conversion :"+e);
        }
         return "";
    }
}
