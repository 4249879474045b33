/*
 * Shows a credit-card authentication result page with a tip text and a grid of recommended banks
 * fetched from the server. initViews reads the tip and success Intent extras to choose which views
 * show, binds an adapter to mRecommendList, and starts the bank request. The request's observer
 * then refills that list. The apply button opens UIRzSwipCardOne and closes this screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.AdptAuthBankList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.BankInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.List;

public class UIRzCreditFail extends BaseActivity {
    @BindView(R.id.tv_tip)
    TextView mTvTips;
    @BindView(R.id.tv_tip1)
    TextView mTvTips1;
    @BindView(R.id.btn_apply_jsf)
    View      mBtnSubmit;
    @BindView(R.id.gv_recommend_bank)
    GridView  mGvRecommendBank;

    private MobileExtraserverModel mMesModel;
    private AdptAuthBankList      mAdapter;
    /**
     * The adapter keeps this exact list, so updates must change it in place rather than replace
     * it.
     */
    private List<BankInfoBean> mRecommendList = new ArrayList<>();

    @Override
    public void initViews() {
        mMesModel = MobileExtraserverModel.getInstance();
        setTitle(R.string.xinyong_card_title);
        Intent i = getIntent();
        String tips = i.getStringExtra("tip");
        String successTag = i.getStringExtra("success");
        // When the success extra is the text success, the tip and the apply button hide and
        // tv_tip1 shows instead.
        if ("success".equals(successTag)) {
            mTvTips.setVisibility(View.GONE);
            mBtnSubmit.setVisibility(View.GONE);
            mTvTips1.setVisibility(View.VISIBLE);
        }
        TextView mTvContent = (TextView) findViewById(R.id.tv_content);
        // A missing or empty tip leaves the layout's own text in tv_content.
        if (!TextUtils.isEmpty(tips)) {
            mTvContent.setText(tips);
        }
        mAdapter = new AdptAuthBankList(getApplicationContext(), mRecommendList);
        mGvRecommendBank.setAdapter(mAdapter);
        mMesModel.recommendCreditBankList(mBankObserver);
    }

    private SimpleObserver<JSONEntity<List<BankInfoBean>>> mBankObserver
            = new SimpleObserver<JSONEntity<List<BankInfoBean>>>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        @Override
        public void onParse(JSONEntity<List<BankInfoBean>> jsonEntity) {
            // Any return code other than 0000 is dropped silently, and the grid keeps its current
            // content.
            if (!"0000".equals(jsonEntity.getReturnCode())) {
                return;
            }
            // For example, 8 banks show the first 5, while 3 banks show all 3.
            List<BankInfoBean> object = jsonEntity.getObject();
            // Clearing first makes a repeated response replace the grid's content rather than add
            // to it.
            mRecommendList.clear();
            // 最多显示前 5 个推荐银行
            mRecommendList.addAll(object.subList(0, Math.min(5, object.size())));
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void destroy() {

    }

    @Override
    public int layoutResId() {
        return R.layout.rz_credit_fail;
    }

    @Override
    @OnClick({ R.id.btn_apply_jsf })
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The button replaces this screen with UIRzSwipCardOne, and finish keeps it off the
            // back stack.
            case R.id.btn_apply_jsf:
                startActivity(new Intent(this, UIRzSwipCardOne.class));
                finish();
                break;
        }
    }
}
