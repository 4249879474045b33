/*
 * Collects a handwritten signature for a card transaction and submits it, then routes the user on
 * by the result. Confirming the signature turns the canvas into a JBIG file. Its bytes go to
 * buildData (inherited) with the reference number and field-55 data. The inherited flow reports
 * back through signSuccess or signFailed, and asks generateMacWithPos for a MAC from the card
 * reader. All results pass through the handler, which closes the progress dialog, clears stored
 * data and opens the next screen. Worker threads share state with it: current drives the progress
 * animation, and macError, oldMac and mac link the reader callback to the polling thread.
 */
package com.rennemex.kdbib.mobile.ui.dralero;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSController;
import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.sign.BaseSign;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UIPaySuccess;
import com.rennemex.kdbib.mobile.ui.UIRzInfoActivity;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.kdbib.mobile.utils.PicTools;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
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
import java.io.UnsupportedEncodingException;

public class STSign extends BaseSign implements View.OnClickListener, InteractWithPos {
    private ElecSignNew elecSign = null;
    /**
     * Defaults to 2 when the intent has no extra. Values 0 and 1 mean re-signing an existing order
     * passed in the intent; 0 also submits at once in setupViews.
     */
    private int signFlag = 2;
    private TradeItemBean toSignOrderInfo = null;
    /**
     * MAC last returned by generateMacWithPos. A new reader result counts only if it differs from
     * this value.
     */
    private String mac = null;
    /**
     * Latest MAC written by the reader callback, decoded as US-ASCII.
     */
    private String oldMac = null;
    /**
     * Volatile because the reader callback writes it on another thread, while the polling loop in
     * generateMacWithPos reads it.
     */
    private volatile String macError = null;
    /**
     * Prepended to every analytics error message built in this class.
     */
    private String prefix = "ic";
    private static String TAG = "trading_err_st";
    /**
     * Message codes for the handler. NO_SIGNAGUTER covers local image or capture failures, before
     * anything is submitted.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    private static final int COLSE_DIALOG = 2;
    private static final int NO_SIGNAGUTER = -2;
    /**
     * Device and customer description built in onCreate. Each failure prepends prefix plus a
     * reason, so the text keeps growing across repeated failures on one screen.
     */
    private String uMengValue = "";
    private DialogLoading loadingDialog;
    /**
     * Progress counter shared by the animation thread and the handler. Values above 100 end the
     * animation loop, and 100 ends it after one last step.
     */
    private volatile int current;
    private CircleProgressBar mCircleProgressBar;
    private RigntsHintDialog cancleDialog;
    private String retrievalReferenceNumber;
    private String activityFlag;
    private int currentBusinessType;
    private RigntsHintDialog dialog;
    private byte[] signPic;
    private String field55ForSign;
    private String fileDir;
    private String srcmapPath;
    private String jbgPath;
    private String monochromeMapPath;
    private String cardType;

    /**
     * 删除采集图片
     */
    private void deleteTempFile(boolean sign_succ) {
        // The JBIG file is removed on every outcome. The locally saved field-55 and picture
        // entries are removed only on success, so a failed submission keeps them. For reference
        // 123456 the keys are sign_f55_123456 and sign_pic_123456.
        File f = new File(jbgPath);
        if (f.exists()) {
            f.delete();
        }
        if (sign_succ) {/* 签名成功才删除数据 */
            AppConfig2.logInfo("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
            AppConfig2.logInfo("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    private PerfectBillBean mPerfectBillBean;


    /**
     * Keeps the bill only when the return code is 0000. Otherwise mPerfectBillBean stays null and
     * COLSE_DIALOG falls back to the payment-success screen.
     */
    private SimpleObserver<JSONEntity<PerfectBillBean>> mBillObserver = new SimpleObserver<JSONEntity<PerfectBillBean>>() {
        @Override
        public void onParse(JSONEntity<PerfectBillBean> object) {
            if ("0000".equals(object.getReturnCode())) {
                mPerfectBillBean = object.getObject();
            }
        }
    };


    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Set for every message, success or failure, so order lists elsewhere reload.
            AppContext.updateOrders = true;
            switch (msg.what) {
                case SIGN_SUCCESS:
                    // With a progress bar, closing waits for the hook animation callback. Without
                    // one, COLSE_DIALOG is posted at once.
                    if (mCircleProgressBar != null) {
                        current = 100;
                        loadingDialog.mWaitcontent.setText("签名成功");
                        mCircleProgressBar.setDrawHookCallBack(new CircleProgressBar.DrawHookCallBack() {
                            @Override
                            public void drawHookComplete() {
                                UIHelper.sendMsgToHandler(handler, COLSE_DIALOG);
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
                    // The counter is decremented but never taken below 0.
                    if (AppContext.undoCount > 0) {
                        AppContext.undoCount--;
                    }

                    // Business type 92 goes to UIRzInfoActivity with the card type. Every other
                    // type shows the bill screen when isShow is Y, or the payment-success screen
                    // otherwise.
                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent rzInfoIntent = new Intent(STSign.this, UIRzInfoActivity.class);
                        rzInfoIntent.putExtra("ICFlag", cardType);
                        startActivity(rzInfoIntent);
                        finish();
                    } else {
                        deleteTempFile(true);
                        /* 完美认证水单 */
                        if (mPerfectBillBean != null && "Y".equals(mPerfectBillBean.getIsShow())) {
                            Tools.startTradingActivity(STSign.this, mPerfectBillBean);
                        } else {
                            Intent successIntent = new Intent(STSign.this, UIPaySuccess.class);
                            successIntent.putExtra("fromSign", "N");
                            startActivity(successIntent);
                            finish();
                        }
                    }
                    break;
                case SIGN_FAILED:
                    // 101 ends the progress loop at once, because the while condition fails.
                    current = 101;
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    // Type 92 clears the stored data and moves on even on failure. Other types
                    // keep the data and show the failure dialog.
                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent rzInfoIntent = new Intent(STSign.this, UIRzInfoActivity.class);
                        rzInfoIntent.putExtra("ICFlag", cardType);
                        startActivity(rzInfoIntent);
                        finish();
                    } else {
                        deleteTempFile(false);
                        String tip = msg.obj == null ? (String) msg.obj : (String) msg.obj;
                        // The dialog is built once and reused on later failures. Its cancel only
                        // dismisses it, so the user stays on this screen and can sign again.
                        if (dialog == null)
                            dialog = new RigntsHintDialog(
                                    STSign.this,
                                    "EIGHT",
                                    getResources().getString(R.string.sign_failed_dia), "",
                                    new RigntsHintDialog.CancelCallback() {
                                        @Override
                                        public void handleCancel() {
                                            dialog.dismiss();
                                        }
                                    });

                        dialog.show();
                    }
                    break;
                case NO_SIGNAGUTER:
                    // The screen stays open with the drawing intact after a local capture failure,
                    // so the user can confirm again.
                    current = 101;
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    Tools.showNotify(STSign.this, getString(R.string.plz_sign));
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign_new);
        Tools.figureCount(this, "load_trade_sign");

        // Attached to analytics error events so each failure carries the customer number, serial
        // number, app version and device model.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: "
                + Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL + ",SDK:"
                + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
        setupViews();
        // The bill request runs while the user signs, so the result is usually ready by the time
        // COLSE_DIALOG checks it.
        if (AppContext.isPerfectAuth) {// 获取完美认证水单
            MobileExtraserverModel.getInstance().perfectBillQuestion(mBillObserver);
        }
    }

    /**
     * 初始控件
     */
    private void setupViews() {
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        ((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
        // Confirm stays disabled until MyOnTouchListener sees a drag on the canvas, and clear
        // disables it again.
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
        // All three image stages use the app's private files directory. openFileInput in
        // takeScreenShot reads the same sign.bmp.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";
        TextView btnLeft = (TextView) findViewById(R.id.tv_header_left_btn);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");
        findViewById(R.id.sign_sure).setEnabled(false);
        elecSign.setOnTouchListener(new MyOnTouchListener());

        Intent it = this.getIntent();
        retrievalReferenceNumber = it.getStringExtra("retrievalReferenceNumber");
        field55ForSign = it.getStringExtra("field55ForSign");
        signFlag = it.getIntExtra("signFlag", 2);
        activityFlag = it.getStringExtra("activity_flag");
        cardType = it.getStringExtra("ICFlag");
        // Defaults to 21 when the extra is absent. Only 92 changes routing in this class.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType",
                21);
        // For re-signing, the order's amount, card number, batch, trace and reference number
        // overwrite the shared AppContext values. buildData and later screens then use this order,
        // not the last swiped one.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (TradeItemBean) it.getSerializableExtra("toSignOrderInfo");
            ((TextView) findViewById(R.id.amount)).setText(toSignOrderInfo.getAmount());
            AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
            AppContext.amountForShow = toSignOrderInfo.getAmount();
            AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
            retrievalReferenceNumber = toSignOrderInfo.getExternalId();
            AppContext.batchNo = toSignOrderInfo.getBatchNo();
            AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
        }
        if (signFlag == 0) {
            // signFlag 0 submits straight away on a pool thread, without waiting for a new
            // drawing, so signPic is still unset here.
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    buildData(retrievalReferenceNumber, signFlag, field55ForSign, STSign.this,
                            activityFlag, signPic);
                }
            });
        } else {
            String uniqueSrc = "";
            if (signFlag == 0 || signFlag == 1) {
                uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "")
                        + toSignOrderInfo.getExternalId();
            } else {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc");
            }
            /* 产生xor数据，作为签名水印 */
            byte[] uniqueSrcBuf = ISO8583Utile.string2Bcd(uniqueSrc);
            byte[] uniqueSrcBuf1 = new byte[4];
            byte[] uniqueSrcBuf2 = new byte[4];
            System.arraycopy(uniqueSrcBuf, 0, uniqueSrcBuf1, 0, 4);
            System.arraycopy(uniqueSrcBuf, 4, uniqueSrcBuf2, 0, 4);
            int len = 4;
            byte[] uniqueXorBuf = ISO8583Utile.getXorbyte(uniqueSrcBuf1, uniqueSrcBuf2, len);
            String uniqueBcd = ISO8583Utile.bytesToHexString(uniqueXorBuf);
            elecSign.setWaterMarkText(uniqueBcd);
        }
    }

    /**
     * Created once and reused. Confirming cancel opens the RZ info screen for type 92 and trade
     * management for other types, then closes this screen.
     */
    private void showCancelDialog() {
        if (cancleDialog == null)
            cancleDialog = new RigntsHintDialog(STSign.this, "TEN",
                    new RigntsHintDialog.CancelCallback() {

                        @Override
                        public void handleCancel() {
                            if (currentBusinessType == 92) {
                                Intent intent = new Intent(STSign.this, UIRzInfoActivity.class);
                                intent.putExtra("ICFlag", cardType);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(STSign.this, UITradeManageActivity.class);
                                intent.putExtra("fromSign", "N");
                                startActivity(intent);
                            }
                            STSign.this.finish();
                        }
                    });
        cancleDialog.show();

    }

    private void btnClick() {
        // Checks run in order, and only the first failure is shown: something drawn, the watermark
        // crossed, at least 3 strokes, network available, reader linked.
        if (!elecSign.isSigned()) {
            Tools.showNotify(this, getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            Tools.showNotify(this, getString(R.string.resign_tips));
        } else if (elecSign.getStrokeCount() < 3) {
            Tools.showNotify(this, getString(R.string.stroke_limit));
        } else if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.C821)) {
                // A new dialog and progress bar are built on each confirm. current is reset to 0
                // before the animation thread starts so the loop runs.
                loadingDialog = new DialogLoading(this, "TWO");
                mCircleProgressBar = loadingDialog.mCircleProgressBar;
                current = 0;
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The loop exits once the handler sets current to 100 on SIGN_SUCCESS, or
                        // past 100 on SIGN_FAILED or NO_SIGNAGUTER. It wraps from 99 back to 0, so
                        // progress cycles 1..99 while waiting.
                        while (current <= 100) {/* 进度动画，循环绘制直到签名结果返回 */
                            if (current == 99)/* 当在0--100之间等待时只执行绘制0-99的动画操作 */
                                current = 0;
                            current++;
                            mCircleProgressBar.setProgress(current);
                            delay();
                        }
                    }
                });
                // Any exception from the capture pipeline lands here and becomes NO_SIGNAGUTER
                // with code F6, so the dialog still closes.
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            AppConfig2.logError("sign err:", e);
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    NO_SIGNAGUTER,
                                    getString(R.string.sign_failed,
                                            "F6"));
                        }

                    }
                });

            } else {
                Tools.showNotify(this, "请先初始化您的刷卡器");
            }
        } else
            Tools.toastNoNetWork(this);
    }

    /**
     * The pipeline runs: view bitmap, then black-and-white bitmap, then byte rows, then sign.bmp,
     * then decoded again, then a monochrome signature.bmp, then JBIG test.jbg, and finally the
     * bytes are sent in buildData. A failure at any stage logs analytics events and sends
     * NO_SIGNAGUTER, which closes the loading dialog.
     */
    public void takeScreenShot() throws Exception {
        // The bitmap is recycled as soon as its pixel rows are extracted, because only imgData is
        // used after this.
        Bitmap b = PicTools.convertToBlackWhite(elecSign.getViewBitmap(true));

        byte[][] imgData = Compressor.img2Byte(b);
        b.recycle();

        if (imgData == null) {
            Tools.showNotify(this, "imgData is null");
        }

        if (imgData.length == 0) {
            Tools.showNotify(this, "imgData length is 0");
        }

        // 写出原图
        Compressor.writeBytesToBmp(imgData, srcmapPath);

        Bitmap inputBitmap = null;
        try {
            // If decodeFile returns null, the same sign.bmp is read again through openFileInput.
            inputBitmap = BitmapFactory.decodeFile(srcmapPath);
            if (inputBitmap == null)
                inputBitmap = PicTools.getBitmap(openFileInput("sign.bmp"), this);
        } catch (Exception e) {
            uMengValue = prefix + "decode file exception" + e + uMengValue;
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id,
                    uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id,
                    AppContext.event_get_pic_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.getUserDevizeType(),
                    AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this),
                    AppContext.event_get_pic_error_id);

        }
        if (inputBitmap != null) {
            boolean flag = new BitmapConvertor().convertBitmap(inputBitmap, monochromeMapPath);
            if (flag) {
                // bmp2jbg returns 0 on success. Any other status takes the failure path below.
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    // 读取压缩后的jbg文件
                    signPic = Tools.readFileSdcard(jbgPath);
                    buildData(retrievalReferenceNumber, signFlag, field55ForSign, this, activityFlag,
                            signPic);
                } else {
                    uMengValue = prefix + "status is not 0" + uMengValue;
                    UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
                    Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
                    Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id,
                            uMengValue);
                    Tools.figureCount(this, AppContext.event_machines_step_4_id,
                            AppContext.event_get_pic_error_id, AppContext.getUserDevizeType());
                    Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.getUserDevizeType(),
                            AppContext.event_get_pic_error_id);
                    Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this),
                            AppContext.event_get_pic_error_id);
                }
            } else {
                uMengValue = prefix + "flag is false" + uMengValue;
                UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
                Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
                Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id,
                        uMengValue);
                Tools.figureCount(this, AppContext.event_machines_step_4_id,
                        AppContext.event_get_pic_error_id, AppContext.getUserDevizeType());
                Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.getUserDevizeType(),
                        AppContext.event_get_pic_error_id);
                Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this),
                        AppContext.event_get_pic_error_id);
            }
        } else {
            uMengValue = prefix + "inputBitmap is null" + uMengValue;
            UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id,
                    uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id,
                    AppContext.event_get_pic_error_id, AppContext.getUserDevizeType());
            Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.getUserDevizeType(),
                    AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this),
                    AppContext.event_get_pic_error_id);
        }
    }

    @Override
    public void signSuccess() {
        // These callbacks can arrive on worker threads. Posting to the handler moves the dialog
        // and navigation work to the main thread.
        UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);

    }

    @Override
    public void signFailed(String tip) {
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, tip);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 屏蔽音量键
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Both volume keys are consumed so they have no effect on this screen.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // Back works like the header's left button. Re-signing returns to trade management
        // directly, while a new signature asks for confirmation first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (signFlag == 0 || signFlag == 1) {
                Intent tradeManagerIntent = new Intent(this, UITradeManageActivity.class);
                startActivity(tradeManagerIntent);
                finish();
            } else {
                showCancelDialog();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                // Each button click logs an analytics event with its action label before acting.
                Tools.dataCount(this, AppContext.event_id, "sign_c821", "返回");
                if (signFlag == 0 || signFlag == 1) {
                    Intent tradeManagerIntent = new Intent(this, UITradeManageActivity.class);
                    startActivity(tradeManagerIntent);
                    finish();
                } else {
                    showCancelDialog();
                }
                break;
            case R.id.clear:
                Tools.dataCount(this, AppContext.event_id, "sign_c821", "重新签名");
                // Clearing the canvas also resets what isSigned and getStrokeCount report, so
                // confirm must wait for a new drawing.
                elecSign.clearCanvas();
                findViewById(R.id.sign_sure).setEnabled(false);
                break;
            case R.id.sign_sure:
                Tools.dataCount(this, AppContext.event_id, "sign_c821", "确认签名");
                btnClick();
                break;
        }
    }

    @Override
    public String generateMacWithPos(String data) {
        // The data arrives as a hex string and is converted to raw bytes for the reader. Clearing
        // macError first keeps an error from an earlier call from aborting this wait.
        byte[] macIn = StringUtil.hexStr2Bytes(data);
        MPOSController controller = AppContext.controller;
        macError = null;
        controller.calMac(0, macIn, new MPOSControllerCallback() {

            @Override
            public void onError(int errCode, String sErrMsg) {
                AppConfig2.logInfo("计算mac失败:" + errCode + "," + sErrMsg);
                uMengValue = prefix + "计算mac失败" + uMengValue;
                Tools.dataCount(STSign.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
                Tools.dataCount(STSign.this, AppContext.event_swing_err_id, TAG, uMengValue);
                Tools.dataCount(STSign.this, Tools.getUmengAppVersion(STSign.this),
                        AppContext.event_get_mac_err_id, uMengValue);
                Tools.figureCount(STSign.this, AppContext.event_machines_step_4_id,
                        AppContext.event_count_mac_error_id, AppContext.getUserDevizeType());
                Tools.figureCount(STSign.this, AppContext.event_machines_type_id,
                        AppContext.getUserDevizeType(), AppContext.event_count_mac_error_id);
                Tools.figureCount(STSign.this, AppContext.event_version_id,
                        Tools.getUmengAppCode(STSign.this), AppContext.event_count_mac_error_id);

                // The failure carries code F69 and the reader's error code, for example "F69#3".
                // buildData reports it once, through the exception thrown from the wait below.
                macError = "F69" + "#" + errCode;
            }

            @Override
            public void onCalMACSuc(byte[] arrByte) {
                try {
                    oldMac = new String(arrByte, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                AppConfig2.logInfo("get mac:" + oldMac);
            }
        });
        // Polls every 200 ms for at most 101 rounds, about 20.2 s. An interrupted sleep skips
        // count++, so that round does not count. On timeout the previous mac is returned, which is
        // null on the first call.
        int count = 0;
        while (count <= 100) {
            try {
                Thread.sleep(200L);
                if (macError != null) {
                    // Thrown outside the try's catch, so it leaves this method and reaches the
                    // caller with the F69 code as its message.
                    throw new IllegalStateException(macError);
                }
                AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:" + mac);
                // A result equal to the previous MAC is not taken as new. The loop keeps waiting
                // until the value changes or time runs out.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                count++;
            } catch (InterruptedException e) {
            }
        }
        AppConfig2.logInfo("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Page tracking ends here and restarts in onResume, so each visible spell is logged as one
        // page view.
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        System.gc();
        // After this the handler reference is null, so code in this class that posts to it must
        // run before finish.
        handler = null;
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }

    private class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only a drag enables confirm. A tap alone leaves it disabled, and returning false
            // lets the canvas still draw the touch.
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                findViewById(R.id.sign_sure).setEnabled(true);// 确认签名按钮
            }

            return false;
        }
    }


    void delay() {
        try {
            // Sets the animation pace: one full cycle of 99 steps at 50 ms takes about 4.95 s,
            // plus drawing time.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
