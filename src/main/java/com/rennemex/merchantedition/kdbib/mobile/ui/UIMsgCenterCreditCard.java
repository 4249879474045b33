/*
 * Shows the credit-card message list. Each query asks the server for group IS_XYK messages past an
 * id taken from the local table credit_card, stores the sorted batch there, and then rebuilds the
 * view from the whole table. The rows read back are held in mDataList and revealed twenty at a
 * time into msgCenterListPage, which backs the adapter, while page counts the pages already shown.
 * Server calls answer through three SimpleObserver fields, and the refresh field tells the query
 * observer whether to finish a pull-down refresh or build the first page. Clearing asks the server
 * first and wipes the table only on code 0000.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.MsgCenterSettlementAndQuotaAdapter;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.db.DBManager;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.utils.CommonUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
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
import java.util.List;

public class UIMsgCenterCreditCard extends BaseActivity implements AutoRefreshListView.IAutoListListener {

    /**
     * Every row read from table credit_card by processFirstPage. It is null before the first load
     * and after a successful clear, and in that case onLoadMore adds nothing.
     */
    private List<MsgCenterListVO> mDataList;
    /**
     * Buffer reused by processSort. It is cleared on each call and the same instance is returned,
     * so its contents stay valid only until the next sort.
     */
    private List<MsgCenterListVO> msgCenterListVO = new ArrayList<>();
    /**
     * Rows currently shown. The adapter holds this list, so rows are appended here and
     * notifyDataSetChanged is called rather than handing over a new list.
     */
    private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();
    private MsgCenterSettlementAndQuotaAdapter mAdapter;

    /**
     * Number of 20-row pages already copied into msgCenterListPage; the next page starts at index
     * page * 20.
     */
    private int page = 0;
    /**
     * Mode of the latest queryGongGaoData call, read by mQueryMsgObserver when a response arrives,
     * so the most recent call decides how a response is handled.
     */
    private boolean refresh;

    private DBManager db;
    private MsgCenterDialog dialog;

    @BindView(R.id.lv_data_list)
    AutoRefreshListView mLvDataList;
    @BindView(R.id.ll_msg_empty)
    LinearLayout mLlMsgEmpty;
    @BindView(R.id.tv_empty_text)
    TextView mTvEmptyText;

    @BindView(R.id.tv_header_right_btn)
    TextView mTvHeaderRight;
    /**
     * Header button handler, reached through the listener that the view binding sets; its only
     * case opens the clear confirmation through processClear.
     */
    @Override
    @OnClick(R.id.tv_header_right_btn)
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            //点击一键清空
            case R.id.tv_header_right_btn:
                processClear();
                break;
        }

    }

    @Override
    public int layoutResId() {
        return R.layout.msg_center_quota;
    }

    /**
     * Sets up the header clear button and the list with a page size of 20, matching the paging
     * constants used below. It then tells the server the group is read and prunes old rows from
     * the local table; the list itself is loaded in onResume.
     */
    @Override
    public void initViews() {
        setTitle(getString(R.string.msg_center_credit));
        db = new DBManager(this);
        mTvHeaderRight.setVisibility(View.VISIBLE);
        mTvHeaderRight.setText(R.string.msg_center_clear);
        mTvHeaderRight.setTextColor(getResources().getColor(R.color._333333));
        mLvDataList.setPageSize(20);
        mLvDataList.setVisibility(View.VISIBLE);
        mLvDataList.enablePullLoad(true);
        mLvDataList.setAutoListListener(this);
        //通知服务器已经阅读消息
        readGongGao();
        //删除1个月前的数据
        deleteOneMouthAgoData();
    }

    private void processClear() {

        // Registers the content callback before the dialog is constructed and shown. The button
        // listeners use the dialog field, which is assigned just below, so it is set by the time
        // either button can be clicked.
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
            @Override
            public void onMsgCenterDialog(TextView tv_content_msg, TextView tv_msg_dialog_left, TextView tv_msg_dialog_right) {

                tv_content_msg.setText(getString(R.string.msg_center_tip_clear_content));
                //取消
                tv_msg_dialog_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                //清空
                tv_msg_dialog_right.setText(getString(R.string.msg_center_clear));
                tv_msg_dialog_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Only sends the clear request; the local rows and the view are emptied by
                        // mEmptyMsgObserver once the server answers 0000.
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
        // Reloads in first-load mode each time the activity returns to the foreground, so the list
        // is rebuilt from the table through processGongGaoData.
        queryGongGaoData(false, 0);
    }

    /**
     * 下拉刷新，从最新消息ID开始
     */
    @Override
    public void onRefresh() {
        // The 0 passed here is replaced inside queryGongGaoData by the id read from the local
        // table.
        queryGongGaoData(true, 0);
    }

    /**
     * 上拉加载
     */
    @Override
    public void onLoadMore() {
        // Worked example with 45 stored rows and page 1 after the first page. Since 45 > 40, rows
        // 20 to 39 are added and page becomes 2. Next, 45 > 40 holds but 45 > 60 does not, so rows
        // 40 to 44 are added with dataComplete(5) and page becomes 3. After that, 45 > 60 fails
        // and the else branch runs.
        if (mDataList != null) {
            int size = mDataList.size();
            if (size > page * 20) {
                if (size > (page + 1) * 20) {//若还有下一页
                    // The bound page * 20 + 20 stays inside the list because the enclosing test
                    // guarantees that size exceeds it.
                    for (int i = page * 20; i < (page * 20 + 20); i++) {
                        AppConfig2.logInfo("page settlement index" + i);
                        msgCenterListPage.add(mDataList.get(i));
                    }
                    dataComplete(20);
                } else {
                    for (int i = page * 20; i < size; i++) {
                        AppConfig2.logInfo("page settlement index" + i);
                        msgCenterListPage.add(mDataList.get(i));
                    }
                    dataComplete(size - page * 20);
                }
                // Incrementing page after the copy keeps it equal to the number of pages shown.
                mAdapter.notifyDataSetChanged();
                page++;
            } else {
                // Runs only when no rows remain, so the list ends with the result size
                // reported for the whole list.
                dataComplete(size);
            }
        }
        // Runs in every branch, including when mDataList is null, so the load-more indicator is
        // always stopped and the success toast always shown.
        mLvDataList.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        Tools.showToast(UIMsgCenterCreditCard.this,"加载成功");
    }

    /**
     * Passes a page count smaller than the whole list straight through, but replaces a size equal
     * to the whole list with 5, which is below the page size of 20. For example, 12 stored rows on
     * the first page report 5, while a 20-row page out of 45 rows reports 20.
     */
    public void dataComplete(int size) {
        if (msgCenterListPage != null && mDataList != null) {
            if (size == mDataList.size()) {
                mLvDataList.setResultSize(5);
                return;
            }
            mLvDataList.setResultSize(size);
        }
    }

    /**
     * 查询消息
     */
    private void queryGongGaoData(boolean refresh, int maxMsgId) {
        // Stored in the field because the response is handled in mQueryMsgObserver, which cannot
        // see this argument.
        this.refresh = refresh;
        // Without a network the call returns early, and stopRefresh ends a pending pull-down
        // refresh.
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            if (refresh) {
                mLvDataList.stopRefresh();
            }
            return;
        }
        try {
            // The incoming maxMsgId is overwritten with the id of the first row that
            // queryMaxOrMinById2 returns for credit_card, or with 0 when it yields no rows. If the
            // query throws, the passed value is kept.
            List<MsgCenterListVO> msgCenterListVOS = db.queryMaxOrMinById2("credit_card");
            if (msgCenterListVOS != null && msgCenterListVOS.size() > 0) {
                AppConfig2.logInfo("query max id" + msgCenterListVOS.get(0).id);
                maxMsgId = msgCenterListVOS.get(0).id;
            } else {
                maxMsgId = 0;
            }

        } catch (Exception e) {
            AppConfig2.logError("query settlement data exception" + e);
        }
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showToast(this,"用户编号为空");
            if (refresh) {
                mLvDataList.stopRefresh();
            }
            return;
        }
        AppConfig2.logInfo("CustomerNo" + AppContext.getCustomerNo());
        try {
            // The id is sent as a decimal string, and the reply arrives in mQueryMsgObserver.
            MessageModel.getInstance().queryMsgs("IS_XYK", maxMsgId + "", mQueryMsgObserver);
        } catch (Exception e) {
            //关闭对话框
            Tools.closeDialog();
            if (this.refresh) {
                mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                mLvDataList.stopRefresh();
                Tools.showToast(this,"系统异常");
            }
            AppConfig2.logError("msg center query settlement exception" + e);
        }
    }

    /**
     * Returns the shared msgCenterListVO buffer. Collections.sort reorders the bean's own content
     * list in place, so the caller's bean also sees the ascending order.
     */
    private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean msgCenterLCXMSBean) {
        try {
            msgCenterListVO.clear();
            // Sorts by id in ascending order before appending. A single-element batch is appended
            // without sorting. An empty content list throws, which is caught and returns the
            // emptied list.
            if (msgCenterLCXMSBean.content.size() > 1) {
                List<MsgCenterListVO> content = msgCenterLCXMSBean.content;
                Collections.sort(content, new Comparator<MsgCenterListVO>() {
                    @Override
                    public int compare(MsgCenterListVO o1, MsgCenterListVO o2) {
                        return o1.id.compareTo(o2.id);
                    }
                });
                msgCenterListVO.addAll(content);
            } else {
                msgCenterListVO.add(msgCenterLCXMSBean.content.get(0));
            }
            return msgCenterListVO;
        } catch (Exception e) {
            AppConfig2.logError("settlement sort error" + e);
            return msgCenterListVO;
        }
    }

    /**
     * 处理第一页
     */
    private void processFirstPage() {
        // Rebuilds from the whole table, not from the batch just received, so earlier stored rows
        // appear too. msgCenterListPage is cleared first so that rows are not duplicated.
        mDataList = db.query("credit_card");
        msgCenterListPage.clear();
        if (mDataList != null && mDataList.size() > 0) {
            AppConfig2.logInfo("settlement data size" + mDataList.size());
            // Reset to 1 only when rows exist, because exactly one page is shown below.
            page = 1;
            mLlMsgEmpty.setVisibility(View.GONE);
            mTvHeaderRight.setVisibility(View.VISIBLE);
            // At most 20 rows are shown at first. With 20 or fewer, dataComplete receives the full
            // size and so reports 5.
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
            //显示空数据
            showEmptyData();
        }
        // A new adapter is built on every rebuild, including the empty case, where it wraps the
        // cleared list.
        mAdapter = new MsgCenterSettlementAndQuotaAdapter(getApplicationContext(), msgCenterListPage);
        mLvDataList.setAdapter(mAdapter);
    }

    /**
     * 获取公告数据成功
     */
    protected void processGongGaoData(MsgCenterLCXMSBean msgCenterLCXMSBean) {
        // Both branches end in processFirstPage, so the view is rebuilt from the table even when
        // the batch is empty or storing it fails.
        if (msgCenterLCXMSBean.content != null && msgCenterLCXMSBean.content.size() > 0) {
            List<MsgCenterListVO> sortData = processSort(msgCenterLCXMSBean);
            try {
                // New rows must reach the table before the page is rebuilt, since processFirstPage
                // reads only from the table.
                db.add(sortData,"credit_card");
            } catch (Exception e) {
                AppConfig2.logError("store settlement data to db fail");
            }
            try {
                processFirstPage();
            } catch (Exception e) {
                AppConfig2.logError("query settlement data fail");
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
     * 删除1个月前的数据
     */
    private void deleteOneMouthAgoData() {
        try {
            CommonUtils.deleteOneMouthAgoData(db,"credit_card");
        } catch (Exception e) {
            AppConfig2.logError("delete settlement one mouth ago data fail" + e);
        }
    }

    /**
     * 阅读账单 通知服务器
     */
    private void readGongGao() {
        // Called from initViews and from onStop. It reports only when a network and a customer
        // number are available, and mReadSettlementObserver only logs the outcome.
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showToast(this,"用户编号为空");
            return;
        }
        AppConfig2.logInfo("CustomerNo" + AppContext.getCustomerNo());
        MessageModel.getInstance().readGroup("IS_XYK", mReadSettlementObserver);
    }

    /**
     * 群组中 清空
     */
    private void clearGroupData() {

        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showToast(this,"用户编号为空");
            return;
        }
        AppConfig2.logInfo("CustomerNo" + AppContext.getCustomerNo());
        MessageModel.getInstance().emptyMsgs("IS_XYK", mEmptyMsgObserver);
    }

    protected void clearDBDataByTable() {
        try {
            //删除结算  的 所有数据
            db.clearDataByTable("credit_card");
        } catch (Exception e) {
            AppConfig2.logError("clear settlement db data fail" + e);
        }
    }

    /**
     * 显示空数据
     */
    private void showEmptyData() {
        // Hides the clear button while the empty view shows; processFirstPage makes it visible
        // again when rows exist.
        mLlMsgEmpty.setVisibility(View.VISIBLE);
        mTvEmptyText.setText(getString(R.string.msg_center_empty));
        mTvHeaderRight.setVisibility(View.GONE);
    }

    /**
     * 阅读回调
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mReadSettlementObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            AppConfig2.logError("msg center read settlement fail:" + e.getMessage());
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean result) {
            // A null result or empty code is ignored. Any code other than 0000 is logged, with the
            // server message when there is one.
            if (result != null && !TextUtils.isEmpty(result.code)) {
                if (TextUtils.equals(result.code, "0000")) {
                    AppConfig2.logInfo("msg center read settlement success");
                } else {
                    if (!TextUtils.isEmpty(result.msg)) {
                        AppConfig2.logError("msg center read settlement fail" + result.msg);
                    } else {
                        AppConfig2.logError("msg center read settlement fail");
                    }
                }
            }
        }
    };

    /**
     * 清空回调
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mEmptyMsgObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showToast(UIMsgCenterCreditCard.this,getResources().getString(R.string.error_final_server));
            if (!TextUtils.isEmpty(e.toString())) {
                AppConfig2.logError("clear settlement data fail:", e);
            }
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean result) {
            // The dialog is closed before any check, so it also closes for a null or empty reply.
            Tools.closeDialog();
            // null 或者""
            if (result == null || TextUtils.isEmpty(result.code))
                return;
            // 成功
            if (TextUtils.equals(result.code, "0000")) {
                AppConfig2.logInfo("clear settlement data success");
                Tools.showToast(UIMsgCenterCreditCard.this,getResources().getString(R.string.msg_center_clear_data_success));
                //清空显示
                if (msgCenterListPage != null) {
                    // Emptying the shown list and nulling mDataList makes later onLoadMore calls
                    // add nothing until processFirstPage reloads.
                    msgCenterListPage.clear();
                    mDataList = null;
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                //清空数据库
                try {
                    clearDBDataByTable();
                } catch (Exception e) {
                    AppConfig2.logError("clear settlement db data fail" + e);
                }
                showEmptyData();
            } else {
                if (!TextUtils.isEmpty(result.msg)) {
                    Tools.showToast(UIMsgCenterCreditCard.this,result.msg);
                } else {
                    Tools.showToast(UIMsgCenterCreditCard.this,"系统异常");
                }
                AppConfig2.logError("clear settlement data fail");
            }
        }
    };

    /**
     * 查询回调
     */
    private SimpleObserver<MsgCenterLCXMSBean> mQueryMsgObserver = new SimpleObserver<MsgCenterLCXMSBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // A failed query ends a pending pull-down refresh; in first-load mode only the toast
            // and the log run.
            if (refresh) {
                mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                mLvDataList.stopRefresh();
            }

            Tools.showToast(UIMsgCenterCreditCard.this,getResources().getString(R.string.error_final_server));
            if (!TextUtils.isEmpty(e.toString())) {
                AppConfig2.logError("msg center query settlement fail:", e);
            }
        }

        @Override
        public void onParse(MsgCenterLCXMSBean result) {
            //关闭对话框
            Tools.closeDialog();
            //下拉刷新
            if (refresh) {
                // A refresh reply adds rows only when its code is 0000 and its content is
                // non-empty. The refresh indicator is stopped below in every case.
                if (result != null && !TextUtils.isEmpty(result.code)) {
                    if (TextUtils.equals(result.code, "0000")) {
                        if (result.content != null && result.content.size() > 0) {
                            List<MsgCenterListVO> sortData = processSort(result);
                            // db.add and processFirstPage share one try, so if storing fails the
                            // page is not rebuilt.
                            try {
                                db.add(sortData,"credit_card");
                                processFirstPage();
                            } catch (Exception e) {
                                AppConfig2.logError("refresh settlement data add db fail" + e);
                            }
                        }
                        Tools.showToast(UIMsgCenterCreditCard.this,"刷新成功");
                    } else {
                        if (!TextUtils.isEmpty(result.msg)) {
                            Tools.showToast(UIMsgCenterCreditCard.this,result.msg);
                        } else {
                            Tools.showToast(UIMsgCenterCreditCard.this,"系统异常");
                        }
                    }
                }
                mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                mLvDataList.stopRefresh();
            }
            //第一次查询 或者 切换页面
            else {
                // First-load mode hands a 0000 reply to processGongGaoData, which rebuilds the
                // page even when the content is empty.
                if (result == null || TextUtils.isEmpty(result.code)) {
                    Tools.showToast(UIMsgCenterCreditCard.this,"查询数据失败");
                    return;
                }
                if (TextUtils.equals(result.code, "0000")) {
                    AppConfig2.logInfo("msg center query settlement success");
                    processGongGaoData(result);
                } else {
                    if (!TextUtils.isEmpty(result.msg)) {
                        Tools.showToast(UIMsgCenterCreditCard.this,result.msg);
                    } else {
                        Tools.showToast(UIMsgCenterCreditCard.this,"系统异常");
                    }
                    AppConfig2.logError("msg center query settlement fail");
                }
            }

        }
    };
    @Override
    public void destroy() {
        // Closes the DBManager created in initViews.
        db.closeDB();

    }
    @Override
    protected void onStop() {
        /**
         * 通知服务器已经阅读消息
         */
        readGongGao();
        super.onStop();
    }

}
