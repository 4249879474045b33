/*
 * Loads an image file, shrinks it to roughly 640×960 pixels' worth of area, and returns it as JPEG
 * bytes. decodeBitmap first reads only the bounds. It then asks computeSampleSize for a
 * subsampling factor that keeps the decoded pixel count near 800*1024, and decodes with that
 * factor. Finally getScaling gives a per-side factor so the resized area matches 640*960 before
 * compression. Exceptions are printed, not thrown, so callers must handle a null result.
 */
package com.rennemex.kdbib.mobile.utils.vo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitMapUtils {
	
	/**
	 * @param picPath
	 *            图片本地地址
	 * @return
	 */
	public static byte[] decodeBitmap(String picPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picPath, opts);
		// -1 removes the side-length limit, so only the 800*1024 pixel-count cap decides; e.g.
		// 4000×3000 gives a lower bound of ceil(sqrt(12000000/819200)) = 4, and 4 stays 4 after
		// rounding.
		int sampleSize = computeSampleSize(opts, -1, 800 * 1024);
		opts.inSampleSize = sampleSize;
		opts.inJustDecodeBounds = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inDither = false;
		opts.inPurgeable = true;
		// 16 KB scratch buffer the decoder uses instead of allocating its own.
		opts.inTempStorage = new byte[16 * 1024];

		FileInputStream is = null;
		Bitmap bmp = null;
		ByteArrayOutputStream baos = null;
		try {
			is = new FileInputStream(picPath);
			bmp = BitmapFactory.decodeFileDescriptor(is.getFD(), null, opts);

			// outWidth and outHeight now hold the subsampled size, e.g. 1000×750; the scale is
			// then sqrt(614400/750000) ≈ 0.905, giving about 905×678. A small image such as
			// 320×480 gets a scale of 2 and is enlarged to 640×960.
			double scale = getScaling(opts.outWidth * opts.outHeight, 640 * 960);
			Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, (int) (opts.outWidth * scale), (int) (opts.outHeight * scale), true);
			// The unscaled bitmap is freed as soon as the scaled copy exists, to limit peak
			// memory.
			bmp.recycle();
			baos = new ByteArrayOutputStream();

			// Quality 100 keeps the most detail, so the byte size comes mainly from the pixel
			// dimensions.
			bmp2.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			bmp2.recycle();
			return baos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
		// Reached only after a caught exception; returns whatever the stream held, or null if the
		// failure came before it was created.
		return baos != null ? baos.toByteArray() : null;
	}

	// 返回压缩率
	private static double getScaling(int src, int des) {
		// The ratio is of areas, so its square root is the factor for each side.
		double scale = Math.sqrt((double) des / (double) src);
		return scale;
	}

	/**
	 * Rounds the initial factor up: values up to 8 go to the next power of two (3→4, 5→8), larger
	 * ones to the next multiple of 8 (9→16, 17→24).
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int target, int targetPixe) {
		int initialSize = computeInitialSampleSize(options, target, targetPixe);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int target, int targetPixe) {
		double w = options.outWidth;
		double h = options.outHeight;
		// Smallest factor that brings width*height under targetPixe; -1 disables this bound.
		int lowerBou = (targetPixe == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / targetPixe));
		// Largest factor that keeps both sides at least target; -1 means a cap of 128.
		int upperBou = (target == -1) ? 128 : (int) Math.min(Math.floor(w / target), Math.floor(h / target));

		if (upperBou < lowerBou) {
			// return the larger one when there is no overlapping range
			// between the two.
			return lowerBou;
		}

		if ((targetPixe == -1) && (target == -1)) {
			return 1;
		} else if (target == -1) {
			return lowerBou;
		} else {
			return upperBou;
		}
	}
}
