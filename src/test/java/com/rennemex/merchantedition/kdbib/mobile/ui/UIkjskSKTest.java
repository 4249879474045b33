/*
 * Drives the quick-pay screens in Robolectric against a host run by MeHost, following each started
 * intent by hand: one screen is set up, a click makes it start the next, `next` waits for that
 * intent and `open` checks its target and builds that screen. `payWithANewCard` carries the flow
 * up to the code-entry screen, and two tests finish it with the right or a wrong SMS code. A third
 * test checks only the amount field. Each test starts from the login that `loggedIn` makes.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Quick pay: the merchant opens it (UIKjfkXY), takes a payment for a payer's phone (UIkjskSK);
 * the payer has no card kept yet, so the card is given (UIkjakAddBankCard), the host sends the
 * payer an SMS code for the order and the code confirms the payment (UIKjskAddCardPay). A wrong
 * code ends on the fail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UIkjskSKTest {
    /**
     * The payer's phone: the SMS code is looked up at the host under this number.
     */
    private static final String PAYER = "13812345678";
    /**
     * The card given on the add-card screen, and the card whose balance the successful payment
     * must lower.
     */
    private static final String CARD = "6258020000000004";

    /**
     * Runs before every test, so each one begins with MeHost started and logged in.
     */
    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    /**
     * Polls through MeHost until the screen has started another one, then takes that intent.
     * `peek` leaves the intent queued and `getNext` removes it, so the next call waits for a newer
     * one.
     */
    private static Intent next(final Activity from) throws Exception {
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * The class check comes first, so a wrong navigation fails with both class names. `setup()`
     * creates, starts and resumes the screen.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Up to the payment screen with the payer's SMS code sent; the screen. */
    private UIKjskAddCardPay payWithANewCard() throws Exception {
        // The agreement box must be ticked before OK is clicked.
        UIKjfkXY agreement = Robolectric.buildActivity(UIKjfkXY.class).setup().get();
        ((CheckBox) agreement.findViewById(R.id.kjsk_open_checkbox)).setChecked(true);
        agreement.findViewById(R.id.kjsk_open_ok).performClick();
        UIkjfkMain main = open(UIkjfkMain.class, next(agreement));
        main.findViewById(R.id.kjsk_sk).performClick();
        UIkjskSK collect = open(UIkjskSK.class, next(main));
        type(collect, R.id.kjsk_sk_amount, "100");
        type(collect, R.id.kjsk_sk_cellphones, PAYER);
        collect.findViewById(R.id.kjsk_sk_ok).performClick();

        // Name, ID number and card number are typed on the card screen in that order.
        final UIkjakAddBankCard card = open(UIkjakAddBankCard.class, next(collect));
        type(card, R.id.kjsk_sk_name, "Li Si");
        type(card, R.id.kjsk_addnewcard_uid, "110101199001011237");
        // Focus is put on the number field, and after typing it moves to the year field. The wait
        // then holds until the bank label reads CMB, and only after that are the expiry and CVN
        // filled in.
        card.findViewById(R.id.kjsk_sk_bank_num).requestFocus();
        type(card, R.id.kjsk_sk_bank_num, CARD);
        card.findViewById(R.id.kjsk_sk_card_year).requestFocus();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return ((TextView) card.findViewById(R.id.kjsk_add_card_cardzl)).getText().toString().equals("CMB");
            }
        });
        type(card, R.id.kjsk_sk_card_year, "28");
        type(card, R.id.kjsk_sk_card_mounth, "12");
        type(card, R.id.kjsk_sk_card_uid_num, "123");
        card.findViewById(R.id.kjsk_addcard_btn).performClick();

        UIKjskAddCardPay pay = open(UIKjskAddCardPay.class, next(card));
        // Only once the host holds a code for PAYER is the screen returned, so callers can read
        // that code at once.
        pay.findViewById(R.id.kjsk_sk_third_get_simcode).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return MeHost.host.smsCode(PAYER) != null;
            }
        });
        return pay;
    }

    @Test
    public void theCodeOfTheOrderPaysIt() throws Exception {
        // The balance is read before the flow runs. The 100 typed must then show as 10000 less, so
        // the host's balance counts hundredths.
        long before = MeHost.host.balance(CARD);
        UIKjskAddCardPay pay = payWithANewCard();
        type(pay, R.id.kjsk_sk_third_simcode, MeHost.host.smsCode(PAYER));
        pay.findViewById(R.id.kjsk_sk_third_btn).performClick();
        open(UIKjskSuccess.class, next(pay));
        assertEquals(before - 10000, MeHost.host.balance(CARD));
    }

    /**
     * Needs no host or login flow: the amount screen is built directly, and the test checks that
     * "12.05" keeps its cents after it is set.
     */
    @Test
    public void anAmountWithCentsStaysAsTyped() throws Exception {
        UIkjskSK collect = Robolectric.buildActivity(UIkjskSK.class).setup().get();
        type(collect, R.id.kjsk_sk_amount, "12.05");
        assertEquals("12.05", ((TextView) collect.findViewById(R.id.kjsk_sk_amount)).getText().toString());
    }

    @Test
    public void aWrongCodeEndsOnTheFailScreen() throws Exception {
        UIKjskAddCardPay pay = payWithANewCard();
        String code = MeHost.host.smsCode(PAYER);
        // Picks a code that surely differs from the sent one: 111111 when the real code is 000000,
        // 000000 otherwise.
        type(pay, R.id.kjsk_sk_third_simcode, code.equals("000000") ? "111111" : "000000");
        pay.findViewById(R.id.kjsk_sk_third_btn).performClick();
        // The failing screen is read from the intent alone, including its errmsg extra, without
        // being opened.
        Intent fail = next(pay);
        assertEquals(UIKjskFail.class.getName(), fail.getComponent().getClassName());
        assertEquals("wrong code", fail.getStringExtra("errmsg"));
    }
}
