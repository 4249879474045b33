/*
 * Collects three photos, one per slot, each taken with the camera, cropped in UICutPic, shown in
 * its RoundImageView and then compressed in the background to a file named for that slot. Tapping
 * a slot stores it in EnterFlag and starts TakePicture, which launches the camera into a fixed
 * file. The camera result posts PROCESS_PIC to mHandler, which opens UICutPic with that file and
 * EnterFlag, and the crop result fills the slot EnterFlag names. Crop paths are kept in the shared
 * MePerfectInfoBean, which is saved on every pause, so initViews restores filled slots later. The
 * three paths are returned with RESULT_OK only when all three slots are filled.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.UICutPic;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.RoundImageView;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MePerfectInfoBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * 描述：上传照片
 */
public class UITakePhotos extends Activity implements View.OnClickListener{

    /**
     * Width and height handed to MeTools.compressImgResize before each photo is written out.
     */
    public static final int DES_PIC_WIDTH = 1024;
    public static final int DES_PIC_HEIGHT = 768;
    /**
     * Bounds handed, with DES_PIC_MIN_SIZE, to MeTools.compressBmpToFile for each written file.
     */
    public static final int DES_PIC_MAX_SIZE = 200;
    public static final int DES_PIC_MIN_SIZE = 50;
    /**
     * Message codes for mHandler: PROCESS_PIC opens the crop screen, while PROCESS_PIC_FINISH only
     * closes the dialog, as every message does.
     */
    public static final int PROCESS_PIC = 5;
    public static final int PROCESS_PIC_FINISH = 6;
    public static final int NET_CONN_FAILED = 9;
    /**
     * Request code for the camera; the crop screen uses the literal 1001.
     */
    public static final int REQ_FLAG_FROM_CAMERA = 11;
    public static final int REQ_FLAG_FROM_PHOTO = 12;

    /**
     * Raised once the camera is launched and cleared at the end of every onActivityResult, so slot
     * taps start nothing while a capture is pending; being static, it is shared by every instance
     * of this screen.
     */
    private static boolean isTakePhotoing;
    private TextView mTvRight;
    private RoundImageView mIvPicOne, mIvPicTwo, mIvPicThree;
    private LinearLayout mLlPart1;
    private ScrollView mSlPart2;
    /**
     * Camera output path, the same file for every capture, so each shot replaces the last; the
     * per-slot crop paths keep the results.
     */
    String filePath;
    private String currPicPath;
    /**
     * The numbered fields keep each slot's crop path and are what the caller receives.
     */
    private String cropfilePath, cropfilePath1, cropfilePath2, cropfilePath3;
    /**
     * Whether each slot holds a photo; set when a slot is restored or filled, and never cleared
     * here.
     */
    private boolean isUpLoadOne, isUpLoadTwo, isUpLoadThree;
    private Bitmap mBitmap, mBitmaptemp;
    /**
     * Slot (1 to 3) set on each tap and read when the crop result comes back, to pick the slot to
     * fill.
     */
    private int EnterFlag;
    private int drawWidth = 350;
    private int drawHeight = 350;
    private MePerfectInfoBean  perfectInfo;
    private String mPhotoPath;

    /**
     * Runs on the main thread: closes MeTools' dialog for any message, and for PROCESS_PIC opens
     * UICutPic with the camera file and slot unless a cancelled capture has emptied currPicPath.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MeTools.closeDialog();
            if (msg.what == PROCESS_PIC) {
                if (!TextUtils.isEmpty
                        (currPicPath)) {
                    Intent intent = new Intent(UITakePhotos.this, UICutPic.class);
                    intent.putExtra("mPhotoPath", currPicPath);
                    intent.putExtra("EnterFlag", EnterFlag);
                    startActivityForResult(intent, 1001);
                }
            }
        }
    };


    SimpleDateFormat formatter = new SimpleDateFormat("yyyy－MM－dd HH:mm:ss");
    /**
     * Camera photos are stored in a folder on external storage; OPEN_USER_PIC_FOLDER ends with a
     * slash, so a file name can be appended directly.
     */
    private String SDCARD_FOLDER = Environment
            .getExternalStorageDirectory() + "/lefu_tong";
    private String OPEN_USER_PIC_FOLDER = SDCARD_FOLDER + "/open/";//拍照
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_take_photos);
        initViews();
    }


    private void initViews() {
		//获取设备的分辨率
        int disWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Caps the draw size at the screen width: on a 320 px wide screen both become 320, while
        // on a 1080 px screen they stay 350.
        if (disWidth < drawWidth){
            drawWidth = disWidth;
            drawHeight = disWidth;
        }
        TextView mTitle = (TextView) findViewById(R.id.tv_header_title);
        mTitle.setText(R.string.take_photos_title);
        (findViewById(R.id.tv_header_left_btn)).setOnClickListener(this);
        mTvRight = (TextView) findViewById(R.id.tv_header_right_btn);
        mTvRight.setVisibility(View.VISIBLE);
        mTvRight.setOnClickListener(this);
        mTvRight.setText(R.string.fu_finish);

        mIvPicOne = (RoundImageView) findViewById(R.id.iv_take_photos_one);
        mIvPicTwo = (RoundImageView) findViewById(R.id.iv_take_photos_two);
        mIvPicThree = (RoundImageView) findViewById(R.id.iv_take_photos_three);

        mIvPicOne.setOnClickListener(this);
        mIvPicTwo.setOnClickListener(this);
        mIvPicThree.setOnClickListener(this);

        mLlPart1 = (LinearLayout) findViewById(R.id.ll_part1);
        mSlPart2 = (ScrollView) findViewById(R.id.sl_part2);

        perfectInfo = AppContext.getMePerfectInfo();

        // Each slot with a saved non-empty path is decoded, shown, marked filled and given that
        // path; a null path passes the empty test and is stopped by the null check.
        if (!"".equals(perfectInfo.getSavePhotopath1()) && perfectInfo.getSavePhotopath1() != null){
            mIvPicOne.setImageBitmap(BitmapFactory.decodeFile(perfectInfo.getSavePhotopath1()));
            isUpLoadOne = true;
            cropfilePath1 = perfectInfo.getSavePhotopath1();
        }
        if (!"".equals(perfectInfo.getSavePhotopath2()) && perfectInfo.getSavePhotopath2() != null){
            mIvPicTwo.setImageBitmap(BitmapFactory.decodeFile(perfectInfo.getSavePhotopath2()));
            isUpLoadTwo = true;
            cropfilePath2 = perfectInfo.getSavePhotopath2();
        }
        if (!"".equals(perfectInfo.getSavePhotopath3()) && perfectInfo.getSavePhotopath3() != null){
            mIvPicThree.setImageBitmap(BitmapFactory.decodeFile(perfectInfo.getSavePhotopath3()));
            isUpLoadThree = true;
            cropfilePath3 = perfectInfo.getSavePhotopath3();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                // With all three slots filled, the launch intent is reused as the result holding
                // the three crop paths; otherwise checkIsEmpty has already named the missing slot
                // and the screen closes without setting a result.
                if (checkIsEmpty()){
                    Intent result=getIntent();
                    result.putExtra("compressPath1",cropfilePath1);
                    result.putExtra("compressPath2",cropfilePath2);
                    result.putExtra("compressPath3", cropfilePath3);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }else{
                    finish();
                }
                break;
            case R.id.iv_take_photos_one:
                EnterFlag = 1;
                // Each tap records its slot first, then starts a capture only if none is pending.
                if (!isTakePhotoing){
                    new TakePicture().start();
                }
                break;
            case R.id.iv_take_photos_two:
                EnterFlag = 2;
                if (!isTakePhotoing){
                    new TakePicture().start();
                }
                break;
            case R.id.iv_take_photos_three:
                EnterFlag = 3;
                if (!isTakePhotoing){
                    new TakePicture().start();
                }
                break;
            case R.id.tv_header_right_btn:
                // Unlike the left button, finish keeps the screen open while a slot is missing.
                if (checkIsEmpty()){
                    Intent result = getIntent();
                    result.putExtra("compressPath1", cropfilePath1);
                    result.putExtra("compressPath2", cropfilePath2);
                    result.putExtra("compressPath3", cropfilePath3);
                    setResult(RESULT_OK, result);
                    finish();
                }
                break;

        }
    }


    /**
     * Launches the camera from a worker thread after making sure the folder and the fixed output
     * file exist. It records the file in currPicPath and passes the file's Uri as the "output"
     * extra, so the camera writes the full image there.
     */
    private class TakePicture extends Thread {

        @Override
        public void run() {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra("android.intent.extra.title", "TakePhoto");
            //创建文件存放目录&文件
            File dir = new File(OPEN_USER_PIC_FOLDER);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            filePath = OPEN_USER_PIC_FOLDER + "321.jpg";
            File file = new File(filePath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
            }
            currPicPath = filePath;
            intent.putExtra("mime_type", "image/jpeg");
            intent.putExtra("output", Uri.fromFile(file));
            // isTakePhotoing is raised only after the launch and blocks further taps until
            // onActivityResult clears it.
            startActivityForResult(intent, REQ_FLAG_FROM_CAMERA);
            isTakePhotoing = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A camera result hands off to mHandler. A crop result (1001) carries cropImagePath, which
        // fills the slot EnterFlag names: the image is decoded and shown, the slot is marked
        // filled, a compressed copy is made under the slot's name and the path is stored in
        // perfectInfo.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_FLAG_FROM_CAMERA) {
                mHandler.sendEmptyMessage(PROCESS_PIC);
            }else if (requestCode == 1001){
                cropfilePath = data.getStringExtra("cropImagePath");
                switch (EnterFlag){
                    case 1:
                        cropfilePath1 = data.getStringExtra("cropImagePath");
                        try {
                            mBitmap = BitmapFactory.decodeStream(new FileInputStream(
                                    cropfilePath1));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        mIvPicOne.setImageBitmap(mBitmap);
                        isUpLoadOne = true;
                        // cropfilePath was set just above from the same extra, so the compression
                        // thread reads this slot's crop.
                        compressPicture("front");
                        perfectInfo.setSavePhotopath1(cropfilePath1);
                        break;
                    case 2:
                        cropfilePath2 = data.getStringExtra("cropImagePath");
                        try {
                            mBitmap = BitmapFactory.decodeStream(new FileInputStream(
                                    cropfilePath2));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        mIvPicTwo.setImageBitmap(mBitmap);
                        isUpLoadTwo = true;
                        compressPicture("behind");
                        perfectInfo.setSavePhotopath2(cropfilePath2);
                        break;
                    case 3:
                        cropfilePath3 = data.getStringExtra("cropImagePath");
                        try {
                            mBitmap = BitmapFactory.decodeStream(new FileInputStream(
                                    cropfilePath3));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        mIvPicThree.setImageBitmap(mBitmap);
                        isUpLoadThree = true;
                        compressPicture("hold");
                        perfectInfo.setSavePhotopath3(cropfilePath3);
                        break;
                }

            }

        } else {
			// A cancelled or failed result clears currPicPath, so a later PROCESS_PIC does not
			// open the crop screen.
			currPicPath = "";
        }



        // Cleared for every result, whatever its code, so the next tap can start a capture.
        isTakePhotoing = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the slot paths on every pause; initViews reads them back through
        // AppContext.getMePerfectInfo.
        AppContext.setMePerfectInfo(this, perfectInfo);
    }

    //检查是否存在
    private boolean checkIsEmpty(){
        // Returns true only when all three slots are filled; otherwise shows the notice for the
        // first empty slot, checked in the order one, two, three, and returns false.
        if (!isUpLoadOne){
            MeTools.showNotify(this, getString(R.string.take_photos_one));
            return false;
        }
        if (!isUpLoadTwo){
            MeTools.showNotify(this, getString(R.string.take_photos_two));
            return false;
        }
        if (!isUpLoadThree){
            MeTools.showNotify(this, getString(R.string.take_photos_three));
            return false;
        }
        return true;
    }

    /**
     * Runs on a new thread. It passes cropfilePath with 1024 and 768 to compressImgResize, then
     * writes the bitmap with compressBmpToFile as picName.jpg in the app's external pictures
     * folder. Finally it sends PROCESS_PIC_FINISH with that path to mHandler, which only closes
     * the dialog. Each slot passes its own name, so the three files get different paths.
     */
    private void compressPicture(final String picName){
        new Thread(){
            @Override
            public void run() {
                Bitmap bitmapTmp;
                // cropfilePath holds the crop result that was just stored in the slot.
                bitmapTmp = MeTools.compressImgResize(cropfilePath, DES_PIC_WIDTH, DES_PIC_HEIGHT);
                mPhotoPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + picName + ".jpg";
                MeTools.compressBmpToFile(bitmapTmp, DES_PIC_MIN_SIZE, DES_PIC_MAX_SIZE, mPhotoPath);
                UIHelper.sendMsgToHandler(mHandler, PROCESS_PIC_FINISH, mPhotoPath);
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the left button: it returns the paths when all slots are filled, and
        // otherwise shows the notice and closes; false is returned after finishing, and other keys
        // go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (checkIsEmpty()){
                Intent result=getIntent();
                result.putExtra("compressPath1",cropfilePath1);
                result.putExtra("compressPath2",cropfilePath2);
                result.putExtra("compressPath3",cropfilePath3);
                setResult(Activity.RESULT_OK, result);
                finish();
            }else{
                finish();
            }
            return false;
        }else
        return super.onKeyDown(keyCode, event);
    }
}
