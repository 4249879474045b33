/*
 * Shows the top-up history for one mobile number in a pull-to-refresh list that loads ten rows per
 * page. A search, a pull refresh or a load-more each calls loadLvData, which runs fetchOrdersData
 * on a worker thread and posts either the rows or a WSError to the handler built by getLvHandler.
 * That handler runs on the main thread, merges the rows through handleLvData and updates the list.
 * The load steps share pageIndex (the page to request), page (the last page index worked out from
 * the server's total) and phoneNumS (the number last searched), and isSending lets only one load
 * run at a time.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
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

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.KcPhoneAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.CCPBVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KcRecorderResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 快充-话费交易记录
 * </pre>
 */
public class UIKcPhoneRecorder extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
    private AutoRefreshListView listview;
    private KcPhoneAdapter kcAdapter;
    /**
     * Backing list shared with the adapter; only handleLvData changes it, on the main thread, and
     * the handler then calls notifyDataSetChanged.
     */
    private List<CCPBVO> orderList = new ArrayList<CCPBVO>();
    /**
     * Set when a load starts and cleared by the result handler; while it is set, further loads are
     * dropped, not queued.
     */
    private boolean isSending = false;
    private Handler listDataHandler;
    /**
     * Zero-based page to request next; onRefresh and a search reset it to 0, onLoadMore advances
     * it, and a failed load-more steps it back.
     */
    private int pageIndex = 0;
    /**
     * Highest zero-based page index known from the server's total, kept as text from Conversion;
     * it starts at "0" so that page 0 passes the check in fetchOrdersData.
     */
    private String page = "0";

    private EditText phoneNum;
    /**
     * Number last accepted by the search button; every page request sends this value, not the live
     * field text, and it is emptied when the field is cleared.
     */
    private String phoneNumS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_kc_recorder);
        initViews();
    }

    /**
     * <pre>
     * 初始化View
     * </pre>
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title))
                .setText(getString(R.string.kc_history_ph_title));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        findViewById(R.id.kc_recroder_ima).setOnClickListener(this);
        findViewById(R.id.kc_recroder_delete).setOnClickListener(this);

        phoneNum = (EditText) findViewById(R.id.kc_recorder_edi);
        phoneNum.addTextChangedListener(new ContentTextWatcher(phoneNum));

        kcAdapter =
                new KcPhoneAdapter(UIKcPhoneRecorder.this, orderList, R.layout.me_ccpb_listitem);
        listview = (AutoRefreshListView) findViewById(R.id.kc_recorder_listview);
        listview.enablePullLoad(true);
        listview.setAdapter(kcAdapter);
        // Ten rows per page matches the division by ten in Conversion.
        listview.setPageSize(10);
        listview.setAutoListListener(this);

        // The handler is built here on the main thread, so its handleMessage runs there and may
        // touch views and orderList.
        listDataHandler = getLvHandler(listview, kcAdapter, pageIndex);
        // orderList is still empty in a new activity, so the list is asked to start a refresh as
        // soon as the screen opens.
        if (orderList.isEmpty()) {
            listview.startRefresh(false);
        }
    }

    /**
     * <pre>
     * ListView数据加载
     * </pre>
     * 
     * @param pageIndex 页码
     * @param handler 处理器
     * @param action 操作，INIT/REFRESH-刷新，SCROLL-加载更多
     */
    private void loadLvData(final String pageIndex, final Handler handler, final int action) {
        // A call made while a load is in flight is dropped with no signal to the caller;
        // onLoadMore checks isSending itself so it does not advance the page for a dropped load.
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    // INIT and REFRESH replace the list and SCROLL appends; any other action
                    // starts a thread that does nothing and never clears isSending.
                    if (action == MeA.LISTVIEW_ACTION_REFRESH || action == MeA.LISTVIEW_ACTION_SCROLL || action == MeA.LISTVIEW_ACTION_INIT) {
                        try {
                            List<CCPBVO> newList = fetchOrdersData(pageIndex);
                            // 1093 is the success code that getLvHandler checks for; the action
                            // goes with the rows so the handler knows whether to replace or
                            // append.
                            UIHelper.sendMsgToHandler(handler, 1093, action, newList);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            // Any other exception, such as a NumberFormatException from the page
                            // check, becomes a WSError, so the handler can always cast msg.obj to
                            // WSError.
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, new WSError(MeA.FINAL_ERR));
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * <pre>
     * ListView数据加载结果处理器
     * </pre>
     * 
     * @param lv ListView对象
     * @param adapter 适配器
     * @param page 页码
     * @return 处理器
     */
    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter,
            final int page) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared first, so that both success and error unlock the next load.
                isSending = false;
                if (msg.what == 1093) {
                    int resultSize = handleLvData(msg.obj, msg.arg1);
                    // Passes the number of rows received, 0 when nothing new came back, to the
                    // list view; the error branch passes -1 instead.
                    listview.setResultSize(resultSize);
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time)
                            + new Date().toLocaleString());
                } else if (msg.what == MeA.HANDLE_ERR) {
                    listview.setResultSize(-1);
                    if (msg.arg1 == MeA.LISTVIEW_ACTION_SCROLL) {
                        // Undoes the advance made in onLoadMore, so the next load-more asks for
                        // the same page again.
                        pageIndex = pageIndex - 1;
                    }
                    WSError e = (WSError) msg.obj;
                    // Code 1094 goes to the shared error routine; other codes go to showCommonErr,
                    // and a toast with the message is shown when that returns false.
                    if (e.getErrCode() == 1094) {
                        UIHelper.commErrProcess(UIKcPhoneRecorder.this, e);
                    } else if (!MeTools.showCommonErr(UIKcPhoneRecorder.this, e)) {
                        MeTools.showToast(UIKcPhoneRecorder.this, e.getMessage());
                    }
                }
                // Runs for both outcomes, so the refresh indicator stops and the adapter redraws
                // from orderList.
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * <pre>
     * ListView数据加载结果处理
     * </pre>
     * 
     * @param obj 结果集
     * @param action 操作
     * @return 加载数据结果集个数
     */
    private int handleLvData(Object obj, int action) {
        @SuppressWarnings("unchecked")
        List<CCPBVO> newList = (List<CCPBVO>) obj;
        // Example: a refresh that returns 3 rows leaves orderList holding just those 3 and returns
        // 3; a load-more that returns 0 rows leaves the list as it was and returns 0.
        int reSize = 0;
        // A refresh or a new search replaces the rows, so an empty result clears them.
        if (action == MeA.LISTVIEW_ACTION_INIT || action == MeA.LISTVIEW_ACTION_REFRESH) {
            orderList.clear();
        }
        if (!newList.isEmpty()) {
            reSize = newList.size();
            switch (action) {
                case MeA.LISTVIEW_ACTION_INIT:
                    orderList.clear();
                    orderList.addAll(newList);
                    break;
                case MeA.LISTVIEW_ACTION_REFRESH:
                    orderList.clear();
                    orderList.addAll(newList);
                    break;
                case MeA.LISTVIEW_ACTION_SCROLL:
                    for (CCPBVO orderVO : newList) {
                        orderList.add(orderVO);
                    }
                    break;
            }
        }
        return reSize;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.kc_recroder_ima:
                // A search needs a non-empty, valid mobile number; it then resets paging and
                // stores the number in phoneNumS before starting the refresh load.
                if (!TextUtils.isEmpty(phoneNum.getText().toString())) {
                    if (MeTools.isMobileNo(phoneNum.getText().toString())) {
                        pageIndex = 0;
                        page = "0";
                        phoneNumS = phoneNum.getText().toString();
                        loadLvData(String.valueOf(pageIndex), listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
                        // The delete button is shown only after a search has been started.
                        findViewById(R.id.kc_recroder_delete).setVisibility(View.VISIBLE);
                    } else {
                        MeTools.showToast(UIKcPhoneRecorder.this,getString(R.string.regist_phone_num_rules));
                    }
                } else {
                    MeTools.showToast(UIKcPhoneRecorder.this,getString(R.string.kc_toos1));
                }
                break;
            case R.id.kc_recroder_delete:
                // Clearing the field also empties phoneNumS, as the text watcher does, but the
                // rows already shown stay until the next load.
                phoneNum.setText("");
                phoneNumS = "";
                findViewById(R.id.kc_recroder_delete).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * <pre>
     * 获取话费充值记录数据
     * </pre>
     * 
     * @return 刷新数据结果
     */
    private List<CCPBVO> fetchOrdersData(String pageIndex) throws WSError {
        // With no network a WSError is thrown, and loadLvData passes it to the handler as
        // HANDLE_ERR.
        if (MeTools.isNetAvail(UIKcPhoneRecorder.this)) {
            List<CCPBVO> CCPBVO = new ArrayList();
            double intPage = Double.parseDouble(String.valueOf(page));
            // The bound check reads the field pageIndex, while the request below sends the
            // parameter of the same name; every caller passes String.valueOf of the field, so the
            // two agree.
            double indexPage = Double.parseDouble(String.valueOf(this.pageIndex));
            // Past the last known page no request is made and an empty list comes back, which the
            // handler reports as zero new rows.
            if (indexPage <= intPage) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("customerNo", AppContext.getCustomerNo());
                paramMap.put("page", pageIndex);
                paramMap.put("phone", phoneNumS);

                String response = Caller.doPost1(paramMap, AppContext.getLtLoginKey(),
                        MeA.LEFU_CUSTOMERAPP + "vas/getphonechargehistory");
                KcRecorderResult result = LefuTMsgParser.parseCCPBResultKCP(response);
                CCPBVO = result.ccpbList;
                // The server's total row count becomes the last page index used by later bound
                // checks; see Conversion.
                page = Conversion(result.totalNum);
                MeA.i("PAGE----totalnum--" + page);
                return CCPBVO;
            } else {
                return new ArrayList<CCPBVO>();
            }

        } else {
            throw new WSError(MeA.NET_UNAVAILABLE);
        }
    }

    @Override
    public void onRefresh() {
        // Both counters go back to the start so that page 0 passes the bound check again, whatever
        // the previous total was.
        pageIndex = 0;
        page = "0";
        loadLvData(String.valueOf(pageIndex), listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
    }

    @Override
    public void onLoadMore() {
        // The index is advanced before the bound check in fetchOrdersData, so it keeps growing on
        // each load-more past the last page; a load-more dropped while one is in flight keeps it.
        if (!isSending) {
            pageIndex = pageIndex + 1;
        }
        loadLvData(String.valueOf(pageIndex), listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
    }

    private String Conversion(String totalNum1) {
        String resulte = null;
        // An empty total yields null and a non-numeric one yields "", and either makes
        // Double.parseDouble throw on the next page fetch; that exception is reported as a
        // FINAL_ERR WSError.
        if (TextUtils.isEmpty(totalNum1)) {
            return resulte;
        }
        try {
            // Example: a total of 25 gives 25 % 10 = 5, so 25 / 10 = 2 and pages 0 to 2 are
            // allowed; a total of 20 gives 20 / 10 - 1 = 1, so pages 0 and 1; a total of 0 gives
            // -1, so every later load-more returns empty. The division is integer division, so
            // Math.floor changes nothing.
            int totalNum = Integer.parseInt(totalNum1);
            if ((totalNum%10)==0){
                resulte = String.valueOf((int) Math.floor(totalNum / 10)-1);
            }else {
                resulte = String.valueOf((int) Math.floor(totalNum / 10));
            }
        } catch (Exception e) {
            MeA.e("Conversion :"+e);
            resulte = "";
        }
        return resulte;
    }

    /**
     * Once the field is emptied, hides the delete button and forgets the searched number; other
     * edits leave phoneNumS unchanged until the search button is pressed.
     */
    private class ContentTextWatcher implements TextWatcher {
        private EditText et;

        public ContentTextWatcher(EditText et) {
            this.et = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (TextUtils.isEmpty(s.toString())) {
                phoneNumS = "";
                findViewById(R.id.kc_recroder_delete).setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
