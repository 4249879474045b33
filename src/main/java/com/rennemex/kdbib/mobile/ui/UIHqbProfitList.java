/*
 * Lists the user's past earnings with pull-to-refresh and pull-to-load-more, both served by one
 * request method and one observer. A refresh asks for the first page with "-1" and replaces the
 * list. A load-more passes the incomeDate of the last row shown and appends the reply. isRefresh
 * is set just before each request and tells the observer which of the two to do. The adapter holds
 * the same list object the observer changes, so notifyDataSetChanged is enough to show new rows.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.HqbProfitListAdapter;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbProfitListResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbProfitVO;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明:理财宝历史收益
 */
public class UIHqbProfitList extends Fragment {

    private CustomerAppModel mCaModel;
    private ListView mLvhisOrders;
    private HqbProfitListAdapter mAdapter;
    private PtrClassicFrameLayout mPtrFrame;
    /**
     * Set before each request and read in onParse: true replaces the rows, false appends to them.
     */
    private boolean isRefresh;
    private List<HqbProfitVO> orderList;
    /**
     * Shared by refresh and load-more so only one request is in flight at a time. It is cleared
     * in onParse and onError.
     */
    private boolean isSending = false;


    /**
     * The model and the list are created once per fragment instance, and each new adapter is built
     * around this same list.
     */
    public UIHqbProfitList() {
        mCaModel = CustomerAppModel.getInstance();
        orderList = new ArrayList<>();
    }

    private SimpleObserver<HqbProfitListResult> mLoadMoreObserver = new SimpleObserver<HqbProfitListResult>() {
        @Override
        public void onParse(HqbProfitListResult result) {
            isSending = false;
            Tools.closeDialog();
            if (isRefresh)
                orderList.clear();
            // result.userprofitlist must be non-null, because addAll throws on null.
            orderList.addAll(result.userprofitlist);
            // Ends the pull indicator whether the reply came from a refresh or from a load-more.
            mPtrFrame.refreshComplete();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            isSending = false;
            mPtrFrame.refreshComplete();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container is not used to resolve the root element's
        // layout params.
        return inflater.inflate(R.layout.hqb_fragment_history, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is available here because onCreateView has already returned the inflated layout.
        initListViews();
    }

    private void initListViews() {
        mAdapter = new HqbProfitListAdapter(this, orderList, R.layout.hqb_frg_history_item);
        mPtrFrame = (PtrClassicFrameLayout) getView().findViewById(R.id.ptr_list_view);
        mLvhisOrders = (ListView) getView().findViewById(R.id.lv_data_list);
        mLvhisOrders.setAdapter(mAdapter);

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Load-more needs at least one row to take a cursor from; with an empty list, or
                // while a request is running, it just ends the pull indicator.
                if (!isSending && orderList.size() > 0) {
                    isSending = true;
                    Tools.showDialog(getActivity());
                    isRefresh = false;
                    // The cursor is the last row's incomeDate; for example, with 20 rows loaded,
                    // row 19's date is sent and the reply is appended after it.
                    String firstItem = orderList.get(orderList.size() - 1).incomeDate;
                    mCaModel.userProfitList(firstItem, mLoadMoreObserver);
                } else {
                    frame.refreshComplete();
                }
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (!isSending) {
                    isSending = true;
                    Tools.showDialog(getActivity());
                    isRefresh = true;
                    // "-1" is the cursor that asks for the first page.
                    mCaModel.userProfitList("-1", mLoadMoreObserver);
                } else {
                    frame.refreshComplete();
                }
            }
        });
    }


}
