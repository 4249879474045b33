/*
 * Captures a handwritten signature for a card payment, turns it into a JBIG image and uploads it
 * with the card's TLV data, or re-uploads a signature stored earlier. setupViews reads the intent:
 * signFlag 2 (the default) is a fresh signing, 1 signs again for a TradeItemBean from the intent,
 * and 0 skips drawing and sends the stored picture at once. On confirm, btnClick runs a spinner
 * thread and takeScreenShot on the AppContext pool; takeScreenShot fills signPic, buildData stores
 * it under sign_pic_ plus the reference number, and sendDataSER posts it. Replies come back
 * through mSignObserver into handler, which closes the loading dialog, clears stored data on
 * success and opens the next screen. The field current is shared by the spinner thread, the worker
 * and the handler, and it is how they stop the spinner.
 */
package com.rennemex.kdbib.mobile.bbpos;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdb.mobile.dialog.SignDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UIRzInfoActivity;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.kdbib.mobile.utils.PicTools;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.CircleProgressBar;
import com.rennemex.kdbib.mobile.widget.DialogLoading;
import com.rennemex.kdbib.mobile.widget.ElecSignNew;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.PerfectBillBean;
import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.bramelin.mobile.jni.JbigTools;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 电子签名，先把签名转为图片，再转为jbg
 *
 */

public class BTBBPOSSign extends BasicActivity implements View.OnClickListener {

    /**
     * Used as the event label in every failure report sent from takeScreenShot.
     */
    private static String TAG = "trading_err_btbbpos";
    /**
     * Message codes for handler: SIGN_SUCCESS and COLSE_DIALOG are posted on the upload reply
     * path, SIGN_FAILED when buildData finds the picture too long, and NO_SIGNAGUTER only closes
     * the dialog and asks the user to sign.
     */
    private static final int SIGN_SUCCESS = 1, SIGN_FAILED = -1, COLSE_DIALOG = 2, NO_SIGNAGUTER = -2;
    private CircleProgressBar mCircleProgressBar;
    private ElecSignNew elecSign = null;

    /**
     * Both dialogs are created on first use and reused on every later call.
     */
    private RigntsHintDialog dialog, cancleDialog;
    private DialogLoading loadingDialog;
    /**
     * JBIG bytes read back from jbgPath by takeScreenShot; null until a conversion reaches that
     * step.
     */
    private byte[] signPic;
    /**
     * The three paths are set in setupViews under the app files directory;
     * retrievalReferenceNumber is the suffix of each stored sign_f55_ and sign_pic_ key.
     */
    private String jbgPath, fileDir, monochromeMapPath, srcmapPath, retrievalReferenceNumber;
    /**
     * Hex text of the picture sent as picData; built from signPic, or read from storage when
     * signFlag is 0.
     */
    private String signData = "";
    /**
     * Progress value written by the spinner loop, the handler and the error paths; any value above
     * 100 ends the spinner loop.
     */
    private int current;
    /**
     * TLV stored earlier for this reference number; creatSendata sends it in place of
     * field55ForSign whenever signFlag is not 2.
     */
    private String oldfield55 = "";
    private String field55ForSign = "", cardType;
    private int currentBusinessType;
    /**
     * 2 unless the intent carries another value; 0 and 1 need toSignOrderInfo in the intent.
     */
    private int signFlag = 2;
    private TradeItemBean toSignOrderInfo = null;
    /**
     * Set only when the bill question request answers with code 0000; it picks the screen shown
     * after a successful upload.
     */
    private PerfectBillBean mPerfectBillBean;

    /**
     * Upload reply kept by SIGN_SUCCESS so that COLSE_DIALOG can read its result code.
     */
    private JSONEntity result;

    private String mac = null;

    private String prefix = "btbbpos";
    /**
     * Device and version summary attached to analytics events; each failure branch in
     * takeScreenShot prepends prefix and a reason, so the text keeps growing if conversion fails
     * more than once on this screen.
     */
    private String uMengValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.figureCount(this, "load_trade_sign");
        setContentView(R.layout.elec_sign_new);
        // Built once per screen from customer number, SN, app version, phone model, SDK level and
        // OS release.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
        setupViews();

        // The bill question runs alongside the signing; if it has not answered when the upload
        // succeeds, mPerfectBillBean is still null and the trade manage screen is shown.
        if (AppContext.isPerfectAuth) {
            MobileExtraserverModel.getInstance().perfectBillQuestion(this.mBillObserver);
        }
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        ((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
        // All three working files sit in the private files directory, which is why takeScreenShot
        // can retry through openFileInput with the bare name sign.bmp.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        TextView view = (TextView) findViewById(R.id.tv_header_left_btn);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");

        // Confirm stays disabled until MyOnTouchListener sees a move on the canvas; clearing the
        // canvas disables it again.
        findViewById(R.id.sign_sure).setEnabled(false);
        elecSign.setOnTouchListener(new MyOnTouchListener());

        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        A.i("retrievalReferenceNumber--正常--" + retrievalReferenceNumber);
        field55ForSign = intent.getStringExtra("field55ForSign");


        A.i("field55ForSign--BUON--***");


        cardType = intent.getStringExtra("card_type");
        // 21 is the default; only business type 92 changes the flow in handler and
        // showCancelDialog.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        signFlag = intent.getIntExtra("signFlag", 2);

        A.i("signFlag---buon--" + signFlag);
        // For a re-sign or resend, the order from the intent overwrites the global card number,
        // amount, batch and trace values and the reference number, so the request describes this
        // order rather than the last swipe. A missing toSignOrderInfo throws a
        // NullPointerException here.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
            AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
            AppContext.amountForShow = toSignOrderInfo.getAmount();
            AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());

            ((TextView) findViewById(R.id.amount)).setText(toSignOrderInfo.getAmount());

            retrievalReferenceNumber = toSignOrderInfo.getExternalId();
            AppContext.batchNo = toSignOrderInfo.getBatchNo();
            AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();

            // TLV for an earlier order comes only from storage, keyed by the order's external id.
            field55ForSign = AppContext.commonReadData(this,
                    "sign_f55_" + retrievalReferenceNumber);
        }
        // Read before the fresh TLV is saved below, so for signFlag 2 it holds any earlier entry;
        // creatSendata only uses it when signFlag is not 2.
        oldfield55 = AppContext.commonReadData(this,
                "sign_f55_" + retrievalReferenceNumber);

        A.i("AppContext.commonSaveData---***");
        // Resend path: no watermark and no drawing; buildData loads the stored picture and uploads
        // at once on a pool thread.
        if (signFlag == 0) {
            A.i("SIGNFLG----" + signFlag);
            AppContext.mPool.execute(new Runnable() {
                public void run() {
                    buildData();
                }
            });
        } else {
            String uniqueSrc;
            if (signFlag == 0 || signFlag == 1) {
                // For an earlier order the source is the trade date with dashes removed, followed
                // by the external id.
                uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "") + toSignOrderInfo.getExternalId();
            } else {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc");
                A.i("uniqueSrc-------=" + uniqueSrc);
            }
            // 前后4字节异或得到唯一码，作为签名水印
            byte[] xorBytes = new byte[4];
            byte[] data1 = new byte[4];
            byte[] data2 = new byte[4];
            // The first eight BCD bytes are split into two halves that are XORed byte by byte; for
            // bytes 11 22 33 44 55 66 77 88 the result is 44 44 44 CC, whose hex text becomes the
            // watermark. Fewer than eight bytes makes System.arraycopy throw.
            data1 = ISO8583Utile.string2Bcd(uniqueSrc);
            System.arraycopy(data1, 0, xorBytes, 0, 4);
            System.arraycopy(data1, 4, data2, 0, 4);
            String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(xorBytes, data2, 4));
            elecSign.setWaterMarkText(uniqueCode);
            A.i("uniqueCode---" + uniqueCode);

            // An empty TLV never overwrites one already stored for this reference number.
            if (!TextUtils.isEmpty(field55ForSign)) {
                AppContext.commonSaveData(this, "sign_f55_"
                        + retrievalReferenceNumber, field55ForSign);
            }
        }

    }

    /**
     * Only a return code of 0000 keeps the bean; any other reply leaves mPerfectBillBean null.
     */
    private SimpleObserver<JSONEntity<PerfectBillBean>> mBillObserver = new SimpleObserver<JSONEntity<PerfectBillBean>>() {
        @Override
        public void onParse(JSONEntity<PerfectBillBean> info) {
            if ("0000".equals(info.getReturnCode())) {
                mPerfectBillBean = info.getObject();
            }
        }
    };

    /**
     * Runs on a pool thread. Fresh signing stores the TLV (chip cards only) and the picture,
     * re-signing stores only the picture, resend loads the stored picture; all three then upload.
     * Any other signFlag value uploads with the current signData.
     */
    private void buildData() {
        if (signFlag == 2) {
            // 如果是bbpos刷卡签名的情况，则保存label 55到本地
            if ("Y".equals(cardType)) {
                // 只有IC卡需要到本地文件中读取发往后台
                A.i("retrievalReferenceNumber--buildData--"
                        + retrievalReferenceNumber + "----field55ForSign---***");
                A.i("save sign-f55 data to local, key:"
                        + "sign_f55_" + retrievalReferenceNumber);
                A.i("ZHENGCHANG=--field55ForSign---***");
                AppContext.commonSaveData(this, "sign_f55_"
                        + retrievalReferenceNumber, field55ForSign);
            }
            A.i("save sign-pic data to local, key:"
                    + "sign_pic_" + retrievalReferenceNumber);
            // signPic is the JBIG file content filled in by takeScreenShot just before this call.
            signData = ISO8583Utile.bytesToHexString(signPic);
            A.i("debug- sign size:" + signData.length());

            // The limit counts hex characters, so at two characters per byte it allows 1500 bytes
            // of JBIG. Over the limit nothing is stored or sent and SIGN_FAILED shows the too-long
            // message.
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.sign_tips_data_too_long));
                return;
            }
            // Stored before the upload, so a failed upload leaves the picture for a later resend
            // with signFlag 0.
            AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
            A.i("save sign-pic data to local, value:" + signData);
        } else if (signFlag == 1) {
            signData = ISO8583Utile.bytesToHexString(signPic);
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.sign_tips_data_too_long));
                return;
            }
            AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
            A.i("save sign-pic data to local, key:"
                    + "sign_pic_" + retrievalReferenceNumber);
            A.i("save sign-pic data to local, value:"
                    + signData);
        } else if (signFlag == 0) {
            A.i("read sign-f55 data from local, key:"
                    + "sign_f55_" + retrievalReferenceNumber);
            A.i("read sign-f55 data from local, value:***");

            A.i("read sign-pic data from local, key:"
                    + "sign_pic_" + retrievalReferenceNumber);
            // Only the picture is read here; the stored TLV was already loaded into oldfield55 by
            // setupViews and creatSendata uses it.
            signData = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
        }
        // takeScreenShot's earlier creatSendata call ran before signData was set, so the payload
        // is built again here with the picture.
        sendDataSER(creatSendata());
    }

    /**
     * Conversion chain: canvas bitmap, black and white, byte matrix, sign.bmp, monochrome bmp,
     * JBIG file, bytes. A failed decode, monochrome or JBIG stage logs analytics and throws, and
     * the caller reports the failure.
     */
    public void takeScreenShot() throws Exception {
        // Black and white copy of the canvas; it is recycled right after its pixels are copied
        // into the byte matrix, since only the matrix is used afterwards.
        Bitmap inputBitmap = PicTools.convertToBlackWhite(elecSign.getViewBitmap(true));
        byte[][] bmp = Compressor.img2Byte(inputBitmap);
        inputBitmap.recycle();
        // sign.bmp is written and then decoded back, so the chain works from the file rather than
        // from the view bitmap.
        Compressor.writeBytesToBmp(bmp, srcmapPath);
        Bitmap bmp2 = null;
        // A decode exception is only reported here; bmp2 stays null and the final else branch
        // throws.
        try {
            bmp2 = BitmapFactory.decodeFile(srcmapPath);
            if (null == bmp2)// 按路径解码失败时，改用openFileInput再读一次
                bmp2 = PicTools.getBitmap(openFileInput("sign.bmp"), this);
        } catch (Exception e) {
            uMengValue = prefix + "decode file exception" + e + uMengValue;
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_m188_id);
            Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
        }
        if (null!=bmp2) {
            BitmapConvertor convertor = new BitmapConvertor();
            // convertBitmap writes the monochrome BMP that bmp2jbg reads; false stops the chain
            // with an exception.
            boolean flag = convertor.convertBitmap(bmp2, monochromeMapPath);
            if (flag) {
                // Status 0 means the JBIG file was written; any other status is reported and
                // thrown.
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    signPic = Tools.readFileSdcard(jbgPath);
                    // Built only to check that the JSON can be produced; signData has not yet been
                    // set from signPic at this point.
                    String data = creatSendata();
                    if (!TextUtils.isEmpty(data))
                        buildData();
                    else {
                        // An empty payload is only reported: no exception and no upload, so the
                        // catch block in btnClick does not run for this case.
                        uMengValue = prefix + "data is null" + uMengValue;
                        Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
                        Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
                        Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
                        Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_m188_id);
                        Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_pic_error_id);
                        Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
                    }

                } else {
                    uMengValue = prefix + "status is not 0" + uMengValue;
                    Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
                    Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
                    Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_m188_id);
                    Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_pic_error_id);
                    Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
                    throw new Exception(uMengValue);
                }
            } else {
                uMengValue = prefix + "flag is false" + uMengValue;
                Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
                Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
                Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_m188_id);
                Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_pic_error_id);
                Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
                throw new Exception(uMengValue);
            }
        } else {
            // Reached when the path decode and the openFileInput retry both gave null, or the
            // decode threw.
            uMengValue = prefix + "inputBitmap is null" + uMengValue;
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_m188_id);
            Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
            throw new Exception(uMengValue);
        }

    }

    // 上送消息
    private String creatSendata() {
        // Returns null if building the JSON throws; otherwise amount, reference number, terminal
        // code, store code, TLV and picture as one JSON string.
        String data = null;
        JSONObject jso = null;
        try {
            jso = new JSONObject();
            jso.put("amount", AppContext.amount);
            jso.put("externalId", retrievalReferenceNumber);
            jso.put("posCati", AppContext.getTerminalCode());
            jso.put("shopNo", AppContext.getStoreCode());
            A.i("creatSendata--signFlag-" + signFlag);
            // This overwrites the field itself, so every later call on this screen also sends the
            // stored TLV.
            if (2 != signFlag) {
                field55ForSign = oldfield55;
                A.i("creatSendata---***");
            }
            // A missing TLV is sent as an empty string, so the TLV key is always present.
            if (TextUtils.isEmpty(field55ForSign)) {
                field55ForSign = "";
            }
            jso.put("TLV", field55ForSign);
            jso.put("picData", signData);
            data = jso.toString();
            A.i("jso--data--=***");
        } catch (Exception e) {
            A.i("creatSendata--BBPOS--SIGN-ERR--" + e);
        }
        return data;
    }

    /**
     * Created on the activity's thread, so messages posted from pool threads and observers are
     * handled on that thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 消息上送成功
                case SIGN_SUCCESS:
                    // Kept in the field because COLSE_DIALOG arrives later as a separate message
                    // without it.
                    result = (JSONEntity) msg.obj;

                    // If no progress bar exists, COLSE_DIALOG is sent right away.
                    if (mCircleProgressBar != null) {
                        // Setting 100 lets the spinner thread step once more to 101 and stop; the
                        // dialog closes only after the hook animation calls back.
                        current = 100;
                        loadingDialog.mWaitcontent.setText("签名成功");
                        mCircleProgressBar
                                .setDrawHookCallBack(new CircleProgressBar.DrawHookCallBack() {
                                    public void drawHookComplete() {
                                        UIHelper.sendMsgToHandler(handler,
                                                COLSE_DIALOG);
                                    }
                                });
                    } else {
                        UIHelper.sendMsgToHandler(handler, COLSE_DIALOG);
                    }
                    break;
                case COLSE_DIALOG:
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    // "00" is success; any other code keeps the stored TLV and picture.
                    String returnCode = result.getResultCode();

                    if ("00".equals(returnCode)) {
                        // undoCount goes down by one per success and never below zero.
                        if (AppContext.undoCount > 0) {
                            AppContext.undoCount--;
                        }
                        // Business type 92 returns to UIRzInfoActivity with the card type whether
                        // the upload passed or failed.
                        if (currentBusinessType == 92) {
                            AppContext.updateOrders = true;
                            deleteTempFile(true);
                            Intent intent = new Intent(BTBBPOSSign.this, UIRzInfoActivity.class);
                            intent.putExtra("ICFlag", cardType);
                            startActivity(intent);
                            finish();
                        } else {
                            AppContext.updateOrders = true;
                            deleteTempFile(true);

                            // A bill question reply marked "Y" opens the trading screen instead of
                            // the trade manage screen.
                            if (mPerfectBillBean != null && "Y".equals(mPerfectBillBean.getIsShow())) {
                                Tools.startTradingActivity(BTBBPOSSign.this, mPerfectBillBean);

                            } else {
                                Intent intent = new Intent(BTBBPOSSign.this, UITradeManageActivity.class);
                                intent.putExtra("fromSign", "Y");
                                startActivity(intent);
                                finish();
                            }

                        }
                    } else {
                        if (currentBusinessType == 92) {
                            AppContext.updateOrders = true;
                            // false removes only the JBIG file; the sign_f55_ and sign_pic_
                            // entries remain in storage.
                            deleteTempFile(false);
                            Intent intent = new Intent(BTBBPOSSign.this, UIRzInfoActivity.class);
                            intent.putExtra("ICFlag", cardType);
                            startActivity(intent);
                            finish();
                        } else {
                            deleteTempFile(false);
                            if (msg.obj != null) {
                                String errInfo = msg.obj.toString();
                            }

                            showFailedDialog();

                        }
                    }
                    break;
                // 消息上送失败
                case SIGN_FAILED:
                    // 101 ends the spinner loop on its next check.
                    current = 101;
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    if (currentBusinessType == 92) {
                        AppContext.updateOrders = true;
                        deleteTempFile(false);
                        Intent intent = new Intent(BTBBPOSSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        if (msg.obj != null) {
                            String errInfo = (String) msg.obj;
                        }
                        showFailedDialog();
                    }
                    break;
                // Closes the loading dialog and asks the user to sign.
                case NO_SIGNAGUTER:
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    Tools.showNotify(getApplicationContext(), getString(R.string.plz_sign));
            }
        }
    };

    /**
     * A network error shows a toast and closes the loading dialog and spinner.
     */
    private SimpleObserver<JSONEntity> mSignObserver = new SimpleObserver<JSONEntity>() {
        @Override
        public void onError(Throwable e) {
            // A network error ends the spinner and posts nothing to handler, so stored data and
            // the screen stay as they are.
            current = 101;
            if (loadingDialog != null) {
                loadingDialog.closeDialog();
            }
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }

        @Override
        public void onParse(JSONEntity result) {
            // Passed to handler so that dialog and navigation changes happen on its thread.
            UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS, result);
        }
    };

    /**
     * The JBIG file is removed in every case; true also removes both stored entries for the
     * reference number.
     */
    private void deleteTempFile(boolean deleteFlag) {
        File file = new File(jbgPath);
        if (file.exists())
            file.delete();
        if (deleteFlag) {
            A.i("del sign-f55 data from local, key:"
                    + "sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
            A.i("del sign-pic data from local, key:"
                    + "sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    private void showFailedDialog() {
        // Built once; later failures show the same dialog again.
        if (null == dialog) {
            dialog = new RigntsHintDialog(this, "EIGHT", getResources().getString(R.string.sign_failed_dia), "", new RigntsHintDialog.CancelCallback() {
                @Override
                public void handleCancel() {
                    dialog.dismiss();
                }
            });

        }
        dialog.show();
    }

    /**
     * Closes any dialog opened through Tools and re-enables the canvas; the positive button opens
     * ConsumeScreen when undoCount is zero or below, otherwise it clears the canvas for another
     * signing.
     */
    private void showResultDialog(String msg, final boolean succ) {
        Tools.closeDialog();
        elecSign.setEnabled(true);
        new SignDialog.Builder(this)
                .setTitle(msg)
                .setSucc(succ)
                .setPositiveButton(succ ? R.string.consume_next
                                : R.string.consume_sign,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (AppContext.undoCount <= 0) {
                                    startActivity(new Intent(BTBBPOSSign.this, ConsumeScreen.class));
                                    finish();
                                } else {
                                    elecSign.clearCanvas();
                                    Tools.showNotify(BTBBPOSSign.this, getString(R.string.check_sign_tips));
                                }
                            }
                        })
                .setNegativeButton(R.string.refresh_order_list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(BTBBPOSSign.this, UITradeManageActivity.class));
                                finish();

                            }
                        }).create().show();
    }

    private void showCancelDialog() {
        if (null == cancleDialog) {
            // The callback opens the previous screen and finishes this one; type 92 goes to
            // UIRzInfoActivity, all others to trade manage with fromSign set to N.
            cancleDialog = new RigntsHintDialog(this, "TEN", new RigntsHintDialog.CancelCallback() {
                @Override
                public void handleCancel() {
                    if (currentBusinessType == 92) {
                        Intent intent = new Intent(BTBBPOSSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(BTBBPOSSign.this, UITradeManageActivity.class);
                        intent.putExtra("fromSign", "N");
                        startActivity(intent);
                    }
                    finish();
                }
            });
        }
        cancleDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back behaves like the header back button: earlier orders return straight to trade
            // manage, a fresh signing asks first.
            if (signFlag == 0 || signFlag == 1) {
                startActivity(new Intent(this, UITradeManageActivity.class));
                finish();
            } else {
                showCancelDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MyOnTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                findViewById(R.id.sign_sure).setEnabled(true);
            }
            // Returning false lets the canvas still receive the touch and draw the stroke.
            return false;
        }
    }

    private void btnClick() {
        // Checks run in order: something drawn, isViaWaterMask true, at least three strokes; each
        // failed check only shows a hint.
        if (!elecSign.isSigned()) {
            Tools.showNotify(getApplicationContext(), getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            Tools.showNotify(getApplicationContext(),
                    getString(R.string.resign_tips));
        } else if (elecSign.getStrokeCount() < 3) {
            Tools.showNotify(getApplicationContext(),
                    getString(R.string.stroke_limit));
        } else {
            // Without a network no dialog opens and no thread starts.
            if (Tools.isNetAvail(this)) {
                loadingDialog = new DialogLoading(this, "TWO");
                mCircleProgressBar = loadingDialog.mCircleProgressBar;
                // Reset from 0, since an earlier failure may have left current at 101, which would
                // end the new spinner loop at once.
                current = 0;
                AppContext.mPool.execute(new Runnable() {
                    public void run() {
                        // The spinner loops 1 to 99 and wraps until success sets current to 100.
                        // The next increment makes it 101, which ends the loop. A failure sets it
                        // to 101, which also ends the loop.
                        while (true) {
                            if (current > 100) {
                                break;
                            }
                            if (current == 99) {
                                current = 0;
                            }
                            current++;
                            mCircleProgressBar.setProgress(current);
                            delay();
                        }
                    }
                });
                AppContext.mPool.execute(new Runnable() {
                    public void run() {
                        // Runs apart from the spinner thread, so the conversion and upload do not
                        // wait for the animation.
                        try {// 生成电子签名图片
                            takeScreenShot();
                        } catch (Exception ex) {
                            // Any exception in the conversion chain shows a toast with code N19
                            // and closes the loading dialog, so the user can sign again.
                            current = 101;
                            if (loadingDialog != null) {
                                loadingDialog.closeDialog();
                            }
                            Tools.showNotify(getApplicationContext(), getString(R.string.sign_failed, ":N19"));
                        }
                    }
                });
            } else {
                Tools.toastNoNetWork(this);
            }
        }
    }

    /**
     * 50 ms per step, so one sweep of 99 steps takes about 4.95 seconds before the spinner wraps.
     */
    void delay() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 上送签名信息
    private void sendDataSER(String data) {
        // Request fields: operator code, device id, the JSON payload under da, and the login key;
        // a null payload from creatSendata is put as null.
        Map<String, String> datas = new HashMap<>();
        datas.put("oc", AppContext.getOperatorCode());
        datas.put("pm", AppContext.getDevUniqueID());
        datas.put("da", data);
        datas.put("lk", AppContext.getLoginKey());
        MobileExtraserverModel.getInstance().bbPosSign(datas, mSignObserver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 清空签名并重新签名
            case R.id.clear:
                // Each button press is counted for analytics before it acts.
                Tools.dataCount(this, AppContext.event_id, "sign_m188", "重新签名");
                elecSign.clearCanvas();
                // Disabled again so an empty canvas cannot be confirmed until a new move is drawn.
                findViewById(R.id.sign_sure).setEnabled(false);
                break;
            case R.id.sign_sure:
                Tools.dataCount(this, AppContext.event_id, "sign_m188", "确认签名");
                btnClick();
                break;
            case R.id.tv_header_left_btn:
                Tools.dataCount(this, AppContext.event_id, "sign_m188", "返回");
                // Same rule as the back key: earlier orders leave directly, a fresh signing shows
                // the cancel dialog.
                if (signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(this, UITradeManageActivity.class));
                    finish();
                } else {
                    showCancelDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start here and page end in onPause count time only while the screen is visible.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

}
