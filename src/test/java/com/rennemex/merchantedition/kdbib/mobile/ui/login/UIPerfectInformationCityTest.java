/*
 * Checks the province-and-city chooser on UIPerfectInformation. A stored MePerfectInfoBean
 * preselects the province whose entry in R.array.province_code is "44". Clicking the province
 * field opens a popup whose DoubleSpinner sub-picker is filled with that province's cities. The
 * test waits until that picker has items and expects two. It then presses finish and checks both
 * the label shown and the cityCode of the newest checkUserInfo request the host received.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.widget.ScrollerObjectPicker;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;
import com.rennemex.merchantedition.kdbib.mobile.widget.DoubleSpinner;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MePerfectInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The settlement card's province and city: the city wheel of a province is read from the bundled
 * area database (assets/database/common.db), and the city picked is checked with the host.
 */
@RunWith(RobolectricTestRunner.class)
public class UIPerfectInformationCityTest {

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    @Test
    public void theCitiesOfTheProvinceComeFromTheAreaDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MePerfectInfoBean info = new MePerfectInfoBean();
        // The bean stores the province as a position in the array, so the code "44" is turned into
        // its index; indexOf would give -1 if the code were absent.
        info.setProvinceCurrentLocation(Arrays.asList(app.getResources().getStringArray(R.array.province_code)).indexOf("44"));
        AppContext.setMePerfectInfo(app, info);

        UIPerfectInformation screen = Robolectric.buildActivity(UIPerfectInformation.class).setup().get();
        screen.findViewById(R.id.tv_prefect_information_choose_province).performClick();
        View chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        final ScrollerObjectPicker cities = ((DoubleSpinner) chooser.findViewById(R.id.dp_date_picker)).getSubPicker();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                // The cities arrive asynchronously and mItems is private, so the field is read by
                // reflection until it is non-empty.
                return !((List<?>) ReflectionHelpers.getField(cities, "mItems")).isEmpty();
            }
        });
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(cities, "mItems")).size());
        // Counting the earlier checkUserInfo requests lets the wait below react only to the
        // request sent by finish.
        final int checks = MeHost.host.received("register/checkUserInfo").size();
        chooser.findViewById(R.id.tv_double_choose_finish).performClick();

        assertEquals("广东省广州市", ((TextView) screen.findViewById(R.id.tv_prefect_information_choose_province)).getText().toString());
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return MeHost.host.received("register/checkUserInfo").size() > checks;
            }
        });
        List<java.util.Map<String, String>> sent = MeHost.host.received("register/checkUserInfo");
        // The last entry is the request finish caused, since the wait above required the list to
        // grow past its earlier size.
        assertEquals("440100", sent.get(sent.size() - 1).get("cityCode"));
    }
}
