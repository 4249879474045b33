/*
 * Collects a credit-card repayment amount, plus a six-digit ID number in the big-bank case, then
 * hands the payment to the swipe-and-PIN screen that matches the current card reader. onClick
 * checks the amount and whether the reader is initialised and linked. It then either calls
 * startSwipe directly or opens a Bluetooth search screen with request code 200, whose OK result
 * reaches onActivityResult and calls startSwipe. startSwipe writes the display and transaction
 * amounts into shared AppContext fields before any reader screen opens. The N38 reader takes its
 * own path: reqSwipe shows a dialog, and on a background thread configDevice writes reader
 * settings once, then communicateWithPOS starts the swipe.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.BtSearchDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.BtSearchIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.BtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.BtSearchMF;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.BtSearchNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.BtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 信用卡还款
 *
 */
public class CCPBInputAmount extends Activity implements View.OnClickListener {

    /**
     * Holds the amount input; onClick and startSwipe read its text directly, so the validation in
     * onClick must pass before startSwipe parses it.
     */
    private EditText inputAmount;
    /**
     * Last amount string the watcher accepted; invalid edits roll back to it, and onClick resets
     * it to empty before starting a payment.
     */
    private String amount = "";
    private TextView idnoInputTips;
    private EditText idnoInputEt;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.me_ccpb_amount_layout);
        setupViews();
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_xykhk_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        ((TextView) findViewById(R.id.amount_cardno)).setText(AppContext.creditCardNoField48);
        AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
        ((TextView) findViewById(R.id.bank_name)).setText(AppContext.bankName);
        inputAmount = (EditText) findViewById(R.id.ccpb_input_edit);
        // The watcher rejects edits that break the amount pattern, so the field holds digits with
        // at most two decimals or is empty.
        inputAmount.addTextChangedListener(new AmountTextWatcher(inputAmount));
        findViewById(R.id.amount_next).setOnClickListener(this);

        idnoInputTips = (TextView) findViewById(R.id.idno_input_tip_06);
        idnoInputEt = (EditText) findViewById(R.id.idno_input_et);
    }

    @Override
    protected void onResume() {
        // Clearing the amount on every resume means returning from a Bluetooth search or any other
        // screen starts with an empty field; both ID helpers also clear the ID text.
        inputAmount.setText("");
        // The big-bank flag is read afresh on each resume, so the ID input follows its current
        // value.
        if (AppContext.isBigBankCCPB) {
            showIdNoInput();
        } else {
            closeIdNoInput();
        }

        super.onResume();
    }

    private void closeIdNoInput() {
        idnoInputTips.setVisibility(View.GONE);
        idnoInputEt.setText(null);
        idnoInputEt.setVisibility(View.GONE);
    }

    private void showIdNoInput() {
        idnoInputTips.setVisibility(View.VISIBLE);
        idnoInputEt.setText(null);
        idnoInputEt.setVisibility(View.VISIBLE);
    }


    /**
     * Checks the ID text and stores it in AppContext only on success; otherwise it shows a toast
     * and returns false, which stops onClick.
     */
    private boolean checkIdNoInput() {
        String idNo = idnoInputEt.getText().toString().trim();
        if (TextUtils.isEmpty(idNo)) {
            MeTools.showToast(this, getString(R.string.req_inputf_idno_hint));
            return false;
        }

        // find() looks for six consecutive digits anywhere in the trimmed text, so "123456" passes
        // and so does "ab123456", while "12345" fails.
        Pattern pattern = Pattern.compile("\\d{6}");
        Matcher matcher = pattern.matcher(idNo);
        if (!matcher.find()) {
            MeTools.showToast(this, getString(R.string.req_inputf_idno_wrong));
            return false;
        }

        AppContext.idNoForCCPB = idNo;
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.amount_next:
                // Empty input shakes the field instead of showing a message.
                if (TextUtils.isEmpty(inputAmount.getText().toString())) {
                    Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                    inputAmount.startAnimation(shake);
                    break;
                }

                // Because of the watcher, the text starts with a digit and has at most one dot, so
                // parseDouble accepts it; "12." parses as 12.0.
                double chargeAmount = Double.parseDouble(inputAmount.getText().toString());
                // Catches "0", "0.", "0.0" and "0.00", all of which parse to zero.
                if (0 == chargeAmount) {
                    Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                    inputAmount.startAnimation(shake);
                    break;
                }

                // Rejects a leading zero in the integer part, such as "05" or "007", while still
                // allowing "0.5".
                if (inputAmount.getText().toString().startsWith("0")
                        && !inputAmount.getText().toString().startsWith("0.")) {
                    Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                    inputAmount.startAnimation(shake);
                    break;
                }

                // Amounts above 25000 are refused with a toast; exactly 25000 goes through.
                if (chargeAmount > 25000) {
                    MeTools.showToast(this, getString(R.string.ccpb_edit_text_hint));
                } else {
                    amount = "";
                    // Nothing below runs unless the reader has been initialised; otherwise a
                    // device-not-initialised toast is shown.
                    if (AppContext.isInitSuccess()) {
                        if (AppContext.isBigBankCCPB) {
                            // In the big-bank case an invalid ID stops the flow here, after the
                            // amount checks have passed.
                            if (!checkIdNoInput()) {
                                return;
                            }
                        }

                        // N38 relies on the posExist flag instead of a Bluetooth link check, and
                        // on failure it shows a toast instead of opening a search screen.
                        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                            if (AppContext.posExist) {
                                startSwipe();
                            } else {
                                MeTools.showToast(this, getString(R.string.connect_device_tips));
                            }
                        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
                                || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                            // M35 and LD18 share one search screen, and a link to either model is
                            // enough to go on.
                            if (MeTools.checkBtLink(MeDevizeType.M35) || MeTools.checkBtLink(MeDevizeType.LD18)) {
                                startSwipe();
                            } else {
                                // Request code 200 is both put in the extra and passed to
                                // startActivityForResult; onActivityResult reacts only to 200 with
                                // RESULT_OK and then calls startSwipe.
                                Intent intent = new Intent(this, BtSearchLandi.class);
                                intent.putExtra("REQUEST_CODE", 200);
                                startActivityForResult(intent, 200);
                            }
                        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                            if (MeTools.checkBtLink(MeDevizeType.C821)) {
                                startSwipe();
                            } else {
                                Intent intent = new Intent(this, BtSearchDralero.class);
                                intent.putExtra("REQUEST_CODE", 200);
                                startActivityForResult(intent, 200);
                            }
                        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                                startSwipe();
                            } else {
                                Intent intent = new Intent(this, BtSearchNewLand.class);
                                intent.putExtra("REQUEST_CODE", 200);
                                startActivityForResult(intent, 200);
                            }
                        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                            if (MeTools.checkBtLink(MeDevizeType.TY)) {
                                startSwipe();
                            } else {
                                Intent intent = new Intent(this, BtSearchTy.class);
                                intent.putExtra("REQUEST_CODE", 200);
                                startActivityForResult(intent, 200);
                            }
                        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
                            if (MeTools.checkBtLink(MeDevizeType.MF)) {
                                startSwipe();
                            } else {
                                Intent intent = new Intent(this, BtSearchMF.class);
                                intent.putExtra("REQUEST_CODE", 200);
                                startActivityForResult(intent, 200);
                            }
                        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                            if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                                startSwipe();
                            } else {
                                Intent intent = new Intent(this, QPBtSearchQpos.class);
                                intent.putExtra("REQUEST_CODE", 200);
                                startActivityForResult(intent, 200);
                            }
                        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                            if (MeTools.checkBtLink(MeDevizeType.IC)) {
                                startSwipe();
                            } else {
                                Intent intent = new Intent(this, BtSearchIC.class);
                                intent.putExtra("REQUEST_CODE", 200);
                                startActivityForResult(intent, 200);
                            }
                        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                            if (MeTools.checkBtLink(MeDevizeType.DL)) {
                                startSwipe();
                            } else {
                                Intent intent = new Intent(this, BtSearchDL.class);
                                intent.putExtra("REQUEST_CODE", 200);
                                startActivityForResult(intent, 200);
                            }
                        }
                    } else {
                        MeTools.toastDeviceNotInit(this);
                    }

                }
                break;
            case R.id.main_head_back:
                // The device reset runs on the shared pool, so the screen finishes at once without
                // waiting for it.
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        cancelOperate();
                    }
                });
                finish();
                break;
        }
    }

    /**
     * Must run only after onClick's checks, since it parses the field with Float.parseFloat and
     * writes shared AppContext fields that the reader screens read.
     */
    public void startSwipe() {
        String amountStr = inputAmount.getText().toString();
        // Both display amounts are formatted to two decimals, so "12.5" becomes "12.50".
        AppContext.ccpbAmountForShow = String.format("%.2f", Float.parseFloat(amountStr));
        AppContext.amountForShow = String.format("%.2f", Float.parseFloat(amountStr));
        AppContext.amount = MeTools.formatAmount(amountStr);
        if (AppContext.isBigBankCCPB) {
            // The big-bank case adds 3 to the amount shown and sent. Input "100" gives
            // ccpbAmountForShow "100.00" but amountForShow "103.00", and AppContext.amount is then
            // formatted from "103.00", not from the raw input.
            AppContext.amountForShow = String.format("%.2f", Float.parseFloat(amountStr) + 3);
            AppContext.amount = MeTools.formatAmount(new String(AppContext.amountForShow));

            MeA.i("ccpb big bank amount:" + AppContext.amount);
        }
        // N38 configures and starts the swipe from this screen; each other listed reader type gets
        // its own swipe-and-PIN activity, and this screen finishes.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            reqSwipe();
        } else {
            Intent intent = null;
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
                    || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                intent = new Intent(this, LDSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                intent = new Intent(this, STSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                intent = new Intent(this, NLSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                intent = new Intent(this, TYSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
                intent = new Intent(this, MFSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                intent = new Intent(this, QPSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                intent = new Intent(this, ICSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                intent = new Intent(this, DLSwipAndPIN.class);
            }
            // businessType 51 matches the value the N38 path passes, so every reader screen gets
            // the same business type for this flow.
            intent.putExtra("businessType", 51);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Shows the progress dialog on the calling thread and does the reader work on a new thread.
     * The dialog is closed later by the swipe callback, a timeout, onPause or cancelOperate.
     */
    public void reqSwipe() {
        MeTools.showDialog(this);

        new Thread() {
            public void run() {
                configDevice();
            }
        }.start();
    }

    /**
     * Reader setup happens once: after writeConfigs succeeds the flag is set through AppContext,
     * so later calls go straight to communicateWithPOS.
     */
    private void configDevice() {
        MeA.i("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());

        if (!AppContext.isDeviceIsConfiged()) {
            // A timeout reported here closes the dialog and shows a standby toast;
            // setOperationTimeout does nothing.
            AppContext.deviceDao.setOperationTimeoutListener(240, new EventListener.OperationTimeOutListener() {

                @Override
                public void setOperationTimeout(boolean arg0) {
                }

                @Override
                public void isTimeout(boolean arg0) {
                    if (arg0) {
                        posStandBy();
                    }
                }
            });
            AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE, new EventListener.PosWriteConfigs() {
                @Override
                public void writeConfigs(int i) {
                    // The flag is set before the swipe starts, so a later attempt skips setup even
                    // if this swipe fails.
                    AppContext.setDeviceIsConfiged(CCPBInputAmount.this, true);
                    communicateWithPOS();
                }

                @Override
                public void isTimeout(boolean arg0) {
                    if (arg0) {
                        posStandBy();
                    }
                }
            });
        } else {
            communicateWithPOS();
        }
    }

    private void communicateWithPOS() {
        // The amount sent to the reader is amountForShow, which startSwipe has already set,
        // including the added 3 in the big-bank case.
        AppContext.deviceDao.reqSwipeCardListener(
                "123456",
                AppContext.amountForShow,
                "123",
                2,
                3,
                new EventListener.SwiperCardListener() {
                    public void swipeCard(int swipeStatus) {
                        // Status 0 opens the N38 swipe-and-PIN screen with businessType 51 and
                        // closes this one. Statuses -2, -3 and -4 close the dialog and show a toast. Any other
                        // status is ignored.
                        switch (swipeStatus) {
                            case 0:
                                MeTools.closeDialog();
                                Intent n38 = new Intent(CCPBInputAmount.this, N38SwipAndPIN.class);
                                n38.putExtra("businessType", 51);
                                startActivity(n38);
                                finish();
                                break;
                            case -2:
                                MeTools.closeDialog();
                                MeTools.showToast(CCPBInputAmount.this, getString(R.string.device_not_active));
                                break;
                            case -3:
                                MeTools.closeDialog();
                                MeTools.showToast(CCPBInputAmount.this, getString(R.string.error_amount_too_large));
                                break;
                            case -4:
                                MeTools.closeDialog();
                                MeTools.showToast(CCPBInputAmount.this, getString(R.string.keys_error));
                                break;
                            default:
                                break;
                        }
                    }

                    // A reader timeout during the swipe ends the same way as one during setup.
                    @Override
                    public void isTimeout(boolean arg0) {
                        if (arg0) {
                            posStandBy();
                        }
                    }
                }
        );
    }

    /**
     * Shared timeout handler: closes any progress dialog and tells the user the reader went to
     * standby.
     */
    private void posStandBy() {
        MeTools.closeDialog();
        MeTools.showToast(this, getString(R.string.pos_standby));
    }

    /**
     * Closes the dialog and resets the current reader type. The header back button calls it on the
     * pool; the hardware back key calls it on the calling thread.
     */
    private void cancelOperate() {
        MeTools.closeDialog();
        MeTools.resetDevice(AppContext.getMeCurrDevizeType());
        MeA.i("CCPBScreen device reset:");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed, so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Hardware back resets the reader before finishing, like the header back button, but
            // without using the pool.
            cancelOperate();
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        // Closes the dialog whenever the screen leaves the foreground, including when startSwipe
        // or the swipe callback opens the next screen.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed search leaves the user on this screen with no further action.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 200:
                    startSwipe();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Enforces the amount format while the user types by rolling each invalid change back to the
     * last accepted text.
     */
    private class AmountTextWatcher implements TextWatcher {
        private EditText editText;
        /**
         * Accepts one or more digits, optionally followed by a lone dot or a dot with one or two
         * digits: "12", "12." and "12.34" match; "12.345", ".5" and "1.2.3" do not.
         */
        private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
        private Pattern pat = Pattern.compile(regEx);

        public AmountTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Clearing the field leaves amount untouched, so the next valid text replaces it.
            if (TextUtils.isEmpty(s)) {
                return;
            }
            Matcher mat = pat.matcher(s.toString());
            boolean rs = mat.find();
            // A match records the text as the new fallback.
            if (rs) {
                amount = s.toString();
            } else {
                if ("0.00".equals(s.toString())) {
                    editText.setText("0.0");
                    editText.setSelection(3);
                } else {
                    // Rolling back calls setText, which runs this method again; the restored text
                    // matched before or is empty, so that pass changes nothing. Typing "12.345"
                    // after "12.34" restores "12.34" and moves the cursor to its end.
                    editText.setText(amount);
                    editText.setSelection(amount.length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
