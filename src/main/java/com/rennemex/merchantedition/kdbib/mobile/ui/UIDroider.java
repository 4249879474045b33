/*
 * Shows a keyword-searchable, paged list of questions fetched from a server. The list's load-more
 * callback chooses either a first load or an append keyed by the last shown question's qId, and
 * loadLvData runs fetchData on a new thread. That thread posts either the page or a WSError to the
 * Handler built by getLvHandler, which merges the page into qstnList through handleLvData and ends
 * the list's loading state. The isSending flag is set before the thread starts and cleared in the
 * Handler, so only one request runs at a time.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.DroiderAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.QuestionVO;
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

public class UIDroider extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {

    private List<QuestionVO> qstnList = new ArrayList<QuestionVO>();
    private AutoRefreshListView lvQstn;
    private DroiderAdapter lvQstnAdapter;
    private Handler listDataHandler;
    /**
     * Set in loadLvData and cleared only when the Handler receives a message; while it is true,
     * further load requests are dropped.
     */
    private boolean isSending = false;

    private EditText keyWords;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_droider_ui);
        this.initViews();

        this.initListView();
    }

    private void initViews() {
        ((TextView) this.findViewById(R.id.main_head_title)).setText(R.string.sc_online_service);
        this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        this.findViewById(R.id.main_head_back).setOnClickListener(this);
        this.findViewById(R.id.send_key_001).setOnClickListener(this);
        keyWords = (EditText) findViewById(R.id.key_words_et);
    }

    private void initListView() {
        // The adapter is given qstnList itself, which handleLvData clears, refills or appends to
        // in place.
        lvQstnAdapter = new DroiderAdapter(this, qstnList, R.layout.me_droider_listitem);
        lvQstn =  (AutoRefreshListView) this.findViewById(R.id.droider_listview);
        lvQstn.enablePullRefresh(false);
        lvQstn.enablePullLoad(true);
        lvQstn.setAdapter(lvQstnAdapter);
        lvQstn.setAutoListListener(this);
        // Same value as the "length" parameter that fetchData sends to the server.
        lvQstn.setPageSize(10);
        listDataHandler = this.getLvHandler(this.lvQstn, lvQstnAdapter, 10);

        // 第一次自动加载
        if (qstnList.isEmpty()) {
            lvQstn.startLoadMore(true);
        }
    }

    /**
     * 线程中加载数据
     */
    private void loadLvData(final String indexId, final Handler handler, final int action) {
        // A load-more that arrives while a request is in flight returns without doing anything.
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    // Only the INIT, REFRESH and SCROLL list actions send a request
                    if (action == MeA.LISTVIEW_ACTION_REFRESH ||
                            action == MeA.LISTVIEW_ACTION_SCROLL ||
                            action == MeA.LISTVIEW_ACTION_INIT) {
                        try {
                            List<QuestionVO> list = fetchData(indexId);
                            UIHelper.sendMsgToHandler(handler, MeA.DROID_QUESTION_SUCCESS, action, list);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            // Any other exception is logged and wrapped in a WSError with
                            // FINAL_ERR, so the Handler can always cast msg.obj to WSError.
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, new WSError(MeA.FINAL_ERR));
                        }
                    }
                }
            }.start();
        }
    }

    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter,
                                 final int pageSize) {

        return new Handler() {
            public void handleMessage(Message msg) {
                // Closes the dialog opened by startSend on success and on error alike.
                MeTools.closeDialog();

                isSending = false;
                if (msg.what == MeA.DROID_QUESTION_SUCCESS) {// 成功消息处理
                    // msg.arg1 is read as the list action (INIT, REFRESH or SCROLL) that
                    // handleLvData switches on.
                    int resultSize = handleLvData(msg.obj, msg.arg1);
                    lvQstn.setResultSize(resultSize);
                    lv.stopLoadMore(UIDroider.this.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == MeA.HANDLE_ERR) {// 失败消息处理
                    // Errors report a result size of -1, while a successful empty page reports 0.
                    lvQstn.setResultSize(-1);
                    WSError e = (WSError) msg.obj;
                    // Code DROID_QUESTION_FAILED goes to the shared error handling; any other error
                    // falls back to a toast when MeTools does not handle it.
                    if (e.getErrCode() == MeA.DROID_QUESTION_FAILED) {
                        UIHelper.commErrProcess(UIDroider.this, e);
                    } else if (!MeTools.showCommonErr(UIDroider.this, e)) {
                        MeTools.showToast(UIDroider.this, e.getMessage());
                    }
                }
                // Runs after both branches, so the list leaves its loading state whatever the
                // outcome.
                lv.stopRefresh();
            }
        };
    }

    /**
     * Returns the size of the page received, not the number of rows added: a SCROLL page of 10
     * where 3 qIds are already shown returns 10 and appends 7.
     */
    private int handleLvData(Object obj, int what) {
        List<QuestionVO> list = (List<QuestionVO>) obj;
        int resultSize = 0;
        // An empty page returns 0 before the switch, so even a REFRESH leaves qstnList as it was.
        if (list.isEmpty()) {
            return resultSize;
        }
        resultSize = list.size();
        switch (what) {
            // No break here: INIT falls through into the REFRESH case, so both end with the list
            // replaced by the new page.
            case MeA.LISTVIEW_ACTION_INIT: {
                qstnList.clear();// 先清除原有数据
            }
            case MeA.LISTVIEW_ACTION_REFRESH: {
                qstnList.clear();
                qstnList.addAll(list);
                break;
            }
            case MeA.LISTVIEW_ACTION_SCROLL: {
            	// Each incoming question is compared by qId against every question already in the
            	// list, and only those with no match are appended.
            	if(qstnList.size()>0){
            		// 只追加尚未存在的问题
            		for(QuestionVO vo : list){
            			boolean b = false;
                		for(QuestionVO agt : qstnList){
                			if(agt.qId.equals(vo.qId)){
                				b = true;
                				break;
                			}
                		}
                		if(!b){
                			qstnList.add(vo);
                		}
                	}
            	}else {
            		qstnList = list;
                }
                break;
            }
        }
        return resultSize;
    }

    /**
     * call server api,获取客服问题
     *
     * @throws com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError
     */
    private List<QuestionVO> fetchData(final String indexId) throws WSError {
        // Checked before building the request; the NET_UNAVAILABLE error reaches the Handler as a
        // HANDLE_ERR message.
        if (!MeTools.isNetAvail(this)) {
            throw new WSError(MeA.NET_UNAVAILABLE);
        }
        // 1.部署参数
        String ret = null;

        String url = MeA.LEFU_CUSTOMERAPP_NEW + "user/getquestion";
        Map<String , String> params = new HashMap<String,String>();
        // 可选，模糊搜索关键字
        params.put("word", keyWords.getText().toString().trim());
        // 列表长度
        params.put("length", String.valueOf(10));
        // 最后一条记录的id，上拉刷新需传，首次查询可忽略
        if (!"-1".equals(indexId)) {
            // "-1" is the value onLoadMore passes for a first load; any other indexId is the last
            // shown question's qId, so the server returns the page after it.
            params.put("qId", indexId);

        }
        // Posts with the login key from AppContext, and the response string is parsed into the
        // question list.
        ret = Caller.doPost1(params, AppContext.getLtLoginKey(), url);
        // 3.解析
        return LefuTMsgParser.parseDroiderData(ret).qstnList;
    }

    /**
     * Left empty because initListView turns pull-to-refresh off.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // An empty list requests the first page as REFRESH with "-1"; otherwise it is a SCROLL
        // after the last row, e.g. with rows ending in qId "q10" the request sends qId=q10.
        if (qstnList.isEmpty()) {
            this.loadLvData("-1", listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
        } else {
            this.loadLvData(qstnList.get(qstnList.size() - 1).qId, listDataHandler,
                    MeA.LISTVIEW_ACTION_SCROLL);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back: {
                finish();
                break;
            }
            case R.id.send_key_001:{
                this.startSend();
                break;
            }
        }
    }

    private void startSend(){
        // A keyword that is blank after trimming shows a hint toast and starts no search or
        // dialog.
        if ("".equals(keyWords.getText().toString().trim())){
            MeTools.showToast(this,getString(R.string.os_btn_input_hint));
            return;
        }
        MeTools.showDialog(this);
        // The list is cleared first so that onLoadMore sees it empty and runs a first load
        // (REFRESH) with the new keyword, not an append.
        qstnList.clear();
        lvQstnAdapter.notifyDataSetChanged();
        lvQstn.startLoadMore(true);
    }


    @Override
    public boolean onKeyDown(final int keyCode,final KeyEvent event) {
        // The back key finishes the screen directly, the same as the header back button.
        if(keyCode ==KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
