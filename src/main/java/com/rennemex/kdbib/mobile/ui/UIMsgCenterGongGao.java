/*
 * Shows the announcement message group, keeping a local copy in the "gonggao" database table.
 * queryGongGaoData runs on onResume and on pull-to-refresh. It takes the largest stored id as
 * begin_msg_id, posts the request on AppContext.mPool, and hands the parsed bean to the handler
 * with what 100. The handler saves new rows, then processFirstPage reloads the whole table into
 * gonggaoData and shows the first 20 rows. onLoadMore then appends 20 more at a time, and page
 * records how many pages are in msgCenterListPage. The clear button asks for confirmation, calls
 * the server for group BROAD_CALL, and on success empties the lists and the table.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.MsgCenterGongGaoAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.db.DBManager;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.utils.CommonUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;
import com.rennemex.kdbib.mobile.widget.MsgCenterDialog;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterLCXMSBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterListVO;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息中心公告
 *
 */
public class UIMsgCenterGongGao extends BasicActivity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
    private AutoRefreshListView lv_gonggao;
    private MsgCenterGongGaoAdapter msgCenterGongGaoAdapter;
    /**
     * Scratch list reused by processSort; every sort clears it and refills it, so a list returned
     * earlier changes with it.
     */
    private List<MsgCenterListVO> msgCenterListVO = new ArrayList<>();
    /**
     * Rows backing the adapter: processFirstPage resets it to the first page and onLoadMore
     * appends to it.
     */
    private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();
    /**
     * Every row read from the table by the last processFirstPage; null until then and set back to
     * null after a successful clear, which makes onLoadMore do nothing.
     */
    private List<MsgCenterListVO> gonggaoData;
    private DBManager db;
    private LinearLayout ll_msg_empty;
    /**
     * Assigned in processClear after the dialog callback is registered; the cancel and clear
     * buttons dismiss whatever this field holds when tapped.
     */
    private MsgCenterDialog dialog;
    private TextView tv_empty_text;
    /**
     * Count of 20-row pages already copied into msgCenterListPage; processFirstPage sets it to 1
     * and onLoadMore adds one per page appended.
     */
    private int page = 0;

    /**
     * 线程更新界面
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                MsgCenterLCXMSBean msgCenterLCXMSBean = (MsgCenterLCXMSBean) msg.obj;
                // queryGongGaoData sets arg1 to 0 for pull-to-refresh and 1 for the onResume
                // query.
                boolean isRefresh = msg.arg1 == 0;
                if (isRefresh) {
                    // A null bean or empty code shows no message on refresh, but the refresh time
                    // and spinner below are still reset.
                    if (msgCenterLCXMSBean != null && !TextUtils.isEmpty(msgCenterLCXMSBean.code)) {
                        if (TextUtils.equals(msgCenterLCXMSBean.code, "0000")) {
                            // A "0000" reply with no content stores nothing and keeps the current
                            // list, yet still reports a successful refresh.
                            if (msgCenterLCXMSBean.content != null && msgCenterLCXMSBean.content.size() > 0) {
                                List<MsgCenterListVO> msgCenterLCXM = processSort(msgCenterLCXMSBean);
                                try {
                                    db.add(msgCenterLCXM, "gonggao");
                                    // Reloads from the table rather than showing only the new
                                    // rows, so the list goes back to page 1 with a new adapter.
                                    processFirstPage();
                                } catch (Exception e) {
                                    AppConfig2.logError("refresh gonggao data add db fail" + e);
                                }
                            }
                            Tools.showNotify(UIMsgCenterGongGao.this, "刷新成功");
                        } else {
                            if (!TextUtils.isEmpty(msgCenterLCXMSBean.msg)) {
                                Tools.showNotify(UIMsgCenterGongGao.this, msgCenterLCXMSBean.msg);
                            } else {
                                Tools.showNotify(UIMsgCenterGongGao.this, "系统异常");
                            }
                        }
                    }
                    // Runs on every refresh outcome so the pull-to-refresh header never stays
                    // spinning.
                    lv_gonggao.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                    lv_gonggao.stopRefresh();
                } else {
                    if (msgCenterLCXMSBean != null && !TextUtils.isEmpty(msgCenterLCXMSBean.code)) {
                        if (TextUtils.equals(msgCenterLCXMSBean.code, "0000")) {
                            AppConfig2.logInfo("msg center query gonggao success");
                            // Called even when content is empty, so the onResume path always
                            // redraws from the table on success.
                            processGongGaoData(msgCenterLCXMSBean);
                        } else {
                            if (!TextUtils.isEmpty(msgCenterLCXMSBean.msg)) {
                                Tools.showNotify(UIMsgCenterGongGao.this, msgCenterLCXMSBean.msg);
                            } else {
                                Tools.showNotify(UIMsgCenterGongGao.this, "系统异常");
                            }
                            AppConfig2.logError("msg center query gonggao fail");
                        }
                    } else {
                        // Covers a null bean or missing code, for example when parsing the
                        // response failed.
                        Tools.showNotify(UIMsgCenterGongGao.this, "查询数据失败");
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.msg_center_gong_gao);
        // Must be created before onResume, because queryGongGaoData reads the table there.
        db = new DBManager(this);
        initView();
        readGongGao();
        // Runs after the first read request is started; old rows are pruned through CommonUtils.
        deleteOneMouthAgoData();
    }

    private void initView() {
        Tools.figureCount(this, "load_message_system_notification");
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_yxhd);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
        ((TextView) findViewById(R.id.main_head_right_text)).setTextColor(getResources().getColor(R.color._333333));
        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_right_text).setOnClickListener(this);
        ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);
        tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);
        lv_gonggao = (AutoRefreshListView) findViewById(R.id.lv_gonggao);
        // Matches the fixed 20-row page size used by processFirstPage and onLoadMore.
        lv_gonggao.setPageSize(20);
        lv_gonggao.setVisibility(View.VISIBLE);
        lv_gonggao.enablePullLoad(true);
        lv_gonggao.setAutoListListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.main_head_right_text:
                processClear();
                break;
        }
    }

    private void processClear() {
        // The callback is registered before the dialog exists; its button listeners reach the
        // dialog through the field assigned below.
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
            @Override
            public void onMsgCenterDialog(TextView tv_title, TextView tv_cancle, TextView tv_clear) {
                tv_title.setText(getString(R.string.msg_center_tip_clear_content));

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                tv_clear.setText(getString(R.string.msg_center_clear));
                tv_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The dialog is dismissed before the network call, so the progress dialog
                        // from clearGroupData is the only one showing.
                        clearGroupData();
                    }
                });
            }
        });
        dialog = new MsgCenterDialog(this, R.style.my_dialog);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The 0 passed here is used as begin_msg_id only if reading the largest local id throws.
        queryGongGaoData(false, 0);
    }

    @Override
    public void onRefresh() {
        queryGongGaoData(true, 0);
    }

    @Override
    public void onLoadMore() {
        // Example with 45 rows and page 1: 45 > 20 and 45 > 40, so rows 20 to 39 are appended,
        // dataComplete(20) runs, and page becomes 2. Next: 45 > 40 but not > 60, so rows 40 to 44
        // are appended with dataComplete(5). Next: 45 is not > 60, so dataComplete(45) runs.
        if (gonggaoData != null) {
            int size = gonggaoData.size();
            if (size > page * 20) {
                if (size > (page + 1) * 20) {
                    for (int i = page * 20; i < page * 20 + 20; i++) {
                        AppConfig2.logInfo("page gonggao index" + i);
                        msgCenterListPage.add(gonggaoData.get(i));
                    }
                    dataComplete(20);
                } else {
                    for (int i = page * 20; i < size; i++) {
                        AppConfig2.logInfo("page gonggao index" + i);
                        msgCenterListPage.add(gonggaoData.get(i));
                    }
                    dataComplete((size - page * 20));
                }
                // The adapter holds msgCenterListPage itself, so appending then notifying is
                // enough to show the new rows.
                msgCenterGongGaoAdapter.notifyDataSetChanged();
                page++;
            } else {
                dataComplete(size);
            }
        }
        // Runs even when gonggaoData is null or nothing was appended, so the footer always stops
        // and reports success.
        lv_gonggao.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        Tools.showNotify(this, "加载成功");
    }

    /**
     * Passes the appended count to the list, except when that count equals the whole table size;
     * that case sends 5.
     */
    public void dataComplete(int size) {
        if (!(msgCenterListPage == null || gonggaoData == null)) {
            // Example: a table of exactly 20 rows gives processFirstPage's dataComplete(20), which
            // equals the size and sends 5. A table of 21 rows sends 20.
            if (size == gonggaoData.size()) {
                lv_gonggao.setResultSize(5);
            } else {
                lv_gonggao.setResultSize(size);
            }
        }
    }

    /**
     * 查询公告数据
     *
     * @param isRefresh true为下拉刷新，false为onResume时查询
     * @param maxId     查询本地最大id失败时使用的起始消息id
     */
    private void queryGongGaoData(final boolean isRefresh, final int maxId) {
        // Offline, nothing is read from the table either, so the list keeps whatever it already
        // shows.
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            if (isRefresh) {
                lv_gonggao.stopRefresh();
            }
            return;
        }
        int maxIds = maxId;
        try {
            // The first element of this query is taken as the largest stored id. An empty table
            // gives 0. An exception keeps the maxId argument.
            List<MsgCenterListVO> query = db.queryMaxOrMinById2("gonggao");
            if (query != null && query.size() > 0) {
                AppConfig2.logInfo("query max id" + query.get(0).id);
                maxIds = query.get(0).id;
            } else {
                maxIds = 0;
            }
        } catch (Exception e) {
            AppConfig2.logError("query gonggao data exception" + e);
        }

        // Shown on the UI thread before the worker starts; both the success and WSError paths
        // close it.
        Tools.showDialog(this);
        final int finalMaxId = maxIds;
        AppContext.mPool.execute(new Runnable() {
            public void run() {
                Map<String, String> clientParams = new HashMap<String, String>();
                clientParams.put("user_no", AppContext.getCustomerNo());
                clientParams.put("app", "LFT");
                clientParams.put("msg_group", "BROAD_CALL");
                // Server returns messages starting from this id, so only rows newer than local
                // storage are expected.
                clientParams.put("begin_msg_id", finalMaxId + "");
                clientParams.put("loginKey", AppContext.getLoginKey());
                try {
                    String json = Caller.doPost1(clientParams, AppContext.getLoginKey(), AppContext.getCustomerMsgAppAPIUrl() + "mc/queryMsgs");
                    Tools.closeDialog();
                    AppConfig2.logInfo("json gg xms rev" + json);
                    MsgCenterLCXMSBean msgCenterLCXMSBean = LefuTMsgParser.parseMsgCenterData(json);
                    Tools.closeDialog();
                    // The bean may be null here; the handler treats null as a failed query.
                    Message msg = new Message();
                    msg.obj = msgCenterLCXMSBean;
                    msg.what = 100;
                    if (isRefresh) {
                        msg.arg1 = 0;
                    } else {
                        msg.arg1 = 1;
                    }
                    // Results go through the handler because views may only be touched on the main
                    // thread.
                    handler.sendMessage(msg);
                } catch (WSError e) {
                    Tools.closeDialog();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isRefresh) {
                                lv_gonggao.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                                lv_gonggao.stopRefresh();
                            }
                        }
                    });
                    Tools.showNotify(UIMsgCenterGongGao.this, UIMsgCenterGongGao.this.getResources().getString(R.string.error_final_server));
                    if (!TextUtils.isEmpty(e.toString())) {
                        AppConfig2.logError("msg center query licai data fail:");
                    }
                    AppConfig2.logError("get lc xms data exception" + e);
                }
            }
        });
    }

    /**
     * Sorts the response content in place by id ascending, then refills the shared
     * msgCenterListVO with it. A single item skips sorting. Any exception is logged and the list is
     * returned as built so far.
     */
    private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean msgCenterLCXMSBean) {
        try {
            // Cleared first, so if sorting throws, the list returned from the catch is empty
            // rather than partly filled.
            msgCenterListVO.clear();
            if (msgCenterLCXMSBean.content.size() > 1) {
                List<MsgCenterListVO> content = msgCenterLCXMSBean.content;
                Collections.sort(content, new Comparator<MsgCenterListVO>() {
                    @Override
                    public int compare(MsgCenterListVO o1, MsgCenterListVO o2) {
                        // Compares the ids with compareTo, so a null id on o1 throws and falls
                        // into the catch below.
                        return o1.id.compareTo(o2.id);
                    }
                });
                msgCenterListVO.addAll(content);
            } else {
                msgCenterListVO.add(msgCenterLCXMSBean.content.get(0));
            }
            return msgCenterListVO;
        } catch (Exception e) {
            AppConfig2.logError("gonggao sort error" + e);
        }
        return msgCenterListVO;
    }

    private void processFirstPage() {
        // Reads the full table on every call, in the order the database returns it, and replaces
        // gonggaoData.
        gonggaoData = db.query("gonggao");
        // Cleared even when the table is empty, so the empty view never sits over stale rows.
        msgCenterListPage.clear();
        if (gonggaoData != null && gonggaoData.size() > 0) {
            AppConfig2.logInfo("gong gao data size" + gonggaoData.size());
            ll_msg_empty.setVisibility(View.GONE);
            findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
            // One page is shown once this method ends, so onLoadMore starts copying from index 20.
            page = 1;
            if (gonggaoData.size() > 20) {
                for (int i = 0; i < 20; i++) {
                    msgCenterListPage.add(gonggaoData.get(i));
                }
                dataComplete(20);
            } else {
                msgCenterListPage.addAll(gonggaoData);
                dataComplete(gonggaoData.size());
            }
        } else {
            // The adapter is still attached below, over the now-empty page list.
            showEmptyData();
        }
        // A new adapter is made each call over the same msgCenterListPage list, so later
        // notifyDataSetChanged calls on this field reach the visible list.
        msgCenterGongGaoAdapter = new MsgCenterGongGaoAdapter(this, msgCenterListPage);
        lv_gonggao.setAdapter(msgCenterGongGaoAdapter);
    }

    protected void processGongGaoData(MsgCenterLCXMSBean msgCenterLCXMSBean) {
        // Both branches end in processFirstPage, so a failed insert still shows the rows already
        // stored.
        if (msgCenterLCXMSBean.content != null && msgCenterLCXMSBean.content.size() > 0) {
            List<MsgCenterListVO> msgCenterLCXM = processSort(msgCenterLCXMSBean);
            try {
                db.add(msgCenterLCXM, "gonggao");
            } catch (Exception e) {
                AppConfig2.logError("store gonggao data to db fail");
            }
            try {
                processFirstPage();
            } catch (Exception e) {
                AppConfig2.logError("query gonggao data fail");
            }
        } else {
            try {
                processFirstPage();
            } catch (Exception e) {
                AppConfig2.logError("query db fail" + e);
            }
        }
    }

    /**
     * 删除数据表中，1个月以前的数据
     */
    private void deleteOneMouthAgoData() {
        try {
            // A failure here is only logged and does not stop the screen from loading.
            CommonUtils.deleteOneMouthAgoData(db, "gonggao");
        } catch (Exception e) {
            AppConfig2.logError("delete gonggao one mouth ago data fail" + e);
        }
    }

    private void readGongGao() {
        // Called from onCreate and onStop, so the offline toast can also appear while leaving the
        // screen.
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }
        try {
            // The response is only logged; nothing on screen depends on it.
            MessageModel.getInstance().readGongGao(new SimpleObserver<MsgCenterGroupUnreadBean>() {
                @Override
                public void onParse(MsgCenterGroupUnreadBean msgCenterGroupUnreadBean) {
                    if (msgCenterGroupUnreadBean != null && !TextUtils.isEmpty(msgCenterGroupUnreadBean.code)) {
                        if (TextUtils.equals(msgCenterGroupUnreadBean.code, "0000")) {
                            AppConfig2.logInfo("msg center read gongao success");
                        } else {
                            if (!TextUtils.isEmpty(msgCenterGroupUnreadBean.msg)) {
                                AppConfig2.logError("msg center read gonggao fail" + msgCenterGroupUnreadBean.msg);
                            } else {
                                AppConfig2.logError("msg center read gonggao fail");
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    if (!TextUtils.isEmpty(throwable.toString())) {
                        AppConfig2.logError("msg center read gonggao fail:", throwable);
                    }
                }
            });

        } catch (Exception e) {
            AppConfig2.logError("msg center read gonggao exception" + e);
        }
    }

    /**
     * 清空公告消息
     */
    private void clearGroupData() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }
        try {
            Tools.showDialog(this);
            // Only the server's "0000" reply clears local data; any other reply or error leaves
            // the list and table intact.
            MessageModel.getInstance().clearGroupData("BROAD_CALL", new SimpleObserver<MsgCenterGroupUnreadBean>() {
                @Override
                public void onParse(MsgCenterGroupUnreadBean msgCenterGroupUnreadBean) {
                    Tools.closeDialog();
                    if (msgCenterGroupUnreadBean != null && !TextUtils.isEmpty(msgCenterGroupUnreadBean.code)) {
                        if (TextUtils.equals(msgCenterGroupUnreadBean.code, "0000")) {
                            AppConfig2.logInfo("clear gonggao data success");
                            Tools.showNotify(UIMsgCenterGongGao.this, getResources().getString(R.string.msg_center_clear_data_success));
                            // gonggaoData is set to null so onLoadMore cannot append rows from the
                            // cleared table.
                            if (msgCenterListPage != null) {
                                msgCenterListPage.clear();
                                gonggaoData = null;
                                if (msgCenterGongGaoAdapter != null) {
                                    msgCenterGongGaoAdapter.notifyDataSetChanged();
                                }
                            }
                            try {
                                // clearDBDataByTable catches its own exceptions, so the empty view
                                // below is shown whether or not the table was emptied.
                                clearDBDataByTable();
                            } catch (Exception e) {
                                AppConfig2.logError("clear gonggao db data fail" + e);
                            }
                            // Also hides the clear button, which processFirstPage shows again once
                            // rows exist.
                            showEmptyData();
                        } else {
                            if (!TextUtils.isEmpty(msgCenterGroupUnreadBean.msg)) {
                                Tools.showNotify(UIMsgCenterGongGao.this, msgCenterGroupUnreadBean.msg);
                            } else {
                                Tools.showNotify(UIMsgCenterGongGao.this, "系统异常");
                            }
                            AppConfig2.logError("clear gonggao data fail");
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Tools.closeDialog();
                    Tools.showNotify(UIMsgCenterGongGao.this, getResources().getString(R.string.error_final_server));
                    if (!TextUtils.isEmpty(throwable.toString())) {
                        AppConfig2.logError("clear gonggao data fail:", throwable);
                    }
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while starting the request, so the progress dialog opened
            // above is not left showing.
            Tools.closeDialog();
            AppConfig2.logError("clear gonggao data fail" + e);
        }
    }

    /**
     * 清空数据表中数据
     */
    protected void clearDBDataByTable() {
        try {
            // Empties only the "gonggao" table; other message groups are untouched.
            db.clearDataByTable("gonggao");
        } catch (Exception e) {
            AppConfig2.logError("clear gonggao db data fail" + e);
        }
    }

    private void showEmptyData() {
        ll_msg_empty.setVisibility(View.VISIBLE);
        tv_empty_text.setText(getString(R.string.msg_center_empty));
        // The clear button is hidden while nothing is listed, so an empty group cannot be cleared
        // again.
        findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        // Sends the read request again each time the screen leaves the foreground, before the base
        // class stops.
        readGongGao();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after the base class finishes destroying, so no lifecycle callback of this screen
        // reads the table afterwards.
        db.closeDB();
    }
}
