/*
 * Shows the account's accumulated, yesterday's, weekly and monthly income, its total amount and
 * the per-ten-thousand figure, loading them through CustomerAppModel on create, on
 * pull-to-refresh, and on resume when AppContext.isNeedLoad is set. One isSending flag is shared
 * by the screen load and the roll-out lookup, so at most one of these two requests is pending at a
 * time. Each observer's completion or error clears that flag along with the progress dialog and
 * the refresh spinner. The roll-out, record and header-right buttons get their listeners only
 * after a successful load, in setOnclic. Roll-out fetches the sell info and opens UIHqbRollOut
 * with the returned amount and account time.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbAutomaticRollinResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbMainScreenResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbSellResult;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

/**
 * hqb main screen
 */
public class UIHQBProfit extends BasicActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private CustomerAppModel mCaModel = CustomerAppModel.getInstance();
    private TextView accumulateCount = null;              //累计收益
    private TextView yestodayIncome = null;             //昨日收益
    private TextView sum = null;                        //总额
    private TextView tenThousandToday = null;           //上万元收益
    private TextView incomeThisWeek = null;             //本周收益
    private TextView incomeThisMonth = null;            //本月收益
    /**
     * Set from the main-screen result in renderScreen, and from the auto roll-in result before
     * being passed to UIHqbRollInSetUp.
     */
    private String autoStatus;
    private String accountTime;
    private String transitBalance = "";
    private String investAmount = "";
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * True from the moment a request starts until an observer or the handler clears it;
     * loadDataLxb and checRolloutAmount start no new request while it is set.
     */
    private boolean isSending;
    private String earningsTime;
    /**
     * This and goMain come from the same isNotification extra: this one is read in onResume and
     * steers the back key, goMain is read in initViews and steers the header back button.
     */
    private boolean isNotification;
    private boolean goMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_fist_1);
        initViews();
        // onResume also calls loadDataLxb when AppContext.isNeedLoad is set, and the isSending
        // guard keeps these two start-up calls from sending a second request while the first is
        // pending.
        loadDataLxb();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb);
        ((TextView) findViewById(R.id.main_head_title)).setTextColor(getResources().getColor(R.color.swip_card_acc));
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.huoqibao_spl);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.gray_bg), getResources().getColor(R.color.white),
                getResources().getColor(R.color.gray_bg), getResources().getColor(R.color.white));
        yestodayIncome = (TextView) findViewById(R.id.hqb_ytv_income_1);
        sum = (TextView) findViewById(R.id.hqb_sum_2);
        tenThousandToday = (TextView) findViewById(R.id.hqb_ten_thousnd_count);
        accumulateCount = (TextView) findViewById(R.id.hqb_accumulate_count);
        incomeThisWeek = (TextView) findViewById(R.id.hqb_income_week);
        incomeThisMonth = (TextView) findViewById(R.id.hqb_mounth_income);
        findViewById(R.id.hqb_fist_help).setOnClickListener(this);
        View back = findViewById(R.id.main_head_back);
        boolean fromUINavi = getIntent().getBooleanExtra("from", false);
        goMain = getIntent().getBooleanExtra("isNotification", false);
        // The header back button keeps its layout visibility unless the caller passed the "from"
        // extra as true; its click listener is attached either way.
        if (fromUINavi) {
            back.setVisibility(View.VISIBLE);
        }
        back.setOnClickListener(this);
        // INVISIBLE hides the settings entry but keeps its space in the layout.
        findViewById(R.id.hqb_fist_set).setVisibility(View.INVISIBLE);
    }

    /**
     * Called by the main-screen observer after each successful load, so these clicks only work
     * once data has arrived; repeated calls set the same listeners and color again.
     */
    public void setOnclic() {
        findViewById(R.id.hqb_roll_in).setBackgroundColor(getResources().getColor(R.color.tradeheader_bg));
        findViewById(R.id.hqb_roll_out).setOnClickListener(this);
        findViewById(R.id.main_head_right).setOnClickListener(this);
        findViewById(R.id.hqb_fist_record).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // When opened from a notification, the header back button opens UINavi on its main
                // page instead of just closing this screen.
                if (goMain) {
                    AppContext.whichPage = NaviPage.MAIN;
                    startActivity(new Intent(this, UINavi.class));
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.hqb_roll_out:
                checRolloutAmount();
                break;
            case R.id.hqb_fist_record:
                startActivity(new Intent(this, UIHQBRecord.class));
                break;
            case R.id.hqb_fist_help:
                startActivity(new Intent(this, UIHqbProduct.class));
                break;
            default:
                break;
        }
    }

    /**
     * Every message first clears the busy flag, the spinner and the dialog, whatever its code, and
     * only then is the code examined.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isSending = false;
            mSwipeLayout.setRefreshing(false);
            Tools.closeDialog();
            switch (msg.what) {
                case A.HANDLE_ERR:
                    WSError error = (WSError) msg.obj;
                    // Code 838 with exactly the message "123" opens UIHqbProtocol and closes this
                    // screen; any other 838 message shows a pull-to-reload hint and goes through
                    // the common error handling.
                    if (error.getErrCode() == 838) {
                        if ("123".equals(error.getMessage())) {
                            Intent intent = new Intent(UIHQBProfit.this, UIHqbProtocol.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Tools.showNotify(UIHQBProfit.this, "数据获取失败，请下拉刷新数据");
                            UIHelper.commErrProcess(UIHQBProfit.this, error);
                        }
                    } else if (!Tools.showCommonErr(UIHQBProfit.this, error)) {
                        Tools.showNotify(UIHQBProfit.this, error.getMessage());
                    }
                    break;
                case 1076:
                    Tools.showNotify(UIHQBProfit.this, getString(R.string.hqb_getmsg_failed));
                    break;
            }
        }
    };

    /**
     * Clears the busy state on both success and error, as the other observers do in onCompleted
     * and onError.
     */
    private SimpleObserver<HqbAutomaticRollinResult> mAutoBuyObserver = new SimpleObserver<HqbAutomaticRollinResult>() {
        @Override
        public void onError(Throwable e) {
            isSending = false;
            Tools.closeDialog();
            mSwipeLayout.setRefreshing(false);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        @Override
        public void onParse(HqbAutomaticRollinResult hqbAutoBuyInfoResult) {
            isSending = false;
            Tools.closeDialog();
            mSwipeLayout.setRefreshing(false);
            // Only a SUCCESS result opens the roll-in setup screen with the returned autoStatus;
            // other results are logged, and only ERROR results are also shown to the user.
            if ("SUCCESS".equals(hqbAutoBuyInfoResult.result)) {
                autoStatus = hqbAutoBuyInfoResult.autoStatus;
                Intent intent = new Intent(UIHQBProfit.this, UIHqbRollInSetUp.class);
                intent.putExtra("autoStatus", autoStatus);
                startActivity(intent);
            } else {
                AppConfig2.logInfo(hqbAutoBuyInfoResult.result + hqbAutoBuyInfoResult.reason);
                if ("ERROR".equals(hqbAutoBuyInfoResult.result)) {
                    Tools.showNotify(UIHQBProfit.this, hqbAutoBuyInfoResult.reason);
                }
            }
        }
    };

    /**
     * onError resets isSending as well, so later roll-out and reload requests are not blocked.
     */
    private SimpleObserver<HqbSellResult> mSelfInfoObserver = new SimpleObserver<HqbSellResult>() {
        @Override
        public void onCompleted() {
            isSending = false;
            Tools.closeDialog();
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        public void onError(Throwable e) {
            isSending = false;
            Tools.closeDialog();
            mSwipeLayout.setRefreshing(false);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        @Override
        public void onParse(HqbSellResult hqbSellResult) {
            // The values are kept on the activity and passed as the totalAmount and accountTime
            // extras; the busy state is cleared in onCompleted, not here.
            investAmount = hqbSellResult.investAmount;
            accountTime = hqbSellResult.accountTime;
            Intent intent = new Intent(UIHQBProfit.this, UIHqbRollOut.class);
            intent.putExtra("totalAmount", investAmount);
            intent.putExtra("accountTime", accountTime);
            startActivity(intent);
        }
    };

    /**
     * 查询可转出金额并进入转出页面
     */
    private void checRolloutAmount() {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getString(R.string.no_net_conn));
        } else {
            // The dialog is shown even when a request is already pending; that request's observer
            // then closes it.
            Tools.showDialog(UIHQBProfit.this);
            if (!isSending) {
                isSending = true;
                mCaModel.getSellInfo(mSelfInfoObserver);
            }
        }
    }

    private SimpleObserver<HqbMainScreenResult> mGetCustomInfoObserver = new SimpleObserver<HqbMainScreenResult>() {
        @Override
        public void onCompleted() {
            isSending = false;
            Tools.closeDialog();
            mSwipeLayout.setRefreshing(false);
        }

        // As with the roll-out observer, an error also clears isSending, the dialog and the
        // refresh spinner.
        @Override
        public void onError(Throwable e) {
            isSending = false;
            Tools.closeDialog();
            mSwipeLayout.setRefreshing(false);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        @Override
        public void onParse(HqbMainScreenResult result) {
            // The figures are filled in before the buttons are wired, so the buttons respond only
            // after a load has succeeded.
            renderScreen(result);
            setOnclic();
        }
    };

    /**
     * 初始化界面刷新数据
     */
    private void loadDataLxb() {
        if (!Tools.isNetAvail(this)) {
            // The spinner is stopped here because onRefresh may have started it; without a network
            // no request is made.
            mSwipeLayout.setRefreshing(false);
            Tools.showNotify(this, getString(R.string.no_net_conn));
        } else if (!isSending) {
            Tools.showDialog(UIHQBProfit.this);
            isSending = true;
            mCaModel.getFundCustomerInfo(mGetCustomInfoObserver);
        }
    }

    /**
     * 刷新主页
     */
    private void renderScreen(HqbMainScreenResult bean) {
        // Values are shown as sent by the server with no formatting; a null field leaves its view
        // empty.
        accumulateCount.setText(bean.totalInterest);
        yestodayIncome.setText(bean.yestodayInterest);
        sum.setText(bean.totalAmount);
        tenThousandToday.setText(bean.tenThousandToday);
        incomeThisWeek.setText(bean.incomeThisWeek);
        incomeThisMonth.setText(bean.incomeThisMonth);
        autoStatus = bean.autoStatus;
    }

    @Override
    public void onRefresh() {
        loadDataLxb();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press acts, and returning true keeps the default back handling from
        // also running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Unlike the header back button, this path opens UINavi without setting
            // AppContext.whichPage.
            if (isNotification) {
                startActivity(new Intent(UIHQBProfit.this, UINavi.class));
                finish();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume from the intent this activity was started with.
        isNotification = getIntent().getBooleanExtra("isNotification", false);
        if (AppContext.isNeedLoad) {
            loadDataLxb();
        }
    }
}
