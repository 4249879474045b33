/*
 * Shows a customer's settlement cards as pages in a ViewPager, with the selected card's details in
 * text fields below. onCreate sets up views and a PagerAdapter, then requests the cards. The
 * observer stores the response in AppContext, inflates one page per card into mBankViews, attaches
 * the adapter and page listener, and shows card 0. Swiping calls onPageSelected, which refreshes
 * the details and the two indicator dots. The change button opens SelecChangeType only once a
 * response is stored.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdb.mobile.parentActivity.ParentActivity;
import com.rennemex.merchantedition.kdbib.mobile.model.MobileExtraserverModel;

import java.util.ArrayList;
import java.util.List;

public class MyDebitCard extends ParentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private PagerAdapter me_Adapter;
    private ImageView backTag;   //返回按钮
    private TextView cusNO;  //账户类型
    private TextView phoneNo;//预留手机号
    private TextView openCarInfo; //开户信息
    private TextView openCarProcity; //开户所在省市
    private TextView CardNm;//真实姓名
    private View mViewModel;          //布局容器
    private View mViewModel_other;
    private ViewPager vpager;  //轮播
    private Button m_changeCard;
    private ImageView m_left_point;
    private ImageView m_right_point;
    private List<DebCars> mDebits;  //所有结算卡集合
    private List<View> mBankViews = new ArrayList<View>();  //轮播视图集合
    private MobileExtraserverModel mMesModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is registered with AppManager both before and after super.onCreate, through
        // two different methods.
        AppManager.getInstance().putAct(MyDebitCard.this);
        super.onCreate(savedInstanceState);
        AppManager.getInstance().putActivity(this);
        setContentView(R.layout.me_activity_mydebitcard);
        // innitViews must run before requestMydebit because it creates mMesModel. It must also run
        // before addEvents, which sets listeners on the views it finds.
        innitViews();
        initeData();
        addEvents();
        requestMydebit();
    }

    private void addEvents() {
        m_changeCard.setOnClickListener(this);
        backTag.setOnClickListener(this);
    }

    private void initeData() {
        // The adapter reads mBankViews and mDebits only when pages are built, so it can be created
        // before the cards arrive.
        me_Adapter = new PagerAdapter() {
            // Set to the page count whenever notifyDataSetChanged runs, then counted down by
            // instantiateItem.
            private int mChildCount = 0;

            @Override
            public void notifyDataSetChanged() {
                mChildCount = getCount();
                super.notifyDataSetChanged();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                // Pages are cached in mBankViews. A null tag marks a page not yet filled, so each
                // page's texts are bound only once even when the page is added again later.
                View mV = mBankViews.get(position);
                if (mV.getTag() == null) {
                    BakTag mBakTag = new BakTag();
                    mBakTag.ckNo = (TextView) mV.findViewById(R.id.me_bk_no);
                    mBakTag.bakNm = (TextView) mV.findViewById(R.id.me_bk_nm);
                    mBakTag.cType = (TextView) mV.findViewById(R.id.me_bk_ytlg);
                    if (mDebits != null && mDebits.size() > 0) {
                        // Shows only the last four characters, e.g. "6222021234567890" gives "****
                        // **** ****7890".
                        mBakTag.ckNo.setText("**** **** ****" + mDebits.get(position).cardNo.substring(mDebits.get(position).cardNo.length() - 4));
                        mBakTag.bakNm.setText(mDebits.get(position).bankName);
                        // "DEBIT" shows 储蓄卡; every other card type shows 信用卡.
                        if (mDebits.get(position).cardType.equals("DEBIT")) {
                            mBakTag.cType.setText("储蓄卡");
                        } else {
                            mBakTag.cType.setText("信用卡");
                        }
                    }
                    mV.setTag(mBakTag);
                }
                container.addView(mV);
                if (mChildCount > 0) {
                    mChildCount--;
                    return POSITION_NONE;
                }
                return mV;
            }

            @Override
            public int getCount() {
                return mBankViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the page from the pager but keeps it in mBankViews, so the same filled
                // view is re-added when the page returns.
                container.removeView(mBankViews.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity comparison matches when instantiateItem returns the page view itself as
                // the key.
                return view == object;
            }
        };
    }

    private void innitViews() {
        backTag = (ImageView) findViewById(R.id.main_head_back);
        m_left_point = (ImageView) findViewById(R.id.left_point);
        m_right_point = (ImageView) findViewById(R.id.right_point);
        TextView mTitle = (TextView) findViewById(R.id.main_head_title);
        mTitle.setText("我的结算卡");
        backTag.setVisibility(View.VISIBLE);
        vpager = (ViewPager) findViewById(R.id.id_me_deb_viwepgr);
        m_changeCard = (Button) findViewById(R.id.change_cd);
        mMesModel = new MobileExtraserverModel(this);
        cusNO = (TextView) findViewById(R.id.cust_tp_pub); //账户类型
        CardNm = (TextView) findViewById(R.id.cust_names);//姓名
        openCarInfo = (TextView) findViewById(R.id.open_bakinfo); //开户信息
        phoneNo = (TextView) findViewById(R.id.obligate_phone_no); // 预留手机号
        openCarProcity = (TextView) findViewById(R.id.open_probakinfo);  // 省市
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // SelecChangeType opens only while AppContext.mTraceMyDebitCardRes is set, which onParse
        // does; before a response arrives the tap does nothing.
        if (id == R.id.change_cd) {
            Intent mIntent = new Intent(MyDebitCard.this, SelecChangeType.class);
            if (AppContext.mTraceMyDebitCardRes != null) {
                startActivity(mIntent);
            }
        } else if (id == R.id.main_head_back) {
            finish();
        }
    }

    private void requestMydebit() {
        mMesModel.getMyDebits(myDebit, AppContext.getCustomerNo());
    }

    /**
     * Copies the details of card wich into the fields, so wich must be a valid index of debits.
     * Province and city are joined with no separator.
     */
    private void valiData(List<DebCars> debits, int wich) {
        if (debits.get(wich).accountType.equals("OPEN")) {
            cusNO.setText("对公账户");
        } else {
            cusNO.setText("对私账户");
        }
        CardNm.setText(debits.get(wich).cardholder);
        openCarInfo.setText(debits.get(wich).subbranch);
        phoneNo.setText(debits.get(wich).phone);
        openCarProcity.setText(debits.get(wich).province + debits.get(wich).city);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        valiData(mDebits, arg0);
        // Only two dots exist. Page 0 lights the left one and every other page lights the right
        // one, so with three or more cards, pages 1 and up look the same.
        if (arg0 == 0) {
            m_left_point.setBackgroundResource(R.drawable.icon_dian1);
            m_right_point.setBackgroundResource(R.drawable.icon_dian2);
        } else {
            m_left_point.setBackgroundResource(R.drawable.icon_dian2);
            m_right_point.setBackgroundResource(R.drawable.icon_dian1);
        }
    }

    class BakTag {
        TextView ckNo; //卡号
        TextView bakNm; //银行名称
        TextView cType;
    }

    /**
     * Callback for the card request; its results feed both the pager pages and the shared
     * AppContext response.
     */
    private SimpleObserver<MyDebitCardRes> myDebit = new SimpleObserver<MyDebitCardRes>() {
        @Override
        public void onError(Throwable e) {
            // The dots are hidden on failure, then the base observer's own error handling runs.
            m_left_point.setVisibility(View.GONE);
            m_right_point.setVisibility(View.GONE);
            super.onError(e);
        }

        @Override
        public void onParse(MyDebitCardRes mTraceMyDebitCardRes) {
            // Stored globally so that onClick can open SelecChangeType.
            AppContext.mTraceMyDebitCardRes = mTraceMyDebitCardRes;
            mDebits = mTraceMyDebitCardRes.data;
            // An empty list falls to the else branch and makes no pages, and the details stay
            // empty.
            if (mDebits.size() == 1) {//只有一张卡，隐藏指示点
                m_left_point.setVisibility(View.GONE);
                m_right_point.setVisibility(View.GONE);
                LayoutInflater layoutInflater = getLayoutInflater();
                mViewModel = layoutInflater.inflate(R.layout.me_mydebt_bak_item, null);
                mBankViews.add(mViewModel);
            } else if (mDebits.size() == 2) {//两张卡，显示指示点
                m_left_point.setVisibility(View.VISIBLE);
                m_right_point.setVisibility(View.VISIBLE);
                LayoutInflater layoutInflater = getLayoutInflater();
                mViewModel = layoutInflater.inflate(R.layout.me_mydebt_bak_item, null);
                mBankViews.add(mViewModel);
                mViewModel_other = layoutInflater.inflate(R.layout.me_mydebt_bak_item, null);
                ((TextView) mViewModel_other.findViewById(R.id.me_bk_nm)).setText("农业银行");
                mBankViews.add(mViewModel_other);
            } else {//其余情况按卡数创建视图
                LayoutInflater layoutInflater = getLayoutInflater();
                for (int i = 0; i < mDebits.size(); i++) {
                    mViewModel = layoutInflater.inflate(R.layout.me_mydebt_bak_item, null);
                    mBankViews.add(mViewModel);
                }
            }
            // The adapter is attached only after mBankViews is filled, so getCount reports the
            // final page count.
            vpager.setAdapter(me_Adapter);
            vpager.setOnPageChangeListener(MyDebitCard.this);
            // Guards valiData, which indexes card 0.
            if (!mDebits.isEmpty()) {
                valiData(mDebits, 0);
            }
        }
    };
}
