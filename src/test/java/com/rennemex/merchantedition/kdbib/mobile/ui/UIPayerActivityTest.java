package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The payer of a card-to-card transfer (UIPayerActivity, after the reader read the paying card
 * and its PIN): the payer's name and ID number go with the transfer to the host. The ID number is
 * checked with RegularUtil, whose pattern is blank (a hidden string), so every number is refused
 * and nothing is sent; an empty name sends nothing either.
 */
@RunWith(RobolectricTestRunner.class)
public class UIPayerActivityTest {
    private static final String PAYER_CARD = "6222020000000100";
    private static final String RECEIVER_CARD = "6217000000000200";
    private UIPayerActivity payer;

    @Before
    public void theCardWasRead() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        // what the swipe screen keeps of the paying card before it opens this one
        AppContext.debitCardNoField2 = PAYER_CARD;
        AppContext.debitCardNoForShow = "6222 **** 0100";
        // Track 2 is the card number, "=" and then the expiry, which is the same 3012 kept in
        // validity.
        AppContext.track2Data = PAYER_CARD + "=30121010000000000000";
        AppContext.pinBlock = "0123456789ABCDEF";
        AppContext.validity = "3012";
        AppContext.cardType = "MAGNETIC_CARD";
        AppContext.kkpinbloctype = "1";
        UIMoneyBean bean = new UIMoneyBean();
        bean.setAmount("100.00");
        bean.setCommissionCharge("2.00元");
        bean.setReceiverBankCard(RECEIVER_CARD);
        bean.setReceiverBankName("CCB");
        bean.setReceiverName("李四");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIPayerActivity.class).putExtra("bean", bean);
        payer = Robolectric.buildActivity(UIPayerActivity.class, intent).setup().get();
    }

    @After
    public void forgetTheCard() {
        // The static fields outlive the test, so they are cleared to keep the card from reaching
        // other tests in the same run.
        AppContext.debitCardNoField2 = AppContext.debitCardNoForShow = AppContext.track2Data = null;
        AppContext.pinBlock = AppContext.validity = AppContext.cardType = AppContext.kkpinbloctype = null;
    }

    @Test
    public void theIdNumberIsRefusedAndNothingIsSent() throws Exception {
        // The count is taken first because the host keeps earlier requests. Only a change in the
        // count shows a send from this test.
        int sent = MeHost.host.received("transferMoney").size();
        ((TextView) payer.findViewById(R.id.et_impoart_name)).setText("张三");
        ((TextView) payer.findViewById(R.id.papers_code)).setText("110101199001011237");
        payer.findViewById(R.id.ly_impart_next).performClick();
        MeHost.idle();
        assertEquals("您输入的证件号码有误请重新输入", MeHost.lastNotice());
        // No next screen was opened.
        assertNull(shadowOf(payer).getNextStartedActivity());
        assertEquals(sent, MeHost.host.received("transferMoney").size());
    }

    @Test
    public void anEmptyNameSendsNothing() throws Exception {
        int sent = MeHost.host.received("transferMoney").size();
        ((TextView) payer.findViewById(R.id.papers_code)).setText("110101199001011237");
        payer.findViewById(R.id.ly_impart_next).performClick();
        MeHost.idle();
        assertEquals("付款人姓名不能为空", MeHost.lastNotice());
        assertEquals(sent, MeHost.host.received("transferMoney").size());
    }
}
