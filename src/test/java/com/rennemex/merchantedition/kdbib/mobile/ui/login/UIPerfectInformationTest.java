package com.rennemex.merchantedition.kdbib.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MePerfectInfoBean;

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
 * Perfect information: the merchant's details as the screen keeps them between visits (name, ID
 * number, settlement card and its bank, city and branch, the three pictures UITakePhotos left)
 * pass the host's checks and are sent with the pictures; an ID number of another merchant is
 * refused and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UIPerfectInformationTest {

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    private static String picture(String name) throws Exception {
        File f = File.createTempFile(name, ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 7});
        out.close();
        return f.getPath();
    }

    /** The details kept from the merchant's earlier visits, with this ID number. */
    public static void filledIn(String idNo) throws Exception {
        MePerfectInfoBean info = new MePerfectInfoBean();
        info.setSaveName("张三");
        info.setSaveIdCard(idNo);
        info.setSaveBankCard("6222020000000775");
        info.setSaveOpenBank("ICBC");
        info.setBankCode("0102");
        info.setSaveProvince("Beijing");
        info.setSaveCity("Beijing");
        info.setAreaCode("110100");
        info.setSaveBranch("ICBC Beijing branch");
        info.setSaveCnapsNo("010211010001");
        info.setSavePhotopath1(picture("front"));
        info.setSavePhotopath2(picture("back"));
        info.setSavePhotopath3(picture("card"));
        AppContext.setMePerfectInfo(RuntimeEnvironment.getApplication(), info);
    }

    /** Presses finish until the checks answer and the details go (or the screen refuses). */
    public static UIPerfectInformation finish() throws Exception {
        final UIPerfectInformation screen = Robolectric.buildActivity(UIPerfectInformation.class).setup().get();
        for (int i = 0; i < 4 && !screen.isFinishing(); i++) {
            screen.findViewById(R.id.bt_prefect_information_finish).performClick();
            MeHost.await(new MeHost.Condition() {
                public boolean holds() {
                    return screen.isFinishing();
                }
            });
        }
        return screen;
    }

    @Test
    public void theDetailsAndPicturesReachTheHost() throws Exception {
        filledIn("110101198505051238");
        UIPerfectInformation screen = finish();
        assertTrue(screen.isFinishing());
        assertEquals("完善用户信息成功", MeHost.lastNotice());
        List<Map<String, String>> sent = MeHost.host.received("register/completeCustomerInfo");
        assertEquals("110101198505051238", sent.get(sent.size() - 1).get("idNo"));
        assertEquals("6222020000000775", sent.get(sent.size() - 1).get("bankCardNo"));
    }

    @Test
    public void anIdNumberOfAnotherMerchantIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MeHost.login(app, "6222020000000001");
        filledIn("110101199001011237");
        int sent = MeHost.host.received("register/completeCustomerInfo").size();
        UIPerfectInformation screen = finish();
        assertFalse(screen.isFinishing());
        assertEquals("the ID number belongs to another merchant", MeHost.lastNotice());
        assertEquals(sent, MeHost.host.received("register/completeCustomerInfo").size());
    }
}
