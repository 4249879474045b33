/*
 * Shows a repayment screen for one credit card record passed in the intent, takes an amount, and
 * starts a card-swipe flow on the terminal type currently selected. initViews fills in the card
 * details, derives the allowed amount range, and writes card and identity data into AppContext
 * static fields that the swipe screens read later. A text watcher keeps the amount field to digits
 * with at most two decimals and refreshes the fee-inclusive total through mTask. The swipe button
 * runs checkData, processData and initSuccess in that order before startSwipe, and the N38 path
 * first configures the terminal on a pool thread. Device results arrive as EventBus messages,
 * which are received only between onStart and onStop.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 还款 -- 根据查询记录
 */
public class UIReyPayWithRecord extends BaseActivity {

    @BindView(R.id.et_repay_amount)
    EditText mRepayAmount;
    @BindView(R.id.tv_bank_name)
    TextView mBankName;
    @BindView(R.id.tv_card_no)
    TextView mCardNo;
    @BindView(R.id.tv_user_name)
    TextView mUserName;
    @BindView(R.id.tv_repay_date)
    TextView mRepayDate;
    @BindView(R.id.tv_total_amount)
    TextView mTotalAmount;
    @BindView(R.id.bt_goto_swip)
    LinearLayout mSwipButton;
    @BindView(R.id.rl_credit)
    RelativeLayout mRlCredit;
    @BindView(R.id.tv_repay_fee)
    TextView mRepayFee;
    @BindView(R.id.iv_bank_img)
    ImageView mBnakIcon;

    /**
     * Last text that passed the watcher's pattern. A later edit that fails the pattern is replaced
     * by this value. It starts empty, so an invalid first edit clears the field.
     */
    private String amount = "";
    /**
     * Created during construction, so it posts to the main thread's looper; mTask is queued and
     * cancelled on it.
     */
    private Handler handler = new Handler();
    /**
     * Event id passed to Tools.dataCount when the swipe button is pressed.
     */
    private String event_id = "repay_with_record";
    /**
     * Card record read from the intent; if it is absent, every value derived from it keeps its
     * default.
     */
    private CreditCardListInfo.CardInfoBean tradeBean;
    /**
     * Largest amount allowed, equal to upperLimit minus fee. For example, if those parse to 5000
     * and 2, the limit is 4998 and the hint shows 4998.00. It stays 0 unless upperLimit, fee and
     * lowerLimit are all non-null.
     */
    private double moneyUpperLimit;
    /**
     * Smallest amount allowed. While it is 0, any amount that passes the other checks in
     * processData also passes the lower check.
     */
    private double moneyLowerLimit;

    /**
     * No resources are released here; the EventBus registration is handled in onStop instead.
     */
    @Override
    public void destroy() {

    }

    @Override
    public int layoutResId() {
        return R.layout.activity_repay_with_record;
    }

    @Override
    public void initViews() {
        setTitle(getResources().getString(R.string.creditcard_pay_memnt));
        Tools.figureCount(this, "load_my_credit_card_repayment");

        // The button starts out gray; checkisEmpty switches its background and clickability once
        // the field's text changes.
        mSwipButton.setBackgroundResource(R.drawable.credit_bt_gray);

        // Everything up to the end of the following null check is skipped when the extra is
        // missing, so the limits stay at 0.
        tradeBean = (CreditCardListInfo.CardInfoBean) getIntent().getSerializableExtra("creditBean");
        if (null != tradeBean) {
            A.i("tradeBean--" + tradeBean.toString());
            // 只取尾号后4位
            if (tradeBean.bankCardNo != null) {
                // Keeps only the last four characters; a card number shorter than four characters
                // would make substring throw.
                String cardNo = tradeBean.bankCardNo.substring(tradeBean.bankCardNo.length() - 4, tradeBean.bankCardNo.length());
                mCardNo.setText(cardNo);
            }
            mBankName.setText(tradeBean.bankName);
            mUserName.setText(tradeBean.holderName);
            mRepayDate.setText(tradeBean.settleDays);
            mRepayFee.setText(tradeBean.fee);

            // Today's date, used only to decide whether the arrival date is the same day.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);  //获取年
            int month = cal.get(Calendar.MONTH);   //获取月份，0表示1月份
            int day = cal.get(Calendar.DAY_OF_MONTH);    //获取当前天数
            A.e("年--" + year + "--月--" + month + "--日--" + day);

            //到账日期
            String date = tradeBean.arrivalDate;
            // The substring calls below need a non-null arrivalDate at least ten characters long,
            // otherwise an exception is thrown.
            A.i("date--" + date);
            //如果当天时间和到账时间相同的话，
            if (String.valueOf(year).equals(date.substring(0, 4)) && String.valueOf(month + 1).equals(date.substring(6, 7)) && String.valueOf(day).equals(date.substring(9, date.length()))) {
                mRepayDate.setText("今天到账(最晚24:00)");
            } else {
                mRepayDate.setText(date.substring(5, date.length()));
            }
            // Each listed bank code selects a matching icon and a card background colour; the
            // order of the chain does not matter because the codes are distinct.
            if ("ABC".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.abc_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_green);
            } else if ("BCM".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.bcom_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_blue);
            } else if ("BOB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.bob_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_red);
            } else if ("BOC".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.boc_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_red);
            } else if ("CCB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.ccb_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_blue);
            } else if ("CEB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.cebb_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_purple);
            } else if ("CIB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.cib_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_blue);
            } else if ("CMB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.cmb_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_red);
            } else if ("CMBC".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.cmbc_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_blue);
            } else if ("CNCB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.ecitic_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_red);
            } else if ("CITIB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.citib_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_blue);
            } else if ("SCBL".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.scbl_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_blue);
            } else if ("CGB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.gdb_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_red);
            } else if ("BGZ".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.gzbk_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_red);
            } else if ("HXB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.hxb_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_red);
            } else if ("ICBC".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.icbc_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_red);
            } else if ("LZCB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.lzbank_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_blue);
            } else if ("PAB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.pab_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_orange);
            } else if ("PSBC".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.psbc_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_green);
            } else if ("BOS".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.shbank_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_blue);
            } else if ("SPDB".equals(tradeBean.bankCode)) {
                mBnakIcon.setImageResource(R.drawable.spdb_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_blue);
            } else {
                //没有对应资源，使用通用
                mBnakIcon.setImageResource(R.drawable.img_tongyong_trade);
                mRlCredit.setBackgroundResource(R.drawable.bg_unround_card_red);
            }
            //单笔上限
            if (null != tradeBean.upperLimit && null != tradeBean.fee && null != tradeBean.lowerLimit) {
                // The fee is subtracted so that the amount plus fee, which is what the terminal
                // charges, stays within the upper limit.
                moneyUpperLimit = Tools.parse(tradeBean.upperLimit) - Tools.parse(tradeBean.fee);
                moneyLowerLimit = Tools.parse(tradeBean.lowerLimit);
            }
            // The hint shows the limit with two decimals, so it reads 0.00 when the limits were
            // not set.
            mRepayAmount.setHint(getResources().getString(R.string.credit_single_limit) + String.format("%.2f", moneyUpperLimit) + getResources().getString(R.string.credit_card_input_yuan));


            // Only the exact value "Y" enables the identity check for large amounts and stores the
            // id suffix. Any other value clears the flag but leaves the previous idNoForCCPB in
            // place.
            if ("Y".equals(tradeBean.hasIdentityCard)) {
                //大额是否需要校验身份证
                AppContext.isBigBankCCPB = true;
                AppContext.idNoForCCPB = tradeBean.idNoSuffixSix;
            } else {
                AppContext.isBigBankCCPB = false;
            }

            // The full card number is stored for the transaction; only the masked form from
            // Tools.hideCardNo is logged or shown.
            AppContext.creditCardNoField48 = tradeBean.bankCardNo;
            A.e("交易上传银行卡号---" + Tools.hideCardNo(AppContext.creditCardNoField48));
            AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
        }


        //实现输入框的自动聚焦，以及弹出键盘
        mRepayAmount.setFocusable(true);
        // Focus is requested here, but the keyboard is shown by the delayed timer below.
        mRepayAmount.setFocusableInTouchMode(true);
        mRepayAmount.requestFocus();


        // Edits that fail the pattern are reverted inside onTextChanged. The setText call
        // re-enters this watcher with the previous good value, which matches the pattern, so the
        // recursion ends after one pass.
        mRepayAmount.addTextChangedListener(new TextWatcher() {

            // Matches digits optionally followed by a lone point or by a point and one or two
            // digits. For example, "12", "12." and "12.50" match, while "12.505", ".5" and "1.2.3"
            // do not.
            private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
            private Pattern pat = Pattern
                    .compile(regEx);


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels a total update still queued from an earlier keystroke so that only the
                // latest text is used.
                if (null != mTask) {
                    handler.removeCallbacks(mTask);
                }

                // An empty field resets the total display to a zero amount with its unit.
                if (TextUtils.isEmpty(s)) {
                    mTotalAmount.setText("0.00元");
                } else {
                    Matcher mat = pat.matcher(s.toString());
                    // On a match the text becomes the fallback value. For example, after "12.55"
                    // is accepted, typing "12.555" restores "12.55" with the cursor at the end.
                    if (mat.find()) {
                        //如果符合正则表达式
                        amount = s.toString();
                    } else {
                        //不符合正则
                        if ("0.00".equals(s.toString())) {
                            //所有小数为零点两位,例如0.00元
                            mRepayAmount.setText("0.00");
                            // Places the cursor after the first three characters of "0.00".
                            mRepayAmount.setSelection(3);
                        } else {
                            mRepayAmount.setText(amount);
                            mRepayAmount.setSelection(amount.length());
                        }


                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after every change, including the reverts done in onTextChanged, so the
                // button state always follows the final text.
                checkisEmpty();
                if (!TextUtils.isEmpty(s.toString())) {
                    // A zero delay still defers mTask until the current input event has finished.
                    handler.postDelayed(mTask, 0);
                }
            }
        });

        //为了键盘的弹出，写个定时器
        new Timer().schedule(new TimerTask() {
            // Runs once, on the Timer's own thread, 800 ms after initViews, which gives the window
            // time to take focus before the keyboard is requested.
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mRepayAmount, 0);
            }
        }, 800);
    }

    @OnClick({R.id.bt_goto_swip, R.id.tv_header_left_btn})
    @Override
    public void onClick(View view) {
        // The base class handles the click first; this switch only adds the back button and the
        // swipe button.
        super.onClick(view);
        switch (view.getId()) {

            case R.id.tv_header_left_btn:
                finish();
                break;

            case R.id.bt_goto_swip:
                Tools.dataCount(this, event_id, "choose_card_start_swip", "绑定列表去刷卡");

                // Each step in this chain returns false after showing its own feedback, and the
                // user must press again. initDevice has to select the current device type before
                // getDevizeInfo can return its data. Because && stops early, IsCheck runs only
                // when IsInitialize succeeds.
                if (checkData()) {
                    //先设置使用的是哪台设备，才能拿到该设备的信息
                    AppContext.initDevice(this, AppContext.getCurrDevizeType());
                    if (processData()) {
                        if (initSuccess()) {
                            if (Tools.IsInitialize(UIReyPayWithRecord.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH)) && Tools.IsCheck(UIReyPayWithRecord.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH))) {
                                startSwipe();
                            }
                        }

                    }
                }

                break;
        }
    }

    private void checkisEmpty() {
        // Tools.s gives the field's text; an empty string disables the button and shows it gray.
        if ("".equals(Tools.s(mRepayAmount))) {
            mSwipButton.setBackgroundResource(R.drawable.credit_bt_gray);
            mSwipButton.setClickable(false);
        } else {
            mSwipButton.setBackgroundResource(R.drawable.selector_button_manage_bg);
            mSwipButton.setClickable(true);
        }
    }

    /**
     * Rejects the amount with a shake when it is zero, when the text starts with "0", or when it
     * falls outside the derived limits. Because of the leading-zero rule, "0.50" is rejected even
     * though it is non-zero. With limits 10 and 4998, "100" passes, "5000" shows the upper-limit
     * notice and "5" shows the lower-limit notice.
     */
    private boolean processData() {
        double amount = Tools.parse(Tools.s(mRepayAmount));
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (0 == amount) {
            mRepayAmount.startAnimation(anim);
            return false;
        } else if (Tools.s(mRepayAmount).startsWith("0") || Tools.s(mRepayAmount).startsWith("0.")) {
            mRepayAmount.startAnimation(anim);
            return false;
        } else if (amount > moneyUpperLimit) {
            Tools.showNotify(this, getResources().getString(R.string.credit_single_limit) + String.format("%.2f", moneyUpperLimit) + getResources().getString(R.string.credit_card_input_yuan));
            mRepayAmount.startAnimation(anim);
            return false;
        } else if (amount < moneyLowerLimit) {
            Tools.showNotify(this, getResources().getString(R.string.credit_lower_limit) + String.format("%.2f", moneyLowerLimit) + getResources().getString(R.string.credit_card_input_yuan));
            mRepayAmount.startAnimation(anim);
            return false;
        }


        return true;
    }

    private boolean checkData() {
        // Only an empty field is caught here; checking the value itself is left to processData.
        if ("".equals(Tools.s(mRepayAmount))) {
            Tools.showNotify(this, getString(R.string.creditcard_enter_amount));
            return false;
        }

        return true;
    }

    /**
     * For N38 terminals it requires a connected terminal and a completed initialization. If
     * initialization has not been done, it opens InitializationN38 and returns false. For other
     * types, the user's device list must pass initDevice and exactly one device must be counted;
     * any other count opens UIDeviceList. A count of -1 sets isShow to true, 0 marks the device as
     * unbound and sets isShow to false, and counts such as 2 open the list without that extra.
     */
    private boolean initSuccess() {
        A.e("AppContext.isDeviceIsBind()=====" + AppContext.isDeviceIsBind());
        A.e("isHasDevice=====" + AppContext.getDeviceAmount());

        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            if (AppContext.posExist) {
                if (!AppContext.isInitSuccess()) {
                    Intent intent = new Intent(this, InitializationN38.class);
                    startActivity(intent);
                    return false;
                } else {
                    return true;
                }
            } else {
                Tools.showNotify(UIReyPayWithRecord.this, getString(R.string.connect_device_tips));
                return false;
            }
        } else {
            if (!initDevice()) {
                return false;
            }

            //获取设备的数量
            if (initDevice() && AppContext.getDeviceAmount() != 1) {
                Intent intent = new Intent();
                intent.setClass(this, UIDeviceList.class);
                if (AppContext.getDeviceAmount() == -1) {
                    intent.putExtra("isShow", true);
                } else if (AppContext.getDeviceAmount() == 0) {
                    //未绑定设备
                    AppContext.setDeviceIsBind(this, false);
                    intent.putExtra("isShow", false);
                }
                startActivity(intent);
                return false;

            }
            return true;
        }
    }

    /**
     * @return 是否支持刷卡
     */
    private boolean initDevice() {
        // An empty device type or "N" means no usable terminal, so the device list is opened
        // instead of swiping.
        if (TextUtils.isEmpty(AppContext.getUserDevizeType()) || "N".equals(AppContext.getUserDevizeType())) {
            Intent intent = new Intent(this, UIDeviceList.class);
            startActivity(intent);
            return false;
        } else {
            // The value is a comma-separated list. A single entry sets isBindOneDevice to true;
            // longer lists leave the flag as it was, and onMessage uses that flag to choose
            // between detailed and generic failure messages.
            String[] types = AppContext.getUserDevizeType().split(",");
            if (types.length == 1) {
                //只有一台设备
                A.i("only one device:" + types[0]);
                AppContext.isBindOneDevice = true;
            }
        }
        return true;
    }


    /**
     * Recomputes the total as amount plus fee, formatted to two decimals and followed by the unit
     * string. For example, 100 and 2 give "102.00" plus the unit. It is posted on the main-thread
     * handler, so runOnUiThread runs its body at once. When fee is null, the total keeps its
     * previous text.
     */
    private Runnable mTask = new Runnable() {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(Tools.s(mRepayAmount))) {
                        if (null != tradeBean.fee) {
                            double totalAmount = Tools.parse(Tools.s(mRepayAmount)) + Tools.parse(tradeBean.fee);
                            mTotalAmount.setText(String.format("%.2f", totalAmount) + getResources().getString(R.string.credit_card_input_yuan));
                        }
                    }

                }
            });
        }
    };

    /**
     * 开始进入刷卡流程
     */
    public void startSwipe() {
        // The total's last character, which is the unit suffix, is dropped before parsing, so the
        // remaining text must be numeric or Float.parseFloat throws.
        String amountText = Tools.s(mTotalAmount);
        String text = Tools.s(mRepayAmount);
        amountText = amountText.substring(0, amountText.length() - 1);
        // ccpbAmountForShow holds the amount without the fee; amountForShow and amount are first
        // taken from the total display.
        AppContext.ccpbAmountForShow = String.format("%.2f", Float.parseFloat(text));
        AppContext.amountForShow = String.format("%.2f", Float.parseFloat(amountText));
        AppContext.amount = Tools.formatAmount(amountText);
        //含手续费的金额
        if (!TextUtils.isEmpty(tradeBean.fee)) {
            // When a fee is present, both values are recomputed from the typed amount plus the
            // fee, rather than from the display text. For example, "100" with fee "2" gives
            // amountForShow "102.00" while ccpbAmountForShow stays "100.00".
            AppContext.amountForShow = String.format("%.2f", (Float.parseFloat(text) + Float.parseFloat(tradeBean.fee)));
            AppContext.amount = Tools.formatAmount(new String(AppContext.amountForShow));
            A.i("ccpb big bank amount:" + AppContext.amount);
        }
        AppContext.creditCardNoForShow = Tools.hideCardNo(tradeBean.bankCardNo);


        // Every swipe screen receives businessType 51. N38 first goes through reqSwipe, and a
        // device type not listed here starts nothing.
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            reqSwipe();
        } else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
            Intent intent = new Intent(this, LDSwipAndPIN.class);
            intent.putExtra("businessType", 51);
            startActivity(intent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
            Intent intent = new Intent(this, STSwipAndPIN.class);
            intent.putExtra("businessType", 51);
            startActivity(intent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
            Intent intent = new Intent(this, NLSwipAndPIN.class);
            intent.putExtra("businessType", 51);
            startActivity(intent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
            Intent intent = new Intent(this, TYSwipAndPIN.class);
            intent.putExtra("businessType", 51);
            startActivity(intent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
            Intent intent = new Intent(this, MFSwipAndPIN.class);
            intent.putExtra("businessType", 51);
            startActivity(intent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
            Intent intent = new Intent(this, QPSwipAndPIN.class);
            intent.putExtra("businessType", 51);
            startActivity(intent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
            Intent intent = new Intent(this, ICSwipAndPIN.class);
            intent.putExtra("businessType", 51);
            startActivity(intent);
        } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
            Intent intent = new Intent(this, DLSwipAndPIN.class);
            intent.putExtra("businessType", 51);
            startActivity(intent);
        }
    }

    //-----------------------------------------------  N38start  -------------------------------------------------

    /**
     * 请求刷卡
     */
    public void reqSwipe() {
        // The dialog is shown on the calling thread, and the terminal calls then run on
        // AppContext.mPool so the UI thread is not blocked.
        Tools.showDialog(UIReyPayWithRecord.this);
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                configDevice();
            }
        });
    }

    private void configDevice() {
        A.i("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());
        // The first use writes the terminal configuration with a 240 timeout listener. Only after
        // writeConfigs reports back is the device marked configured and the swipe requested, so
        // later calls go straight to communicateWithPOS.
        if (!AppContext.isDeviceIsConfiged()) {
            AppContext.deviceDao.setOperationTimeoutListener(240, new EventListener.OperationTimeOutListener() {
                @Override
                public void isTimeout(boolean b) {
                    if (b) {
                        posStandBy();
                    }
                }

                @Override
                public void setOperationTimeout(boolean isTimeout) {
                }
            });

            AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE, new EventListener.PosWriteConfigs() {
                @Override
                public void writeConfigs(int arg0) {
                    // Marking the device configured before communicating means a later press skips
                    // writeConfigs even if this swipe request fails.
                    AppContext.setDeviceIsConfiged(UIReyPayWithRecord.this, true);
                    communicateWithPOS();
                }

                @Override
                public void isTimeout(boolean b) {
                    if (b) {
                        posStandBy();
                    }
                }
            });

        } else {
            communicateWithPOS();
        }
    }


    private void communicateWithPOS() {
        // The displayed amount, including any fee, is what the terminal shows. The result codes
        // handled are 0 for success, which moves on to PIN entry and closes this screen, and -2,
        // -3 and -4 for errors shown as toasts. Other codes are ignored, and the error codes close
        // the dialog before the toast.
        AppContext.deviceDao.reqSwipeCardListener("123456",
                AppContext.amountForShow, "123", 2,
                3, new EventListener.SwiperCardListener() {

                    @Override
                    public void isTimeout(boolean b) {
                        if (b) {
                            // A timeout closes the progress dialog and shows the standby notice
                            // through posStandBy.
                            posStandBy();
                        }
                    }

                    @Override
                    public void swipeCard(int arg0) {
                        switch (arg0) {
                            case 0:
                                Tools.closeDialog();
                                Intent intent = new Intent(UIReyPayWithRecord.this,
                                        N38SwipAndPIN.class);
                                intent.putExtra("businessType", 51);
                                startActivity(intent);
                                // This screen is finished once the PIN screen starts, so going
                                // back from there does not return to this amount entry.
                                finish();
                                break;
                            case -2:
                                Tools.closeDialog();
                                Tools.showToast(UIReyPayWithRecord.this,
                                        getString(R.string.device_not_active));
                                break;

                            case -3:
                                Tools.closeDialog();
                                Tools.showToast(UIReyPayWithRecord.this,
                                        getString(R.string.error_amount_too_large));
                                break;
                            case -4:
                                Tools.closeDialog();
                                Tools.showToast(UIReyPayWithRecord.this,
                                        getString(R.string.keys_error));
                                break;
                        }
                    }
                });
    }

    /**
     * Delivered on the main thread. 100 shows success, -300 reports an open failure, -100 an
     * initialization failure, and 818 a connection failure. Other values are ignored. For the
     * failure codes, msg.obj must hold a String, because it is cast before use.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                Tools.showSuc(this);
                break;
            case -300:
                String error = (String) msg.obj;
                // With one bound device the error text is appended to the message; otherwise a
                // generic message covering several devices is shown.
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, getResources().getString(R.string.ui_trademanage_openfailed) + error);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case -100:
                // Clearing the init flag makes the next N38 press in initSuccess open
                // InitializationN38 again.
                AppContext.setInitSuccess(this, false);
                String initError = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, getResources().getString(R.string.ui_trademanage_initfailed) + initError);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case 818:
                String connectError = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, getResources().getString(R.string.ui_trademanage_connectfailed) + connectError);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
        }
    }

    /**
     * Shared by every timeout callback; it closes the progress dialog opened in reqSwipe and shows
     * the standby toast.
     */
    private void posStandBy() {
        Tools.closeDialog();
        Tools.showToast(this, getString(R.string.pos_standby));
    }

    //--------------------------------------------------  N38end  ------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the pair balanced; EventBus throws if
        // the same subscriber is registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page timing starts here and ends in onPause, so each visible period is counted
        // once.
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
