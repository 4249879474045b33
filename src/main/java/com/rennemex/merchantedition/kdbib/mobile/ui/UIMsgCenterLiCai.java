/*
 * Shows the LC_XMS message group as a paged list backed by a local table named licai, kept in step
 * with the server's mc/ endpoints. On resume or pull-to-refresh, queryLiCaiData asks mc/queryMsgs
 * for messages from a begin_msg_id taken from the local table, sorts the reply by id and stores it
 * through DBManager. processFirstPage then reloads the whole table into licaiData and puts its
 * first 20 rows into msgCenterListPage, the list the adapter displays. onLoadMore copies further
 * 20-row slices from licaiData into that list, and page counts the slices already shown. readLiCai
 * marks the group read on creation and on stop, and the header's clear button, after a confirm
 * dialog, calls mc/emptyMsgs and wipes both the list and the table.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.MsgCenterLiCaiAdapter;
import com.rennemex.merchantedition.kdbib.mobile.db.DBManager;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.U;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;
import com.rennemex.merchantedition.kdbib.mobile.widget.MsgCenterDialog;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterLCXMSBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * 理财小秘书
 */
public class UIMsgCenterLiCai extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
    private AutoRefreshListView lv_licai;
    private MsgCenterLiCaiAdapter msgCenterLiCaiAdapter;
    /**
     * Scratch list reused by processSort, which clears it on every call and returns it, so the
     * caller holds this same object rather than a copy.
     */
    private List<MsgCenterListVO> msgCenterListVO = new ArrayList<MsgCenterListVO>();
    private DBManager db;
    /**
     * Every row of the licai table as last read by processFirstPage; it is null before the first
     * read and after a successful clear, and onLoadMore treats null as nothing to page.
     */
    private List<MsgCenterListVO> licaiData;
    /**
     * Rows handed to the adapter, a prefix of licaiData in the same order; processFirstPage
     * refills it and onLoadMore appends to it.
     */
    private List<MsgCenterListVO> msgCenterListPage = new ArrayList<MsgCenterListVO>();
    /**
     * Number of 20-row slices already in msgCenterListPage; processFirstPage sets it to 1 and each
     * onLoadMore step that copies rows adds 1.
     */
    private int page = 0;
    private LinearLayout ll_msg_empty;
    private TextView tv_empty_text;
    /**
     * When true, leaving the screen by either back route opens MeUINavi before finishing instead
     * of only finishing.
     */
    private boolean isNotification;

    /**
     * Assigned in processClear after the dialog callback is registered; the callback's button
     * handlers read it only when tapped.
     */
    private MsgCenterDialog dialog = null;//清空对话框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_msg_center_li_cai);
        // The database helper must exist before onResume runs queryLiCaiData, and it is shared by
        // every later step until onDestroy closes it.
        db = new DBManager(UIMsgCenterLiCai.this);
        initView();
        // 调用阅读接口
        readLiCai();
        // Pruning is delegated to U for the licai table and happens before onResume's first query
        // re-reads the table.
        deleteOneMouthAgoData();
    }

    @Override
    protected void onResume() {
        // Read from the current intent on every resume; it defaults to false when the extra is
        // absent.
        isNotification = getIntent().getBooleanExtra("isNotification", false);
        // A non-refresh query: on a 0000 reply processLiCaiData rebuilds the first page from the
        // database, even when the server sent no new messages.
        queryLiCaiData(false, 0);
        super.onResume();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_lcxms);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
        ((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.main_head_right_text)).setOnClickListener(this);
        ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);
        tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);
        lv_licai = (AutoRefreshListView) findViewById(R.id.lv_licai);// 理财小秘书
        lv_licai.enablePullLoad(true);
        lv_licai.setAutoListListener(this);
        // Page size 20 matches the literal 20 used by processFirstPage and onLoadMore when slicing
        // licaiData, so these must be changed together.
        lv_licai.setPageSize(20);
        // Date.toLocaleString formats the current time in the device locale for the last-update
        // label.
        lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
    }

    // 标题栏返回和清空按钮
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // Coming from a notification, back leads to MeUINavi rather than only closing, the
                // same as the back-key handling in onKeyDown.
                if (isNotification) {
                    startActivity(new Intent(UIMsgCenterLiCai.this, MeUINavi.class));
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.main_head_right_text:
                processClear();
                break;
            default:
                break;
        }
    }

    /**
     * 处理清空
     */
    private void processClear() {
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
            @Override
            public void onMsgCenterDialog(TextView content, TextView left, TextView right) {
                content.setText(getString(R.string.msg_center_tip_clear_content));

                left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                right.setText(getString(R.string.msg_center_clear));
                right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissal comes first, then clearGroupData, which opens its own progress
                        // dialog and makes the server call.
                        dialog.dismiss();
                        clearGroupData();
                    }
                });
            }
        });
        dialog = new MsgCenterDialog(UIMsgCenterLiCai.this, R.style.my_dialog);
        dialog.show();
    }

    // 下拉刷新
    @Override
    public void onRefresh() {
        // Refresh starts from the begin id found in the local table; the 0 passed here is used
        // only if that lookup throws.
        queryLiCaiData(true, 0);
    }

    // 滚动加载
    @Override
    public void onLoadMore() {
        // licaiData is null before the first processFirstPage and after a clear, so there is
        // nothing to page and the footer is simply stopped.
        if (licaiData == null) {
            lv_licai.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
            return;
        }
        int long_licai = licaiData.size();
        // Worked example with 45 rows at page 1: 45 > 40 copies indices 20 to 39 and page becomes
        // 2; next, 45 is neither above 60 nor at most 40, so the else branch copies 40 to 44,
        // reports 5 and sets page 3; after that 45 <= 60 reports the full 45.
        if (long_licai <= page * 20) {
            dataComplete(long_licai);// 加载完成
        } else if (long_licai > (page + 1) * 20) {
            for (int i = (page) * 20; i < (page) * 20 + 20; i++) {
                MeA.i("page licai index" + i);
                msgCenterListPage.add(licaiData.get(i));
            }
            dataComplete(20);
            msgCenterLiCaiAdapter.notifyDataSetChanged();
            page++;
        } else {
            // Copies the final partial slice, up to the last index of licaiData.
            for (int i = page * 20; i < long_licai; i++) {
                MeA.i("page licai index" + i);
                msgCenterListPage.add(licaiData.get(i));
            }
            dataComplete(long_licai - page * 20);
            msgCenterLiCaiAdapter.notifyDataSetChanged();
            page++;
        }
        lv_licai.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        // The success toast is shown on every call that reaches here, including when no rows were
        // left to add.
        MeTools.showToast(UIMsgCenterLiCai.this, "加载成功");
    }

    /**
     * 设置加载完成
     */
    public void dataComplete(int size) {
        // The size passed in is either the number of rows just added or the full row count when
        // nothing new remains.
        if (msgCenterListPage != null && licaiData != null) {
            // Both callers pass the full count when everything fits on the first page or nothing
            // is left, e.g. 12 rows on first load or 45 after all slices, and 5 is then passed
            // instead, a value below the page size of 20.
            if (size == licaiData.size()) {
                // 记录数与全部记录相同时按最后一页处理
                lv_licai.setResultSize(5);
            } else {
                // The number of rows added in this step, 20 for a full slice.
                lv_licai.setResultSize(size);
            }
        }
    }

    /**
     * 查询理财小秘书数据
     *
     * @param isRefresh  true 下拉刷新
     * @param beginMsgId 查不到本地最大 id 时使用的起始消息 id
     */
    private void queryLiCaiData(final boolean isRefresh, final int beginMsgId) {
        // beginMsgId survives only if the local lookup below throws; both callers pass 0.
        int begin_msg = beginMsgId;
        if (!MeTools.isNetAvail(UIMsgCenterLiCai.this)) {
            MeTools.toastNoNetWork(UIMsgCenterLiCai.this);
            if (isRefresh) {
                lv_licai.stopRefresh();
            }
        } else {
            try {
                // The id of the first row this lookup returns becomes begin_msg_id, so the server
                // is asked for messages from that point; an empty table starts from 0.
                List<MsgCenterListVO> maxIdList = db.queryMaxOrMinById("licai");
                if (maxIdList != null && maxIdList.size() > 0) {
                    MeA.i("query max id" + maxIdList.get(0).id);
                    begin_msg = maxIdList.get(0).id;
                } else {
                    begin_msg = 0;
                }
            } catch (Exception e) {
                MeA.e("query licai data exception" + e);
            }

            // Without a customer number no request is sent, and a pending pull-to-refresh is
            // stopped before returning.
            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                MeTools.showToast(UIMsgCenterLiCai.this, "用户编号为空");
                if (isRefresh) {
                    lv_licai.stopRefresh();
                }
                return;
            }
            MeA.i("CustomerNo" + AppContext.getCustomerNo());
            try {
                // The progress dialog opened here is closed in onError, in onResponse and in the
                // catch below.
                MeTools.showDialog(UIMsgCenterLiCai.this);
                String url = MeA.LEFU_CUSTOMERAPP + "mc/queryMsgs";
                // user_no and loginKey come from AppContext, and msg_group LC_XMS selects this
                // screen's message group on the server.
                OkHttpUtils.get().url(url
                        + "?user_no=" + AppContext.getCustomerNo()
                        + "&app=LFT"
                        + "&msg_group=LC_XMS"
                        + "&begin_msg_id=" + begin_msg
                        + "&loginKey=" + AppContext.getLoginKey())
                        .build().execute(new GenericsCallback<MsgCenterLCXMSBean>(new JsonGenericsSerializator()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        MeTools.closeDialog();
                        if (isRefresh) {
                            lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                            lv_licai.stopRefresh();
                        }
                        MeTools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
                        if (!TextUtils.isEmpty(e.toString())) {
                            MeA.e("msg center query licai data fail:", e);
                        }
                    }


                    @Override
                    public void onResponse(MsgCenterLCXMSBean response, int id) {
                        MeTools.closeDialog();
                        if (isRefresh) {
                            // On refresh, new rows are stored and the first page rebuilt only when
                            // the reply has content; an empty 0000 reply leaves the shown list
                            // unchanged but still shows the success toast.
                            if (response != null && !TextUtils.isEmpty(response.code)) {
                                if (TextUtils.equals(response.code, "0000")) {// 成功
                                    if (response.content != null && response.content.size() > 0) {
                                        List<MsgCenterListVO> licaiVO = processSort(response);
                                        try {

                                            db.add(licaiVO, "licai");
                                            // Inside the same try as db.add, so a failing insert
                                            // also skips the rebuild.
                                            processFirstPage();
                                        } catch (Exception e) {
                                            MeA.e("refresh data add db fail" + e);
                                        }
                                    }
                                    MeTools.showToast(UIMsgCenterLiCai.this, "刷新成功");
                                } else {
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        MeTools.showToast(UIMsgCenterLiCai.this, response.msg);
                                    } else {
                                        MeTools.showToast(UIMsgCenterLiCai.this, "系统异常");
                                    }
                                }
                            }
                            // The refresh header is stopped for every reply, including a null one
                            // or one without a code.
                            lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                            lv_licai.stopRefresh();
                        } else {
                            if (response != null && !TextUtils.isEmpty(response.code)) {
                                if (TextUtils.equals(response.code, "0000")) {// 成功
                                    MeA.i("msg center query licai data success");
                                    // processLiCaiData rebuilds the first page whether or not
                                    // content is empty, so the empty view can appear on this path.
                                    processLiCaiData(response);
                                } else {
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        MeTools.showToast(UIMsgCenterLiCai.this, response.msg);
                                    } else {
                                        MeTools.showToast(UIMsgCenterLiCai.this, "系统异常");
                                    }
                                    MeA.e("msg center query licai data fail");
                                }
                            } else {
                                MeTools.showToast(UIMsgCenterLiCai.this, "查询数据失败");

                            }
                        }
                    }

                });
            } catch (Exception e) {
                MeTools.closeDialog();
                // Only the refresh path stops the list header and shows a toast; the resume path
                // only logs.
                if (isRefresh) {
                    lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                    lv_licai.stopRefresh();
                    MeTools.showToast(UIMsgCenterLiCai.this, "系统异常");
                }
                MeA.e("msg center query licai data exception" + e);
            }
        }

    }

    protected void processLiCaiData(MsgCenterLCXMSBean data) {
        // Store and reload sit in separate try blocks, so a failed insert still reloads whatever
        // the table already holds.
        if (data.content != null && data.content.size() > 0) {
            List<MsgCenterListVO> licaiVO = processSort(data);
            try {
                db.add(licaiVO, "licai");
            } catch (Exception e1) {
                MeA.e("store licai data to db fail");
            }
            try {
                processFirstPage();
            } catch (Exception e) {
                MeA.e("query licai data fail");
            }

        } else {
            try {
                // With no new messages the page is still rebuilt from the stored rows, which may
                // show the empty view.
                processFirstPage();
            } catch (Exception e) {
                MeA.e("query licai db fail" + e);
            }
        }

    }

    /**
     * 查数据库，处理首页显示，从上往下20条
     */
    private void processFirstPage() {
        // Reloads the whole table on each call; page resets to 1 and a new adapter is attached, so
        // slices added earlier by onLoadMore are discarded.
        licaiData = db.query("licai");
        msgCenterListPage.clear();
        if (licaiData != null && licaiData.size() > 0) {
            MeA.i("li cai data size" + licaiData.size());
            ll_msg_empty.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.VISIBLE);
            page = 1;
            // Example: 12 rows are all shown and dataComplete(12) hits the full-count case, while
            // 45 rows show indices 0 to 19 and report 20.
            if (licaiData.size() <= 20) {
                msgCenterListPage.addAll(licaiData);
                dataComplete(licaiData.size());
            } else {
                for (int i = 0; i < 20; i++) {
                    msgCenterListPage.add(licaiData.get(i));
                }
                dataComplete(20);
            }
        } else {
            showEmptyData();
        }
        // The fresh adapter wraps msgCenterListPage, the same list onLoadMore appends to before
        // calling notifyDataSetChanged.
        msgCenterLiCaiAdapter = new MsgCenterLiCaiAdapter(UIMsgCenterLiCai.this, msgCenterListPage);
        lv_licai.setAdapter(msgCenterLiCaiAdapter);
    }

    /**
     * 理财小秘书排序处理
     */
    private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean response) {
        try {
            // Callers check that content is non-empty first; an empty content list would make
            // get(0) below throw, be caught, and return the empty list.
            msgCenterListVO.clear();
            if (response.content.size() > 1) {
                List<MsgCenterListVO> msgCenterListVOs = response.content;

                // Sorts response.content in place in ascending id order, since the first argument
                // is compared to the second.
                Collections.sort(msgCenterListVOs, new Comparator<MsgCenterListVO>() {

                    @Override
                    public int compare(MsgCenterListVO rhs, MsgCenterListVO lhs) {
                        return rhs.id.compareTo(lhs.id);

                    }
                });
                // msgCenterListVO is cleared at the start of each call, so only this response's
                // items are returned and passed to db.add.
                msgCenterListVO.addAll(msgCenterListVOs);
            } else {
                msgCenterListVO.add(response.content.get(0));
            }

            return msgCenterListVO;
        } catch (Exception e) {
            MeA.e("licai sort error" + e);
        }
        return msgCenterListVO;

    }

    /**
     * 阅读理财小秘书
     */
    private void readLiCai() {
        // Marks the LC_XMS group read on the server; the reply is only logged, and only a
        // transport error shows a toast.
        if (!MeTools.isNetAvail(UIMsgCenterLiCai.this)) {
            MeTools.toastNoNetWork(UIMsgCenterLiCai.this);
        } else {

            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                MeTools.showToast(UIMsgCenterLiCai.this, "用户编号为空");
                return;
            }
            MeA.i("CustomerNo" + AppContext.getCustomerNo());
            try {

                String url = MeA.LEFU_CUSTOMERAPP + "mc/readGroup";
                OkHttpUtils.get().url(url
                        + "?user_no=" + AppContext.getCustomerNo()
                        + "&app=LFT"
                        + "&msg_group=LC_XMS"
                        + "&loginKey=" + AppContext.getLoginKey())
                        .build().execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        MeTools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
                        if (!TextUtils.isEmpty(e.toString())) {
                            MeA.e("msg center read licai failed:", e);
                        }
                    }

                    @Override
                    public void onResponse(MsgCenterGroupUnreadBean response, int id) {
                        if (response != null && !TextUtils.isEmpty(response.code)) {
                            if (TextUtils.equals(response.code, "0000")) {
                                MeA.i("msg center read licai success");
                            } else {
                                if (!TextUtils.isEmpty(response.msg)) {
                                    MeA.e("msg center read licai fail" + response.msg);
                                } else {
                                    MeA.e("msg center read licai fail");

                                }
                            }
                        }
                    }

                });
            } catch (Exception e) {
                MeA.e("msg center read licai exception" + e);
            }
        }
    }

    /**
     * 删除理财小秘书一个月前的数据
     */
    private void deleteOneMouthAgoData() {
        try {
            // Failures are logged and swallowed so onCreate carries on to the first query.
            U.deleteOneMouthAgoData(db, "licai");
        } catch (Exception e) {
            MeA.e("delete licai one mouth ago data fail" + e);
        }
    }

    /**
     * 理财小秘书清空
     */
    private void clearGroupData() {
        // The server group is emptied before any local data, so clearing does nothing offline.
        if (!MeTools.isNetAvail(UIMsgCenterLiCai.this)) {
            MeTools.toastNoNetWork(UIMsgCenterLiCai.this);
        } else {

            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                MeTools.showToast(UIMsgCenterLiCai.this, "用户编号为空");
                return;
            }
            MeA.i("CustomerNo" + AppContext.getCustomerNo());
            try {
                MeTools.showDialog(UIMsgCenterLiCai.this);
                String url = MeA.LEFU_CUSTOMERAPP + "mc/emptyMsgs";
                OkHttpUtils.get().url(url
                        + "?user_no=" + AppContext.getCustomerNo()
                        + "&app=LFT"
                        + "&msg_group=LC_XMS"
                        + "&loginKey=" + AppContext.getLoginKey())
                        .build().execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        MeTools.closeDialog();
                        MeTools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
                        if (!TextUtils.isEmpty(e.toString())) {
                            MeA.e("clear licai data fail:", e);
                        }
                    }

                    @Override
                    public void onResponse(MsgCenterGroupUnreadBean response, int id) {
                        MeTools.closeDialog();
                        if (response != null && !TextUtils.isEmpty(response.code)) {
                            if (TextUtils.equals(response.code, "0000")) {
                                MeA.i("clear licai data success");
                                MeTools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.msg_center_clear_data_success));
                                // 清空列表数据，更新界面
                                if (msgCenterListPage != null) {
                                    // Local state changes only after a 0000 reply: the shown list
                                    // is emptied, licaiData set to null so onLoadMore stops
                                    // paging, and the adapter notified.
                                    msgCenterListPage.clear();
                                    licaiData = null;
                                    if (msgCenterLiCaiAdapter != null) {
                                        msgCenterLiCaiAdapter.notifyDataSetChanged();
                                    }
                                }
                                try {
                                    // The licai table is emptied after the in-memory lists, then
                                    // the empty view replaces the list.
                                    clearDBDataByTable();
                                } catch (Exception e) {
                                    MeA.e("clear licai db data fail" + e);
                                }
                                // showEmptyData hides the header clear button, which
                                // processFirstPage shows again once the table has rows.
                                showEmptyData();
                            } else {
                                if (!TextUtils.isEmpty(response.msg)) {
                                    MeTools.showToast(UIMsgCenterLiCai.this, response.msg);
                                } else {
                                    MeTools.showToast(UIMsgCenterLiCai.this, "系统异常");
                                }
                                MeA.e("clear licai data fail");
                            }
                        }
                    }

                });
            } catch (Exception e) {
                // Only the dialog is closed here; no toast is shown when building or sending the
                // request throws.
                MeTools.closeDialog();

                MeA.e("clear licai data fail" + e);
            }
        }
    }

    /**
     * 清除表的数据
     */
    protected void clearDBDataByTable() {
        try {
            db.clearDataByTable("licai");
        } catch (Exception e) {
            MeA.e("clear licai db data fail" + e);
        }
    }

    /**
     * 显示空数据
     */
    private void showEmptyData() {
        // Used both when the table is empty after a load and after a successful clear.
        ll_msg_empty.setVisibility(View.VISIBLE);
        tv_empty_text.setText(getString(R.string.msg_center_empty));
        ((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.GONE);

    }

    /**
     * 屏蔽音量键；返回键在来自通知时回到主页面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // Back is consumed here and follows the same route as the header back button.
        if ((KeyEvent.KEYCODE_BACK == keyCode)) {
            if (isNotification) {

                startActivity(new Intent(UIMsgCenterLiCai.this, MeUINavi.class));
                finish();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // 调用阅读接口
        readLiCai();
        // The read request is sent before super.onStop, each time the screen leaves view, in
        // addition to the one sent from onCreate.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DBManager opened in onCreate; the null check covers a destroy before it was
        // assigned.
        if (db != null) {
            db.closeDB();
        }

    }

}
