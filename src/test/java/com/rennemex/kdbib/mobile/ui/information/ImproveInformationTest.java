/*
 * Drives the real-name screens under Robolectric against the host that AccountHost starts and logs
 * into before each test. Each test opens a screen, clicks views by id, feeds recorded activity
 * results back by hand, and then checks the toast shown or the parameters the host received under
 * "register/modifyIndentityInfo". Every photo is the same JPEG byte array: the camera screen
 * returns it through PhotoCamera.setPicture, and picture writes it into cache files, so the upload
 * checks can compare sizes with jpeg.length. The OCR test sets simulated card fields on
 * RecogService and clears them in a finally block, so later tests see none.
 */
package com.rennemex.kdbib.mobile.ui.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.TextView;

import com.jf.bankCard_sdk.JFChooseIdCard;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.cuscamera.PhotoCamera;
import com.rennemex.kdbib.mobile.ui.cuscamera.UICustomCamera;
import com.rennemex.kdbib.mobile.ui.uimine.AccountHost;

import dalbelia.idcard.android.RecogService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Real name of the logged-in merchant against the stand-in host and devices: typed in with the ID
 * card photos the camera takes and uploaded; an ID card the OCR can't read sends the user to typing
 * it; a wrong ID number is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ImproveInformationTest {

    /**
     * The Robolectric application, used for permission grants, explicit intents and the cache
     * directory that picture writes into.
     */
    private Application app;
    /**
     * Bytes of every photo in these tests, so each uploaded image's recorded size must equal
     * jpeg.length.
     */
    private byte[] jpeg;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        jpeg = AccountHost.jpeg();
        // Granted through the shadow application, so the screens' permission checks pass inside
        // the tests.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // The host has to be running before the login on the next line, because the login is
        // answered by it.
        AccountHost.start();
        AccountHost.login(app, "");
    }

    @Test
    public void typedRealNameIsUploadedWithTheIdCardPhotos() throws Exception {
        UIImproveInformationMain main = AccountHost.open(UIImproveInformationMain.class);
        // The hand-input link starts the form screen, which follow turns into a live activity.
        AccountHost.click(main, R.id.tv_improve_information_main_hand_input);
        UIImproveInformation form = (UIImproveInformation) AccountHost.follow(main);
        ((TextView) form.findViewById(R.id.et_improve_information_name)).setText("李四");
        ((TextView) form.findViewById(R.id.et_improve_information_id_card)).setText("110105198503152014");
        // Photos are attached before the save, because the save's request carries the two ID card
        // sides checked below.
        takePhotos(form);

        AccountHost.click(form, R.id.tv_improve_information_save);
        // A successful upload moves on to adding the settlement card; waitForStart gives the class
        // name of the activity that was started.
        assertEquals(UIAddSettlementCard.class.getName(), AccountHost.waitForStart(form));
        List<Map<String, String>> sent = AccountHost.host.received("register/modifyIndentityInfo");
        // The host keeps one parameter map per request, oldest first, so the last entry comes from
        // this save.
        Map<String, String> upload = sent.get(sent.size() - 1);
        assertEquals("李四", upload.get("accountName"));
        assertEquals("110105198503152014", upload.get("idNo"));
        // The host records a file part as its name, a colon and its byte count, for example
        // "idcard_front.jpg:" followed by the JPEG's size.
        assertEquals("idcard_front.jpg:" + jpeg.length, upload.get("cardImage1"));
        assertEquals("idcard_back.jpg:" + jpeg.length, upload.get("cardImage2"));
    }

    @Test
    public void idCardTheOcrCannotReadLeadsToTypingIt() throws Exception {
        // Parallel arrays of field keys and values that RecogService returns for a recognised
        // card; this test still expects the time-out toast and the typing screen.
        RecogService.setSimulatedCard(new String[] {"type", "name", "number"},
                new String[] {"居民身份证", "李四", "110105198503152014"});
        try {
            UIImproveInformationMain main = AccountHost.open(UIImproveInformationMain.class);
            AccountHost.click(main, R.id.tv_improve_information_main_scan_id_card);
            // Kept so the OCR screen's result can be handed back to this request later.
            Intent toOcr = shadowOf(main).getNextStartedActivityForResult().intent;

            Intent service = new Intent(app, RecogService.class);
            // Robolectric does not bind services by itself: the binder of a created RecogService
            // is registered for this intent, so the OCR screen's bind reaches it.
            IBinder binder = Robolectric.buildService(RecogService.class, service).create().get().onBind(service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                    new ComponentName(app, RecogService.class), binder);
            // A copy of the main screen's intent keeps its extras while its class is set
            // explicitly to the OCR screen.
            JFChooseIdCard ocr = AccountHost.open(JFChooseIdCard.class, new Intent(toOcr).setClass(app, JFChooseIdCard.class));
            Intent chooser = shadowOf(ocr).getNextStartedActivityForResult().intent;
            // Answers the OCR screen's picture chooser with a cache file holding the JPEG, as a
            // gallery pick would.
            shadowOf(ocr).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("card.jpg"))));
            // Runs pending looper work so that recognition completes and the OCR screen finishes.
            AccountHost.idle();
            assertTrue(ocr.isFinishing());
            // Robolectric does not route results between activities, so the OCR screen's result
            // code and intent are delivered to the main screen by hand.
            shadowOf(main).receiveResult(toOcr, shadowOf(ocr).getResultCode(), shadowOf(ocr).getResultIntent());

            assertTrue(AccountHost.waitForToast(main.getString(R.string.improve_infomation_out_time_error)));
            assertEquals(UIImproveInformation.class.getName(), AccountHost.started(main));
        } finally {
            // Cleared in finally so the simulated card does not carry over into other tests.
            RecogService.setSimulatedCard(null, null);
        }
    }

    @Test
    public void wrongIdNumberIsNotSent() throws Exception {
        UIImproveInformation form = AccountHost.open(UIImproveInformation.class);
        ((TextView) form.findViewById(R.id.et_improve_information_name)).setText("李四");
        ((TextView) form.findViewById(R.id.et_improve_information_id_card)).setText("110105198503152015");
        takePhotos(form);
        AccountHost.click(form, R.id.tv_improve_information_save);
        // Lets the form's check post its toast before the toast is read.
        AccountHost.idle();
        assertEquals(form.getString(R.string.improve_infomation_id_card_error_hint), ShadowToast.getTextOfLatestToast());
        // The rejected number never reaches the host: nothing was recorded for the upload path.
        assertTrue(AccountHost.host.received("register/modifyIndentityInfo").isEmpty());
    }

    /**
     * The ID card's two sides taken with the camera screen and the third photo, handed back as the
     * photo screen hands them.
     */
    private void takePhotos(UIImproveInformation form) throws Exception {
        AccountHost.click(form, R.id.tv_improve_information_card_photo);
        // The photo screen is not run; its result is built below with the same extra keys it
        // returns.
        Intent toPhotos = shadowOf(form).getNextStartedActivityForResult().intent;
        // Any camera shot taken until the finally block returns these bytes.
        PhotoCamera.setPicture(jpeg);
        try {
            // compressPath1 and compressPath2 are the front and back shots from the camera screen;
            // compressPath3 is a file written straight to the cache.
            Intent photos = new Intent()
                    .putExtra("compressPath1", cameraShot("front"))
                    .putExtra("compressPath2", cameraShot("back"))
                    .putExtra("compressPath3", picture("hand.jpg").getAbsolutePath());
            shadowOf(form).receiveResult(toPhotos, Activity.RESULT_OK, photos);
        } finally {
            PhotoCamera.setPicture(null);
        }
    }

    /**
     * Opens the camera screen for one side through its "idType" extra, takes a shot, and returns
     * the picture path from its result, failing if the result is not RESULT_OK.
     */
    private String cameraShot(String side) {
        UICustomCamera camera = AccountHost.open(UICustomCamera.class,
                new Intent(app, UICustomCamera.class).putExtra("idType", side));
        AccountHost.click(camera, R.id.bt_camera_take);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        return shadowOf(camera).getResultIntent().getStringExtra("picPath");
    }

    /**
     * Writes the JPEG into the cache directory under this name, replacing any earlier file of the
     * same name, and returns that file.
     */
    private File picture(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg);
        out.close();
        return file;
    }
}
