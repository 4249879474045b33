/*
 * Shows the merchant's limit and credit card authentication state, and forwards both the limit
 * result and the merchant's base info to MeIdentificationNew. onCreate starts two independent
 * worker threads. getCreditData GETs the limit and posts 1110 or HANDLE_ERR, and getLimitData
 * POSTs for base info and posts 1126 on success or 1127 on failure. handler stores the results in
 * transLimitData and transLimitRzData. The card row needs transLimitData, but it may send a null
 * transLimitRzData if 1126 has not arrived.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.T0ProgressData;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.TransLimitData;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.TransLimitRzData;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;

import java.util.HashMap;
import java.util.Map;

public class MeUIMyRightsNew extends Activity implements View.OnClickListener {
    /**
     * Closes the progress dialog for every message, including 1126 and 1127 from getLimitData,
     * which opens no dialog of its own. The HANDLE_ERR branch follows the same 790, 784 and
     * common-error routing as MeUIMyRights.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {
                case MeA.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    if(err.getErrCode() == 790){
                        MeTools.showToast(MeUIMyRightsNew.this, AppContext.mEMsgCodeMap.getByCode(err.getMessage(), CodeType.LT));
                        AppContext.logout(MeUIMyRightsNew.this);
                        startActivity(new Intent(MeUIMyRightsNew.this, UILogin.class));
                        AppManager.getInstance().exit();
                    }else if(err.getErrCode() == 784){
                        UIHelper.commErrProcess(MeUIMyRightsNew.this, err);
                    }else{
                        if (!MeTools.showCommonErr(MeUIMyRightsNew.this, err)) {
                            MeTools.showToast(MeUIMyRightsNew.this, err.getMessage());
                        }
                    }
                    break;
                case 1110:
                    TransLimitData datas =(TransLimitData) msg.obj;
                    // A null result or a code other than "00" leaves the views untouched, yet
                    // transLimitData is still assigned below. So any non-null parsed result lets
                    // the card row navigate.
                    if (null != datas && "00".equals(datas.code)) {
                        mTvAmount.setText(datas.currentLimit);
                        // Maps the status to a label and a value for the "rz_result" extra. "1"
                        // gives status2 with "1", "2" gives status4 with "2", and anything else
                        // gives status1 with an empty string.
                        if ("1".equals(datas.creditCardAuthStatus)) {
                            mTvCardIdentifyState.setText(R.string.credit_auth_status2);
                            CardIdentifyState = "1";
                        } else if ("2".equals(datas.creditCardAuthStatus)) {
                            mTvCardIdentifyState.setText(R.string.credit_auth_status4);
                            CardIdentifyState = "2";
                        }else{
                            mTvCardIdentifyState.setText(R.string.credit_auth_status1);
                            CardIdentifyState = "";
                        }
                    }
                    transLimitData = datas;

                    break;
                case 1126:
                    // LimitDataState records whether the base-info request succeeded;
                    // transLimitRzData is replaced only on success, so a failure keeps whatever
                    // value it had.
                    LimitDataState = true;
                    transLimitRzData = (TransLimitRzData) msg.obj;
                    break;
                case 1127:
                    LimitDataState = false;
                    break;
            }
        }
    };
    private TextView mTvAmount;
    private RelativeLayout mRlCardIdentify;
    private RelativeLayout mRlFaceIdentify;
    private TextView mTvCardIdentifyState;
    private TextView mTvFaceIdentifyState;
    private CustomerAppModel model;
    private LinearLayout mNoOpen;
    private T0ProgressData t0ProgressData;
    private TransLimitData transLimitData;
    private TransLimitRzData transLimitRzData;
    /**
     * Stays null until a 1110 message with code "00" arrives; until then the "rz_result" extra is
     * null.
     */
    private String CardIdentifyState;
    private boolean LimitDataState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_my_rights_trans);
        initViews();
        // Both requests start here, not in onResume, so they run once per activity creation and
        // may finish in either order.
        getCreditData();
        getLimitData();
    }

    public void initViews() {
        mTvAmount = (TextView) findViewById(R.id.tv_my_limit);
        mRlCardIdentify = (RelativeLayout) findViewById(R.id.rl_card_identify);
        mRlFaceIdentify = (RelativeLayout) findViewById(R.id.rl_face_identify);
        mTvCardIdentifyState = (TextView) findViewById(R.id.tv_card_identify_state);
        mNoOpen = (LinearLayout) findViewById(R.id.ll_product_no_open);
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        mRlCardIdentify.setOnClickListener(this);
        mRlFaceIdentify.setOnClickListener(this);
        t0ProgressData = (T0ProgressData) getIntent().getSerializableExtra("progressData");
        model = new CustomerAppModel(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_card_identify:
                // A null transLimitData means 1110 has not arrived or the request failed, so the
                // tap only shows a toast.
                if (transLimitData == null) {
                    Tools.showToast(this, "数据请求失败");
                    return;
                }
                Intent intent = new Intent(this, MeIdentificationNew.class);
                intent.putExtra("rz_result",CardIdentifyState);
                intent.putExtra("user_name",transLimitData.userName);
                // transLimitRzData is passed as it is and may be null. This screen then finishes,
                // so returning from MeIdentificationNew does not come back here.
                intent.putExtra("LimitRzData",transLimitRzData);
                startActivity(intent);
                finish();
                break;
            case R.id.rl_face_identify:
                break;
            case R.id.tv_header_left_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getCreditData(){
        MeTools.showDialog(MeUIMyRightsNew.this);
        if (checkParam()){
            if(!MeTools.isNetAvail(this)) {
                MeTools.showToast(this, getString(R.string.no_net_conn));
                MeTools.closeDialog();
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> headerMap = new HashMap<String, String>();
                            headerMap.put("customerNo", AppContext.getCustomerNo());
                            headerMap.put("loginKey", AppContext.getLtLoginKey());
                            // The limit is requested by GET, with loginKey, customerNo and phone
                            // in the query string and the login key passed separately to
                            // Caller.doGet1.
                            String req = MeA.LEFU_CUSTOMERAPP + "userWithinPower/posCustMyLimit_new?loginKey="+AppContext.getLoginKey()+"&customerNo="+ AppContext.getCustomerNo() +"&phone="+ AppContext.userName;
                            String httpreq = Caller.doGet1(AppContext.getLoginKey(), req);
                            TransLimitData datas = LefuTMsgParser.parseTransLimitData(httpreq);
                            UIHelper.sendMsgToHandler(handler, 1110,
                                    datas);
                            A.e("CurrentProcess＝＝＝＝＝＝＝＝＝＝＝＝＝" + httpreq);
                        } catch (WSError e) {
                            // Same error funnel as in MeUIMyRights: a WSError is posted as it is,
                            // and any other exception becomes WSError(MeA.FINAL_ERR).
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
                                    new WSError(MeA.FINAL_ERR));
                        }
                    }
                }.start();

            }
        }else{
            MeTools.closeDialog();
        }

    }

    private boolean checkParam() {
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(this,
                    this.getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
            return false;
        }

        return true;
    }

    /**
     * Unlike getCreditData, it does no network check and opens no dialog. It POSTs five header
     * values to posCustGetBaseInfo_new_pos. Any exception, a WSError included, becomes a bare 1127
     * message, so base-info failures never reach the handler's error branch or show a toast.
     */
    private void getLimitData() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Map<String, String> headerMap = new HashMap<String, String>();
                    headerMap.put("loginKey", AppContext.getLoginKey());
                    headerMap.put("customerNo", AppContext.getCustomerNo());
                    headerMap.put("phone", AppContext.getUserName());
                    headerMap.put("operatorCode", AppContext.getOperatorCode());
                    headerMap.put("phoneMAC", AppContext.getDevUniqueID());
                    String responseData = Caller.doPost1(headerMap, AppContext.getLoginKey(), MeA.LEFU_CUSTOMERAPP + "posCustGetBaseInfo_new_pos");
                    TransLimitRzData limitRzData = LefuTMsgParser.parseTransLimitRzData(responseData);
                    UIHelper.sendMsgToHandler(handler, 1126, limitRzData);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, 1127);
                }
            }
        }.start();
    }
}
