/*
 * Collects a handwritten signature for a card transaction on a TY reader, turns the canvas into a
 * JBIG file, and passes it to buildData from BaseSign along with the reference number, field 55
 * data and flags. setupViews reads the intent. signFlag 0 or 1 loads a TradeItemBean and copies
 * its values into AppContext, and signFlag 0 calls buildData at once, before any image exists. The
 * confirm button starts a spinner thread and the image pipeline on AppContext.mPool. Outcomes come
 * back through signSuccess, signFailed and generateMacWithPos, which post to handler; handler
 * closes the dialog, stops the spinner by setting current to 100, and picks the next screen.
 */
package com.rennemex.kdbib.mobile.ui.ty;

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

import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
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
import com.dornenex.pos.listener.CalcMacListener;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class TYSign extends BaseSign implements View.OnClickListener, InteractWithPos {

    /**
     * Passed as the tag argument to every Tools.dataCount analytics call in this class.
     */
    private static String TAG = "trading_err_ty";
    private ElecSignNew elecSign = null;
    private String activityFlag;
    private byte[] signPic;
    /**
     * All paths are built in setupViews under the app's private files directory; fileDir keeps a
     * trailing slash so plain concatenation works.
     */
    private String fileDir, srcmapPath, jbgPath, monochromeMapPath, retrievalReferenceNumber;
    /**
     * signFlag defaults to 2 when the intent has no value; 0 and 1 select the stored-order path.
     * current is written by both the spinner thread and handler, and reaching 100 is what ends the
     * spinner loop.
     */
    private int signFlag = 2, currentBusinessType, current;
    private TradeItemBean toSignOrderInfo = null;
    private CircleProgressBar mCircleProgressBar;
    private DialogLoading loadingDialog;
    private String cardType;
    private RigntsHintDialog cancleDialog;
    private PerfectBillBean mPerfectBillBean;
    private String field55ForSign;
    /**
     * oldMac is written by the device callback; mac holds the value last returned, so
     * generateMacWithPos only accepts a callback result that differs from it.
     */
    private String mac = null, oldMac = null;
    private RigntsHintDialog dialog;

    /**
     * Message codes for handler; COLSE_DIALOG is only posted by handler itself, after
     * SIGN_SUCCESS.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int COLSE_DIALOG = 2;
    private static final int SIGN_FAILED = -1;
    private static final int NO_SIGNAGUTER = -2;
    /**
     * Prepended to the reason text each time a failure is logged to analytics.
     */
    private String prefix = "ty";

    /**
     * Filled in onCreate with customer, device and OS details; each failure prepends prefix plus a
     * reason, so the string grows with repeated failures.
     */
    private String uMengValue = "";

    /**
     * Only a "0000" return code stores the bill; otherwise mPerfectBillBean stays null and a
     * successful close goes to UIPaySuccess.
     */
    private SimpleObserver<JSONEntity<PerfectBillBean>> mBillObserver = new SimpleObserver<JSONEntity<PerfectBillBean>>() {
        @Override
        public void onParse(JSONEntity<PerfectBillBean> jsonEntity) {
            if ("0000".equals(jsonEntity.getReturnCode())) {
                mPerfectBillBean = jsonEntity.getObject();
            }
        }
    };

    /**
     * Created without an explicit looper, so it binds to the thread that builds the activity; that
     * lets the pool threads post UI work here safely.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, including failures.
            AppContext.updateOrders = true;
            switch (msg.what) {
                // Setting current to 100 makes the spinner loop in btnClick exit. With a progress
                // bar, the close waits until the bar finishes drawing its hook.
                case SIGN_SUCCESS:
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
                // undoCount is decremented but never pushed below zero. Business type 92 goes
                // straight to UIRzInfoActivity, skipping temp-file cleanup and the bill check.
                case COLSE_DIALOG:
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    if (AppContext.undoCount > 0) {
                        AppContext.undoCount--;
                    }
                    if (currentBusinessType == 92) {
                        Intent intent = new Intent(TYSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                        break;
                    }
                    // On success, the JBIG file and the stored sign_f55_ and sign_pic_ entries for
                    // this reference number are removed.
                    deleteTempFile(true);
                    // A bill with isShow "Y" replaces the plain success screen.
                    if (mPerfectBillBean != null && "Y".equals(mPerfectBillBean.getIsShow())) {
                        Tools.startTradingActivity(TYSign.this, mPerfectBillBean);
                    } else {
                        Intent intent = new Intent(TYSign.this, UIPaySuccess.class);
                        intent.putExtra("fromSign", "N");
                        startActivity(intent);
                        finish();
                    }
                    break;
                // Failure removes only the JBIG file and keeps the stored entries keyed by the
                // reference number. The dialog is built once, reused on later failures, and the
                // user stays on this screen.
                case SIGN_FAILED:
                    current = 100;
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    if (currentBusinessType == 92) {
                        Intent intent = new Intent(TYSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                        break;
                    }
                    deleteTempFile(false);
                    String errMsg = "";
                    if (msg.obj != null) {
                        errMsg = (String) msg.obj;
                    }
                    if (dialog == null) {
                        dialog = new RigntsHintDialog(TYSign.this, "EIGHT", getResources().getString(R.string.sign_failed_dia), "",
                                new RigntsHintDialog.CancelCallback() {
                                    @Override
                                    public void handleCancel() {
                                        dialog.dismiss();
                                    }
                                });
                    }
                    dialog.show();
                    break;
                // Raised by the local image pipeline; only the dialog closes, so the user can sign
                // and confirm again.
                case NO_SIGNAGUTER:
                    current = 100;
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    Tools.showNotify(TYSign.this, getString(R.string.plz_sign));
                    break;
            }
        }
    };

    /**
     * Records a load event, builds the analytics context string, then wires the views; the bill
     * question is sent only when AppContext.isPerfectAuth is set.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign_new);
        Tools.figureCount(this, "load_trade_sign");
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: "
                + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
        setupViews();

        if (AppContext.isPerfectAuth) {
            MobileExtraserverModel.getInstance().perfectBillQuestion(mBillObserver);
        }
    }

    /**
     * Binds the views and file paths, then reads the intent; signFlag decides whether to load an
     * order, start buildData at once, or set a watermark.
     */
    private void setupViews() {
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        ((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";
        TextView tvLeftBtn = (TextView) findViewById(R.id.tv_header_left_btn);
        tvLeftBtn.setVisibility(View.VISIBLE);
        tvLeftBtn.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");
        // Confirm stays disabled until MyOnTouchListener sees a move gesture.
        findViewById(R.id.sign_sure).setEnabled(false);
        elecSign.setOnTouchListener(new MyOnTouchListener());

        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        field55ForSign = intent.getStringExtra("field55ForSign");
        activityFlag = intent.getStringExtra("activity_flag");
        signFlag = intent.getIntExtra("signFlag", 2);
        cardType = intent.getStringExtra("ICFlag");
        // Defaults to 21 when absent; 92 changes every exit route to UIRzInfoActivity.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        // toSignOrderInfo must be in the intent here, or the next line fails. The order overwrites
        // the AppContext amount, card, batch and trace globals, and field 55 is read from storage
        // under the same sign_f55_ key that deleteTempFile clears on success.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
            ((TextView) findViewById(R.id.amount)).setText(toSignOrderInfo.getAmount());
            AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
            AppContext.amountForShow = toSignOrderInfo.getAmount();
            AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
            retrievalReferenceNumber = toSignOrderInfo.getExternalId();
            AppContext.batchNo = toSignOrderInfo.getBatchNo();
            AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
            field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
        }
        // Here buildData runs with signPic still null, because no image has been captured yet, and
        // no watermark is set.
        if (signFlag == 0) {
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    buildData(retrievalReferenceNumber, signFlag, field55ForSign, TYSign.this, activityFlag, signPic);
                }
            });
        } else {
            // Inside this branch signFlag is never 0, so the order path applies only to signFlag
            // 1: trade date without dashes, followed by the external id. Other flags use the
            // uniqueSrc extra.
            String bankTime = signFlag == 0 || signFlag == 1 ? toSignOrderInfo.getTradeDate().replace("-", "") + toSignOrderInfo.getExternalId() : getIntent().getStringExtra("uniqueSrc");

            // The copies below read 8 bytes, so string2Bcd must return at least 8, or arraycopy
            // throws.
            byte[] byte1TimeStamp = ISO8583Utile.string2Bcd(bankTime);

            byte[] byte8Front = new byte[4];
            byte[] byte8Behind = new byte[4];

            // Bytes 0 to 3 and 4 to 7 of the BCD value are combined by getXorbyte into 4 bytes,
            // whose hex string becomes the canvas watermark that isViaWaterMask later checks.
            System.arraycopy(byte1TimeStamp, 0, byte8Front, 0, 4);
            System.arraycopy(byte1TimeStamp, 4, byte8Behind, 0, 4);
            byte[] byteXor = ISO8583Utile.getXorbyte(byte8Front, byte8Behind, 4);
            String hstrXOR = ISO8583Utile.bytesToHexString(byteXor);
            elecSign.setWaterMarkText(hstrXOR);
        }
    }

    /**
     * Built lazily and reused. Its cancel action leaves the signature unsent and opens
     * UIRzInfoActivity for business type 92, otherwise the trade list, then finishes.
     */
    private void showCancelDialog() {
        if (cancleDialog == null) {
            cancleDialog = new RigntsHintDialog(TYSign.this, "TEN", new RigntsHintDialog.CancelCallback() {
                @Override
                public void handleCancel() {
                    if (currentBusinessType == 92) {
                        Intent intent = new Intent(TYSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(TYSign.this, UITradeManageActivity.class);
                        intent.putExtra("fromSign", "N");
                        startActivity(intent);
                    }
                    finish();
                }
            });
        }
        cancleDialog.show();
    }

    /**
     * Checks run in this order: something drawn, watermark crossed, at least 6 strokes, network
     * available, TY reader linked. Only when all pass does it open a new loading dialog and start
     * the spinner and the image pipeline on the pool.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            Tools.showNotify(this, getString(R.string.sign_tips));
            return;
        }
        if (!elecSign.isViaWaterMask()) {
            Tools.showNotify(this, getString(R.string.resign_tips));
            return;
        }
        // 5 strokes are rejected and 6 are accepted.
        if (elecSign.getStrokeCount() < 6 ) {
            Tools.showNotify(this, getString(R.string.stroke_limit));
        } else {
            if (Tools.isNetAvail(this)) {
                if (Tools.checkBtLink(DevizeType.TY)) {
                    loadingDialog = new DialogLoading(this, "TWO");
                    mCircleProgressBar = loadingDialog.mCircleProgressBar;
                    current = 0;
                    AppContext.mPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner cycles 1..99 and wraps back to 0, so this loop runs
                            // until a handler outcome sets current to 100. The next increment then
                            // takes it to 101 and the loop exits.
                            while (current <= 100) {
                                if (current == 99) {
                                    current = 0;
                                }
                                current++;
                                mCircleProgressBar.setProgress(current);
                                delay();
                            }
                        }
                    });
                    // Any exception from the pipeline posts NO_SIGNAGUTER, which closes the dialog
                    // and shows the plz_sign prompt.
                    AppContext.mPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                takeScreenShot();
                            } catch (Exception e) {
                                A.e("sign err:", e);
                                UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
                            }
                        }
                    });
                } else {
                    Tools.showNotify(this, "请先初始化您的刷卡器");
                }
            } else {
                Tools.toastNoNetWork(this);
            }
        }
    }

    /**
     * The pipeline is: canvas bitmap, black and white, written to sign.bmp, decoded back,
     * converted to a monochrome signature.bmp, then compressed to test.jbg. A JBIG status of 0 is
     * the only path that builds and sends the request. Every other path records analytics and
     * reports NO_SIGNAGUTER, which closes the loading dialog.
     */
    public void takeScreenShot() throws Exception {
        Bitmap before = elecSign.getViewBitmap(true);
        Bitmap inputBitmap = PicTools.convertToBlackWhite(before);
        byte[][] result = Compressor.img2Byte(inputBitmap);
        // The pixels already sit in result, so the black-and-white bitmap can be freed before the
        // file is written.
        inputBitmap.recycle();
        Compressor.writeBytesToBmp(result, srcmapPath);
        Bitmap bitmap = null;
        try {
            // If decodeFile returns null, the same sign.bmp is read again through openFileInput,
            // which resolves to the files directory used by srcmapPath.
            bitmap = BitmapFactory.decodeFile(srcmapPath);
            if (bitmap == null) {
                bitmap = PicTools.getBitmap(openFileInput("sign.bmp"), this);
            }
        } catch (Exception e) {
            // A decode exception leaves bitmap null, so besides this logging the final else below
            // also reports NO_SIGNAGUTER.
            uMengValue = prefix + "decode file exception" + e + uMengValue;
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_ty633_id);
            Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id, AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
        }
        if (bitmap != null) {
            boolean flag = new BitmapConvertor().convertBitmap(bitmap, monochromeMapPath);
            if (flag) {
                A.e("monochromeMapPath = " + monochromeMapPath + "----jbgPath  = " + jbgPath);
                // The JBIG file is read back and sent only on status 0, which also replaces any
                // signPic left from an earlier attempt.
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    signPic = Tools.readFileSdcard(jbgPath);
                    buildData(retrievalReferenceNumber, signFlag, field55ForSign, TYSign.this, activityFlag, signPic);
                } else {
                    uMengValue = prefix + "status is not 0" + uMengValue;
                    UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER);
                    Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
                    Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
                    Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_ty633_id);
                    Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id, AppContext.event_get_pic_error_id);
                    Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
                }
            } else {
                uMengValue = prefix + "flag is false" + uMengValue;
                UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER);
                Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
                Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
                Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_ty633_id);
                Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id, AppContext.event_get_pic_error_id);
                Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
            }
        } else {
            uMengValue = prefix + "inputBitmap is null" + uMengValue;
            UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER);
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_ty633_id);
            Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id, AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
        }
    }

    /**
     * Volume keys are swallowed. Back behaves like the header's left button: the stored-order path
     * returns to the trade list, other flags ask for confirmation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                // Clearing disables confirm again until the next move gesture.
                elecSign.clearCanvas();
                findViewById(R.id.sign_sure).setEnabled(false);
                break;
            case R.id.sign_sure:
                btnClick();
                break;
            case R.id.tv_header_left_btn:
                if (signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(this, UITradeManageActivity.class));
                    finish();
                } else {
                    showCancelDialog();
                }
                break;
        }

    }

    /**
     * Appends 16 hex zeros, which are 8 zero bytes, to the packed message before the reader
     * computes the MAC. It blocks the caller, polling every 200 ms for up to 101 checks (about 20
     * seconds). On timeout or device error it returns the previous mac, which is null on the first
     * call.
     */
    @Override
    public String generateMacWithPos(final String hexStr_8583) {
        AppContext.lfMposApi.TYMposCalculateMac(Tools.hexString2ByteArray(hexStr_8583 + "0000000000000000"), new CalcMacListener() {

            @Override
            public void onCalcMacSucc(byte[] macBytes) {
                try {
                    // If ASCII decoding throws, oldMac stays unchanged and the poll runs to its
                    // timeout.
                    oldMac = new String(macBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Besides the analytics events, this posts SIGN_FAILED with E66# and the device
                // code, while the caller keeps polling until timeout.
                uMengValue = prefix + "计算mac失败" + errorCode + errorMsg + "  " + uMengValue;
                Tools.dataCount(TYSign.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
                Tools.dataCount(TYSign.this, AppContext.event_swing_err_id, TAG, uMengValue);
                Tools.dataCount(TYSign.this, Tools.getUmengAppVersion(TYSign.this), AppContext.event_get_mac_err_id, uMengValue);
                Tools.figureCount(TYSign.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_ty633_id);
                Tools.figureCount(TYSign.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id, AppContext.event_count_mac_error_id);
                Tools.figureCount(TYSign.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSign.this), AppContext.event_count_mac_error_id);
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E66#" + errorCode);
            }
        });
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (oldMac != null) {
                    // A result equal to the previous MAC is not taken as new, so the loop keeps
                    // waiting and returns that same value after about 20 seconds.
                    if (!oldMac.equals(mac)) {
                        mac = oldMac;
                        break;
                    }
                }
                i++;
            } catch (InterruptedException e) {
            }

        }
        return mac;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        // After finish, handler is null, so any callback or spinner outcome arriving later passes
        // null to UIHelper.sendMsgToHandler.
        handler = null;
        super.finish();
    }

    /**
     * Each spinner step sleeps 50 ms, so one cycle from 1 to 99 takes about 5 seconds.
     */
    void delay() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns false so ElecSignNew still receives the touch and draws; the listener only enables
     * confirm on the first move.
     */
    private class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_MOVE) {
                findViewById(R.id.sign_sure).setEnabled(true);
            }
            return false;
        }

    }

    /**
     * InteractWithPos callback; may arrive off the main thread, so it only posts to handler.
     */
    @Override
    public void signSuccess() {
        UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
    }

    /**
     * The message goes into msg.obj of SIGN_FAILED; the handler reads it but shows the fixed
     * sign_failed_dia text.
     */
    @Override
    public void signFailed(String msg) {
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, msg);
    }

    /**
     * The JBIG file is always removed. The stored field 55 and picture entries for the reference
     * number are kept on failure, so a later signing attempt can reuse them.
     */
    private void deleteTempFile(boolean isSuccess) {
        File f55 = new File(jbgPath);
        if (f55.exists()) {
            f55.delete();
        }
        if (isSuccess) {
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }
}
