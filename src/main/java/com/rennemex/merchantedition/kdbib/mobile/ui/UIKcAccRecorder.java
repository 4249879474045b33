/*
 * Lists the merchant's charge history ten rows per page in a pull-to-refresh list. A refresh or
 * load-more calls loadLvData, which fetches one page on a worker thread through fetchOrdersData
 * and posts it to the Handler built by getLvHandler. On the main thread, that handler merges the
 * rows through handleLvData into orderList, the list the adapter shows. The fields isSending,
 * pageIndex and page link these steps: they allow one request at a time, hold the last loaded
 * page, and hold the last page index the server's total allows.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.KcAccountAdapter;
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

public class UIKcAccRecorder extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener{
    private AutoRefreshListView listview;
    private KcAccountAdapter kcAdapter;
    private Handler listDataHandler;
    private List<CCPBVO> orderList = new ArrayList<CCPBVO>();
    /**
     * Set on the calling thread when a load starts and cleared by the handler on both success and
     * error.
     */
    private boolean isSending = false;
    /**
     * Zero-based index of the last page loaded; it is bumped only when a load-more result arrives.
     */
    private int pageIndex = 0;
    /**
     * Last valid page index as text, derived from the server's total by Conversion; "0" until the
     * first response.
     */
    private String page = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_kc_recorder);
        initViews();
    }

    private void initViews() {
        TextView view = (TextView) findViewById(R.id.main_head_title);
        view.setText(getString(R.string.kc_history_title));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.kc_recroder_ima).setOnClickListener(this);
        findViewById(R.id.kc_recroder_delete).setOnClickListener(this);
        findViewById(R.id.kc_recorder_lay876).setVisibility(View.GONE);
        kcAdapter = new KcAccountAdapter(this , orderList, R.layout.me_ccpb_listitem);
        listview = (AutoRefreshListView) findViewById(R.id.kc_recorder_listview);
        listview.enablePullLoad(true);
        listview.setAdapter(kcAdapter);
        listview.setPageSize(10);
        listview.setAutoListListener(this);
        // The page size of 10 here matches the divisor in Conversion.
        listDataHandler = getLvHandler(listview, kcAdapter, 10);
        if(orderList.isEmpty()){
            listview.startRefresh(false);
        }

    }

    // Loads one page of records on a worker thread and posts the result to the handler
    private void loadLvData(final String indexId, final Handler handler, final int action) {
            // A call made while a request is in flight is dropped, not queued.
            if (!isSending) {
                isSending = true;  
                new Thread() {
                    public void run() {
                        if (action == MeA.LISTVIEW_ACTION_REFRESH || action == MeA.LISTVIEW_ACTION_SCROLL || action == MeA.LISTVIEW_ACTION_INIT) {
                            try {
                                    // The handler treats what 1031 as success, arg1 as the action
                                    // and obj as the fetched list.
                                    UIHelper.sendMsgToHandler(handler, 1031, action, 
                                            fetchOrdersData(indexId));
                            } catch (WSError e) {
                                UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
                            } catch(Exception e){
                                MeA.e("final err,", e);
                                UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, 
                                        new WSError(MeA.FINAL_ERR));
                            }
                        }
                    };
                }.start();
        }
    }

    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            public void handleMessage(Message msg) {
                isSending = false;
                 if (msg.what == 1031) {
                    // A failed load-more leaves pageIndex unchanged, so the next attempt asks for
                    // the same page; for example, 0 requests "1" and becomes 1 only on success.
                    if (msg.arg1 == MeA.LISTVIEW_ACTION_SCROLL) {
                        pageIndex++;
                    }
                    int resultSize = handleLvData(msg.obj, msg.arg1);
                    listview.setResultSize(resultSize);
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == MeA.HANDLE_ERR) {
                    listview.setResultSize(-1);
                    WSError e = (WSError) msg.obj;
                    // Code 786 goes to commErrProcess; for other codes, a toast of the message is
                    // shown when showCommonErr returns false.
                    if (e.getErrCode() == 786) {
                        UIHelper.commErrProcess(UIKcAccRecorder.this, e);
                    } else if (!MeTools.showCommonErr(UIKcAccRecorder.this, e)){
                        MeTools.showToast(UIKcAccRecorder.this, e.getMessage());
                    }
                }
                // Runs for both outcomes so the refresh indicator stops and the list redraws.
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the number of rows in the response. An empty response leaves orderList untouched and
     * returns 0; INIT and REFRESH replace the rows, and SCROLL appends them.
     */
    private int handleLvData(Object list, int what) {
        int listSize = 0;
        List<CCPBVO> orderList2= (List<CCPBVO>) list;
        if(!orderList2.isEmpty()){

            listSize = orderList2.size();
            switch (what) {
            case MeA.LISTVIEW_ACTION_INIT:
                orderList.clear();
                orderList.addAll(orderList2);
                break;
            case MeA.LISTVIEW_ACTION_REFRESH:
                orderList.clear();
                orderList.addAll(orderList2);
                break;
            case MeA.LISTVIEW_ACTION_SCROLL:
                if(orderList.size()>0){
                for(CCPBVO s : orderList2){
                    orderList.add(s);
                }
                
            }else{
                    orderList=orderList2;
                    }
                break;
            }
        }
        return listSize;
    }

    /**
     * Runs on the worker thread. It throws NET_UNAVAILABLE when offline and returns an empty list
     * without a request when indexId is past page. For example, a total of 25 sets page to "2", so
     * index "3" gets nothing.
     */
    private ArrayList<CCPBVO> fetchOrdersData(String indexId) throws WSError {
        //获取服务端发送的数据
        KcRecorderResult list = new KcRecorderResult();
        if (MeTools.isNetAvail(this)) {
            // After a refresh, page is "0", so only index 0 passes. If Conversion left page null
            // or empty, parsing throws here and the loader reports FINAL_ERR.
            if( Double.parseDouble(String.valueOf(indexId)) <= Double.parseDouble(String.valueOf(page)) ) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("customerNo", AppContext.getCustomerNo());
                params.put("page", indexId);
                String URL = MeA.LEFU_CUSTOMERAPP + "vas/getmerchantchargehistory";
                String requestBody = Caller.doPost1(params,AppContext.getLtLoginKey(),URL);
                list = LefuTMsgParser.parseCCPBResultKCA(requestBody);
                // Updates the last page index from the server total so later load-more calls know
                // where to stop.
                page = Conversion(list.totalNum);
                return list.ccpbList;
            } else {
                return new ArrayList<CCPBVO>();
            }
        } else {
            // network unavailable
            throw new WSError(MeA.NET_UNAVAILABLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.main_head_back:
            finish();
            break;

        default:
            break;
        }
    }
    
    @Override
    public void onRefresh() {
        // Both are reset so the first page request, index 0, passes the check in fetchOrdersData.
        pageIndex = 0;
        page="0";
        loadLvData(String.valueOf(pageIndex), listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
    }

    @Override
    public void onLoadMore() {
        // Requests the page after the last loaded one; pageIndex itself is advanced by the
        // handler.
        loadLvData(String.valueOf(pageIndex + 1), listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
    }
        /**
         * Turns a total count into the zero-based last page index at 10 rows per page: 25 gives
         * "2", 30 gives 3 - 1 = "2", and 0 gives "-1", so every index then fails the check. Empty
         * input gives null.
         */
        private String Conversion(String temp){
    	if(TextUtils.isEmpty(temp)){
    		return null;
    	}
    	try {
			int l = Integer.parseInt(temp);
			int z = l % 10;
			if(z == 0){
				return String.valueOf((int) (Math.floor(l / 10) -1));
			}else{
				return String.valueOf((int)Math.floor(l / 10));
			}
		} catch (Exception e) {
		}
    	// Reached only when temp is not a valid integer.
    	return "";
    }
}
