/*
 * Collects a credit card number, typed or filled in by the bank-card scanner, checks it locally
 * and asks the server whether the card is supported. onClick either starts the scanner, behind a
 * runtime permission request from API 23 on, or validates and submits the number. onActivityResult
 * fills the field from a scan, or closes the screen after a new card is saved. mCardInfoObserver
 * then branches on the "from" extra. mCardNo is set at submission and read by the observer, so the
 * number passed on is the one that was checked.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jf.smartvision_in.BankCardInfo;
import com.jf.smartvision_in.ScanInfo;
import com.jf.smartvision_in.Utils;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardInfo;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

/**
 * 信用卡卡号: the credit card number, typed or read by the bank-card scan, is looked up on the
 * server. "from" tells who opened it: "add" (my credit cards) goes on to fill in the new card's
 * details, "main" and "repay" go on to the repayment form.
 */
public class UICreditScan extends BaseActivity {

    private EditText mEtCardNo;
    /**
     * Read once in initViews; any value other than "add", null included, takes the repayment path.
     */
    private String mFrom;
    /**
     * Holds the latest submitted number with its spaces removed; the observer reads this field,
     * not the current field text.
     */
    private String mCardNo;

    @Override
    public int layoutResId() {
        return R.layout.activity_credit_scan;
    }

    @Override
    public void initViews() {
        setTitle(getString(R.string.card_no_title));
        Tools.figureCount(this, "load_credit_scan");
        mFrom = getIntent().getStringExtra("from");
        findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
        mEtCardNo = (EditText) findViewById(R.id.et_credit_scan_card_no);
        findViewById(R.id.iv_credit_scan).setOnClickListener(this);
        findViewById(R.id.bt_credit_scan_next).setOnClickListener(this);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_credit_scan:
                if (Build.VERSION.SDK_INT >= 23) {
                    // Camera and storage are requested together under request code 1. The scan
                    // starts from onPermissionGranted; a refusal only shows a notice.
                    MPermissionUtils.requestPermissionsResult(this, 1, new String[]{
                                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                            new MPermissionUtils.OnPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    ScanInfo.scaningBankCard(UICreditScan.this);
                                }

                                @Override
                                public void onPermissionDenied() {
                                    Tools.showNotify(UICreditScan.this, "未授权");
                                }
                            });
                } else {
                    // Below API 23 permissions are granted at install time, so the scanner opens
                    // directly.
                    ScanInfo.scaningBankCard(this);
                }
                break;
            case R.id.bt_credit_scan_next:
                // Spaces are removed before any check, so "4000 1234 5678" becomes "400012345678".
                mCardNo = Tools.s(mEtCardNo).replace(" ", "");
                // The checks run in order: empty, then Tools.checkCreditCard, then network. Only
                // when all three pass is the dialog shown and the lookup sent.
                if (TextUtils.isEmpty(mCardNo)) {
                    Tools.showNotify(this, getString(R.string.error_bankcard_hint));
                } else if (!Tools.checkCreditCard(mCardNo)) {
                    Tools.showNotify(this, getString(R.string.regist_bank_card_rules));
                } else if (!Tools.isNetAvail(this)) {
                    Tools.showNotify(this, getString(R.string.no_net));
                } else {
                    Tools.showDialog(this);
                    MobileExtraserverModel.getInstance().checkCreditCardInfo(mCardNo, mCardInfoObserver);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding the result is what lets MPermissionUtils call the listener passed in onClick.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or a cancelled card edit leaves the screen unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // A scan only fills the field; the user still taps next, so a scanned number goes through
        // the same checks as a typed one.
        if (requestCode == Utils.GET_BANKCARD_INFO) {
            BankCardInfo info = (BankCardInfo) data.getSerializableExtra("bankCardInfo");
            if (info != null) {
                mEtCardNo.setText(info.getCardNo());
            }
        } else if (requestCode == 1) {
            // the new card is saved: back to the card list, which reloads it
            finish();
        }
    }

    private SimpleObserver<CreditCardInfo> mCardInfoObserver = new SimpleObserver<CreditCardInfo>() {
        @Override
        public void onParse(CreditCardInfo info) {
            Tools.closeDialog();
            // A missing or non-"0000" code or a null object is a failure. The server message is
            // shown, or the not-supported text when that message is empty.
            if (TextUtils.isEmpty(info.code) || !"0000".equals(info.code.trim()) || info.object == null) {
                Tools.showNotify(UICreditScan.this, TextUtils.isEmpty(info.msg)
                        ? getString(R.string.t0_credit_not_support) : info.msg);
                return;
            }
            CreditCardInfo.CardInfoBean card = info.object;
            // Only an explicit "N" rejects the card; any other value, null included, continues.
            if ("N".equals(card.isSupportCredit)) {
                Tools.showNotify(UICreditScan.this, getString(R.string.t0_credit_not_support));
                return;
            }
            if ("add".equals(mFrom)) {
                // CardInfoBean is an inner class of CreditCardListInfo, so an outer instance is
                // created just to build it.
                CreditCardListInfo.CardInfoBean item = new CreditCardListInfo().new CardInfoBean();
                item.bankCardNo = mCardNo;
                item.bankCode = card.bankCode;
                item.bankName = card.bankName;
                item.hasIdentityCard = card.hasIdentityCard;
                Intent intent = new Intent(UICreditScan.this, UIModifyCreditCard.class);
                intent.putExtra("bankItem", item);
                // Started for result with code 1, and this screen stays open, so onActivityResult
                // can close it once the card is saved.
                startActivityForResult(intent, 1);
            } else {
                // the card repaid, as the swipe screens and the trade (field 48) read it
                AppContext.creditCardNoField48 = mCardNo;
                // The masked form is for display; the full number stays in creditCardNoField48.
                AppContext.creditCardNoForShow = Tools.hideCardNo(mCardNo);
                Intent intent = new Intent(UICreditScan.this, UIInputCreditInfo.class);
                intent.putExtra("cardNo", mCardNo);
                // The whole lookup result goes along with the number, and finishing removes this
                // screen from the back stack.
                intent.putExtra("cardInfo", card);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // Errors reported to onError show a generic network message rather than any server
            // text.
            Tools.showNotify(UICreditScan.this, getString(R.string.network_request_error));
        }
    };
}
