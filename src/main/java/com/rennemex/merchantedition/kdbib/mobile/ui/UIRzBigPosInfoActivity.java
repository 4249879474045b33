/*
 * Drives a credit card verification screen for the BIG POS type. It loads the merchant's name, ID
 * number and bank from the server, checks the typed card and phone number against the server as
 * they are entered, sends an SMS code with a countdown, and finally submits everything for
 * verification. Each request runs on its own thread and reports back by posting a message to
 * handler, which updates the views on the main thread. The shared isSending flag makes a guarded
 * request skip itself while another is in flight, and the handler clears it on any reply. A
 * successful submission opens the result screen and closes this one.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.MerchantInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.QueryIsSupportBean;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UIRzBigPosInfoActivity extends Activity implements OnClickListener{
    /**
     * These what codes route each background result to its branch in handler. Only COUNT_DOWN is
     * posted from the main thread, and it leaves the dialog and isSending untouched.
     */
    private static final int RZ_INFO_SUCCESS = 7; //提交认证信息结果
    private static final int GET_USER_INFO_SUCCESS = 4; //用户数据
    private static final int GET_SUPPORT_BANK_INFO_SUCCESS = 5; //卡是否支持该类型信用卡
    private static final int GET_SUPPORT_PHONE_INFO_SUCCESS = 6; //手机号是否支持
    private static final int GETINFO_SUCCESS = 3; //获取信息成功
    private static final int COUNT_DOWN = 1;
    private static final int REQUEST_FAILED = 2;

    private TextView ident_num;
    private TextView card_num;
    private EditText bank_num;
    private RelativeLayout rl_rz_next;
    private RelativeLayout re_veri_code;
    private ImageView main_head_back;
    private TextView main_head_title;
    private TextView remind_content;
    private EditText phone_num;
	private EditText yanzheng_num;
    private TextView bank_name;
    private TextView user_name;

    /**
     * Keeps the full ID number from the merchant reply for submission, while ident_num only shows
     * the masked form returned by MeTools.hideCardNo.
     */
    private String identityCard;
    /**
     * Set to true before a guarded thread starts and cleared by handler on any non-countdown
     * message. The getDataInfo, focus check, isVPhone and confirmInfo paths test it; sendAuthCode
     * does not.
     */
    private boolean isSending = false;
    /**
     * Seconds left in the SMS resend countdown. The handler counts it down from 60 to 0, then
     * resets it to 60 on the following tick.
     */
    private int mCount = 60;
    /**
     * Holds the bank code from the merchant reply. It is submitted under the bankName parameter as
     * a code, not as the displayed name.
     */
    private String bankCode;

    private UIMoneyBean bean;
    private String phoneno,returnKey,returnMsg;
    /**
     * Filled by checkInfo just before confirmInfo's thread reads it.
     */
    private String validno;
    private TextView cardno;
    private String ICFlag = "";

    /**
     * Forwarded to the result screen; it stays "0" unless the launching intent carries "1".
     */
    private String successType = "0";
    
    /**
     * Every message except a countdown tick first closes the dialog and clears isSending, so any
     * reply, including each failure, unblocks the next request guarded by isSending.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what != COUNT_DOWN) {
                MeTools.closeDialog();
                isSending = false;
            }
            switch (msg.what) {
                case REQUEST_FAILED: // 请求失败
                    Exception e = (Exception) msg.obj;
                    A.e("exception" +e.getMessage());
                    break;
                case COUNT_DOWN:
                    // Worked example: sendAuthCode posts the first tick after one second with
                    // mCount at 60. The label then reads 59 down to 0 over 60 ticks, and the 61st
                    // tick resets the count, restores the get label and re-enables the button,
                    // about 61 seconds after the tap.
                    if(mCount==0){
                        mCount = 60;
                        re_veri_code.setClickable(true);
                        cardno.setText(getString(R.string.t0_int_qp_get));
                    }else{
                        mCount--;
                        cardno.setText(mCount+getString(R.string.t0_int_qp_rsend));
                        // onDestroy sets handler to null, so this check ends the tick chain once
                        // the screen is gone.
                        if(handler != null){
                            handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
                        }
                    }
                    break;
                case GET_USER_INFO_SUCCESS:
                    MerchantInfoBean rzInfo = (MerchantInfoBean) msg.obj;
                    // A null bean from the parser shows a toast and leaves the form fields as they
                    // were.
                    if (rzInfo == null) {
                        MeTools.showToastLong(UIRzBigPosInfoActivity.this, "获取用户信息失败");
                    } else {
                        processMerchantData(rzInfo);
                        break;
                    }
                    break;
               
                case GET_SUPPORT_BANK_INFO_SUCCESS:
                    QueryIsSupportBean data = (QueryIsSupportBean) msg.obj;
                    // A null parse result for the card or phone check is dropped silently; the
                    // dialog was already closed above.
                    if (data == null) {
                    } else {
                        processIsSupportBank(data);
                    }
                    break;
                    
                case GET_SUPPORT_PHONE_INFO_SUCCESS:
                    QueryIsSupportBean data3 = (QueryIsSupportBean) msg.obj;
                    if (data3 == null) {
                    } else {
                        processPhoneSupport(data3);
                    }
                    break;
                case RZ_INFO_SUCCESS:
                    QueryIsSupportBean rzInfo2 = (QueryIsSupportBean) msg.obj;
                    // A null result is tested before any field of rzInfo2 is read.
                    if (rzInfo2 == null) {
                    }else {
                        A.e("=====rzInfo======"+rzInfo2.toString());
                        A.e("=====rzInfo===msg==="+rzInfo2.msg);
                        A.e("=====rzInfo==code===="+rzInfo2.code);
                        // Only code "00" counts as accepted. Any other code keeps the form open
                        // and shows the server message, so the user can correct the input and
                        // submit again.
                        if("00".equals(rzInfo2.code)){
                            Intent intent = new Intent();
                            intent.setClass(UIRzBigPosInfoActivity.this, UIRzBigPosResultIsProduct.class);
                            intent.putExtra("tip", rzInfo2.msg);
                            intent.putExtra("successType", successType);
                            intent.putExtra("isSubmitInfo", true);
                            startActivity(intent);
                            // Calling finish removes this form from the back stack, so Back from
                            // the result screen does not return to it.
                            finish();
                        }else{
                        	Tools.showNotify(UIRzBigPosInfoActivity.this, rzInfo2.msg);
                        }
                    }
                    break;
             
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_rz_big_pos_info);
        this.setupView();
        AppManager.getInstance().putAct(this);
        // The empty bank code makes getDataInfo send only customerNo. The reply arrives through
        // handler after onCreate returns, so successType below is already set before any reply is
        // handled.
        getDataInfo("");
        
        String custInfo = getIntent().getStringExtra("successType");
        if("1".equals(custInfo)){
        	successType = "1";
        }
    }

    // 控件初始化
    private void setupView() {
        // The shared layout shows only the BIG POS bank row here; the card type row and the other
        // bank row are hidden.
        this.findViewById(R.id.ll_card_type).setVisibility(View.GONE);
        this.findViewById(R.id.ll_big_pos_bank_code).setVisibility(View.VISIBLE);
        this.findViewById(R.id.ll_i_shua_bank_code).setVisibility(View.GONE);
        
        bank_name = (TextView) this.findViewById(R.id.bank_name);
        bank_num = (EditText) this.findViewById(R.id.bank_num);
        // Both listeners talk to the server. The watcher refetches merchant info for a plausible
        // card number, and the focus listener asks whether the card is supported once the field
        // loses focus.
        bank_num.addTextChangedListener(new BankTextWatcher());
        bank_num.setOnFocusChangeListener(new BankFocusChangeListener());
        
        user_name = (TextView) this.findViewById(R.id.user_name);
        ident_num = (TextView) this.findViewById(R.id.ident_num);

        cardno = (TextView) this.findViewById(R.id.re_veri_codeshow);
        remind_content = (TextView) this.findViewById(R.id.remind_content);
        rl_rz_next = (RelativeLayout) this.findViewById(R.id.rl_rz_next);
        re_veri_code = (RelativeLayout) this.findViewById(R.id.re_veri_code);
        main_head_back = (ImageView) this.findViewById(R.id.main_head_back);
        phone_num = (EditText) this.findViewById(R.id.phone_num);
        phone_num.setInputType(InputType.TYPE_CLASS_PHONE);
        phone_num.addTextChangedListener(new PhoneWatcherListener());
		yanzheng_num = (EditText) this.findViewById(R.id.yanzheng_num);
        yanzheng_num.setInputType(InputType.TYPE_CLASS_PHONE);
        main_head_title = (TextView) this.findViewById(R.id.main_head_title);
        main_head_title.setText("信用卡认证提额");
        main_head_back.setVisibility(View.VISIBLE);
        main_head_back.setOnClickListener(this);
        rl_rz_next.setOnClickListener(this);
        re_veri_code.setOnClickListener(this);

    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            finish();
            break;
		case R.id.re_veri_code:
            sendAuthCode();
            break;
        case R.id.rl_rz_next:
            confirmInfo();
            break;
           default:
            break;
        }
    }
    
    private boolean checkInfo(){
        // Checks run in form order and stop at the first failure, so only one toast is shown:
        // empty card, card format, empty phone, phone format, then empty SMS code.
        if(TextUtils.isEmpty(bank_num.getText().toString().trim())){
            MeTools.showToastLong(this, "信用卡号不能为空");
            return false;
        }
        if(!MeTools.checkCreditCard(bank_num.getText().toString().trim())){
            MeTools.showToastLong(this, "信用卡号不正确");
            return false;
        }
        
        if(TextUtils.isEmpty(phone_num.getText().toString().trim())){
            MeTools.showToastLong(this, "手机号不能为空");
            return false;
        }
        if(!MeTools.isMobileNo(phone_num.getText().toString().trim())){
            MeTools.showToastLong(this, getString(R.string.fu_new_phone_err_tips));
            return false;
        }
        
        
		// Unlike the card and phone, the code is taken without trimming. It is saved in validno so
		// that confirmInfo's thread can send it.
		validno = yanzheng_num.getText().toString();

        
        if(TextUtils.isEmpty(validno)){
            MeTools.showToastLong(this, "验证码不能为空");
            return false;
        }
        
        return true;
    }

    // 获取商户信息
    private void getDataInfo(final String bankCode) {
        MeTools.showDialog(this);
        // When another guarded request is in flight this fetch is skipped outright; it is not
        // queued for later.
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", AppContext.getCustomerNo());
                    // A non-empty bankCode adds cardNo to the request. onCreate passes an empty
                    // string, so its request carries only customerNo.
                    if (!TextUtils.isEmpty(bankCode)) {
                        params.put("cardNo", bankCode);
                    }
                    try {
                        // Any parse result, even null, goes to GET_USER_INFO_SUCCESS. An exception
                        // from the call or the parser goes to REQUEST_FAILED, whose branch only
                        // logs it.
                        String xml = Caller.doPost1(params, "", "Android", MeA.LEFU_CUSTOMERAPP + "/getCustomerInfo");
                        MerchantInfoBean entity = LefuTMsgParser.parseT0MerchantInfo(xml);
                        UIHelper.sendMsgToHandler(handler, GET_USER_INFO_SUCCESS, entity);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
                    }
                }
            }.start();
        }
    }
    
    protected void processMerchantData(MerchantInfoBean jsonObj){
        // Each field is applied only when it is non-empty. A later reply that lacks a field
        // therefore leaves the earlier display in place, and for bankCode and identityCard it also
        // keeps the stored copy.
        if (TextUtils.equals(jsonObj.code, "00")) {
            if (bank_name != null && !TextUtils.isEmpty(jsonObj.bankCode)) {
                bankCode = jsonObj.bankCode;
                String bankName = MeTools.getBankNameByCode(jsonObj.bankCode);
                bank_name.setText(bankName);
            }
            if (user_name != null && !TextUtils.isEmpty(jsonObj.customerName)) {
                user_name.setText(jsonObj.customerName);
            }
            if (ident_num != null && !TextUtils.isEmpty(jsonObj.identityCard)) {
                identityCard = jsonObj.identityCard;
                ident_num.setText(MeTools.hideCardNo(jsonObj.identityCard));
            }
        } else {
            MeTools.showToastLong(this, jsonObj.msg);
        }
    }
    
    /**
     * With code 00, resultCode 01 and resultCode 02 each show their own message and clear the card
     * number and bank name. Any other result code leaves the form unchanged.
     */
    protected void processIsSupportBank(QueryIsSupportBean jsonObj) {
        if (TextUtils.equals(jsonObj.code, "00")) {
            
            if(TextUtils.equals(jsonObj.resultCode, "01")){
                MeTools.showToastLong(this, getString(R.string.t0_credit_not_support));
		        if (bank_num != null){
                    // Clearing the field fires BankTextWatcher with empty text, which returns at
                    // once, so the clearing sends no request.
                    bank_num.setText("");
                }
                if(bank_name != null){
                    bank_name.setText("");
                }
            }else if(TextUtils.equals(jsonObj.resultCode, "02")){
                MeTools.showToastLong(this, getString(R.string.t0_credit_not_credit));
                if (bank_num != null){
                    bank_num.setText("");
                }
                if(bank_name != null){
                    bank_name.setText("");
                }
            }
            
        } else if(!TextUtils.equals(jsonObj.code, "00")){
            MeTools.showToastLong(this, jsonObj.msg);
        }
    }
    
    protected void processPhoneSupport(QueryIsSupportBean jsonObj) {
        // With code 00, any resultCode other than 00 rejects the phone and clears it. The phone
        // watcher then sees length 0 and does nothing.
        if (TextUtils.equals(jsonObj.code, "00")) {
            //手机号是否支持：00 支持
            if(!TextUtils.equals(jsonObj.resultCode, "00")){
                MeTools.showToastLong(this, "此手机号是虚拟手机号，请更换手机号");
                phone_num.setText("");
            }
        } else{
            MeTools.showToastLong(this, jsonObj.msg);
        }
    }
    
    private class BankFocusChangeListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean isfocuse) {
            // This runs only when the card field loses focus. Empty input is ignored quietly,
            // while a non-empty number that fails checkCreditCard shows a toast and sends nothing.
            if (!isfocuse) {
                if (bank_num != null && TextUtils.equals(bank_num.getText().toString().trim(), "")) {
                    return;
                }
                if(!MeTools.checkCreditCard(bank_num.getText().toString().trim())){
                    MeTools.showToastLong(UIRzBigPosInfoActivity.this, "请输入有效卡号");
                    return;
                }
                
                MeTools.showDialog(UIRzBigPosInfoActivity.this);
                if (!isSending) {
                    isSending = true;
                    new Thread() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            // The card number is read from the field when the thread runs, not at
                            // the moment focus was lost.
                            params.put("cardNo", bank_num.getText().toString().trim());

                            try {
                                String xml = Caller.doPost1(params, "", "Android", MeA.LEFU_CUSTOMERAPP + "validCreditAndBank");
                                QueryIsSupportBean entity = LefuTMsgParser.parseT0IsSupport(xml);
                                UIHelper.sendMsgToHandler(handler, GET_SUPPORT_BANK_INFO_SUCCESS, entity);
                            } catch (Exception e) {
                                UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
                            }
                        }
                    }.start();
                }
            }
        }
    }
    
    private class BankTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                return;
            }
            // Only 14 to 20 characters count as a card length, so every keystroke in that range
            // that also passes checkCreditCard starts a merchant fetch. For example, a 16-digit
            // entry may fetch at 14, 15 and 16 characters if each passes, unless isSending still
            // blocks it.
            if (s.length() < 14 || s.length() > 20) {
                return;
            }
            if(!MeTools.checkCreditCard(s.toString())){
                return;
            }
            
            getDataInfo(s.toString());
            
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
    
    private class PhoneWatcherListener implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only an 11-character entry is checked: first locally by isMobileNo, then against the
            // server by isVPhone. Shorter or longer text does nothing.
            if (s.length() == 11) {
                if (TextUtils.isEmpty(s)) {
                    MeTools.showToastLong(UIRzBigPosInfoActivity.this, "请输入手机号");
                    return;
                }
                if (!MeTools.isMobileNo(s.toString())) {
                    MeTools.showToastLong(UIRzBigPosInfoActivity.this, getString(R.string.fu_new_phone_err_tips));
                    return;
                }
                isVPhone(s.toString());
            } else {
                return;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            
        }
    }
    
    // 获取短信验证码
    private void sendAuthCode() {
        // This path is not guarded by isSending and shows no dialog, so it can run while another
        // request is in flight.
        phoneno = phone_num.getText().toString();
        
        
        if (TextUtils.isEmpty(phoneno)) {
            MeTools.showToastLong(UIRzBigPosInfoActivity.this, "请输入手机号");
            return;
        }
        if(!MeTools.isMobileNo(phoneno)) {
            MeTools.showToastLong(UIRzBigPosInfoActivity.this, getString(R.string.fu_new_phone_err_tips));
            return;
        }
        
        // The button is disabled and the countdown started before the request is sent. Both run
        // their full course whatever the server answers, and only the countdown re-enables the
        // button.
        re_veri_code.setClickable(false);
        handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
        
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customerNo", AppContext.getCustomerNo());
                params.put("phone", phoneno);
                try {
                    String xml = Caller.doPost1(params, "", "Android", MeA.LEFU_CUSTOMERAPP + "/sendValidNum");
                    // This reply is JSON read directly here rather than through LefuTMsgParser. A
                    // returnKey of TRUE or FALSE picks the toast, and any other value shows
                    // nothing. Only an exception reaches handler.
                    JSONObject rs = new JSONObject(xml);
                    String key = rs.optString("returnKey");
                    A.e("returnMsg=======>" + rs.optString("returnMsg"));
                    if (TextUtils.equals(key, "TRUE")) {
                        MeTools.showToastLong(UIRzBigPosInfoActivity.this, UIRzBigPosInfoActivity.this.getString(R.string.fu_veri_code_succ_tip));                    
                    } else if (TextUtils.equals(key, "FALSE")){
                        MeTools.showToastLong(UIRzBigPosInfoActivity.this,"获取验证码失败");
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
                }
            }
        }.start();
    }
    
    // 检测虚拟手机号
    private void isVPhone(final String phoneNo) {
        MeTools.showDialog(this);
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The phone is re-read from the field instead of taken from phoneNo, so the
                    // request sends whatever the field holds when the thread runs.
                    params.put("phone", phone_num.getText().toString().trim());

                    try {
                        String xml = Caller.doPost1(params, "", "Android", MeA.LEFU_CUSTOMERAPP + "/validVirtualOperator");
                        QueryIsSupportBean entity = LefuTMsgParser.parseT0IsSupport(xml);
                        UIHelper.sendMsgToHandler(handler, GET_SUPPORT_PHONE_INFO_SUCCESS, entity);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
                    }
                }
            }.start();
        }
    }
    // 提交信用卡认证申请
    private void confirmInfo() {
        if(checkInfo()){
            // checkInfo runs before the isSending test, so invalid input still shows its toast
            // while another request is in flight.
            if (!isSending) {
                isSending = true;
                MeTools.showDialog(this);
                
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            // identityCard and bankCode come from the last merchant reply that
                            // carried them; if none did, they are still null when sent.
                            params.put("code", validno);
                            params.put("customerName", user_name.getText().toString().trim());
                            params.put("identityCard", identityCard);
                            params.put("bankName", bankCode);
                            params.put("cardNo", bank_num.getText().toString().trim());
                            params.put("phone", phone_num.getText().toString().trim());
                            params.put("currentPosType", "BIG");
                            params.put("tag", "0");
                            
                            // The endpoint base comes from A.LEFU_CUSTOMERAPP, while the other
                            // requests in this class build theirs from MeA.LEFU_CUSTOMERAPP.
                            String xml = Caller.doPost1(params, "", "Android", A.LEFU_CUSTOMERAPP + "posCustvalidCreditCard");
                            QueryIsSupportBean cardInfoBean = LefuTMsgParser.parseT0IsSupport(xml);
                            
                            UIHelper.sendMsgToHandler(handler, RZ_INFO_SUCCESS, cardInfoBean);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
                        }
                    }
                }.start();
            }
        }
    }
    
    protected void processInfoSucc(QueryIsSupportBean bean) {
        // On code 00 this registers the activity with AppManager and passes the BIG type and
        // resultCode to MeTools.T0SkipProcess. Any other code shows the server message.
        if (TextUtils.equals(bean.code, "00")) {
            AppManager.getInstance().putAct(this);
            MeTools.T0SkipProcess(this, "BIG", bean.resultCode);
        } else {
            MeTools.showToastLong(this, bean.msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Closes a dialog that may still be open from a request that never replied.
        MeTools.closeDialog();
        handler.removeCallbacksAndMessages(RZ_INFO_SUCCESS);
        // After this, a countdown tick already queued can still run once, but the null check in
        // the COUNT_DOWN branch stops it from scheduling another.
        handler = null;
        super.onDestroy();
    }

}
