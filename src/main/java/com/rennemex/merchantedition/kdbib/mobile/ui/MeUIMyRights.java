/*
 * Shows the merchant's current limit, credit card authentication state and face recognition state,
 * and routes taps on those rows. Each onResume asks CustomerAppModel for the limit, and
 * mgetInfoCall fills the views and sets isFinish from the face status. A tap on the card row runs
 * getCreditData on a worker thread, which posts its result or error to handler; handler passes
 * progress data to processData. A tap on the face row opens MeUIRecogntion directly once isFinish
 * is true. Otherwise it shows a hint dialog whose confirm button fetches the ID card number
 * through mgetIdCardCallback before opening that screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.T0ProgressData;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CustomerLimitBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.FaceInfoBean;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class MeUIMyRights extends Activity implements View.OnClickListener {
    /**
     * Messages come from getCreditData's worker thread, so every view change happens here on the
     * main thread. The progress dialog is closed first for every message, which pairs with the
     * MeTools.showDialog call in getCreditData. In the error branch, code 790 shows the mapped
     * message, logs out, opens the login screen and exits through AppManager. Code 784 goes to
     * UIHelper.commErrProcess, and any other code shows a common error or, failing that, the raw
     * message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {
                case MeA.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    if(err.getErrCode() == 790){
                        MeTools.showToast(MeUIMyRights.this, AppContext.mEMsgCodeMap.getByCode(err.getMessage(), CodeType.LT));
                        AppContext.logout(MeUIMyRights.this);
                        startActivity(new Intent(MeUIMyRights.this, UILogin.class));
                        AppManager.getInstance().exit();
                    }else if(err.getErrCode() == 784){
                        UIHelper.commErrProcess(MeUIMyRights.this, err);
                    }else{
                        if (!MeTools.showCommonErr(MeUIMyRights.this, err)) {
                            MeTools.showToast(MeUIMyRights.this, err.getMessage());
                        }
                    }
                    break;
                // 1110 is the what value getCreditData posts with the parsed T0ProgressData; the
                // logging lines below dereference it, so the worker only posts non-exception
                // results here.
                case 1110:
                    T0ProgressData datas =(T0ProgressData) msg.obj;
                    A.e("============="+datas.toString());
                    A.e("============="+datas.code);
                    A.e("============="+datas.hasProduct);
                    A.e("============="+datas.msg);
                    A.e("============="+datas.resultCode);
                    A.e("============="+datas.posType);
                    processData(datas);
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
    /**
     * Stays false until the first successful onParse. It then mirrors the face status, decides
     * what a face row tap does, and is passed on to MeUIRecogntion as the "isFinish" extra.
     */
    private boolean isFinish;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_my_rights_new);
        initViews();
    }

    /**
     * Must run after setContentView so findViewById finds the views. It also creates model, which
     * onResume needs; onResume always follows onCreate, so model is set before it is used.
     */
    public void initViews() {
        mTvAmount = (TextView) findViewById(R.id.tv_my_limit);
        mRlCardIdentify = (RelativeLayout) findViewById(R.id.rl_card_identify);
        mRlFaceIdentify = (RelativeLayout) findViewById(R.id.rl_face_identify);
        mTvCardIdentifyState = (TextView) findViewById(R.id.tv_card_identify_state);
        mTvFaceIdentifyState = (TextView) findViewById(R.id.tv_face_identify_state);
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
                getCreditData();
                break;
            case R.id.rl_face_identify:
                if(isFinish){
                    Intent intent = new Intent(this, MeUIRecogntion.class);
                    intent.putExtra("isFinish",isFinish);
                    startActivity(intent);
                }else{
                    showDialog();
                }
                break;
            case R.id.tv_header_left_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume, not only on create, updates the card and face states after
        // the user returns from an authentication screen.
        model.getposCustLimit(AppContext.getUserName(), mgetInfoCall);
    }

    /**
     * Result handler for the limit request. onCompleted closes the dialog, onError shows the
     * throwable's message, and onParse writes the limit and both authentication states into the
     * views.
     */
    private SimpleObserver<JSONEntity<CustomerLimitBean>> mgetInfoCall = new SimpleObserver<JSONEntity<CustomerLimitBean>>() {
        @Override
        public void onCompleted() {
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        @Override
        public void onParse(JSONEntity<CustomerLimitBean> t) {
            // A null entity leaves every view and isFinish as they were, so a face row tap still
            // shows the hint dialog.
            if (t != null) {
                CustomerLimitBean data = t.getObject();
                mTvAmount.setText(data.getCurrentLimit());
                // Reads the number back from the TextView rather than from the bean. A non-numeric
                // or empty limit keeps the panel hidden, and only an exact 0.0 shows the "not
                // opened" panel.
                boolean noLimit;
                try {
                    noLimit = 0.0 == Double.parseDouble(Tools.s(mTvAmount));
                } catch (NumberFormatException e) {
                    noLimit = false;
                }
                if (noLimit) {
                    mNoOpen.setVisibility(View.VISIBLE);
                }else{
                    mNoOpen.setVisibility(View.GONE);
                }
                // The IC status decides the card label. IC "1" shows the finished text in blue and
                // IC "0" shows the go-authenticate text in red, whatever the CT status is. For
                // example, CT "1" with IC "0" still shows go-authenticate. Any other pair, such as
                // a null or "2" value, leaves the label unchanged.
                if ("0".equals(data.getCreditCardCTAuthStatus()) && "0".equals(data.getCreditCardICAuthStatus())) {//0 未认证 1 已认证
                    mTvCardIdentifyState.setText(getString(R.string.promotion_quota_go_auth));
                    mTvCardIdentifyState.setTextColor(getResources().getColor(R.color._FF323C));
                } else if ("1".equals(data.getCreditCardCTAuthStatus()) && "0".equals(data.getCreditCardICAuthStatus())) {
                    mTvCardIdentifyState.setText(getString(R.string.promotion_quota_go_auth));
                    mTvCardIdentifyState.setTextColor(getResources().getColor(R.color._FF323C));
                } else if("0".equals(data.getCreditCardCTAuthStatus()) && "1".equals(data.getCreditCardICAuthStatus())){
                    mTvCardIdentifyState.setText(getString(R.string.promotion_quota_finish));
                    mTvCardIdentifyState.setTextColor(getResources().getColor(R.color._0096FF));
                } else if("1".equals(data.getCreditCardCTAuthStatus()) && "1".equals(data.getCreditCardICAuthStatus())){
                    mTvCardIdentifyState.setText(getString(R.string.promotion_quota_finish));
                    mTvCardIdentifyState.setTextColor(getResources().getColor(R.color._0096FF));
                }
                // Only the exact string "0" counts as not done. A null or any other value sets
                // isFinish to true and shows the finished text.
                if ("0".equals(data.getFaceRecAuthStatus())) {
                    isFinish = false;
                    mTvFaceIdentifyState.setText(getString(R.string.promotion_quota_go_auth));
                    mTvFaceIdentifyState.setTextColor(getResources().getColor(R.color._FF323C));
                } else {
                    isFinish = true;
                    mTvFaceIdentifyState.setText(getString(R.string.promotion_quota_finish));
                    mTvFaceIdentifyState.setTextColor(getResources().getColor(R.color._0096FF));
                }
            }
        }
    };

    /**
     * Code "00" with a non-empty posType hands posType and resultCode to MeTools.T0SkipProcess.
     * Code "00" with an empty posType shows a fixed toast and stops. Any other code shows the
     * server's msg text.
     */
    protected void processData(T0ProgressData datas) {
        if(TextUtils.equals(datas.code, "00")) {
            String posType = datas.posType;
            if(TextUtils.isEmpty(posType)){
                MeTools.showToast(this, "本用户不支持认证提额");
                return;
            }
            MeTools.T0SkipProcess(this, posType, datas.resultCode);

        } else {
            MeTools.showToast(this, datas.msg);
        }
    }

    /**
     * Opens the progress dialog first, and every path closes it: a failed checkParam, no network,
     * or handler receiving the worker's result or error. The request and parsing run on a new
     * thread and come back only as handler messages, so the worker never touches views.
     */
    private void getCreditData(){
        MeTools.showDialog(MeUIMyRights.this);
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
                            String req = MeA.LEFU_CUSTOMERAPP + "/posCustGetCurrentProcess";
                            // POSTs to posCustGetCurrentProcess with only the customerNo header;
                            // the raw response is parsed into T0ProgressData before it is posted.
                            String httpreq = Caller.doPost1(headerMap, null, req);
                            T0ProgressData datas = LefuTMsgParser.parseT0ProcessData(httpreq);
                            UIHelper.sendMsgToHandler(handler, 1110,
                                    datas);
                            A.e("CurrentProcess＝＝＝＝＝＝＝＝＝＝＝＝＝" + httpreq);
                        } catch (WSError e) {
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

    /**
     * Returns false and shows a toast when no customer number is stored; the caller then closes
     * the dialog it already opened.
     */
    private boolean checkParam() {
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(this,
                    this.getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
            return false;
        }

        return true;
    }

    /**
     * Only reached while isFinish is false. Cancel just dismisses the dialog. Confirm dismisses it
     * and starts the ID card number request, whose callback opens the recognition screen.
     */
    private void showDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        View view = inflater.inflate(R.layout.me_dialog_face_hint, null);
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.addContentView(view, params);
        dialog.setCanceledOnTouchOutside(true);
        View negativeButton = view.findViewById(R.id.negativeButton);
        View confirmButton = view.findViewById(R.id.positiveButton);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                model.getIdCardNo(mgetIdCardCallback);
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Either callback path opens MeUIRecogntion. On a response with code "0000", the ID number is
     * first stored in AppContext.idCardNo. Any other code, a null response or an error still
     * navigates, with idCardNo left as it was.
     */
    private GenericsCallback2<JSONEntity<FaceInfoBean>> mgetIdCardCallback = new GenericsCallback2<JSONEntity<FaceInfoBean>>() {
        @Override
        public void onResponse(JSONEntity<FaceInfoBean> response, int id) {
            Tools.closeDialog();
            if(response != null){
                A.i("response===="+response);
                if("0000".equals(response.getCode())){
                    AppContext.idCardNo = response.getObject().getIdNo();
                    A.i("身份证号===="+!TextUtils.isEmpty(AppContext.idCardNo));
                }
            }
            Intent intent = new Intent(MeUIMyRights.this, MeUIRecogntion.class);
            intent.putExtra("isFinish",isFinish);
            startActivity(intent);
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            super.onError(call, e, id);
            A.e("e===="+e.getMessage());
            Intent intent = new Intent(MeUIMyRights.this, MeUIRecogntion.class);
            intent.putExtra("isFinish",isFinish);
            startActivity(intent);
        }
    };
}
