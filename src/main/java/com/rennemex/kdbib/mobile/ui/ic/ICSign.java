/*
 * Runs the electronic-signature step of an IC card payment. The user draws on an ElecSignNew
 * canvas that carries a watermark taken from the transaction, and a confirm tap hands the drawing
 * to worker threads. One pool task animates a circular progress bar. Another renders the canvas to
 * sign.bmp, converts it to signature.bmp and then to JBIG in test.jbg, and passes the bytes to the
 * inherited buildData. generateMacWithPos blocks while the card reader computes a MAC
 * asynchronously, and signSuccess or signFailed posts a code to the handler, which stops the
 * progress, removes temp and stored data and opens the next screen.
 */
package com.rennemex.kdbib.mobile.ui.ic;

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
import com.dornenex.pos.listener.CalcMacListener;
import com.bramelin.mobile.jni.JbigTools;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Title: 电子签名
 */
public class ICSign extends BaseSign implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes for the handler: 1 and 2 are the two stages of success, -1 is a failure
     * reported through signFailed, and -2 is a local capture failure that leaves the user on this
     * screen to sign again.
     */
    private final static int COLSE_DIALOG = 2;
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    private static final int NO_SIGNAGUTER = -2;
    private static String TAG = "trading_err_ic";
    private ElecSignNew elecSign = null;
    /**
     * Defaults to 2. Values 0 and 1 mean an order was passed in as toSignOrderInfo, and 0 also
     * skips drawing entirely.
     */
    private int signFlag = 2;
    private TradeItemBean toSignOrderInfo = null;
    private String retrievalReferenceNumber;
    private DialogLoading loadingDialog;
    private CircleProgressBar mCircleProgressBar;
    /**
     * Progress percentage written by the spinner thread and set to 100 by the handler; volatile so
     * each side sees the other's writes.
     */
    private volatile int current;
    /**
     * Identity token for the spinner loop: the loop runs only while this field still points at its
     * own Runnable, so clearing or replacing it stops the old loop.
     */
    private volatile Runnable progressTask;
    private String srcmapPath; // 原始图片
    private String monochromeMapPath; // 黑白图
    private String jbgPath;
    private String field55ForSign;
    private byte[] signPic;
    private String fileDir;
    private String activityFlag; // 标记界面来源
    private RigntsHintDialog dialog;
    private RigntsHintDialog cancleDialog;
    private String cardType;
    /**
     * mac holds the last value returned, oldMac the value a reader callback delivered, and
     * macFailed the reader's error flag; all are written by callbacks and read by the polling loop
     * in generateMacWithPos.
     */
    private volatile String mac = null; // 签名mac
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    private int currentBusinessType;//交易类型
    private String prefix = "ic";
    /**
     * Diagnostic text sent with analytics events; each failure path prepends its own label, so
     * repeated failures make it grow.
     */
    private String uMengValue = "";//发送到友盟的值
    private PerfectBillBean mPerfectBillBean;
    /**
     * Created with the no-argument constructor while the activity is constructed, so messages run
     * on the main thread even when posted from pool threads or reader callbacks.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Set for every message code, including failures and the prompt to sign again.
            AppContext.updateOrders = true;
            switch (msg.what) {
                case NO_SIGNAGUTER:
                    // Clearing progressTask makes the spinner loop fail its identity check and
                    // exit; the canvas is kept so the user can confirm again.
                    progressTask = null;
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    Tools.showNotify(ICSign.this, getString(R.string.plz_sign));
                    break;
                case SIGN_FAILED:
                    progressTask = null;
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    // Business type 92 leaves for UIRzInfoActivity even on failure and removes the
                    // stored field 55 and picture data; other types remove only the JBIG file and
                    // keep the stored data.
                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent intent = new Intent(ICSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        deleteTempFile(false);
                        String errorMsg = "";
                        if (msg.obj != null)
                            errorMsg = (String) msg.obj;
                        // The failure dialog is built once and reused on later failures.
                        if (dialog == null) {
                            dialog = new RigntsHintDialog(ICSign.this, "EIGHT", getResources().getString(R.string.sign_failed_dia), "", new RigntsHintDialog.CancelCallback() {
                                @Override
                                public void handleCancel() {
                                    dialog.dismiss();
                                }
                            });
                        }
                        dialog.show();
                    }
                    break;
                //交易成功时的状态：1
                case SIGN_SUCCESS: {
                    if (mCircleProgressBar != null) {
                        // Setting 100 lets the spinner loop exit after its next step; the close
                        // message is posted only when the bar finishes drawing its check mark.
                        current = 100;
                        loadingDialog.mWaitcontent.setText("签名成功");
                        mCircleProgressBar.setDrawHookCallBack(new CircleProgressBar.DrawHookCallBack() {
                            @Override
                            public void drawHookComplete() {
                                UIHelper.sendMsgToHandler(handler, COLSE_DIALOG);
                            }
                        });
                    } else {
                        // Without a progress bar there is no animation to wait for, so the close
                        // step follows at once.
                        UIHelper.sendMsgToHandler(handler, COLSE_DIALOG);
                    }
                    break;
                }
                //交易成功后的状态：2
                case COLSE_DIALOG:
                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }
                    // The counter is lowered by one but never below zero.
                    if (AppContext.undoCount > 0)
                        AppContext.undoCount--;

                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent intent = new Intent(ICSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        deleteTempFile(true);
                        // The questionnaire screen opens only when the bill request returned
                        // "0000" and its isShow flag is "Y". If that request has not answered yet,
                        // mPerfectBillBean is still null and the payment-success screen opens.
                        // This branch does not finish this activity.
                        if (mPerfectBillBean != null && "Y".equals(mPerfectBillBean.getIsShow())) {
                            Tools.startTradingActivity(ICSign.this, mPerfectBillBean);
                        } else {
                            Intent intent = new Intent(ICSign.this, UIPaySuccess.class);
                            intent.putExtra("fromSign", "N");
                            startActivity(intent);
                            finish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private SimpleObserver<JSONEntity<PerfectBillBean>> mBillObserver = new SimpleObserver<JSONEntity<PerfectBillBean>>() {
        @Override
        public void onParse(JSONEntity<PerfectBillBean> jsonEntity) {
            // Any other return code leaves mPerfectBillBean unchanged, so it stays null unless an
            // earlier response set it.
            if (("0000").equals(jsonEntity.getReturnCode())) {
                mPerfectBillBean = jsonEntity.getObject();
            }
        }
    };

    /**
     * Always deletes the JBIG file. When isSuc is true it also removes the two locally saved
     * entries keyed by the retrieval reference number, for example sign_f55_123456 and
     * sign_pic_123456 for reference 123456.
     */
    private void deleteTempFile(boolean isSuc) {
        File file = new File(jbgPath);
        if (file.exists()) {
            file.delete();
        }
        // 删除本地保存的55域及签名图片数据
        if (isSuc) {
            String key = "sign_f55_" + retrievalReferenceNumber;
            A.i("del sign-f55 data from local, key:" + key);
            AppContext.commonDelData(ICSign.this, key);
            String key2 = "sign_pic_" + retrievalReferenceNumber;
            A.i("del sign-pic data from local, key:" + key2);
            AppContext.commonDelData(ICSign.this, key2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign_new);
        Tools.figureCount(this, "load_trade_sign");
        // Builds the analytics context from customer number, device SN, app version, phone model,
        // SDK level and OS release; failure paths prepend to it later.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + android.os.Build.MODEL + ",SDK:" + android.os.Build.VERSION.SDK_INT + ",版本号:" + android.os.Build.VERSION.RELEASE;
        setupViews();
        // The bill question request runs asynchronously, and its result is read only when the
        // success handler runs.
        if (AppContext.isPerfectAuth) {
            MobileExtraserverModel.getInstance().perfectBillQuestion(mBillObserver);
        }
    }

    private void setupViews() {
        // 金额

        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        // 商户名
        ((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
        // All three working files live in the app's private files directory, so
        // openFileInput("sign.bmp") in takeScreenShot reaches the same file as srcmapPath.
        fileDir = this.getApplicationContext().getFilesDir() + "/";
        // 原始图片
        srcmapPath = fileDir + "sign.bmp";
        // jbg图片
        jbgPath = fileDir + "test.jbg";
        // 黑白图
        monochromeMapPath = fileDir + "signature.bmp";

        TextView tvTitleLeft = (TextView) findViewById(R.id.tv_header_left_btn);
        tvTitleLeft.setVisibility(View.VISIBLE);
        tvTitleLeft.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");

        // Confirm stays disabled until MyOnTouchListener sees a move event on the canvas.
        findViewById(R.id.sign_sure).setEnabled(false);

        // 监听触摸事件

        elecSign.setOnTouchListener(new MyOnTouchListener());

        Intent data = this.getIntent();

        retrievalReferenceNumber = data.getStringExtra("retrievalReferenceNumber");
        field55ForSign = data.getStringExtra("field55ForSign");
        // Defaults when extras are missing: signFlag 2 and business type 21.
        signFlag = data.getIntExtra("signFlag", 2);
        activityFlag = data.getStringExtra("activity_flag");
        cardType = data.getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        // For signFlag 0 or 1 the toSignOrderInfo extra must be present. Its amount, card number,
        // batch and trace numbers overwrite the shared AppContext values, and its external id
        // replaces the retrieval reference number read from the intent.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (TradeItemBean) data.getSerializableExtra("toSignOrderInfo");
            ((TextView) findViewById(R.id.amount)).setText(toSignOrderInfo.getAmount());
            AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
            // 展示的金额
            AppContext.amountForShow = toSignOrderInfo.getAmount();
            // 交易金额
            AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());

            retrievalReferenceNumber = toSignOrderInfo.getExternalId();
            AppContext.batchNo = toSignOrderInfo.getBatchNo();
            AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
        }

        // With signFlag 0 no drawing is captured: buildData runs at once on a pool thread with
        // signPic, which takeScreenShot has not filled at this point.
        if (signFlag == 0) {
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    buildData(retrievalReferenceNumber, signFlag, field55ForSign, ICSign.this,
                            activityFlag, signPic);
                }
            });
        } else {
            byte[] myXORByte = null;
            byte[] xorByte = null;
            String uniqueSrc = "";
            // Inside this branch signFlag is never 0, so the first case applies only to 1: the
            // trade date with its dashes removed, followed by the external id. Any other flag
            // takes the string from the uniqueSrc extra.
            if (signFlag == 0 || signFlag == 1) {
                uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "")
                        + toSignOrderInfo.getExternalId();
            } else {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc");
            }
            // 加签名水印
            byte[] bcd_src = ISO8583Utile.string2Bcd(uniqueSrc);
            // string2Bcd must yield at least 8 bytes, otherwise arraycopy throws. Bytes 0-3 and
            // 4-7 are passed to getXorbyte with length 4, and the hex of its result becomes the
            // watermark text.
            byte[] leftBytes = new byte[4];
            byte[] rightBytes = new byte[4];
            System.arraycopy(bcd_src, 0, leftBytes, 0, 4);
            System.arraycopy(bcd_src, 4, rightBytes, 0, 4);
            // 异或处理
            xorByte = ISO8583Utile.getXorbyte(leftBytes, rightBytes, 4);
            myXORByte = xorByte;
            String mark = ISO8583Utile.bytesToHexString(myXORByte);
            // btnClick later rejects any signature not made over this watermark, through
            // isViaWaterMask.
            elecSign.setWaterMarkText(mark);
        }

    }

    private void showCancelDialog() {
        // Built once on first use. Its cancel callback leaves for UIRzInfoActivity for business
        // type 92, or for the trade management screen otherwise, then finishes this activity.
        if (cancleDialog == null) {
            cancleDialog = new RigntsHintDialog(this, "TEN", new RigntsHintDialog.CancelCallback() {

                @Override
                public void handleCancel() {
                    if (currentBusinessType == 92) {
                        Intent intent = new Intent(ICSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                    } else {
                        Intent iIntent = new Intent(ICSign.this, UITradeManageActivity.class);
                        iIntent.putExtra("fromSign", "N");
                        startActivity(iIntent);
                    }
                    finish();
                }
            });
        }
        cancleDialog.show();
    }

    /**
     * Checks run in this order, and the first failure shows its notice and returns: canvas signed,
     * signature made over the watermark, at least three strokes, network available, IC reader
     * linked. Only after all pass is a loading dialog created.
     */
    private void btnClick() {
        //判断是否通过签名板生成签名
        if (!elecSign.isSigned()) {
            Tools.showNotify(this, getString(R.string.sign_tips));
            return;
        }

        //判断是否通过水印生成签名
        if (!elecSign.isViaWaterMask()) {
            Tools.showNotify(this, getString(R.string.resign_tips));
            return;
        }

        //判断签名笔画
        if (elecSign.getStrokeCount() < 3) {
            Tools.showNotify(this, getString(R.string.stroke_limit));
            return;
        }

        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }

        boolean bool = Tools.checkBtLink(DevizeType.IC);
        if (!bool) {
            Tools.showNotify(this, "请先初始化您的刷卡器");
            return;
        }
        // A new DialogLoading is made on each attempt and mCircleProgressBar is taken from it, so
        // the handler can rely on loadingDialog whenever mCircleProgressBar is set.
        loadingDialog = new DialogLoading(this, "TWO");
        mCircleProgressBar = loadingDialog.mCircleProgressBar;
        progressTask = new Runnable() {
            @Override
            public void run() {
                // This loop never ends by itself. The counter wraps from 99 back to 0, so it stays
                // below 100 until the success handler sets it to 100, and then the loop exits
                // after one more step to 101. On failure the handler clears progressTask, and a
                // later attempt replaces it, which also ends this loop.
                while (current <= 100 && progressTask == this) {
                    // One cycle from 1 to 99 takes 99 steps of 50 ms, about 5 seconds.
                    if (current == 99) {
                        current = 0;
                    }
                    current++;
                    mCircleProgressBar.setProgress(current);
                    delay();
                }
            }
        };
        // The spinner and the capture are two separate pool tasks, run apart from each other and
        // from the main thread.
        AppContext.mPool.execute(progressTask);
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    takeScreenShot();
                } catch (Exception e) {
                    // Any exception during capture, including one thrown from buildData, becomes
                    // the sign-again prompt with code F6 rather than a failure dialog.
                    UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
                }
            }
        });

    }

    // 处理签名板传过来的签名数据
    public void takeScreenShot() throws Exception {
        // The view bitmap is reduced to black and white, turned into a byte matrix and written as
        // sign.bmp, then read back from disk for the next conversion.
        Bitmap inputBitmap = elecSign.getViewBitmap(true);
        // 字节数组
        Bitmap bitmap = PicTools.convertToBlackWhite(inputBitmap);
        byte[][] srcBuf = Compressor.img2Byte(bitmap);
        // The intermediate bitmap is recycled once its bytes have been extracted; only srcBuf is
        // used afterwards.
        bitmap.recycle();
        Compressor.writeBytesToBmp(srcBuf, srcmapPath);
        Bitmap endBitmap = null;
        try {
            endBitmap = BitmapFactory.decodeFile(srcmapPath);
            if (endBitmap == null) {
                // If decodeFile returns null, the same file is opened a second way, through
                // openFileInput and PicTools.
                endBitmap = PicTools.getBitmap(openFileInput("sign.bmp"), this);
            }
        } catch (Exception e) {
            // A decoding exception is only logged. endBitmap stays null in either failing call, so
            // the null branch below sends the sign-again prompt.
            uMengValue = prefix + "decode file exception" + e + uMengValue;
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_i21b_id);
            Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
        }
        if (endBitmap != null) {
            BitmapConvertor myBitmapConvertor = new BitmapConvertor();
            // convertBitmap writes the monochrome file to signature.bmp and reports success as a
            // boolean; false leads to the sign-again prompt.
            boolean flag = myBitmapConvertor.convertBitmap(endBitmap,
                    monochromeMapPath);
            if (flag) {
                // A status of 0 means the JBIG file was written. Any other status, like a false
                // flag or a missing bitmap, posts the F6 prompt and the same six analytics events.
                Integer status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    // buildData runs on this same worker thread with the JBIG bytes.
                    signPic = Tools.readFileSdcard(jbgPath);

                    buildData(retrievalReferenceNumber,
                            signFlag, field55ForSign, ICSign.this,
                            activityFlag, signPic);

                } else {
                    uMengValue = prefix + "status is not 0" + uMengValue;
                    UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
                    Tools.dataCount(ICSign.this, AppContext.event_sign_err_id, TAG, uMengValue);
                    Tools.dataCount(ICSign.this, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(ICSign.this, Tools.getUmengAppVersion(ICSign.this), AppContext.event_sign_err_id, uMengValue);
                    Tools.figureCount(ICSign.this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_i21b_id);
                    Tools.figureCount(ICSign.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_pic_error_id);
                    Tools.figureCount(ICSign.this, AppContext.event_version_id, Tools.getUmengAppCode(ICSign.this), AppContext.event_get_pic_error_id);
                }

            } else {
                uMengValue = prefix + "flag is false" + uMengValue;
                UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
                Tools.dataCount(ICSign.this, AppContext.event_sign_err_id, TAG, uMengValue);
                Tools.dataCount(ICSign.this, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(ICSign.this, Tools.getUmengAppVersion(ICSign.this), AppContext.event_sign_err_id, uMengValue);
                Tools.figureCount(ICSign.this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_i21b_id);
                Tools.figureCount(ICSign.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_pic_error_id);
                Tools.figureCount(ICSign.this, AppContext.event_version_id, Tools.getUmengAppCode(ICSign.this), AppContext.event_get_pic_error_id);
            }
        } else {
            uMengValue = prefix + "inputBitmap is null" + uMengValue;
            UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
            Tools.dataCount(ICSign.this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(ICSign.this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(ICSign.this, Tools.getUmengAppVersion(ICSign.this), AppContext.event_sign_err_id, uMengValue);
            Tools.figureCount(ICSign.this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_i21b_id);
            Tools.figureCount(ICSign.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_pic_error_id);
            Tools.figureCount(ICSign.this, AppContext.event_version_id, Tools.getUmengAppCode(ICSign.this), AppContext.event_get_pic_error_id);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing here. Back goes straight to trade management
        // for signFlag 0 or 1 and otherwise asks for confirmation.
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
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(this, AppContext.event_id, "sign_ic", "返回");
                if (signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(this, UITradeManageActivity.class));
                    finish();
                } else {
                    showCancelDialog();
                }
                break;
            case R.id.clear:
                Tools.dataCount(this, AppContext.event_id, "sign_ic", "重新签名");
                // Clearing resets the stroke count as well as the canvas, so the three-stroke
                // check counts only the new signature, and confirm waits again for a move event.
                elecSign.setStrokeCount(0);
                elecSign.clearCanvas();
                findViewById(R.id.sign_sure).setEnabled(false);
                break;

            case R.id.sign_sure:
                Tools.dataCount(this, AppContext.event_id, "sign_ic", "确认签名");
                btnClick();
                break;
        }
    }

    /**
     * Blocks the calling thread until the card reader answers, fails, or the poll runs out. The
     * input is hex, and sixteen zeros are appended, which is eight zero bytes, so "ABCD" becomes
     * 10 bytes after hexString2ByteArray.
     */
    @Override
    public String generateMacWithPos(String data2mac) {
        data2mac = data2mac + "0000000000000000";
        // Resetting all three first means a value or error left from an earlier call cannot end
        // this wait.
        mac = null;
        oldMac = null;
        macFailed = false;
        // Reader tag M7 uses the M7 MAC call, and any other tag uses the I21b call. Both callbacks
        // decode the result as US-ASCII into oldMac or set macFailed.
        if (!"M7".equals(AppContext.getIcTag())) {
            AppContext.AcApi.acI21bCalculateMac(Tools.hexString2ByteArray(data2mac), new CalcMacListener() {
                @Override
                public void onError(int code, String s) {
                    uMengValue = prefix + "计算mac失败" + code + s + "  " + uMengValue;
                    Tools.dataCount(ICSign.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
                    Tools.dataCount(ICSign.this, AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(ICSign.this, Tools.getUmengAppVersion(ICSign.this), AppContext.event_get_mac_err_id, uMengValue);
                    A.i("计算mac失败:" + code + "," + s);
                    Tools.figureCount(ICSign.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_i21b_id);
                    Tools.figureCount(ICSign.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_count_mac_error_id);
                    Tools.figureCount(ICSign.this, AppContext.event_version_id, Tools.getUmengAppCode(ICSign.this), AppContext.event_count_mac_error_id);
                    macFailed = true;
                }

                @Override
                public void onCalcMacSucc(byte[] bytes) {
                    try {
                        oldMac = new String(bytes, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    A.i("get mac:" + oldMac);
                }


            });
        } else {
            AppContext.AcApi.acM7CalculateMac(Tools.hexString2ByteArray(data2mac), new CalcMacListener() {
                @Override
                public void onCalcMacSucc(byte[] bytes) {
                    try {
                        oldMac = new String(bytes, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                    A.i("get mac:" + oldMac);
                }

                @Override
                public void onError(int code, String s) {
                    uMengValue = prefix + "计算mac失败" + code + s + "  " + uMengValue;
                    Tools.dataCount(ICSign.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
                    Tools.dataCount(ICSign.this, AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(ICSign.this, Tools.getUmengAppVersion(ICSign.this), AppContext.event_get_mac_err_id, uMengValue);
                    A.i("计算mac失败:" + code + "," + s);
                    Tools.figureCount(ICSign.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_i21b_id);
                    Tools.figureCount(ICSign.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_count_mac_error_id);
                    Tools.figureCount(ICSign.this, AppContext.event_version_id, Tools.getUmengAppCode(ICSign.this), AppContext.event_count_mac_error_id);
                    macFailed = true;
                }
            });
        }
        // 轮询等待刷卡器异步返回新的mac
        int i = 0;
        // Polls every 200 ms for up to 101 rounds, about 20 seconds, because the card reader
        // returns the MAC through an asynchronous callback. If the reader fails or times out, the
        // method returns null.
        while (i <= 100) {
            // An interrupt skips i++, so that round repeats without counting toward the limit.
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (macFailed) {
                    break;
                }
                // Since mac was reset to null, the first non-null oldMac ends the wait and becomes
                // the returned value.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {

            }
        }
        // Null here means the reader reported an error or no result arrived within the poll limit.
        A.i("generate mac: " + mac);
        return mac;
    }

    @Override
    public void signSuccess() {
        // Both outcomes only post to the handler, so they may be called from any thread.
        UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
    }

    @Override
    public void signFailed(String msg) {
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, msg);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume for Umeng page and session tracking.
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

    /**
     * 回收内存 界面销毁时的动作，keyback退出，finish
     */
    @Override
    public void finish() {
        System.gc();
        // After finish the field is null for any later message posts.
        handler = null;
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }

    /**
     * Sets the spinner's pace of one step per 50 ms; an interrupt is printed and the step goes on.
     */
    void delay() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    findViewById(R.id.sign_sure).setEnabled(true);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event to the canvas, so drawing still works while this
            // listener enables confirm.
            return false;
        }

    }


}
