/*
 * Lets the user crop and rotate a photo whose path arrives in the "mPhotoPath" extra. The image is
 * decoded into a CropImageView with a square crop box of 350 px, shrunk to the screen width on
 * narrower screens. The rotate button turns the current bitmap 90 degrees per tap and reloads the
 * view. The save button writes the cropped image through PicCache on a worker thread and returns
 * its path as "cropImagePath" with RESULT_OK.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.PicCache;
import com.rennemex.kdbib.mobile.utils.vo.BitMapUtils;
import com.rennemex.kdbib.mobile.widget.CropImageView;

/**
 * 图片裁剪与旋转
 */

public class UICutPic extends BasicActivity {
    /**
     * Each tap rotates the already rotated bitmap by this step, so four taps bring the photo back
     * to its starting orientation.
     */
    private int degrees = 90;
    private int drawWidth = 350;
    private int drawHeight = 350;
    private PicCache fileCache;
    private String mPhotoPath;
    private CropImageView mCropImage;
    private Drawable drawable;
    private Bitmap bitmap = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cut_pic);
        fileCache = new PicCache(this);
        int windowWidth = getWindowManager().getDefaultDisplay().getWidth();

        // The crop box is clamped to the display width; on a 320 px wide screen the box becomes
        // 320 by 320.
        if (windowWidth < drawWidth) {
            drawWidth = windowWidth;
            drawHeight = windowWidth;
        }
        mPhotoPath = getIntent().getStringExtra("mPhotoPath");
        bitmap = BitmapFactory.decodeByteArray(BitMapUtils.decodeBitmap(mPhotoPath), 0,
                BitMapUtils.decodeBitmap(mPhotoPath).length);

        mCropImage = (CropImageView) findViewById(R.id.cv_cut_pic);
        // The extra defaults to 0 when absent, and only the value 3 turns on setIsHold for the
        // crop view.
        int c = getIntent().getIntExtra("EnterFlag", 0);
        if (3 == c) {
            mCropImage.setIsHold(true);
        }
        mCropImage.setDrawable(new BitmapDrawable(getResources(), bitmap), drawWidth, drawWidth);
        cropImage();
    }

    private void cropImage() {
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file write runs off the UI thread. The result intent carries the saved path
                // before finish, so the caller receives it.
                new Thread(new Runnable() {
                    public void run() {
                        String retPath = fileCache.addBitmapToSdCard(mCropImage.getCropImage());
                        // 交回结果
                        Intent intent = new Intent();
                        intent.putExtra("cropImagePath", retPath);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }).start();
            }
        });
        findViewById(R.id.xuanzhuan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建操作图片用的matrix对象
                Matrix matrix = new Matrix();
                // 旋转图片 动作（每次在当前图片上旋转固定角度）
                matrix.setRotate(degrees);
                // 创建新图片
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                // The view is given the new bitmap with the same crop box size after each
                // rotation.
                mCropImage.setDrawable(new BitmapDrawable(getResources(), bitmap), drawWidth, drawWidth);

            }

        });

    }
}
