/*
 * Collects a handwritten signature for a card payment, turns it into a compressed JBIG image,
 * sends it to the server as an ISO 8583 signature message, and then routes the user to a result
 * screen. The intent's signFlag chooses the path: 0 resends the signature hex already saved under
 * the order's sign_pic_ key without any drawing, 1 signs an existing order passed in the intent,
 * and any other value signs the current purchase. Confirming runs the image pipeline and buildData
 * on AppContext.mPool. Every outcome comes back to the UI thread as a message to handler, which
 * shows the result, deletes temporary data and navigates. The activity passes itself to the 8583
 * encoder and decoder as InteractWithPos, and its generateMacWithPos polls the POS device for a
 * MAC.
 */
package com.rennemex.kdbib.mobile.ui.n38;

import android.annotation.SuppressLint;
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

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestSignPicBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseSignPicBean;
import com.rennemex.kdbib.mobile.client.business.BusinessSJCzSignPicImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessSignPicImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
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
import java.io.InputStream;

/**
 * n38 电子签名
 */
public class N38Sign extends BasicActivity implements
        View.OnClickListener, InteractWithPos {
    /**
     * Message codes for handler. SIGN_FAILED messages may carry a text in msg.obj. COLSE_DIALOG is
     * the final success step, which cleans up and navigates.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    private static final int COLSE_DIALOG = 2;
    private static final int NO_SIGNAGUTER = -2;
    private ElecSignNew elecSign = null;
    private String fileDir;
    /**
     * Pipeline files in the app's files directory, set in setupViews. srcmapPath holds the first
     * BMP, monochromeMapPath holds the single-colour BMP, and jbgPath holds the JBIG output whose
     * bytes are uploaded.
     */
    private String jbgPath, monochromeMapPath;
    private String srcmapPath;// 电子签名
    private DialogLoading loadingDialog;
    /**
     * Mode read from the intent extra of the same name, with a default of 2. Values 0 and 1 mean
     * an existing order described by toSignOrderInfo, and 0 also skips drawing and resends stored
     * data.
     */
    private int signFlag = 2;
    /**
     * Raw JBIG file bytes filled by takeScreenShot. buildData hex-encodes them whenever signFlag
     * is not 0.
     */
    private byte[] signPic;

    private String retrievalReferenceNumber;
    private TradeItemBean toSignOrderInfo = null;

    /**
     * MAC handoff for generateMacWithPos: the device callback writes oldMac, and the polling loop
     * copies it into mac once it is non-null and differs from the previous mac.
     */
    private String mac = null;
    private String oldMac = null;
    private RigntsHintDialog dialog;
    private RigntsHintDialog cancleDialog;
    private PerfectBillBean mPerfectBillBean;
    private CircleProgressBar mCircleProgressBar;
    private static String TAG = "trading_err_n38";
    private String activityFlag;
    /**
     * Analytics detail text built in onCreate. Each failure path puts prefix plus a reason in
     * front of it, so repeated failures in one session keep making it longer.
     */
    private String uMengValue = "";
    private String prefix = "n38";

    //进度条当前值
    private int current;

    /**
     * Result of the optional bill-question request. Only a "0000" return code stores the bean,
     * which COLSE_DIALOG then uses to decide whether to open the bill screen.
     */
    private SimpleObserver<JSONEntity<PerfectBillBean>> mBillObserver = new SimpleObserver<JSONEntity<PerfectBillBean>>() {
        @Override
        public void onParse(JSONEntity<PerfectBillBean> jsonEntity) {
            if ("0000".equals(jsonEntity.getReturnCode())) {
                mPerfectBillBean = jsonEntity.getObject();
            }
        }
    };

    /*******************************
     * Handler
     *********************************************/
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Every message first closes the Tools dialog and sets AppContext.updateOrders, whatever
        // the outcome.
        @Override
        public void handleMessage(Message msg) {
            Tools.closeDialog();
            AppContext.updateOrders = true;
            switch (msg.what) {
            case SIGN_SUCCESS:
                // On success with a progress bar, navigation waits until the bar finishes drawing
                // its hook and its callback posts COLSE_DIALOG. Without a bar, COLSE_DIALOG is
                // posted at once.
                if (mCircleProgressBar != null) {
                	// Setting 100 ends the spinning loop started in btnClick.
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
            case NO_SIGNAGUTER:
                if (loadingDialog != null) {
                    loadingDialog.closeDialog();
                }
                Tools.showNotify(N38Sign.this, getString(R.string.plz_sign));
                break;
            case SIGN_FAILED:
                current = 100;
                if (loadingDialog != null) {
                    loadingDialog.closeDialog();
                }
                // Only the JBIG file is removed here. The hex saved under sign_pic_ stays, and
                // that is the value a signFlag 0 run reads to resend.
                deleteTempFile(false);
                if(msg.obj != null){
                	String errorLine = (String)msg.obj;
                }
                // The dialog is built once and reused on later failures. Its cancel button only
                // dismisses it, which leaves the user on the canvas to sign again.
                if(dialog == null){
                    dialog = new RigntsHintDialog(N38Sign.this, "EIGHT", getResources().getString(R.string.sign_failed_dia), "", new RigntsHintDialog.CancelCallback() {
                        @Override
                        public void handleCancel() {
                            dialog.dismiss();
                        }
                    });
                }
                dialog.show();
                break;
            case COLSE_DIALOG:
                if (loadingDialog != null) {
                    loadingDialog.closeDialog();
                }

                // undoCount drops by one per successful upload but never goes below zero.
                if (AppContext.undoCount > 0) {
                    AppContext.undoCount--;
                }
                // Success removes both the JBIG file and the stored hex for this retrieval
                // reference number.
                deleteTempFile(true);
                // The bill screen opens only when the server returned isShow "Y". Otherwise the
                // user goes to trade management with fromSign "Y" and this activity finishes.
                if (mPerfectBillBean != null && "Y".equals(mPerfectBillBean.getIsShow())) {
                    Tools.startTradingActivity(N38Sign.this, mPerfectBillBean);
                } else {
                    Intent intent = new Intent(N38Sign.this,
                            UITradeManageActivity.class);
                    intent.putExtra("fromSign", "Y");
                    startActivity(intent);
                    finish();

                }
                break;
            }
        }
    };

    /**
     * Deletes the JBIG output, and with delKV true also removes the stored signature hex keyed by
     * the current retrievalReferenceNumber. The two BMP files are left in place.
     */
    private void deleteTempFile(boolean delKV) {
        File picFile = new File(jbgPath);
        if (picFile.exists()) {
            picFile.delete();
        }
        if (delKV) {
            A.i("del sign-pic data from local, key:sign_pic_"
                    + retrievalReferenceNumber);
            AppContext.commonDelData(N38Sign.this, "sign_pic_"
                    + retrievalReferenceNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign_new);
        Tools.figureCount(this, "load_trade_sign");
        // Base analytics text of customer number, device serial, app version, phone model and OS
        // level, used by all error events in this activity.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
                + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL
                + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:"
                + Build.VERSION.RELEASE;
        setupViews();
        // The bill question is fetched only when AppContext.isPerfectAuth is set. Otherwise
        // mPerfectBillBean stays null and success always goes to trade management.
        if (AppContext.isPerfectAuth) {
            MobileExtraserverModel.getInstance().perfectBillQuestion(mBillObserver);
        }
    }

    private void setupViews() {
        TextView amount = (TextView) findViewById(R.id.amount);
        amount.setText(AppContext.amountForShow);
        TextView name = (TextView) findViewById(R.id.customer_name_090);
        name.setText(AppContext.getCustomerName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
        fileDir = this.getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        TextView returnBtn = (TextView) findViewById(R.id.tv_header_left_btn);
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.tv_header_title);
        title.setText("电子签名");

        // Confirm starts disabled. MyOnTouchListener enables it on the first finger move, and
        // Clear disables it again.
        findViewById(R.id.sign_sure).setEnabled(false);
        elecSign.setOnTouchListener(new MyOnTouchListener());
        Intent intent = getIntent();
        retrievalReferenceNumber = intent
                .getStringExtra("retrievalReferenceNumber");
        signFlag = intent.getIntExtra("signFlag", 2);

        activityFlag = intent.getStringExtra("activity_flag");
        // For an existing order the intent must carry toSignOrderInfo, or the next line throws
        // NullPointerException. Its values overwrite the shared AppContext transaction fields that
        // buildData reads, replace the intent's retrieval reference number with the order's
        // external id, and load field 55 from the sign_f55_ key.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (TradeItemBean) intent
                    .getSerializableExtra("toSignOrderInfo");
            amount.setText(toSignOrderInfo.getAmount());
            AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
            AppContext.amountForShow = toSignOrderInfo.getAmount();
            AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
            retrievalReferenceNumber = toSignOrderInfo.getExternalId();
            AppContext.batchNo = toSignOrderInfo.getBatchNo();
            AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
            AppContext.field55ForSign = AppContext.commonReadData(N38Sign.this, "sign_f55_" + retrievalReferenceNumber);
        }

        // Mode 0 starts the upload right away on the pool, with no drawing and no watermark.
        // buildData then reads the stored hex instead of signPic.
        if (signFlag == 0) {
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    buildData();
                }
            });
        } else {
            // 水印文字：前4字节与后4字节异或
            byte[] tmerchantNo;
            // Inside this else branch signFlag is never 0, so this test holds only for 1.
            if (signFlag == 0 || signFlag == 1) {
                // Watermark source for an existing order: the trade date with dashes removed,
                // followed by the external id, packed as BCD (two digits per byte). Other modes
                // use the intent's uniqueSrc. At least 8 bytes, or 16 digits, are needed, or the
                // arraycopy calls below throw.
                tmerchantNo = ISO8583Utile.string2Bcd(toSignOrderInfo
                        .getTradeDate().replace("-", "")
                        + toSignOrderInfo.getExternalId());
            } else {
                String uniqueSrc = intent.getStringExtra("uniqueSrc");
                tmerchantNo = ISO8583Utile.string2Bcd(uniqueSrc);
            }
            // Splits the first 8 bytes into two 4-byte halves and ignores any later bytes. For
            // example, BCD bytes 12 34 56 78 00 00 00 01 give a head of 12345678 and a tail of
            // 00000001. getXorbyte combines the halves, and the result is shown in hex as the
            // canvas watermark text.
            byte[] head = new byte[4];
            byte[] tail = new byte[4];
            System.arraycopy(tmerchantNo, 0, head, 0, 4);
            System.arraycopy(tmerchantNo, 4, tail, 0, 4);
            byte[] sresult = ISO8583Utile.getXorbyte(head, tail, 4);
            String result = ISO8583Utile.bytesToHexString(sresult);
            elecSign.setWaterMarkText(result);
        }
    }

    /**
     * The cancel dialog is created once. Its cancel callback leaves for trade management with
     * fromSign "N" and finishes this activity. It is reached only from the back actions in the
     * new-purchase mode.
     */
    private void showCancelDialog() {
        if (cancleDialog == null) {
            cancleDialog = new RigntsHintDialog(this, "TEN", new RigntsHintDialog.CancelCallback() {
                @Override
                public void handleCancel() {
                    Intent intent = new Intent(N38Sign.this,
                            UITradeManageActivity.class);
                    intent.putExtra("fromSign", "N");
                    startActivity(intent);
                    finish();
                }
            });
        }
        cancleDialog.show();
    }

    /**
     * Checks run in order and stop at the first miss: a signature exists, it passed the watermark
     * check, it has at least 3 strokes (2 are rejected), the network is up, and the POS device is
     * connected.
     */
    private void btnClick() {// 确认签名
        if (!elecSign.isSigned()) { // 没有签名
            Tools.showNotify(this, getString(R.string.sign_tips));
            return;
        }
        if (!elecSign.isViaWaterMask()) { // 没有经过水印
            Tools.showNotify(this, getString(R.string.resign_tips));
            return;
        }
        if (elecSign.getStrokeCount() < 3) { // 至少签三笔
            Tools.showNotify(this, getString(R.string.stroke_limit));
            return;
        }
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }
        if (AppContext.posExist) {
            // A new loading dialog is made on each confirm. Its progress bar is kept so the
            // handler can attach the hook callback on success.
            loadingDialog = new DialogLoading(N38Sign.this, "TWO");
            mCircleProgressBar = loadingDialog.mCircleProgressBar;
            current = 0;
            AppContext.mPool.execute(new Runnable() {

                @Override
                public void run() {
                    // Counts 1 to 99, wraps back to 1, and steps once every 50 ms until the
                    // handler sets current to 100. One more pass then ends the loop.
                    while (current<=100) {
                        if (current==99) {
                            current=0;
                        }
                        current++;
                        mCircleProgressBar.setProgress(current);
                        delay();
                    }

                }
            });
            // The image pipeline and the network send run on the pool. If the thread throws, a
            // failure message is sent to the handler.
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // buildData catches all of its own exceptions, so this catch reports
                        // image-step errors as SIGN_FAILED with the N19 text.
                        takeScreenShot();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, ":N19"));
                    }
                }
            });

        } else {
            Tools.showNotify(this, getString(R.string.device_out));
        }
    }

    /**
     * Pipeline: view bitmap, then black and white, then BMP at srcmapPath, then decode, then
     * monochrome BMP, then a JBIG file, then bytes. Each failed step is logged to analytics and
     * reported to the handler as a failure, and buildData is not called.
     */
    public void takeScreenShot() throws Exception {

        // The view bitmap is made black and white, turned into a byte matrix by Compressor and
        // written as a BMP at srcmapPath. The bitmap is recycled once its bytes are taken.
        Bitmap bitmap = elecSign.getViewBitmap(true);
        bitmap = PicTools.convertToBlackWhite(bitmap);
        byte[][] result = Compressor.img2Byte(bitmap);
        bitmap.recycle();
        Compressor.writeBytesToBmp(result, srcmapPath);

        Bitmap compressImage = null;
        try {
            // If BitmapFactory returns null, the same file is read again through openFileInput,
            // because srcmapPath is the files directory plus "sign.bmp". A thrown exception is
            // only logged here; compressImage stays null and the null branch below sends the
            // failure.
            compressImage = BitmapFactory.decodeFile(srcmapPath);
            if (compressImage == null) {
                InputStream in = openFileInput("sign.bmp");
                compressImage = PicTools.getBitmap(in, this);
            }
        } catch (Exception e) {
            uMengValue = prefix + "decode file exception" + e + uMengValue;
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG,
                    uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this),
                    AppContext.event_sign_err_id, uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id,
                    AppContext.event_get_pic_error_id,
                    AppContext.event_machines_n38_id);
            Tools.figureCount(this, AppContext.event_machines_type_id,
                    AppContext.event_machines_n38_id,
                    AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id,
                    Tools.getUmengAppCode(this),
                    AppContext.event_get_pic_error_id);
        }

        if (compressImage != null) {
            BitmapConvertor convertor = new BitmapConvertor();
            // Writes the single-colour BMP at monochromeMapPath. A false result means the
            // conversion failed.
            boolean isBlackWhite = convertor.convertBitmap(compressImage,
                    monochromeMapPath);
            if (isBlackWhite) {
                // Native JBIG encoding, where only status 0 counts as success. The file bytes then
                // go into signPic and buildData runs on this same pool thread.
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    signPic = Tools.readFileSdcard(jbgPath);
                    buildData();
                } else {
                    // Each of the three failure branches sends one SIGN_FAILED with no text and
                    // logs the same six analytics events; only the reason put in front of
                    // uMengValue differs.
                    uMengValue = prefix + "status is not 0" + uMengValue;
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
                    Tools.dataCount(this, AppContext.event_sign_err_id, TAG,
                            uMengValue);
                    Tools.dataCount(this, AppContext.event_init_err_id, TAG,
                            uMengValue);
                    Tools.dataCount(this, Tools.getUmengAppVersion(this),
                            AppContext.event_sign_err_id, uMengValue);
                    Tools.figureCount(this, AppContext.event_machines_step_4_id,
                            AppContext.event_get_pic_error_id,
                            AppContext.event_machines_n38_id);
                    Tools.figureCount(this, AppContext.event_machines_type_id,
                            AppContext.event_machines_n38_id,
                            AppContext.event_get_pic_error_id);
                    Tools.figureCount(this, AppContext.event_version_id,
                            Tools.getUmengAppCode(this),
                            AppContext.event_get_pic_error_id);
                }
            } else {// 转换单色图失败
                // The monochrome conversion reported failure.
                uMengValue = prefix + "flag is false" + uMengValue;
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
                Tools.dataCount(this, AppContext.event_sign_err_id, TAG,
                        uMengValue);
                Tools.dataCount(this, AppContext.event_init_err_id, TAG,
                        uMengValue);
                Tools.dataCount(this, Tools.getUmengAppVersion(this),
                        AppContext.event_sign_err_id, uMengValue);
                Tools.figureCount(this, AppContext.event_machines_step_4_id,
                        AppContext.event_get_pic_error_id,
                        AppContext.event_machines_n38_id);
                Tools.figureCount(this, AppContext.event_machines_type_id,
                        AppContext.event_machines_n38_id,
                        AppContext.event_get_pic_error_id);
                Tools.figureCount(this, AppContext.event_version_id,
                        Tools.getUmengAppCode(this),
                        AppContext.event_get_pic_error_id);
            }
        } else {// 解码bitmap是null
            // Neither the decode nor the stream fallback produced a bitmap.
            uMengValue = prefix + "inputBitmap is null" + uMengValue;
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
            Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
            Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
            Tools.dataCount(this, Tools.getUmengAppVersion(this),
                    AppContext.event_sign_err_id, uMengValue);
            Tools.figureCount(this, AppContext.event_machines_step_4_id,
                    AppContext.event_get_pic_error_id,
                    AppContext.event_machines_n38_id);
            Tools.figureCount(this, AppContext.event_machines_type_id,
                    AppContext.event_machines_n38_id,
                    AppContext.event_get_pic_error_id);
            Tools.figureCount(this, AppContext.event_version_id,
                    Tools.getUmengAppCode(this),
                    AppContext.event_get_pic_error_id);
        }
    }

    /**
     * Builds the 8583 signature message, encodes it, sends it and maps the result to one handler
     * message. It runs on a pool thread, and every exception is caught and reported, never thrown.
     */
    private void buildData() {
        try {
            ExtendPayBean bean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            bean.setTransType(TransType.SIGNATURE);
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            // Message type code "22" is fixed for this request.
            unionPayBean.setMsgTypeCode("22");

            String sign = null;
            // Signature source: mode 0 reads the stored hex, while other modes hex-encode signPic
            // and save it under sign_pic_ before sending. The success path later deletes that key.
            if (signFlag == 0) {
                A.i("read sign-pic data from local, key:sign_pic_"
                                + retrievalReferenceNumber);
                sign = AppContext.commonReadData(N38Sign.this, "sign_pic_"
                        + retrievalReferenceNumber);
                A.i("read sign-pic data from local, value:" + sign);
            } else {
                A.i("save sign-pic data to local, key:sign_pic_"
                                + retrievalReferenceNumber);
                sign = ISO8583Utile.bytesToHexString(signPic);
                A.i("debug- sign size:" + sign.length());
                // The limit is 3000 hex characters, or 1500 bytes. A 1600-byte JBIG file gives
                // 3200 characters and fails with the too-long text before anything is saved or
                // sent.
                if (sign.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(N38Sign.this, "sign_pic_"
                        + retrievalReferenceNumber, sign);
                A.i("save sign-pic data to local, value:" + sign);
            }
            unionPayBean.setSwitchingData(sign);
            bean.setUnionPayBean(unionPayBean);

            // The encoder is given this activity as InteractWithPos.
            byte[] ret = PosMessageEncoder.encoding(bean, N38Sign.this);

            A.i("debug- sign size:" + sign.length());
            RequestSignPicBean requestBean = new RequestSignPicBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.loginKey = AppContext.getLoginKey();
            requestBean.macKey = AppContext.getMacKey();
            requestBean.operatorCode = AppContext.getOperatorCode();
            // The data tag is the fixed "3000" for an existing order; for a new purchase it is the
            // current AppContext.timeTrace.
            if (signFlag == 0 || signFlag == 1) {
                requestBean.setData(ret, "3000");
            } else {
                requestBean.setData(ret, String.valueOf(AppContext.timeTrace));
            }
            A.i("current-purchase-time:" + AppContext.timeTrace);
            ResponseSignPicBean response = null;
            // Activity flag "kc" selects BusinessSJCzSignPicImpl, and any other value uses
            // BusinessSignPicImpl. Both take the same request bean.
            if("kc".equals(activityFlag)){
                response = new BusinessSJCzSignPicImpl().send(requestBean);
            }else{
                BusinessSignPicImpl sendImpl = new BusinessSignPicImpl();
                A.i("debug- encoding2");
                response = sendImpl.send(requestBean);
            }
            A.i("debug- send" + response.responseCode);
            // Success needs two levels of "00": first the transport response code, then the code
            // in the decoded 8583 reply. An inner failure appends its code to ":N20#", so an inner
            // "05" gives ":N20#05".
            if ("00".equals(response.responseCode)) {
                UnionPayBean bean2 = PosMessageDecoder.decoding(
                        response.msg8583, N38Sign.this);
                A.i("debug- send2" + bean2.responseCode);
                if ("00".equals(bean2.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N20#" + bean2.getResponseCode());
                }
            } else if ("01".equals(response.responseCode)
                    || "02".equals(response.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_other_code));
            }
        } catch (MacCheckException me) {
            // MAC errors of type 1 show the phone MAC text, and all other types show the 8583 MAC
            // text.
            if (1 == me.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            A.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N21");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.clear:// 清除
            Tools.dataCount(N38Sign.this, AppContext.event_id, "sign_n38",
                    "重新签名");
            // Clearing resets the canvas and disables confirm until the next finger move.
            elecSign.clearCanvas();
            findViewById(R.id.sign_sure).setEnabled(false);
            break;
        case R.id.sign_sure:// 确认签名
            Tools.dataCount(N38Sign.this, AppContext.event_id, "sign_n38",
                    "确认签名");
            btnClick();
            break;
        case R.id.tv_header_left_btn:
            Tools.dataCount(N38Sign.this, AppContext.event_id, "sign_n38",
                    "返回");
            // Modes 0 and 1 go straight to trade management without a fromSign extra. Other modes
            // ask first through the cancel dialog.
            if (signFlag == 0 || signFlag == 1) {
                startActivity(new Intent(this, UITradeManageActivity.class));
                finish();
            } else {
                showCancelDialog();
            }
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The volume keys are consumed and ignored. Back follows the same rules as the header back
        // button, and other keys get the default handling.
        switch (keyCode) {
        case 25: // KeyEvent.KEYCODE_VOLUME_DOWN
            return true;
        case 24:// KeyEvent.KEYCODE_VOLUME_UP:
            return true;
        case 4:// KeyEvent.KEYCODE_BACK:
            if (signFlag == 0 || signFlag == 1) {
                startActivity(new Intent(this, UITradeManageActivity.class));
                finish();
            } else {
               showCancelDialog();
            }
            return true;
        default:
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    /**
     * Enables confirm once the finger moves. It returns false, so the canvas still receives every
     * event and draws the stroke.
     */
    private class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) { // 判断手指的动作
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // 手指点击
                break;
            case MotionEvent.ACTION_MOVE:
                findViewById(R.id.sign_sure).setEnabled(true);
                break;
            case MotionEvent.ACTION_UP: // 手指离开
                break;
            default:
                break;
            }
            return false;
        }
    }

    /**
     * Asks the device for a MAC of value, with argument 3, and waits for the asynchronous callback
     * by polling. It is called from a pool thread, so the sleeps do not block the UI.
     */
    @Override
    public String generateMacWithPos(String value) {
        AppContext.deviceDao.getMACValue(value, 3, new EventListener.MacListener() {

            @Override
            public void isTimeout(boolean isTimeout) {
                // On timeout the callback logs the error events, reports SIGN_FAILED with the
                // standby text and resets mac to null. The polling loop below keeps running to its
                // limit unless oldMac changes.
                if (isTimeout) {
                    uMengValue = prefix + "计算mac失败" + uMengValue;
                    Tools.dataCount(N38Sign.this,
                            AppContext.event_get_mac_err_id, TAG, uMengValue);
                    Tools.dataCount(N38Sign.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(N38Sign.this,
                            Tools.getUmengAppVersion(N38Sign.this),
                            AppContext.event_get_mac_err_id, uMengValue);
                    Tools.figureCount(N38Sign.this,
                            AppContext.event_machines_step_4_id,
                            AppContext.event_count_mac_error_id,
                            AppContext.event_machines_n38_id);
                    Tools.figureCount(N38Sign.this,
                            AppContext.event_machines_type_id,
                            AppContext.event_machines_n38_id,
                            AppContext.event_count_mac_error_id);
                    Tools.figureCount(N38Sign.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(N38Sign.this),
                            AppContext.event_count_mac_error_id);
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.pos_standby));
                    mac = null;
                }
            }

            @Override
            public void getMacValue(String macValue) {
                oldMac = macValue;
                A.i("call back oldMac" + oldMac);
            }

        });

        // 循环计算获取mac结果
        int i = 0;
        // Polls every 200 ms for up to 101 rounds, about 20 seconds, and stops as soon as oldMac
        // is non-null and differs from mac. An interrupted sleep skips i++, so interruptions do
        // not use up rounds. If no new value arrives, the method returns whatever mac holds, which
        // is null if no MAC was ever received.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (null != oldMac && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // 被中断时继续等待
            }
        }
        A.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng page tracking, paired with the start calls in onResume.
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(N38Sign.this);
    }

    @Override
    public void finish() {
        // Requests a garbage collection and drops the handler reference before the activity
        // finishes.
        System.gc();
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
     *  延时50毫秒。
     *
     */
    void delay() {
        // The progress animation's step: 50 ms per count, so one 1-to-99 cycle takes about 5
        // seconds. An interruption is printed and the step returns early.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
