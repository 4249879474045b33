/*
 * Shows a list of recharge history records fetched from the server for this device's terminal
 * code. onCreate builds the views and starts the first query. startQuery checks preconditions,
 * shows a dialog and calls historyQuiry, which posts the terminal code. The network callback turns
 * each result into a handler message. The handler, running on the thread that created the
 * activity, closes the dialog, clears isLoading, and then updates the adapter or shows a toast.
 * Pulling down the header or touching an empty list reruns the same query, and the shared
 * isLoading flag keeps a second request from starting while one is pending.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.MRHistoryAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.MRHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.widget.PullToRefreshView;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RechargeInfoHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * 用于展示充值历史记录的界面
 */
public class MRHistory extends Activity implements PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener {

    /**
     * Message codes for the handler. Negative codes are failures; REQUEST_FAILED only ends the
     * loading state because its sender has already shown any message.
     */
    private static final int REQUEST_FAILED = -1;
    private static final int GET_HISTORY_FAILED = -2;
    private static final int TIME_OUT = -200;
    private PullToRefreshView mPullToRefreshView;
    private MRHistoryAdapter adapter;
    private List<MRHistoryBean> dataList;
    private ListView listView;
    /**
     * Newest record list from a successful response. It starts null and the adapter is built with
     * that value; the callback assigns it before sending GET_DATA_SUCCESS, and the handler reads
     * it.
     */
    private ArrayList<RechargeInfoHistory.Model> data;
    private static final int GET_DATA_SUCCESS = 1;
    /**
     * Set by startQuery and cleared on every early return there and in every handled message, so
     * at most one request is outstanding.
     */
    private boolean isLoading = false;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closing the dialog and clearing the flag before the switch covers every message
            // code, including ones the switch ignores.
            MeTools.closeDialog();
            isLoading = false;
            switch (msg.what) {
                case REQUEST_FAILED:
                    break;
                case GET_HISTORY_FAILED:
                    MeTools.showToast(MRHistory.this, getString(R.string.error_final_server));
                    mPullToRefreshView.onFooterRefreshComplete();
                    break;
                case GET_DATA_SUCCESS:
                    // Hands the freshly assigned list to the adapter and redraws the list.
                    adapter.setHistroyList(data);
                    adapter.notifyDataSetChanged();
                    break;
                case TIME_OUT:
                    MeTools.showToast(MRHistory.this, getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_mobile_recharge_history_layout);
        setupViews();
        // The first query runs at once, so the list fills without user action.
        startQuery();
    }

    private void setupViews() {
        TextView tvHeadTitle = (TextView) this.findViewById(R.id.main_head_title);
        tvHeadTitle.setText(getString(R.string.recharge_history));
        View back = findViewById(R.id.main_head_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.mr_history_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        // Only pull-down header refresh is enabled for this list.
        mPullToRefreshView.setAllowFooter(false);
        listView = (ListView) findViewById(R.id.mr_history_list);
        adapter = new MRHistoryAdapter(MRHistory.this, data);
        listView.setAdapter(adapter);
        // While the adapter is empty, a touch on the list retries the query. Returning false
        // leaves the touch to the list's normal handling, and the isLoading guard keeps a stream
        // of touch events from starting repeated requests.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (adapter.getCount() == 0) {
                    startQuery();
                    return false;
                }
                return false;
            }
        });
    }


    private void startQuery() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        // Each failed precondition resets isLoading before returning; otherwise no later query
        // could start. The checks run in a fixed order: network, device binding, then
        // initialisation.
        if (!MeTools.isNetAvail(this)) {
            isLoading=false;
            MeTools.toastNoNetWork(this);
            return;
        }
        if (!AppContext.isDeviceIsBind()) {
            isLoading = false;
            MeTools.showToast(this, getString(R.string.bind_one_device_tip));
            return;
        }
        if (!AppContext.isInitSuccess()) {
            isLoading = false;
            MeTools.showToast(this, getString(R.string.init_device_tips));
            return;
        }
        // The dialog stays open until the handler receives the callback's message.
        MeTools.showDialog(this);
        historyQuiry(AppContext.getTerminalCode());
    }

    public void historyQuiry(String posCati) {
        String url = MeA.LEFU_MES + "recharge/order";

        // An empty terminal code makes no network call. Sending REQUEST_FAILED still closes the
        // dialog and clears isLoading.
        if (TextUtils.isEmpty(posCati)) {
            MeTools.showToast(this, "获取数据失败");
            handler.sendEmptyMessage(REQUEST_FAILED);
            return;
        } else {
            MeA.i("posCati======>" + posCati);
            OkHttpUtils
                    .post()
                    .url(url)
                    .addParams("posCati", posCati)
                    .build()
                    .execute(new GenericsCallback<RechargeInfoHistory>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A timeout gets its own message and toast. A MAC check failure only
                            // closes the dialog, and any other error shows the generic server error.
                            if (e instanceof TimeOutException) {
                                handler.sendEmptyMessage(TIME_OUT);
                            } else if (!(e instanceof MacCheckException)) {
                                handler.sendEmptyMessage(GET_HISTORY_FAILED);
                            } else {
                                handler.sendEmptyMessage(REQUEST_FAILED);
                            }
                            System.out.println(e.toString());
                        }

                        @Override
                        public void onResponse(RechargeInfoHistory returnBean, int id) {

                            // A non-empty errCode or errMsg counts as failure. errMsg is shown if
                            // present, otherwise a fixed fallback text, so a response with only
                            // errCode still produces a toast.
                            if (!TextUtils.isEmpty(returnBean.errCode) || !TextUtils.isEmpty(returnBean.errMsg)) {
                                String toast = !TextUtils.isEmpty(returnBean.errMsg) ? returnBean.errMsg : "系统异常!";
                                Toast.makeText(MRHistory.this, toast, Toast.LENGTH_LONG).show();
                                handler.sendEmptyMessage(REQUEST_FAILED);
                            } else {
                                // Success requires the success field to equal "true" after
                                // trimming. For example, " true " passes, while "TRUE" or an empty
                                // value is logged and sent as REQUEST_FAILED.
                                if (!TextUtils.isEmpty(returnBean.success) && returnBean.success.trim().equals("true")) {
                                    // The field is assigned before the message is sent because the
                                    // handler reads it from the field, not from the message.
                                    data = returnBean.data;
                                    handler.sendEmptyMessage(GET_DATA_SUCCESS);
                                } else {
                                    MeA.e("StateInfo,failed:");
                                    handler.sendEmptyMessage(REQUEST_FAILED);
                                }
                            }
                        }
                    });
        }
    }


    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // The header is marked complete after a fixed one second, whether the request has finished
        // or was skipped by startQuery's guards.
        startQuery();
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first call passes the refresh time formatted into the refresh_at string; the
                // second is the overload with no argument.
                mPullToRefreshView.onHeaderRefreshComplete(String.format(getString(R.string.refresh_at), new Date().toLocaleString()));
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

}
