/*
 * Lists the repayment records of one credit card. initViews attaches the adapter to an initially
 * empty list. When a network is available, it also shows the progress dialog and requests the
 * records for the "cardNo" extra. mHistoryObserver refills that same list and notifies the
 * adapter, or shows a message on failure.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.adapter.CreditCardRepayAdapter;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.RepayHistoryBean;
import com.rennemex.kdbib.okhttp.responseBean.RepayItemBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 信用卡还款记录: the repayments of the card handed over as "cardNo", grouped by month.
 */
public class UICreditCardRepayHistory extends BaseActivity {

    private StickyListHeadersListView mListView;
    private TextView mEmpty;

    /**
     * Shared with the adapter and changed only in place, never reassigned, so notifyDataSetChanged
     * sees the new rows.
     */
    private ArrayList<RepayItemBean> mList = new ArrayList<>();
    private CreditCardRepayAdapter mAdapter;

    @Override
    public int layoutResId() {
        return R.layout.activity_credit_card_repay_history;
    }

    @Override
    public void initViews() {
        setTitle(getString(R.string.repay_record));
        findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
        mListView = (StickyListHeadersListView) findViewById(R.id.lv_repay_history);
        mEmpty = (TextView) findViewById(R.id.tv_repay_history_empty);
        mAdapter = new CreditCardRepayAdapter(this, mList);
        mListView.setAdapter(mAdapter);
        // Without a network the request is skipped and the empty adapter stays attached; the
        // empty-state text keeps whatever visibility the layout gives it.
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getString(R.string.no_net));
            return;
        }
        Tools.showDialog(this);
        MobileExtraserverModel.getInstance().loadRepayHistoryData(getIntent().getStringExtra("cardNo"), mHistoryObserver);
    }

    @Override
    public void destroy() {
    }

    private SimpleObserver<RepayHistoryBean> mHistoryObserver = new SimpleObserver<RepayHistoryBean>() {
        @Override
        public void onParse(RepayHistoryBean bean) {
            Tools.closeDialog();
            // A null or empty code, or one that is not "0000" after trimming, is a failure. The
            // server message is shown, or get_repayhistory_failed when that message is empty.
            if (TextUtils.isEmpty(bean.code) || !"0000".equals(bean.code.trim())) {
                Tools.showNotify(UICreditCardRepayHistory.this, TextUtils.isEmpty(bean.msg)
                        ? getString(R.string.get_repayhistory_failed) : bean.msg);
                return;
            }
            // Clearing first makes each reply replace earlier rows instead of appending to them. A
            // null object leaves the list empty, which makes the empty text visible.
            mList.clear();
            if (bean.object != null) {
                mList.addAll(bean.object);
            }
            mAdapter.notifyDataSetChanged();
            mEmpty.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // Errors reported to onError show the same fallback text as a failed code.
            Tools.showNotify(UICreditCardRepayHistory.this, getString(R.string.get_repayhistory_failed));
        }
    };
}
