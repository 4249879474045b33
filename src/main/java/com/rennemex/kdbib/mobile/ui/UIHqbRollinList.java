/*
 * Shows the account roll-in records in a pull-to-refresh list and loads them a page at a time
 * through CustomerAppModel.getIncomeList. Pulling down passes "-1" and replaces the list, and
 * pulling up passes the last item's orderCode and appends to it. Both requests report to one
 * shared observer, where isRefresh decides between clearing and appending. isSending allows only
 * one request at a time and is cleared again in onCompleted. orderList is the same list the
 * adapter holds, so it is changed in place and then the adapter is notified.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.HqbRollinListAdapter;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollinListResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollinVO;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户余转入记录页
 */
public class UIHqbRollinList extends Fragment {

    /**
     * 业务逻辑Model类
     */
    private CustomerAppModel mCaModel = CustomerAppModel.getInstance();
    /**
     * 数据列表
     */
    private HqbRollinListAdapter mAdapter;

    /**
     * 要显示的界面数据
     */
    private List<HqbRollinVO> orderList = new ArrayList<HqbRollinVO>();

    /**
     * 下拉刷新控件
     */
    private PtrClassicFrameLayout mPtrFrame;

    /**
     * listView
     */
    private ListView mLvhisOrders;

    /**
     * 是否正在请求数据
     */
    private boolean isSending = false;

    /**
     * 是否刷新页面
     */
    private boolean isRefresh;

    /**
     * 通知结果观察者
     */
    private SimpleObserver<HqbRollinListResult> mLoadMoreObserver = new SimpleObserver<HqbRollinListResult>() {
        // On a refresh the old rows are cleared first: with 10 rows shown and 5 returned, a
        // refresh leaves 5 rows and a load-more leaves 15.
        @Override
        public void onParse(HqbRollinListResult data) {
            if (isRefresh)
                orderList.clear();
            orderList.addAll(data.incomeList);
            mPtrFrame.refreshComplete();
            mAdapter.notifyDataSetChanged();
        }

        // Runs after a request finishes, so the next pull can start a new request and the dialog
        // opened by the handler is closed.
        @Override
        public void onCompleted() {
            isSending = false;
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable error) {
            Tools.showNotify(getActivity(), error.getMessage());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hqb_fragment_deposit, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initListViews calls getView(), so it has to run here, after onCreateView has returned
        // the inflated layout.
        initListViews();
    }

    /**
     * 初始化分页
     *
     */
    private void initListViews() {
        // The adapter gets the orderList reference itself, which is why onParse changes that list
        // in place instead of replacing it.
        mAdapter = new HqbRollinListAdapter(getContext(), orderList, R.layout.hqb_frg_deposit_listitem);
        mPtrFrame = (PtrClassicFrameLayout) getView().findViewById(R.id.ptr_list_view);
        mLvhisOrders = (ListView) getView().findViewById(R.id.lv_data_list);
        mLvhisOrders.setAdapter(mAdapter);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Load-more needs at least one row because the paging key comes from the last row;
                // with no row, or while a request is running, the footer is closed at once instead
                // of spinning.
                if (!isSending && orderList.size() > 0) {
                    isSending = true;
                    Tools.showDialog(getActivity());
                    isRefresh = false;
                    // With 10 rows loaded, the key is orderList.get(9).orderCode.
                    String last_trans_time = orderList.get(orderList.size() - 1).orderCode;
                    mCaModel.getIncomeList(last_trans_time, mLoadMoreObserver);
                } else {
                    frame.refreshComplete();
                }
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh does not need existing rows, so it only checks isSending and sends
                // "-1" in place of a key.
                if (!isSending) {
                    isSending = true;
                    Tools.showDialog(getActivity());
                    isRefresh = true;
                    mCaModel.getIncomeList("-1", mLoadMoreObserver);
                } else {
                    frame.refreshComplete();
                }
            }
        });
    }
}
