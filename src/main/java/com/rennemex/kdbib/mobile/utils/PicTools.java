/*
 * Static bitmap helpers that decode files or streams at a reduced sample size, re-encode to JPEG
 * at a quality chosen from the encoded size, copy a View's drawing cache, convert to grayscale and
 * write an uncompressed 24-bit BMP by hand. calculateInSampleSize serves both decoders, and the
 * little-endian write helpers serve saveBmp. compressBmpToFile and convertToBlackWhite recycle the
 * bitmap they are given, and saveBmp does so after a successful write, so callers must not use it
 * afterwards.
 */
package com.rennemex.kdbib.mobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.rennemex.kdbib.A;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PicTools {
    /**
     * 等比例缩放指定路径的图片
     */
    public static Bitmap compressImgResize(String path, int reqWidth,
                                           int reqHeight) {
        // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inInputShareable = true;
        options.inPurgeable = true;
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel memory
        // is allocated.
        BitmapFactory.decodeFile(path, options);

        // A fresh Options object is used for the real decode, so the purgeable flags set above do
        // not carry over to it.
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        // 设置为false，真实地加载到内存中
        sampleOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, sampleOptions);
    }

    /**
     * 压缩图片到指定文件
     *
     * @param maxSize 最大size
     * @param minSize 最小size
     */
    public static void compressBmpToFile(Bitmap bmp,int minSize,int maxSize, String file) {
        // Nothing is written when maxSize is below minSize or the bitmap is null.
        if(maxSize<minSize)return;
        if (bmp == null)
            return;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
        // Size is in whole kilobytes of the quality-80 JPEG, truncated by integer division.
        int rsize = os.toByteArray().length / 1024;
        A.i( "option=80-->Size:" + rsize);
        // Output at or below maxSize keeps the quality-80 bytes. Larger output gets a lower
        // quality from fixed bands that do not depend on maxSize: e.g. 140 KB gives quality 45.
        // From 190 KB up, or above maxSize but under 90 KB, quality 20 is used.
        if (rsize < minSize) {
            byte[] result = os.toByteArray();
        }else if (rsize <= maxSize) {
            byte[] result = os.toByteArray();
        }else if(rsize>=90&&rsize<130){
            os.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, os);
            A.i( "option=60-->Size:" + os.toByteArray().length / 1024);
        }else if(rsize>=130&&rsize<150){
            os.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, 45, os);
            A.i( "option=45-->Size:" + os.toByteArray().length / 1024);
        }else if(rsize>=150&&rsize<170){
            os.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, 30, os);
            A.i( "option=30-->Size:" + os.toByteArray().length / 1024);
        }else if(rsize>=170&&rsize<190){
            os.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, 25, os);
            A.i( "option=20-->Size:" + os.toByteArray().length / 1024);
        }else{
            os.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, 20, os);
            A.i( "option=15-->Size:" + os.toByteArray().length / 1024);
        }

        // The source bitmap is recycled before the write, whether or not the write succeeds.
        bmp.recycle();
        try {
            File files = new File(file);
            if (!files.exists()) {
                files.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(files);
            out.write(os.toByteArray());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when the image already fits both bounds, otherwise the smaller of the rounded
     * height and width ratios. For a 1000x500 image and a 200x200 target, heightRatio = round(2.5)
     * = 3 and widthRatio = 5, giving 3. Because the smaller ratio is used, the decoded image is
     * not smaller than the target in either dimension.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // 原始图片的宽高
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 获取View的缓存视图
     *
     * @param view
     * @return
     */
    public static Bitmap getViewBitmap(View view) {
        // Clearing focus and pressed state keeps highlight drawing out of the captured image.
        view.clearFocus();
        view.setPressed(false);
        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = view.getDrawingCacheBackgroundColor();
        // A non-zero background color may already be baked into an existing cache, so that cache
        // is destroyed and rebuilt with a transparent background.
        view.setDrawingCacheBackgroundColor(0);
        if (color != 0) {
            view.destroyDrawingCache();
        }
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();
        if (cacheBitmap == null) {
            Log.e("BtPrinter", "failed getViewBitmap(" + view + ")", new RuntimeException());
            return null;
        }

        // The cache bitmap is copied before destroyDrawingCache releases it. Then the View's
        // caching flag and background color are put back.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        // Restore the view
        view.destroyDrawingCache();
        view.setWillNotCacheDrawing(willNotCache);
        view.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

    /**
     * 将彩色图转换为灰度图
     *
     * @param bmp 位图
     * @return 返回转换好的位图
     */
    public static Bitmap convertToBlackWhite(Bitmap bmp) {
        int width = bmp.getWidth(); // 获取位图的宽
        int height = bmp.getHeight(); // 获取位图的高
        int[] pixels = new int[width * height]; // 通过位图的大小创建像素点数组

        // The source is recycled right after its pixels are copied out, so only the returned
        // bitmap is usable.
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        bmp.recycle();
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int color = pixels[width * i + j];
                int red = ((color & 0x00FF0000) >> 16);
                int green = ((color & 0x0000FF00) >> 8);
                int blue = color & 0x000000FF;
                // The weights 0.3, 0.59 and 0.11 sum to 1. Pure red (255,0,0) gives 76.5,
                // truncated to 76 and written back as (76,76,76). Alpha is dropped.
                color = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
                color = Color.rgb(color, color, color);
                pixels[width * i + j] = color;
            }
        }

        // RGB_565 has no alpha channel and stores 5, 6 and 5 bits, so grey levels are quantised.
        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return newBmp;
    }

    public static void saveBmp(Bitmap bm, String path) {
        if (bm == null) {

            return;
        }
        int w = bm.getWidth(), h = bm.getHeight();
        int width = w, height = h;
        // Each pixel takes 3 bytes and each row is padded to a multiple of 4 bytes; a 5-pixel row
        // needs 15 bytes plus 1 padding byte, 16 in all.
        int step = 3;

        int colorBytes = width * step;

        int emptyBytes = 0;
        if ((colorBytes % 4) != 0) {
            emptyBytes = 4 - colorBytes % 4;
            colorBytes += emptyBytes;
        }

        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(path);
            // File header: 0x4D42 written low byte first gives the signature bytes BM. Then come
            // the total size (14-byte file header plus 40-byte info header plus pixel data), two
            // reserved words and the pixel-data offset 54.
            writeWord(fos, 0x4D42);
            writeDword(fos, 14 + 40 + colorBytes * height);
            writeWord(fos, 0);
            writeWord(fos, 0);
            writeDword(fos, 14 + 40);

            // bmp info header
            writeDword(fos, 40);
            // A positive height marks a bottom-up image. Planes 1, 24 bits per pixel, no
            // compression, and zero image size, resolution and palette counts follow.
            writeLong(fos, w);
            writeLong(fos, h);
            writeWord(fos, 1);
            writeWord(fos, 24);
            writeDword(fos, 0);
            writeDword(fos, 0);
            writeLong(fos, 0);
            writeLong(fos, 0);
            writeDword(fos, 0);
            writeDword(fos, 0);

            // Padding bytes stay zero because a new byte array starts zeroed.
            byte[] buffers = new byte[colorBytes * height];
            int offset = 0;
            int area = colorBytes;
            int color;
            // getPixel is called once per pixel and the whole image is buffered in memory, then
            // written in one call.
            for (int oy = h - 1; oy >= 0; oy--) {

                for (int i = 0, ox = 0; ox < width; ox++, i += step) {

                    color = bm.getPixel(ox, oy);
                    // BMP 行从下往上存放
                    offset = (h - 1 - oy) * area + i;

                    // Bytes go in blue, green, red order, as 24-bit BMP stores them.
                    buffers[offset] = (byte) Color.blue(color);
                    buffers[offset + 1] = (byte) Color.green(color);
                    buffers[offset + 2] = (byte) Color.red(color);
                }
            }

            fos.write(buffers);
            fos.flush();
            fos.close();
            // The bitmap is recycled only after a successful write; after an exception it stays
            // usable.
            bm.recycle();
        } catch (FileNotFoundException e) {
            A.e("", e);
        } catch (IOException e) {
            A.e("", e);
        }

    }

    /**
     * Writes the low 16 bits, least significant byte first.
     */
    private static void writeWord(FileOutputStream file, int value)
            throws IOException {
        file.write(new byte[]{(byte) value, (byte) (value >> 8)});
    }

    private static void writeDword(FileOutputStream file, long value)
            throws IOException {
        file.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    /**
     * Writes the same 4 little-endian bytes as writeDword; saveBmp uses it for width, height and
     * the resolution fields.
     */
    private static void writeLong(FileOutputStream file, long value)
            throws IOException {
        file.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns all bytes; the stream itself is left
     * open.
     */
    public static byte[] getBytes(InputStream is) throws IOException {

        int len;
        int size = 1024;
        byte[] buf;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        buf = new byte[size];
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        buf = bos.toByteArray();
        bos.flush();
        bos.close();
        return buf;
    }

    public static Bitmap getBitmap(InputStream is, Context act) {
        Bitmap bmp = null;
        BitmapFactory.Options options;
        byte[] buff = null;
        try {
            buff = getBytes(is);
        } catch (IOException e) {
            Tools.showNotify(act, "get byte exception" + e);
        }
        if (buff == null) {
            return null;
        }
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds are read from the bytes first so that the 100x100 target can set the sample size.
        // A 400x300 image gives ratios 3 and 4 and requests sample size 3.
        BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, 100, 100);
        bmp = BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
        // Null comes back when reading fails or the bytes cannot be decoded.
        return bmp != null ? bmp : null;
    }

}
