/*
 * Shows settlement and quota messages kept in the local "settlement_quota" table, fetching new
 * ones from the server under the "IS_JSTE" group and paging them into an auto-refresh list 20 at a
 * time. queryGongGaoData asks the database for its top stored id and sends it with the request;
 * mQueryMsgObserver sorts the returned rows by id, stores them, and then processFirstPage rebuilds
 * the list from the database. onLoadMore copies further 20-row slices from mDataList into
 * msgCenterListPage, which the adapter shows. The header button asks the server to empty the
 * group, then clears the table and shows the empty state. The refresh flag, the page counter and
 * the two lists are shared between these paths.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.MsgCenterSettlementAndQuotaAdapter;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.db.DBManager;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.CommonUtils;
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

/**
 * Message center screen listing settlement and quota messages.
 */
public class UIMsgCenterSettlementAndQuota extends BaseActivity implements AutoRefreshListView.IAutoListListener{

    @BindView(R.id.lv_data_list)
    AutoRefreshListView mLvDataList;
    @BindView(R.id.ll_msg_empty)
    LinearLayout mLlMsgEmpty;
    @BindView(R.id.tv_empty_text)
    TextView mTvEmptyText;
    @BindView(R.id.tv_header_right_btn)
    TextView mTvHeaderRight;
    private MsgCenterSettlementAndQuotaAdapter mAdapter;
    /**
     * Reused buffer that processSort clears and refills on each call; callers get this same list
     * back, not a copy.
     */
    private List<MsgCenterListVO> msgCenterListVO = new ArrayList<>();
    /**
     * Set by queryGongGaoData before the request, so mQueryMsgObserver can tell a pull-to-refresh
     * (true) from a plain load (false).
     */
    private boolean refresh;
    private DBManager db;
    /**
     * Every row read from the database by processFirstPage; it is null until the first load and
     * after a clear, and onLoadMore does nothing while it is null.
     */
    private List<MsgCenterListVO> mDataList;
    /**
     * Rows the adapter currently shows, which grow by one 20-row page per onLoadMore; the adapter
     * is built over this same list, so it is changed in place and never reassigned.
     */
    private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();
    /**
     * Number of 20-row pages already copied into msgCenterListPage; processFirstPage resets it to
     * 1.
     */
    private int page = 0;
    private MsgCenterDialog dialog;

    /**
     * Routes clicks from the header button to processClear, after BaseActivity has handled the
     * click first.
     */
    @Override
    @OnClick({R.id.tv_header_right_btn })
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()){
            case R.id.tv_header_right_btn:
            {
                processClear();
                break;
            }
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.msg_center_quota;
    }

    @Override
    public void initViews() {
        setTitle(getString(R.string.msg_center_jste));
        db = new DBManager(this);
        mTvHeaderRight.setVisibility(View.VISIBLE);
        mTvHeaderRight.setText(R.string.msg_center_clear);
        mTvHeaderRight.setTextColor(getResources().getColor(R.color._333333));

        // The 20 here must match the literal 20 used by onLoadMore and processFirstPage for
        // slicing.
        mLvDataList.setPageSize(20);
        mLvDataList.setVisibility(View.VISIBLE);
        mLvDataList.enablePullLoad(true);
        // 列表监听设置
        mLvDataList.setAutoListListener(this);


        // Both calls run once per screen creation; readGongGao runs again in onStop.
        readGongGao();
        deleteOneMouthAgoData();
    }

    /**
     * The callback is registered before the dialog is constructed; its listeners read the dialog
     * field, which is assigned just below and already set by the time either button can be
     * clicked.
     */
    private  void processClear(){
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
            @Override
            public void onMsgCenterDialog(TextView content,TextView cancelBtn,TextView sureBtn) {
                //弹窗事件处理
                content.setText(getString(R.string.msg_center_tip_clear_content));

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                sureBtn.setText(getString(R.string.msg_center_clear));
                sureBtn.setOnClickListener(new View.OnClickListener() {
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
        // Each return to the screen does a plain (non-refresh) load, so the list is rebuilt from
        // the database after any server response with code "0000".
        queryGongGaoData(false,0);
    }

    @Override
    public void onRefresh() {
        // 刷新逻辑
        queryGongGaoData(true,0);
    }

    @Override
    public void onLoadMore() {
        // 加载更多数据逻辑
        if(mDataList != null) {
            // Example with 45 stored rows after the first page (page = 1): rows 20–39 are added
            // and dataComplete(20) runs, page becomes 2; the next call adds rows 40–44 and calls
            // dataComplete(5), page becomes 3; any later call falls to the else branch.
            int size = mDataList.size();
            if(size > page*20) {
                if (size > (page + 1) * 20) {
                    for (int i = page * 20; i < page * 20 + 20; i++) {
                        AppConfig.logInfo("page settlement index" + i);
                        msgCenterListPage.add(mDataList.get(i));
                    }
                    dataComplete(20);
                } else {
                    for (int i = page * 20; i < size; i++) {
                        AppConfig.logInfo("page settlement index" + i);
                        msgCenterListPage.add(mDataList.get(i));
                    }
                    dataComplete(size - page * 20);
                }
                mAdapter.notifyDataSetChanged();
                page++;
            } else {
                // Nothing is left to load, so setResultSize is called with the full
                // size, which dataComplete maps to 5 because it equals mDataList.size().
                dataComplete(size);
            }
        }
        // The load-more footer is stopped on every call, even when mDataList is null and nothing
        // was added.
        mLvDataList.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        Tools.showToast(this,"\u52a0\u8f7d\u6210\u529f");
    }

    /**
     * Maps a slice size to the list's result size; only a value equal to the full row count is
     * replaced by 5, so a first page holding all 12 rows sends 5, and a first page of 20 out of 45
     * rows sends 20.
     */
    public void dataComplete(int resultSize){
        if((msgCenterListPage != null) && (mDataList != null)) {
            if (resultSize == mDataList.size()) {
                mLvDataList.setResultSize(5); // 数据加载完毕,没有更多数据
            } else {
                mLvDataList.setResultSize(resultSize);
            }
        }
    }

    /**
     * The id argument is only a fallback: it is replaced by the highest stored id, or by 0 when
     * the table is empty, and it keeps the caller's value only if the database query throws.
     */
    private void queryGongGaoData(boolean refresh,int id){
        this.refresh = refresh;
        if(!Tools.isNetAvail(UIMsgCenterSettlementAndQuota.this)) {
            Tools.toastNoNetWork(this);
            if(refresh) {
                mLvDataList.stopRefresh();
            }
        } else {
            try{
                // The first element of this list is taken as the largest stored id, so only
                // messages newer than what is already stored need to come back.
                List<MsgCenterListVO> maxId = db.queryMaxOrMinById2("settlement_quota");
                if(maxId != null && maxId.size() > 0) {
                    AppConfig.logInfo("query max id" + maxId.get(0).id);
                    id = maxId.get(0).id;
                } else {
                    id = 0;
                }
            }catch(Exception e){
                AppConfig.logError("query settlement data exception"+e);
            }

            // A missing customer number ends the load here; in refresh mode the spinner is stopped
            // first so it does not keep running.
            if(TextUtils.isEmpty(AppContext.getCustomerNo())){
                Tools.showToast(this,"\u7528\u6237\u7f16\u53f7\u4e3a\u7a7a");
                if(refresh) {
                    mLvDataList.stopRefresh();
                }
                return;
            }

            AppConfig.logInfo("CustomerNo"+AppContext.getCustomerNo());
            try {
                // The observer receives the result later, so the refresh flag set above must not
                // change before it runs.
                MessageModel.getInstance().queryMsgs("IS_JSTE",id+"",mQueryMsgObserver);
            }catch(Exception e){
               Tools.closeDialog();
               if(this.refresh) {
                    mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                    mLvDataList.stopRefresh();
                    Tools.showToast(this,"\u7cfb\u7edf\u5f02\u5e38");
                }
                AppConfig.logError("msg center query settlement exception"+e);
            }

        }
    }


    /**
     * Handles the reply of queryGongGaoData; both branches store new rows before the list is
     * rebuilt from the database, so the screen always reflects the table rather than the raw
     * reply.
     */
    private SimpleObserver<MsgCenterLCXMSBean> mQueryMsgObserver = new SimpleObserver<MsgCenterLCXMSBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            if(refresh){
                mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                mLvDataList.stopRefresh();
            }

            Tools.showToast(UIMsgCenterSettlementAndQuota.this, getResources().getString(R.string.error_final_server));

            if (!TextUtils.isEmpty(e.toString())) {
                AppConfig.logError("msg center query settlement fail:", e);
            }
        }

        @Override
        public void onParse(MsgCenterLCXMSBean bean) {
            Tools.closeDialog();
            // On refresh the list is rebuilt only when new rows arrived, and the refresh header is
            // stopped even when the bean is null or has no code.
            if(refresh) {
                if (bean != null) {
                    if (!TextUtils.isEmpty(bean.code)) {
                        if (TextUtils.equals(bean.code, "0000")) {
                            if (bean.content != null && bean.content.size() > 0) {
                                List<MsgCenterListVO> msgCenterListVO = processSort(bean);
                                try {
                                    db.add(msgCenterListVO, "settlement_quota");
                                    // Runs only if db.add did not throw, since both share this try
                                    // block.
                                    processFirstPage();
                                }catch(Exception e){
                                    AppConfig.logError("refresh settlement data add db fail"+e);
                                }
                            }
                            Tools.showToast(UIMsgCenterSettlementAndQuota.this, "\u5237\u65b0\u6210\u529f");
                        } else {
                            if (!TextUtils.isEmpty(bean.msg)) {
                                Tools.showToast(UIMsgCenterSettlementAndQuota.this, bean.msg);
                            } else {
                                Tools.showToast(UIMsgCenterSettlementAndQuota.this, "\u7cfb\u7edf\u5f02\u5e38");
                            }
                        }
                    }
                }
                // Reached on every refresh reply, whatever its code, so the spinner is always
                // stopped here.
                mLvDataList.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                mLvDataList.stopRefresh();
            }else{
                if (bean != null) {
                    if (!TextUtils.isEmpty(bean.code)) {
                        if (TextUtils.equals(bean.code, "0000")) {
                            AppConfig.logInfo("msg center query settlement success");
                            // Unlike the refresh branch, this rebuilds the list even when the
                            // reply has no new rows, so the stored rows still appear.
                            processGongGaoData(bean);
                        } else {
                            if (!TextUtils.isEmpty(bean.msg)) {
                                Tools.showToast(UIMsgCenterSettlementAndQuota.this, bean.msg);
                            } else {
                                Tools.showToast(UIMsgCenterSettlementAndQuota.this, "\u7cfb\u7edf\u5f02\u5e38");
                            }

                            AppConfig.logError("msg center query settlement fail");
                        }
                    }
                }else{
                    Tools.showToast(UIMsgCenterSettlementAndQuota.this, "\u67e5\u8be2\u6570\u636e\u5931\u8d25");
                }
            }
        }
    };

    /**
     * Sorts the server content by ascending id and refills the msgCenterListVO field with it, so
     * only this call's rows are handed to db.add.
     */
    private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean bean){
        try {
            msgCenterListVO.clear();
            // A single row needs no sort; callers check that content is non-empty, since get(0) on
            // an empty list would throw and leave the buffer empty.
            if (bean.content.size() > 1) {
                List<MsgCenterListVO> contentList = bean.content;
                Collections.sort(contentList, new Comparator<MsgCenterListVO>() {
                    @Override
                    public int compare(MsgCenterListVO t0, MsgCenterListVO t1) {
                        // Sorts bean.content itself in ascending id order; if the comparison
                        // throws, the buffer stays empty and an empty list is returned.
                        return t0.id.compareTo(t1.id);
                    }
                });
                msgCenterListVO.addAll(contentList);
            } else {
                msgCenterListVO.add(bean.content.get(0));
            }
        }catch(Exception e){
            AppConfig.logError("settlement sort error"+e);}
        return msgCenterListVO;
    }

    /**
     * Reads the whole table, shows up to the first 20 rows and sets page to 1, so the next
     * onLoadMore starts at row 20; with no rows the empty view is shown instead.
     */
    private void processFirstPage(){
        mDataList  = db.query("settlement_quota");
        msgCenterListPage.clear();
        if(mDataList != null && mDataList.size() > 0) {
            AppConfig.logInfo("settlement data size" + mDataList.size());
            mLlMsgEmpty.setVisibility(View.GONE);
            mTvHeaderRight.setVisibility(View.VISIBLE);
            // Set before slicing so onLoadMore picks up right after the rows copied below.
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
        }else{
            showEmptyData();
        }


        // A new adapter is built over msgCenterListPage on every call, replacing the one from any
        // earlier load.
        mAdapter = new MsgCenterSettlementAndQuotaAdapter(getApplicationContext(), msgCenterListPage);
        mLvDataList.setAdapter(mAdapter);
    }

    /**
     * Stores any new rows, then rebuilds the first page; each step has its own try so a failed
     * insert still lets stored rows be shown.
     */
    protected void processGongGaoData(MsgCenterLCXMSBean bean) {
        if (bean.content != null && bean.content.size() > 0) {
            List<MsgCenterListVO> msgCenterListVO = processSort(bean);
            try {
                db.add(msgCenterListVO, "settlement_quota");
            }catch(Exception e){
                AppConfig.logError("store settlement data to db fail");
            }

            try{
                processFirstPage();
            }catch(Exception e){
                AppConfig.logError("query settlement data fail");
            }

        } else {
            try{
                processFirstPage();
            }catch(Exception e){
                AppConfig.logError("query db fail"+e);
            }
        }

    }

    /**
     * Hands the "settlement_quota" table to CommonUtils.deleteOneMouthAgoData and logs any
     * exception so initViews still completes.
     */
    private void deleteOneMouthAgoData(){
        try {
            CommonUtils.deleteOneMouthAgoData(db,"settlement_quota");
        }catch(Exception e){
            AppConfig.logError("delete settlement one mouth ago data fail"+e);
        }
    }

    /**
     * Sends a readGroup request for the "IS_JSTE" group; its observer only logs the outcome, and
     * nothing on screen changes.
     */
    private void readGongGao(){
        if(!Tools.isNetAvail(UIMsgCenterSettlementAndQuota.this)) {
            Tools.toastNoNetWork(this);
        } else {

            if(TextUtils.isEmpty(AppContext.getCustomerNo())){
                Tools.showToast(this,"\u7528\u6237\u7f16\u53f7\u4e3a\u7a7a");
                return;
            }

            AppConfig.logInfo("CustomerNo"+AppContext.getCustomerNo());
            MessageModel.getInstance().readGroup("IS_JSTE",mReadSettlementObserver);
        }
    }

    /**
     * Logs success or failure of the readGroup request; a null bean or one with an empty code is
     * ignored.
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mReadSettlementObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            AppConfig.logError("msg center read settlement fail:" + e.getMessage());
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean bean) {
            if (bean != null) {
                if (!TextUtils.isEmpty(bean.code)) {
                    if (TextUtils.equals(bean.code, "0000")) {
                        AppConfig.logInfo("msg center read settlement success");
                    } else {
                        if(!TextUtils.isEmpty(bean.msg)) {
                            AppConfig.logError("msg center read settlement fail" + bean.msg);
                        }else{
                            AppConfig.logError("msg center read settlement fail");
                        }
                    }
                }
            }

        }
    };

    /**
     * Same network and customer-number checks as the query path; local data is cleared only after
     * the server confirms.
     */
    private void clearGroupData(){
        if(!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
        } else {
            if(TextUtils.isEmpty(AppContext.getCustomerNo())){
                Tools.showToast(this,"\u7528\u6237\u7f16\u53f7\u4e3a\u7a7a");
                return;
            }
            AppConfig.logInfo("CustomerNo"+AppContext.getCustomerNo());
            MessageModel.getInstance().emptyMsgs("IS_JSTE",mEmptyMsgObserver);
        }
    }

    /**
     * On code "0000" this clears the shown list, the cached rows and the table, then shows the
     * empty state; other codes only show a toast and leave local data as it is.
     */
    private SimpleObserver<MsgCenterRegisterJPushBean> mEmptyMsgObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showToast(UIMsgCenterSettlementAndQuota.this, getResources().getString(R.string.error_final_server));
            if (!TextUtils.isEmpty(e.toString())) {
                AppConfig.logError("clear settlement data fail:", e);
            }
        }

        @Override
        public void onParse(MsgCenterRegisterJPushBean bean) {
            Tools.closeDialog();
            if (bean != null) {
                if (!TextUtils.isEmpty(bean.code)) {
                    if (TextUtils.equals(bean.code, "0000")) {
                        AppConfig.logInfo("clear settlement data success");
                        // mAdapter is assigned only in processFirstPage, so it may still be null
                        // here if no load has finished yet.
                        Tools.showToast(UIMsgCenterSettlementAndQuota.this, getResources().getString(R.string.msg_center_clear_data_success));
                        if (msgCenterListPage != null) {
                            msgCenterListPage.clear();
                            // Setting this to null makes onLoadMore skip all paging until
                            // processFirstPage loads again.
                            mDataList = null;
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        try {
                            clearDBDataByTable();
                        } catch (Exception e) {
                            AppConfig.logError("clear settlement db data fail" + e);
                        }
                        // Also hides the clear button; processFirstPage shows it again when rows
                        // exist.
                        showEmptyData();
                    } else {
                        if(!TextUtils.isEmpty(bean.msg)) {
                            Tools.showToast(UIMsgCenterSettlementAndQuota.this,bean.msg);
                        }else{
                            Tools.showToast(UIMsgCenterSettlementAndQuota.this,"\u7cfb\u7edf\u5f02\u5e38");
                        }
                        AppConfig.logError("clear settlement data fail");
                    }
                }
            }
        }
    };

    /**
     * Any exception here is logged inside, so the caller's own catch is not reached by database
     * errors.
     */
    protected void clearDBDataByTable(){
        try {
            db.clearDataByTable("settlement_quota");
        }catch(Exception e){
            AppConfig.logError("clear settlement db data fail"+e);
        }
    }

    /**
     * Shows the empty-message panel and hides the clear button, since there is nothing to clear.
     */
    private void showEmptyData(){
        mLlMsgEmpty.setVisibility(View.VISIBLE);
        mTvEmptyText.setText(getString(R.string.msg_center_empty));
        mTvHeaderRight.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        // The read request is sent before the base class stops.
        readGongGao();
        super.onStop();
    }

    @Override
    public void destroy() {
        // Closes the DBManager opened in initViews; no database calls may run after this.
        db.closeDB();
    }
}
