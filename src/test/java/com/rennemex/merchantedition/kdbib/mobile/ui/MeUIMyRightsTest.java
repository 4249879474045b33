/*
 * Tests the rights screen against the test host, with a newly registered merchant in each test.
 * Each test builds the screen and waits on the main looper until the asynchronous rights query
 * fills its text views. It then checks those texts, or taps a row and follows the started intents
 * screen by screen with next(). One test walks the whole typed-card check, from a refused and then
 * an accepted SMS code to the result screen. It then shows that a reopened rights screen keeps the
 * passed state. Another test checks that the RzScreen amount keypad waits for the reader search's
 * result before opening the swipe.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.BtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rights screen (MeUIMyRights, the home's A19): on open it shows the merchant's limit and the
 * state of its card and face checks as the host keeps them; its card row asks the host where the
 * merchant's card check goes on: a merchant without reader types its credit card (UIRzBigPosInfoActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class MeUIMyRightsTest {
    /**
     * Customer number from login; host calls that set the merchant's state before the screen opens
     * are sent with it.
     */
    private String customerNo;

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    private static String text(Activity rights, int id) {
        return ((TextView) rights.findViewById(id)).getText().toString();
    }

    @Test
    public void aPassedFaceCheckShowsAsDoneWithTheRaisedLimit() throws Exception {
        // Posting the face check straight to the host puts the merchant in the passed state before
        // the screen asks for it.
        MeHost.post("customerapp/posCustFaceRecAuth/verification/option3", "customerNo", customerNo,
                "queryImagePackage", "/9gBAgM=");
        final MeUIMyRights rights = Robolectric.buildActivity(MeUIMyRights.class).setup().get();
        // The raised 50000.00 appears only after the rights query answers, so the checks below
        // read the finished state.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return "50000.00".equals(text(rights, R.id.tv_my_limit));
            }
        });
        assertEquals("50000.00", text(rights, R.id.tv_my_limit));
        assertEquals(rights.getString(R.string.promotion_quota_finish), text(rights, R.id.tv_face_identify_state));
        // Face check shows as finished while the card row still offers to start its check.
        assertEquals(rights.getString(R.string.promotion_quota_go_auth), text(rights, R.id.tv_card_identify_state));
    }

    @Test
    public void theCardRowOfAMerchantWithoutReaderOpensTheTypedCardCheck() throws Exception {
        final MeUIMyRights rights = Robolectric.buildActivity(MeUIMyRights.class).setup().get();
        // The card row first asks the host where the check goes on, so the start appears only
        // after that answer; peek leaves the intent for getNextStartedActivity.
        rights.findViewById(R.id.rl_card_identify).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(rights).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(rights).getNextStartedActivity();
        assertEquals(UIRzBigPosInfoActivity.class.getName(), next.getComponent().getClassName());
        // The started form is told posType BIG.
        assertEquals("BIG", next.getStringExtra("posType"));
    }

    @Test
    public void theTypedCardCheckRefusesAWrongCodeAndKeepsAPassedOne() throws Exception {
        MeUIMyRights rights = Robolectric.buildActivity(MeUIMyRights.class).setup().get();
        final UIRzBigPosInfoActivity form = (UIRzBigPosInfoActivity) next(rights, R.id.rl_card_identify);
        // answered() after opening and after each field lets any progress dialog those steps
        // showed close before the next input; the first call also lets the account name registered
        // by login reach the form.
        answered();
        assertEquals("Zhang San", text(form, R.id.user_name));
        ((TextView) form.findViewById(R.id.bank_num)).setText("6258020000000004");
        answered();
        ((TextView) form.findViewById(R.id.phone_num)).setText("13812345678");
        answered();
        form.findViewById(R.id.re_veri_code).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                // The wait needs both the code on the host and the screen's sent notice, so the
                // request's answer has been handled before the code is used.
                return MeHost.host.smsCode("13812345678") != null && "The code was sent".equals(MeHost.lastNotice());
            }
        });
        String code = MeHost.host.smsCode("13812345678");
        ((TextView) form.findViewById(R.id.yanzheng_num)).setText(code.equals("000000") ? "111111" : "000000");
        form.findViewById(R.id.rl_rz_next).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return "wrong code".equals(MeHost.lastNotice());
            }
        });
        assertEquals("wrong code", MeHost.lastNotice());
        // A refused code keeps the form: nothing was started.
        assertEquals(null, shadowOf(form).getNextStartedActivity());

        ((TextView) form.findViewById(R.id.yanzheng_num)).setText(code);
        // With the real code the form starts the result screen, which next() builds.
        UIRzBigPosResultIsProduct submitted = (UIRzBigPosResultIsProduct) next(form, R.id.rl_rz_next);
        UIRzSwipCardOne onTerminal = (UIRzSwipCardOne) next(submitted, R.id.btn_jxsk);
        // btn_jxsk leads to the swipe screen, and its start button leads back to the result
        // screen.
        assertEquals(UIRzBigPosResultIsProduct.class, next(onTerminal, R.id.btn_start_swip).getClass());

        // A new rights screen after the check reads the stored state from the host again.
        final MeUIMyRights again = Robolectric.buildActivity(MeUIMyRights.class).setup().get();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                // the layout's label stands there until the rights query answers with the amount
                return text(again, R.id.tv_my_limit).matches("[0-9.]+");
            }
        });
        assertEquals("50000.00", text(again, R.id.tv_my_limit));
        // Limit 50000.00 and a card row that now opens the result screen instead of the form show
        // the passed check was kept.
        assertEquals(UIRzBigPosResultIsProduct.class, next(again, R.id.rl_card_identify).getClass());
    }

    /** The swipe amount (RzScreen) of a merchant whose M35 is not linked yet: the search's result reaches it. */
    @Test
    public void theSwipeAmountWaitsForTheReaderSearchAndOpensTheSwipe() throws Exception {
        AppContext.setDeviceIsBind(AppContext.appContext, true);
        AppContext.setInitSuccess(AppContext.appContext, true);
        AppContext.setMeCurrDevizeType(AppContext.appContext, MeDevizeType.M35);
        // Bound, initialised and of type M35, yet with no linked reader object, so the amount
        // screen has to search for the reader before it can swipe.
        AppContext.landiMPOS = null; // not linked yet, whatever an earlier test left
        RzScreen amount = Robolectric.buildActivity(RzScreen.class).setup().get();
        amount.findViewById(R.id.bt5).performClick();
        // One key and then ok confirm an amount; the confirmation starts the search for result
        // while the amount screen stays open.
        amount.findViewById(R.id.ok).performClick();
        Intent search = shadowOf(amount).getNextStartedActivityForResult().intent;
        assertEquals(BtSearchLandi.class.getName(), search.getComponent().getClassName());
        assertFalse(amount.isFinishing());
        // The search answers RESULT_OK with no data; after the main looper handles it, the amount
        // screen starts the swipe.
        shadowOf(amount).receiveResult(search, Activity.RESULT_OK, null);
        MeHost.idle();
        assertEquals(LDSwipAndPIN.class.getName(), shadowOf(amount).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the view and opens the screen that the tap started, with the intent it used. */
    private static Activity next(final Activity screen, int id) throws Exception {
        // Starts are recorded on the shadow; peek waits without removing the intent, and get then
        // takes it.
        screen.findViewById(id).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(screen).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Waits until the progress dialog the last request showed is closed (its answer handled). */
    private static void answered() throws Exception {
        MeHost.idle();
        // Idling first makes the latest dialog the one the last step showed; a dialog must exist
        // here, because the wait calls isShowing on it without a null check.
        final Dialog shown = ShadowDialog.getLatestDialog();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return !shown.isShowing();
            }
        });
    }
}
