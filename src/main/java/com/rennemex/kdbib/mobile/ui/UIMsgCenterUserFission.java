/*
 * Shows the CUS_ACT message group as a paged list backed by a local user_fission table. Each
 * resume or pull-to-refresh reads the highest stored id and asks the server for messages from that
 * id on a pool thread. The parsed reply goes to the main-thread handler, where new rows are
 * sorted, written to the table, and the whole table is reloaded into mDataList. The list shows
 * mDataList in 20-row pages copied into msgCenterListPage, which the adapter displays. The header
 * right button empties the group on the server and, on success, the table and the list.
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
import com.rennemex.kdbib.mobile.adptr.MsgCenterUserFissionAdapter;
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
 * Implementing IAutoListListener lets the list call onRefresh for pull-to-refresh and onLoadMore
 * for the next page.
 */
public class UIMsgCenterUserFission extends BaseActivity implements AutoRefreshListView.IAutoListListener {
    @BindView(R.id.lv_data_list)
    AutoRefreshListView mLvDataList;
    @BindView(R.id.ll_msg_empty)
    LinearLayout mLlMsgEmpty;
    @BindView(R.id.tv_empty_text)
    TextView mTvEmptyText;
    @BindView(R.id.tv_header_right_btn)
    TextView mTvHeaderRight;

    /**
     * Created in initViews and closed in destroy; every table access here passes the user_fission
     * table name.
     */
    private DBManager db;

    /**
     * Read from the launching intent's isNotification extra, false when absent; only the
     * left-button branch of onClick reads it.
     */
    private boolean isNotification;
    private MsgCenterDialog dialog;

    /**
     * Holds the mode of the most recent queryGongGaoData call; the pool thread and
     * processCreditCard read it when a reply arrives, so it reflects the latest call rather than
     * the one that sent that request.
     */
    private boolean refresh;
    private MsgCenterUserFissionAdapter mAdapter;

    /**
     * Holds the latest sorted server batch; processSort clears it first, so each db.add call
     * receives only the new batch.
     */
    private List<MsgCenterListVO> msgCenterListVO = new ArrayList<>();
    /**
     * Backing list given to every adapter built in processFirstPage; pages are appended to it and
     * it is cleared rather than replaced, so the adapter's reference stays current.
     */
    private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();

    /**
     * Number of 20-row pages already copied into msgCenterListPage; processFirstPage sets it to 1
     * and onLoadMore increments it after each append.
     */
    private int page = 0;
    /**
     * Whole user_fission table as returned by db.query; null until the first reload and again
     * after a successful clear, which turns onLoadMore into a no-op for paging.
     */
    private List<MsgCenterListVO> mDataList;

    /**
     * The outcome of readGroup only reaches the log: code "0000" logs success, any other code logs
     * failure, and a null reply or empty code logs nothing.
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mReadSettlementObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            A.e("msg center read settlement fail:" + e.getMessage());
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean mMsgCenterRegisterJPushBean) {
            if (mMsgCenterRegisterJPushBean != null && !TextUtils.isEmpty(mMsgCenterRegisterJPushBean.code)) {
                if (TextUtils.equals(mMsgCenterRegisterJPushBean.code, "0000")) {
                    A.i("msg center read settlement success");
                } else {
                    if (!TextUtils.isEmpty(mMsgCenterRegisterJPushBean.msg)) {
                        A.e("msg center read settlement fail" + mMsgCenterRegisterJPushBean.msg);
                    } else {
                        A.e("msg center read settlement fail");
                    }
                }
            }
        }
    };
    /**
     * Handles the server reply to emptyMsgs; only a "0000" code clears local data, while other
     * codes just show the server message or a fallback.
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mEmptyMsgObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(UIMsgCenterUserFission.this, UIMsgCenterUserFission.this.getResources().getString(R.string.error_final_server));
            if (!TextUtils.isEmpty(e.toString())) {
                A.e("clear settlement data fail:", e);
            }
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean mMsgCenterRegisterJPushBean) {
            Tools.closeDialog();
            if (mMsgCenterRegisterJPushBean != null && !TextUtils.isEmpty(mMsgCenterRegisterJPushBean.code)) {
                if (TextUtils.equals(mMsgCenterRegisterJPushBean.code, "0000")) {
                    A.i("clear settlement data success");
                    Tools.showNotify(UIMsgCenterUserFission.this, UIMsgCenterUserFission.this.getResources().getString(R.string.msg_center_clear_data_success));
                    // mAdapter is only created in processFirstPage, so it is null when no query
                    // has completed before the clear succeeds.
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
                    // The empty state is shown after the wipe even if clearing the table failed.
                    showEmptyData();
                } else {
                    if (!TextUtils.isEmpty(mMsgCenterRegisterJPushBean.msg)) {
                        Tools.showNotify(UIMsgCenterUserFission.this, mMsgCenterRegisterJPushBean.msg);
                    } else {
                        Tools.showNotify(UIMsgCenterUserFission.this, "系统异常");
                    }
                    A.e("clear settlement data fail");
                }
            }
        }
    };

    @Override
    @OnClick({ R.id.tv_header_right_btn })
    public void onClick(View v) {
        // The binding routes only tv_header_right_btn here; in the left-button case, when the
        // activity was opened with isNotification true, UINavi is started before finish().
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
        }
    }

    @Override
    public void initViews() {
        setTitle(getString(R.string.msg_center_activity));
        Tools.figureCount(this, "load_message_activity_reminder");

        // Must be created before deleteOneMouthAgoData below, which passes it on, and before any
        // query from onResume.
        db = new DBManager(this);
        isNotification = getIntent().getBooleanExtra("isNotification", false);

        mTvHeaderRight.setVisibility(View.VISIBLE);
        mTvHeaderRight.setText(R.string.msg_center_clear);
        mTvHeaderRight.setTextColor(getResources().getColor(R.color._333333));
        // The 20 here matches the fixed 20-row step in onLoadMore and processFirstPage; the value
        // 5 that dataComplete passes for a fully shown list is below it.
        mLvDataList.setPageSize(20);
        mLvDataList.setVisibility(View.VISIBLE);
        mLvDataList.enablePullLoad(true);
        mLvDataList.setAutoListListener(this);

        readGongGao();

        // Called from initViews, so it runs once per activity creation rather than on every
        // resume.
        deleteOneMouthAgoData();
    }

    private void processClear() {
        // The callback fills the dialog's title and buttons; Cancel only dismisses, while OK
        // dismisses and then sends the server clear request.
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {

            @Override
            public void onMsgCenterDialog(TextView mTvTitle, TextView mTvCancel, TextView mTvOk) {

                mTvTitle.setText(getString(R.string.msg_center_tip_clear_content));

                mTvCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });

                mTvOk.setText(getString(R.string.msg_center_clear));
                mTvOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        clearGroupData();
                    }
                });

            }
        });

        // Assigned before show; the button listeners read this field when clicked, so they dismiss
        // this instance.
        dialog = new MsgCenterDialog(this, R.style.my_dialog);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-refresh query: processCreditCard reloads the table into the list even when the
        // server returns nothing new, so cached rows still appear.
        queryGongGaoData(false,0);
    }


    @Override
    public void onRefresh() {
        // A refresh query: the list is rebuilt only when the server returns new rows, and the
        // refresh indicator is stopped either way.
        queryGongGaoData(true,0);
    }

    @Override
    public void onLoadMore() {
        if (mDataList != null) {
            int size = mDataList.size();

            // Example with 45 cached rows: after the first page (page 1) this copies indices
            // 20..39 and passes 20; the next call copies 40..44 and passes 5; a third call appends
            // nothing and passes 45. With exactly 40 rows the second test fails and the tail loop
            // copies 20..39.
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
                // Runs only when no page was appended, with the full cache size.
                dataComplete(size);
            }
        }

        // Reached even when mDataList is null, so the load-more indicator always stops.
        mLvDataList.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        Tools.showNotify(this, "加载成功");
    }

    /**
     * 数据组装完成
     */
    public void dataComplete(int size) {
        // Returns without touching the list when either list is missing.
        if (msgCenterListPage == null)

            return;
        if (mDataList == null)

            return;

        // When size equals the whole cache, 5 is passed instead. With 12 cached rows
        // processFirstPage passes 12, which matches, so 5 is set; with 25 rows it passes 20, which
        // is set as is.
        if (size == mDataList.size()) {
            mLvDataList.setResultSize(5);
        } else {

            mLvDataList.setResultSize(size);
        }
    }

    /**
     * begin_msg_id from callers is replaced by the highest id read from the table, or 0 when the
     * table is empty; it keeps the caller's value only if that read throws.
     */
    private void queryGongGaoData(boolean isRefresh,int begin_msg_id) {
        this.refresh = isRefresh;
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            if (isRefresh) {
                mLvDataList.stopRefresh();
            }
        } else {

            try {
                List<MsgCenterListVO> dbMsgs = db.queryMaxOrMinById2("user_fission");
                int maxId = 0;
                if (dbMsgs != null && dbMsgs.size() > 0) {
                    A.i("query max id" + dbMsgs.get(0).id);
                    // Relies on queryMaxOrMinById2 putting the row with the largest id first.
                    maxId = dbMsgs.get(0).id;
                }
                begin_msg_id = maxId;
            } catch (Exception e) {
                A.e("query settlement data exception" + e);
            }

            try {
                // Copied into a final local so the pool runnable can capture the value chosen on
                // the main thread.
                final int finalMaxId = begin_msg_id;
                // The request runs on AppContext.mPool, and its reply is delivered back through
                // handler rather than touching views on the pool thread.
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> requestMap = new HashMap<String, String>();
                        requestMap.put("user_no", AppContext.getCustomerNo());
                        requestMap.put("app", "LFT");
                        requestMap.put("msg_group", "CUS_ACT");
                        requestMap.put("begin_msg_id", "" + finalMaxId);
                        requestMap.put("loginKey", AppContext.getLoginKey());

                        try {
                            String jsonRev = Caller.doPost1(requestMap, AppContext.getLoginKey(), AppContext.getCustomerMsgAppAPIUrl() + "mc/queryMsgs");
                            Tools.closeDialog();
                            A.i("json rev" + jsonRev);

                            MsgCenterLCXMSBean lcBean = LefuTMsgParser.parseMsgCenterData(jsonRev);
                            Message msg = new Message();
                            msg.obj = lcBean;
                            // what = 100 is the only case handleMessage acts on.
                            msg.what = 100;

                            if (refresh) {
                                msg.arg1 = 0;
                            } else {
                                msg.arg1 = 1;
                            }

                            // msg.obj carries the parsed bean, which may be null;
                            // processCreditCard handles that case.
                            handler.sendMessage(msg);
                        } catch (WSError e) {
                            // This catch runs on the pool thread, so the list is stopped on the
                            // main thread. Only WSError is caught, so other runtime failures
                            // escape the runnable.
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
                            Tools.showNotify(UIMsgCenterUserFission.this, UIMsgCenterUserFission.this.getResources().getString(R.string.error_final_server));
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
     * A Handler built with no looper argument binds to the looper of the thread that creates the
     * activity, so handleMessage runs on the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    MsgCenterLCXMSBean lcBean = (MsgCenterLCXMSBean) msg.obj;
                    processCreditCard(lcBean);
                    break;
                default:
                    break;
            }
        }
    };

    private void processCreditCard(MsgCenterLCXMSBean lcBean) {
        Tools.closeDialog();

        // In refresh mode a null or failed reply just stops the indicator; in resume mode a null
        // reply shows a query-failure notice.
        if (refresh) {
            if (lcBean != null && !TextUtils.isEmpty(lcBean.code)) {
                if (TextUtils.equals(lcBean.code, "0000")) {
                    // An empty "0000" reply leaves the list as it is and still reports success.
                    if (lcBean.content != null && lcBean.content.size() > 0) {
                        List<MsgCenterListVO> list = processSort(lcBean);
                        try {
                            db.add(list, "user_fission");
                            processFirstPage();
                        } catch (Exception e) {
                            A.e("refresh settlement data add db fail" + e);
                        }
                    }
                    Tools.showNotify(this, "刷新成功");
                } else {
                    if (!TextUtils.isEmpty(lcBean.msg)) {
                        Tools.showNotify(this, lcBean.msg);
                    } else {
                        Tools.showNotify(this, "系统异常");
                    }
                }
            }

            // Runs after every refresh reply, whatever the code, so the indicator never stays
            // spinning.
            mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
            mLvDataList.stopRefresh();
        } else {
            if (lcBean != null && !TextUtils.isEmpty(lcBean.code)) {
                if (TextUtils.equals(lcBean.code, "0000")) {
                    A.i("msg center query settlement success");
                    processGongGaoData(lcBean);
                } else {
                    if (!TextUtils.isEmpty(lcBean.msg)) {
                        Tools.showNotify(this, lcBean.msg);
                    } else {
                        Tools.showNotify(this, "系统异常");
                    }
                    A.e("msg center query settlement fail");
                }
            } else {
                Tools.showNotify(this, "查询数据失败");
            }
        }
    }

    /**
     * Sorts the batch by ascending id, which is what queryMaxOrMinById2 relies on to find the
     * newest row. The sort happens in place on lcBean.content. The return value is the shared
     * field, cleared first and refilled with this batch. An empty content list throws at get(0)
     * and returns the field empty.
     */
    private List<MsgCenterListVO> processSort(final MsgCenterLCXMSBean lcBean) {
        try {
            msgCenterListVO.clear();
            if (lcBean.content.size() > 1) {
                List<MsgCenterListVO> list = lcBean.content;
                Collections.sort(list, new Comparator<MsgCenterListVO>() {
                    @Override
                    public int compare(MsgCenterListVO lhs, MsgCenterListVO rhs) {
                        // A null id makes compareTo throw; the catch then returns the field still
                        // empty, since addAll has not run yet.
                        return lhs.id.compareTo(rhs.id);
                    }
                });
                msgCenterListVO.addAll(list);
            } else {
                msgCenterListVO.add(lcBean.content.get(0));
            }
            return msgCenterListVO;
        } catch (Exception e) {
            A.e("settlement sort error" + e);
            return msgCenterListVO;
        }
    }

    private void processFirstPage() {
        // Reloads the whole table, not only the new batch, so the list always mirrors what the
        // table holds.
        mDataList = db.query("user_fission");
        msgCenterListPage.clear();
        if (mDataList != null && mDataList.size() > 0) {
            A.i("settlement data size" + mDataList.size());
            mLlMsgEmpty.setVisibility(View.GONE);
            mTvHeaderRight.setVisibility(View.VISIBLE);
            // Page 1 counts the first 20 rows, or all of them if fewer, as already copied.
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

        // Built even when the table is empty, so a later clear or load-more can call
        // notifyDataSetChanged on it.
        mAdapter = new MsgCenterUserFissionAdapter(getApplicationContext(), msgCenterListPage);
        mLvDataList.setAdapter(mAdapter);
    }

    protected void processGongGaoData(MsgCenterLCXMSBean lcBean) {
        if (lcBean.content != null && lcBean.content.size() > 0) {
            List<MsgCenterListVO> list = processSort(lcBean);

            // Insert and reload sit in separate try blocks, so a failed insert still shows the
            // rows already stored.
            try {
                db.add(list, "user_fission");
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

    private void deleteOneMouthAgoData() {
        try {
            // Failures are only logged, so opening the activity never stops here.
            U.deleteOneMouthAgoData(db, "user_fission");
        } catch (Exception e) {
            A.e("delete settlement one mouth ago data fail" + e);
        }
    }

    private void readGongGao() {
        if (!Tools.isNetAvail(UIMsgCenterUserFission.this)) {
            Tools.toastNoNetWork(this);
        } else {
            // Requires a network; with none, the user gets the no-network toast and nothing is
            // sent.
            MessageModel.getInstance().readGroup("CUS_ACT", mReadSettlementObserver);
        }

    }

    private void clearGroupData() {
        if (!Tools.isNetAvail(UIMsgCenterUserFission.this)) {
            Tools.toastNoNetWork(this);
        } else {
            // The reply goes to mEmptyMsgObserver, which clears local data only on success.
            MessageModel.getInstance().emptyMsgs("CUS_ACT", mEmptyMsgObserver);
        }
    }

    protected void clearDBDataByTable() {
        try {
            db.clearDataByTable("user_fission");
        } catch (Exception e) {
            A.e("clear settlement db data fail" + e);
        }
    }

    private void showEmptyData() {
        mLlMsgEmpty.setVisibility(View.VISIBLE);
        mTvEmptyText.setText(getString(R.string.msg_center_empty));
        mTvHeaderRight.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        // Called before super.onStop, so leaving the screen reports the group again, as at start.
        readGongGao();
        super.onStop();
    }

    @Override
    public void destroy() {
        // Closes the database that every other method here uses, so no query may run after this.
        db.closeDB();
    }

    @Override
    public int layoutResId() {
        return R.layout.msg_center_user_fission;
    }
}
