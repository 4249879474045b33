/*
 * Each test drives one group of MeTools static helpers with fixed inputs and checks the value
 * returned or the intent started. Files go to a per-test TemporaryFolder or to the Robolectric
 * application's storage. The routing tests create a bare Activity whose started intents are taken
 * one at a time through its shadow, so each call is checked against the intent it alone queued.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.PackageResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The merchant edition's own helpers (what both editions share is Tools' and tested there).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signatureFieldsAreLengthPrefixedAndJoined() {
        // getLen pads the length to four digits, so 3 gives 0003 and 12 gives 0012; bytel appends
        // the second array to the first.
        byte[] ref = MeTools.bytel(MeTools.getLen(3, 4).getBytes(), "123".getBytes());
        byte[] pic = MeTools.bytel(MeTools.getLen(12, 4).getBytes(), "abcdefghijkl".getBytes());
        assertEquals("0003123" + "0012abcdefghijkl", new String(MeTools.bytel(ref, pic)));
    }

    @Test
    public void userInputChecks() {
        // Accepted: two characters, and a name with the middle dot. Refused: one character, or a
        // digit among the characters.
        assertTrue(MeTools.checkNameChese("张三"));
        assertTrue(MeTools.checkNameChese("阿依·买买提"));
        assertFalse(MeTools.checkNameChese("张"));
        assertFalse(MeTools.checkNameChese("张3"));
        // 16 and 19 digits pass; 15 digits fail, and so does a letter at the end of 18 characters.
        assertTrue(MeTools.checkBankCard("6222021234567890"));
        assertTrue(MeTools.checkBankCard("6222021234567890123"));
        assertFalse(MeTools.checkBankCard("622202123456789"));
        assertFalse(MeTools.checkBankCard("62220212345678901a"));
    }

    @Test
    public void theNewerPagePackageWins() {
        // 2 means the second version is newer, 1 otherwise. Parts compare as numbers, so 9 < 10
        // makes 1.2.10 newer; 1.2 against 1.2.0 counts as not newer, and a null first version
        // loses.
        assertEquals(2, MeTools.BjVsersion("1.2.9", "1.2.10"));
        assertEquals(1, MeTools.BjVsersion("1.3", "1.2.10"));
        assertEquals(1, MeTools.BjVsersion("1.2", "1.2.0"));
        assertEquals(2, MeTools.BjVsersion(null, "1"));
    }

    @Test
    public void aPagePackageIsUnpackedAndItsConfigRead() throws Exception {
        // The archive holds a top-level config and a file under html/, so unpacking must create
        // the subfolder.
        File zip = tmp.newFile("page.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("app.cfg"));
        out.write("[{\"packageType\":\"main\",\"url\":\"resource/\",\"pageVer\":\"1.2.10\"}]".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("html/index.html"));
        out.write("<html/>".getBytes("UTF-8"));
        out.close();
        File des = tmp.newFolder("zip");

        MeTools.decompress(zip.getPath(), des.getPath());

        assertEquals("<html/>", new String(Files.readAllBytes(new File(des, "html/index.html").toPath()), "UTF-8"));
        // The config is a JSON array; its packageType comes back as pageType.
        PackageResult cfg = MeTools.getDesFileCfg(new java.io.FileInputStream(new File(des, "app.cfg")));
        assertEquals("1.2.10", cfg.pageVer);
        assertEquals("main", cfg.pageType);
        assertEquals("resource/", cfg.url);
    }

    @Test
    public void aCachedListIsReadBackAndNothingCachedIsNull() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing written under the key yet, the read gives null; after writing, the list
        // reads back equal.
        assertNull(MeTools.readFile(context, "o-l-f123"));
        ArrayList<String> orders = new ArrayList<String>(Arrays.asList("A1", "A2"));
        MeTools.writeFile(context, "o-l-f123", orders);
        assertEquals(orders, MeTools.readFile(context, "o-l-f123"));
    }

    @Test
    public void bannerExposureRecordsAreReadBackFromTheirSetting() throws Exception {
        Map<String, String> seen = new HashMap<String, String>();
        seen.put("token1", "token1");
        ArrayList<Map<String, String>> records = new ArrayList<Map<String, String>>();
        records.add(seen);
        // as AppContext.setImaListpm keeps them
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(records);
        out.close();
        // Base64 of the Java-serialized list; String2mapSceneList must undo both layers to give
        // back an equal list.
        String setting = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);

        assertEquals(records, MeTools.String2mapSceneList(setting));
    }

    @Test
    public void aMessageLeadsToItsPageOnlyWithAUrl() {
        // Only a parsable message with a redirect returns false; one without a redirect, or text
        // that is not JSON, returns true.
        assertFalse(MeTools.processNodata("{\"type\":\"web\",\"redirect\":\"http://127.0.0.1/a\"}"));
        assertTrue(MeTools.processNodata("{\"type\":\"web\"}"));
        assertTrue(MeTools.processNodata("not json"));

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The redirect becomes the url extra of the UIWebShow intent.
        MeTools.stepProcess("{\"type\":\"web\",\"redirect\":\"http://127.0.0.1/a\"}", "IS_JSTE", activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.rennemex.merchantedition.kdbib.mobile.ui.UIWebShow", next.getComponent().getClassName());
        assertEquals("http://127.0.0.1/a", next.getStringExtra("url"));
    }

    @Test
    public void theVerificationGoesOnByItsStepAndReaderKind() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // For step 01 the reader kind picks the screen: UIRzBigPosInfoActivity for BIG,
        // UIRzSwipCardOne for SMALL.
        assertEquals("UIRzIShuaResultIsProduct", nextScreen(activity, "SMALL", "02"));
        assertEquals("UIRzBigPosNoLimit", nextScreen(activity, "BIG", "03"));
        assertEquals("UIRzCreditFail", nextScreen(activity, "BIG", "04"));
        assertEquals("UIRzBigPosInfoActivity", nextScreen(activity, "BIG", "01"));
        assertEquals("UIRzSwipCardOne", nextScreen(activity, "SMALL", "01"));
    }

    @Test
    public void onlyTheFailuresCommonToAllRequestsAreShownHere() {
        Context context = RuntimeEnvironment.getApplication();
        // Network unavailable, and a server error with code E000, are shown here and return true;
        // code 1080 with E23 is not shown here and returns false.
        assertTrue(MeTools.showCommonErr(context, new WSError(MeA.NET_UNAVAILABLE)));
        assertTrue(MeTools.showCommonErr(context, new WSError(MeA.SERVER_ERR, "E000")));
        assertFalse(MeTools.showCommonErr(context, new WSError(1080, "E23")));
    }

    /**
     * Calls T0SkipProcess, takes the one intent it started, checks that posType is passed on, and
     * returns the simple class name of the target.
     */
    private static String nextScreen(Activity activity, String posType, String resultCode) {
        MeTools.T0SkipProcess(activity, posType, resultCode);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(posType, next.getStringExtra("posType"));
        String name = next.getComponent().getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
