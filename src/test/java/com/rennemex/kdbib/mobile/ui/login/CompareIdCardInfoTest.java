package com.rennemex.kdbib.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Confirming the ID card number that the scanner read: the merchant sees it in groups, may correct
 * it, and the screen hands the confirmed number and name back.
 */
@RunWith(RobolectricTestRunner.class)
public class CompareIdCardInfoTest {

	@Test
	public void theConfirmedNumberGoesBack() throws Exception {
		Intent scanned = new Intent(AppContext.appContext, CompareIdCardInfo.class)
				.putExtra("idCardNo", "110101198001011232").putExtra("name", "Zhang San").putExtra("isNeedBack", true);
		CompareIdCardInfo compare = Screens.open(CompareIdCardInfo.class, scanned);
		Screens.click(compare, R.id.tv_compare_confirm);
		assertEquals(Activity.RESULT_OK, shadowOf(compare).getResultCode());
		// The number goes in under idCardNo and comes back under idCard; the name keeps the key
		// name both ways.
		assertEquals("110101198001011232", shadowOf(compare).getResultIntent().getStringExtra("idCard"));
		assertEquals("Zhang San", shadowOf(compare).getResultIntent().getStringExtra("name"));
	}
}
