/*
 * Exercises the credit-card screens under Robolectric. setUp starts the account host and logs in.
 * The card-list tests drive screens through AccountHost. The reader tests first bind a device on
 * the device list through PayFixture and then reach the repayment form from the home page via
 * repaymentForm. Screens are walked with follow, which returns the screen a given one started, and
 * asynchronous work is awaited with Callable conditions. Hand-made results stand in for the
 * framework where one screen returns to another. Two helpers fill in for user steps:
 * leaveAndOpenTheHome closes the app and reopens the home, and connectAndTap makes a screen open
 * the reader link before its button is tapped again.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralero.mpos.bluetooth.BluetoothIO;
import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIBindList;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceChoose;
import com.rennemex.kdbib.mobile.ui.Screens;
import com.rennemex.kdbib.mobile.ui.UIApplication;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UISubMain;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.ui.dralero.STCCPBTrading;
import com.rennemex.kdbib.mobile.ui.landi.LDBalanceQuery;
import com.rennemex.kdbib.mobile.ui.landi.LDCCPBTrading;
import com.rennemex.kdbib.mobile.ui.uimine.AccountHost;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * My credit cards against the stand-in host: a card added from the empty list (card number looked
 * up, details filled in, bound) is listed and shown in detail; a repayment with the reader bound on
 * the device list (the C821; the M35 after the app was left, with a balance query); the card number
 * checks of the scan screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {
    /**
     * The card added in the list test; the detail screen shows its last four digits, 7891, and the
     * host must record it for the repayment history.
     */
    private static final String CREDIT_CARD = "6258021234567891";

    @Before
    public void setUp() throws Exception {
        AccountHost.start();
        // The same number is typed later as a debit card that the repayment scan refuses.
        AccountHost.login(RuntimeEnvironment.getApplication(), "6222021234567890128");
    }

    @Test
    public void addedCardIsListedAndShownInDetail() throws Exception {
        ActivityController<UIMyCreditCard> controller = Robolectric.buildActivity(UIMyCreditCard.class,
                new Intent(AppContext.appContext, UIMyCreditCard.class)).setup();
        final UIMyCreditCard list = controller.get();
        // The list starts empty: the add row is visible and the card list gone, as the shown
        // helper checks.
        assertTrue(AccountHost.waitFor(shown(list, R.id.ll_add)));
        AccountHost.click(list, R.id.ll_add);

        UICreditScan scan = (UICreditScan) AccountHost.follow(list);
        ((TextView) scan.findViewById(R.id.et_credit_scan_card_no)).setText(CREDIT_CARD);
        AccountHost.click(scan, R.id.bt_credit_scan_next);
        // The lookup of the card number runs on the host, so the test waits for the screen it
        // starts.
        assertEquals(UIModifyCreditCard.class.getName(), AccountHost.waitForStart(scan));

        // The exact intent the scan started for a result, needed again below to hand the form's
        // result back to the scan.
        Intent toModify = shadowOf(scan).getNextStartedActivityForResult().intent;
        final UIModifyCreditCard modify = AccountHost.open(UIModifyCreditCard.class, toModify);
        ((TextView) modify.findViewById(R.id.et_person_name)).setText("张三");
        pickFirstDay(modify, R.id.tv_card_bill);
        pickFirstDay(modify, R.id.tv_card_repayment);
        AccountHost.click(modify, R.id.btn_next);
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return modify.isFinishing();
            }
        }));
        // The form ends with RESULT_OK once the host has bound the card.
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        // Robolectric does not deliver results between separate activities, so the form's code and
        // intent are passed back by hand, which makes the scan finish.
        shadowOf(scan).receiveResult(toModify, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        assertTrue(scan.isFinishing());

        // Pausing and resuming the list is what this test relies on to show the new card; the wait
        // for exactly one item checks it.
        controller.pause().resume();
        final RecyclerView cards = (RecyclerView) list.findViewById(R.id.rv_my_credit_card);
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cards.getAdapter().getItemCount() == 1;
            }
        }));
        // Tapping the first row starts the detail screen with the card carried as the serializable
        // extra named item.
        list.onItemClick(null, 0);
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        CreditCardListInfo.CardInfoBean item = (CreditCardListInfo.CardInfoBean) toDetail.getSerializableExtra("item");
        assertEquals(CREDIT_CARD, item.bankCardNo);
        UIMyCreditCardDetail detail = AccountHost.open(UIMyCreditCardDetail.class, toDetail);
        assertEquals("张三 | 尾号7891", ((TextView) detail.findViewById(R.id.tv_name_last)).getText().toString());
        // The statement day is the first day picked in the form, shown as 01.
        assertEquals("01日", ((TextView) detail.findViewById(R.id.tv_statement_date)).getText().toString());

        AccountHost.click(detail, R.id.rl_repay_history);
        final UICreditCardRepayHistory record = (UICreditCardRepayHistory) AccountHost.follow(detail);
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return record.findViewById(R.id.tv_repay_history_empty).getVisibility() == View.VISIBLE;
            }
        }));
        // Reading the history sends a paybackRecord request; the first one the host received
        // carries the added card's number.
        assertEquals(CREDIT_CARD, AccountHost.host.received("paybackRecord").get(0).get("bankCardNo"));
    }

    @Test
    public void openCardOnlineShowsTheIssuersPageForTheUser() throws Exception {
        UICreditCardMain main = AccountHost.open(UICreditCardMain.class);
        AccountHost.click(main, R.id.open_card_online);
        UIOpenCardOnLine page = (UIOpenCardOnLine) AccountHost.follow(main);
        String url = shadowOf((WebView) page.findViewById(R.id.ui_wv_instruction)).getLastLoadedUrl();
        // The issuer page's URL ends with the logged-in user name as jf_phone, so the page knows
        // whose card is being opened.
        assertTrue(url, url.endsWith("jf_phone=" + AppContext.getUserName()));
    }

    /**
     * Repayment with the C821 that a new user binds and sets up on the device list: from the home
     * entry, the credit card and the form, the card swiped and the PIN typed on the reader; the
     * paying card is charged and the host keeps the repayment.
     */
    @Test
    public void repaymentWithTheReaderBoundOnTheDeviceListReachesTheHost() throws Exception {
        BluetoothIO.reset();
        PayFixture.merchant();
        // Unbound first, so the device list goes through a full bind and setup of the chosen
        // reader.
        AppContext.setDeviceIsBind(AppContext.appContext, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final UIDeviceChoose choose = PayFixture.chooseFromList(8); // C821
        PayFixture.chooseFound(choose, 0);
        PayFixture.await("the reader set up", new Callable<Boolean>() {
            public Boolean call() {
                return "机具初始化成功".equals(((TextView) choose.findViewById(R.id.tv_notice_info)).getText().toString());
            }
        });
        assertEquals(UIBindList.class.getName(), PayFixture.opened(choose));

        // 230.00 typed shows a total of 232.00 on the form.
        UIInputCreditInfo form = repaymentForm(PayFixture.open(UISubMain.class), "230.00", "232.00元");
        // A 16-digit card number ending in clock digits, so the host treats it as a card it has
        // not charged yet.
        String pan = "6222020821" + String.format("%06d", System.nanoTime() % 1000000);
        BluetoothIO.presentCard(pan + "=25121010000012300000", null);
        BluetoothIO.setPin("123456");
        form.findViewById(R.id.bt_goto_swip).performClick();
        // The form opens the swipe screen, which in turn opens the trading screen, hence two
        // follows.
        final STCCPBTrading trading = (STCCPBTrading) PayFixture.follow(PayFixture.follow(form));
        PayFixture.await("the repayment's result", new Callable<Boolean>() {
            public Boolean call() {
                return trading.getString(R.string.ccpb_pay_result_ok).equals(
                        ((TextView) trading.findViewById(R.id.transaction_result)).getText().toString());
            }
        });
        // The first 33 characters are 11 for "creditcard ", 16 for the card, 1 space and 5 for the
        // amount; the amount is 23200, the 232.00 total in cents, not the 230.00 typed.
        assertEquals("creditcard " + pan + " 23200", PayFixture.host.lastOrder().substring(0, 33));
        // The paying card loses the full total, 232.00 in cents.
        assertEquals(PayFixture.OPENING - 23200, PayFixture.host.balance(pan));
    }

    /**
     * The M35 bound on the device list, after the app was left (back twice on the home: the link
     * closed) and opened again: a repayment and, after leaving again, a balance query each open the
     * reader anew, the one the bind saved.
     */
    @Test
    public void theM35BoundOnTheDeviceListRepaysAndShowsTheBalanceAfterTheAppWasLeft() throws Exception {
        SimReader.reset();
        PayFixture.merchant();
        AppContext.setDeviceIsBind(AppContext.appContext, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Unlike the C821 test, the bind list is checked right after the choice, without waiting
        // for the setup notice.
        UIDeviceChoose choose = PayFixture.chooseFromList(7); // M35
        PayFixture.chooseFound(choose, 0);
        assertEquals(UIBindList.class.getName(), PayFixture.opened(choose));

        // The app is left before the repayment, so the link the bind opened is closed and must be
        // opened anew from the saved reader.
        UIInputCreditInfo form = repaymentForm(leaveAndOpenTheHome(), "77.77", "79.77元");
        String pan = "6222020835" + String.format("%06d", System.nanoTime() % 1000000);
        SimReader.setCard(pan + "=25121010000012300000", null);
        SimReader.setPin("123456");
        // The link is closed, so the first tap opens it and a second tap starts the swipe.
        connectAndTap(form, R.id.bt_goto_swip);
        final LDCCPBTrading trading = (LDCCPBTrading) PayFixture.follow(PayFixture.follow(form));
        PayFixture.await("the repayment's result", new Callable<Boolean>() {
            public Boolean call() {
                return trading.getString(R.string.ccpb_pay_result_ok).equals(
                        ((TextView) trading.findViewById(R.id.transaction_result)).getText().toString());
            }
        });

        // Left a second time so the balance query also has to reopen the link itself.
        UISubMain home = leaveAndOpenTheHome();
        // The home page's message asks for the balance query, which opens the applications screen.
        Screens.pageSays((WebView) home.findViewById(R.id.wv_sub_main), "{\"typeId\":\"balanceQuery\"}");
        UIApplication apps = (UIApplication) PayFixture.follow(home);
        // The card is presented again for the balance query's own read.
        SimReader.setCard(pan + "=25121010000012300000", null);
        connectAndTap(apps, R.id.iv_balance);
        final LDBalanceQuery balance = (LDBalanceQuery) PayFixture.follow(PayFixture.follow(apps));
        PayFixture.await("the balance", new Callable<Boolean>() {
            public Boolean call() {
                return balance.findViewById(R.id.balance) != null;
            }
        });
        // 9920.23 is 10000.00 less the 79.77 total of the repayment above.
        assertEquals("\uffe59920.23", ((TextView) balance.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void emptyOrMalformedCardNumberIsRefusedBeforeTheLookup() throws Exception {
        Intent intent = new Intent(AppContext.appContext, UICreditScan.class).putExtra("from", "main");
        UICreditScan scan = AccountHost.open(UICreditScan.class, intent);

        // An empty number is refused with the bank-card hint before any lookup.
        AccountHost.click(scan, R.id.bt_credit_scan_next);
        AccountHost.idle();
        assertEquals(scan.getString(R.string.error_bankcard_hint), ShadowToast.getTextOfLatestToast());

        // one digit off: the Luhn check fails
        ((TextView) scan.findViewById(R.id.et_credit_scan_card_no)).setText("6258021234567892");
        AccountHost.click(scan, R.id.bt_credit_scan_next);
        AccountHost.idle();
        assertEquals(scan.getString(R.string.regist_bank_card_rules), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a screen.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void debitCardIsNotTakenForRepayment() throws Exception {
        // Opened for a repayment, where only a credit card may pass.
        Intent intent = new Intent(AppContext.appContext, UICreditScan.class).putExtra("from", "repay");
        UICreditScan scan = AccountHost.open(UICreditScan.class, intent);
        ((TextView) scan.findViewById(R.id.et_credit_scan_card_no)).setText("6222021234567890128");
        AccountHost.click(scan, R.id.bt_credit_scan_next);
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The refusal comes from the lookup, so the test waits for any toast instead of
                // reading it at once.
                return ShadowToast.getLatestToast() != null;
            }
        }));
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    /**
     * From the home entry, the credit card (its guide list loaded without a failure notice) and its
     * repayment form with the amount typed (its total shown).
     */
    private static UIInputCreditInfo repaymentForm(UISubMain home, String yuan, final String total) throws Exception {
        // The home page's message for a credit card repayment opens UICreditCardMain.
        Screens.pageSays((WebView) home.findViewById(R.id.wv_sub_main), "{\"typeId\":\"creditCardRepayment\"}");
        UICreditCardMain main = (UICreditCardMain) PayFixture.follow(home);
        PayFixture.await("the guide list", new Callable<Boolean>() {
            public Boolean call() {
                // The guide list loads behind a dialog; waiting for it to close lets the test
                // check that no failure toast followed.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Idles once more so a failure toast raised after the dialog closed is shown before the
        // check.
        PayFixture.idle();
        assertNotEquals(main.getString(R.string.creditcard_guide_failed), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.credit_card_repay).performClick();
        UICreditScan scan = (UICreditScan) PayFixture.follow(main);
        ((TextView) scan.findViewById(R.id.et_credit_scan_card_no)).setText("6258021234560078");
        scan.findViewById(R.id.bt_credit_scan_next).performClick();
        final UIInputCreditInfo form = (UIInputCreditInfo) PayFixture.follow(scan);
        ((TextView) form.findViewById(R.id.et_user_name)).setText("李四");
        ((TextView) form.findViewById(R.id.et_repay_money)).setText(yuan);
        // The total is recomputed from the typed amount after the text changes, so the test waits
        // for the expected string.
        PayFixture.await("the total", new Callable<Boolean>() {
            public Boolean call() {
                return total.equals(((TextView) form.findViewById(R.id.tv_total_amount)).getText().toString());
            }
        });
        return form;
    }

    /** Back twice on the home (the app closes the reader's link and ends), then the home opened again. */
    private static UISubMain leaveAndOpenTheHome() throws Exception {
        final UINavi navi = PayFixture.open(UINavi.class);
        // Two back presses on the home end the app and close the reader's link.
        navi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        navi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PayFixture.await("the app ended", new Callable<Boolean>() {
            public Boolean call() {
                // Both are awaited: the home finishing and no Bluetooth link left for the M35.
                return navi.isFinishing() && !Tools.checkBtLink(DevizeType.M35);
            }
        });
        PayFixture.closeScreens(); // the app's screens are gone (the device choice no longer takes the reader's messages)
        return PayFixture.open(UISubMain.class);
    }

    /** Taps the button, whose screen opens the reader's link first; once it says it is connected, taps again. */
    private static void connectAndTap(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        PayFixture.await("the reader connected", new Callable<Boolean>() {
            public Boolean call() {
                Dialog shown = ShadowDialog.getLatestDialog();
                // The dialog title view comes from the OCR SDK's resources, not the app's.
                TextView title = shown == null ? null : (TextView) shown.findViewById(com.jf.ocr.sdk.R.id.title);
                if (title != null && "设备连接失败".equals(title.getText().toString())) {
                    // A connection-failure dialog stops the wait at once with the dialog's message
                    // as the error, instead of waiting out the timeout.
                    throw new AssertionError(((TextView) shown.findViewById(R.id.message)).getText().toString());
                }
                return title != null && "设备连接成功".equals(title.getText().toString());
            }
        });
        // The second tap runs the button's job now that the reader link is open.
        screen.findViewById(button).performClick();
    }

    /** Opens the day picker of the row and takes its first day. */
    private static void pickFirstDay(Activity screen, int row) {
        AccountHost.click(screen, row);
        // The picker is read from the screen's private field mSingleWindow, so renaming that field
        // breaks this helper.
        PopupWindow picker = ReflectionHelpers.getField(screen, "mSingleWindow");
        assertTrue(picker.isShowing());
        // Finishing without moving the picker takes its first day, which the detail screen later
        // shows as 01.
        picker.getContentView().findViewById(R.id.tv_single_choose_finish).performClick();
        AccountHost.idle();
    }

    private static Callable<Boolean> shown(final Activity screen, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True only in the empty-list state: the given view visible while the card list is
                // gone.
                return screen.findViewById(id).getVisibility() == View.VISIBLE
                        && screen.findViewById(R.id.rv_my_credit_card).getVisibility() == View.GONE;
            }
        };
    }
}
