package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dormenix.livebodylibrary.DormeNixLivebodyActivity;
import com.rennemex.kdbib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Identity by face (MeUIRecogntion, opened from the rights screen): the liveness check's picture
 * goes to the host, whose verdict raises the merchant's limit, which the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MeUIRecogntionTest {

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void theCheckedFaceRaisesTheLimit() throws Exception {
        final MeUIRecogntion face = Robolectric.buildActivity(MeUIRecogntion.class).setup().get();
        face.findViewById(R.id.tv_face_start).performClick();
        Intent liveness = shadowOf(face).getNextStartedActivityForResult().intent;
        assertEquals(DormeNixLivebodyActivity.class.getName(), liveness.getComponent().getClassName());

        // what the liveness screen hands back: passed, with the picture it took
        File picture = File.createTempFile("face", ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        out.close();
        shadowOf(face).receiveResult(liveness, Activity.RESULT_OK,
                new Intent().putExtra("detectResultCode", 1).putExtra("imagePath", picture.getPath()));
        final String raised = face.getString(R.string.face_recognition_suc, "50000.0");
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return raised.equals(((TextView) face.findViewById(R.id.tv_face_hint_content)).getText().toString());
            }
        });
        assertEquals(raised, ((TextView) face.findViewById(R.id.tv_face_hint_content)).getText().toString());
        List<Map<String, String>> sent = MeHost.host.received("posCustFaceRecAuth/verification/option3");
        assertEquals("/9gBAgM=", sent.get(sent.size() - 1).get("queryImagePackage").trim());
    }
}
