package com.bramelin.mobile.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The signature screens' upload step: the signature bitmap written as a 1-bit BMP by
 * BitmapConvertor and compressed by JbigTools.bmp2jbg is a JBIG1 file of the same pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JbigToolsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void signatureBitmapBecomesJbigOfTheSamePixels() throws Exception {
        // a stroke and a corner dot; the width is off the byte and BMP row-padding boundaries
        Bitmap sign = Bitmap.createBitmap(77, 41, Bitmap.Config.ARGB_8888);
        sign.eraseColor(Color.WHITE);
        for (int x = 3; x < 70; x++) {
            sign.setPixel(x, 5 + x / 3, Color.BLACK);
        }
        sign.setPixel(76, 0, Color.BLACK);
        File bmp = new File(dir.getRoot(), "sign.bmp");
        File jbg = new File(dir.getRoot(), "sign.jbg");
        File pbm = new File(dir.getRoot(), "sign.pbm");

        assertTrue(new BitmapConvertor().convertBitmap(sign, bmp.getPath()));
        assertEquals(0, JbigTools.bmp2jbg(bmp.getPath(), jbg.getPath()));

        // decode with jbigkit's own decoder: a PBM, "P4\n<width>\n<height>\n" then rows, 1 = black
        assertEquals(0, new ProcessBuilder("jbgtopbm", jbg.getPath(), pbm.getPath()).start().waitFor());
        byte[] out = Files.readAllBytes(pbm.toPath());
        int data = 0;
        for (int lines = 0; lines < 3; data++) {
            if (out[data] == '\n') {
                lines++;
            }
        }
        String[] header = new String(out, 0, data, "US-ASCII").trim().split("\\s+");
        assertEquals("77", header[1]);
        assertEquals("41", header[2]);
        for (int y = 0; y < 41; y++) {
            for (int x = 0; x < 77; x++) {
                boolean black = ((out[data + y * 10 + x / 8] >> (7 - x % 8)) & 1) == 1;
                assertEquals("pixel " + x + "," + y, sign.getPixel(x, y) == Color.BLACK, black);
            }
        }
    }

    @Test
    public void signatureDotsAreWrittenBlackOnWhite() throws Exception {
        // the sign screens turn the pad's picture into dots (1 = ink) and write them as the BMP they decode
        Bitmap pad = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        pad.eraseColor(Color.WHITE);
        for (int x = 0; x < 40; x++) {
            pad.setPixel(x, x / 2, Color.BLACK);
        }
        File bmp = new File(dir.getRoot(), "sign.bmp");
        Compressor.writeBytesToBmp(Compressor.img2Byte(pad), bmp.getPath());

        Bitmap written = BitmapFactory.decodeFile(bmp.getPath());
        assertEquals(Color.BLACK, written.getPixel(0, 0));
        assertEquals(Color.WHITE, written.getPixel(written.getWidth() - 1, 0));
    }
}
