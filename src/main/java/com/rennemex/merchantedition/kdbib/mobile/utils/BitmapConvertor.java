package com.rennemex.merchantedition.kdbib.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.rennemex.merchantedition.kdbib.mobile.MeA;

import java.io.FileOutputStream;

/**
 * Writes a signature picture as a monochrome (1 bit per pixel) BMP file, the input of the JBIG
 * compression that the sign screens send to the host. A pixel darker than mid grey is black.
 */
public class BitmapConvertor {

    public boolean convertBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = ((width + 31) / 32) * 4;
        int imageSize = rowBytes * height;
        int offset = 14 + 40 + 8;
        byte[] data = new byte[offset + imageSize];
        // file header
        data[0] = 'B';
        data[1] = 'M';
        putInt(data, 2, data.length);
        putInt(data, 10, offset);
        // info header
        putInt(data, 14, 40);
        putInt(data, 18, width);
        putInt(data, 22, height);
        data[26] = 1;
        data[28] = 1;
        putInt(data, 34, imageSize);
        putInt(data, 46, 2);
        // palette: 0 black, 1 white
        data[58] = (byte) 0xff;
        data[59] = (byte) 0xff;
        data[60] = (byte) 0xff;
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            // rows are stored bottom up
            int base = offset + (height - 1 - y) * rowBytes;
            for (int x = 0; x < width; x++) {
                int c = row[x];
                int grey = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
                boolean white = Color.alpha(c) < 128 || grey >= 128;
                if (white) {
                    data[base + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data);
            return true;
        } catch (Exception e) {
            MeA.e("convertBitmap failed", e);
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static void putInt(byte[] data, int pos, int value) {
        data[pos] = (byte) value;
        data[pos + 1] = (byte) (value >> 8);
        data[pos + 2] = (byte) (value >> 16);
        data[pos + 3] = (byte) (value >> 24);
    }
}
