/*
 * Collects card-holder verification input and hands it back to the calling activity as a result.
 * The "dataContainer" extra picks the mode. pageNo 2 shows only a verification-code field, plus a
 * phone hint when a number is known. Any other value shows CVV2, valid date, ID card and phone
 * fields, prefilled from the container's map. returnBack writes the active mode's fields into the
 * incoming intent and finishes with a code: 256 to submit, 1024 to request a new code, or 1280 to
 * cancel.
 */
package com.rennemex.kdbib.mobile.ui.common;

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
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.VerifyIdCard;
import com.rennemex.kdbib.mobile.utils.vo.DataContainer;

import java.util.HashMap;

public class TransCardHolderVerify extends BasicActivity implements View.OnClickListener {
    /**
     * The mode decides which of these are visible, and returnBack sends only that mode's values
     * back.
     */
    private EditText cvv2ET, validDateET, IDCardET, phoneNoET, checkCodeET;
    private LinearLayout verifyCodeLayout;
    private TextView phoneTip;
    private DataContainer container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_holder_verify_layout);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.cv_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.next_btn_121).setOnClickListener(this);
        findViewById(R.id.re_check_code_btn_21).setOnClickListener(this);

        cvv2ET = (EditText) findViewById(R.id.cvv2_et_0);
        validDateET = (EditText) findViewById(R.id.card_valid_date_et_21);
        IDCardET = (EditText) findViewById(R.id.card_holder_id_et_01);
        phoneNoET = (EditText) findViewById(R.id.phone_no_et_03);
        checkCodeET = (EditText) findViewById(R.id.check_code_et_6);
        verifyCodeLayout = (LinearLayout) findViewById(R.id.verify_code_layout);
        phoneTip = (TextView) findViewById(R.id.phone_tip);
        // Everything is hidden first, and each mode then shows only its own fields. checkCodeET is
        // shown and hidden through verifyCodeLayout.
        cvv2ET.setVisibility(View.GONE);
        validDateET.setVisibility(View.GONE);
        IDCardET.setVisibility(View.GONE);
        phoneNoET.setVisibility(View.GONE);
        verifyCodeLayout.setVisibility(View.GONE);

        // The extra is required. checkData and returnBack read container.pageNo again later.
        container = (DataContainer) getIntent().getSerializableExtra("dataContainer");
        HashMap<String, String> map = container.getMap();
        if (container.pageNo == 2) {
            String phoneNo = map.get("phoneNo");
            if (!TextUtils.isEmpty(phoneNo)) {
                phoneTip.setVisibility(View.VISIBLE);
                phoneTip.setText(getString(R.string.cv_phone_no_t2, phoneNo));
            } else {
                phoneTip.setVisibility(View.GONE);
            }
            verifyCodeLayout.setVisibility(View.VISIBLE);
            // The code field always starts empty, so an earlier code is never sent again.
            checkCodeET.setText("");
        } else {
            cvv2ET.setVisibility(View.VISIBLE);
            validDateET.setVisibility(View.VISIBLE);
            IDCardET.setVisibility(View.VISIBLE);
            phoneNoET.setVisibility(View.VISIBLE);
            String item = map.get("cvv2");
            // A null or empty map value gives a blank field, so a missing key never shows as text.
            if (!TextUtils.isEmpty(item)) {
                cvv2ET.setText(item);
            } else {
                cvv2ET.setText("");
            }
            item = map.get("validDate");
            if (!TextUtils.isEmpty(item)) {
                validDateET.setText(item);
            } else {
                validDateET.setText("");
            }
            item = map.get("IDCardNo");
            if (!TextUtils.isEmpty(item)) {
                IDCardET.setText(item);
            } else {
                IDCardET.setText("");
            }
            item = map.get("phoneNo");
            if (!TextUtils.isEmpty(item)) {
                phoneNoET.setText(item);
            } else {
                phoneNoET.setText("");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelNotice();
                break;
            case R.id.next_btn_121:
                // Submits only after checkData passes, with the result code 256.
                if (checkData()) {
                    returnBack(256, cvv2ET.getText().toString(), validDateET.getText().toString(), IDCardET.getText()
                            .toString(), phoneNoET.getText().toString(), checkCodeET.getText().toString());
                }
                break;
            case R.id.re_check_code_btn_21:
                reSendCheckCode();
                break;
        }
    }

    private boolean checkData() {
        // Code mode needs only a non-empty code; the other fields are not checked.
        if (container.pageNo == 2) {
            if (TextUtils.isEmpty(checkCodeET.getText().toString())) {
                Tools.showToast(this, getString(R.string.cv_input_t5, getString(R.string.cv_check_code_t)));
                return false;
            }
        } else {
            // Every check runs instead of stopping at the first failure, so several toasts can
            // appear. A failed format check clears notEmpty as well as an empty field does.
            boolean notEmpty = true;
            if (TextUtils.isEmpty(cvv2ET.getText().toString())) {
                Tools.showToast(this, getString(R.string.cv_input_t5, getString(R.string.cv_cvv2_t)));
                notEmpty = false;
            }
            if (TextUtils.isEmpty(validDateET.getText().toString())) {
                Tools.showToast(this, getString(R.string.cv_input_t5, getString(R.string.cv_card_valid_t)));
                notEmpty = false;
            }
            String idCard = IDCardET.getText().toString();
            if (TextUtils.isEmpty(idCard)) {
                Tools.showToast(this, getString(R.string.cv_input_t5, getString(R.string.cv_id_card_t)));
                notEmpty = false;
            }
            // Also runs on an empty ID, so that case can add a rule toast after the empty-field
            // one.
            if (!VerifyIdCard.verify(idCard)) {
                Tools.showToast(this, getString(R.string.regist_id_card_rules));
                notEmpty = false;
            }
            String phoneNo = phoneNoET.getText().toString();
            if (TextUtils.isEmpty(phoneNo)) {
                Tools.showToast(this, getString(R.string.cv_input_t5, getString(R.string.cv_phone_no_t)));
                notEmpty = false;
            }
            // The number is also tested by Tools.isMobileNo even when empty.
            if (!Tools.isMobileNo(phoneNo)) {
                Tools.showToast(this, getString(R.string.wrong_number));
                notEmpty = false;
            }
            return notEmpty;
        }
        return true;
    }

    private void reSendCheckCode() {
        // Sends code 1024 with null values. In pageNo 2 mode that puts a null checkCode, and
        // otherwise four null card fields.
        returnBack(1024, null, null, null, null, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelNotice();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Asks before leaving. The negative button ends the screen with code 1280; the positive one
     * only closes the dialog and keeps the form.
     */
    private void cancelNotice() {
        AlertDialog builder = new AlertDialog.Builder(this)
                .setTitle(R.string.cv_input_t2)
                .setNegativeButton(R.string.cv_input_t3, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        returnBack(1280, null, null, null, null, null);
                    }
                })
                .setPositiveButton(R.string.cv_input_t4, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                    }
                }).create();
        builder.show();
    }

    private void returnBack(int page, String cvv2, String validDate, String idCard, String phoneNo, String checkCode) {
        // Reuses the intent that started this screen, so its existing extras, including
        // dataContainer, go back with the result.
        Intent data = getIntent();
        if (container.pageNo == 2) {//判断原页面是那一页
            data.putExtra("checkCode", checkCode);
        } else {
            data.putExtra("cvv2", cvv2);
            data.putExtra("validDate", validDate);
            data.putExtra("IDCardNo", idCard);
            data.putExtra("phoneNo", phoneNo);
        }
        // The page argument is used as the result code, which tells the caller which action ended
        // the screen.
        setResult(page, data);
        finish();
    }

}
