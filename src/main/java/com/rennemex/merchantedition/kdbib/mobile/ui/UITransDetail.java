/*
 * Shows one transaction's detail, fetched by the externalId passed in the launching Intent, and
 * lets the user photograph and upload a signature picture for it. onCreate binds the views and
 * starts a background thread that posts the server result to the handler, which fills the screen
 * through renderScreen or reports the error. Tapping the upload button starts TakePicture, which
 * launches the camera; onActivityResult then compresses the photo on another thread and upload
 * posts it, with the reply again reaching the handler as code 824 or an error. The isSending flag,
 * cleared by every handler message, blocks a second load and holds the back key while a request
 * runs.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TransDetailResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.UploadPicResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.UploadTool;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 交易明细
 */
public class UITransDetail extends Activity implements View.OnClickListener {
    //交易状态
    private ImageView transStatusIcon;
    private TextView transStatus;
    private TextView transMoney;
    private TextView transType;
    private TextView transTime;
    private TextView merchantNo;
    private TextView terminalNo; // 终端号
    private TextView batchNo; // 批次号
    private TextView systrackNo; // 流水号
    /**
     * authorizeNo holds the value and authorizeNum its title label (the id ending title_001); the
     * pairs cardNo/cardNum, cardBank/cardBankNum and cardType/carType follow the same split, so
     * renderScreen can hide a label together with its value.
     */
    private TextView authorizeNo;
    private TextView authorizeNum;
    private TextView referNo; // 参考号
    private TextView cardNo;
    private TextView cardNum;
    private TextView fee; // 手续费
    private TextView cardBank;
    private TextView cardBankNum;
    private TextView cardType;
    private TextView carType;
    private TextView accounted; // 记账状态
    //失败信息
    private RelativeLayout errMsgLayout;
    private TextView failCode;
    private TextView failMsg;
    private Button uploadPicBtn;
    /**
     * Order id read from the launching Intent in onCreate; it is the only request parameter of
     * both the detail load and the picture upload.
     */
    private String externalId;
    /**
     * isSending is true from the start of a request until the handler receives any message;
     * isTakePhotoing stops a second camera launch until onActivityResult runs or TakePicture
     * fails.
     */
    private boolean isSending = false, isTakePhotoing = false;
    /**
     * Path of the current photo: set by TakePicture to the capture file, replaced by
     * compressPicture with the compressed file, and deleted by the handler after an upload reply
     * or on error codes 801 and 825.
     */
    private String picPath;


    /**
     * Created on the main thread along with the Activity, so every message from the worker threads
     * is handled there; whatever the code, it first clears isSending and closes the progress
     * dialog, which frees the back key and allows another load.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            isSending = false;
            MeTools.closeDialog();
            switch (msg.what) {
                // Detail load succeeded; msg.obj is the parsed TransDetailResult.
                case 800:
                    TransDetailResult result = (TransDetailResult) msg.obj;
                    renderScreen(result);
                    break;
                // HANDLE_ERR carries every failure from both the detail load and the upload; codes
                // 801 and 825 also remove the photo file before the shared error handling.
                case MeA.HANDLE_ERR:
                    WSError wsError = (WSError) msg.obj;
                    if (wsError.getErrCode() == 801 || wsError.getErrCode() == 825) {
                        delRubbishFile(picPath);
                        UIHelper.commErrProcess(UITransDetail.this, wsError);
                    } else {
                        // For other errors the common error handler gets the first chance; only
                        // when it returns false does the raw error message appear as a toast.
                        if (!MeTools.showCommonErr(UITransDetail.this, wsError)) {
                            MeTools.showToast(UITransDetail.this, wsError.getMessage());
                        }
                    }
                    break;
                // Upload reply: the compressed photo is removed whatever the server answered, so a
                // retry starts from a new capture.
                case 824:
                    delRubbishFile(picPath);
                    //上传图片的回执结果
                    UploadPicResult profile = (UploadPicResult) msg.obj;
                    // Only the exact resultMsg SUCCESS counts as success and hides the button,
                    // stopping another upload from this screen; any other text is shown inside the
                    // failure message.
                    if ("SUCCESS".equals(profile.resultMsg)) {
                        uploadPicBtn.setVisibility(View.INVISIBLE);
                        MeTools.showToast(UITransDetail.this, getString(R.string.td_upload_signpic_succ));
                    } else {
                        MeTools.showToast(UITransDetail.this, getString(R.string.td_upload_signpic_failed, profile.resultMsg));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_trans_detail);

        // Views must be bound before startLoadData, because renderScreen, reached from the
        // handler, writes to these fields.
        initViews();
        Intent intent = getIntent();
        // May be null if the Intent lacks the extra; it then goes into the request params
        // unchanged.
        externalId = intent.getStringExtra("externalId");
        startLoadData();
    }


    // 加载数据
    private void startLoadData() {
        // Without network only a toast appears and nothing is retried later; while a request is
        // already running (isSending) the call does nothing.
        if (!MeTools.isNetAvail(UITransDetail.this)) {
            MeTools.showToast(UITransDetail.this, getString(R.string.no_net_conn));
        } else if (!isSending) {
            MeTools.showDialog(UITransDetail.this);
            // Set on the main thread before the worker starts, so a second call cannot start a
            // parallel load; only the handler clears it.
            isSending = true;
            Thread thread = new Thread() {

                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("externalId", externalId);
                        String ltLoginKey = AppContext.getLtLoginKey();
                        // Posts externalId with the login key to the order/getorderinfo endpoint
                        // and parses the raw reply into a TransDetailResult, all off the main
                        // thread.
                        String soapResult = Caller.doPost1(params, ltLoginKey, MeA.LEFU_CUSTOMERAPP_NEW + "order/getorderinfo");
                        TransDetailResult result = LefuTMsgParser.parseTransDetailData(soapResult);
                        UIHelper.sendMsgToHandler(handler, 800, result);
                    } catch (WSError e) {
                        UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                    } catch (Exception e) {
                        MeA.e("final err,", e);
                        WSError wsError = new WSError(MeA.FINAL_ERR);
                        UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, wsError);
                    }
                }
            };
            thread.start();
        }
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab1_title_trans_detail);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        transStatusIcon = (ImageView) findViewById(R.id.td_status_icon_001);
        transStatus = (TextView) findViewById(R.id.td_status_001);
        transMoney = (TextView) findViewById(R.id.td_money_001);
        transType = (TextView) findViewById(R.id.td_type_001);
        transTime = (TextView) findViewById(R.id.td_time_001);

        merchantNo = (TextView) findViewById(R.id.td_merchant_no_001);
        terminalNo = (TextView) findViewById(R.id.td_terminal_no_001);
        batchNo = (TextView) findViewById(R.id.td_batch_no_001);
        systrackNo = (TextView) findViewById(R.id.td_systrack_no_001);
        authorizeNo = (TextView) findViewById(R.id.td_authorize_no_001);
        authorizeNum = (TextView) findViewById(R.id.td_authorize_no_title_001);
        referNo = (TextView) findViewById(R.id.td_refer_no_001);
        cardNo = (TextView) findViewById(R.id.td_card_no_001);
        cardNum = (TextView) findViewById(R.id.td_card_no_title_001);
        fee = (TextView) findViewById(R.id.td_fee_001);
        cardBank = (TextView) findViewById(R.id.td_card_bank_001);
        cardBankNum = (TextView) findViewById(R.id.td_card_bank_title_001);
        cardType = (TextView) findViewById(R.id.td_card_type_001);
        carType = (TextView) findViewById(R.id.td_card_type_title_001);
        accounted = (TextView) findViewById(R.id.td_accounted_001);
        errMsgLayout = (RelativeLayout) findViewById(R.id.fail_info_layout);
        failCode = (TextView) findViewById(R.id.td_fail_code_001);
        failMsg = (TextView) findViewById(R.id.td_fail_msg_001);
        // The upload button shares onClick with the back arrow; it starts out in the layout's
        // state until renderScreen decides its visibility.
        uploadPicBtn = (Button) findViewById(R.id.td_upload_btn_001);
        uploadPicBtn.setOnClickListener(this);

    }

    /*用于渲染此页的UI*/
    private void renderScreen(final TransDetailResult result) {
        // 检查上传图片按钮的显示模式

        if ("FALSE".equals(result.uploadSignPicType)) {
            // uploadSignPicType FALSE hides the button, TRUE shows it with the normal label and
            // RESET shows it with the upload-again label; any other value, null included, leaves
            // the button as it was.
            uploadPicBtn.setVisibility(View.INVISIBLE);
            uploadPicBtn.setText(getString(R.string.td_upload_signpic));
        } else if ("TRUE".equals(result.uploadSignPicType)) {
            uploadPicBtn.setVisibility(View.VISIBLE);
            uploadPicBtn.setText(getString(R.string.td_upload_signpic));
        } else if ("RESET".equals(result.uploadSignPicType)) {
            uploadPicBtn.setVisibility(View.VISIBLE);
            uploadPicBtn.setText(getString(R.string.td_upload_signpic_again));
        }
        // Only SUCCESS and SETTLED get the success icon; every other status, null included, gets
        // the error icon.
        if ("SUCCESS".equals(result.status) || "SETTLED".equals(result.status)) {
            transStatusIcon.setImageResource(R.drawable.icon_success);
        } else {
            transStatusIcon.setImageResource(R.drawable.icon_error);
        }
        MeA.i("result.pan------------------>" + result.pan);
        MeA.i("result.posCati------------------>" + result.posCati);
        // pan must be non-null here. A pan containing 000111 selects the reduced layout: the
        // authorization, card number, bank and card type rows are hidden, and the card number,
        // bank and card type texts are never set.
        if (result.pan.contains("000111")) {
            //卡号含000111时隐藏卡相关信息
            authorizeNo.setVisibility(View.GONE);
            authorizeNum.setVisibility(View.GONE);
            cardNum.setVisibility(View.GONE);
            cardNo.setVisibility(View.GONE);
            cardBankNum.setVisibility(View.GONE);
            cardBank.setVisibility(View.GONE);
            cardType.setVisibility(View.GONE);
            carType.setVisibility(View.GONE);

            transStatus.setText(AppContext.mEMsgCodeMap.getByCode(result.status, CodeType.ORDER_STATUS));
            transMoney.setText(getString(R.string.sm_trans_today_amount_number, result.amount));
            transType.setText(AppContext.mEMsgCodeMap.getByCode(result.status, CodeType.ORDER_STATUS));
            transTime.setText(result.createTime);

            merchantNo.setText(getString(R.string.td_deliver_text_0, result.customerNo));

            // posCati must be non-null; after trimming, exactly 11111111 is shown as "- -" instead
            // of the terminal number, while any other value is shown as received.
            if ("11111111".equals(result.posCati.trim())) {
                terminalNo.setText(getString(R.string.td_deliver_text_0, "- -"));
            } else {
                terminalNo.setText(getString(R.string.td_deliver_text_0, result.posCati));
            }

            batchNo.setText(getString(R.string.td_deliver_text_0, result.posBatch));
            systrackNo.setText(getString(R.string.td_deliver_text_0, result.posRequestId));
            authorizeNo.setText(getString(R.string.td_deliver_text_0, result.authorizationCode));
            referNo.setText(getString(R.string.td_deliver_text_0, result.externalId));
            fee.setText(getString(R.string.td_deliver_text_0, result.fee));
            accounted.setText(getString(R.string.td_deliver_text_0, AppContext.mEMsgCodeMap.getByCode(result.creditStatus, CodeType.ORDER_STATUS)));

            //是否有错误信息
            if ("INIT".equals(result.status) || "REVERSALED".equals(result.status) || "AUTHORIZED".equals(result.status)) {
                // Failure details appear only for INIT, REVERSALED or AUTHORIZED orders whose
                // responseCode is neither empty nor 00; for example, status INIT with code 51
                // shows the panel, and a null responseCode also passes both checks.
                if (!"".equals(result.responseCode) && !"00".equals(result.responseCode)) {
                    errMsgLayout.setVisibility(View.VISIBLE);
                    failCode.setText(getString(R.string.td_deliver_text_0, result.responseCode));
                    failMsg.setText(getString(R.string.td_deliver_text_0, result.responseMessage));
                } else {
                    errMsgLayout.setVisibility(View.GONE);
                }
            } else {
                errMsgLayout.setVisibility(View.GONE);
            }

        } else {
            // Full layout: every card row is filled, and transType, cardType and creditStatus are
            // all translated through the ORDER_STATUS code table, the same as status.
            transStatus.setText(AppContext.mEMsgCodeMap.getByCode(result.status, CodeType.ORDER_STATUS));
            transMoney.setText(getString(R.string.sm_trans_today_amount_number, result.amount));
            transType.setText(AppContext.mEMsgCodeMap.getByCode(result.transType, CodeType.ORDER_STATUS));
            transTime.setText(result.createTime);

            merchantNo.setText(getString(R.string.td_deliver_text_0, result.customerNo));
            terminalNo.setText(getString(R.string.td_deliver_text_0, result.posCati));
            batchNo.setText(getString(R.string.td_deliver_text_0, result.posBatch));
            systrackNo.setText(getString(R.string.td_deliver_text_0, result.posRequestId));
            authorizeNo.setText(getString(R.string.td_deliver_text_0, result.authorizationCode));
            referNo.setText(getString(R.string.td_deliver_text_0, result.externalId));
            cardNo.setText(getString(R.string.td_deliver_text_0, result.pan));
            fee.setText(getString(R.string.td_deliver_text_0, result.fee));
            cardBank.setText(getString(R.string.td_deliver_text_0, result.issuer));
            cardType.setText(getString(R.string.td_deliver_text_0, AppContext.mEMsgCodeMap.getByCode(result.cardType, CodeType.ORDER_STATUS)));
            accounted.setText(getString(R.string.td_deliver_text_0, AppContext.mEMsgCodeMap.getByCode(result.creditStatus, CodeType.ORDER_STATUS)));

            //是否有错误信息
            if ("INIT".equals(result.status) || "REVERSALED".equals(result.status) || "AUTHORIZED".equals(result.status)) {
                // Same failure-panel rule as in the reduced layout above.
                if (!"".equals(result.responseCode) && !"00".equals(result.responseCode)) {
                    errMsgLayout.setVisibility(View.VISIBLE);
                    failCode.setText(getString(R.string.td_deliver_text_0, result.responseCode));
                    failMsg.setText(getString(R.string.td_deliver_text_0, result.responseMessage));
                } else {
                    errMsgLayout.setVisibility(View.GONE);
                }
            } else {
                errMsgLayout.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public void onClick(View v) {

        // The back arrow finishes at once even while a request is running, unlike the hardware
        // back key handled in onKeyDown.
        switch (v.getId()) {
            case R.id.main_head_back:
                this.finish();
                break;
            case R.id.td_upload_btn_001:
                //拍照上传
                if (!isTakePhotoing) {
                    // Set before the thread starts, so repeated taps launch one camera until
                    // onActivityResult returns or TakePicture fails.
                    isTakePhotoing = true;
                    new TakePicture().start();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Compression runs only when the camera returned RESULT_OK and the request code matches
        // the 273 (10*27+3) used by TakePicture.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10 * 27 + 3) {//拍照得来的图片压缩 上传
                compressPicture();
            }
        }
        // Cleared for every result, cancel included, so the upload button works again.
        isTakePhotoing = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*压缩上传的图片*/
    private void compressPicture() {
        // The dialog shown here stays up through compression and upload and is closed by the
        // handler when the upload reply or error arrives.
        MeTools.showDialog(UITransDetail.this);
        Thread thread = new Thread() {
            public void run() {
                // Resizes the capture with the bounds 1024 and 768, then writes it through
                // compressBmpToFile to a new timestamped file ending _c.jpg in PIC_FOLDER.
                Bitmap bmp = MeTools.compressImgResize(picPath, 1024, 768);
                String newPicPath = AppConfig.PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
                MeTools.compressBmpToFile(bmp, 50, 200, newPicPath);
                // From here picPath names the compressed file, which upload sends and the handler
                // later deletes.
                picPath = newPicPath;
                //然后上传
                isSending = true;
                // Runs on this same worker thread; post returns the response directly, so the
                // network call stays off the main thread.
                upload();
            }
        };
        thread.start();
    }

    /*上传图片*/
    private void upload() {
        // Sends externalId as a form parameter, the login key as a loginKey header and the file at
        // picPath under the field name pic to order/setsignpic, which is built on
        // LEFU_CUSTOMERAPP, not on the LEFU_CUSTOMERAPP_NEW base used for the detail load.
        UploadTool uploadTool = new UploadTool(MeA.LEFU_CUSTOMERAPP + "order/setsignpic", "Android");
        Map<String, String> params = new HashMap<String, String>();
        params.put("externalId", externalId);
        uploadTool.putParams(params);
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("loginKey", AppContext.getLtLoginKey());
        uploadTool.putHeaderParams(headerParams);
        Map<String, String> picParams = new HashMap<String, String>();
        picParams.put("pic", picPath);
        uploadTool.putFormFiles(picParams);
        UploadTool.ResponseBody body = uploadTool.post();
        // HTTP 200: the body is parsed into an UploadPicResult and posted as 824; a parse failure
        // thrown as WSError arrives as HANDLE_ERR instead.
        if (200 == body.responseCode) {
            MeA.i("upload pic, return :" + body.responseMsg);
            try {
                UploadPicResult profile = LefuTMsgParser.parseUploadPic(body.responseMsg);
                UIHelper.sendMsgToHandler(handler, 824, profile);
            } catch (WSError e) {
                UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
            }
            return;
        } else if (504 == body.responseCode) {
            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.NET_UNAVAILABLE, "514"));
            return;
        } else {
            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.SERVER_ERR, "" + body.responseCode));
            return;
        }
    }

    /*拍照*/
    private class TakePicture extends Thread {

        /**
         * Runs on its own thread: creates PIC_FOLDER if needed, creates an empty file named after
         * the current millisecond time, stores its path in picPath and asks the camera app to
         * write the photo there through the output extra.
         */
        public void run() {
            try {
                Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                i.putExtra("android.intent.extra.title", "SignPic");

                File dir = new File(AppConfig.PIC_FOLDER);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String time = System.currentTimeMillis() + "";
                String path = AppConfig.PIC_FOLDER + time + ".jpg";
                File photo = new File(path);
                if (!photo.exists()) {
                    try {
                        photo.createNewFile();
                    } catch (IOException e) {
                    }
                }
                picPath = path;

                i.putExtra("mime_type", "image/jpeg");
                i.putExtra("output", Uri.fromFile(photo));
                // Request code 273 (10*27+3) must match the check in onActivityResult, or the
                // capture is never compressed or uploaded.
                startActivityForResult(i, 10 * 27 + 3);
            } catch (Exception e) {
                // Any failure before the camera starts resets the flag so the button can be tapped
                // again.
                MeTools.showToast(UITransDetail.this, "camera error");
                isTakePhotoing = false;
            }
        }
    }

    /**
     * The success line is logged whenever no exception occurs, whatever File.delete returns; a
     * null name makes the File constructor throw, and that exception ends up in the catch.
     */
    private void delRubbishFile(String name) {
        File file = null;
        try {
            file = new File(name);
            file.delete();
            MeA.i("delRubbishFile,succ:" + name);
        } catch (Exception e) {
            MeA.e("delRubbishFile,fail:" + name, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While isSending is set, the back key only shows a toast and the screen stays; otherwise
        // it finishes. The event is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSending) {
                MeTools.showToast(UITransDetail.this, getString(R.string.td_sending));
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
