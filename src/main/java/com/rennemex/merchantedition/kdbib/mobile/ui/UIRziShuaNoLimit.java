/*
 * Loads the current customer's base information as soon as the screen is created and fills the
 * page with it. The page shows a highlighted customer name, a product name, two amounts and an
 * expandable list of supported banks. initData guards with isRzing against overlapping requests
 * and posts to "/posCustGetBaseInfo" on a worker thread. The parsed CreditRzFirstData comes back
 * to mHandler as message 1109, and processData then writes it into the views that initView looked
 * up. The start button opens UIRzSwipCardOne with posType "SMALL", but only once creditRzFirstData
 * has been set. A reply whose code is not "00" shows the server message and closes the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.RzLimitAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.CreditRzFirstData;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIRziShuaNoLimit extends Activity implements OnClickListener {

    private String p62;
    private String p6;
    private TextView tv_xinyong_card_p6;
    /**
     * Set to true on the UI thread before the worker starts; the worker sets it back to false on
     * success and in both catch branches.
     */
    private boolean isRzing;
    private TextView tv_pro_name;
    private TextView tv_magnetic_card;
    private TextView tv_ic_card;

    private ExpandableListView el_list;

    /**
     * Holds exactly one group title, filled in initView with the supported-bank heading.
     * generals[0] supplies the children of that single group.
     */
    private String[] generalsTypes = new String[1];
    /**
     * Built in processData as a 1-by-n array, one row for the single group with one entry per
     * bank.
     */
    private String[][] generals;

    private RzLimitAdapter myRzLimitAdapter;

    /**
     * 个人信息
     */
    private CreditRzFirstData creditRzFirstData;
    /**
     * Both branches close the dialog opened in initData; message 1109 carries the parsed base info
     * and HANDLE_ERR carries a WSError.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(final android.os.Message msg) {

            switch (msg.what) {
                case MeA.HANDLE_ERR:
                    MeTools.closeDialog();
                    WSError err = (WSError) msg.obj;
                    if (err.getErrCode() == 784) {
                        UIHelper.commErrProcess(UIRziShuaNoLimit.this, err);
                    } else {
                        if (!MeTools.showCommonErr(UIRziShuaNoLimit.this, err)) {
                            MeTools.showToastLong(UIRziShuaNoLimit.this,
                                    err.getMessage());
                        }
                    }
                    break;
                // The value 1109 must match the code the worker passes to sendMsgToHandler in
                // initData.
                case 1109:
                    MeTools.closeDialog();
                    creditRzFirstData = (CreditRzFirstData) msg.obj;
                    // A null parse result leaves creditRzFirstData null and the views untouched,
                    // so the start button only shows its data-error toast.
                    if (creditRzFirstData != null) {
                        processData(creditRzFirstData);
                    }
                    break;
            }
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_rz_limit_no);
        AppManager.getInstance().putAct(this);
        // initView must run first: it fills generalsTypes[0] and looks up the views that
        // processData later writes into.
        initView();
        initData();
    }

    private void initView() {
        generalsTypes[0] = getResources().getString(R.string.xinyong_card_rz_support_bank);
        TextView tv_title = (TextView) findViewById(R.id.main_head_title);
        tv_title.setText(R.string.xinyong_card_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        p6 = getResources().getString(R.string.xinyong_card_p6);
        p62 = getResources().getString(R.string.xinyong_card_p62);
        findViewById(R.id.btn_start_rz).setOnClickListener(this);
        tv_xinyong_card_p6 = (TextView) findViewById(R.id.tv_xinyong_card_p6);

        tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
        // 不显示大POS信息
        findViewById(R.id.ll_big_info).setVisibility(View.GONE);
        // Hidden along with the big-POS block, since this page only serves the "SMALL" path.
        findViewById(R.id.div).setVisibility(View.GONE);


        tv_magnetic_card = (TextView) findViewById(R.id.tv_magnetic_card);
        tv_ic_card = (TextView) findViewById(R.id.tv_ic_card);

        el_list = (ExpandableListView) findViewById(R.id.el_list);
        //不显示默认的分组指示器
        el_list.setGroupIndicator(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.btn_start_rz:
                // creditRzFirstData is non-null only after a reply has been parsed, so tapping
                // before the load finishes, or after it fails, shows a toast instead of moving on.
                if (creditRzFirstData != null) {
                    Intent intent = new Intent(UIRziShuaNoLimit.this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else {
                    MeTools.showToastLong(UIRziShuaNoLimit.this, "数据异常，请稍后再试");
                }
                break;
            default:
                break;

        }
    }

    private void initData() {
        if (checkParam()) {
            if (!MeTools.isNetAvail(UIRziShuaNoLimit.this)) {
                MeTools.showToastLong(UIRziShuaNoLimit.this, getString(R.string.no_net_conn));
            } else {
                // While a request is in flight, a second call only toasts and starts no new
                // thread.
                if (!isRzing) {
                    isRzing = true;
                    MeTools.showDialog(UIRziShuaNoLimit.this);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Map<String, String> reqMap = new HashMap<String, String>();
                                reqMap.put("customerNo", AppContext.getCustomerNo());
                                String rev = Caller.doPost1(reqMap, null,
                                        A.LEFU_CUSTOMERAPP + "/posCustGetBaseInfo");

                                CreditRzFirstData creditRzFirstData = LefuTMsgParser.parseCreditRzFirstData(rev);
                                // Cleared before the result is posted, so a later initData call
                                // can start a new request even before the handler has consumed
                                // this one.
                                isRzing = false;
                                UIHelper.sendMsgToHandler(mHandler,
                                        1109,
                                        creditRzFirstData);
                            } catch (WSError e) {
                                isRzing = false;
                                UIHelper.sendMsgToHandler(mHandler,
                                        MeA.HANDLE_ERR, e);
                            } catch (Exception e) {
                                // Any non-WSError failure, including a parser exception, is
                                // reported as a generic WSError from MeA.FINAL_ERR.
                                isRzing = false;
                                MeA.e("final err,", e);
                                UIHelper.sendMsgToHandler(mHandler,
                                        MeA.HANDLE_ERR, new WSError(
                                                MeA.FINAL_ERR));
                            }
                        }
                    }.start();
                } else {
                    MeTools.showToast(this, "正在处理上一次请求");
                }
            }
        }
    }

    private boolean checkParam() {
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToastLong(this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
            return false;
        }
        return true;
    }

    /**
     * Only code "00" fills the page. Each field is written only when its view exists and its value
     * is non-empty, so blank fields keep whatever text the layout already had.
     */
    protected void processData(CreditRzFirstData creditRzFirstData) {
        if (TextUtils.equals("00", creditRzFirstData.code)) {
            if (tv_xinyong_card_p6 != null && !TextUtils.isEmpty(creditRzFirstData.customerName)) {
                String p6Text = getResources().getString(R.string.xinyong_card_p6);
                String p62Text = getResources().getString(R.string.xinyong_card_p62);
                // For a customerName of "X", the result is the p6 text, then X wrapped in a
                // #ff2a2a font tag, then the p62 text. Html.fromHtml renders X in red.
                String p6Content = p6Text
                        + "<font color=#ff2a2a>"
                        + creditRzFirstData.customerName
                        + "</font>"
                        + p62Text;
                findViewById(R.id.btn_start_rz).setOnClickListener(this);
                tv_xinyong_card_p6.setText(Html.fromHtml(p6Content));
            }


            if (tv_pro_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
                tv_pro_name.setText(creditRzFirstData.expectProName);
            }

            if (tv_magnetic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount1)) {
                tv_magnetic_card.setText(creditRzFirstData.amount1);
            }
            if (tv_ic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount2)) {
                tv_ic_card.setText(creditRzFirstData.amount2);
            }

            if (creditRzFirstData.supportBank != null && creditRzFirstData.supportBank.size() > 0) {
                int length = creditRzFirstData.supportBank.size();


                // For example, three banks give generals = new String[1][3] with generals[0] =
                // {bank0, bank1, bank2}. The one group in generalsTypes then expands to three
                // children.
                generals = new String[1][length];

                List<String> supportBank = creditRzFirstData.supportBank;
                for (int i = 0; i < length; i++) {
                    generals[0][i] = supportBank.get(i);
                }

                if (el_list != null) {
                    // A new adapter is built on each successful load and replaces any earlier one
                    // on the list.
                    myRzLimitAdapter = new RzLimitAdapter(this, generalsTypes, generals);
                    el_list.setAdapter(myRzLimitAdapter);
                }
            } else {
                // A null or empty bank list leaves the expandable list without new data, while the
                // other fields above have already been filled.
                MeTools.showToastLong(this, "获取支持银行数据失败");
            }

        } else {
            // Any code other than "00", or a null code, toasts the server message and closes the
            // screen.
            MeTools.showToastLong(this, creditRzFirstData.msg);
            finish();
        }
    }
}
