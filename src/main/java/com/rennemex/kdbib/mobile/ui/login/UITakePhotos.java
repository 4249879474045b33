/*
 * Collects three photos for a profile form and returns their file paths to the calling screen.
 * Slots one and two come from UICustomCamera with idType front or back. Slot three comes from the
 * system camera and then goes through resize and compress on a worker thread and a crop screen. A
 * Handler carries the work back to the UI thread between those stages. EnterFlag records which
 * slot is in progress, and the perfectInfo bean is restored in initViews and saved again in
 * onPause.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.ui.UICutPic;
import com.rennemex.kdbib.mobile.ui.cuscamera.UICustomCamera;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.RoundImageView;
import com.rennemex.kdbib.okhttp.responseBean.PerfectInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.MeA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class UITakePhotos extends BasicActivity implements View.OnClickListener {

    //相机请求参数
    public static final int REQ_FLAG_FROM_CAMERA = 11;
    public static final int REQ_FLAG_FROM_PHOTO = 12;
    /**
     * Lower and upper size bounds handed to Tools.compressBmpToFile when the third photo is
     * compressed.
     */
    public static final int DES_PIC_MAX_SIZE = 200;
    public static final int DES_PIC_MIN_SIZE = 50;
    /**
     * Target dimensions handed to Tools.compressImgResize before the third photo is compressed.
     */
    public static final int DES_PIC_WIDTH = 1024;
    public static final int DES_PIC_HEIGHT = 768;

    //MessageWhat
    public static final int PROCESS_PIC = 5;
    /**
     * Sent from the compress thread with the compressed file path in msg.obj.
     */
    public static final int PROCESS_PIC_FINISH = 6;
    public static final int NET_CONN_FAILED = 9;


    private static boolean isTakePhotoing = false;
    private RoundImageView mIvPicOne, mIvPicTwo, mIvPicThree;
    private Bitmap mBitmap;
    private Bitmap mBitmaptemp;
    private String currPicPath;
    private String mPhotoPath;
    private String cropfilePath;
    private String cropfilePath1, cropfilePath2, cropfilePath3, cropfilePath3_Full;
    private Uri imageUri;
    private TextView mTvRight;
    private LinearLayout mLlPart1;
    private ScrollView mSlPart2;
    private PerfectInfoBean perfectInfo;
    /**
     * Each flag is set once its slot shows an image, either restored or newly returned, and
     * checkIsEmpty needs all three before the paths can be returned.
     */
    private boolean isUpLoadOne, isUpLoadTwo, isUpLoadThree;

    /**
     * Holds 1, 2 or 3 and is set before the permission request, because onActivityResult,
     * processPic and the pre-M branch of requestPermission all branch on it.
     */
    private int EnterFlag;//当前拍摄的是第几张照片

    /**
     * Clamped in initViews to the screen width when the screen is narrower.
     */
    private int drawWidth = 350;
    private int drawHeight = 350;

    /**
     * Built without a Looper argument on the UI thread, so messages posted from the compress
     * thread are handled on the main thread, where starting activities and touching views is
     * allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, before the switch.
            Tools.closeDialog();
            switch (msg.what) {
                case PROCESS_PIC:
                    if (!TextUtils.isEmpty(currPicPath)) {
                        compressPicture();
                    }
                    break;
                case PROCESS_PIC_FINISH://压缩图片结束后进入裁剪页面
                    // The compressed copy is kept as the full-size third photo, and its path is
                    // stored in the bean right away so onPause persists it.
                    cropfilePath3_Full = msg.obj.toString();
                    perfectInfo.setSavePhotopath3_Full(cropfilePath3_Full);
                    Intent in_pic = new Intent(UITakePhotos.this, UICutPic.class);
                    // The crop screen gets the raw capture path, not the compressed copy.
                    in_pic.putExtra("mPhotoPath", currPicPath);
                    in_pic.putExtra("EnterFlag", EnterFlag);
                    // The result comes back under request code 1001, which processPic uses to read
                    // the cropped path.
                    startActivityForResult(in_pic, 1001);
                    break;
            }
        }
    };

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy－MM－dd HH:mm:ss");
    /**
     * Base folder on external storage, and the system camera's capture for slot three is written
     * under its open subfolder.
     */
    private String SDCARD_FOLDER = Environment.getExternalStorageDirectory() + "/lefu_tong";//特殊的文件夹
    private String OPEN_USER_PIC_FOLDER = SDCARD_FOLDER + "/open/";
    String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photos);
        initViews();
    }

    private void initViews() {

        // If the display is 320 wide, both draw sizes become 320; on a display 350 or wider they
        // stay 350.
        int width = this.getWindowManager().getDefaultDisplay().getWidth();
        if (width < drawWidth) {
            drawWidth = width;
            drawHeight = width;
        }
        ((TextView) findViewById(R.id.tv_header_title)).setText(R.string.take_photos_title);
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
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

        // Restores paths saved by an earlier onPause so that returning to this screen shows photos
        // already taken.
        perfectInfo = AppContext.getPerfectInfo();
        A.e("perfectInfo=====" + perfectInfo);
        if (perfectInfo == null) {
            perfectInfo = new PerfectInfoBean();
        }
        if (perfectInfo != null) {
            if (!"".equals(perfectInfo.getSavePhotopath1()) && perfectInfo.getSavePhotopath1() != null) {
                mIvPicOne.setImageBitmap(BitmapFactory.decodeFile(perfectInfo.getSavePhotopath1()));
                isUpLoadOne = true;
                cropfilePath1 = perfectInfo.getSavePhotopath1();
            }
            if (!"".equals(perfectInfo.getSavePhotopath2()) && perfectInfo.getSavePhotopath2() != null) {
                mIvPicTwo.setImageBitmap(BitmapFactory.decodeFile(perfectInfo.getSavePhotopath2()));
                isUpLoadTwo = true;
                cropfilePath2 = perfectInfo.getSavePhotopath2();
            }
            // The third slot counts as done only when the cropped path and the full compressed
            // path are both present, because the full path is what gets returned.
            if (!"".equals(perfectInfo.getSavePhotopath3()) && perfectInfo.getSavePhotopath3() != null && perfectInfo.getSavePhotopath3_Full() != null) {
                mIvPicThree.setImageBitmap(BitmapFactory.decodeFile(perfectInfo.getSavePhotopath3()));
                isUpLoadThree = true;
                cropfilePath3 = perfectInfo.getSavePhotopath3();
                cropfilePath3_Full = perfectInfo.getSavePhotopath3_Full();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                // The left header button returns the paths when all three slots are filled;
                // otherwise it still closes, without setting a result, after checkIsEmpty has
                // shown which photo is missing.
                if (checkIsEmpty()) {
                    Intent intent = getIntent();
                    intent.putExtra("compressPath1", cropfilePath1);
                    intent.putExtra("compressPath2", cropfilePath2);
                    // The caller receives the compressed full image for slot three, not the
                    // cropped one.
                    intent.putExtra("compressPath3", cropfilePath3_Full);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.tv_header_right_btn:
                // The finish button leaves only when all three slots are filled; otherwise it
                // stays and the missing-photo notice is shown.
                if (checkIsEmpty())
                {
                    Intent intent = getIntent();
                    intent.putExtra("compressPath1",cropfilePath1);
                    intent.putExtra("compressPath2",cropfilePath2);
                    intent.putExtra("compressPath3",cropfilePath3_Full);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.iv_take_photos_one:
                EnterFlag = 1;
                requestPermission(new Runnable() {
                    @Override
                    public void run() {
                        Intent it1 = new Intent(UITakePhotos.this, UICustomCamera.class);
                        it1.putExtra("idType", "front");
                        // Both custom-camera launches use 3005, and onActivityResult tells them
                        // apart by EnterFlag.
                        startActivityForResult(it1, 3005);
                    }
                });

                break;
            case R.id.iv_take_photos_two:
                EnterFlag = 2;
                requestPermission(new Runnable() {
                    @Override
                    public void run() {
                        Intent it2 = new Intent(UITakePhotos.this, UICustomCamera.class);
                        it2.putExtra("idType", "back");
                        startActivityForResult(it2, 3005);
                    }
                });

                break;
            case R.id.iv_take_photos_three:
                EnterFlag = 3;
                requestPermission(new Runnable() {
                    @Override
                    public void run() {
                        // Starts the capture on a new thread, which prepares the output file
                        // before it launches the system camera.
                        new TakePicture().start();
                    }
                });

                break;
        }
    }

    /**
     * 判断是否有权限
     */
    public void requestPermission(final Runnable runnable) {
        MeA.e("Build.VERSION.SDK_INT " +  Build.VERSION.SDK_INT);
        // From Android M on, CAMERA and READ_EXTERNAL_STORAGE must be granted at run time; the
        // runnable runs only after MPermissionUtils reports the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            MPermissionUtils.requestPermissionsResult(this, 1, permissions,
                    new MPermissionUtils.OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            runnable.run();
                        }

                        @Override
                        public void onPermissionDenied() {
                            Tools.showNotify(UITakePhotos.this, "未授权");
                        }
                    });

        }else{
            // Below M, permissions are granted at install, so the same per-slot launch is done
            // directly from EnterFlag instead of through the runnable.
            if(1==EnterFlag )
            {
                Intent it1 = new Intent(this, UICustomCamera.class);
                it1.putExtra("idType", "front");
                startActivityForResult(it1, 3005);

            }
            else if(2==EnterFlag)
            {
                Intent it2 = new Intent(this, UICustomCamera.class);
                it2.putExtra("idType", "back");
                startActivityForResult(it2, 3005);
            }
            else
            {
                new TakePicture().start();
            }
        }
    }

    /**
     * 权限回调处理
     * @param requestCode The request code passed in.                        传入的请求代码
     * @param permissions The requested permissions. Never null.             请求的权限
     * @param grantResults The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding is needed for MPermissionUtils to call the listener registered in
        // requestPermission.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Saved by onActivityResult so processPic, which takes no arguments, can tell a camera result
     * from a crop result.
     */
    private int reqCode;
    private int rstCode;
    private Intent rstIntent;

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        reqCode = requestCode;
        rstCode = resultCode;
        rstIntent = data;

        if (resultCode == RESULT_OK) {
            // For slot three, the camera result (code 11) and the crop result (1001) are both
            // routed to processPic, which branches on reqCode.
            if (EnterFlag == 3) {
                processPic();
            }
            // For example, tapping slot one sets EnterFlag to 1, and the 3005 result's picPath
            // becomes cropfilePath1, is decoded into the first view and is stored in the bean.
            if (requestCode == 3005) {
                isTakePhotoing = false;
                if (data != null) {
                    // This local shadows the field of the same name that TakePicture sets.
                    String filePath = data.getStringExtra("picPath");
                    if (EnterFlag == 1) {
                        cropfilePath1 = filePath;
                        try {
                            mBitmap = BitmapFactory.decodeStream(new FileInputStream(cropfilePath1));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        mIvPicOne.setImageBitmap(mBitmap);
                        isUpLoadOne = true;
                        perfectInfo.setSavePhotopath1(cropfilePath1);
                    } else if (EnterFlag == 2) {
                        cropfilePath2 = filePath;
                        try {
                            mBitmap = BitmapFactory.decodeStream(new FileInputStream(cropfilePath2));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        mIvPicTwo.setImageBitmap(mBitmap);
                        isUpLoadTwo = true;
                        perfectInfo.setSavePhotopath2(cropfilePath2);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void processPic() {
        // First stage for slot three: a camera result posts PROCESS_PIC so compression starts
        // through the Handler. Second stage: a crop result reads cropImagePath and fills the third
        // view.
        if (rstCode == RESULT_OK) {
            // The camera writes straight to currPicPath through EXTRA_OUTPUT, so only a signal is
            // posted here and no data is read from the result.
            if (reqCode == REQ_FLAG_FROM_CAMERA) {
                mHandler.sendEmptyMessage(PROCESS_PIC);
            } else if (reqCode == 1001) {
                if (EnterFlag == 3) {
                    cropfilePath3 = rstIntent.getStringExtra("cropImagePath");
                    try {
                        mBitmap = BitmapFactory.decodeStream(new FileInputStream(cropfilePath3));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    mIvPicThree.setImageBitmap(mBitmap);
                    isUpLoadThree = true;
                    perfectInfo.setSavePhotopath3(cropfilePath3);
                }
            }
        } else {
            currPicPath = "";
        }
        isTakePhotoing = false;
    }

    /**
     * 将照片信息存入缓存
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the bean each time the screen is paused, which includes when the camera or crop
        // screens open, so initViews can restore the paths later.
        AppContext.setPerfectInfo(this, perfectInfo);
    }

    /**
     * Returns true only when all three slots are filled. Otherwise it notifies the user about the
     * first missing slot in order one, two, three and returns false.
     */
    private boolean checkIsEmpty() {
        if (!isUpLoadOne) {
            Tools.showNotify(this, getString(R.string.take_photos_one));
            return false;
        }
        if (!isUpLoadTwo) {
            Tools.showNotify(this, getString(R.string.take_photos_two));
            return false;
        }
        if (!isUpLoadThree) {
            Tools.showNotify(this, getString(R.string.take_photos_three));
            return false;
        }
        return true;
    }

    private void compressPicture() {
        new Thread() {
            public void run() {
                // Resizing and compressing run off the UI thread, and each run overwrites the same
                // pic3.jpg in the app's external pictures folder.
                Bitmap tempbitmap = Tools.compressImgResize(currPicPath, DES_PIC_WIDTH, DES_PIC_HEIGHT);
                mPhotoPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/pic3.jpg";
                Tools.compressBmpToFile(tempbitmap, DES_PIC_MIN_SIZE, DES_PIC_MAX_SIZE, mPhotoPath);
                // The Handler then moves on to the crop screen on the main thread.
                UIHelper.sendMsgToHandler(mHandler, PROCESS_PIC_FINISH, mPhotoPath);
            }
        }.start();
    }

    /**
     * Prepares the capture file for slot three and launches the system camera with request code
     * REQ_FLAG_FROM_CAMERA.
     */
    private class TakePicture extends Thread {
        @Override
        public void run() {
            File Folder = new File(OPEN_USER_PIC_FOLDER);
            if (!Folder.exists()) {
                Folder.mkdirs();
            }
            // The name is fixed, so each new capture overwrites the previous one.
            filePath = OPEN_USER_PIC_FOLDER + "321.jpg";
            File picture = new File(filePath);
            if (!picture.exists()) {
                try {
                    picture.createNewFile();
                } catch (IOException e) {
                }
            }
            currPicPath = filePath;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(UITakePhotos.this, "com.rennemex.kdbib.mobile.fileprovider", picture);
            } else {
                imageUri = Uri.fromFile(picture);
            }
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(Intent.EXTRA_TITLE, "TakePhoto");
            captureIntent.putExtra("mime_type", "image/jpeg");
            // With EXTRA_OUTPUT set, the camera writes the full image to this Uri, which is why
            // the path is tracked in currPicPath rather than read from the result intent.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(captureIntent, REQ_FLAG_FROM_CAMERA);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the left header button: it returns the paths when complete and
        // otherwise just closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (checkIsEmpty()) {
                Intent intent = getIntent();
                intent.putExtra("compressPath1", cropfilePath1);
                intent.putExtra("compressPath2", cropfilePath2);
                intent.putExtra("compressPath3", cropfilePath3_Full);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                finish();
            }
            // Returns false after finishing, so the key is not passed to the default back
            // handling.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
