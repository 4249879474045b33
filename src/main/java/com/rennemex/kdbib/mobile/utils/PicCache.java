/*
 * Writes bitmaps into a cache directory chosen once at construction. That directory is the
 * external storage root when it is mounted, otherwise a folder built from the app's cache
 * directory and created if absent. Each saved image gets a timestamp name, and its absolute path
 * is returned, or null when nothing was written.
 */
package com.rennemex.kdbib.mobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicCache {
    public final String imgCacheDir = "CacheDir/";
    // 用以存放缓存文件的目录
    private File cacheDir;

    public PicCache(Context context) {
        // 检测到SD卡存在时，以SD卡为根目录，否则以内存为根目录
        if (hasSDCard())
            cacheDir = Environment.getExternalStorageDirectory();
        else {
            // 否则使用应用的缓存目录
            cacheDir = createFilePath(context.getCacheDir() + imgCacheDir);
        }
    }

    // 判断是否存在SD卡
    public boolean hasSDCard() {
        // Only MEDIA_MOUNTED counts, so read-only or removed storage falls back to the internal
        // cache.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    // 创建文件夹
    private File createFilePath(String filePath) {
        File file = new File(filePath);
        return createFilePath(file);
    }

    // 创建文件夹
    private File createFilePath(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    // 把bitmap写入缓存文件
    public String addBitmapToSdCard(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        try {
            // 图片命名
            String imgName = System.currentTimeMillis() + ".jpg";
            // The directory is created again on each call in case it was deleted after
            // construction.
            File dirPath = createFilePath(cacheDir);
            // 写入缓存目录
            File imgFile = new File(dirPath, imgName);
            // Two saves within the same millisecond get the same name; the earlier file is
            // deleted, so the later image replaces it.
            if (imgFile.exists()) {
                imgFile.delete();
            }
            if (imgFile.createNewFile()) {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imgFile));
                // PNG is lossless, so compress ignores the quality value 100 here.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();
                return imgFile.getAbsolutePath();
            }
        } catch (IOException ioE) {
            Log.e("", "FileCache" + ioE);
        }
        return null;
    }
}
