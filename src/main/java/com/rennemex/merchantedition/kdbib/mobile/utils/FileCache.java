package com.rennemex.merchantedition.kdbib.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Pictures kept on the SD card under a key (the signature slips of the orders), so that a slip is
 * fetched from the server once. isSave picks the folder of pictures that are kept for the user
 * over the one of plain cached pictures.
 */
public class FileCache {

    private final File dir;

    public FileCache(boolean isSave) {
        dir = new File(AppConfig.SDCARD_FOLDER, isSave ? "save" : "cache");
    }

    /**
     * The picture saved under the key, or null when there is none.
     */
    public Bitmap getImage(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void saveBitmap(Bitmap bitmap, String key) {
        if (bitmap == null) {
            return;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            MeA.e("FileCache: cannot create " + dir);
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, key));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            MeA.e("FileCache: save failed", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
