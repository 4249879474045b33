/*
 * Captures a handwritten signature, turns it into a compressed image and uploads it as an ISO 8583
 * signature message, then sends the user to a result screen. setupViews reads the intent: with
 * signFlag 0 it resends stored signature data right away; otherwise it stamps the canvas with a
 * watermark taken from an order code. The confirm button runs takeScreenShot on a worker thread,
 * which builds the .jbg bytes and calls buildData to encode, send, decode and post one result code
 * to handler on the UI thread. Transaction values are shared through static AppContext fields.
 * This activity is also passed to the encoder and decoder as their InteractWithPos.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.n38;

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
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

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
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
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
import java.io.FileInputStream;

/**
 * 电签界面.
 */
public class N38Sign extends Activity implements OnClickListener, InteractWithPos {

    /**
     * 自定义错误code，表示没有签名.
     */
    private static final int NO_SIGNAGUTER = -2;
    
    /** 自定义错误code，表示签名失败 */
    private static final int SIGN_FAILED = -1;

    /** 自定义code，表示签名成功. */
    private static final int SIGN_SUCCESS = 1;
    
    /**
     * Order given in the intent when signFlag is 0 or 1; setupViews copies its fields into
     * AppContext, which is where buildData reads them.
     */
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

    // 原始图片
    private String srcmapPath;
    // 二值图
    private String monochromeMapPath;
    // 签名图片
    private String jbgPath;

    /**
     * App-private files directory with a trailing slash; every working file path below starts with
     * it.
     */
    private String fileDir;

    /**
     * Sent as the retrieval reference number and used as the suffix of the storage key "sign_pic_"
     * + value; in order modes it is replaced by the order number.
     */
    private String retrievalReferenceNumber;

    /**
     * The value "kc" selects BusinessSJCzSignPicImpl for sending and UIKcSuccessOrFail for the
     * result.
     */
    private String activityFlag;

    /**
     * Mode from the intent, default 2: 0 resends stored data without drawing, 1 signs an existing
     * order, and other values sign the current purchase using "uniqueSrc" and
     * AppContext.timeTrace.
     */
    private int signFlag = 2;

    private ElecSign elecSign = null;

    /**
     * Compressed .jbg bytes read by takeScreenShot; buildData hex-encodes them.
     */
    private byte[] signPic;

    /**
     * mac holds the value last returned by generateMacWithPos and oldMac the latest value from the
     * device callback; a new MAC is detected when the two differ.
     */
    private String mac = null;
    private String oldMac = null;

    /**
     * Created as a field, so it is bound to the main thread; worker threads post results here so
     * that dialogs and navigation run on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message closes the progress dialog and marks the order list for refresh,
            // whatever the outcome.
            MeTools.closeDialog();
            AppContext.updateOrders = true;
            String errString;
            switch (msg.what) {
                case SIGN_SUCCESS:
                	// On success the stored hex signature is removed too, so a later signFlag 0
                	// run has nothing left to resend.
                	deleteTempFile(true);
                    if ("kc".equals(activityFlag)) {
                        Intent intent = new Intent(N38Sign.this,
                                UIKcSuccessOrFail.class);// 签名成功后去成功页面
                        intent.putExtra("state", "succ");
                        startActivity(intent);
                        finish();
                    } else {
                        showResultDialog(getString(R.string.sign_success));
                    }
                    break;
                case SIGN_FAILED:
                	// On failure the stored signature is kept, so it can be resent later in
                	// signFlag 0 mode.
                	deleteTempFile(false);
                    // obj holds either an error code suffix such as ":N19" or a full message
                    // string; it is formatted into R.string.sign_failed.
                    errString = (msg.obj == null) ? "" : (String) msg.obj;
                    if ("kc".equals(activityFlag)) {
                        Intent intent = new Intent(N38Sign.this,
                                UIKcSuccessOrFail.class);// 签名失败后去失败页面
                        intent.putExtra("state", "fail");
                        startActivity(intent);
                        finish();
                    } else {
                        showResultDialog(getString(R.string.sign_failed, errString));
                    }
                    break;
                case NO_SIGNAGUTER:
                    MeTools.showToast(N38Sign.this, getString(R.string.plz_sign));
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * 删除签名相关的临时文件
     * @param deleteKey 是否同时删除本地保存的签名数据
     */
    private void deleteTempFile(boolean deleteKey) {
    	// jbgPath is set in setupViews before any worker thread starts, so it is never null when a
    	// result arrives.
    	File jbgFile = new File(jbgPath);
    	if(jbgFile.exists()){
    		jbgFile.delete();
    	}
    	
    	if(deleteKey){
    		// The key must match the one used in buildData for saving and reading.
    		MeA.i("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
    		AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        setupViews();
    }

    /**
     * init views and variables for the following operations.
     */
    private void setupViews() {
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
                .setText(AppContext.getMerchantName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
        // The three paths are the stages of takeScreenShot: raw bitmap, monochrome bitmap and the
        // JBIG output that is sent.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign" + ".bmp";
        jbgPath = fileDir + "test" + ".jbg";
        monochromeMapPath = fileDir + "signature" + ".bmp";

        // receive parameters from previous activities
        Intent intent = getIntent();
        // May be overwritten below by the order number.
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        signFlag = intent.getIntExtra("signFlag", 2);
        activityFlag = intent.getStringExtra("activity_flag");
        // Order modes expect toSignOrderInfo in the intent; its values replace the purchase
        // globals so buildData sends the order's card, amount, batch and trace numbers.
        if (signFlag == 0 || signFlag == 1) {
        	toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");
        	AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
        	AppContext.amountForShow = toSignOrderInfo.amount;
        	AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
        	retrievalReferenceNumber = toSignOrderInfo.orderNo;
        	AppContext.batchNo = toSignOrderInfo.batchNo;
        	AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }

        // No drawing is needed here. buildData does network work, so it runs off the UI thread
        // behind an uncancelable dialog, and the watermark setup is skipped.
        if (signFlag == 0) { // 从本地获取签名数据并直接上送
            MeTools.showDialogUnCancelable(this);
            new Thread() {
                @Override
                public void run() {
                    buildData();
                }
            }.start();
            return;
        }
        
        String oriCode = null;
        if (signFlag == 0 || signFlag == 1) {
        	// Takes characters 5 to 9 of the order time, with dashes removed, and appends the
        	// order number; for a year-month-day time this gives month and day digits.
        	oriCode = toSignOrderInfo.orderTime.substring(5, 10).replace("-", "") + toSignOrderInfo.orderNo;
		} else {
			oriCode = getIntent().getStringExtra("uniqueSrc");
		}
		// 水印文字：前后两半字节异或
		byte[] keyBytes = ISO8583Utile.string2Bcd(oriCode);
		byte[] preHalf = new byte[4];
		byte[] rearHalf = new byte[4];
		
		System.arraycopy(keyBytes, 0, preHalf, 0, 4);
		System.arraycopy(keyBytes, 4, rearHalf, 0, 4);
		
		byte[] xorByte = ISO8583Utile.getXorbyte(preHalf, rearHalf, 4);
		String waterMaskText = ISO8583Utile.bytesToHexString(xorByte);
		
		// btnClick later refuses the signature unless the canvas reports it was drawn over this
		// watermark.
		elecSign.setWaterMarkText(waterMaskText);
		
    }

    /**
     * show confirm result dialog.
     * @param text tip
     */
    private void showResultDialog(String text) {
        MeTools.closeDialog();
        // Re-enables the canvas before offering the two ways forward: a new sale or the order
        // list.
        elecSign.setEnabled(true);
        new SignDialog.Builder(this)
                .setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A VIP flag of "S" or "Y" opens the VIP sale screen with the stored VIP
                        // content; any other value opens the normal one.
                        if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {// 贵宾用户消费
                            Intent intent = new Intent(N38Sign.this, ConsumeScreenVip.class);
                            intent.putExtra("content", AppContext.getVipContent());
                            startActivity(intent);
                        } else {// 非贵宾用户消费
                            startActivity(new Intent(N38Sign.this, ConsumeScreen.class));
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.refresh_order_list,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(
                                        new Intent(N38Sign.this, MeOrderScreen.class));
                                finish();
                            }
                        }).create().show();
    }

    /**
     * show cancel reversale tip dialog.
     */
    private void showCancelDialog() {
        // Uses a custom title view holding the reversal tip. OK leaves for the order list, and the
        // negative button only dismisses, so signing can go on.
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.me_dialog_content, null);
        ((TextView) layout.findViewById(R.id.dialog_content_tv))
                .setText(R.string.reversale_tips);
        new AlertDialog.Builder(this).setCustomTitle(layout).setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(N38Sign.this, MeOrderScreen.class));
                        finish();
                    }
                }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * check whether the view is signed.
     */
    private void btnClick() {
        // Checks run in order, and the first one that fails shows its own toast: not signed, not
        // over the watermark, no network, POS not connected.
        if (!elecSign.isSigned()) {
            MeTools.showToast(this, getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()){
        	MeTools.showToast(this, getString(R.string.resign_tips));
        } else if (!MeTools.isNetAvail(this)) {
            MeTools.toastNoNetWork(this);
        } else {
            // A POS device is needed because the message MAC is requested from it during encoding.
            if (AppContext.posExist) {
                MeTools.showDialogUnCancelable(this);
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            // Any exception from image conversion or sending is reported as
                            // failure ":N19".
                            takeScreenShot();
                        } catch (Exception e) {
                            // Reported through the handler, which closes the progress dialog.
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N19");
                        }
                    }

                }.start();

            } else {
                MeTools.showToast(this, getString(R.string.device_out));
            }
        }
    }

    /**
     * Screenshots to build the sign byte[].
     * @throws Exception e
     */
    public void takeScreenShot() throws Exception {
        // 获取屏幕
        Bitmap bm = elecSign.getViewBitmap(true);
        bm = PicTools.convertToBlackWhite(bm);
        byte[][] bt = Compressor.img2Byte(bm);
        // The bitmap can be recycled here because only the extracted byte matrix is used after
        // this.
        bm.recycle();
        // 保存原图
        Compressor.writeBytesToBmp(bt, srcmapPath);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(srcmapPath);
            if (bitmap == null) {
                // Fallback read of the same sign.bmp file through openFileInput when decodeFile
                // returns null.
                FileInputStream fis = openFileInput("sign.bmp");
                bitmap = PicTools.getBitmap(fis, this);
            }
        } catch (Exception e) {
            MeA.e("BitmapFactory.decode exception" + e);
        }
        // If any conversion step fails, nothing is sent and a failure is posted.
        if (bitmap != null) {
        	BitmapConvertor converter = new BitmapConvertor();
        	// Both conversions must succeed, and bmp2jbg must return 0, before anything is sent; a
        	// failure at any stage falls through to the SIGN_FAILED post at the end.
        	if (converter.convertBitmap(bitmap, monochromeMapPath) &&
                    JbigTools.bmp2jbg(monochromeMapPath, jbgPath) == 0) {
                signPic = MeTools.readFileSdcard(jbgPath);
                buildData();
                return;
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
    }

    /**
     * Builds the signature transaction from AppContext values and the signature hex, encodes it,
     * sends it and posts exactly one result to handler on every exit path, including each caught
     * exception. It runs on a worker thread.
     */
    private void buildData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGNATURE);
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("22");
            String sign;
            // Mode 0 sends the hex saved by an earlier attempt under the same reference key.
            if (signFlag == 0) { // 从本地读取签名数据
                MeA.i("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
                sign = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
                MeA.i("read sign-pic data from local, value:" + sign);
            } else {
                // 写入本地存储
                MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
                sign = ISO8583Utile.bytesToHexString(signPic);
                MeA.i("debug- sign size:" + sign.length());

                // Hex doubles the length, so the limit of 3000 characters allows 1500 image bytes;
                // a longer signature fails before anything is saved or sent.
                if (sign.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                    return;
                }
                // Saved before sending, so a failed upload can be resent later with signFlag 0.
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, sign);
                MeA.i("save sign-pic data to local, value:" + sign);
            }
            unionPayBean.setSwitchingData(sign);
            extendPayBean.setUnionPayBean(unionPayBean);

            // 编码
            byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);
            
            MeA.i("debug- sign size:" + sign.length());

            RequestSignPicBean signPicBean = new RequestSignPicBean();
            signPicBean.field5 = AppContext.getDevUniqueID();
            signPicBean.loginKey = AppContext.getLoginKey();
            signPicBean.macKey = AppContext.getMacKey();
            signPicBean.operatorCode = AppContext.getOperatorCode();
            // Order modes pass the fixed "3000" as the second argument, while the purchase mode
            // passes the current purchase time trace.
            if (signFlag == 0 || signFlag == 1) {
            	signPicBean.setData(msg8583, "3000");
            } else {
                signPicBean.setData(msg8583, String.valueOf(AppContext.timeTrace));
            }
            MeA.i("current-purchase-time:" + AppContext.timeTrace);

            ResponseSignPicBean responseBean = null;

            if ("kc".equals(activityFlag)) {
                responseBean = new BusinessSJCzSignPicImpl().send(signPicBean);
            } else {
                BusinessSignPicImpl ksweb = new BusinessSignPicImpl();
                MeA.i("debug- encoding2");
                responseBean = ksweb.send(signPicBean);
            }
            MeA.i("debug- send" + responseBean.responseCode);

            // Success needs two checks: a transport response code of "00", and then "00" in the
            // decoded 8583 response. Codes "01" and "02" are shown as a phone MAC error.
            if ("00".equals(responseBean.responseCode)) {
                UnionPayBean bean = PosMessageDecoder.decoding(responseBean.msg8583, this);
                MeA.i("debug- send2" + bean.responseCode);
                if ("00".equals(bean.getResponseCode())) {
                	UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                	UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N20#" + bean.getResponseCode());
                }
            } else if ("01".equals(responseBean.responseCode) ||
                    "02".equals(responseBean.responseCode)) {
            	UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
            	UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_other_code));
            }
        } catch (MacCheckException e) {
        	String msg = "";
            // errorType 1 is reported as a phone MAC error; any other type is reported as an 8583
            // message MAC error.
            if (1 == e.errorType) {
            	msg = getString(R.string.error_phone_mac);
            } else {
            	msg = getString(R.string.error_msg_8583_mac);
            }
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, msg);
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N21");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                // Clears only the strokes; the watermark text set in setupViews is not reset here.
                elecSign.clearCanvas();
                break;
            case R.id.sign_sure:
                btnClick();
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Volume keys are consumed so they do nothing on this screen.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Order modes go straight back to the order list; the current purchase mode asks
                // first through the reversal tip dialog.
                if (signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(this, MeOrderScreen.class));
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

    @Override
    public String generateMacWithPos(String data) {
        // The device answers asynchronously: getMacValue stores the result in oldMac, and a
        // timeout posts a failure and clears mac.
        AppContext.deviceDao.getMACValue(data, 3, new EventListener.MacListener() {
            @Override
            public void isTimeout(boolean outTime) {
                if (outTime) {
                	UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.pos_standby));
                    mac = null;
                }

            }

            @Override
            public void getMacValue(String macValue) {
                oldMac = macValue;
                MeA.i("call back oldMac" + oldMac);
            }
        });
        // 轮询等待POS回调的MAC值
        int i = 0;
        // Polls up to 101 times at 200 ms, about 20 seconds, and stops once the callback delivers
        // a value different from the last returned mac. An interrupted sleep does not advance the
        // counter. If no new value arrives, the previous mac, or null, is returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {// NOSONAR
                // ignore
            }
        }

        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog so it does not outlive the visible activity.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        // handler is cleared on finish, after any result navigation has already started.
        handler = null;
        super.finish();
    }
}
