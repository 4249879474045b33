/*
 * Shows the details of one cash withdrawal. The withdrawal comes from the intent as a
 * CashItemBean, and the settlement card name and bank code come from AppContext. initViews hides
 * the settle type and settle card rows. It fills in the amounts, the times and the application
 * step, then picks one of two progress looks based on whether the status is COMPLETE, and finally
 * picks a bank icon from the card's bank code. The back button logs an event and closes the
 * screen. onResume and onPause pair MobclickAgent page start and end calls under the activity's
 * local class name.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.CashItemBean;
import com.umeng.analytics.MobclickAgent;

/**
 * 提现明细界面
 */

public class UINewCashDetail extends BaseActivity {
    /**
     * 银行图标
     */
    @BindView(R.id.iv_bank_image)
    ImageView mBankImage;

    /**
     * 结算卡名称
     */
    @BindView(R.id.tv_card_name)
    TextView mCardName;

    /**
     * 交易金额
     **/
    @BindView(R.id.tv_trade_amount)
    TextView mTradeAmount;

    /**
     * 结算卡
     **/
    @BindView(R.id.tv_settle_card)
    TextView mSettleCard;

    /**
     * 交易时间
     **/
    @BindView(R.id.tv_creat_time)
    TextView mTradeTime;

    /**
     * 结算类型
     **/
    @BindView(R.id.rl_settle_type)
    RelativeLayout mRlSettleType;
    /**
     * settle and card
     **/
    @BindView(R.id.rl_settle_card)
    RelativeLayout mRlSettleCard;
    /**
     * 结算类型
     **/
    @BindView(R.id.tv_settle_type)
    TextView mSettleType;

    /**
     * 左侧蓝色
     **/
    @BindView(R.id.iv_process_blue)
    ImageView mBlueLine;
    /**
     * 左侧灰色
     **/
    @BindView(R.id.iv_process_gray)
    ImageView mGrayLine;

    /**
     * 交易金额
     **/
    @BindView(R.id.tv_swipamount_text)
    TextView mCashAmount;

    /**
     * 手续费标题
     **/
    @BindView(R.id.text_swip_fee)
    TextView mTextSwipFee;

    /**
     * 手续费
     **/
    @BindView(R.id.tv_swipe_fee)
    TextView mTvSwipFee;
    /**
     * 交易的实际到账
     **/
    @BindView(R.id.rl_expect_amount)
    RelativeLayout mExpectAmount;

    /**
     * 交易的实际到账
     **/
    @BindView(R.id.text_settle_amount)
    TextView mTextSettleAmount;

    /**
     * 交易的实际到账
     **/
    @BindView(R.id.tv_settle_amount)
    TextView mTvSettleAmount;

    /**
     * 交易的手续费
     **/
    @BindView(R.id.rl_settle_fee)
    RelativeLayout mRlSellteFee;


    /**
     * 交易的手续费
     **/
    @BindView(R.id.tv_settle_fee)
    TextView mTvSettleFee;

    /**
     * 交易的结算过程
     **/
    @BindView(R.id.rl_settle_process)
    RelativeLayout mSettleprocess;

    /**
     * 交易的结算过程
     **/
    @BindView(R.id.text_settle_process)
    TextView mTextSettleProcess;

    /**
     * 提现申请时间
     **/
    @BindView(R.id.tv_settle_process)
    TextView mSettlePocess;

    /**
     * 提现申请
     **/
    @BindView(R.id.iv_swip_succ)
    TextView
            mSwipSucc;

    /**
     * 交易的预计到账日期
     **/
    @BindView(R.id.tv_expect_date)
    TextView mExpectDate;

    /**
     * 已付款图标
     **/
    @BindView(R.id.iv_waite_payment)
    ImageView mPayMent;
    /**
     * 处理中图标
     **/
    @BindView(R.id.iv_waite2_payment)
    ImageView mPayMent2;

    /**
     * 第一条竖线
     **/
    @BindView(R.id.rl_vertical_line1)
    RelativeLayout mLine1;
    /**
     * waite1
     **/
    @BindView(R.id.rl_waite_payment1)
    RelativeLayout mWaite1;
    /**
     * waite2
     **/
    @BindView(R.id.iv_waite_payment2)
    ImageView mWaitePayment;
    /**
     * 提现结果
     **/
    @BindView(R.id.tv_settle_result)
    TextView mCashResult;

    /**
     * Event id passed to Tools.dataCount when the back button is pressed.
     */
    private String event_id = "cash_Detail_page";

    @Override
    public void initViews() {
        // The caller must put a Serializable CashItemBean under the key cashBean; every later
        // field read in this method depends on it.
        cashBean = (CashItemBean) getIntent().getSerializableExtra("cashBean");
        setTitle(getResources().getString(R.string
                .ui_tradedetail_title));
        // Renames the amount label for the cash case, so the trade detail layout reads as a
        // withdrawal.
        mCashAmount.setText(getResources().getString(R.string.ui_cash_amount));
        // These two rows exist in the layout but do not apply to a withdrawal.
        mRlSettleType.setVisibility(View.GONE);
        mRlSettleCard.setVisibility(View.GONE);
        mCardName.setText(AppContext.getSettleCareName());
        mTradeAmount.setText(cashBean.getTrans_amount());//提款金额
        mTextSwipFee.setText(getResources().getString(R.string.ui_cash_fee));//手续费
        // Fee and settled amount are shown as the bean's text followed by the unit 元, with no
        // number formatting.
        mTvSwipFee.setText(cashBean.getProduct_fee() + "元");
        mExpectAmount.setVisibility(View.VISIBLE);//预计到账
        mTvSettleAmount.setText(cashBean.getSettled_amount() + "元");
        mSettleprocess.setVisibility(View.VISIBLE);//提现申请
        mSwipSucc.setText(getResources().getString(R.string.ui_cash_apply));//提现申请
        mSettlePocess.setText(cashBean.getCreate_time());//提现申请时间
        mLine1.setVisibility(View.VISIBLE);//第一条竖线
        mWaite1.setVisibility(View.VISIBLE);//waite1
        // The constant comes first, so a null status does not throw and goes to the else branch.
        // Only the exact text COMPLETE counts as paid.
        if ("COMPLETE".equals(cashBean.getStatus())) {
            // Paid look: the paid icon and the blue line are shown, the processing icon and the
            // gray line are hidden, and the date row shows the complete time.
            mCashResult.setText(getResources().getString(R.string.ui_cash_paied));//已付款
            mPayMent.setVisibility(View.VISIBLE);//已付款
            mBlueLine.setVisibility(View.VISIBLE);//蓝色线
            mPayMent2.setVisibility(View.GONE);//处理中
            mGrayLine.setVisibility(View.GONE);//灰色线
            // The result text and the date share the settle_process color so that the finished
            // step stands out.
            mCashResult.setTextColor(getResources().getColor(R.color.settle_process));
            mExpectDate.setText(cashBean.getComplete_time());
            mExpectDate.setTextColor(getResources().getColor(R.color.settle_process));

        } else {
            // Any other status, including null or unknown, shows as processing, with the expected
            // date and the gray _CCCCCC color.
            mCashResult.setText(getResources().getString(R.string.ui_cash_waitting));//处理中
            mBlueLine.setVisibility(View.GONE);//蓝色线
            mPayMent.setVisibility(View.GONE);//已付款
            mPayMent2.setVisibility(View.VISIBLE);//处理中
            mGrayLine.setVisibility(View.VISIBLE);//灰色线
            // In this branch the date row holds the expected arrival date, not the complete time,
            // even though it is the same view.
            mExpectDate.setText(cashBean.getExpect_date());//预计到账时间
            mCashResult.setTextColor(getResources().getColor(R.color._CCCCCC));
            mExpectDate.setTextColor(getResources().getColor(R.color._CCCCCC));
        }
        // The trade time row shows create_time, the same value as the application time set above.
        mTradeTime.setText(cashBean.getCreate_time());//提款时间
        // The bank code is read once and matched with exact, case-sensitive comparisons in order;
        // the first match sets the icon.
        String settleCareFlag = AppContext.getSettleCareFlag();
        if ("ABC".equals(settleCareFlag)) {// 农业银行
            mBankImage.setImageResource(R.drawable.abc_trade);
        } else if ("BCM".equals(settleCareFlag)) {// 交通银行
            mBankImage.setImageResource(R.drawable.bcom_trade);
        } else if ("BOB".equals(settleCareFlag)) {// 北京银行
            mBankImage.setImageResource(R.drawable.bob_trade);
        } else if ("BOC".equals(settleCareFlag)) {// 中国银行
            mBankImage.setImageResource(R.drawable.boc_trade);
        } else if ("CCB".equals(settleCareFlag)) {// 建设银行
            mBankImage.setImageResource(R.drawable.ccb_trade);

        } else if ("CEB".equals(settleCareFlag)) {// 光大银行
            mBankImage.setImageResource(R.drawable.cebb_trade);

        } else if ("CIB".equals(settleCareFlag)) {// 兴业银行
            mBankImage.setImageResource(R.drawable.cib_trade);

        } else if ("CMB".equals(settleCareFlag)) {// 招商银行
            mBankImage.setImageResource(R.drawable.cmb_trade);

        } else if ("CMBC".equals(settleCareFlag)) {// 中国民生
            mBankImage.setImageResource(R.drawable.cmbc_trade);

        } else if ("CNCB".equals(settleCareFlag)) {// 中信银行
            // The code CNCB maps to the ecitic_trade drawable, so drawable names do not always
            // match the code.
            mBankImage.setImageResource(R.drawable.ecitic_trade);

        }else if ("CITIB".equals(settleCareFlag)) {//citi 花旗银行

            mBankImage.setImageResource(R.drawable.citib_trade);
        }else if("SCBL".equals(settleCareFlag)){

            // SCBL has its own drawable, scbl_trade.
            mBankImage.setImageResource(R.drawable.scbl_trade);
        } else if ("CGB".equals(settleCareFlag)) {// 广发银行
            mBankImage.setImageResource(R.drawable.gdb_trade);

        } else if ("BGZ".equals(settleCareFlag)) {// 广州银行
            mBankImage.setImageResource(R.drawable.gzbk_trade);

        } else if ("HXB".equals(settleCareFlag)) {// 华夏银行
            mBankImage.setImageResource(R.drawable.hxb_trade);

        } else if ("ICBC".equals(settleCareFlag)) {// 工商银行
            mBankImage.setImageResource(R.drawable.icbc_trade);

        } else if ("LZCB".equals(settleCareFlag)) {// 兰州银行
            mBankImage.setImageResource(R.drawable.lzbank_trade);

        } else if ("PAB".equals(settleCareFlag)) {// 平安银行
            mBankImage.setImageResource(R.drawable.pab_trade);

        } else if ("PSBC".equals(settleCareFlag)) {// 中国邮政银行
            mBankImage.setImageResource(R.drawable.psbc_trade);

        } else if ("BOS".equals(settleCareFlag)) {// 上海银行
            mBankImage.setImageResource(R.drawable.shbank_trade);

        } else if ("SPDB".equals(settleCareFlag)) {// 浦发银行
            mBankImage.setImageResource(R.drawable.spdb_trade);

        } else {
            // Null, empty or unlisted codes fall back to the generic img_tongyong_trade icon. For
            // example, lowercase abc does not match ABC and ends up here.
            mBankImage.setImageResource(R.drawable.img_tongyong_trade);
        }
    }

    /**
     * Set only in initViews, which reads it from the intent.
     */
    private CashItemBean cashBean;

    @Override
    @OnClick({R.id.tv_header_left_btn})
    public void onClick(View view) {
        // Only the header left button is wired to this handler, so no other id gets a case.
        switch (view.getId()) {
            case R.id.tv_header_left_btn:
                // Logs the back action with event_id, the label cash_detial and the back button's
                // text before the screen closes.
                Tools.dataCount(UINewCashDetail.this, event_id, "cash_detial",
                        getResources().
                                getString(R.string.btn_back));
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        /** 友盟统计 */
        MobclickAgent.onPageStart(getLocalClassName());
        // Starts the session time count for this activity; onPause stops it.
        MobclickAgent.onResume(UINewCashDetail.this); //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        /** 友盟 */
        MobclickAgent.onPageEnd(getLocalClassName());
        // Pairs with onResume so that time spent away from this screen is not counted.
        MobclickAgent.onPause(UINewCashDetail.this);
    }

    @Override
    public void destroy() {
    }

    @Override
    public int layoutResId() {
        // Every @BindView id in this class must exist in this layout, or binding fails when the
        // activity starts.
        return R.layout.activity_trade_detail;
    }


}
