/*
 * Collects a customer's handwritten signature for a card payment, turns it into a compressed
 * image, and sends it with the transaction details as a signature message to the server. signFlag
 * picks one of three modes: a fresh signature after a purchase, a signature for an existing order,
 * or a resend of data stored earlier, which skips the canvas and starts sending at once. Drawing
 * and the confirm button run on the UI thread, while image conversion, message encoding and the
 * network call run on a worker thread and report back through handler messages. Picture hex and IC
 * field 55 are saved under keys built from the retrieval reference number, so a later resend can
 * read them back.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.dialog.SignDialog;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestSignPicBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseSignPicBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessSJCzSignPicImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessSignPicImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzInfoActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.PicTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.AlwaysMarqueeTextView;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;
import com.bramelin.mobile.jni.JbigTools;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Acts as the InteractWithPos passed to PosMessageEncoder and PosMessageDecoder, so message
 * encoding can ask it for a MAC computed through AppContext.controller.
 */
public class STSign extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes posted to handler by worker threads; SIGN_FAILED carries a text in msg.obj
     * that is shown in the failure dialog.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    /**
     * Posted when the signature image cannot be converted; the handler only shows a toast, so the
     * user can sign again.
     */
    private static final int NO_SIGNAGUTER = -2;

    private ElecSign elecSign = null;
    /**
     * Mode from the signFlag extra, defaulting to CALLED_FOR_SIGN; it decides where the picture
     * hex comes from in buildData and what the back key does.
     */
    private int signFlag = CALLED_FOR_SIGN;
    /**
     * CALLED_FOR_SEND resends saved data, CALLED_FOR_REVERSE signs for an order taken from
     * toSignOrderInfo, and CALLED_FOR_SIGN signs right after a purchase.
     */
    private static final int CALLED_FOR_SEND = 0;
    private static final int CALLED_FOR_REVERSE = 1;
    private static final int CALLED_FOR_SIGN = 2;
    private String activityFlag;
    private String cardType;
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

    /**
     * JBIG bytes produced by takeScreenShot, read by buildData only in the two modes that draw a
     * signature.
     */
    private byte[] signPic;
    private String field55ForSign;
    private String srcmapPath;
    private String jbgPath;
    private String monochromeMapPath;
    private String fileDir;
    /**
     * Also the suffix of the local storage keys sign_f55_ and sign_pic_; in the order modes it is
     * replaced by the order number.
     */
    private String retrievalReferenceNumber;
    /**
     * 需要生成的MAC值.
     */
    private String mac = null;
    /**
     * Written by the MAC callback on the controller's thread and copied into mac once it differs
     * from it.
     */
    private String oldMac = null;
    /**
     * Volatile so that the polling loop in generateMacWithPos and the catch in buildData see the
     * failure flag set by the callback.
     */
    private volatile boolean macFailed = false;
    /**
     * From the currentBusinessType extra, default 21; the value 92 routes results and cancel to
     * UIRzInfoActivity with the card type instead of the usual screens.
     */
    private int currentBusinessType;
    /**
     * Created with the activity on the UI thread, so handleMessage runs there and may touch views
     * and start activities.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message first closes the progress dialog and sets AppContext.updateOrders
            // before its own case runs.
            MeTools.closeDialog();
            AppContext.updateOrders = true;
            switch (msg.what) {
                case SIGN_SUCCESS:
                    if (currentBusinessType == 92) {
                        // Success removes the JBIG file and the saved f55 and picture entries,
                        // since nothing is left to resend.
                        deleteTempFile(true);
                        Intent i = new Intent(STSign.this, UIRzInfoActivity.class);
                        String ic_flag = cardType;
                        i.putExtra("ICFlag", ic_flag);
                        startActivity(i);
                        finish();
                    } else {
                        deleteTempFile(true);
                        if ("kc".equals(activityFlag)) {
                            Intent intent = new Intent(STSign.this, UIKcSuccessOrFail.class);
                            intent.putExtra("state", "succ");
                            startActivity(intent);
                            finish();
                        } else {
                            showResultDialog(getString(com.rennemex.kdbib.R.string.sign_success));
                        }
                    }
                    break;
                case SIGN_FAILED:
                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent i = new Intent(STSign.this, UIRzInfoActivity.class);
                        String ic_flag = cardType;
                        i.putExtra("ICFlag", ic_flag);
                        startActivity(i);
                        finish();
                    } else {
                        // For a failure outside type 92 the saved entries are kept, so the
                        // CALLED_FOR_SEND mode can read them later under the same keys.
                        deleteTempFile(false);
                        String message = (String) msg.obj;
                        // Null text becomes empty so the formatted failure string still builds.
                        if (message == null) {
                            message = "";
                        }
                        if ("kc".equals(activityFlag)) {
                            Intent intent = new Intent(STSign.this, UIKcSuccessOrFail.class);
                            intent.putExtra("state", "succ");
                            startActivity(intent);
                            finish();
                        } else {
                            showResultDialog(getString(com.rennemex.kdbib.R.string.sign_failed,
                                    message));
                        }
                    }
                    break;
                case NO_SIGNAGUTER:
                    MeTools.showToast(STSign.this, getString(com.rennemex.kdbib.R.string.plz_sign));
                    break;
            }
        }
    };

    /**
     * Always removes the temporary JBIG file; with isDataDelete true it also drops both saved
     * entries keyed by the current retrieval reference number.
     */
    private void deleteTempFile(boolean isDataDelete) {
        File file = new File(jbgPath);
        if (file.exists()) {
            file.delete();
        }
        if (isDataDelete) {
            MeA.i("del sign-f55 data from local, key:" + "sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(STSign.this, "sign_f55_" + retrievalReferenceNumber);
            MeA.i("del sign-pic data from local, key:" + "sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(STSign.this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(com.rennemex.kdbib.R.layout.me_elec_sign_layout);

        setupViews();
    }

    private void setupViews() {
        ((TextView) findViewById(com.rennemex.kdbib.R.id.amount)).setText(AppContext.amountForShow);
        ((AlwaysMarqueeTextView) findViewById(com.rennemex.kdbib.R.id.customer_name_090)).setText(AppContext
                .getMerchantName());

        findViewById(com.rennemex.kdbib.R.id.clear).setOnClickListener(this);
        findViewById(com.rennemex.kdbib.R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) findViewById(com.rennemex.kdbib.R.id.es_canvas_02);

        // All work files live in the app's private files directory; sign.bmp is also opened by
        // name in takeScreenShot as a fallback.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        field55ForSign = intent.getStringExtra("field55ForSign");
        signFlag = intent.getIntExtra("signFlag", CALLED_FOR_SIGN);
        activityFlag = intent.getStringExtra("activity_flag");
        cardType = intent.getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        // In the order modes the toSignOrderInfo extra must be present; its card number, amount,
        // batch and trace numbers overwrite the AppContext globals that buildData reads.
        if (signFlag == CALLED_FOR_SEND || signFlag == CALLED_FOR_REVERSE) {
            toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");
            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.amountForShow = toSignOrderInfo.amount;
            AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
            retrievalReferenceNumber = toSignOrderInfo.orderNo;
            AppContext.batchNo = toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }

        // Resend mode needs no drawing, so sending starts at once on a worker thread behind a
        // dialog the user cannot cancel.
        if (signFlag == CALLED_FOR_SEND) {
            MeTools.showDialogUnCancelable(STSign.this);
            new Thread() {
                @Override
                public void run() {
                    buildData();
                }
            }.start();
        } else {
            // watermark: XOR of the two 4-byte halves of the BCD-encoded unique source
            byte[] orderNoBcd = ISO8583Utile.string2Bcd(signFlag == CALLED_FOR_SEND || signFlag == CALLED_FOR_REVERSE ? toSignOrderInfo.orderTime
                    .substring(5, 10).replace("-", "")
                    + toSignOrderInfo.orderNo : getIntent().getStringExtra("uniqueSrc"));
            // In the order modes the source is characters 5 to 9 of orderTime without dashes
            // followed by orderNo; otherwise it is the uniqueSrc extra. It must give at least 8
            // BCD bytes, that is 16 digits, or the copies throw; 8 bytes XORed pairwise give 4
            // bytes, shown as 8 hex characters.
            byte[] mid = new byte[4];
            byte[] suff = new byte[4];
            System.arraycopy(orderNoBcd, 0, mid, 0, 4);
            System.arraycopy(orderNoBcd, 4, suff, 0, 4);
            String uniqueStr = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(mid, suff, 4));
            // btnClick refuses to send while elecSign.isViaWaterMask() is false for the drawing.
            elecSign.setWaterMarkText(uniqueStr);
        }
    }

    /**
     * Shown after a normal success or failure; it re-enables the canvas and offers a new purchase
     * or the order list, and both choices finish this screen.
     */
    private void showResultDialog(String message) {
        MeTools.closeDialog();
        elecSign.setEnabled(true);

        new SignDialog.Builder(STSign.this)
                .setPositiveButton(com.rennemex.kdbib.R.string.consume_next, new android.content.DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A VIP flag of S or Y chooses the VIP purchase screen and passes the
                        // stored VIP content along.
                        if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y",
                                AppContext.getVipFlag())) {
                            Intent intent = new Intent(STSign.this, ConsumeScreenVip.class);
                            intent.putExtra("content", AppContext.getVipContent());
                            startActivity(intent);
                        } else {
                            Intent consumeIntent = new Intent(STSign.this, ConsumeScreen.class);
                            startActivity(consumeIntent);
                        }
                        finish();
                    }
                }).setNegativeButton(com.rennemex.kdbib.R.string.refresh_order_list, new android.content
                        .DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(STSign.this, MeOrderScreen.class));
                        finish();
                    }
                }).create().show();
    }

    /**
     * Back-key dialog for a fresh signature: confirming leaves without sending, while resume only
     * closes the dialog and keeps the drawing.
     */
    private void showCancelDialog() {
        LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View tempDialog = factory.inflate(com.rennemex.kdbib.R.layout.me_dialog_content, null);
        ((TextView) tempDialog.findViewById(com.rennemex.kdbib.R.id.dialog_content_tv)).setText(com.rennemex.kdbib.R.string
                .reversale_tips);
        AlertDialog reversaleDialog = new AlertDialog.Builder(STSign.this).setCustomTitle(tempDialog)
                .setPositiveButton(com.rennemex.kdbib.R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentBusinessType == 92) {
                            Intent i = new Intent(STSign.this, UIRzInfoActivity.class);
                            String ic_flag = cardType;
                            i.putExtra("ICFlag", ic_flag);
                            startActivity(i);
                        } else {
                            startActivity(new Intent(STSign.this, MeOrderScreen.class));
                        }
                        finish();
                    }
                }).setNegativeButton(com.rennemex.kdbib.R.string.resume_sign, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        reversaleDialog.show();
    }

    /**
     * Checks run in order: something drawn, watermark passed, network up, a C821 device linked
     * over Bluetooth; the first that fails shows a message and stops.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(this, getString(com.rennemex.kdbib.R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(this, getString(com.rennemex.kdbib.R.string.resign_tips));
        } else if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.C821)) {
                MeTools.showDialogUnCancelable(STSign.this);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Conversion and sending both run here, off the UI thread, because
                            // takeScreenShot calls buildData once the image is ready.
                            takeScreenShot();
                        } catch (Exception e) {
                            MeA.e("sign err:", e);
                            // A conversion failure ends up as NO_SIGNAGUTER, which closes the
                            // dialog and shows a toast asking for a signature.
                            UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(com.rennemex.kdbib.R.string.sign_failed,
                                    "F6"));
                        }
                    }
                }.start();
            } else {
                // Without a link the Bluetooth search screen opens with request code 200; on
                // success onActivityResult calls btnClick again, so every check reruns.
                Intent connectBt = new Intent(this, BtSearchDralero.class);
                connectBt.putExtra("REQUEST_CODE", 200);
                startActivityForResult(connectBt, 200);
            }
        } else {
            MeTools.toastNoNetWork(this);
        }
    }

    /**
     * This runs on a worker thread. The pipeline is canvas bitmap → black/white → raw BMP file →
     * decode → monochrome BMP → JBIG file → bytes. If a decode, conversion or bmp2jbg step fails
     * (a non-zero return), it stops without sending and throws, so the caller reports it.
     */
    public void takeScreenShot() throws Exception {

        byte[][] byte_srcmap = null;
        Bitmap bitMap = null;
        bitMap = elecSign.getViewBitmap(true);

        bitMap = PicTools.convertToBlackWhite(bitMap);
        byte_srcmap = Compressor.img2Byte(bitMap);
        // The bitmap is recycled once its pixels are copied into byte_srcmap, freeing its memory
        // before the file round trip.
        bitMap.recycle();
        Compressor.writeBytesToBmp(byte_srcmap, srcmapPath);

        Bitmap bm = null;
        try {
            // If decodeFile returns null, the same file is opened through openFileInput, which
            // resolves sign.bmp in the files directory used for srcmapPath; decode exceptions are
            // only logged, so the null check below handles them.
            bm = BitmapFactory.decodeFile(srcmapPath);
            if (null == bm) {
                bm = PicTools.getBitmap(this.openFileInput("sign.bmp"), this);
            }
        } catch (Exception e) {
            MeA.e("BitmapFactory.decode exception" + e);
        }
        if (null != bm) {
            if (new BitmapConvertor().convertBitmap(bm, monochromeMapPath)) {
                int ret = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                // bmp2jbg returns 0 on success; any other value, a false result from convertBitmap
                // or a null bitmap falls through to the throw.
                if (ret == 0) {
                    signPic = MeTools.readFileSdcard(jbgPath);
                    // Only a fully converted image reaches buildData, which posts its own result,
                    // so the return skips the throw.
                    buildData();
                    return;
                }
            }
        }
        throw new Exception("sign image conversion failed");
    }

    /**
     * Builds the signature message from the AppContext globals and this screen's fields, sends it,
     * and reports the outcome as one handler message, except after a MAC failure that has already
     * posted.
     */
    private void buildData() {
        try {

            ExtendPayBean mExtendPayBean = new ExtendPayBean();
            UnionPayBean mUnionPayBean = new UnionPayBean();
            mExtendPayBean.setTransType(TransType.SIGNATURE);
            mUnionPayBean.setPan(AppContext.debitCardNoField2);
            mUnionPayBean.setAmount(AppContext.amount);
            mUnionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            mUnionPayBean.setBatchNo(AppContext.batchNo);
            mUnionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            mUnionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            mUnionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            String picHex = null;
            if (signFlag == CALLED_FOR_SIGN) {
                // Field 55 is saved and added only when AppContext.cardType is IC_CARD.
                if ("IC_CARD".equals(AppContext.cardType)) {
                    MeA.i("save sign-f55 data to local, key:" + "sign_f55_"
                            + retrievalReferenceNumber);
                    AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
                    MeA.i("save sign-f55 data to local, value:" + field55ForSign);
                    mUnionPayBean.setICSystemRelated(field55ForSign);
                }
                MeA.i("save sign-pic data to local, key:" + "sign_pic_" + retrievalReferenceNumber);
                picHex = ISO8583Utile.bytesToHexString(signPic);
                MeA.i("debug- sign size:" + picHex.length());
                // The limit counts hex characters, two per byte, so a JBIG image over 1500 bytes
                // is refused before anything is sent and the picture is not saved.
                if (picHex.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(com.rennemex.kdbib.R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, picHex);
                MeA.i("save sign-pic data to local, value:" + picHex);
                mUnionPayBean.setSwitchingData(picHex);
            } else if (signFlag == CALLED_FOR_REVERSE) {

                picHex = ISO8583Utile.bytesToHexString(signPic);
                MeA.i("debug- sign size:" + picHex.length());
                if (picHex.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(com.rennemex.kdbib.R.string.sign_tips_data_too_long));
                    return;
                }
                // Order mode saves only the picture; no field 55 is saved or set.
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, picHex);
                MeA.i("save sign-pic data to local, key:" + "sign_pic_" + retrievalReferenceNumber);
                MeA.i("save sign-pic data to local, value:" + picHex);
                mUnionPayBean.setSwitchingData(picHex);
            } else if (signFlag == CALLED_FOR_SEND) {
                MeA.i("read sign-f55 data from local, key:" + "sign_f55_"
                        + retrievalReferenceNumber);
                // Resend mode reads both values back from the keys written by an earlier run for
                // the same retrieval reference number.
                field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
                MeA.i("read sign-f55 data from local, value:" + field55ForSign);
                mUnionPayBean.setICSystemRelated(field55ForSign);
                MeA.i("read sign-pic data from local, key:" + "sign_pic_" + retrievalReferenceNumber);
                picHex = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
                MeA.i("read sign-pic data from local, value:" + picHex);
                mUnionPayBean.setSwitchingData(picHex);
            }
            mUnionPayBean.setMsgTypeCode("22");

            mExtendPayBean.setUnionPayBean(mUnionPayBean);
            // This activity is passed as the InteractWithPos, so encoding may call
            // generateMacWithPos on this worker thread and wait through its polling.
            byte[] bs = PosMessageEncoder.encoding(mExtendPayBean, this);
            RequestSignPicBean request = new RequestSignPicBean();
            request.field5 = AppContext.getDevUniqueID();
            request.loginKey = AppContext.getLoginKey();
            request.macKey = AppContext.getMacKey();
            request.operatorCode = AppContext.getOperatorCode();
            if (signFlag == CALLED_FOR_SEND || signFlag == CALLED_FOR_REVERSE) {
                request.setData(bs, String.valueOf(3000));
            } else {
                request.setData(bs, String.valueOf(AppContext.timeTrace));
            }
            MeA.i("current-purchase-time:" + AppContext.timeTrace);
            ResponseSignPicBean response = null;
            // An activity_flag of kc selects BusinessSJCzSignPicImpl instead of
            // BusinessSignPicImpl for the same request.
            if ("kc".equals(activityFlag)) {
                response = new BusinessSJCzSignPicImpl().send(request);
            } else {
                response = new BusinessSignPicImpl().send(request);
            }
            MeA.i("debug- send" + response.responseCode);
            // Two levels of codes are checked: the outer response code, then the code inside the
            // decoded message. For example outer 00 with inner 05 posts F67#05, outer 03 posts
            // F68#03, and outer 01 or 02 posts the phone MAC error.
            if ("00".equals(response.responseCode)) {
                UnionPayBean ub = PosMessageDecoder.decoding(response.msg8583, this);
                MeA.i("debug- send2" + ub.responseCode);

                if ("00".equals(ub.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                    return;
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F67" + "#" + ub.getResponseCode());
                    return;
                }
            } else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(com.rennemex.kdbib.R.string.error_phone_mac));
                return;
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F68" + "#" + response.responseCode);
                return;
            }
        } catch (MacCheckException e) {
            // errorType 1 maps to the phone MAC message, and any other type to the message MAC
            // error text.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(com.rennemex.kdbib.R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(com.rennemex.kdbib.R.string.error_msg_8583_mac));
            }
            return;
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(com.rennemex.kdbib.R.string.error_net));
            return;
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            // When the MAC callback failed it already posted F69 with its code, so this avoids a
            // second failure message.
            if (macFailed) {
                return;
            }
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F70");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A fresh signature asks before leaving; the order modes go straight back to the order
            // list.
            if (signFlag != CALLED_FOR_SEND && signFlag != CALLED_FOR_REVERSE) {
                showCancelDialog();
            } else {
                startActivity(new Intent(this, MeOrderScreen.class));
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.rennemex.kdbib.R.id.clear:
                elecSign.clearCanvas();
                break;
            case com.rennemex.kdbib.R.id.sign_sure:
                btnClick();
                break;
        }
    }

    @Override
    public String generateMacWithPos(String values) {
        // Converts the hex text to bytes for the controller and clears the failure flag left by
        // any earlier call.
        byte[] data = StringUtil.hexStr2Bytes(values);
        macFailed = false;
        // The callback writes oldMac from the controller's thread while the loop below reads it. A
        // failure posts SIGN_FAILED right away and ends the polling.
        AppContext.controller.calMac(0, data, new MPOSControllerCallback() {
            @Override
            public void onCalMACSuc(byte[] macBytes) {
                try {
                    // The controller's MAC bytes are turned into text as US-ASCII.
                    oldMac = new String(macBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                MeA.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("计算mac失败:" + errorCode + "," + errorMsg);
                macFailed = true;
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F69#" + errorCode);
            }
        });

        // poll until the callback delivers a new MAC
        int i = 0;
        // Up to 101 checks 200 ms apart, about 20 seconds; a MAC counts as new only if it differs
        // from the one kept in mac from the last call. If none arrives, the previous mac, or null
        // on a first call, is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (macFailed) {
                    // If this exception reaches the generic catch in buildData, macFailed stops it
                    // from posting a second message.
                    throw new IllegalStateException("F69");
                }
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {

            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog when the screen leaves the foreground.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        // Clears the handler field so this screen drops its reference to it when it finishes.
        handler = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request 200 with RESULT_OK retries the confirm; otherwise the signature stays on
        // screen for another tap.
        if (resultCode == RESULT_OK && requestCode == 200) {
            btnClick();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
