/*
 * Collects card-holder verification data for a transaction and hands it back to the launching
 * activity through setResult, in one of two modes chosen by DataContainer.pageNo from the
 * "dataContainer" extra. With pageNo 2 only the verification-code entry is shown, with an optional
 * hint naming the phone number; any other value shows the CVV2, validity date, ID-card and phone
 * fields, prefilled from the container's map. Every exit goes through returnBack, which adds the
 * extras of the current mode and finishes with a result code: 256 after valid input, 1024 to
 * request a new code, 1280 after the user confirms cancelling.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.VerifyIdCard;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.DataContainer;

import java.util.HashMap;

/** * 交易持卡人验证页 */
public class TransCardHolderVerify extends Activity implements View.OnClickListener {
    private EditText cvv2ET;//cvv2
    private EditText validDateET;//有效期
    private EditText IDCardET;//身份证
    private EditText phoneNoET;//手机号
    private EditText checkCodeET;//验证码
	private LinearLayout verifyCodeLayout;
	private TextView phoneTip;
	
	/**
	 * Read once in initViews; pageNo decides the visible fields, the checks in checkData and the
	 * extras that returnBack sets.
	 */
	private DataContainer container;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_card_holder_verify_layout);
        initViews();
    }

    private void initViews() {
        //标题
        TextView mTitle = (TextView) findViewById(R.id.main_head_title);
        mTitle.setText(R.string.cv_title);
        //返回键
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        //下一步按钮
        findViewById(R.id.next_btn_121).setOnClickListener(this);
        //获取验证码按钮
        findViewById(R.id.re_check_code_btn_21).setOnClickListener(this);
        //CVV2
        this.cvv2ET = (EditText) findViewById(R.id.cvv2_et_0);
        //有效期
        this.validDateET = (EditText) findViewById(R.id.card_valid_date_et_21);
        //持卡人身份证号
        this.IDCardET = (EditText) findViewById(R.id.card_holder_id_et_01);
        //持卡人手机号
        this.phoneNoET = (EditText) findViewById(R.id.phone_no_et_03);
        //验证码
        this.checkCodeET = (EditText) findViewById(R.id.check_code_et_6);
        //验证码显示布局
        this.verifyCodeLayout = (LinearLayout) findViewById(R.id.verify_code_layout);
        //短信验证提示文字
        phoneTip = (TextView) findViewById(R.id.phone_tip);
        
        //都先默认隐藏
        cvv2ET.setVisibility(View.GONE);
        // All entry fields start hidden; the branch below shows only those the mode needs.
        validDateET.setVisibility(View.GONE);
        IDCardET.setVisibility(View.GONE);
        phoneNoET.setVisibility(View.GONE);
        verifyCodeLayout.setVisibility(View.GONE);
        
        // The extra is a precondition: container is dereferenced at once with no null check.
        container = (DataContainer)getIntent().getSerializableExtra("dataContainer");
        
        HashMap<String,String> paramsMap = container.getMap();
        
        if(container.pageNo == 2){//真实验证码
        	String phone = paramsMap.get("phoneNo");
        	if(!TextUtils.isEmpty(phone)){
				this.phoneTip.setVisibility(View.VISIBLE);
				// The hint is formatted with the phone number from the map; with no number the
				// hint is hidden, but the code layout is still shown.
				this.phoneTip.setText(getString(R.string.cv_phone_no_t2, phone));
        	}else{
				this.phoneTip.setVisibility(View.GONE);
			}
			this.verifyCodeLayout.setVisibility(View.VISIBLE);
			this.checkCodeET.setText("");
        }else{
        	//显示
        	cvv2ET.setVisibility(View.VISIBLE);
            validDateET.setVisibility(View.VISIBLE);
            IDCardET.setVisibility(View.VISIBLE);
            phoneNoET.setVisibility(View.VISIBLE);
            //获取上次传递过来的值
            String cvv2 = paramsMap.get("cvv2");
            // Each field is filled from the map when its value is non-empty and cleared otherwise,
            // so a missing entry ends up as empty text.
            if(!TextUtils.isEmpty(cvv2)){
                this.cvv2ET.setText(cvv2);
            }else{
            	this.cvv2ET.setText("");
            }
            String validDate = paramsMap.get("validDate");
            if(!TextUtils.isEmpty(validDate)){
                this.validDateET.setText(validDate);
            }else{
            	this.validDateET.setText("");
            }
            String idCard = paramsMap.get("IDCardNo");
            if(!TextUtils.isEmpty(idCard)){
                this.IDCardET.setText(idCard);
            }else{
            	this.IDCardET.setText("");
            }
            String phoneNO = paramsMap.get("phoneNo");
            if(!TextUtils.isEmpty(phoneNO)){
                this.phoneNoET.setText(phoneNO);
            }else{
            	this.phoneNoET.setText("");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back://标题栏返回按钮
                cancelNotice();
                break;
            case R.id.next_btn_121://下一步按钮
                if(checkData()){
                    // The text of all five fields is passed along; returnBack keeps only those
                    // that belong to the current mode.
                    returnBack(256,this.cvv2ET.getText().toString(),
                            this.validDateET.getText().toString(), this.IDCardET.getText().toString(),
                            this.phoneNoET.getText().toString(),this.checkCodeET.getText().toString());
                }
                break;
            case R.id.re_check_code_btn_21:
                reSendCheckCode();
                break;
            default:
                break;
        }
    }

    /**
     * 校验数据正确性
     */
    private boolean checkData(){
        // In code mode only an empty code fails. In field mode each empty field shows its own
        // toast, so one tap can raise several, and result turns true only when isMobileNo accepts
        // the phone and all four flags hold. Example: all fields filled, ID accepted by
        // VerifyIdCard, phone rejected by isMobileNo gives the wrong_number toast and false.
        boolean result = false;
        if(container.pageNo == 2){//真实验证码
        	if(TextUtils.isEmpty(checkCodeET.getText().toString())){
        		MeTools.showToast(this, getString(R.string.cv_input_t5,getString(R.string.cv_check_code_t)));
        		return result;
        	}
        	result = true;
        }else{
	        boolean isCVV2 = true;// cvv2是否有效
	        boolean isValidDate = true;// 有效期是否有效
	        boolean isIDCard = true;// 身份证是否有效
	        boolean isPhone = true;// 手机号是否有效
	        isCVV2 = !TextUtils.isEmpty(this.cvv2ET.getText().toString());
	        if(!isCVV2)MeTools.showToast(this, getString(R.string.cv_input_t5, getString(R.string.cv_cvv2_t)));
	        isValidDate = !TextUtils.isEmpty(validDateET.getText().toString());
	        if(!isValidDate)MeTools.showToast(this, getString(R.string.cv_input_t5, getString(R.string.cv_card_valid_t)));
	        String idStr = this.IDCardET.getText().toString();
	        isIDCard = !TextUtils.isEmpty(idStr);
	        if(!isIDCard)MeTools.showToast(this, getString(R.string.cv_input_t5, getString(R.string.cv_id_card_t)));
	        // The ID text is passed to VerifyIdCard even when it is empty, after the empty-field
	        // toast.
	        if(!VerifyIdCard.verify(idStr)){
	            MeTools.showToast(this, getString(R.string.regist_id_card_rules));
	            isIDCard = false;
	        }
	        String phoneStr = this.phoneNoET.getText().toString();
	        isPhone = !TextUtils.isEmpty(phoneStr);
	        if(!isPhone) MeTools.showToast(this, getString(R.string.cv_input_t5, getString(R.string.cv_phone_no_t)));
	        if(!MeTools.isMobileNo(phoneStr)){
	            MeTools.showToast(this, getString(R.string.wrong_number));
	        }else{
	        	result = isCVV2 && isValidDate && isIDCard && isPhone;
	        }
        }
        return result;
    }

    /**
     * 重新发送验证码
     */
    private void reSendCheckCode(){
        // Returns 1024 with null values; returnBack writes these nulls as checkCode in code mode
        // or as the four field extras otherwise.
        returnBack(1024,null,null,null,null,null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed; Back opens the same cancel confirmation as the header button
        // instead of leaving at once.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelNotice();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void cancelNotice(){
        // Only the negative button ends the screen, with 1280; the positive button just dismisses
        // the dialog and keeps the entered data on the page.
        new AlertDialog.Builder(this).setTitle(R.string.cv_input_t2).setNegativeButton(R.string.cv_input_t3, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                returnBack(1280,null,null,null,null,null);
            }
        }).setPositiveButton(R.string.cv_input_t4, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void returnBack(int result,String cvv2,String validDate,String IDCardNo,String phoneNo,String checkCode){
        // The result reuses the launching intent, so the caller also gets back its original
        // extras, dataContainer included, alongside the values set here.
        Intent data = getIntent();
        if(container.pageNo == 2){
        	data.putExtra("checkCode", checkCode);
        }else{
	        data.putExtra("cvv2",cvv2);
	        data.putExtra("validDate",validDate);
	        data.putExtra("IDCardNo", IDCardNo);
	        data.putExtra("phoneNo", phoneNo);
        }
        setResult(result,data);
        finish();
    }
}
