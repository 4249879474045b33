/*
 * Lets the user crop a photo read from the path in the mPhotoPath extra. The decoded image goes
 * into a CropImageView with a square frame of 350 pixels, or the screen width if that is smaller.
 * The rotate button redraws the image from the untouched original. The save button writes the
 * cropped result through PicCache on a worker thread and returns its path as cropImagePath with
 * RESULT_OK.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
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
import com.rennemex.merchantedition.kdbib.mobile.utils.PicCache;
import com.rennemex.kdbib.mobile.widget.CropImageView;

public class UICutPic extends Activity{
	private String mPhotoPath;
	private CropImageView mCropImage;
	private Drawable drawable;
	private int degrees = 90;
	private int drawWidth = 350;
	private int drawHeight = 350;
	private Bitmap bitmap = null;
	private Bitmap srcBitmap = null;
	private PicCache fileCache;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.me_activity_cut_pic);
		fileCache = new PicCache(this);
		int width =getWindowManager().getDefaultDisplay().getWidth();
		// Keeps the frame square but no wider than the screen; a 320-pixel-wide display gives 320
		// by 320.
		if(width<drawWidth){
			drawWidth =width;
			drawHeight = width;
		}
		mPhotoPath = getIntent().getStringExtra("mPhotoPath");
		bitmap = BitmapFactory.decodeFile(mPhotoPath);
		// srcBitmap keeps the unrotated decode, so each rotation starts from the original and not
		// from the last rotated copy.
		srcBitmap = bitmap;
		mCropImage = (CropImageView) findViewById(R.id.cv_cut_pic);
		// The extra defaults to 0 when absent; only the value 3 changes the crop view's setup.
		int enterFlag = getIntent().getIntExtra("EnterFlag", 0);
		if(3==enterFlag){
			mCropImage.setIsHold(true);
		}
		mCropImage.setDrawable(new BitmapDrawable(getResources(),bitmap),drawWidth, drawWidth);
		cropImage();
	}
	private void cropImage() {
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The file write runs off the main thread, and the result intent is set
						// before the activity finishes.
						String path =fileCache.addBitmapToSdCard(mCropImage.getCropImage());
						Intent intent=new Intent();
						intent.putExtra("cropImagePath", path);
						setResult(RESULT_OK, intent);
						finish();
					}
				}).start();	
			}
		});
		findViewById(R.id.xuanzhuan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Matrix matrix = new Matrix();
		        matrix.setRotate(degrees);
				bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
				mCropImage.setDrawable(new BitmapDrawable(getResources(),bitmap), drawWidth, drawWidth);	
				// The angle grows by 90 per tap, so the first tap shows the original turned 90
				// degrees, the second 180, and so on.
				degrees+=90;
			}
		});
	}
 
}
