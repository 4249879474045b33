/*
 * Runs a contactless card payment screen. Once card data arrives through msgResult, it parses EMV
 * tag 57 (Track 2 Equivalent Data) from GlobelData into AppContext card fields, asks for a PIN in
 * a dialog, builds and 3DES-encrypts a PIN block, then hands off to NfcTrading. Steps report their
 * outcome by posting a message to the handler, and the handler picks the next step, so the chain
 * is initeCarInfo, enterPIN, creatPinBlok, then encryptionPinblok. Card and PIN data move between
 * steps through static AppContext fields such as debitCardNoField2, track2Data, panSerial and
 * pinBlock. The NFC session follows the activity lifecycle through HandshakeDeck: it is bound in
 * onResume, given new intents in onNewIntent, and paused in onPause and onDestroy.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.nfc.GlobelData;
import com.rennemex.merchantedition.kdbib.mobile.nfc.HandshakeDeck;
import com.rennemex.merchantedition.kdbib.mobile.nfc.NfcTrading;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UINfcPay extends Activity implements View.OnClickListener{


    /**
     * Message codes matched in the handler's switch, so each must differ from the other codes
     * posted to this handler.
     */
    private static final int INIT_INFO_SUCC = 576;
    private static final int INIT_INFO_FAIL = 577;
    private int currentBusinessType;

    private static final int CREATE_PINBLOK_SUCCESS = 234;
    private static final int DEV_INTERACT_CANCLE = 235;
    private static final int CREATE_PINBLOK_FAIL = 236;

    private static final int CREATE_PINBLOK = 237;

    private static final int ENCRYPTIONPINBLOK_SUCCESS = 238;
    private static final int ENCRYPTIONPINBLOK_FAIL = 239;
    /**
     * At most one PIN dialog is kept here. enterPIN dismisses a showing one before replacing it,
     * and the dialog's own buttons dismiss it through this field.
     */
    private Dialog pwdEnterDialog;

    private static final String TAG = "nfcData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_nfc_pay);
        // Defaults to 21 when the launching intent has no businessType extra.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);
        ((TextView) findViewById(R.id.main_head_title)).setText("挥卡支付");
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }

    /**
     * Shows a non-cancelable PIN dialog with AppContext.amountForShow and the masked card number,
     * so back and outside touches do nothing and only OK or cancel close it. It is called from the
     * handler on INIT_INFO_SUCC, after initeCarInfo has set debitCardNoField2.
     */
    protected void enterPIN(){
        LayoutInflater localLayoutInflater = (LayoutInflater) this.getSystemService("layout_inflater");
        View payView = localLayoutInflater.inflate(R.layout.me_input_pwd_layout, null);
        TextView amountTv = (TextView) payView.findViewById(R.id.amount_title32);
        amountTv.setText("消费金额");
        TextView amountValueTxt = (TextView) payView.findViewById(R.id.amount_value32);
        amountValueTxt.setText(AppContext.amountForShow);

        TextView bankCardNumTxt = (TextView) payView.findViewById(R.id.card_number132);
        TextView bankCardTitleTxt = (TextView) payView.findViewById(R.id.card_title132);
        bankCardTitleTxt.setText("刷卡卡号");
        bankCardNumTxt.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
        final EditText pwd = (EditText) payView.findViewById(R.id.input_pwd_32);
        String typeTitle = this.getString(R.string.consume);

        TextView pwdKeyTxt = (TextView) payView.findViewById(R.id.main_head_title);
        pwdKeyTxt.setText(typeTitle);
        ImageView backBtn = (ImageView) payView.findViewById(R.id.main_head_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setImageResource(R.drawable.app_icon_small);

        TextView cancelTxt = (TextView) payView.findViewById(R.id.main_head_right_text);
        cancelTxt.setVisibility(View.VISIBLE);
        cancelTxt.setText(this.getString(R.string.btn_cancel));
        // Both click listeners read pwdEnterDialog only when clicked, and the field is assigned
        // below before show, so it is set by then.
        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
                pwdEnterDialog.dismiss();
            }
        });

        final Button okBtn = (Button) payView.findViewById(R.id.pwd_ok_btn_14);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The PIN text is passed unchecked; the CREATE_PINBLOK case decides what an empty
                // or wrong-length entry means.
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
                pwdEnterDialog.dismiss();
            }
        });
        // Replacing a still-showing dialog keeps repeated INIT_INFO_SUCC messages from stacking
        // two dialogs.
        if (pwdEnterDialog != null && pwdEnterDialog.isShowing()) {
            pwdEnterDialog.dismiss();
        }
        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(payView);
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                this.finish();
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Failures here are only printed, and the activity stays open either way.
            HandshakeDeck.bindActivity(this);
            HandshakeDeck.showService();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onPause() {
        System.out.println("nfcDataUINfcPay --> onPause");
        super.onPause();
        // Paired with the binding in onResume; onDestroy makes the same call.
        HandshakeDeck.pauseOrStopService();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("nfcDataUINfcPay --> onNewIntent");
        super.onNewIntent(intent);
        // Intents delivered to this running activity are passed to HandshakeDeck to process.
        HandshakeDeck.handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HandshakeDeck.pauseOrStopService();
    }

    /**
     * Entry 0 of the array is stored as AppContext.field55, then card fields are parsed from
     * GlobelData.
     */
    public void msgResult(SparseArray<String> sparseArray, int i) {
        System.out.println("nfcDataUINfcPay --> msgResult");
        AppContext.field55 = sparseArray.get(0);
        initeCarInfo();
    }

    /**
     * Fills the track-2, expiry, card number and sequence fields from the tag 57 value in
     * GlobelData.mTlvaLue, then posts INIT_INFO_SUCC to open the PIN dialog. If tag 57 is absent
     * nothing is posted and the screen keeps waiting. Any exception posts INIT_INFO_FAIL, which
     * shows a toast.
     */
    private void initeCarInfo() {
        System.out.println("nfcDataUINfcPay --> initeCarInfo");
        try {
            if (GlobelData.mTlvaLue.get("57") != null) {
                AppContext.track2Data = GlobelData.mTlvaLue.get("57");
                if (!TextUtils.isEmpty(AppContext.track2Data)) {
                    // A trailing F is the nibble padding of an odd-length track. Dropping it and
                    // turning the first D or d into = gives the usual track-2 text, e.g. digits D
                    // digits F becomes digits = digits.
                    if (AppContext.track2Data.endsWith("F") || AppContext.track2Data.endsWith("f")) {
                        AppContext.track2Data = AppContext.track2Data.substring(0, AppContext.track2Data.length() - 1);
                    }
                    AppContext.track2Data = AppContext.track2Data.replaceFirst("[Dd]", "=");
                }
            }
            if (GlobelData.mTlvaLue.get("57") != null) {

                // 卡号：16位或19位数字开头
                Pattern pat = Pattern.compile("^(\\d{16}|\\d{19})");
                Matcher matcher = pat.matcher(GlobelData.mTlvaLue.get("57"));
                MeA.i("trak2 read");
                // The body runs at most once, because the pattern is anchored with ^ and the body
                // ends in break. On the 16-character branch, validity becomes the four characters
                // right after the first separator.
                while (matcher.find()) {
                    if (matcher.group(0).length() != 16) {
                        MeA.i("-----------card number length " + matcher.group(0).length());
                    } else {
                        MeA.i("AppContext.debitCardNoField2 length 16");

                        String track2data = GlobelData.mTlvaLue.get("57");
                        String[] split = null;
                        if (track2data.contains("d")) {
                            split = track2data.split("d");
                        } else if (track2data.contains("D")) {
                            split = track2data.split("D");
                        }
                        if (split != null && split.length > 0) {
                            AppContext.validity = split[1].substring(0, 4);
                            MeA.i("AppContext.validity read");
                            MeA.i("AppContext.panSerial==" + AppContext.panSerial);
                        }
                    }
                    break;
                }

                // The card number is everything before the first separator in the raw tag value,
                // splitting on D if it appears and on d otherwise. A value with no separator
                // becomes the card number whole.
                String track2data = GlobelData.mTlvaLue.get("57");
                String[] split = null;
                if (track2data.contains("D")) {
                    split = track2data.split("D");
                } else {
                    split = track2data.split("d");
                }
                AppContext.debitCardNoField2 = split[0];

                // The sequence number falls back to 01 when GlobelData.str5F34 is empty.
                AppContext.panSerial = GlobelData.str5F34;
                if (TextUtils.isEmpty(AppContext.panSerial)) {
                    AppContext.panSerial = "01";
                }
                AppContext.track2Data = AppContext.track2Data.replaceFirst("D", "=");
                MeA.i("pan[0] read");
                MeA.i("card data ==" + AppContext.panSerial + "--" + AppContext.amount);
                UIHelper.sendMsgToHandler(handler, INIT_INFO_SUCC);
            }
        } catch (Exception e) {
            MeA.e("inint ininfo---errr" + e);
            UIHelper.sendMsgToHandler(handler, INIT_INFO_FAIL);
        }
    }

    /**
     * Builds the clear PIN block by XORing two 8-byte hex blocks in ISO 9564 format 0. Example:
     * card 1234567890123456 gives 0000456789012345, PIN 123456 gives 06123456FFFFFFFF, and their
     * XOR is 0612713176FEDCBA, stored in AppContext.pinBlock. Success posts
     * CREATE_PINBLOK_SUCCESS, and the handler then encrypts the block.
     */
    protected void creatPinBlok(String newPin) {
        // 依据卡号和密码生成pinblock
        String newcardno1 = "0000";
        String newpwd1 = "";
        // 卡号去掉最后一位校验位后取后12位，左侧补4个0
        try {
            String carnoTemp = AppContext.debitCardNoField2;
            // A card number shorter than 13 characters, or a null one, throws on these substrings.
            // The catch below reports it as CREATE_PINBLOK_FAIL with N03.
            newcardno1 = carnoTemp.substring(
                    0, carnoTemp.length() - 1);

            newcardno1 = newcardno1.substring(newcardno1.length() - 12,
                    newcardno1.length());
            MeA.i("------newcardno1");
            newcardno1 = "0000" + newcardno1;
            if (!TextUtils.isEmpty(newPin)) {
                if (newPin.length() == 6) {
                    newpwd1 = "06" + newPin + "FFFFFFFF";
                } else {
                    newpwd1 = "12" + newPin + "FF";
                }
            }
            // newcardno1 always holds at least 0000 here, so this only tests that a PIN was given;
            // with no PIN the N02 failure is posted.
            if (!TextUtils.isEmpty(newpwd1) && !TextUtils.isEmpty(newcardno1)) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(ISO8583Utile
                        .getXorbyte(ISO8583Utile
                                        .hexStringToByte(newcardno1),
                                ISO8583Utile
                                        .hexStringToByte(newpwd1)));
                MeA.i("creatPinBlok====ok");
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_SUCCESS);
            } else {
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_FAIL, "卡数据有误N02");
            }
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_FAIL, "卡数据有误N03");
            MeA.e("creatPinBlok====" + e);
        }

    }

    // 用3DES加密pinblock
    protected String encryptionPinblok(String pin, String pk) {
        // Encrypts the clear block with ISO8583Utile.compute3DES and the key from
        // AppContext.getnfcPK, and overwrites AppContext.pinBlock with the hex result. An empty
        // block or key posts ENCRYPTIONPINBLOK_FAIL with N03, and an exception posts it with N04.
        // The outcome travels only by message; the returned string is always empty and the handler
        // ignores it.
        if (!TextUtils.isEmpty(pin) && !TextUtils.isEmpty(pk)) {
            try {

                String pin1 = (ISO8583Utile.bytesToHexString(ISO8583Utile
                        .compute3DES(pk, pin)));
                AppContext.pinBlock = pin1;
                MeA.i("encryptionPinblok====ok");

                UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_SUCCESS);
            } catch (Exception e) {

                MeA.e("encryptionPinblok--errr===" + e);
                UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_FAIL, "卡数据不全，请重新贴卡N04");

            }
        } else {
            UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_FAIL, "卡数据不全，请重新贴卡N03");
        }
        return "";
    }


    /**
     * Created while the activity is constructed on the main thread, so every step below, and each
     * dialog and activity change, runs on the UI thread. Failure cases only show a toast and leave
     * the activity open.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_INFO_SUCC:
                    enterPIN();
                    break;
                case INIT_INFO_FAIL:
                    MeTools.showToast(UINfcPay.this, "读卡出错，请尝试重新贴卡或尝试其他卡片");
                    break;

                case CREATE_PINBLOK_SUCCESS:


                    //调用3des算法加密pinblock
                    MeA.i("nfc---pinblock created");
                    // encryptionPinblok posts the next message itself, success or failure.
                    encryptionPinblok(AppContext.pinBlock, AppContext.getnfcPK());

                    break;


                case CREATE_PINBLOK_FAIL:
                    MeTools.showToast(UINfcPay.this, "卡数据不全，请重新贴卡N11");

                    break;
                case ENCRYPTIONPINBLOK_SUCCESS:
                    // The encrypted block is now in AppContext.pinBlock; NfcTrading takes over and
                    // this screen closes.
                    Intent intent = new Intent(UINfcPay.this, NfcTrading.class);
                    startActivity(intent);
                    finish();
                    break;

                case ENCRYPTIONPINBLOK_FAIL:
                    // msg.obj carries the error text from encryptionPinblok; without it the
                    // generic N10 toast is shown.
                    if (msg.obj != null) {
                        String pwd = (String) msg.obj;
                        if (!TextUtils.isEmpty(pwd)) {
                            MeTools.showToast(UINfcPay.this, pwd);

                        } else {
                            MeTools.showToast(UINfcPay.this, "卡数据不全，请重新贴卡N10");
                        }
                    } else {
                        MeTools.showToast(UINfcPay.this, "卡数据不全，请重新贴卡N10");
                    }
                    break;

                case DEV_INTERACT_CANCLE:
                    UINfcPay.this.finish();
                    break;
                // An empty entry goes on without a PIN and clears pinBlock. Only exactly six
                // characters reach creatPinBlok; any other length just shows a format toast.
                case CREATE_PINBLOK:
                    String pwd = (String) msg.obj;
                    MeA.i("nfc------pwd entered");
                    if (TextUtils.isEmpty(pwd)) {
                        AppContext.pinBlock = "";
                        Intent ii = new Intent(UINfcPay.this, NfcTrading.class);
                        startActivity(ii);
                        finish();
                    } else {
                        if (pwd.length() == 6) {
                            creatPinBlok(pwd);
                        } else {
                            MeTools.showToast(UINfcPay.this, "密码格式错误");
                        }
                    }

                    break;
            }
        }
    };
}
