/*
 * Robolectric tests for the face check. The first test presses start, runs the liveness screen for
 * its result, waits for the hint to change, and checks the limit shown and the picture sent to
 * option3. The second test starts at a reviewed visitor's home page and reaches the rights screen
 * through a JavaScript bridge call. It then follows the face step into the ID card step, hands the
 * scanner's result back by hand, and checks option2's fields and the limit shown once the rights
 * screen resumes. The simulated face and verdict live in static hooks that setup fills and @After
 * clears, so they do not carry over into other tests.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.dormenix.FaceUtilityLib.FaceUtilityLibJNI;
import com.dormenix.livebodylibrary.DormeNixLivebodyActivity;
import com.dormenix.livebodylibrary.DormeNixLivebodyActivityTest;
import com.dormenix.livebodylibrary.util.ServerClient;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.ui.login.UIPerfectInformationTest;
import com.rennemex.merchantedition.kdbib.mobile.utils.WebJSInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Identity by face (MeUIRecogntion, opened from the rights screen): the liveness screen's picture
 * of the face in view goes to the host, whose verdict raises the merchant's limit, which the screen
 * shows; when the host can't compare the face alone, the ID card (MeUIIdentityAuth) goes with it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeUIRecogntionTest {

    @Before
    public void loggedInWithAFaceInView() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        // Granted up front so permission checks pass on the camera and image screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Static hooks shared by every test in the process; faceGone resets both to null after
        // each test.
        FaceUtilityLibJNI.setSimulatedFace(new int[] {100, 100, 200, 200, 90});
        ServerClient.setSimulatedVerdict("1");
    }

    @After
    public void faceGone() {
        FaceUtilityLibJNI.setSimulatedFace(null);
        ServerClient.setSimulatedVerdict(null);
    }

    @Test
    public void theCheckedFaceRaisesTheLimit() throws Exception {
        Activity face = MePay.open(MeUIRecogntion.class, MePay.intent(MeUIRecogntion.class));
        final TextView hint = (TextView) face.findViewById(R.id.tv_face_hint_content);
        // The text before the check is kept, so the wait below can detect the host's answer as any
        // change to the hint.
        final String before = hint.getText().toString();
        face.findViewById(R.id.tv_face_start).performClick();
        // The step acts on the liveness activity started by the face screen; its outcome goes back
        // to the face screen as an activity result.
        MePay.runForResult(face, new MePay.Step() {
            public void on(Activity liveness) throws Exception {
                DormeNixLivebodyActivityTest.lookIntoCamera((DormeNixLivebodyActivity) liveness);
            }
        });
        MePay.await("the host's answer", new Callable<Boolean>() {
            public Boolean call() {
                return !before.equals(hint.getText().toString());
            }
        });
        // The raised limit appears in the success string formatted as 50000.0.
        assertEquals(face.getString(R.string.face_recognition_suc, "50000.0"), hint.getText().toString());
        // The last option3 request is taken, because it belongs to the check just made.
        List<Map<String, String>> sent = MeHost.host.received("posCustFaceRecAuth/verification/option3");
        byte[] picture = Base64.decode(sent.get(sent.size() - 1).get("queryImagePackage"), Base64.DEFAULT);
        Bitmap frame = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        // A payload that does not decode gives a null bitmap, and getWidth then throws, so this
        // line also fails on a broken picture.
        assertEquals(640, frame.getWidth());
    }

    /**
     * A visitor whose details the host's review put on file, from the home's rights entry: the host
     * has no checked portrait for that ID number and answers the face alone "00001", so the ID card is
     * scanned; its number is the merchant's, and its picture goes with the face's to the host, which
     * keeps the check and raises the limit.
     */
    @Test
    public void aReviewedIdNumberTakesTheIdCardToCompleteTheFaceCheck() throws Exception {
        final Activity home = UIPerfectInformationTest.reviewedVisitor("13800000026").get();
        // Granted before the bridge call that leads to the rights screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ((WebJSInterface) shadowOf((WebView) home.findViewById(R.id.sub_main_web)).getJavascriptInterface("WebJSInterface"))
                .execLocalMethod("A19", "");
        // peek only looks at the queue; the next statement takes the intent with
        // getNextStartedActivity and builds the rights screen from it.
        MePay.await("the rights screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        ActivityController<MeUIMyRights> rights = Robolectric.buildActivity(MeUIMyRights.class,
                shadowOf(home).getNextStartedActivity()).setup();
        final TextView limit = (TextView) rights.get().findViewById(R.id.tv_my_limit);
        // 20000.00 is the limit before the face check; once it shows, the rights screen has loaded
        // its data from the host.
        MePay.await("the limit", () -> "20000.00".equals(limit.getText().toString()));
        rights.get().findViewById(R.id.rl_face_identify).performClick();
        // Confirming the dialog starts the face screen, and MePay.follow returns that screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        final Activity face = MePay.follow(rights.get());
        // Paused while the face flow runs and resumed at the end, so the raised limit is looked
        // for after the resume.
        rights.pause();
        face.findViewById(R.id.tv_face_start).performClick();
        MePay.runForResult(face, liveness -> DormeNixLivebodyActivityTest.lookIntoCamera((DormeNixLivebodyActivity) liveness));
        // The face alone is not enough for this ID number, so the face screen starts
        // MeUIIdentityAuth for a result. peek leaves that request queued for runForResult to take.
        MePay.await("the ID card step", () -> MeUIIdentityAuth.class.getName().equals(
                shadowOf(face).peekNextStartedActivityForResult().intent.getComponent().getClassName()));

        // The scanner's result points its headpath at this file, and its content is checked below
        // against idCardImage.
        final File portrait = new File(face.getCacheDir(), "head.jpg");
        FileOutputStream out = new FileOutputStream(portrait);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 9});
        out.close();
        // The step clicks start scan, checks that the request goes to the scanner action, and
        // answers it with the read fields and the portrait path. runForResult returns the identity
        // screen once that answer has been handled.
        Activity auth = MePay.runForResult(face, screen -> {
            MePay.click(screen, R.id.tv_start_scan);
            ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals("com.jf.bankCard_sdk.ScaningIdCard", scan.intent.getAction());
            // what the ID card scanner hands back behind its licence: the fields read, the number last
            shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("recogResult", "Name: 张三,ID No: 440301199204150023").putExtra("headpath", portrait.getPath()));
        });
        // The identity screen finishes with RESULT_OK and puts the new limit in its msg extra.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("50000.0", shadowOf(auth).getResultIntent().getStringExtra("msg"));
        // get(0) takes the first option2 request; only the ID card step sends one in this test.
        Map<String, String> sent = MeHost.host.received("posCustFaceRecAuth/verification/option2").get(0);
        assertEquals("/9gJ", sent.get("idCardImage"));
        byte[] picture = Base64.decode(sent.get("queryImagePackage"), Base64.DEFAULT);
        assertEquals(640, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());

        // Resuming the rights screen is what the following wait depends on to see 50000.00.
        rights.resume();
        MePay.await("the raised limit", () -> "50000.00".equals(limit.getText().toString()));
        assertEquals(face.getString(R.string.promotion_quota_finish),
                ((TextView) rights.get().findViewById(R.id.tv_face_identify_state)).getText().toString());
    }
}
