/*
 * Tests the frozen-account flow against the test host. The host freezes the logged-in merchant,
 * the case list fetches and shows the cases, and a row's button leads to ThawUploadImg, which
 * posts a picked picture. Other tests build ThawUploadImg straight from an intent with code,
 * needMinImage and needMaxImage extras, to check a refused case and the minimum picture count.
 * Answers arrive off the main thread, so tests wait with MeHost.await. It idles the main looper up
 * to 500 times with 10 ms sleeps and never fails by itself, so the assertions after it do the
 * checking.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.addsection.CustomerThaw.ThawUploadImg;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Thawing a frozen account: the risk case list (ThawTheAccountActivity) shows the host's case, its
 * "submit" button opens ThawUploadImg, and the picture the merchant picks goes to the host as the
 * thaw application.
 */
@RunWith(RobolectricTestRunner.class)
public class ThawTheAccountActivityTest {
    /**
     * Customer number of the merchant logged in by frozen(); the tests use it to freeze cases and
     * to query the host afterwards.
     */
    private String customerNo;

    @Before
    public void frozen() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // When the list has header or footer views, getAdapter returns a HeaderViewListAdapter;
        // unwrapping it counts only the rows of the wrapped adapter.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The merchant picks one picture on the upload screen. */
    private static void pickPicture(ThawUploadImg upload) {
        // The add button starts a picker for result; its intent is needed to deliver the picture
        // back.
        upload.findViewById(R.id.thaw_img_add).performClick();
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://pictures/thaw1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4 by 4 PNG is served instead of arbitrary bytes, so any reader that decodes the
        // stream as an image gets a valid one.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(upload.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void thePicturesOfTheCaseReachTheHost() throws Exception {
        // Freezing on the host creates the case, with this reason, that the list will show.
        MeHost.host.freeze(customerNo, "Unusual trading");
        ThawTheAccountActivity cases = Robolectric.buildActivity(ThawTheAccountActivity.class).setup().get();
        final ListView list = (ListView) cases.findViewById(R.id.id_risk_list);
        // The case list is fetched asynchronously, so row 0 exists only after the answer is
        // handled.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return rows(list).getCount() > 0;
            }
        });
        // getView builds row 0 afresh; its id_examTxt1 view is the submit button that starts the
        // upload screen.
        rows(list).getView(0, null, list).findViewById(R.id.id_examTxt1).performClick();
        Intent next = shadowOf(cases).getNextStartedActivity();
        assertEquals(ThawUploadImg.class.getName(), next.getComponent().getClassName());

        final ThawUploadImg upload = Robolectric.buildActivity(ThawUploadImg.class, next).setup().get();
        pickPicture(upload);
        upload.findViewById(R.id.thaw_img_cmit).performClick();
        // A successful submission finishes the upload screen, so waiting for isFinishing covers
        // the round trip to the host.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return upload.isFinishing();
            }
        });
        assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());
        // Reads the host's own case list, so the test proves the case moved to AUDITING and not
        // only that the screen reported success.
        JSONObject thaw = new JSONObject(MeHost.post("mes/accountThaw/getRistList", "customerNo", customerNo, "currentPage", "1"))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("AUDITING", thaw.getString("custRiskStatus"));
    }

    @Test
    public void aLoadMoreKeepsTheCasesShown() throws Exception {
        // Eleven cases: the wait for exactly 10 rows, then the count of 11, shows the first fetch
        // gives ten and the load-more appends the eleventh instead of replacing the list.
        for (int i = 0; i < 11; i++) {
            MeHost.host.freeze(customerNo, "Case " + i);
        }
        ThawTheAccountActivity cases = Robolectric.buildActivity(ThawTheAccountActivity.class).setup().get();
        final ListView list = (ListView) cases.findViewById(R.id.id_risk_list);
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return rows(list).getCount() == 10;
            }
        });
        cases.onLoadMore();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                // The wait ends on any change from ten rather than on 11, so a wrong count fails
                // at the assertion instead of the wait running out.
                return rows(list).getCount() != 10;
            }
        });
        assertEquals(11, rows(list).getCount());
    }

    @Test
    public void aThawTheHostRefusesKeepsTheScreen() throws Exception {
        // A code the host has no case for; needMinImage 1 lets the single picture pass the
        // screen's own check, so the request reaches the host.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThawUploadImg.class)
                .putExtra("code", "no-such-case").putExtra("needMinImage", "1").putExtra("needMaxImage", "3");
        final ThawUploadImg upload = Robolectric.buildActivity(ThawUploadImg.class, intent).setup().get();
        pickPicture(upload);
        upload.findViewById(R.id.thaw_img_cmit).performClick();
        // Any toast ends the wait; the checks below confirm it is a refusal and that the screen
        // stays open.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertFalse(upload.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertFalse("提交成功，请等待审核".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tooFewPicturesSendNothing() throws Exception {
        // needMinImage 2 with one picture picked: the screen should refuse before any request, so
        // only the main looper is idled and nothing waits on the host.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThawUploadImg.class)
                .putExtra("code", "any").putExtra("needMinImage", "2").putExtra("needMaxImage", "3");
        ThawUploadImg upload = Robolectric.buildActivity(ThawUploadImg.class, intent).setup().get();
        pickPicture(upload);
        upload.findViewById(R.id.thaw_img_cmit).performClick();
        MeHost.idle();
        // The toast text carries the needMinImage value, 2.
        assertEquals("请至少上传2张图片", ShadowToast.getTextOfLatestToast());
        assertFalse(upload.isFinishing());
    }
}
