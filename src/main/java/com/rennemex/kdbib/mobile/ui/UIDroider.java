/*
 * A question screen: the user types words and presses send, the list is emptied and a load starts
 * through the list view, which calls back onLoadMore. onLoadMore picks the REFRESH action with
 * "-1" when the list is empty, or SCROLL with the last item's qId. loadLvData runs fetchData on a
 * worker thread and posts the outcome to the Handler built by getLvHandler. That Handler clears
 * isSending, merges rows through handleLvData and stops the list's loading state. qstnList is the
 * list handed to DroiderAdapter, and isSending lets only one load run at a time.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.DroiderAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.DroiderResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.QuestionVO;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 智能助理问答主界面
 */
@Deprecated
public class UIDroider extends BasicActivity implements
        View.OnClickListener, AutoRefreshListView.IAutoListListener {

    private AutoRefreshListView lvQstn;

    /**
     * Built once in initListView; every result or error from loadLvData is posted here and handled
     * on the thread that created it.
     */
    private Handler listDataHandler;

    private EditText keyWords;

    /**
     * Backing list of the adapter; INIT, REFRESH and SCROLL results are merged into it in place.
     */
    private List<QuestionVO> qstnList = new ArrayList<QuestionVO>();

    private DroiderAdapter lvQstnAdapter;

    /**
     * Set true only in loadLvData and cleared only when the handler receives a message, so a load
     * asked for while one is running is dropped, not queued.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.droider_ui);
        initViews();
        initListView();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.sc_online_service);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.send_key_001).setOnClickListener(this);
        keyWords = (EditText) findViewById(R.id.key_words_et);
    }

    private void initListView() {
        lvQstnAdapter = new DroiderAdapter(this, qstnList, R.layout.droider_listitem);
        lvQstn = (AutoRefreshListView) findViewById(R.id.droider_listview);
        lvQstn.enablePullRefresh(false);
        lvQstn.enablePullLoad(true);
        lvQstn.setAdapter(lvQstnAdapter);
        lvQstn.setAutoListListener(this);
        // The page size 10 here matches the pageSize given to getLvHandler and the "length" value
        // fetchData sends.
        lvQstn.setPageSize(10);
        listDataHandler = getLvHandler(lvQstn, lvQstnAdapter, 10);
        // On a new screen the list is empty, so a first load starts at once and goes through
        // onLoadMore as action LISTVIEW_ACTION_REFRESH.
        if (qstnList.isEmpty())
            lvQstn.startLoadMore(true);
    }

    /**
     * Runs fetchData on a new thread and posts the result to handler as what DROID_QUESTION_SUCCESS
     * with the list, or as what HANDLE_ERR with a WSError; the action is carried in arg1. Actions
     * other than the INIT, REFRESH and SCROLL list actions post nothing, and isSending then stays
     * true.
     */
    private void loadLvData(final String lastQId, final Handler handler,
                            final int action) {
        // A second call while a load is running returns at once and starts no thread.
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    if (action == A.LISTVIEW_ACTION_REFRESH
                            || action == A.LISTVIEW_ACTION_SCROLL
                            || action == A.LISTVIEW_ACTION_INIT) {
                        try {
                            List<QuestionVO> datas = fetchData(lastQId);
                            UIHelper.sendMsgToHandler(handler,
                                    A.DROID_QUESTION_SUCCESS, action, datas);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler,
                                    A.HANDLE_ERR, action, e);
                        } catch (Exception e) {
                            // Any error that is not a WSError is logged and sent on as a
                            // FINAL_ERR WSError, so the handler can always cast msg.obj to WSError.
                            A.e("final err,", e);
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    A.HANDLE_ERR,
                                    action,
                                    new WSError(A.FINAL_ERR));
                        }
                    }
                }

                ;
            }.start();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the creating thread; it is built from
     * onCreate, so handleMessage runs on the UI thread where the views may be touched. lv and
     * lvQstn refer to the same list view here.
     */
    @SuppressWarnings("rawtypes")
    private Handler getLvHandler(final AutoRefreshListView lv,
                                 final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            public void handleMessage(Message msg) {
                Tools.closeDialog();
                // Clearing the flag before anything else lets the next onLoadMore start a load
                // even if handling below throws.
                isSending = false;
                if (msg.what == A.DROID_QUESTION_SUCCESS) {
                    int resultSize = handleLvData(msg.obj, msg.arg1);
                    // Gets the count of rows received, not the count added; on error the value -1
                    // is passed instead.
                    lvQstn.setResultSize(resultSize);
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time)
                            + new Date().toLocaleString());
                } else if (msg.what == A.HANDLE_ERR) {
                    lvQstn.setResultSize(-1);
                    WSError error = (WSError) msg.obj;
                    // DROID_QUESTION_FAILED goes to the shared error routine; any other code is
                    // first offered to showCommonErr, and only if that returns false is the raw
                    // message toasted.
                    if (error.getErrCode() == A.DROID_QUESTION_FAILED) {
                        UIHelper.commErrProcess(UIDroider.this, error);
                    } else {
                        boolean isShowCommonErr = Tools.showCommonErr(
                                UIDroider.this, error);
                        if (isShowCommonErr == false) {
                            Tools.showToast(UIDroider.this, error.getMessage());
                        }
                    }
                }
                // Runs after both the success and the error branch, and for any other message code
                // too.
                lv.stopRefresh();
            }
        };
    }

    /**
     * Returns the size of the received list, or 0 when it is empty, in which case qstnList is left
     * as it was. INIT and REFRESH replace the contents; SCROLL appends only items whose qId is not
     * already present. Example: held qIds [a, b], received [b, c] gives [a, b, c] and returns 2,
     * since the count is of received rows.
     */
    private int handleLvData(Object obj, int key) {
        @SuppressWarnings("unchecked")
        List<QuestionVO> dataList = (List<QuestionVO>) obj;
        int datasize = 0;
        if (!dataList.isEmpty()) {
            datasize = dataList.size();
            switch (key) {
                case A.LISTVIEW_ACTION_INIT:
                    qstnList.clear();
                    qstnList.addAll(dataList);
                    break;
                case A.LISTVIEW_ACTION_REFRESH:
                    qstnList.clear();
                    qstnList.addAll(dataList);
                    break;
                case A.LISTVIEW_ACTION_SCROLL:
                    if (qstnList.size() > 0) {
                        for (int pos = 0; pos < dataList.size(); pos++) {
                            QuestionVO postingNew = dataList.get(pos);
                            Boolean isEqual = false;
                            // Linear scan for each new item, so a SCROLL merge costs about old
                            // size times new size comparisons.
                            Iterator<QuestionVO> iterator = qstnList
                                    .iterator();
                            while (iterator.hasNext()) {
                                QuestionVO postingOld = iterator.next();
                                if (postingOld.qId.equals(postingNew.qId)) {
                                    isEqual = true;
                                    break;
                                }
                            }
                            if (!isEqual) {
                                qstnList.add(postingNew);
                            }
                        }
                    } else {
                        qstnList = dataList;
                    }
                    break;
            }
        }
        return datasize;
    }

    /**
     * Builds the request parameters from the trimmed input and a length of 10; qId is added only
     * for a later page, since "-1" from onLoadMore marks the first page.
     */
    private List<QuestionVO> fetchData(String questionId) throws WSError {
        // With no network this throws WSError(A.NET_UNAVAILABLE) before any parameters are built.
        if (!Tools.isNetAvail(this)) {
            throw new WSError(A.NET_UNAVAILABLE);
        }
        Map paramsMap = new HashMap();
        paramsMap.put("word", keyWords.getText().toString().trim());
        paramsMap.put("length", String.valueOf(10));
        if (!"-1".equals(questionId)) {
            paramsMap.put("qId", questionId);
        }
        // 不再发出查询请求，这里总会抛出异常并走通用错误处理
        return ((DroiderResult) null).qstnList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.send_key_001:
                startSend();
                break;
        }

    }

    /**
     * Blank or whitespace-only input only shows a hint. Otherwise the dialog opened here is closed
     * by the handler, and clearing the list makes onLoadMore take the REFRESH path with "-1".
     */
    private void startSend() {
        String msgStr = keyWords.getText().toString().trim();
        if ("".equals(msgStr)) {
            Tools.showToast(this, getString(R.string.os_btn_input_hint));
            return;
        }
        Tools.showDialog(this);
        //每发一次问题都清掉列表数据
        qstnList.clear();
        lvQstnAdapter.notifyDataSetChanged();
        lvQstn.startLoadMore(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly and reports the key as consumed, so the super method
        // never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty because pull-to-refresh is turned off in initListView; all loads come through
     * onLoadMore.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // Empty list means the first page, so the "-1" marker is sent; otherwise paging continues
        // after the qId of the last row shown.
        if (qstnList.isEmpty()) {
            loadLvData("-1", listDataHandler,
                    A.LISTVIEW_ACTION_REFRESH);
        } else {
            loadLvData(qstnList.get(qstnList.size() - 1).qId,
                    listDataHandler, A.LISTVIEW_ACTION_SCROLL);
        }
    }
}
