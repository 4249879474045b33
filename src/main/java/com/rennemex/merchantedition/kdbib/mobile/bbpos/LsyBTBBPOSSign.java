/*
 * Captures a cardholder's on-screen signature for a card payment, compresses it, and posts it with
 * the payment's field 55 data to a sign endpoint. The launch extras pick one of three flows
 * through signFlag: a fresh sale (2), signing an order picked from the order list (1), or
 * re-sending data stored earlier (0), which starts uploading straight from onCreate without any
 * drawing. In flows 1 and 2 the confirm button runs takeScreenShot on a worker thread. It turns
 * the canvas into a JBIG file, loads its bytes into signPic and calls buildData, which hex-encodes
 * and stores the picture under a key built from the reference number and then hands the JSON from
 * creatSendata to sendDataSER. Worker threads report back only through handler messages, which
 * either open the success screen after deleting the stored data, or show a dialog that leads to
 * the cashier screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.ui.UILeShouYin;
import com.rennemex.merchantedition.kdbib.mobile.ui.UILsySuccess;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.PicTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.widget.AlwaysMarqueeTextView;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;
import com.bramelin.mobile.jni.JbigTools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @apiNote bbpos
 */
public class LsyBTBBPOSSign extends Activity implements View.OnClickListener {
    /**
     * field55ForSign starts as the intent's field 55 value; in flows 0 and 1 creatSendata replaces
     * it with oldfield55.
     */
    private String cardType, retrievalReferenceNumber, field55ForSign = "";
    private String resultCode, resultMsg;
    private int signFlag = 2;//签购类型，0、1：来自订单列表(toSignOrderInfo)，0 为补签；2：默认
    private ElecSign elecSign = null;
    private String fileDir, srcmapPath, jbgPath, monochromeMapPath;
    /**
     * signData is the hex text of the picture and stays empty until buildData fills it. oldfield55
     * is whatever was stored under "sign_f55_" plus the reference number when setupViews ran.
     */
    private String signData = "", oldfield55 = "";
    /**
     * Filled only by takeScreenShot, so it stays null in flow 0, which reads the picture as hex
     * text from storage instead.
     */
    private byte[] signPic;
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    /**
     * Set only when signFlag is 0 or 1, and every use of it sits behind that same check.
     */
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

    private String mac = null;

    /**
     * Created on the main thread, so the worker threads in this activity post results here and all
     * dialog and navigation work runs on the main thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == SIGN_SUCCESS) {
                AppContext.updateOrders = true;
                // Passing true also clears the stored f55 and picture entries for this reference
                // number, so a later re-sign finds nothing left to send.
                deleteTempFile(true);
                Intent inte = new Intent(LsyBTBBPOSSign.this, UILsySuccess.class);
                inte.putExtra("url", AppContext.lsy_url);
                startActivity(inte);
                finish();
            } else if (msg.what == SIGN_FAILED) {
                // A non-empty String payload, such as the server's resultMsg or the too-long tip,
                // is shown as is. A bare SIGN_FAILED message carries no payload and falls back to
                // the generic text with an empty suffix.
                String tips = (msg.obj instanceof String && !TextUtils.isEmpty((String) msg.obj))
                        ? (String) msg.obj : getString(R.string.sign_failed, "");
                showResultDialog(tips);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        setupViews();
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.amount)).setText(AppContext.lsyAmountForShow);
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

        // The files sit in the app's private files directory under fixed names, so each attempt
        // overwrites the files from the one before.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        Intent signIntent = getIntent();
        retrievalReferenceNumber = signIntent.getStringExtra("retrievalReferenceNumber");
        MeA.i("retrievalReferenceNumber--正常--" + retrievalReferenceNumber);


        field55ForSign = signIntent.getStringExtra("field55ForSign");
        MeA.i("field55ForSign--BUON--***");

        cardType = signIntent.getStringExtra("card_type");
        signFlag = signIntent.getIntExtra("signFlag", 2);
        MeA.i("signFlag---buon--" + signFlag);

        // In the order-list flows the selected order replaces the reference number and overwrites
        // the shared AppContext amount, card number, batch and trace values, so creatSendata reads
        // this order's data.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (queryOrdersDealerBan.OrderList) signIntent.getSerializableExtra("toSignOrderInfo");
            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.lsyAmountForShow = toSignOrderInfo.amount;
            AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);

            retrievalReferenceNumber = toSignOrderInfo.orderNo;
            MeA.i("retrievalReferenceNumber--补签--" + retrievalReferenceNumber);
            AppContext.batchNo = toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }
        // Read after the possible replacement above, so the key uses the order's number rather
        // than the intent's.
        oldfield55 = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
        MeA.i("AppContext.commonSaveData---***");

        // Re-sign needs no drawing and sets no watermark: the upload starts at once on a
        // background thread behind a progress dialog.
        if (signFlag == 0) {//补签
            MeA.i("SIGNFLG----" + signFlag);
            MeTools.showDialogUnCancelable(LsyBTBBPOSSign.this);
            new Thread() {
                @Override
                public void run() {
                    buildData();
                }
            }.start();

        } else {

            if (signFlag == 0 || signFlag == 1) {
                // Characters 5 to 9 of orderTime, with dashes removed, are put in front of
                // orderNo. string2Bcd packs two digits per byte, and bytes 0 to 3 are XORed with
                // bytes 4 to 7. For "1234567890123456" this gives 12^90, 34^12, 56^34, 78^56,
                // which is hex 82 26 62 2E. The source must reach 8 BCD bytes, otherwise the
                // second arraycopy throws.
                String uniqueSrc = toSignOrderInfo.orderTime.substring(5, 10).replace("-", "") + toSignOrderInfo.orderNo;
                byte[] uniqueSrcArray = ISO8583Utile.string2Bcd(uniqueSrc);
                byte[] forHeadXor = new byte[4]; // 全0
                byte[] forTailXor = new byte[4];
                System.arraycopy(uniqueSrcArray, 0, forHeadXor, 0, 4);
                System.arraycopy(uniqueSrcArray, 4, forTailXor, 0, 4);
                String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(forHeadXor, forTailXor, 4));
                elecSign.setWaterMarkText(uniqueCode);
                MeA.i("uniqueCode---" + uniqueCode);

            } else {
                // A fresh sale derives the watermark the same way, from the "uniqueSrc" extra
                // instead of the order.
                String uniqueSrc = getIntent().getStringExtra("uniqueSrc");
                MeA.i("uniqueSrc-------=" + uniqueSrc);
                byte[] uniqueSrcArray = ISO8583Utile.string2Bcd(uniqueSrc);
                byte[] forHeadXor = new byte[4]; // 全0
                byte[] forTailXor = new byte[4];
                System.arraycopy(uniqueSrcArray, 0, forHeadXor, 0, 4);
                System.arraycopy(uniqueSrcArray, 4, forTailXor, 0, 4);
                String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(forHeadXor, forTailXor, 4));
                elecSign.setWaterMarkText(uniqueCode);
                MeA.i("uniqueCode---" + uniqueCode);

            }
            // Saved ahead of signing so that a later re-sign of this reference number can send the
            // same TLV. An empty value is not written.
            if (!TextUtils.isEmpty(field55ForSign)) {
                AppContext.commonSaveData(LsyBTBBPOSSign.this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
            }
        }


    }

    /**
     * Runs on a worker thread, either the one started in setupViews or the one that called
     * takeScreenShot.
     */
    private void buildData() {
        if (signFlag == 2) {
            // For card type "Y" the field 55 value is saved again, this time even when it is
            // empty.
            if ("Y".equals(cardType)) {
                MeA.i("retrievalReferenceNumber--buildData--" + retrievalReferenceNumber + "----field55ForSign---***");
                MeA.i("save sign-f55 data to local, key:" + ("sign_f55_" + retrievalReferenceNumber));
                MeA.i("ZHENGCHANG=--field55ForSign---***");
                AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
            }

            MeA.i("save sign-pic data to local, key:" + ("sign_pic_" + retrievalReferenceNumber));
            signData = ISO8583Utile.bytesToHexString(signPic);
            MeA.i("debug- sign size:" + signData.length());
            // 3000 hex characters equals 1500 JBIG bytes. A larger picture is rejected before it
            // is stored or sent.
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                return;
            }
            AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
            MeA.i("save sign-pic data to local, value:" + signData);
        } else if (signFlag == 1) {
            signData = ISO8583Utile.bytesToHexString(signPic);
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                return;
            }
            AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
            MeA.i("save sign-pic data to local, key:" + ("sign_pic_" + retrievalReferenceNumber));
            MeA.i("save sign-pic data to local, value:" + signData);
        } else if (signFlag == 0) {
            // Flow 0 takes the picture hex from storage, and creatSendata takes the TLV from
            // oldfield55.
            MeA.i("read sign-f55 data from local, key:" + ("sign_f55_" + retrievalReferenceNumber));
            MeA.i("read sign-f55 data from local, value:***");
            MeA.i("read sign-pic data from local, key:" + ("sign_pic_" + retrievalReferenceNumber));
            signData = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
        }
        // Still on the current worker thread; sendDataSER starts a further thread for the network
        // call.
        sendDataSER(creatSendata());
    }

    /**
     * Pipeline: canvas bitmap, black-and-white, then a BMP at srcmapPath, then a monochrome BMP,
     * then JBIG via the native tool, and finally bytes in signPic. Any step that fails posts
     * SIGN_FAILED, which closes the progress dialog and shows the result dialog.
     */
    public void takeScreenShot() throws Exception {
        Bitmap bitmap1 = elecSign.getViewBitmap(true);
        Bitmap bitmap = PicTools.convertToBlackWhite(bitmap1);
        byte[][] mapByte = Compressor.img2Byte(bitmap);
        // Recycled once img2Byte has turned its pixels into a byte matrix, because only that
        // matrix is used after this point.
        bitmap.recycle();
        Compressor.writeBytesToBmp(mapByte, srcmapPath);
        // Decoding the written file back confirms that writeBytesToBmp produced a readable BMP
        // before the conversion goes on.
        Bitmap btp = BitmapFactory.decodeFile(srcmapPath);
        if (btp == null) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
            return;
        }

        BitmapConvertor bitmapconvertor = new BitmapConvertor();
        if (bitmapconvertor.convertBitmap(btp, monochromeMapPath)) {
            // Any return value other than zero from the native conversion is treated as failure.
            int r = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
            if (r != 0) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
                return;
            }
            signPic = MeTools.readFileSdcard(jbgPath);
            // This call only checks that the JSON can be built. buildData then builds it again
            // once signData has been set.
            if (!TextUtils.isEmpty(creatSendata())) {
                buildData();
            }
        } else {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
        }

    }

    /**
     * Collects the amount, reference number, terminal and store codes, card number, TLV and
     * picture hex into one JSON string. It returns null when any put throws, and the exception is
     * only logged.
     */
    private String creatSendata() {
        String jso = null;
        try {
            JSONObject data = new JSONObject();
            data.put("amount", AppContext.amount);
            data.put("externalId", retrievalReferenceNumber);
            data.put("posCati", AppContext.getLsyTerminalCode());
            data.put("shopNo", AppContext.getLsyStoreCode());
            data.put("pan", AppContext.debitCardNoField2);
            // In flows 0 and 1 the TLV always comes from the stored value rather than from the
            // intent.
            if (2 != signFlag) {
                field55ForSign = oldfield55;
                MeA.i("creatSendata---***");
            }
            if (TextUtils.isEmpty(field55ForSign))
                field55ForSign = "";
            data.put("TLV", field55ForSign);
            data.put("picData", signData);
            jso = data.toString();
            MeA.i("jso--data--=***");
        } catch (Exception e) {
            MeA.i("creatSendata--BBPOS--SIGN-ERR--" + e);
        }

        return jso;
    }

    /**
     * Removes only the JBIG file. The two BMP files keep their fixed names and are overwritten on
     * the next attempt.
     */
    private void deleteTempFile(boolean flag) {
        File f = new File(jbgPath);
        if (f.exists()) {
            f.delete();
        }

        if (flag) {
            MeA.i("del sign-f55 data from local, key:" + ("sign_f55_" + retrievalReferenceNumber));
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
            MeA.i("del sign-pic data from local, key:" + ("sign_pic_" + retrievalReferenceNumber));
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    /**
     * Reached only through the handler, so it runs on the main thread. It closes the progress
     * dialog and re-enables the canvas. The dialog cannot be cancelled, and both of its buttons
     * lead to the cashier screen UILeShouYin.
     */
    private void showResultDialog(String msg) {
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View textEntryView = factory.inflate(R.layout.me_dialog_content, null);
        TextView contenttv = (TextView) textEntryView.findViewById(R.id.dialog_content_tv);
        contenttv.setText(msg);
        AlertDialog infoDialog = new AlertDialog.Builder(this)
                .setCustomTitle(textEntryView).setCancelable(false)
                .setPositiveButton(R.string.consume_next,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                Intent inte = new Intent(LsyBTBBPOSSign.this, UILeShouYin.class);
                                inte.putExtra("url", AppContext.lsy_url);
                                startActivity(inte);
                                finish();
                            }
                        })
                .setNegativeButton(R.string.refresh_order_list,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                Intent inte = new Intent(LsyBTBBPOSSign.this, UILeShouYin.class);
                                inte.putExtra("url", AppContext.lsy_url);
                                startActivity(inte);
                                finish();
                            }
                        }).create();
        infoDialog.show();
    }

    /**
     * Shown when back is pressed during a fresh sale. Confirming leaves for UILeShouYin, while the
     * other button only dismisses the dialog so the customer can keep signing.
     */
    private void showCancelDialog() {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View textEntryView = factory.inflate(R.layout.me_dialog_content, null);
        TextView contenttv = (TextView) textEntryView.findViewById(R.id.dialog_content_tv);
        contenttv.setText(R.string.reversale_tips);
        AlertDialog infoDialog = new AlertDialog.Builder(this)
                .setCustomTitle(textEntryView)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Intent inte = new Intent(LsyBTBBPOSSign.this, UILeShouYin.class);
                                inte.putExtra("url", AppContext.lsy_url);
                                startActivity(inte);
                                finish();
                            }
                        })
                .setNegativeButton(R.string.resume_sign,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
        infoDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The volume keys are consumed and ignored.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Order-list flows leave at once without asking for confirmation.
                if (signFlag == 0 || signFlag == 1) {
                    Intent inte = new Intent(this, UILeShouYin.class);
                    inte.putExtra("url", AppContext.lsy_url);
                    startActivity(inte);
                    finish();
                } else {
                    showCancelDialog();
                }
                return true;
            default:
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The checks run in order, and each failure shows its own toast: something must be drawn, the
     * stroke must pass the watermark check, and the network must be up. Only then is the upload
     * started.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(LsyBTBBPOSSign.this, getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(LsyBTBBPOSSign.this, getString(R.string.resign_tips));
        } else if (MeTools.isNetAvail(LsyBTBBPOSSign.this)) {
            MeTools.showDialogUnCancelable(LsyBTBBPOSSign.this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        takeScreenShot();
                    } catch (Exception e) {
                        // This runs on the worker thread, so the failure goes through the handler,
                        // which closes the progress dialog.
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, ":N19"));
                    }
                }
            }.start();
        } else {
            MeTools.toastNoNetWork(LsyBTBBPOSSign.this);
        }
    }

    /**
     * Sends the JSON under "da" with command "B02", together with the login key. Only resultCode
     * "00" counts as success. Missing keys or a reply that is not JSON throw and end in the
     * generic failure message.
     */
    private void sendDataSER(final String data) {
        new Thread() {
            public void run() {
                Map<String, String> map = new HashMap<String, String>();

                try {
                    map.put("cc", "B02");
                    map.put("da", data);
                    String result = Caller.convertStreamToString(Caller.doPost2(map, AppContext.getLoginKey(), "Android", MeA.LEFU_MES_NEW + "bbp/sign"));
                    MeA.e(result);
                    JSONObject resutObj = new JSONObject(result);
                    // Written on the worker thread and read only inside this same run.
                    resultCode = resutObj.getString("resultCode");
                    resultMsg = resutObj.getString("resultMsg");
                    if ("00".equals(resultCode)) {
                        UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                    } else {
                        // 签名失败
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, resultMsg);
                    }

                } catch (Exception e) {
                    // 签名失败
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
                }

            }
        }.start();

    }

    @Override
    public void onClick(View v) {
        // The clear button wipes the canvas, so the customer can sign again before confirming.
        switch (v.getId()) {
            case R.id.clear:
                elecSign.clearCanvas();
                break;
            case R.id.sign_sure:
                btnClick();
                break;

            default:
                break;
        }
    }
}
