/*
 * Draws a 10 by 2 white bitmap with one dark pixel in each row, converts it, and checks the BMP's
 * header fields and the bits of each packed row.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The monochrome BMP that the sign screens compress for the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapConvertorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesOneBitPerPixelRowsBottomUpPaddedToFourBytes() throws Exception {
        // Ten pixels give 10 bits, which is 2 bytes padded to 4 per row, so two rows make 8 bytes
        // of pixel data.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.rgb(100, 100, 100));
        File file = new File(tmp.getRoot(), "signature.bmp");

        assertTrue(new BitmapConvertor().convertBitmap(bitmap, file.getPath()));

        byte[] bmp = Files.readAllBytes(file.toPath());
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        // 62 = 14 file header + 40 info header + 8 for a two-colour palette, followed by 2 rows of
        // 4 bytes.
        assertEquals(62 + 2 * 4, bmp.length);
        assertEquals(10, bmp[18]);
        assertEquals(2, bmp[22]);
        assertEquals(1, bmp[28]);
        // the last row of the picture comes first: x = 9 is dark
        assertEquals((byte) 0xff, bmp[62]);
        // Dark is 0 and white is 1: in 0x80 the top bit is white x = 8, the next bit is dark x =
        // 9, and the rest are padding zeros.
        assertEquals((byte) 0x80, bmp[63]);
        // then the first row: x = 0 is dark
        assertEquals((byte) 0x7f, bmp[66]);
        // 0x7f leaves only x = 0 dark; 0xc0 keeps x = 8 and x = 9 white.
        assertEquals((byte) 0xc0, bmp[67]);
    }
}
