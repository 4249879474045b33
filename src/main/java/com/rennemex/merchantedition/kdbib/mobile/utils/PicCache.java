package com.rennemex.merchantedition.kdbib.mobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicCache {

    public final String cachePath = "/mnt/sdcard/zhangyuan/zhangyuan/";
    public final String imgCacheDir = "CacheDir/";
    public final String cachePath2 = "/sdcard/zhangyuan/zhangyuan/";

    private File cacheDir;
  
    public PicCache(Context context) {
        if (hasSDCard()) {
            cacheDir = createFilePath(cachePath + imgCacheDir);
            if (!(cacheDir.exists())) {
                cacheDir = createFilePath(cachePath2 + imgCacheDir);
            }
        } else
            cacheDir = createFilePath(context.getCacheDir() + imgCacheDir);
    }
  
    public boolean hasSDCard() {
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }
  
    private File createFilePath(String path) {
        return createFilePath(new File(path));
    }
  
    private File createFilePath(File fileName) {
        if (!fileName.exists())
            fileName.mkdirs();
        return fileName;
    }
  
    public String addBitmapToSdCard(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        try { 
            String s = System.currentTimeMillis() + ".jpg";
            createFilePath(cacheDir);
            File imgs = new File(cacheDir, s);
            imgs.createNewFile();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imgs));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
            return imgs.getAbsolutePath();
        } catch (IOException e) {
            Log.e("", "" + e);
        }
        return null;
    }
}
