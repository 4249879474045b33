/*
 * Shows the credit-card message group (IS_XYK), kept in the local "credit_card" table and shown in
 * a list 20 rows at a time. initViews marks the group read on the server and removes month-old
 * rows. onResume and pull-to-refresh call queryGongGaoData, which posts the request on
 * AppContext.mPool and passes the parsed reply to handler. The handler calls processCreditCard on
 * the main thread, which stores the new rows sorted by id and rebuilds the first page through
 * processFirstPage. onLoadMore then copies further 20-row slices of mDataList into
 * msgCenterListPage, the list the adapter shows, while page counts the slices already copied.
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
import com.rennemex.kdbib.mobile.http.facade.WSError;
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

/**
 * 信用卡消息
 */
public class UIMsgCenterCreditCard extends BaseActivity implements AutoRefreshListView.IAutoListListener {

    @BindView(R.id.lv_data_list)
    AutoRefreshListView mLvDataList;
    @BindView(R.id.ll_msg_empty)
    LinearLayout mLlMsgEmpty;
    @BindView(R.id.tv_empty_text)
    TextView mTvEmptyText;
    @BindView(R.id.tv_header_right_btn)
    TextView mTvHeaderRight;

    /**
     * Created in initViews and closed in destroy; every read and write here uses the "credit_card"
     * table.
     */
    private DBManager db;
    /**
     * Whole table as last read by processFirstPage; onLoadMore pages through it, and a successful
     * clear sets it to null.
     */
    private List<MsgCenterListVO> mDataList;
    /**
     * Rebuilt by each processFirstPage call over msgCenterListPage.
     */
    private MsgCenterSettlementAndQuotaAdapter mAdapter;
    /**
     * Buffer reused by processSort and cleared on each call, so it holds only the latest response.
     */
    private List<MsgCenterListVO> msgCenterListVO = new ArrayList<>();
    /**
     * Rows currently shown; the adapter holds this same list, so each change must be followed by
     * notifyDataSetChanged.
     */
    private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();
    /**
     * Kept in a field so the button listeners set up in processClear can dismiss it.
     */
    private MsgCenterDialog dialog;
    /**
     * Written by each queryGongGaoData call; the worker thread and processCreditCard read its
     * value at the time the response is handled.
     */
    private boolean refresh;
    private boolean isNotification;

    /**
     * Back finishes the screen, first opening UINavi when the screen was launched from a
     * notification; the right button starts the clear flow.
     */
    @Override
    @OnClick(R.id.tv_header_right_btn)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_header_left_btn:
                if(isNotification){
                    startActivity(new Intent(getApplicationContext(), UINavi.class));
                }
                finish();
                break;
            case R.id.tv_header_right_btn:
                processClear();
                break;
        }
    }

    @Override
    public void initViews() {
        setTitle(getString(R.string.msg_center_credit));
        Tools.figureCount(UIMsgCenterCreditCard.this, "load_message_credit_card_reminder");
        db = new DBManager(this);
        isNotification = getIntent().getBooleanExtra("isNotification", false);
        mTvHeaderRight.setVisibility(View.VISIBLE);
        mTvHeaderRight.setText(R.string.msg_center_clear);
        mTvHeaderRight.setTextColor(getResources().getColor(R.color._333333));
        // 20 matches the slice size used by processFirstPage and onLoadMore.
        mLvDataList.setPageSize(20);
        mLvDataList.setVisibility(View.VISIBLE);
        mLvDataList.enablePullLoad(true);
        mLvDataList.setAutoListListener(this);

        // Server-side read marking; its result is only logged by mReadSettlementObserver.
        readGongGao();
        deleteOneMouthAgoData();
    }

    private void processClear() {
        // The content callback is registered through a static method before the dialog is
        // constructed; confirm dismisses and calls clearGroupData, cancel only dismisses.
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
            @Override
            public void onMsgCenterDialog(TextView mTvTipsContent, TextView mTvCancel, TextView mTvConfirm) {
                mTvTipsContent.setText(getString(R.string.msg_center_tip_clear_content));
                mTvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                mTvConfirm.setText(getString(R.string.msg_center_clear));
                mTvConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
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
        // Each return to the screen runs a non-refresh load, which ends in processGongGaoData and
        // rebuilds the first page even when nothing new arrives.
        queryGongGaoData(false, 0);
    }

    @Override
    public void onRefresh() {
        queryGongGaoData(true, 0);
    }

    /**
     * Number of 20-row slices already copied into msgCenterListPage; processFirstPage sets it to
     * 1.
     */
    private int page = 0;

    /**
     * Example with 45 stored rows and page 1: since 45 > 40, rows 20 to 39 are copied and page
     * becomes 2; next, 45 > 40 but not > 60, so rows 40 to 44 are copied and dataComplete(5) is
     * called; a third call copies nothing and reports 45.
     */
    @Override
    public void onLoadMore() {
        if (mDataList != null) {
            int size = mDataList.size();
            if (size > (page * 20)) {
                if (size > ((page + 1) * 20)) {
                    for (int i = (page * 20); i < ((page * 20) + 20); i++) {
                        A.i("page settlement index" + i);
                        msgCenterListPage.add(mDataList.get(i));
                    }
                    dataComplete(20);
                } else {
                    for (int i = (page * 20); i < size; i++) {
                        A.i("page settlement index" + i);
                        msgCenterListPage.add(mDataList.get(i));
                    }
                    dataComplete(size - (page * 20));
                }
                mAdapter.notifyDataSetChanged();
                page++;
            } else {
                // Runs only when no page was appended, so dataComplete(size) hits the
                // size == total branch.
                dataComplete(size);
            }
        }
        // Runs even when mDataList is null, so the loading footer always stops.
        mLvDataList.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        Tools.showNotify(this, "加载成功");
    }

    /**
     * Reports how many rows the last load produced. A count equal to the whole table is reported
     * as 5; for example a 12-row table gives dataComplete(12), which becomes setResultSize(5).
     */
    public void dataComplete(int size) {
        if (msgCenterListPage != null && mDataList != null) {
            if (size == mDataList.size()) {
                mLvDataList.setResultSize(5);
            } else {
                mLvDataList.setResultSize(size);
            }
        }
    }

    /**
     * 查询信用卡消息
     *
     * @param isFresh  是否是刷新
     * @param beginMID 开始的消息ID
     */
    private void queryGongGaoData(final boolean isFresh, int beginMID) {
        // Saved for the worker thread and processCreditCard, which pick the refresh or load branch
        // from it.
        this.refresh = isFresh;
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            if (isFresh) {
                mLvDataList.stopRefresh();
            }
        } else {
            // beginMID is kept only if the table query throws; otherwise it is replaced by the
            // first row's id, or 0 for an empty table.
            int id = beginMID;
            try {
                List<MsgCenterListVO> queryLists = db.queryMaxOrMinById2("credit_card");
                if (queryLists != null && queryLists.size() > 0) {
                    A.i("query max id" + queryLists.get(0).id);
                    id = queryLists.get(0).id;
                } else {
                    id = 0;
                }
            } catch (Exception e) {
                A.e("query settlement data exception" + e);
            }
            try {
                final int finalMaxId = id;
                // The network call runs on the shared pool; the result returns to the main thread
                // through handler. In the WSError branch, the list is stopped on the main thread.
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Request parameters; begin_msg_id asks the server for messages starting
                        // from the stored id.
                        Map<String, String> maps = new HashMap<String, String>();
                        maps.put("user_no", AppContext.getCustomerNo());
                        maps.put("app", "LFT");
                        maps.put("msg_group", "IS_XYK");
                        maps.put("begin_msg_id", finalMaxId + "");
                        maps.put("loginKey", AppContext.getLoginKey());

                        try {
                            // Blocking POST, which is why this runs on the pool rather than the
                            // main thread.
                            String xykhdRevJson = Caller.doPost1(maps, AppContext.getLoginKey(), AppContext.getCustomerMsgAppAPIUrl() + "mc/queryMsgs");

                            Tools.closeDialog();
                            A.i("json xykhd rev" + xykhdRevJson);
                            MsgCenterLCXMSBean vo = LefuTMsgParser.parseMsgCenterData(xykhdRevJson);
                            Message msg = new Message();
                            msg.obj = vo;
                            // 100 is the only message code handler acts on.
                            msg.what = 100;
                            if (refresh) {
                                msg.arg1 = 0;
                            } else {
                                msg.arg1 = 1;
                            }
                            handler.sendMessage(msg);
                        } catch (WSError e) {
                            Tools.closeDialog();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (refresh) {
                                        mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                                        mLvDataList.stopRefresh();
                                    }
                                }
                            });
                            Tools.showNotify(UIMsgCenterCreditCard.this, getResources().getString(R.string.error_final_server));
                            if (!TextUtils.isEmpty(e.toString())) {
                                A.e("msg center query licai data fail:");
                            }
                            A.e("get lc xms data exception" + e);
                        }
                    }
                });
            } catch (Exception e) {
                Tools.closeDialog();
                if (refresh) {
                    mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                    mLvDataList.stopRefresh();
                    Tools.showNotify(this, "系统异常");
                }
                A.e("msg center query settlement exception" + e);
            }
        }
    }

    /**
     * Created while the activity is built on the main thread, so messages are delivered there and
     * UI calls in processCreditCard run on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    MsgCenterLCXMSBean vo = (MsgCenterLCXMSBean) msg.obj;
                    int isRefreshOrLoad = msg.arg1;
                    processCreditCard(vo);
                    break;
            }
        }
    };


    /**
     * On refresh, code "0000" stores any content and rebuilds the first page, and the refresh
     * indicator is stopped in every case. On a normal load, "0000" goes to processGongGaoData,
     * which rebuilds the page even when content is empty.
     */
    private void processCreditCard(MsgCenterLCXMSBean vo) {
        Tools.closeDialog();
        if (refresh) {
            // A null reply or blank code on refresh shows no message but still stops the refresh
            // below.
            if (vo == null || TextUtils.isEmpty(vo.code)) {

            } else if (TextUtils.equals(vo.code, "0000")) {
                if (vo.content != null && vo.content.size() > 0) {
                    List<MsgCenterListVO> msgCenterGongGaoVOList = processSort(vo);
                    try {
                        db.add(msgCenterGongGaoVOList, "credit_card");
                        processFirstPage();
                    } catch (Exception e) {
                        A.e("refresh settlement data add db fail" + e);
                    }
                }
                Tools.showNotify(UIMsgCenterCreditCard.this, "刷新成功");
            } else {
                if (!TextUtils.isEmpty(vo.msg)) {
                    Tools.showNotify(UIMsgCenterCreditCard.this, vo.msg);
                } else {
                    Tools.showNotify(UIMsgCenterCreditCard.this, "系统异常");
                }
            }
            mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
            mLvDataList.stopRefresh();
        } else {
            if (vo == null || TextUtils.isEmpty(vo.code)) {
                Tools.showNotify(UIMsgCenterCreditCard.this, "查询数据失败");
            } else if (TextUtils.equals(vo.code, "0000")) {
                A.i("msg center query settlement success");
                processGongGaoData(vo);
            } else {
                if (!TextUtils.isEmpty(vo.msg)) {
                    Tools.showNotify(UIMsgCenterCreditCard.this, vo.msg);
                } else {
                    Tools.showNotify(UIMsgCenterCreditCard.this, "系统异常");
                }
                A.e("msg center query settlement fail");
            }
        }
    }

    /**
     * 排序
     */
    private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean vo) {
        try {
            msgCenterListVO.clear();
            // The single-item branch skips sorting. msgCenterListVO is cleared first, so only this
            // response is added to the database.
            if (vo.content.size() > 1) {
                List<MsgCenterListVO> msgCenterGongGaoVOList = vo.content;
                Collections.sort(msgCenterGongGaoVOList, new Comparator<MsgCenterListVO>() {
                    @Override
                    public int compare(MsgCenterListVO logVO1, MsgCenterListVO logVO2) {
                        Integer bSRQ = logVO1.id;
                        Integer eDT = logVO2.id;
                        return bSRQ.compareTo(eDT);
                    }
                });
                msgCenterListVO.addAll(msgCenterGongGaoVOList);
            } else {
                msgCenterListVO.add(vo.content.get(0));
            }
            return msgCenterListVO;
        } catch (Exception e) {
            A.e("settlement sort error" + e);
            // On failure, returns whatever was added before the exception.
            return msgCenterListVO;
        }
    }

    /**
     * 首页填充
     */
    private void processFirstPage() {
        mDataList = db.query("credit_card");
        msgCenterListPage.clear();
        if (mDataList != null && mDataList.size() > 0) {
            A.i("settlement data size" + mDataList.size());
            mLlMsgEmpty.setVisibility(View.GONE);
            mTvHeaderRight.setVisibility(View.VISIBLE);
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
        } else {
            showEmptyData();
        }
        mAdapter = new MsgCenterSettlementAndQuotaAdapter(UIMsgCenterCreditCard.this.getApplicationContext(), msgCenterListPage);
        mLvDataList.setAdapter(mAdapter);
    }

    /**
     * 处理查询到的消息数据
     */
    protected void processGongGaoData(MsgCenterLCXMSBean vo) {
        if (vo.content != null && vo.content.size() > 0) {
            List<MsgCenterListVO> msgCenterGongGaoVOList = processSort(vo);
            try {
                db.add(msgCenterGongGaoVOList, "credit_card");
            } catch (Exception e) {
                A.e("store settlement data to db fail");
            }
            try {
                processFirstPage();
            } catch (Exception e) {
                A.e("query settlement data fail");
            }
        } else {
            try {
                processFirstPage();
            } catch (Exception e) {
                A.e("query db fail" + e);
            }
        }
    }

    /**
     * 清除一个月以前的数据
     */
    private void deleteOneMouthAgoData() {
        try {
            U.deleteOneMouthAgoData(db, "credit_card");
        } catch (Exception e) {
            A.e("delete settlement one mouth ago data fail" + e);
        }
    }

    /**
     * 全部已读
     */
    private void readGongGao() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
        } else {
            MessageModel.getInstance().readGroup("IS_XYK", mReadSettlementObserver);
        }
    }

    /**
     * 清空消息
     */
    private void clearGroupData() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
        } else {
            MessageModel.getInstance().emptyMsgs("IS_XYK", mEmptyMsgObserver);
        }
    }

    /**
     * 已读消息返回的
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mReadSettlementObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            A.e("msg center read settlement fail:" + e.getMessage());
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean vo) {
            if (vo == null || TextUtils.isEmpty(vo.code)) {
            } else if (TextUtils.equals(vo.code, "0000")) {
                A.i("msg center read settlement success");
            } else {
                if (!TextUtils.isEmpty(vo.msg)) {
                    A.e("msg center read settlement fail" + vo.msg);
                } else {
                    A.e("msg center read settlement fail");
                }
            }
        }
    };

    /**
     * 清空消息返回的
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mEmptyMsgObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(UIMsgCenterCreditCard.this, getResources().getString(R.string.error_final_server));
            if (!TextUtils.isEmpty(e.toString())) {
                A.e("clear settlement data fail:", e);
            }
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean vo) {
            Tools.closeDialog();
            if (vo == null || TextUtils.isEmpty(vo.code)) {
            } else if (TextUtils.equals(vo.code, "0000")) {
                A.i("clear settlement data success");
                Tools.showNotify(UIMsgCenterCreditCard.this, getResources().getString(R.string.msg_center_clear_data_success));
                if (msgCenterListPage != null) {
                    msgCenterListPage.clear();
                    mDataList = null;
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                try {
                    clearDBDataByTable();
                } catch (Exception e) {
                    A.e("clear settlement db data fail" + e);
                }
                showEmptyData();
            } else {
                if (!TextUtils.isEmpty(vo.msg)) {
                    Tools.showNotify(UIMsgCenterCreditCard.this, vo.msg);
                } else {
                    Tools.showNotify(UIMsgCenterCreditCard.this, "系统异常");
                }
                A.e("clear settlement data fail");
            }
        }
    };

    /**
     * 清空表数据
     */
    protected void clearDBDataByTable() {
        try {
            db.clearDataByTable("credit_card");
        } catch (Exception e) {
            A.e("clear settlement db data fail" + e);
        }
    }

    /**
     * 显示空数据
     */
    private void showEmptyData() {
        mLlMsgEmpty.setVisibility(View.VISIBLE);
        mTvEmptyText.setText(getString(R.string.msg_center_empty));
        // Hides the clear button because there is nothing left to clear; processFirstPage shows
        // it again when messages are loaded.
        mTvHeaderRight.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        // Marks the group read again each time the screen leaves view.
        readGongGao();
        super.onStop();
    }

    @Override
    public void destroy() {
        // Closes the helper opened in initViews; no database call may run after this.
        db.closeDB();
    }

    @Override
    public int layoutResId() {
        // The msg_center_quota layout must contain all four ids bound in the view binding.
        return R.layout.msg_center_quota;
    }
}
