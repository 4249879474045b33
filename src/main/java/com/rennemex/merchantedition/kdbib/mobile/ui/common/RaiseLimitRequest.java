/*
 * Runs the screen for asking to raise a limit. The user fills three ID-card photo slots (front,
 * back, and holding the card), each from the camera or the gallery. The photos are then sent with
 * the operator's credentials as a multipart upload. All view changes go through one Handler:
 * clicks and picker results post message codes, worker threads do the compression and the upload
 * and post their outcome back, and the main thread updates views and shows toasts. currentPic is
 * the shared state that says which slot a picker result, its compression and its preview belong
 * to, so it must not change between a slot tap and the matching PROCESS_PIC_FINISH.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import com.rennemex.merchantedition.kdbib.mobile.http.facade.UploadTool;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.PicTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 提额申请页
 */
public class RaiseLimitRequest extends Activity implements View.OnClickListener {
    /**
     * Values 0 and 1 are Handler message codes, while 2 to 4 are the values currentPic can take to
     * name a photo slot; they never reach the Handler switch.
     */
    private final static int START_TAKE_PICTURE = 0; //调用系统拍照
    private final static int GET_PIC_FROM_PHONTO = 1; //调用系统相册
    private final static int ID_CARD_POSITIVE_PIC = 2; //身份证正面照
    private final static int ID_CARD_CONTRARY_PIC = 3; //身份证反面照
    private final static int ID_CARD_HOLD_PIC = 4; //手持身份证照

    /**
     * Values of the "whichStep" intent extra read in setupView; any other value, including a
     * missing extra, gives the first-time layout.
     */
    public static final int BEGIN_PAGE = 100;
    public static final int REFUSED_PAGE = 101;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult to tell a camera
     * result from a gallery result.
     */
    public static final int REQ_FLAG_FROM_CAMERA = 201498;
    public static final int REQ_FLAG_FROM_PHOTO  = 201499;

    /**
     * More Handler message codes, kept apart from 0 and 1 so one switch can dispatch every
     * message.
     */
    public static final int PROCESS_PIC = 5;
    public static final int PROCESS_PIC_FINISH = 6;
    public static final int RAISE_LIMIT_RETURN_SUCCESS = 7;
    public static final int RAISE_LIMIT_RETURN_FAILED = 8;
    public static final int NET_CONN_FAILED = 9;
    public static final int RETURN_TO = 10;

    private TextView positiveTv, contraryTv, holdTv;
    private ImageView positiveIV, contraryIV, holdIV;
    /**
     * Set by the three slot taps before the chooser opens; defaults to the front slot.
     */
    private int currentPic = ID_CARD_POSITIVE_PIC;
    /**
     * Square preview thumbnail built on the compression thread and shown by processPicture, which
     * only reads it after PROCESS_PIC_FINISH is posted.
     */
    private Bitmap bitmap = null;
    /**
     * Each slot path first holds the raw picked or captured file, then is replaced by the
     * compressed copy; submission needs all three non-empty.
     */
    private String idCardPositivePicPath;//身份证正面照路径
    private String idCardContraryPicPath;//身份证反面照路径
    private String idCardHoldPicPath;//手持身份证照路径
    /**
     * Camera output file created before the capture starts; copied into the slot only when the
     * camera returns RESULT_OK.
     */
    private String pendingCameraPath;//拍照目标路径

    /**
     * Static, so it is shared by every instance of this screen; set after a picker is launched and
     * cleared in onActivityResult, so a second picker cannot open while one is showing.
     */
    private static boolean isTakePhotoing = false;//正在选图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_raise_limit_request_layout);
        setupView();
    }

    /**
     * Created on the activity's thread, so every view update and toast below runs on the UI
     * thread; worker threads only post codes here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each message ends a step that may have opened the shared wait dialog (compression or
            // upload), so the dialog is closed first for all of them.
            MeTools.closeDialog();

            switch (msg.what) {
                case START_TAKE_PICTURE: {
                    // Skipped while a picker is already open, so repeated taps cannot stack camera
                    // or gallery activities.
                    if (!isTakePhotoing) {
                        new TakePicture().start();
                    }

                    break;
                }

                case GET_PIC_FROM_PHONTO: {
                    if (!isTakePhotoing) {
                        new OpenPhoto().start();
                    }
                    break;
                }

                // Posted by onActivityResult once the slot path points at the raw image.
                case PROCESS_PIC: {
                    compressPicture();
                    break;
                }

                case PROCESS_PIC_FINISH: {
                    processPicture();
                    break;
                }

                case RAISE_LIMIT_RETURN_SUCCESS: {
                    // obj holds the whole response body text, which processReturn compares as the
                    // return code.
                    String returnCode = (String)msg.obj;
                    processReturn(returnCode);
                    break;
                }

                case RAISE_LIMIT_RETURN_FAILED: {
                    // Also reached for a null or HTML body and for any HTTP status other than 200
                    // and 504.
                    MeTools.showToast(RaiseLimitRequest.this,getString(R.string.error_final_server));
                    break;
                }

                case NET_CONN_FAILED: {
                    // Only a 504 status from the upload leads here.
                    MeTools.showToast(RaiseLimitRequest.this, getString(R.string.error_net));
                    break;
                }

                // Arrives one second after a successful submission, so the success toast is seen
                // before this screen is replaced by the result page in auditing mode.
                case RETURN_TO: {
                    Intent intent = new Intent(RaiseLimitRequest.this, RaiseLimitResult.class);
                    intent.putExtra("progress", RaiseLimitResult.AUDITING_PAGE);
                    RaiseLimitRequest.this.startActivity(intent);
                    finish();
                    break;
                }
            }//~

        }

    };

    /**
     * Shrinks the current slot's image off the UI thread. The file is decoded within 1024x768, a
     * square thumbnail is cut for the preview, and the resized bitmap is written with quality 50
     * and a size target of 200 (as passed to PicTools) to a new file in the raise-limit folder.
     * The slot path is then switched to that file, so the upload sends the smaller copy.
     */
    private void compressPicture() {
        MeTools.showDialog(this); //begin waiting
        new Thread() {
            public void run() {
                // Thumbnail side is one sixth of the display height; for example, a
                // 1920-pixel-high display gives a 320 by 320 preview.
                int size = AppContext.getDisplayHeight();
                size = size / 6;
                int maxWidth = 1024;
                int maxHeight = 768;

                int quality = 50;
                int finalByteSize = 200;

                if (RaiseLimitRequest.this.currentPic == ID_CARD_POSITIVE_PIC) {
                    Bitmap bitmap = PicTools.compressImgResize(idCardPositivePicPath, maxWidth, maxHeight);
                    RaiseLimitRequest.this.bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
                    // The "_c" suffix keeps compressed copies apart from raw camera captures,
                    // which are named with the timestamp alone.
                    String picPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
                    PicTools.compressBmpToFile(bitmap, quality, finalByteSize, picPath);
                    idCardPositivePicPath = picPath;
                }
                else if (RaiseLimitRequest.this.currentPic == ID_CARD_CONTRARY_PIC) {
                    Bitmap bitmap = PicTools.compressImgResize(idCardContraryPicPath, maxWidth, maxHeight);
                    RaiseLimitRequest.this.bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
                    String picPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
                    PicTools.compressBmpToFile(bitmap, quality, finalByteSize, picPath);
                    idCardContraryPicPath = picPath;
                }
                else if (RaiseLimitRequest.this.currentPic == ID_CARD_HOLD_PIC) {
                    Bitmap bitmap = PicTools.compressImgResize(idCardHoldPicPath, maxWidth, maxHeight);
                    RaiseLimitRequest.this.bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
                    String picPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
                    PicTools.compressBmpToFile(bitmap, quality, finalByteSize, picPath);
                    idCardHoldPicPath = picPath;
                }

                // Posted only after the slot path and thumbnail are both set, so processPicture
                // sees the finished result.
                handler.sendEmptyMessage(PROCESS_PIC_FINISH);
            }
        }.start();
    }

    /**
     * Hides the slot's prompt text and shows the thumbnail in its place, using currentPic, which
     * still names the slot that was just compressed.
     */
    private void processPicture() {
        if (currentPic == ID_CARD_POSITIVE_PIC) {
            positiveTv.setVisibility(View.INVISIBLE);
            positiveIV.setImageBitmap(bitmap);
        }
        else if (currentPic == ID_CARD_CONTRARY_PIC) {
            contraryTv.setVisibility(View.INVISIBLE);
            contraryIV.setImageBitmap(bitmap);
        }
        else if (currentPic == ID_CARD_HOLD_PIC) {
            holdTv.setVisibility(View.INVISIBLE);
            holdIV.setImageBitmap(bitmap);
        }
    }

    /**
     * Maps the server's reply to a toast: "00" is success, E0 and E2 to E8 each have their own
     * message, and any other text, E1 included, is logged and shown as a server error.
     */
    private void processReturn(String returnCode) {
        if ("00".equals(returnCode)) {
            // Photos are deleted only on success, so a rejected submission can be sent again with
            // the same files.
            delTempFile();
            MeTools.showToast(this, getString(R.string.raise_limit_sended_ok_tips));
            handler.sendEmptyMessageDelayed(RETURN_TO, 1000);
        }
        else if ("E0".equals(returnCode)) {
            MeTools.showToast(this,getString(R.string.error_phone_mac));
        }
        else if ("E2".equals(returnCode)) {
            MeTools.showToast(this,getString(R.string.raise_limit_not_complete));
        }
        else if ("E3".equals(returnCode)) {
            MeTools.showToast(this,getString(R.string.raise_limit_e3));
        }
        else if ("E4".equals(returnCode)) {
            MeTools.showToast(this,getString(R.string.raise_limit_e4));
        }
        else if ("E5".equals(returnCode)) {
            MeTools.showToast(this,getString(R.string.raise_limit_e5));
        }
        else if ("E6".equals(returnCode)) {
            MeTools.showToast(this,getString(R.string.raise_limit_e6));
        }
        else if ("E7".equals(returnCode)) {
            MeTools.showToast(this,getString(R.string.raise_limit_e7));
        }
        else if ("E8".equals(returnCode)) {
            MeTools.showToast(this,getString(R.string.raise_limit_e8));
        }
        else {
            MeA.e("process returnCode error:" + returnCode);
            MeTools.showToast(this, getString(R.string.error_final_server));
        }
    }

    /**
     * 删除临时照片
     */
    private void delTempFile() {
        // Removes the three files the slots point at, which after compression are the compressed
        // copies; raw camera captures stay in the folder.
        File positive = new File(idCardPositivePicPath);
        if (positive.exists()) {
            positive.delete();
        }

        File contrary = new File(idCardContraryPicPath);
        if (contrary.exists()) {
            contrary.delete();
        }

        File hold = new File(idCardHoldPicPath);
        if (hold.exists()) {
            hold.delete();
        }
    }

    /**
     * Reads "whichStep" to choose the layout variant: a refused application shows the reason and
     * relabels the submit button, and otherwise the refusal block is hidden. Then it wires clicks
     * for back, submit and the three slots, and caches the prompt and preview views that
     * processPicture updates.
     */
    private void setupView() {
        Intent intent = getIntent();
        int whichPage = intent.getIntExtra("whichStep", BEGIN_PAGE);
        MeA.i("whichPage:" + whichPage);

        // 审核失败页面
        if (whichPage == REFUSED_PAGE) {
            String reason = intent.getStringExtra("reason");
            TextView reasonTv = (TextView)findViewById(R.id.refused_reason);
            reasonTv.setText(getString(R.string.common_reason, reason));

            Button btn = (Button) findViewById(R.id.submit_apply);
            btn.setText(R.string.raise_limit_submit_again);
        }
        else {
            RelativeLayout res = (RelativeLayout)findViewById(R.id.raise_limit_refused_rl);
            res.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.raise_limit_title);
        findViewById(R.id.submit_apply).setOnClickListener(this);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        findViewById(R.id.pic_positive_rl).setOnClickListener(this);
        findViewById(R.id.pic_contrary_rl).setOnClickListener(this);
        findViewById(R.id.pic_cardholder_rl).setOnClickListener(this);

        positiveTv = (TextView) findViewById(R.id.please_positive_tv);
        contraryTv = (TextView) findViewById(R.id.please_contrary_tv);
        holdTv = (TextView) findViewById(R.id.please_hold_tv);

        positiveIV = (ImageView) findViewById(R.id.positive_pic);
        contraryIV = (ImageView) findViewById(R.id.contrary_pic);
        holdIV = (ImageView) findViewById(R.id.hold_pic);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_head_back: //返回
                // Only the header back button sets this page marker in AppContext; the hardware
                // back key in onKeyDown closes the screen without it.
                AppContext.mEWhichPage = MeNaviPage.MERCHANT;
                finish();
                break;

            case R.id.submit_apply: { // 提交
                // Nothing is sent until all three slots have a path; the wait dialog opened below
                // is closed by whichever result message the upload thread posts.
                if(TextUtils.isEmpty(idCardPositivePicPath) || TextUtils.isEmpty(idCardContraryPicPath)
                        || TextUtils.isEmpty(idCardHoldPicPath)){
                    MeTools.showToast(this, getString(R.string.raise_limit_not_complete));
                    return;
                }

                if(MeTools.isNetAvail(this)){
                    MeTools.showDialog(this);
                    startSend();
                }
                else{
                    MeTools.toastNoNetWork(this);
                }
            }
            break;

            case R.id.pic_positive_rl: {
                // The slot is recorded before the chooser opens, because the picker result and the
                // compression read currentPic later to know where the image belongs.
                currentPic = ID_CARD_POSITIVE_PIC;
                selectPhtoto();
                break;
            }

            case R.id.pic_contrary_rl: {
                currentPic = ID_CARD_CONTRARY_PIC;
                selectPhtoto();
                break;
            }

            case R.id.pic_cardholder_rl: {
                currentPic = ID_CARD_HOLD_PIC;
                selectPhtoto();
                break;
            }
        }
    }

    /**
     * Shows a two-item choice list: item 0 posts START_TAKE_PICTURE and any other item posts
     * GET_PIC_FROM_PHONTO, and the first tap closes the list. Cancelling it leaves the slot as it
     * was.
     */
    private void selectPhtoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.make_choice);
        //0 : 照相， 1 : 图库照片
        builder.setSingleChoiceItems(R.array.single_chose_image, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    handler.sendEmptyMessage(START_TAKE_PICTURE);
                }
                else {
                    handler.sendEmptyMessage(GET_PIC_FROM_PHONTO);
                }
                dialog.dismiss();
            }

        });

        builder.setCancelable(true);
        builder.create();
        builder.show();
    }

    /**
     * Sends the operator code, login key, device id and the three slot files as a multipart form
     * on a worker thread, then turns the outcome into a message. HTTP 200 with a non-null,
     * non-HTML body is success and carries the body; a 504 is a network failure; anything else is
     * a server failure.
     */
    private void startSend() {
        new Thread() {
            public void run() {
                UploadTool uploader = new UploadTool(MeA.LEFU_MES_NEW + "rlc/rl","android");

                Map<String,String> params = new HashMap<String,String>();
                params.put("operatorCode", AppContext.getOperatorCode());
                params.put("loginKey", AppContext.getLoginKey());
                params.put("phoneMAC", AppContext.getDevUniqueID());

                uploader.putParams(params);

                Map<String, String> fileMap = new HashMap<String, String>();
                // Form field names pair with the front, back and holder slots, and each value is
                // the slot's current path.
                fileMap.put("cardFront", idCardPositivePicPath);
                fileMap.put("cardBack", idCardContraryPicPath);
                fileMap.put("cardHolder", idCardHoldPicPath);

                uploader.putFormFiles(fileMap);

                UploadTool.ResponseBody responseBody = uploader.post();
                if(HttpURLConnection.HTTP_OK == responseBody.responseCode){
                    if(responseBody.responseMsg == null) {
                        handler.sendEmptyMessage(RAISE_LIMIT_RETURN_FAILED);
                    }
                    // 返回HTML页面视为失败
                    else if(responseBody.responseMsg.contains("html")){
                        MeA.e("beginRaiseLimit, error,return :" + responseBody.responseMsg);
                        handler.sendEmptyMessage(RAISE_LIMIT_RETURN_FAILED);
                    }
                    else {
                        MeA.i("beginRaiseLimit, return :" + responseBody.responseMsg);
                        Message msg = new Message();
                        msg.what = RAISE_LIMIT_RETURN_SUCCESS;
                        msg.obj = responseBody.responseMsg;
                        handler.sendMessage(msg);
                    }
                }
                else if(HttpURLConnection.HTTP_GATEWAY_TIMEOUT == responseBody.responseCode){
                    handler.sendEmptyMessage(NET_CONN_FAILED);
                }
                else {
                    handler.sendEmptyMessage(RAISE_LIMIT_RETURN_FAILED);
                }
            }
        }.start();
    }

    /**
     * Puts the returned image path into the current slot and posts PROCESS_PIC. For the camera the
     * path is the pending file; for the gallery it is read from the DATA column of the returned
     * content URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelling either picker leaves the slot's path as it was. For the camera, the target
        // file made before launch is assigned to the slot only here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_FLAG_FROM_CAMERA) {
                if(currentPic == ID_CARD_POSITIVE_PIC){
                    idCardPositivePicPath = pendingCameraPath;
                }
                else if(currentPic == ID_CARD_CONTRARY_PIC){
                    idCardContraryPicPath = pendingCameraPath;
                }
                else if(currentPic == ID_CARD_HOLD_PIC){
                    idCardHoldPicPath = pendingCameraPath;
                }
                handler.sendEmptyMessage(PROCESS_PIC);
            }
            else if(requestCode == REQ_FLAG_FROM_PHOTO){
                String[] proj = { MediaStore.Images.Media.DATA };
                // managedQuery ties the cursor to the activity's lifecycle, so it is not closed
                // here.
                Cursor cursor = managedQuery(data.getData(), proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty result leaves the slot path unchanged. Any slot other than front or
                // back is stored as the holder photo.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    if (currentPic == ID_CARD_POSITIVE_PIC) {
                        idCardPositivePicPath = cursor.getString(column_index);
                    }
                    else if (currentPic == ID_CARD_CONTRARY_PIC) {
                        idCardContraryPicPath = cursor.getString(column_index);
                    }
                    else {
                        idCardHoldPicPath = cursor.getString(column_index);
                    }
                }
                handler.sendEmptyMessage(PROCESS_PIC);
            }
        }
        // Cleared for every result, cancellation included, so the next slot tap can open a picker
        // again.
        isTakePhotoing = false; //拍照功能退出
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        MeTools.closeDialog();// 以防万一,在临时退出该页面时,关闭showDialog()
        super.onPause();
    }

    /**
     * 打开系统图库选取照片
     */
    private class OpenPhoto extends Thread {
        /**
         * Opens the gallery picker for images in external storage, then marks a picker as open;
         * the choice comes back to onActivityResult with REQ_FLAG_FROM_PHOTO.
         */
        @Override
        public void run() {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQ_FLAG_FROM_PHOTO);
            isTakePhotoing = true;
        }
    }

    /**
     * 获取照片
     */
    private class TakePicture extends Thread {
        /**
         * Makes sure the raise-limit folder exists, creates an empty timestamp-named .jpg in it,
         * and asks the camera app to write its capture to that file; the result comes back with
         * REQ_FLAG_FROM_CAMERA.
         */
        public void run() {
            Intent intenttt = new Intent("android.media.action.IMAGE_CAPTURE");
            intenttt.putExtra("android.intent.extra.title", "TakePhoto");

            File hangzhouFolder = new File(AppConfig.RAISE_LIMIT_PIC_FOLDER);
            if(!hangzhouFolder.exists()){
                hangzhouFolder.mkdirs();
            }

            // The target file is kept as pending and only set as the slot's path once the camera
            // returns a result.
            String path = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + ".jpg";
            File temp = new File(path);
            if (!temp.exists()) {
                try {
                    temp.createNewFile();
                } catch (IOException e) {

                }
            }
            pendingCameraPath = path;
            intenttt.putExtra(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

            // A file URI is passed as EXTRA_OUTPUT, so the camera writes straight to the folder
            // path built above rather than returning image data.
            Uri uri = Uri.fromFile(temp);
            intenttt.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intenttt, REQ_FLAG_FROM_CAMERA);
            isTakePhotoing = true;
        }
    }

}
