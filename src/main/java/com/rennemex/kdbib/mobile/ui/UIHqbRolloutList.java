/*
 * Lists the account roll-out records in a pull-to-refresh list and fetches them page by page
 * through CustomerAppModel.getSellList. A pull down sends "-1" and rebuilds the list, and a pull
 * up sends the orderCode of the last row and adds the next page. One observer receives both kinds
 * of response, and the isRefresh flag set just before the request tells it whether to clear first.
 * The isSending flag blocks overlapping requests until onCompleted resets it. The adapter shares
 * orderList, so every change is made on that list and followed by notifyDataSetChanged.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.HqbRollOutListAdapter;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollOutListResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollOutVO;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户余取出记录页
 */
public class UIHqbRolloutList extends Fragment {

    /**
     * 业务逻辑Model类
     */
    private CustomerAppModel mCaModel = CustomerAppModel.getInstance();
    /**
     * 数据列表
     */
    private HqbRollOutListAdapter mAdapter;
    /**
     * 要显示的界面数据
     */
    private List<HqbRollOutVO> orderList = new ArrayList<HqbRollOutVO>();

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
    private SimpleObserver<HqbRollOutListResult> mLoadMoreObserver = new SimpleObserver<HqbRollOutListResult>() {
        // isRefresh was set by the handler that sent the request: 8 rows plus 4 returned gives 4
        // after a refresh and 12 after a load-more.
        @Override
        public void onParse(HqbRollOutListResult data) {
            if (isRefresh)
                orderList.clear();
            orderList.addAll(data.sellList);
            // Closes the header or footer of the refresh frame before the list is redrawn with the
            // new rows.
            mPtrFrame.refreshComplete();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCompleted() {
            // Clearing isSending here is what lets the next pull send a request, and the dialog
            // from showDialog is closed at the same time.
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
        return inflater.inflate(R.layout.hqb_fragment_rollout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initListViews reads views through getView(), which is only available once onCreateView
        // has supplied the layout.
        initListViews();
    }

    /**
     * 初始化分页
     *
     */
    private void initListViews() {
        // The adapter holds this same orderList, so rows added or cleared in onParse show up after
        // notifyDataSetChanged.
        mAdapter = new HqbRollOutListAdapter(getContext(), orderList, R.layout.hqb_frg_rollout_listitem);
        mPtrFrame = (PtrClassicFrameLayout) getView().findViewById(R.id.ptr_list_view);
        mLvhisOrders = (ListView) getView().findViewById(R.id.lv_data_list);
        mLvhisOrders.setAdapter(mAdapter);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Without rows there is no last orderCode to page from, so the footer is closed
                // immediately, as it also is while another request is still running.
                if (!isSending && orderList.size() > 0) {
                    isSending = true;
                    Tools.showDialog(getActivity());
                    isRefresh = false;
                    // The paging key is taken from the final row; with 20 rows that is
                    // orderList.get(19).orderCode.
                    String last_trans_time = orderList.get(orderList.size() - 1).orderCode;
                    mCaModel.getSellList(last_trans_time, mLoadMoreObserver);
                } else {
                    frame.refreshComplete();
                }
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh works on an empty list too, so it checks only isSending and sends "-1"
                // instead of a key.
                if (!isSending) {
                    isSending = true;
                    Tools.showDialog(getActivity());
                    isRefresh = true;
                    mCaModel.getSellList("-1", mLoadMoreObserver);
                } else {
                    frame.refreshComplete();
                }
            }
        });
    }
}
