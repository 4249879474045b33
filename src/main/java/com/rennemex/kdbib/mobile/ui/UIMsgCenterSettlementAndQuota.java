/*
 * Shows the "IS_JSTE" message group, kept in the local table "settlement_quota", as a paged list.
 * Each resume or pull-to-refresh reads a stored id from that table and posts it as begin_msg_id to
 * the server on AppContext.mPool. The parsed reply goes to handler as a what=100 Message. On code
 * "0000", new rows are sorted, added to the table, and the whole table is reloaded into the list,
 * 20 rows at a time. The header right button opens a dialog whose confirm empties the group on the
 * server and then the local table. Start-up and onStop send a readGroup call, and start-up also
 * purges the table through U.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.MsgCenterSettlementAndQuotaAdapter;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.db.DBManager;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.U;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;
import com.rennemex.kdbib.mobile.widget.MsgCenterDialog;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterLCXMSBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterListVO;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterRegisterJPushBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIMsgCenterSettlementAndQuota extends BaseActivity implements AutoRefreshListView.IAutoListListener {
    @BindView(R.id.lv_data_list)
    AutoRefreshListView mLvDataList;
    @BindView(R.id.ll_msg_empty)
    LinearLayout mLlMsgEmpty;
    @BindView(R.id.tv_empty_text)
    TextView mTvEmptyText;
    @BindView(R.id.tv_header_right_btn)
    TextView mTvHeaderRight;
    /**
     * Read from the "isNotification" intent extra; when true, leaving via the left header button
     * opens UINavi before finishing.
     */
    private boolean isNotification;
    /**
     * Written by queryGongGaoData on the UI thread and read by the worker thread when it fills
     * arg1. The worker reads it after the response arrives, not when the request started.
     */
    private boolean refresh;
    private MsgCenterDialog dialog;
    /**
     * Buffer reused by processSort and handed to db.add; it is cleared at the start of every
     * processSort call.
     */
    private List<MsgCenterListVO> msgCenterListVO = new ArrayList<MsgCenterListVO>();
    /**
     * The list object the adapter is built with, so it is mutated in place (clear, add) and
     * followed by notifyDataSetChanged. Rebinding it to another object would break the link to the
     * adapter.
     */
    private List<MsgCenterListVO> msgCenterListPage = new ArrayList<MsgCenterListVO>();
    /**
     * Full contents of the table from the last processFirstPage. It is null before the first load
     * and after a server clear, which makes onLoadMore skip paging.
     */
    private List<MsgCenterListVO> mDataList;
    private DBManager db;
    /**
     * Count of 20-row pages already copied from mDataList into msgCenterListPage. Rows from page *
     * 20 onward are still to be shown.
     */
    private int page = 0;
    private MsgCenterSettlementAndQuotaAdapter mAdapter;
    /**
     * Handles the readGroup reply. Either outcome is only passed to A.i or A.e; nothing on screen
     * changes.
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mReadSettlementObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            A.e("msg center read settlement fail:" + e.getMessage());
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean msgCenterReadGroupBean) {
            // A null bean or empty code returns without recording anything.
            if (msgCenterReadGroupBean == null || TextUtils.isEmpty(msgCenterReadGroupBean.code)) {
                return;
            }

            if (TextUtils.equals(msgCenterReadGroupBean.code, "0000")) {
                A.i("msg center read settlement success");
            } else {
                if (!TextUtils.isEmpty(msgCenterReadGroupBean.msg)) {
                    A.e("msg center read settlement fail" + msgCenterReadGroupBean.msg);
                } else {
                    A.e("msg center read settlement fail");
                }
            }
        }
    };

    /**
     * Handles the emptyMsgs reply. Local data is dropped only when the server answers "0000", so a
     * failed call leaves list and table intact.
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mEmptyMsgObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(UIMsgCenterSettlementAndQuota.this, getResources().getString(R.string.error_final_server));
            if (!TextUtils.isEmpty(e.toString())) {
                A.e("clear settlement data fail:", e);
            }
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean msgCenterEmptyMsgBean) {
            // Closes the progress dialog before the null check, so it also closes on an empty
            // reply.
            Tools.closeDialog();
            if (msgCenterEmptyMsgBean == null || TextUtils.isEmpty(msgCenterEmptyMsgBean.code)) {
                return;
            }

            if (TextUtils.equals(msgCenterEmptyMsgBean.code, "0000")) {
                A.i("clear settlement data success");
                Tools.showNotify(UIMsgCenterSettlementAndQuota.this, getResources().getString(R.string.msg_center_clear_data_success));
                //clear data
                if (msgCenterListPage != null) {
                    // Cleared in place rather than replaced because the adapter holds this same
                    // list.
                    msgCenterListPage.clear();
                    mDataList = null;
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                try {
                    // Has its own try here although clearDBDataByTable also catches. The empty
                    // view below is shown even if the table clear fails.
                    clearDBDataByTable();
                } catch (Exception e) {
                    A.e("clear settlement db data fail" + e);
                }
                showEmptyData();
            } else {
                if (!TextUtils.isEmpty(msgCenterEmptyMsgBean.msg)) {
                    Tools.showNotify(UIMsgCenterSettlementAndQuota.this, msgCenterEmptyMsgBean.msg);
                } else {
                    Tools.showNotify(UIMsgCenterSettlementAndQuota.this, "系统异常");
                }
                A.e("clear settlement data fail");
            }
        }
    };

    /**
     * Same result handling as handler's case 100, but it keys on the refresh field instead of
     * Message.arg1. On success with rows it stores them and reloads the first page.
     */
    private SimpleObserver<MsgCenterLCXMSBean> mQueryMsgObserver = new SimpleObserver<MsgCenterLCXMSBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            if (refresh) {
                mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                mLvDataList.stopRefresh();
            }

            Tools.showNotify(UIMsgCenterSettlementAndQuota.this, getResources().getString(R.string.error_final_server));
            if (!TextUtils.isEmpty(e.toString())) {
                A.e("msg center query settlement fail:", e);
            }
        }

        @Override
        public void onParse(MsgCenterLCXMSBean msgCenterLCXMSBean) {
            Tools.closeDialog();
            // Refresh path: success or not, the pull-to-refresh header is stamped and stopped at
            // the end, even for a null bean.
            if (refresh) {
                if (msgCenterLCXMSBean != null && !TextUtils.isEmpty(msgCenterLCXMSBean.code)) {
                    if (TextUtils.equals(msgCenterLCXMSBean.code, "0000")) {
                        if (msgCenterLCXMSBean.content != null
                                && msgCenterLCXMSBean.content.size() > 0) {
                            List<MsgCenterListVO> tempData = processSort(msgCenterLCXMSBean);
                            try {
                                db.add(tempData, "settlement_quota");
                                processFirstPage();
                            } catch (Exception e) {
                                A.e("refresh settlement data add db fail" + e);
                            }
                        }
                        Tools.showNotify(UIMsgCenterSettlementAndQuota.this, "刷新成功");
                    } else {
                        if (!TextUtils.isEmpty(msgCenterLCXMSBean.msg)) {
                            Tools.showNotify(UIMsgCenterSettlementAndQuota.this, msgCenterLCXMSBean.msg);
                        } else {
                            Tools.showNotify(UIMsgCenterSettlementAndQuota.this, "系统异常");
                        }
                    }
                }
                mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                mLvDataList.stopRefresh();
            } else {
                if (msgCenterLCXMSBean == null || TextUtils.isEmpty(msgCenterLCXMSBean.code)) {
                    Tools.showNotify(UIMsgCenterSettlementAndQuota.this, "查询数据失败");
                    return;
                }

                if (TextUtils.equals(msgCenterLCXMSBean.code, "0000")) {
                    A.i("msg center query settlement success");
                    processGongGaoData(msgCenterLCXMSBean);
                } else {
                    if (!TextUtils.isEmpty(msgCenterLCXMSBean.msg)) {
                        Tools.showNotify(UIMsgCenterSettlementAndQuota.this, msgCenterLCXMSBean.msg);
                    } else {
                        Tools.showNotify(UIMsgCenterSettlementAndQuota.this, "系统异常");
                    }
                    A.e("msg center query settlement fail");
                }
            }
        }
    };

    /**
     * ButterKnife binds only the header right button to this method. The left-button case, if
     * reached, opens UINavi first when started from a notification.
     */
    @Override
    @OnClick(R.id.tv_header_right_btn)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                if (isNotification) {
                    startActivity(new Intent(getApplicationContext(), UINavi.class));
                }
                finish();
                break;
            case R.id.tv_header_right_btn:
                processClear();
                break;
            default:
                break;
        }
    }

    @Override
    public void initViews() {
        setTitle(getString(R.string.msg_center_jste));
        Tools.figureCount(this, "load_message_settlement");
        isNotification = getIntent().getBooleanExtra("isNotification", false);
        db = new DBManager(this);
        mTvHeaderRight.setVisibility(View.VISIBLE);
        mTvHeaderRight.setText(R.string.msg_center_clear);
        mTvHeaderRight.setTextColor(getResources().getColor(
                R.color._333333));
        // The paging in onLoadMore and processFirstPage hard-codes 20, so this size must stay in
        // step with those literals.
        mLvDataList.setPageSize(20);
        mLvDataList.setVisibility(View.VISIBLE);
        mLvDataList.enablePullLoad(true);
        mLvDataList.setAutoListListener(this);
        // A readGroup call is sent first, then rows are purged from the table through U. No list
        // data is loaded here; onResume does that.
        readGongGao();
        deleteOneMouthAgoData();
    }

    /**
     * 清除
     */
    private void processClear() {
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
            @Override
            public void onMsgCenterDialog(TextView contentT, TextView cancelT, TextView clearT) {
                contentT.setText(getString(R.string.msg_center_tip_clear_content));
                cancelT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                clearT.setText(getString(R.string.msg_center_clear));
                clearT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Dismisses first, then starts the server clear; local data changes only
                        // in mEmptyMsgObserver.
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
        // Queries in non-refresh mode on every resume. The 0 is a default that queryGongGaoData
        // replaces with the stored id.
        queryGongGaoData(false, 0);
    }

    @Override
    public void onRefresh() {
        queryGongGaoData(true, 0);
    }

    @Override
    public void onLoadMore() {
        if (mDataList != null) {
            int size = mDataList.size();
            if (size > page * 20) {
                if (size > (page + 1) * 20) {
                    for (int i = page * 20; i < page * 20 + 20; i++) {
                        A.i("page settlement index" + i);
                        msgCenterListPage.add(mDataList.get(i));
                    }
                    dataComplete(20);
                } else {
                    for (int i = page * 20; i < size; i++) {
                        A.i("page settlement index" + i);
                        msgCenterListPage.add(mDataList.get(i));
                    }
                    dataComplete(size - page * 20);
                }
                mAdapter.notifyDataSetChanged();
                page++;
            } else {
                // This runs only when no page was appended. Its argument equals mDataList.size(),
                // so dataComplete sets the result size to 5.
                dataComplete(size);
            }
        }
        // Runs whether or not rows were added, so the load-more footer always stops.
        mLvDataList.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        Tools.showNotify(this, "加载成功");
    }

    /**
     * Reports dataSize to the list, except when it equals the full row count. For example, a first
     * page of 12 from 12 rows reports 5, while 20 from 45 reports 20. Nothing happens while
     * mDataList is null.
     */
    public void dataComplete(int dataSize) {
        if (msgCenterListPage != null && mDataList != null) {
            if (dataSize == mDataList.size()) {
                mLvDataList.setResultSize(5);
            } else {
                mLvDataList.setResultSize(dataSize);
            }
        }
    }

    /**
     * 查询公告
     */
    private void queryGongGaoData(final boolean b, int i) {
        this.refresh = b;
        if (Tools.isNetAvail(UIMsgCenterSettlementAndQuota.this)) {
            try {
                List<MsgCenterListVO> list = db.queryMaxOrMinById2("settlement_quota");
                if (list != null && list.size() > 0) {
                    A.i("query max id" + list.get(0).id);
                    // The first row's id becomes begin_msg_id; 0 when the table has no rows.
                    i = list.get(0).id;
                } else {
                    i = 0;
                }
            } catch (Exception e) {
                A.e("query settlement data exception" + e);
            }

            // Shown on the UI thread and closed from the worker, both on success and on exception.
            Tools.showDialog(this);
            // Copied into a final local so the anonymous Runnable can capture it.
            final int maxId = i;
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_no", AppContext.getCustomerNo());
                    params.put("app", "LFT");
                    params.put("msg_group", "IS_JSTE");
                    params.put("begin_msg_id", maxId + "");
                    params.put("loginKey", AppContext.getLoginKey());

                    try {
                        String jsonResultStr = Caller.doPost1(params, AppContext.getLoginKey(), AppContext.getCustomerMsgAppAPIUrl() + "mc/queryMsgs");
                        Tools.closeDialog();
                        A.i("json gg xms rev" + jsonResultStr);
                        MsgCenterLCXMSBean result = LefuTMsgParser.parseMsgCenterData(jsonResultStr);
                        Tools.closeDialog();

                        // what 100 is the only case handler acts on. arg1 0 selects the refresh
                        // branch and 1 the plain query branch.
                        Message eMessage = new Message();
                        eMessage.obj = result;
                        eMessage.what = 100;
                        if (refresh) {
                            eMessage.arg1 = 0;
                        } else {
                            eMessage.arg1 = 1;
                        }
                        // The parsed bean, possibly null, crosses back to the UI thread here,
                        // because list and database updates happen in handleMessage.
                        handler.sendMessage(eMessage);
                    } catch (Exception e) {
                        Tools.closeDialog();
                        //stop refresh
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (refresh) {
                                    mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                                    mLvDataList.stopRefresh();
                                }
                            }
                        });
                        Tools.showNotify(UIMsgCenterSettlementAndQuota.this, getResources().getString(R.string.error_final_server));
                        if (!TextUtils.isEmpty(e.toString())) {
                            A.e("msg center query licai data fail:");
                        }
                        A.e(
                                "get lc xms data exception" + e);
                    }
                }
            });
        } else {
            Tools.toastNoNetWork(this);
            if (b) {
                mLvDataList.stopRefresh();
            }
        }
    }

    /**
     * Sorts the server content by ascending id and refills msgCenterListVO with it, then returns
     * that field itself. The field is cleared first, so rows from earlier calls are not returned
     * again. Callers must pass non-empty content, because the single-item branch calls get(0). On
     * any exception the list is returned as it stands.
     */
    private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean msgCenterLCXMSBean) {
        try {
            msgCenterListVO.clear();
            if (msgCenterLCXMSBean.content.size() > 1) {
                //排序
                List<MsgCenterListVO> resultContent = msgCenterLCXMSBean.content;
                Collections.sort(resultContent,
                        new Comparator<MsgCenterListVO>() {
                            @Override
                            public int compare(MsgCenterListVO obj1, MsgCenterListVO obj2) {
                                return obj1.id.compareTo(obj2.id);
                            }
                        });
                msgCenterListVO.addAll(resultContent);
            } else {
                msgCenterListVO.add(msgCenterLCXMSBean.content.get(0));
            }
            return msgCenterListVO;
        } catch (Exception e) {
            A.e("settlement sort error" + e);
            return msgCenterListVO;
        }
    }

    private void processFirstPage() {
        // Reloads the entire table rather than merging the new rows, and restarts paging from the
        // top.
        mDataList = db.query("settlement_quota");
        msgCenterListPage.clear();
        if (mDataList == null || mDataList.size() <= 0) {
            showEmptyData();
        } else {
            A.i("settlement data size" + mDataList.size());
            mLlMsgEmpty.setVisibility(View.GONE);
            mTvHeaderRight.setVisibility(View.VISIBLE);
            // The first page is copied just below, so the next onLoadMore starts at row 20. For
            // example, 30 rows give rows 0..19 now and 20..29 on the next load.
            page = 1;
            if (mDataList.size() <= 20) {
                msgCenterListPage.addAll(mDataList);
                dataComplete(mDataList.size());
            } else {
                for (int i = 0; i < 20; i++) {
                    msgCenterListPage.add(mDataList.get(i));
                }
                dataComplete(20);
            }
        }

        // A new adapter is set on every call, even when the table is empty, so the list is emptied
        // as well as the empty view shown.
        mAdapter = new MsgCenterSettlementAndQuotaAdapter(
                getApplicationContext(), msgCenterListPage);
        mLvDataList.setAdapter(mAdapter);
    }

    /**
     * With rows, it sorts, stores and reloads. With no rows, it only reloads, so cached rows still
     * show. Storing and reloading have separate try blocks so a failed store still displays what
     * the table holds.
     */
    protected void processGongGaoData(MsgCenterLCXMSBean msgCenterLCXMSBean) {
        if (msgCenterLCXMSBean.content != null
                && msgCenterLCXMSBean.content.size() > 0) {
            List<MsgCenterListVO> tempData = processSort(msgCenterLCXMSBean);
            //store db
            try {
                db.add(tempData, "settlement_quota");
            } catch (Exception e) {
                A.e("store settlement data to db fail");
            }
            //process data
            try {
                processFirstPage();
            } catch (Exception e) {
                A.e("query settlement data fail");
            }
        } else {
            //process data
            try {
                processFirstPage();
            } catch (Exception e) {
                A.e("query db fail" + e);
            }
        }
    }

    /**
     * Passes db and this table to U.deleteOneMouthAgoData; any exception is caught and passed to
     * A.e.
     */
    private void deleteOneMouthAgoData() {
        try {
            U.deleteOneMouthAgoData(db, "settlement_quota");
        } catch (Exception e) {
            A.e("delete settlement one mouth ago data fail" + e);
        }
    }

    /**
     * Sends MessageModel.readGroup for group "IS_JSTE", answered in mReadSettlementObserver;
     * skipped with a toast when offline.
     */
    private void readGongGao() {
        if (Tools.isNetAvail(this)) {
            MessageModel.getInstance().readGroup("IS_JSTE", mReadSettlementObserver);
        } else {
            Tools.toastNoNetWork(this);
        }
    }

    /**
     * Sends MessageModel.emptyMsgs for "IS_JSTE". Local rows are cleared only after
     * mEmptyMsgObserver sees "0000".
     */
    private void clearGroupData() {
        if (Tools.isNetAvail(this)) {
            MessageModel.getInstance().emptyMsgs("IS_JSTE", mEmptyMsgObserver);
        } else {
            Tools.toastNoNetWork(this);
        }
    }

    protected void clearDBDataByTable() {
        try {
            db.clearDataByTable("settlement_quota");
        } catch (Exception e) {
            A.e("clear settlement db data fail" + e);
        }
    }

    /**
     * The clear button is hidden along with the list, since there is nothing left to clear;
     * processFirstPage shows it again when rows exist.
     */
    private void showEmptyData() {
        mLlMsgEmpty.setVisibility(View.VISIBLE);
        mTvEmptyText.setText(getString(R.string.msg_center_empty));
        mTvHeaderRight.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        // Sends readGroup again on each stop, before the superclass call.
        readGongGao();
        super.onStop();
    }

    @Override
    public void destroy() {
        // Closes the DBManager opened in initViews.
        db.closeDB();
    }

    /**
     * Created with the no-argument constructor while the activity is built, so messages run on
     * that thread's Looper, the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    MsgCenterLCXMSBean msgCenterLCXMSBean = (MsgCenterLCXMSBean) msg.obj;
                    // This local shadows the field and comes from arg1, set when the request
                    // finished.
                    int refresh = msg.arg1;
                    if (refresh == 0) {//refresh
                        if (msgCenterLCXMSBean != null && !TextUtils.isEmpty(msgCenterLCXMSBean.code)) {
                            if (TextUtils.equals(msgCenterLCXMSBean.code, "0000")) {
                                if (msgCenterLCXMSBean.content != null &&
                                        msgCenterLCXMSBean.content.size() > 0) {
                                    List<MsgCenterListVO> tempData = processSort(msgCenterLCXMSBean);
                                    try {
                                        db.add(tempData, "settlement_quota");
                                        processFirstPage();
                                    } catch (Exception e) {
                                        A.e("refresh gonggao data add db fail" + e);
                                    }
                                }
                                // Shown on any "0000" reply, including one with no new rows, in
                                // which case the list is not reloaded.
                                Tools.showNotify(UIMsgCenterSettlementAndQuota.this, "刷新成功");
                            } else {
                                if (!TextUtils.isEmpty(msgCenterLCXMSBean.msg)) {
                                    Tools.showNotify(UIMsgCenterSettlementAndQuota.this, msgCenterLCXMSBean.msg);
                                } else {
                                    Tools.showNotify(UIMsgCenterSettlementAndQuota.this, "系统异常");
                                }
                            }
                        }
                        mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                        mLvDataList.stopRefresh();
                    } else {//query
                        // Query path: there is no refresh header to stop, and a null or code-less
                        // reply shows its own notice and returns.
                        if (msgCenterLCXMSBean == null || TextUtils.isEmpty(msgCenterLCXMSBean.code)) {
                            Tools.showNotify(UIMsgCenterSettlementAndQuota.this, "查询数据失败");
                            return;
                        }

                        if (TextUtils.equals(msgCenterLCXMSBean.code, "0000")) {
                            A.i("msg center query gonggao success");
                            processGongGaoData(msgCenterLCXMSBean);
                        } else {
                            if (!TextUtils.isEmpty(msgCenterLCXMSBean.msg)) {
                                Tools.showNotify(UIMsgCenterSettlementAndQuota.this, msgCenterLCXMSBean.msg);
                            } else {
                                Tools.showNotify(UIMsgCenterSettlementAndQuota.this, "系统异常");
                            }
                            A.e("msg center query gonggao fail");
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public int layoutResId() {
        return R.layout.msg_center_quota;
    }

}
