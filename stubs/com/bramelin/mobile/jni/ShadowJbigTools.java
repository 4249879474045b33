// Stands in for the native library libjbigtools behind JbigTools, which the repository doesn't
// hold: a Robolectric shadow (registered for every run in robolectric.properties) whose bmp2jbg
// turns the 1-bit BMP into a PBM and compresses it to JBIG1 with jbigkit's pbmtojbg (Debian
// package jbigkit-bin). Returns 0 on success and a non-zero code on failure, as the callers check.
package com.bramelin.mobile.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@Implements(value = JbigTools.class, isInAndroidSdk = false)
public class ShadowJbigTools {

    @Implementation
    protected static int bmp2jbg(String bmpPath, String jbgPath) {
        File pbm = null;
        try {
            byte[] bmp = readAll(bmpPath);
            pbm = File.createTempFile("jbig", ".pbm");
            OutputStream out = new FileOutputStream(pbm);
            try {
                if (!writePbm(bmp, out)) {
                    return -1;
                }
            } finally {
                out.close();
            }
            // one resolution layer (sequential mode)
            Process p = new ProcessBuilder("pbmtojbg", "-q", pbm.getPath(), jbgPath)
                    .redirectErrorStream(true).start();
            readAll(p.getInputStream());
            return p.waitFor();
        } catch (Exception e) {
            return -1;
        } finally {
            if (pbm != null) {
                pbm.delete();
            }
        }
    }

    /** Writes an uncompressed 1 bit per pixel BMP as a binary PBM (1 = black); false if it is none. */
    private static boolean writePbm(byte[] bmp, OutputStream out) throws Exception {
        if (bmp.length < 62 || bmp[0] != 'B' || bmp[1] != 'M' || u16(bmp, 28) != 1 || u32(bmp, 30) != 0) {
            return false;
        }
        int offset = u32(bmp, 10);
        int width = u32(bmp, 18);
        int height = u32(bmp, 22);
        boolean bottomUp = height > 0;
        height = Math.abs(height);
        // which palette index is dark
        int palette = 14 + u32(bmp, 14);
        boolean[] black = new boolean[2];
        for (int i = 0; i < 2; i++) {
            int p = palette + i * 4;
            black[i] = ((bmp[p] & 0xff) * 11 + (bmp[p + 1] & 0xff) * 59 + (bmp[p + 2] & 0xff) * 30) / 100 < 128;
        }
        int rowBytes = ((width + 31) / 32) * 4;
        if (width <= 0 || offset + (long) rowBytes * height > bmp.length) {
            return false;
        }
        out.write(("P4\n" + width + " " + height + "\n").getBytes("US-ASCII"));
        byte[] line = new byte[(width + 7) / 8];
        for (int y = 0; y < height; y++) {
            int base = offset + (bottomUp ? height - 1 - y : y) * rowBytes;
            Arrays.fill(line, (byte) 0);
            for (int x = 0; x < width; x++) {
                int index = (bmp[base + x / 8] >> (7 - x % 8)) & 1;
                if (black[index]) {
                    line[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(line);
        }
        return true;
    }

    private static int u16(byte[] b, int pos) {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
    }

    private static int u32(byte[] b, int pos) {
        return u16(b, pos) | u16(b, pos + 2) << 16;
    }

    private static byte[] readAll(String path) throws Exception {
        InputStream in = new FileInputStream(path);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }
}
