package com.rennemex.kdbib.mobile.ui.ty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.rennemex.kdbib.AppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KdPayDbgTest {
	@Test
	public void pipeline() throws Exception {
		com.rennemex.kdbib.mobile.widget.ElecSignNew pad = new com.rennemex.kdbib.mobile.widget.ElecSignNew(AppContext.appContext);
		pad.measure(android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(300, android.view.View.MeasureSpec.EXACTLY));
		pad.layout(0,0,600,300);
		for (int k = 0; k < 6; k++) {
			pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0,0,0, 60, 40*k+20, 0));
			pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0,10,2, 300, 150, 0));
			pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0,20,2, 400, 40*k+20, 0));
			pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0,30,1, 540, 40*k+20, 0));
		}
		Bitmap before = pad.getViewBitmap(true);
		System.out.println("DBG before " + before.getWidth());
		Bitmap in = com.rennemex.kdbib.mobile.utils.PicTools.convertToBlackWhite(before);
		System.out.println("DBG bw " + in);
		byte[][] result = com.rennemex.kdbib.mobile.utils.Compressor.img2Byte(in);
		String dir = AppContext.appContext.getFilesDir() + "/";
		com.rennemex.kdbib.mobile.utils.Compressor.writeBytesToBmp(result, dir + "sign.bmp");
		Bitmap b = BitmapFactory.decodeFile(dir + "sign.bmp");
		System.out.println("DBG decoded " + b);
		boolean flag = new com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor().convertBitmap(b, dir + "signature.bmp");
		System.out.println("DBG flag " + flag);
		int st = com.bramelin.mobile.jni.JbigTools.bmp2jbg(dir + "signature.bmp", dir + "test.jbg");
		System.out.println("DBG status " + st);
	}
}
