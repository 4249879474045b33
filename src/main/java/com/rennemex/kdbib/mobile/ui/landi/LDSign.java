/*
 * Runs the signature screen for a card transaction: the user draws on an ElecSignNew canvas, and
 * confirming turns the drawing into a JBIG file and passes it to the inherited buildData upload.
 * setupViews reads the intent extras, copies order details into AppContext when an order is being
 * re-signed, and either starts the upload at once or sets a watermark on the canvas. btnClick
 * starts two pool threads: one animates the progress ring through the shared current field, and
 * one runs takeScreenShot. Results come back through signSuccess, signFailed or NO_SIGNAGUTER
 * messages to handler, which closes the dialog, deletes temporary data and picks the next screen.
 * generateMacWithPos is called from outside and blocks its caller while the card reader computes a
 * MAC.
 */
package com.rennemex.kdbib.mobile.ui.landi;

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
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.jni.JbigTools;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * M35X 电子签名
 */
public class LDSign extends BaseSign implements View.OnClickListener, InteractWithPos {

    /**
     * Tag passed with every analytics failure event sent from this screen.
     */
    private static String TAG = "trading_err_ld";

    private ElecSignNew elecSign = null;
    private String retrievalReferenceNumber; //外部订单号
    /**
     * Defaults to 2, the same fallback setupViews uses when the intent has no signFlag. Values 0
     * and 1 mean an existing order is being signed, and 0 also starts the upload without drawing.
     */
    private int signFlag = 2;
    private String field55ForSign;
    /**
     * Internal files directory with a trailing slash, so the three paths below are plain
     * concatenations.
     */
    private String fileDir;
    private String srcmapPath;
    private String monochromeMapPath;
    private String jbgPath;
    private String activityFlag;
    private String cardType;

    /**
     * Only set when signFlag is 0 or 1, and must be present in the intent in those cases because
     * its fields are read at once.
     */
    private TradeItemBean toSignOrderInfo = null;
    /**
     * Message codes for handler. SIGN_FAILED and NO_SIGNAGUTER set current to 101, which ends the
     * progress thread.
     */
    private static final int SIGN_FAILED = -1; //签名失败
    private static final int SIGN_SUCCESS = 1; //签名成功
    private static final int NO_SIGNAGUTER = -2; // 未签名
    private static final int COLSE_DIALOG = 2; // 签名成功后倒计时结束
    private byte[] signPic;

    /**
     * mac keeps the last MAC returned and oldMac the latest one from the reader. Both outlive a
     * single generateMacWithPos call, so a new call only returns early once the reader gives a MAC
     * that differs from the last one.
     */
    private String mac = null;
    private String oldMac = null;
    /**
     * Written by the reader's error callback and read by the waiting thread in generateMacWithPos,
     * so it is volatile.
     */
    private volatile String macError = null;
    private RigntsHintDialog dialog;
    private RigntsHintDialog cancleDialog;
    private int currentBusinessType;

    // 新进度框
    private DialogLoading loadingDialog;
    private CircleProgressBar mCircleProgressBar;
    /**
     * Progress value shared by the animation thread, which raises it, and handler, which sets it
     * to 100 or 101 to finish it.
     */
    private int current;

    /**
     * Stays null unless the bill query answered with return code 0000. It decides which screen
     * follows a successful signature.
     */
    private PerfectBillBean mPerfectBillBean;

    private String prefix="ld";
    /**
     * Device and app details built in onCreate. Every failure branch puts a prefix and reason in
     * front, so repeated failures pile up, e.g. two JBIG failures give "ldstatus is not 0ldstatus
     * is not 0" followed by the details.
     */
    private String uMengValue = "";

    //完善账单
    private SimpleObserver<JSONEntity<PerfectBillBean>> mBillObserver = new SimpleObserver<JSONEntity<PerfectBillBean>>() {
        @Override
        public void onParse(JSONEntity<PerfectBillBean> jsonResult) {
            // Any other return code leaves mPerfectBillBean as it was, null at first.
            if ("0000".equals(jsonResult.getReturnCode())) {
                mPerfectBillBean = jsonResult.getObject();
            }
        }
    };

    /**
     * Runs on the thread that created the activity, so the dialogs and startActivity calls below
     * are made there, even when the message came from a pool thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Set for every message, failures included.
            AppContext.updateOrders = true; //设置消息列表刷新
            switch (message.what) {
                case SIGN_FAILED: // 签名失败
                    // 101 is past 100, so the progress loop stops on its next check.
                    current = 101;
                    if (null != loadingDialog) {
                        loadingDialog.closeDialog();
                    }

                    // In a batch authentication (type 92) all stored signature data is removed and
                    // the user goes back to the authentication screen, without the failure dialog.
                    if (currentBusinessType == 92) { //批量认证交易  跳转到认证主页面
                        deleteTempFile(true);
                        Intent intent = new Intent(LDSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        // false removes only test.jbg and keeps the stored sign_f55 and sign_pic
                        // entries for this reference number.
                        deleteTempFile(false);
                        String signFailedResaon = "";
                        if (null != message.obj) {
                            // The failure reason is read here but not passed to the dialog, which
                            // always shows R.string.sign_failed_dia.
                            signFailedResaon = (String) message.obj;
                        }

                        // The dialog is built once and reused for later failures on this screen.
                        if (dialog == null) {
                            dialog = new RigntsHintDialog(LDSign.this, "EIGHT", getResources().getString(R.string.sign_failed_dia), "",
                                    new RigntsHintDialog.CancelCallback() {
                                        public void handleCancel() {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                        }

                        dialog.show();
                    }

                    break;

                case SIGN_SUCCESS: // 签名成功
                    if (mCircleProgressBar != null) {
                        // Trace: the loop sees 100, which is neither above 100 nor 99, raises it
                        // to 101 and draws it, then stops on the next check.
                        current = 100;
                        loadingDialog.mWaitcontent.setText("签名成功");
                        // The close is queued only when the progress bar reports that its check
                        // mark has been drawn.
                        mCircleProgressBar
                                .setDrawHookCallBack(new CircleProgressBar.DrawHookCallBack() {
                                    @Override
                                    public void drawHookComplete() {
                                        UIHelper.sendMsgToHandler(handler, COLSE_DIALOG);
                                    }

                                });
                    } else {
                        // With no progress bar there is nothing to animate, so the close message
                        // is sent at once.
                        UIHelper.sendMsgToHandler(handler, COLSE_DIALOG);
                    }

                    break;
                case COLSE_DIALOG: // 签名成功后倒计时结束

                    if (loadingDialog != null) {
                        loadingDialog.closeDialog();
                    }

                    // Only lowered while positive, so this path never brings the count below zero.
                    if (AppContext.undoCount > 0) {
                        AppContext.undoCount--;
                    }

                    if (currentBusinessType == 92) { //批量认证交易  跳转到认证主页面
                        deleteTempFile(true);
                        Intent intent = new Intent(LDSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);

                        finish();
                    } else {
                        deleteTempFile(true);
                        // An isShow of "Y" from the bill query opens the trading screen with that
                        // bill. Unlike the other branches, this one does not call finish here.
                        if (mPerfectBillBean != null && "Y".equals(mPerfectBillBean.getIsShow())) {
                            Tools.startTradingActivity(LDSign.this, mPerfectBillBean);
                        } else {
                            Intent intent = new Intent(LDSign.this, UIPaySuccess.class);
                            intent.putExtra("fromSign", "N");
                            startActivity(intent);

                            finish();
                        }
                    }
                    break;

                case NO_SIGNAGUTER:
                    // Shown for any capture failure, and message.obj, such as the F6 text from
                    // btnClick, is not read in this case.
                    current = 101;
                    if (null != loadingDialog) {
                        loadingDialog.closeDialog();
                    }

                    Tools.showNotify(getApplicationContext(),getString(R.string.plz_sign));
                    break;
            }

        }
    };




    /**
     * Enables the confirm button once the finger moves on the canvas, so a bare tap cannot enable
     * it.
     */
    private class MyOnTouchListener implements View.OnTouchListener {

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    findViewById(R.id.sign_sure).setEnabled(true);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            // Returning false leaves the event unconsumed, so the canvas still handles it as
            // usual.
            return false;
        }

    }

    /**
     * 删除电子签名的临时文件
     * @param isDeleteKey 是否需要删除签名临时数据
     */
    private void deleteTempFile(boolean isDeleteKey) {
        // test.jbg is deleted on every call. sign.bmp and signature.bmp are left and overwritten
        // by the next capture.
        File delmapfile = new File(jbgPath);
        if (delmapfile.exists()) {
            delmapfile.delete();
        }

        // Keys are built from retrievalReferenceNumber, which for signFlag 0 or 1 is the order's
        // external id set in setupViews.
        if (isDeleteKey) {
            A.i("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);

            A.i("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign_new);

        Tools.figureCount(this, "load_trade_sign");
        // Built once per screen. Failure paths then only add to the front of it.
        uMengValue =AppContext.getCustomerNo()+",SN:"+AppContext.getSn()+",版本: "+Tools.getUmengAppVersion(this)+",手机型号: "+Build.MODEL+",SDK:"+Build.VERSION.SDK_INT+",版本号:"+Build.VERSION.RELEASE;
        // 设置电子签名布局
        setupViews();
        //完善账单
        if (AppContext.isPerfectAuth) {
            MobileExtraserverModel.getInstance().perfectBillQuestion(mBillObserver);
        }
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        ((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
        // All three files sit in the app's internal files directory. openFileInput("sign.bmp") in
        // takeScreenShot reads the same file as srcmapPath.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        TextView tvreturn = (TextView) findViewById(R.id.tv_header_left_btn);
        tvreturn.setVisibility(View.VISIBLE);
        tvreturn.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");

        // Disabled until MyOnTouchListener sees a move, and again after each clear.
        findViewById(R.id.sign_sure).setEnabled(false);
        elecSign.setOnTouchListener(new MyOnTouchListener());

        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        field55ForSign = intent.getStringExtra("field55ForSign");
        // Each extra falls back to the default given here when absent: signFlag 2, business type
        // 21.
        signFlag = intent.getIntExtra("signFlag", 2);
        activityFlag = intent.getStringExtra("activity_flag");
        cardType = intent.getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);

        // The order's values replace the amount text and the global transaction fields (amount,
        // batch, trace number, card number) and the reference number from the intent.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
            ((TextView) findViewById(R.id.amount)).setText(toSignOrderInfo.getAmount());

            //保存订单的基本信息
            AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
            // amountForShow keeps the order's text, while amount gets the formatted value from
            // Tools.formatAmount.
            AppContext.amountForShow = toSignOrderInfo.getAmount();
            AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
            retrievalReferenceNumber = toSignOrderInfo.getExternalId();
            AppContext.batchNo = toSignOrderInfo.getBatchNo();
            AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
        }

        // signFlag 0 calls buildData on a pool thread right away with signPic, which no capture
        // has set at this point.
        if (signFlag == 0) {
            // 直接上送签名数据
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread so the upload does not block the UI.
                    buildData(retrievalReferenceNumber, signFlag, field55ForSign, LDSign.this, activityFlag, signPic);
                }
            });

        } else {
            // 由交易唯一串生成签名水印
            String tradeUniq = "";
            // Only reached with signFlag 1 or 2 here. For 1 the source is the trade date with
            // dashes removed plus the external id. Otherwise it comes from the uniqueSrc extra.
            if (signFlag == 0 || signFlag == 1) {
                tradeUniq = toSignOrderInfo.getTradeDate().replace("-", "") + toSignOrderInfo.getExternalId();
            } else {
                tradeUniq = getIntent().getStringExtra("uniqueSrc");
            }

            // The watermark is built from the first 8 bytes of the BCD form of tradeUniq, in two
            // halves of 4.
            byte temp1[] = new byte[4];
            byte temp2[] = new byte[4];
            // At two digits per byte, tradeUniq needs at least 16 digits. A shorter array makes
            // the arraycopy calls throw IndexOutOfBoundsException, and bytes after the eighth are
            // ignored.
            byte[] bytes = ISO8583Utile.string2Bcd(tradeUniq);
            System.arraycopy(bytes, 0, temp1, 0, 4);
            System.arraycopy(bytes, 4, temp2, 0, 4);
            // The two halves are combined with getXorbyte, and the 4 resulting bytes are shown as
            // hex text on the canvas.
            byte[] xorByte = ISO8583Utile.getXorbyte(temp1, temp2, 4);
            String waterMark = ISO8583Utile.bytesToHexString(xorByte);
            elecSign.setWaterMarkText(waterMark);
        }
    }

    /**
     * 取消确认弹框
     */
    private void showCancelDialog() {
        // Built once. Confirming leaves this screen: batch authentication goes back to the
        // authentication screen, other cases go to trade management.
        if (cancleDialog == null) {
            cancleDialog = new RigntsHintDialog(LDSign.this, "TEN", new RigntsHintDialog.CancelCallback() {
                public void handleCancel() {
                    if (currentBusinessType == 92) { //批量认证交易  跳转到认证主页面
                        Intent intent = new Intent(LDSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(LDSign.this, UITradeManageActivity.class);
                        intent.putExtra("fromSign", "N");
                        startActivity(intent);
                    }

                    finish();
                }
            });
        }
        cancleDialog.show();
    }

    private void btnClick() {
        // Checks run in this order and the first one that fails shows its hint and stops: drawn,
        // watermark passed, at least 3 strokes, network, then an M35 reader link.
        if (!elecSign.isSigned()) {
            Tools.showNotify(getApplicationContext(),getString(R.string.sign_tips));
            return;
        }

        if (!elecSign.isViaWaterMask()) {
            Tools.showNotify(getApplicationContext(),getString(R.string.resign_tips));
            return;
        }

        // 验证笔画数
        if (elecSign.getStrokeCount() < 3) {
            // With fewer than 3 strokes, e.g. 2, nothing is captured or uploaded.
            Tools.showNotify(getApplicationContext(),getString(R.string.stroke_limit));
            return;
        }

        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.M35)) {
                // Set before the two threads start. Handler reads loadingDialog and
                // mCircleProgressBar when the result comes back.
                loadingDialog = new DialogLoading(LDSign.this, "TWO");
                mCircleProgressBar = loadingDialog.mCircleProgressBar;
                // Reset so each confirm starts the animation from zero.
                current = 0;
                // 进度条
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            // Exits only once current has passed 100, which the success and
                            // failure paths cause.
                            if (current > 100) {
                                break;
                            }
                            // Wraps before 100 so 100 is left for the success path. The bar cycles
                            // through 1 to 99 at 50 ms each, about 5 seconds per round.
                            if (current == 99) {
                                current = 0;
                            }
                            current++;
                            mCircleProgressBar.setProgress(current);
                            delay();
                        }
                    }
                });

                // The capture and upload run on a second pool thread. Its result comes back
                // through signSuccess, signFailed or a NO_SIGNAGUTER message.
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            takeScreenShot();

                        } catch (Exception e) {
                            A.e("sign err:", e);
                            // Any exception from capture or upload ends up here and shows the
                            // sign-again hint.
                            UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed ,"F6"));
                        }
                    }

                });
            } else {
                Tools.showNotify(LDSign.this, "请先初始化您的刷卡器");
            }
        } else {
            Tools.toastNoNetWork(LDSign.this);
        }
    }

    /**
     * Turns the drawn signature into a JBIG image and uploads it. The order is fixed: black and
     * white bitmap, pixel matrix written to sign.bmp, sign.bmp decoded again, monochrome
     * signature.bmp, then test.jbg. Each step reads the file the step before wrote. Only a JBIG
     * result of 0 reaches buildData. The other failure branches send analytics events and post
     * NO_SIGNAGUTER, which closes the loading dialog.
     */
    public void takeScreenShot() throws Exception {
        // Whatever getViewBitmap returns for true is taken as the source for the rest of the
        // chain.
        Bitmap srcBmp = elecSign.getViewBitmap(true);

        Bitmap bitmap = PicTools.convertToBlackWhite(srcBmp);
        byte[][] src = Compressor.img2Byte(bitmap);
        // Only the pixel matrix is needed from here on, so the black and white bitmap is freed
        // right away.
        bitmap.recycle();

        Compressor.writeBytesToBmp(src, srcmapPath);

        Bitmap inputBitmap = null;
        try {
            // If decodeFile returns null, the same file is opened again as a stream and decoded
            // with PicTools.getBitmap.
            inputBitmap = BitmapFactory.decodeFile(srcmapPath);
            if (inputBitmap == null) {
                InputStream in = openFileInput("sign.bmp");
                inputBitmap = PicTools.getBitmap(in, this);
            }
        } catch (Exception e) {
            // A decode exception is only counted here. inputBitmap stays null, so the null branch
            // below counts the event again and posts NO_SIGNAGUTER.
            uMengValue =prefix+ "decode file exception" + e + uMengValue;
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id , AppContext.event_get_pic_error_id,AppContext.getUserDevizeType());
            Tools.figureCount(this, AppContext.event_machines_type_id , AppContext.getUserDevizeType(),AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id , Tools.getUmengAppCode(this),AppContext.event_get_pic_error_id);
        }

        if (inputBitmap != null) {
            BitmapConvertor bc = new BitmapConvertor();
            // The monochrome file is written only if convertBitmap returns true, and only then is
            // the JBIG conversion tried.
            if(bc.convertBitmap(inputBitmap, monochromeMapPath)){
                // bmp2jbg returns a status code, and only 0 counts as success.
                int whetherTransformed = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (whetherTransformed == 0) {
                    // The JBIG bytes are kept in signPic and passed to buildData together with the
                    // order reference, field 55 data, sign flag and activity flag.
                    signPic = Tools.readFileSdcard(jbgPath);
                    buildData(retrievalReferenceNumber, signFlag, field55ForSign, LDSign.this, activityFlag, signPic);
                } else {
                    uMengValue =prefix+ "status is not 0" + uMengValue;
                    Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
                    Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
                    Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
                    Tools.figureCount(this, AppContext.event_machines_step_4_id , AppContext.event_get_pic_error_id,AppContext.getUserDevizeType());
                    Tools.figureCount(this, AppContext.event_machines_type_id , AppContext.getUserDevizeType(),AppContext.event_get_pic_error_id);
                    Tools.figureCount(this, AppContext.event_version_id , Tools.getUmengAppCode(this),AppContext.event_get_pic_error_id);
                    UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER);
                }
            }else{
                uMengValue =prefix+ "flag is false" + uMengValue;
                Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
                Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
                Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
                Tools.figureCount(this, AppContext.event_machines_step_4_id , AppContext.event_get_pic_error_id,AppContext.getUserDevizeType());
                Tools.figureCount(this, AppContext.event_machines_type_id , AppContext.getUserDevizeType(),AppContext.event_get_pic_error_id);
                Tools.figureCount(this, AppContext.event_version_id , Tools.getUmengAppCode(this),AppContext.event_get_pic_error_id);
                UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER);
            }
        }else{
            uMengValue =prefix+ "inputBitmap is null" + uMengValue;
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this), AppContext.event_sign_err_id, uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id , AppContext.event_get_pic_error_id,AppContext.getUserDevizeType());
            Tools.figureCount(this, AppContext.event_machines_type_id , AppContext.getUserDevizeType(),AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id , Tools.getUmengAppCode(this),AppContext.event_get_pic_error_id);
            UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER);
        }
    }

    /**
     * 屏蔽音量键，处理返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        //监听返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same rule as the header back button: order re-signs return to trade management at
            // once, other cases ask first.
            if (signFlag == 0 || signFlag == 1) {
                startActivity(new Intent(LDSign.this, UITradeManageActivity.class));
                finish();
            } else {
                showCancelDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void signSuccess() {
        // Callback from the upload. It only posts to handler, so it can be called from any thread.
        UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
    }

    @Override
    public void signFailed(String msg) {
        // The message text goes along as message.obj.
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, msg);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear: //重新签名
                Tools.dataCount(this, AppContext.event_id, "sign_m35", "重新签名");
                // Clearing the drawing also disables confirm until the next move on the canvas.
                elecSign.clearCanvas();
                findViewById(R.id.sign_sure).setEnabled(false);
                break;

            case R.id.sign_sure: //确认签名
                Tools.dataCount(this, AppContext.event_id, "sign_m35", "确认签名");
                btnClick();
                break;

            case R.id.tv_header_left_btn: //返回
                Tools.dataCount(this, AppContext.event_id, "sign_m35", "返回");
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
    public String generateMacWithPos(String field6 ) {
        // Sixteen '0' characters are appended to field6 before it is turned into bytes as hex,
        // e.g. "AB" becomes "AB0000000000000000".
        byte[] key = Tools.hexString2ByteArray(field6 + "0000000000000000");
        // Cleared before the request so an error from an earlier call cannot end this wait.
        macError = null;
        // The result comes back through the listener, so the loop below polls oldMac and macError.
        AppContext.landiMPOS.calculateMac(key, new BasicReaderListeners.CalcMacListener() {
            @Override
            public void onError(int paramInt, String message) {
                A.i("计算mac失败:" + paramInt + "," + message);
                uMengValue = prefix + "计算mac失败" + paramInt +message + "  "+ uMengValue;
                Tools.dataCount(LDSign.this, AppContext.event_get_mac_err_id, TAG ,uMengValue);
                Tools.dataCount(LDSign.this, AppContext.event_swing_err_id, TAG ,uMengValue);
                Tools.dataCount(LDSign.this, Tools.getUmengAppVersion(LDSign.this) ,AppContext.event_get_mac_err_id ,uMengValue);
                Tools.figureCount(LDSign.this, AppContext.event_machines_step_4_id , AppContext.event_count_mac_error_id,AppContext.getUserDevizeType());
                Tools.figureCount(LDSign.this, AppContext.event_machines_type_id , AppContext.getUserDevizeType(),AppContext.event_count_mac_error_id);
                Tools.figureCount(LDSign.this, AppContext.event_version_id , Tools.getUmengAppCode(LDSign.this),AppContext.event_count_mac_error_id);

                // A MAC error is E66# plus the reader's error code. buildData reports it once,
                // through the exception thrown from the wait below.
                macError = "E66#"+paramInt;
            }

            @Override
            public void onCalcMacSucc(byte[] macBuffer) {
                try {
                    // The MAC bytes are read as US-ASCII text.
                    oldMac = new String(macBuffer, "US-ASCII");// 生成的mac
                } catch (UnsupportedEncodingException ignored) {
                }

                A.i("get mac:" + oldMac);
            }
        });

        // Up to 101 checks 200 ms apart, about 20 seconds. After that the previous mac, or null on
        // the first call, is returned.
        int timeOut = 0;
        // mac赋值需要时间
        while (timeOut <= 100) {
            try {
                Thread.sleep(200);
                // A reader error ends the wait at once with an exception carrying the code set in
                // onError.
                if (macError != null) {
                    throw new IllegalStateException(macError);
                }
                A.i("sleep oldMac" + oldMac + ",mac:" +mac);
                // A MAC counts as new only when it differs from the last one returned. A repeated
                // MAC keeps the loop waiting until the timeout.
                if (null != oldMac && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                // An interrupted sleep skips this increment, so that check does not count toward
                // the timeout.
                timeOut++;
            } catch (InterruptedException ignored) {
            }
        }

        A.i("generate mac: " + mac);
        // Returned to the caller of the InteractWithPos method, which blocks until here.
        return mac;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd( getLocalClassName() );//统计页面跳转
        MobclickAgent.onPause(this);

    }
    @Override
    public void finish() {
        System.gc();
        // handler is set to null when the screen finishes.
        handler = null;
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart( getLocalClassName() );//统计页面跳转
        MobclickAgent.onResume(this);

    }
    //睡眠
    void delay() {
        try {
            // Called by the progress thread on each step, setting its 50 ms pace.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
