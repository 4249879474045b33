/*
 * Shows the merchant's trade records in a sticky-header list with pull-to-refresh and load-more,
 * and lets a record be re-signed on the current card-reader device. Every trade request goes
 * through mMesModel.loadTradeManageData with the shared callback mLoadTradeManageCall. Before each
 * request the AppContext flags TRADE_IS_LOARMORE, TRADE_IS_FLASH and IS_RESUME are set, and the
 * callback reads them to post an EventBus Message: 1100 replaces the list, 1300 appends to it and
 * -1100 reports an error. onMessage handles these on the main thread and switches between the list
 * and the empty view, but it only receives them between onStart and onStop. On resume the screen
 * also queries a risk status and may show a freeze dialog, limited by a pipe-separated record kept
 * in AppContext.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.adapter.StickyListAdapter;
import com.rennemex.kdbib.mobile.adptr.ishua.TradeReSignElement;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.bbpos.BBTools;
import com.rennemex.kdbib.mobile.bbpos.BTBBPOSSign;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.merchantedition.kdbib.mobile.nfc.NFCSign;
import com.rennemex.kdbib.mobile.qpos.QPSign;
import com.rennemex.kdbib.mobile.qpos.QpsTools;
import com.rennemex.kdbib.mobile.ui.UICash;
import com.rennemex.kdbib.mobile.ui.UICashException;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UIWebShow;
import com.rennemex.kdbib.mobile.ui.dralero.CenterBtTools;
import com.rennemex.kdbib.mobile.ui.dralero.STSign;
import com.rennemex.kdbib.mobile.ui.dl.DLSign;
import com.rennemex.kdbib.mobile.ui.dl.DongLianTools;
import com.rennemex.kdbib.mobile.ui.ic.ICSign;
import com.rennemex.kdbib.mobile.ui.ic.IcTools;
import com.rennemex.kdbib.mobile.ui.information.UIAddSettlementCard;
import com.rennemex.kdbib.mobile.ui.landi.LDSign;
import com.rennemex.kdbib.mobile.ui.landi.LandiTools;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSign;
import com.rennemex.kdbib.mobile.ui.mf.MFTools;
import com.rennemex.kdbib.mobile.ui.n38.N38Sign;
import com.rennemex.kdbib.mobile.ui.newland.NLSign;
import com.rennemex.kdbib.mobile.ui.newland.NewLandTools;
import com.rennemex.kdbib.mobile.ui.ty.TYSign;
import com.rennemex.kdbib.mobile.ui.ty.TyTools;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.MinePageDataBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterUnReadNumBean;
import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;
import com.rennemex.kdbib.okhttp.responseBean.TradeManagerBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UITradeManageActivity extends BasicActivity implements View.OnClickListener, AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {

    /**
     * Shared model for trade requests: an empty order number asks for the first page, and the last
     * loaded order number asks for the page after it.
     */
    private MobileExtraserverModel mMesModel = MobileExtraserverModel.getInstance();
    private TextView mHeaderTitle;
    private TextView mHeaderLeftBtn;
    private RelativeLayout mRlCashBtn;
    private LinearLayout mEmpty;
    private StickyListHeadersListView mListView;
    private String mProductType;
    /**
     * The adapter holds this exact list instance, so it is only changed in place with clear, add
     * and addAll, followed by notifyDataSetChanged. Assigning a new list here would leave the
     * adapter showing the old one.
     */
    private ArrayList<TradeItemBean> orderRecordList = new ArrayList<TradeItemBean>();
    private TextView mCashMoney;
    private LinearLayout mCashHistory;
    private TextView mErrorReason;
    private TextView mCashBtn;
    /**
     * Order number of the last item in the most recent page, set by the 1100 and 1300 handlers and
     * sent as the cursor on load-more. It stays null until a non-empty page arrives.
     */
    private String orderno;


    /**
     * Intent extra: "Y" together with customer type TRANS_CUS opens the bind-card dialog, and "N"
     * makes back navigation open UINavi before finishing.
     */
    private String fromSign;
    private boolean isNotification;
    private CustomerAppModel mAppModel;
    /**
     * Bind-card dialog, created on first use in showBindCardDia, reused after that, and dismissed
     * in onDestroy.
     */
    private RigntsHintDialog dialog;
    private boolean isResume;
    private String event_id = "trade_manage_page";
    /**
     * Unfreeze URL taken from the risk status response or from AppContext.showRisk, and passed to
     * UIWebShow by the bt_apply_free click.
     */
    private String riskUrl;
    /**
     * The freeze dialog shown most recently; showRisk replaces it with a new one on every call,
     * and the bt_apply_free click dismisses it.
     */
    private RigntsHintDialog freezzTips;
    private TradeReSignElement mTradeReSign;
    PtrClassicFrameLayout mPtrFrame;
    /**
     * Frame from the latest pull gesture, so the trade callback can call refreshComplete on it; it
     * stays null until the first gesture, and the frame checks in the callback skip it while null.
     */
    private PtrFrameLayout mFrame;
    /**
     * The last page received, kept so its final item can supply orderno.
     */
    ArrayList<TradeItemBean> newOrderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews, because initViews looks up every view by
        // id.
        setContentView(R.layout.activity_trade_manage);
        mAppModel = CustomerAppModel.getInstance();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics page tracking started here and ended in onPause.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
        // Without network, 1800 is posted so onMessage replaces the list with the no-network empty
        // view. onStart has already registered this activity on EventBus, so the message is
        // delivered.
        if (!Tools.isNetAvail(UITradeManageActivity.this)) {
            Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.no_net));
            EventBus.getDefault().post(UIHelper.obtainMsg(1800));
        } else {
            if (AppContext.getCustomerNo() != null) {
                // IS_RESUME with TRADE_IS_LOARMORE cleared makes the callback post 1100, so the
                // first page replaces the list. If TRADE_IS_FLASH is still true from an earlier
                // refresh, the callback takes that branch instead, which also posts 1100.
                AppContext.IS_RESUME = true;
                AppContext.TRADE_IS_LOARMORE = false;
                mMesModel.loadTradeManageData("", mLoadTradeManageCall);
            } else {
                Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.ui_empty_customer_no));
            }
        }
        // The risk check runs on every resume, whichever branch the trade load took.
        queryRiskSatue();
    }


    /**
     * 查询是否需要显示解冻申请
     */
    private void queryRiskSatue() {
        // With no network this shows the generic no-network toast instead of querying.
        if (Tools.isNetAvail(this)) {
            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                Tools.showNotify(this, "用户编号为空");
            } else {
                try {
                    MessageModel.getInstance().queryRiskSatus(new SimpleObserver<MsgCenterUnReadNumBean>() {
                        @Override
                        public void onParse(MsgCenterUnReadNumBean response) {
                            // Only a "0000" response reaches processRiskStatus. Other codes and
                            // errors leave riskUrl and the stored risk record as they were.
                            if (response != null && !TextUtils.isEmpty(response.code) && TextUtils.equals(response.code, "0000")) {
                                AppConfig2.logInfo("query risk status success");
                                processRiskStatus(response);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }
                    });
                } catch (Exception e) {
                    // Exceptions thrown while starting the query are logged and then dropped.
                    AppConfig2.logError("msg center unRead exception" + e);
                }
            }
        } else {
            Tools.toastNoNetWork(this);
        }
    }

    /**
     * 处理冻结信息
     */
    protected void processRiskStatus(MsgCenterUnReadNumBean response) {
        // Acts only when isSend is "Y". The stored record has pipe-separated fields
        // url|isClickOk|isNeedDialog|tipsDate|lastShownDay, and the day fields use the yyyy-MM-dd
        // format.
        if ("Y".equalsIgnoreCase(response.isSend)) {
            riskUrl = response.url;
            if (TextUtils.isEmpty(AppContext.getRiskData())) {
                try {
                    String riskData = "";
                    // A first showing writes "url|0|1|" and then "|<today>", which gives
                    // "url|0|1||<today>". Split on "|", index 3 (tipsDate) is empty and index 4
                    // holds today.
                    riskData = riskUrl + "|0|1|";
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String tipsDate = sdf.format(new Date());
                    AppContext.setRiskData(riskData + "|" + tipsDate);
                } catch (Exception e) {
                    AppConfig2.logError("process risk data exception" + e);
                }
                showRisk();
            } else {
                int isNeedDialog = -1;
                int isClickOk = -1;
                String laspKenDate = "";
                String riskData = AppContext.getRiskData();
                try {
                    // If either flag is missing or not a number, both stay at -1 from their
                    // defaults, so the same-day branch below cannot reopen the dialog.
                    isClickOk = Integer.valueOf(riskData.split("\\|")[1]);
                    isNeedDialog = Integer.valueOf(riskData.split("\\|")[2]);
                } catch (Exception e) {
                    AppConfig2.logError("" + e);
                }
                //判断下一次显示日期
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String nowDate = df.format(new Date());
                String tipsDate = "";
                try {
                    // Index 3 is copied into the new record unchanged. Index 4 is the day the
                    // dialog was last shown.
                    tipsDate = riskData.split("\\|")[3];
                    laspKenDate = riskData.split("\\|")[4];
                } catch (Exception e1) {
                    AppConfig2.logError("tip date exception" + e1);
                }

                Date nowDateData = null;
                Date laskDate = null;
                try {
                    // Both values are parsed with the same day-only format, so the difference
                    // below compares calendar days and ignores the time of day.
                    nowDateData = df.parse(nowDate);
                    laskDate = df.parse(laspKenDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A record last shown yesterday gives a positive difference: the dialog is shown
                // and index 4 is set to today. A record from today gives 0, which falls to the
                // else branch.
                long ll = nowDateData.getTime() - laskDate.getTime();
                if (ll > 0) {
                    //显示
                    showRisk();
                    // isClickOk is carried over as read, index 2 is written as 1, and the day is
                    // stamped so the dialog is not shown again today.
                    riskData = riskUrl + "|" + isClickOk + "|" + 1 + "|";
                    AppContext.setRiskData(riskData + tipsDate + "|" + nowDate);
                } else {
                    //每天还没到期时查看是否点击过提交申请或者解冻申请,如果没有则一直显示
                    if (isNeedDialog == 0) {
                        //显示
                        riskData = riskUrl + "|" + isClickOk + "|" + 1 + "|";
                        AppContext.setRiskData(riskData + tipsDate + "|" + nowDate);
                        showRisk();
                    }
                }

            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page that onResume started.
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregistration in onStop, so messages posted while another
        // screen is in front, such as UITradeDetail, reach no handler in this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Wires the views and listeners, reads the intent extras, starts the customer data load and
     * installs the pull handlers. The trade list itself is first loaded by onResume, not here.
     */
    public void initViews() {
        mHeaderTitle = (TextView) findViewById(R.id.tv_header_title);
        mHeaderTitle.setText(getResources().getString(R.string.ui_mine_trademanage));
        Tools.figureCount(this, "load_mine_trade_manage");
        mHeaderLeftBtn = (TextView) findViewById(R.id.tv_header_left_btn);
        mRlCashBtn = (RelativeLayout) findViewById(R.id.rl_cash_layout);
        mCashMoney = (TextView) findViewById(R.id.tv_cash_money);
        mErrorReason = (TextView) findViewById(R.id.tv_tradeerr_reason);
        mCashHistory = (LinearLayout) findViewById(R.id.ll_cash_history);
        mEmpty = (LinearLayout) findViewById(R.id.ll_tradeinfo_empty);
        mCashBtn = (TextView) findViewById(R.id.tv_cash_btn);

        mCashHistory.setOnClickListener(this);
        mCashBtn.setOnClickListener(this);

        mHeaderLeftBtn.setVisibility(View.VISIBLE);
        mHeaderLeftBtn.setOnClickListener(this);

        mProductType = AppContext.getProductType();
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_list_view);
        mListView = (StickyListHeadersListView) findViewById(R.id.trade_manage_list);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setHorizontalScrollBarEnabled(false);
        mListView.setScrollbarFadingEnabled(false);
        mListView.setFastScrollEnabled(false);
        mListView.setOnItemClickListener(this);
        mListView.setOnHeaderClickListener(this);
        // The adapter wraps orderRecordList directly, and the onMessage handlers refresh it after
        // changing that list.
        adapter = new StickyListAdapter(this, orderRecordList);
        mListView.setAdapter(adapter);
        fromSign = getIntent().getStringExtra("fromSign");
        isNotification = getIntent().getBooleanExtra("isNotification", false);

        // Shown for TRANS_CUS customers who arrive with fromSign "Y", before the network check, so
        // it appears even without a connection.
        if ("TRANS_CUS".equals(AppContext.getCustomerType()) && "Y".equals(fromSign)) {
            showBindCardDia();

        }

        if (!Tools.isNetAvail(UITradeManageActivity.this)) {
            Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.no_net));
        } else {
            if (AppContext.getCustomerNo() != null) {

                // Blocking progress dialog, closed by Tools.closeDialog in mGetDataCall.onParse.
                Tools.showDialog(UITradeManageActivity.this);
                mAppModel.loadData(mGetDataCall);
                AppConfig2.logError("请求用户数据");

            } else {
                Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.ui_empty_customer_no));
            }
        }
        AppConfig2.logError(mProductType + "-----mProductType");

        // The cash panel is shown only for product type ZZTX, with the cashable amount, or a dash
        // placeholder when that amount is empty.
        if ("ZZTX".equals(mProductType)) {
            mRlCashBtn.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(AppContext.getCashAbleAmount())) {
                mCashMoney.setText(AppContext.getCashAbleAmount());
            } else {
                mCashMoney.setText("— —");
            }
        }
        // One handler covers both directions. Load-more sends orderno as the cursor and refresh
        // sends "", and each one sets the two AppContext flags so the callback posts 1300 or 1100.
        mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(final PtrFrameLayout frame) {
                // Stored so mLoadTradeManageCall can end the pull animation when the response
                // arrives.
                mFrame = frame;
                AppContext.TRADE_IS_LOARMORE = true;
                AppContext.TRADE_IS_FLASH = false;
                // The request starts 1000 ms after the gesture, and the network and customer
                // checks run when the delayed runnable executes, not when the gesture begins.
                mPtrFrame.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!Tools.isNetAvail(UITradeManageActivity.this)) {
                            Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.no_net));
                            EventBus.getDefault().post(UIHelper.obtainMsg(1800));
                        } else {
                            if (AppContext.getCustomerNo() != null) {
                                // orderno is the last order number of the most recent page. The
                                // server continues from it, and the 1300 handler appends the rows
                                // it returns.
                                mMesModel.loadTradeManageData(orderno,
                                        mLoadTradeManageCall);
                            } else {
                                Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.ui_empty_customer_no));
                            }
                        }
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mFrame = frame;
                AppContext.TRADE_IS_LOARMORE = false;
                AppContext.TRADE_IS_FLASH = true;
                mPtrFrame.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!Tools.isNetAvail(UITradeManageActivity.this)) {
                            Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.no_net));
                            EventBus.getDefault().post(UIHelper.obtainMsg(1800));
                        } else {
                            if (AppContext.getCustomerNo() != null) {
                                // An empty cursor fetches the first page again, and the 1100
                                // handler then replaces the whole list.
                                mMesModel.loadTradeManageData("",
                                        mLoadTradeManageCall);
                            } else {
                                Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.ui_empty_customer_no));
                            }
                        }
                    }
                }, 1000);
            }
        });
        // Uses this activity as the key under which the pull header keeps its last-update time.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
    }

    /**
     * 提示帐户绑定卡
     */
    private void showBindCardDia() {
        // The dialog is built once. Its callback, attached to the go_bind button, opens
        // UIAddSettlementCard and finishes this screen.
        if (dialog == null) {
            dialog = new RigntsHintDialog(UITradeManageActivity.this, "NINE",
                    getResources().getString(R.string.bind_remind), getResources().getString(R.string.go_bind), "Y", new RigntsHintDialog.CancelCallback() {
                @Override
                public void handleCancel() {
                    startActivity(new Intent(UITradeManageActivity.this, UIAddSettlementCard.class));
                    finish();
                    dialog.dismiss();
                }
            });
        }
        // Not cancelable, so the only way out of the dialog is the bind action.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reads AppContext.showRisk as "url|status". Status "0" shows the dialog and rewrites the
     * value to "url|2", "1" shows it and clears the value, and "2" shows nothing. For example,
     * "u|0" shows the dialog once and leaves "u|2".
     */
    private void initAccFreezz() {

        //判断是否需要显示冻结信息
        if (!TextUtils.isEmpty(AppContext.showRisk)) {
            String riskStatus = AppContext.showRisk;
            try {
                riskUrl = riskStatus.split("\\|")[0];
                String opStatus = riskStatus.split("\\|")[1];
                if ("0".equals(opStatus)) {
                    showRisk();
                    AppContext.showRisk = riskUrl + "|" + 2;
                } else if ("1".equals(opStatus)) {
                    showRisk();
                    AppContext.showRisk = "";
                } else if ("2".equals(opStatus)) {
                }
                AppConfig2.logInfo("show risk value" + AppContext.showRisk);
            } catch (Exception e) {
                // A value with no "|" (such as "u") throws on index 1 and lands here. The dialog
                // is still shown and the value is cleared, so it is not read again.
                AppConfig2.logError("show risk exception" + e);
                showRisk();
                AppContext.showRisk = "";
            }
        }
    }


    private void showRisk() {
        // Builds a new dialog of type "FIVE" on every call, replacing the earlier reference.
        freezzTips = new RigntsHintDialog(UITradeManageActivity.this, "FIVE");
        freezzTips.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(UITradeManageActivity.this, event_id, "trade_manage", getResources().getString(R.string.btn_back));
                // Arriving from a notification or with fromSign "N" opens UINavi before finishing,
                // so closing this screen lands on the main navigation. onKeyDown repeats the same
                // rule for the hardware back key.
                if (isNotification || "N".equals(fromSign)) {
                    startActivity(new Intent(UITradeManageActivity.this, UINavi.class));

                }
                finish();

                break;
            case R.id.tv_cash_btn:
                Tools.dataCount(UITradeManageActivity.this, event_id, "trade_manage", getResources().getString(R.string.ui_cash_docash));
                // An empty cashable amount sends the user to UICashException instead of the cash
                // screen.
                if (!TextUtils.isEmpty(AppContext.getCashAbleAmount())) {
                    startActivity(new Intent(UITradeManageActivity.this, UICash.class));
                } else {
                    startActivity(new Intent(UITradeManageActivity.this, UICashException.class));
                }
                break;
            case R.id.ll_cash_history:
                Tools.dataCount(UITradeManageActivity.this, event_id, "trade_manage", getResources().getString(R.string.ui_cash_history));
                startActivity(new Intent(UITradeManageActivity.this, UICashHistoryActivity.class));
                break;
            case R.id.bt_apply_free:
                // Closes the freeze dialog before opening UIWebShow with type "applyunfreezz" and
                // the riskUrl loaded earlier.
                if (freezzTips != null) {
                    freezzTips.dismiss();
                }
                Intent intentFreezz = new Intent(UITradeManageActivity.this, UIWebShow.class);
                intentFreezz.putExtra("type", "applyunfreezz");
                intentFreezz.putExtra("url", riskUrl);
                startActivity(intentFreezz);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(UITradeManageActivity.this, UITradeDetail.class);
        Bundle bundle = new Bundle();

        // The position is used directly as an index into orderRecordList, and the whole bean is
        // passed to UITradeDetail as a Serializable.
        bundle.putSerializable("tradeBean", orderRecordList.get(position));
        intent.putExtras(bundle);
        Tools.dataCount(UITradeManageActivity.this, event_id, "trade_manage", getResources().getString(R.string.ui_cash_historylist));
        // These flags are set so that the reload on returning is handled as a first-page resume
        // load.
        AppContext.TRADE_IS_LOARMORE = false;
        AppContext.IS_RESUME = true;
        startActivity(intent);
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        // Negative device codes report a failure. -100 and -2 also mark device initialisation as
        // failed. When only one device is bound, the failure text has the string in msg.obj
        // appended; otherwise a generic multiple-device failure is shown.
        switch (msg.what) {

            case -300:
                String oinfo = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(UITradeManageActivity.this, getResources().getString(R.string.ui_trademanage_openfailed) + oinfo);
                } else {
                    Tools.showFailedMultiple(UITradeManageActivity.this);
                }
                break;
            case -100:
                AppContext.setInitSuccess(UITradeManageActivity.this, false);
                String iinfo = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(UITradeManageActivity.this, getResources().getString(R.string.ui_trademanage_initfailed) + iinfo);
                } else {
                    Tools.showFailedMultiple(UITradeManageActivity.this);
                }
                break;
            case -2:
                AppContext.setInitSuccess(UITradeManageActivity.this, false);
                String siinfo = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(UITradeManageActivity.this, getResources().getString(R.string.ui_trademanage_signfailed) + siinfo);
                } else {
                    Tools.showFailedMultiple(UITradeManageActivity.this);
                }
                break;
            case 100:
                Tools.showSuc(UITradeManageActivity.this);
                break;
            case 818:

                String cinfo = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(UITradeManageActivity.this, getResources().getString(R.string.ui_trademanage_connectfailed) + cinfo);
                } else {
                    Tools.showFailedMultiple(UITradeManageActivity.this);
                }
                break;
            case 1800:
                AppConfig2.logInfo("没网状态");
                // With no network, the cash panel and the list are hidden and the empty view shows
                // the no-network reason.
                mRlCashBtn.setVisibility(View.GONE);
                mPtrFrame.setVisibility(View.GONE);
                mEmpty.setVisibility(View.VISIBLE);
                mErrorReason.setText(getResources().getString(R.string.ui_trademanage_nonet));
                break;
            case -1100:
                AppConfig2.logInfo("请求数据失败");
                String eInfo = (String) msg.obj;
                mRlCashBtn.setVisibility(View.GONE);
                mPtrFrame.setVisibility(View.GONE);
                mEmpty.setVisibility(View.VISIBLE);
                // msg.obj is null when the request itself failed (posted from onError), and holds
                // the server's returnMsg when the server returned a non-"0000" code.
                if (eInfo == null) {
                    Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.network_request_error));
                    mErrorReason.setText(getResources().getString(R.string.network_request_error));
                } else {
                    Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.network_request_error_colon) + eInfo);
                    mErrorReason.setText(getResources().getString(R.string.network_request_error_colon) + eInfo);
                }
                break;
            case 1100:
                // A null page changes nothing. An empty page switches to the no-records empty
                // view. A non-empty page replaces the list and moves orderno to its last item; for
                // example, with 20 items orderno becomes the order number of the item at index 19.
                if (msg.obj != null) {
                    newOrderList = (ArrayList<TradeItemBean>) msg.obj;
                    if (newOrderList.size() > 0) {
                        mPtrFrame.setVisibility(View.VISIBLE);
                        mEmpty.setVisibility(View.GONE);
                        orderRecordList.clear();
                        orderRecordList.addAll(newOrderList);
                        orderno = newOrderList.get(newOrderList.size() - 1).getOrderNo();
                        adapter.notifyDataSetChanged();
                        AppConfig2.logInfo("下拉刷新adapter刷新成功---orderno---" + orderno);
                    } else {
                        mPtrFrame.setVisibility(View.GONE);
                        mEmpty.setVisibility(View.VISIBLE);
                        mErrorReason.setText(getResources().getString(R.string.ui_trademanage_norecord));
                    }

                }
                break;
            case 1300:
                AppConfig2.logInfo("下拉加载成功");
                newOrderList = (ArrayList<TradeItemBean>) msg.obj;
                // A null or empty load-more page leaves the list, orderno and the views unchanged.
                if (newOrderList != null && newOrderList.size() > 0) {
                    orderno = newOrderList.get(newOrderList.size() - 1).getOrderNo();
                    // Load-more appends to the current list, also when it is empty, so the adapter
                    // keeps showing the same list instance.
                    if (orderRecordList.size() > 0) {//订单记录不为空
                        for (TradeItemBean tradeItemBean : newOrderList) {
                            AppConfig2.logError("newOrderList--->" + newOrderList.size());
                            orderRecordList.add(tradeItemBean);
                        }
                    } else {//订单记录为空
                        AppConfig2.logError("newOrderList--->" + newOrderList.size());
                        orderRecordList.addAll(newOrderList);
                    }
                    adapter.notifyDataSetChanged();
                }
                AppConfig2.logInfo("上拉加载adapter刷新成功---orderno---" + orderno);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void busEnvCheck(final TradeReSignElement mTradeReSign) {
        Tools.dataCount(UITradeManageActivity.this, event_id, "trade_manage", getResources().getString(R.string.sign_again));
        final TradeItemBean itemBean = mTradeReSign.itemBean;
        if ("true".equals(itemBean.getHKF())) {
            reSign(itemBean);
        } else {
            if (AppContext.isInitSuccess()) {

                AppContext.initDevice(UITradeManageActivity.this, AppContext.getCurrDevizeType());

                // N38 checks AppContext.posExist instead of a Bluetooth link and stops with a
                // toast when the terminal is not present.
                if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                    // 判断POS是否在位，不在位的情况下需要给页面提示。
                    if (!AppContext.posExist) {
                        Tools.showToast(UITradeManageActivity.this, getString(R.string.connect_device_tips));
                        return;
                    }
                    if (mTradeReSign.busType == 1) {
                        reSign(itemBean);
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                    // M35 and LD18 share one path, and both are checked against the M35 link
                    // state.
                    if (!Tools.checkBtLink(DevizeType.M35)) {
                        LandiTools landiTools = new LandiTools(UITradeManageActivity.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                        landiTools.connect(true, 200);
                    } else {
                        if (mTradeReSign.busType == 1) {
                            reSign(itemBean);
                        }
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                    if (!Tools.checkBtLink(DevizeType.C821)) {
                        CenterBtTools mCenterBtTools = new CenterBtTools(UITradeManageActivity.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                        mCenterBtTools.connect(true, 200);
                    } else {
                        if (mTradeReSign.busType == 1) {
                            reSign(itemBean);
                        }
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                    if (!Tools.checkBtLink(DevizeType.ME30)) {
                        NewLandTools mNewLandTools = new NewLandTools(UITradeManageActivity.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                        mNewLandTools.connect(true, 200);
                    } else {
                        if (mTradeReSign.busType == 1) {
                            reSign(itemBean);
                        }
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                    // M188 checks AppContext.btBbposConnectState instead of Tools.checkBtLink.
                    if (!AppContext.btBbposConnectState) {
                        BBTools bbTools = new BBTools(UITradeManageActivity.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                        bbTools.connect(true, 200);
                    } else {
                        if (mTradeReSign.busType == 1) {
                            reSign(itemBean);
                        }
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
                    if (!Tools.checkBtLink(DevizeType.TY)) {
                        TyTools tyTools = new TyTools(UITradeManageActivity.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                        tyTools.connect(true, 200);
                    } else {
                        if (mTradeReSign.busType == 1) {
                            reSign(itemBean);
                        }
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
                    if (!Tools.checkBtLink(DevizeType.MF)) {
                        MFTools tyTools = new MFTools(UITradeManageActivity.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                        tyTools.connect(true, 200);
                    } else {
                        if (mTradeReSign.busType == 1) {
                            reSign(itemBean);
                        }
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
                    if (!Tools.checkBtLink(DevizeType.Qpos)) {
                        QpsTools tyTools = new QpsTools(UITradeManageActivity.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                        tyTools.connect(true, 200);
                    } else {
                        if (mTradeReSign.busType == 1) {
                            reSign(itemBean);
                        }
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
                    if (!Tools.checkBtLink(DevizeType.IC)) {
                        IcTools tyTools = new IcTools(UITradeManageActivity.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                        tyTools.connect(true, 200);
                    } else {
                        if (mTradeReSign.busType == 1) {
                            reSign(itemBean);
                        }
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
                    if (!Tools.checkBtLink(DevizeType.DL)) {
                        DongLianTools tyTools = new DongLianTools(UITradeManageActivity.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                        tyTools.connect(true, 200);
                    } else {
                        if (mTradeReSign.busType == 1) {
                            reSign(itemBean);
                        }
                    }
                } else {
                    // Other device types skip the connection step. reSign has no screen for them
                    // and returns without navigating.
                    if (mTradeReSign.busType == 1) {
                        reSign(itemBean);
                    }
                }

            } else {
                Tools.showNotify(UITradeManageActivity.this, getResources().getString(R.string.go_to_init_device));
            }
        }
    }

    /**
     * Chooses the signing activity: NFCSign for HKF "true", otherwise the one that matches the
     * current device type. signFlag is 1 when no value is stored under "sign_pic_" plus the order
     * number, and 0 when one is stored.
     */
    private void reSign(TradeItemBean itemBean) {
        Intent intent = null;
        if ("true".equals(itemBean.getHKF())) {
            intent = new Intent(UITradeManageActivity.this, NFCSign.class);
        } else {
            if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                intent = new Intent(UITradeManageActivity.this, LDSign.class);


            } else if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                intent = new Intent(UITradeManageActivity.this, N38Sign.class);

            } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                intent = new Intent(UITradeManageActivity.this, STSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                intent = new Intent(UITradeManageActivity.this, NLSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                intent = new Intent(UITradeManageActivity.this, BTBBPOSSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
                intent = new Intent(UITradeManageActivity.this, TYSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
                intent = new Intent(UITradeManageActivity.this, MFSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
                intent = new Intent(UITradeManageActivity.this, QPSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
                intent = new Intent(UITradeManageActivity.this, ICSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
                intent = new Intent(UITradeManageActivity.this, DLSign.class);
            }
        }
        if (intent == null) {
            return;
        }
        AppConfig2.logInfo("read sign-pic data from local, key:sign_pic_" + itemBean.getOrderNo());
        String sign_pic = AppContext.commonReadData(UITradeManageActivity.this, "sign_pic_" + itemBean.getOrderNo());
        AppConfig2.logInfo("read sign-pic data from local, value:" + sign_pic);
        if (TextUtils.isEmpty(sign_pic)) {
            intent.putExtra("signFlag", 1);
        } else {

            intent.putExtra("signFlag", 0);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("toSignOrderInfo", itemBean);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * One observer serves the resume, refresh and load-more requests. It tells them apart by the
     * AppContext flags, checked in the order TRADE_IS_LOARMORE, then TRADE_IS_FLASH, then
     * IS_RESUME. When all three are false, a successful response posts nothing.
     */
    private SimpleObserver<TradeManagerBean> mLoadTradeManageCall = new SimpleObserver<TradeManagerBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            if (mFrame != null) {
                // Ends any pull animation in progress. The -1100 message carries no text, so
                // onMessage shows the generic request error.
                mFrame.refreshComplete();
            }
            EventBus.getDefault().post(UIHelper.obtainMsg(-1100));
        }

        @Override
        public void onParse(TradeManagerBean response) {
            // Closes the progress dialog before the pull animation is ended.
            Tools.closeDialog();
            if (AppContext.TRADE_IS_LOARMORE) {
                if (mFrame != null) {
                    mFrame.refreshComplete();
                }
            } else if (AppContext.TRADE_IS_FLASH) {
                if (mFrame != null) {
                    mFrame.refreshComplete();
                }
            }
            AppConfig2.logError("获取信息返回---");
            // A null response or an empty returnCode posts nothing, so the list and the empty view
            // stay as they were.
            if (response != null && !TextUtils.isEmpty(response.returnCode)) {
                if (TextUtils.equals(response.returnCode, "0000")) {
                    AppConfig2.logInfo(" success");
                    if (AppContext.TRADE_IS_LOARMORE) {
                        AppConfig2.logInfo("IS_LOARMORE");
                        EventBus.getDefault().post(UIHelper.obtainMsg(1300, response.getObject()));
                    } else if (AppContext.TRADE_IS_FLASH) {
                        AppConfig2.logInfo("IS_REFERSH");
                        EventBus.getDefault().post(UIHelper.obtainMsg(1100, response.getObject()));
                    } else if (AppContext.IS_RESUME) {
                        AppConfig2.logInfo("AppContext.IS_RESUME");
                        // Cleared so that only the first response after a resume is treated as a
                        // resume load.
                        AppContext.IS_RESUME = false;
                        EventBus.getDefault().post(UIHelper.obtainMsg(1100, response.getObject()));
                    }
                } else {
                    AppConfig2.logError("fail");
                    // The server's returnMsg becomes the reason shown in the empty view.
                    EventBus.getDefault().post(UIHelper.obtainMsg(-1100, response.returnMsg));

                }
            }
        }

    };

    private SimpleObserver<MinePageDataBean> mGetDataCall = new SimpleObserver<MinePageDataBean>() {
        @Override
        public void onParse(MinePageDataBean response) {
            Tools.closeDialog();

            AppConfig2.logError("获取信息返回");
            if (response != null && !TextUtils.isEmpty(response.returnCode)) {
                if (TextUtils.equals(response.returnCode, "0000")) {
                    // On "0000", the issuer is stored as the settlement card flag. A non-empty
                    // card number also stores a name built from the bank name and the last four
                    // characters of the number; for example, a number ending in 1234 gives
                    // "BankName(1234)".
                    AppContext.setSettleCareFlag(UITradeManageActivity.this, response.getIssuer());
                    if (!TextUtils.isEmpty(response.getCardNo())) {
                        AppContext.setSettleCareName(UITradeManageActivity.this, response.getBankName() + "(" + response.getCardNo().substring(response.getCardNo().length() - 4, response.getCardNo().length()) + ")");
                    }
                    AppConfig2.logError("AppContext.setSettleCareFlag--------" + AppContext.getSettleCareFlag());
                    AppConfig2.logError("AppContext.setSettleCareName--------" + AppContext.getSettleCareName());
                    AppConfig2.logError("AppContext.setIsFormal--------" + AppContext.getIsFormal() + "---"+response.getIsFormal());
                    AppConfig2.logInfo(" success");

                } else {
                    AppConfig2.logError("fail");
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies the same UINavi rule as the header back button, then lets the default key
        // handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isNotification || "N".equals(fromSign)) {
                startActivity(new Intent(UITradeManageActivity.this, UINavi.class));

            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the bind-card dialog if showBindCardDia ever created it.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Created in initViews around orderRecordList, and refreshed by the 1100 and 1300 handlers.
     */
    StickyListAdapter adapter;
}
