/*
 * Lists the credit cards handed over by the launching screen and offers a way to add a new card by
 * scanning. initViews reads the "cardList" serializable extra and gives that list to the adapter,
 * which renders it in the RecyclerView. The annotated view fields and the onClick routing for the
 * two header buttons are wired by UICreditCardChoose_ViewBinding. The back button closes the
 * screen; the right button opens UICreditScan.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.adapter.AdptCreditCardList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class UICreditCardChoose extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.rv_credit_list)
    RecyclerView                         mCreditList;
    @BindView(R.id.tv_header_left_btn)
    TextView                             mHeaderLeftBtn;
    @BindView(R.id.iv_header_right_btn)
    ImageView                            mHeaderRightBtn;
    @BindView(R.id.tv_header_title)
    TextView                             mHeaderTitle;
    private   List<CreditCardListInfo.CardInfoBean> mDataList = new ArrayList<>();
    private   AdptCreditCardList         mAdapter;
    /**
     * Used as the key both for the load count ("load_" prefix) and for the add-card click count.
     */
    private   String                     event_id             = "choose_credit_card";


    @Override
    public int layoutResId() {
        return R.layout.layout_credit_list;
    }

    @Override
    public void initViews() {
        setTitle(getResources().getString(R.string.creditcard_choose_card));
        Tools.figureCount(UICreditCardChoose.this, "load_"+event_id);
        mHeaderLeftBtn.setVisibility(View.VISIBLE);
        mHeaderRightBtn.setVisibility(View.VISIBLE);
        mHeaderRightBtn.setImageResource(R.drawable.icon_tjxyk);

        // Replaces the empty list with the one from the intent; the caller must supply "cardList",
        // or the size() log call below fails on null.
        mDataList = (List<CreditCardListInfo.CardInfoBean>) getIntent().getSerializableExtra("cardList");
        Logger.e("size----" + mDataList.size());
        mAdapter = new AdptCreditCardList(UICreditCardChoose.this, mDataList);
        mCreditList.setLayoutManager(new LinearLayoutManager(this));
        mCreditList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void destroy() {

    }

    @OnClick({R.id.tv_header_left_btn, R.id.iv_header_right_btn})
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                finish();
                break;
            case R.id.iv_header_right_btn:
                // Counts the add-card tap under event_id before the scan screen opens.
                Tools.dataCount(UICreditCardChoose.this, event_id, "add_credit_card", "添加信用卡");
                Intent intent = new Intent(UICreditCardChoose.this, UICreditScan.class);
                // Tells UICreditScan it was opened from the repay flow.
                intent.putExtra("from", "repay");
                startActivity(intent);
                break;


        }
    }
}
