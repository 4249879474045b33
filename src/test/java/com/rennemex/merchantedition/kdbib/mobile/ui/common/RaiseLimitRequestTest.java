package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Raising the limit: the reader page asks the host for the merchant's application (none yet), the
 * request page takes the three ID card pictures from the camera and sends them, the result page
 * says the application is being reviewed; asked again, the host has it.
 */
@RunWith(RobolectricTestRunner.class)
public class RaiseLimitRequestTest {

    @Before
    public void merchant() throws Exception {
        MePay.merchant();
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    /** The camera: the picture written where the screen asked, RESULT_OK. */
    private static void takePicture(final Activity request, int slot) throws Exception {
        MePay.click(request, slot);
        // The first item of the dialog that the slot's tap opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MePay.idle();
        // the screen starts the camera from a thread of its own: the intent is logged before the
        // start has returned, so wait for that thread to end, then take the camera's intent
        MePay.await("the camera", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The join is bounded at 5 seconds. If that thread's class is renamed, nothing is
                // joined and only the polling remains.
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getClass().getName().endsWith("RaiseLimitRequest$TakePicture")) {
                        t.join(5000);
                    }
                }
                ShadowActivity.IntentForResult next = shadowOf(request).peekNextStartedActivityForResult();
                // Both the action and the output are required, since the picture is written to the
                // file the screen named.
                return next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())
                        && next.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null;
            }
        });
        ShadowActivity.IntentForResult camera = shadowOf(request).getNextStartedActivityForResult();
        // Each start is logged more than once; all the copies are dropped so later follow() calls
        // see only new starts.
        while (shadowOf(request).getNextStartedActivity() != null) {
            // the camera's start, logged twice
        }
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output must be a file URI whose path the test can write.
        FileOutputStream file = new FileOutputStream(out.getPath());
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        file.close();
        // No result data: the screen has to read the picture from the file it named.
        shadowOf(request).receiveResult(camera.intent, Activity.RESULT_OK, null);
        MePay.idle();
    }

    @Test
    public void theApplicationWithItsPicturesIsSentAndReviewed() throws Exception {
        IshuaFunc ishua = MePay.open(IshuaFunc.class, MePay.intent(IshuaFunc.class));
        ishua.beginRaiseLimit();
        final Activity request = MePay.follow(ishua);
        assertEquals(RaiseLimitRequest.class, request.getClass());
        takePicture(request, R.id.pic_positive_rl);
        takePicture(request, R.id.pic_contrary_rl);
        takePicture(request, R.id.pic_cardholder_rl);
        // The hint hides once all three pictures are shown; submitting earlier would send fewer.
        MePay.await("the pictures shown", new Callable<Boolean>() {
            public Boolean call() {
                return request.findViewById(R.id.please_hold_tv).getVisibility() == View.INVISIBLE;
            }
        });
        MePay.click(request, R.id.submit_apply);
        Activity result = MePay.follow(request);
        assertEquals(RaiseLimitResult.class, result.getClass());
        // 0 when the extra is missing.
        assertEquals(RaiseLimitResult.AUDITING_PAGE, result.getIntent().getIntExtra("progress", 0));
        // Asked a second time, the host already holds the application, so the result page comes up
        // directly.
        ishua.beginRaiseLimit();
        assertEquals(RaiseLimitResult.AUDITING_PAGE, MePay.follow(ishua).getIntent().getIntExtra("progress", 0));
    }
}
