/*
 * Shows the merchant's settlement card change records in a vertical list. initViews builds the
 * list and adapter, shows the loading dialog and asks the host for the current customer number's
 * records. The observer fills the adapter on a "0000" reply, shows the reply's message otherwise,
 * and then sets the empty hint.
 */
package com.rennemex.kdbib.mobile.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.ChangeSettleCardAdapter;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.ChangeSettleCardRecordResponse;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

/**
 * 结算卡变更记录: the settlement card change requests of the merchant (UISettleCard's header
 * button), newest as the host lists them.
 */
public class ChangeSettleCardRecordList extends BaseActivity {

    private RecyclerView mRvList;
    private View mTvEmpty;
    private ChangeSettleCardAdapter mAdapter;

    @Override
    public int layoutResId() {
        return R.layout.activity_change_settle_card_record;
    }

    @Override
    public void initViews() {
        setTitle("变更记录");
        mVLine.setVisibility(View.VISIBLE);
        mRvList = (RecyclerView) findViewById(R.id.rv_change_settle_card_record);
        mTvEmpty = findViewById(R.id.tv_change_settle_card_empty);
        mAdapter = new ChangeSettleCardAdapter(this);
        mRvList.setLayoutManager(new LinearLayoutManager(this));
        mRvList.setAdapter(mAdapter);
        Tools.showDialog(this);
        // Sent after setAdapter, because mObserver writes into mAdapter once the reply is parsed.
        CustomerAppModel.getInstance().getSettleCardChangeList(AppContext.getCustomerNo(), mObserver);
    }

    @Override
    public void destroy() {
    }

    private SimpleObserver<ChangeSettleCardRecordResponse> mObserver = new SimpleObserver<ChangeSettleCardRecordResponse>() {
        @Override
        public void onParse(ChangeSettleCardRecordResponse response) {
            // A code other than "0000" leaves earlier rows in place, and the notice falls back to
            // errMsg when returnMsg is empty.
            if (!"0000".equals(response.returnCode)) {
                Tools.showNotify(ChangeSettleCardRecordList.this,
                        TextUtils.isEmpty(response.returnMsg) ? response.errMsg : response.returnMsg);
            } else if (response.getData() != null) {
                mAdapter.setList(response.getData());
                mAdapter.notifyDataSetChanged();
            }
            // Runs on both branches, so a failed first load with no rows still shows the empty
            // hint.
            mTvEmpty.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    };
}
