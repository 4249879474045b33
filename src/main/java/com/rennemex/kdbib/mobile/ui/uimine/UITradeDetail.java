/*
 * Shows the details of one trade: it fills the header from the trade passed in the launching
 * intent, then requests the full detail record and redraws the settlement section when the answer
 * arrives. The request's observer touches no views. On success it stores the record in detailBean
 * and posts message 1400 on the EventBus; on failure it posts -1400, sometimes with the server's
 * message. onMessage handles both on the main thread and is registered only between onStart and
 * onStop, so a result posted while the screen is stopped is not shown. The settlement rows are
 * shown or hidden from the record's order type, its status and its show-settle flag.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.responseBean.TradeBean;
import com.rennemex.kdbib.okhttp.responseBean.TradeDetailBean;
import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UITradeDetail extends BaseActivity {

    @BindView(R.id.iv_bank_image)
    ImageView mBankImage;
    @BindView(R.id.tv_card_name)
    TextView mCardName;
    @BindView(R.id.tv_trade_amount)
    TextView mTradeAmount;
    @BindView(R.id.tv_swipe_fee)
    TextView mTvSwipFee;
    @BindView(R.id.tv_settle_card)
    TextView mSettleCard;
    @BindView(R.id.tv_settle_type)
    TextView mSettleType;
    @BindView(R.id.tv_settle_amount)
    TextView mTvSettleAmount;
    @BindView(R.id.text_settle_amount)
    TextView mTextSettleAmount;
    @BindView(R.id.tv_settle_fee)
    TextView mTvSettleFee;
    @BindView(R.id.tv_settle_process)
    TextView mSettlePocess;
    @BindView(R.id.tv_settle_result)
    TextView mCashResult;
    @BindView(R.id.tv_expect_date)
    TextView mExpectDate;

    @BindView(R.id.tv_waite_payment2)
    TextView mSettleStatus;

    @BindView(R.id.tv_waite_payment)
    TextView mExpectDate2;

    @BindView(R.id.iv_swip_succ)
    TextView mSwipSucc;
    @BindView(R.id.tv_creat_time)
    TextView mCreatTime;
    @BindView(R.id.tv_type)
    TextView mTvType;

    @BindView(R.id.rl_waite_payment1)
    RelativeLayout mWaite1;
    @BindView(R.id.rl_settle_process)
    RelativeLayout mSettleprocess;
    @BindView(R.id.rl_vertical_line1)
    RelativeLayout mLine1;
    @BindView(R.id.rl_vertical_line2)
    RelativeLayout mLine2;
    @BindView(R.id.rl_settle_fee)
    RelativeLayout mRlSellteFee;
    @BindView(R.id.rl_expect_amount)
    RelativeLayout mExpectAmount;
    @BindView(R.id.rl_waite_payment2)
    RelativeLayout mRlWaitPayment;
    @BindView(R.id.rl_settle_card)
    RelativeLayout mRlSettleCard;
    @BindView(R.id.rl_type)
    RelativeLayout mRlType;
    @BindView(R.id.rl_settle_type)
    RelativeLayout mRlSettleType;

    /**
     * Trade passed by the caller under the intent key "tradeBean"; initViews dereferences it at
     * once, so the screen needs that extra.
     */
    private TradeItemBean tradeBean;
    /**
     * Detail record from the server, set only by a successful response and always before message
     * 1400 is posted, because the 1400 handler reads it.
     */
    private TradeDetailBean detailBean;
    /**
     * Shared model instance from getInstance, used only to issue the detail request.
     */
    private CustomerAppModel mCaModel = CustomerAppModel.getInstance();
    /**
     * Raw texts of the three settlement progress steps, each in the form label&text, so "A&B"
     * shows A and B in two views. They are fields, so a later response with an empty progress list
     * leaves the previous values in place.
     */
    private String first;
    private String second;
    private String third;

    /**
     * Event id passed to Tools.dataCount when the back button is pressed.
     */
    private String event_id = "trade_detail";

    @Override
    public int layoutResId() {
        return R.layout.activity_trade_detail;
    }

    @Override
    public void destroy() {

    }

    /**
     * Fills the header from the intent's trade and then starts the detail request; it returns
     * without waiting for the answer.
     */
    @Override
    public void initViews() {
        setTitle(getResources().getString(R.string.ui_tradedetail_title));
        Tools.figureCount(this, "load_mine_trade_detail");
        tradeBean = (TradeItemBean) getIntent().getSerializableExtra("tradeBean");

        // A card number of "0000" shows only the agency name, and a CREDIT or DEBIT card shows
        // agency and number through its own format string. Any other card type leaves both views
        // as laid out. In each filled case the settlement card row stays visible only when the
        // settle flag is a non-empty string.
        if (!"0000".equals(tradeBean.getCardNo())) {
            if ("CREDIT".equals(tradeBean.getCardType())) {
                mCardName.setText(getString(R.string.ui_tradedetail_creditcard, tradeBean.getAgencyName(), tradeBean.getCardNo()));
                if (!"".equals(AppContext.getSettleCareFlag()) && AppContext.getSettleCareFlag() != null) {
                    mSettleCard.setText(AppContext.getSettleCareName());
                } else {
                    mRlSettleCard.setVisibility(View.GONE);
                }
            } else if ("DEBIT".equals(tradeBean.getCardType())) {
                mCardName.setText(getString(R.string.ui_tradedetail_debitcard, tradeBean.getAgencyName(), tradeBean.getCardNo()));
                if (!"".equals(AppContext.getSettleCareFlag()) && AppContext.getSettleCareFlag() != null) {
                    mSettleCard.setText(AppContext.getSettleCareName());
                } else {
                    mRlSettleCard.setVisibility(View.GONE);
                }
            }
        } else {
            mCardName.setText(tradeBean.getAgencyName());
            if (!"".equals(AppContext.getSettleCareFlag()) && AppContext.getSettleCareFlag() != null) {
                mSettleCard.setText(AppContext.getSettleCareName());
            } else {
                mRlSettleCard.setVisibility(View.GONE);
            }
        }

        // Picks the trade image by issuer code; a null or unknown code falls to the generic image,
        // since each test calls equals on the literal. UPTOKEN also replaces the card name set
        // above, so this block must run after the card name block.
        String issuer = tradeBean.getIssuer();
        if ("ABC".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.abc_trade);
        } else if ("BCM".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.bcom_trade);
        } else if ("BOB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.bob_trade);
        } else if ("BOC".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.boc_trade);
        } else if ("CCB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.ccb_trade);
        } else if ("CEB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.cebb_trade);
        } else if ("CIB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.cib_trade);
        } else if ("CMB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.cmb_trade);
        } else if ("CMBC".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.cmbc_trade);
        } else if ("CNCB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.ecitic_trade);
        } else if ("CITIB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.citib_trade);
        } else if ("SCBL".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.scbl_trade);
        } else if ("CGB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.gdb_trade);
        } else if ("BGZ".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.gzbk_trade);
        } else if ("HXB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.hxb_trade);
        } else if ("ICBC".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.icbc_trade);
        } else if ("LZCB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.lzbank_trade);
        } else if ("PAB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.pab_trade);
        } else if ("PSBC".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.psbc_trade);
        } else if ("BOS".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.shbank_trade);
        } else if ("SPDB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.spdb_trade);
        } else if ("WX".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.img_weixin_trade);
        } else if ("ZFB".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.img_zhifubao_trade);
        } else if ("YL".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.img_unionpay_trade);
        } else if ("UPTOKEN".equals(issuer)) {
            mBankImage.setImageResource(R.drawable.icon_deal_pay);
            mCardName.setText(getString(R.string.home_cloud_payment));
        } else {
            mBankImage.setImageResource(R.drawable.img_tongyong_trade);
        }
        // Amount and creation time are shown as the trade gives them, with no formatting.
        mTradeAmount.setText(tradeBean.getAmount());
        mCreatTime.setText(tradeBean.getCreateTime());
        // The detail request is made only when there is a network and the customer number is
        // known; otherwise the user gets a notice and the settlement section stays as laid out.
        // The dialog opened here is closed at the start of onParse.
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));

        } else {
            A.e("productType--" + tradeBean.getOrderType() + "--orderNo--" + tradeBean.getOrderNo());
            if (AppContext.getCustomerNo() != null) {
                Tools.showDialog(this);
                mCaModel.getTradeDetail(mTradeDetailObserver, tradeBean.getOrderType(), tradeBean.getOrderNo());
            } else {
                Tools.showNotify(this, getResources().getString(R.string.ui_empty_customer_no));
            }
        }
    }


    /**
     * Receives the detail response and hands the result to onMessage through the EventBus. A
     * non-empty returnCode other than "0000" closes the dialog and posts nothing, so the screen
     * keeps its initial state.
     */
    private SimpleObserver<TradeBean> mTradeDetailObserver = new SimpleObserver<TradeBean>() {
        @Override
        public void onParse(TradeBean bean) {
            Tools.closeDialog();
            if (bean.getObject() != null) {
                A.e(bean.getObject().toString());
            }
            if (!TextUtils.isEmpty(bean.returnCode)) {
                if (TextUtils.equals(bean.returnCode, "0000")) {
                    // Stored before the post below, because the 1400 handler reads this field.
                    detailBean = bean.getObject();
                    A.e(" success" + "--" + "处理结算进度");

                    // These log lines read index 0 of the progress list, so they are skipped when
                    // the list is empty or missing.
                    if (detailBean.getProgress() != null && !detailBean.getProgress().isEmpty()) {
                        A.e("first--" + detailBean.getProgress().get(0).first);
                        A.e("second--" + detailBean.getProgress().get(0).second);
                        A.e("third--" + detailBean.getProgress().get(0).third);
                    }

                    EventBus.getDefault().post(UIHelper.obtainMsg(1400));
                }
            } else {
                A.e("fail");
                EventBus.getDefault().post(UIHelper.obtainMsg(-1400, bean.returnMsg));

            }
        }

        // A failure is posted as -1400 with no message object, which makes onMessage show the
        // generic network error. It is posted only when the error's string form is non-empty.
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            if (!TextUtils.isEmpty(e.toString())) {
                A.e("交易详情出错----" + e.toString());
                EventBus.getDefault().post(UIHelper.obtainMsg(-1400));
            }
        }
    };


    /**
     * Only the header back button is bound here; a tap is counted under event_id and then closes
     * the screen.
     */
    @Override
    @OnClick({R.id.tv_header_left_btn})
    public void onClick(View view) {
        if (view.getId() == R.id.tv_header_left_btn) {
            Tools.dataCount(this, event_id, "trade_detail", "返回");
            finish();
        }
    }

    /**
     * Runs on the main thread whatever thread posted, so it may touch views. 1400 fills the
     * settlement section from detailBean, and -1400 shows an error notice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1400:
                A.i("detailBean---" + detailBean.toString());
                // The suffix is appended to the server string as it is, so "1.50" becomes "1.50元".
                mTvSwipFee.setText(detailBean.getCardFee() + "元");

                //消费类型
                if (detailBean.getConsume() != null) {
                    mTvType.setText(detailBean.getConsume());
                    mRlType.setVisibility(View.VISIBLE);
                } else {
                    mRlType.setVisibility(View.GONE);
                }

                //影藏结算方式
                if (!"true".equals(detailBean.getShowSettleMethodAndProgress())) {
                    mRlSettleType.setVisibility(View.GONE);
                } else {
                    mRlSettleType.setVisibility(View.VISIBLE);
                }

                // Only MD and T1 order types fill the settlement rows; any other type leaves them
                // as laid out. For MD, SUCCESS shows the progress steps and HISTORY shows only fee
                // and amount. Any other status changes nothing beyond the settle type text.
                if ("MD".equals(detailBean.getOrderType())) {
                    mSettleType.setText(getResources().getString(R.string.ui_tradedetail_miaodao));
                    if ("SUCCESS".equals(detailBean.getStatus())) {
                        if(!"true".equals(detailBean.getShowSettleMethodAndProgress())){
                            mSettleprocess.setVisibility(View.GONE);
                        }else {
                            mSettleprocess.setVisibility(View.VISIBLE);
                        }
                        mRlSellteFee.setVisibility(View.VISIBLE);
                        mExpectAmount.setVisibility(View.VISIBLE);

                        mTvSettleFee.setText(detailBean.getSettledFee() + "元");
                        mTvSettleAmount.setText(detailBean.getSettledAmount() + "元");
                        mTvSettleAmount.setTextColor(getResources().getColor(R.color.mine_unbind));

                        // Only index 0 of the progress list is used. Each of first, second and
                        // third may be empty, and that step is then skipped; an empty or missing
                        // list skips them all.
                        ArrayList<TradeDetailBean.probean> progressBean = detailBean.getProgress();
                        if (progressBean != null && !progressBean.isEmpty()) {
                            first = progressBean.get(0).first;
                            second = progressBean.get(0).second;
                            third = progressBean.get(0).third;
                        }

                        // The first step's label goes to the result view and its text to the
                        // process view, so "A&B" gives A and B. The string must contain "&",
                        // because both substrings are cut at its index.
                        if (!TextUtils.isEmpty(first)) {
                            if(!"true".equals(detailBean.getShowSettleMethodAndProgress())){
                                mLine1.setVisibility(View.GONE);
                                mWaite1.setVisibility(View.GONE);
                            }else {
                                mLine1.setVisibility(View.VISIBLE);
                                mWaite1.setVisibility(View.VISIBLE);
                            }
                            mCashResult.setText(first.substring(0, first.indexOf("&")));
                            mSettlePocess.setText(first.substring(first.indexOf("&") + 1, first.length()));
                        }
                        // When second is present, its label overwrites the one first put in the
                        // result view, and its text goes to the expected date view. Both views are
                        // recoloured only if second contains either marker substring.
                        if (!TextUtils.isEmpty(second)) {
                            mCashResult.setText(second.substring(0, second.indexOf("&")));
                            mExpectDate.setText(second.substring(second.indexOf("&") + 1, second.length()));

                            if (second.contains("已") || second.contains("成功")) {
                                mCashResult.setTextColor(getResources().getColor(R.color.settle_process));
                                mExpectDate.setTextColor(getResources().getColor(R.color.settle_process));
                            }
                        }
                        // The third step row and its connecting line are made visible only here,
                        // so they stay as laid out when third is empty.
                        if (!TextUtils.isEmpty(third)) {
                            mRlWaitPayment.setVisibility(View.VISIBLE);
                            mLine2.setVisibility(View.VISIBLE);
                            mSettleStatus.setText(third.substring(0, third.indexOf("&")));
                            mExpectDate2.setText(third.substring(third.indexOf("&") + 1, third.length()));

                            // The colouring of the third step depends on the content of second,
                            // not third, so it is recoloured only when second has a completed
                            // marker; an empty or missing second leaves the default colour.
                            if (!TextUtils.isEmpty(second) && (second.contains("已") || second.contains("成功"))) {
                                mSettleStatus.setTextColor(getResources().getColor(R.color.settle_process));
                                mExpectDate2.setTextColor(getResources().getColor(R.color.settle_process));
                            }
                        }
                    } else if ("HISTORY".equals(detailBean.getStatus())) {
                        // A history trade hides the progress block whatever the show-settle flag
                        // says, and it relabels the amount row.
                        mSettleprocess.setVisibility(View.GONE);
                        mRlSellteFee.setVisibility(View.VISIBLE);
                        mExpectAmount.setVisibility(View.VISIBLE);
                        mTextSettleAmount.setText(getResources().getString(R.string.ui_tradedetail_settleamount));
                        mTvSettleFee.setText(detailBean.getSettledFee() + "元");
                        mTvSettleAmount.setText(detailBean.getSettledAmount() + "元");
                        mTvSettleAmount.setTextColor(getResources().getColor(R.color.mine_unbind));
                    }
                } else if ("T1".equals(detailBean.getOrderType())) {
                    // T+1 trades show fee and amount but never touch the progress block.
                    mSettleType.setText("T+1");

                    mRlSellteFee.setVisibility(View.VISIBLE);
                    mExpectAmount.setVisibility(View.VISIBLE);
                    mTvSettleFee.setText(detailBean.getSettledFee() + "元");
                    mTvSettleAmount.setText(detailBean.getSettledAmount() + "元");
                    mTvSettleAmount.setTextColor(getResources().getColor(R.color.mine_unbind));
                }
                break;
            // msg.obj is the server's returnMsg when the failure came from onParse, and null when
            // it came from onError, which picks the plain message.
            case -1400:
                A.i("请求数据失败");
                String errorMsg = (String) msg.obj;
                if (errorMsg != null) {
                    Tools.showNotify(this, getResources().getString(R.string.network_request_error_colon) + errorMsg);
                } else {
                    Tools.showNotify(this, getResources().getString(R.string.network_request_error));
                }
                break;
            default:
                break;
        }
    }


    /**
     * onMessage is subscribed only while the screen is started; onStop unregisters it, so each
     * start must pair with exactly one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * onPageStart and onResume here pair with onPageEnd and onPause in onPause, under the same
     * page name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
