package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.TextView;

import com.dormenix.FaceUtilityLib.FaceUtilityLibJNI;
import com.dormenix.livebodylibrary.DormeNixLivebodyActivity;
import com.dormenix.livebodylibrary.DormeNixLivebodyActivityTest;
import com.dormenix.livebodylibrary.util.ServerClient;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Identity by face (MeUIRecogntion, opened from the rights screen): the liveness screen's picture
 * of the face in view goes to the host, whose verdict raises the merchant's limit, which the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MeUIRecogntionTest {

    @Before
    public void loggedInWithAFaceInView() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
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
        final String before = hint.getText().toString();
        face.findViewById(R.id.tv_face_start).performClick();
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
        assertEquals(face.getString(R.string.face_recognition_suc, "50000.0"), hint.getText().toString());
        List<Map<String, String>> sent = MeHost.host.received("posCustFaceRecAuth/verification/option3");
        byte[] picture = Base64.decode(sent.get(sent.size() - 1).get("queryImagePackage"), Base64.DEFAULT);
        Bitmap frame = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        assertEquals(640, frame.getWidth());
    }
}
