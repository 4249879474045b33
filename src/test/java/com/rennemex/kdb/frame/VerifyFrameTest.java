/*
 * Checks VerifyFrame against a form declared like a screen's. register() reads the form's fields,
 * and its listener reports after text changes whether submit is allowed. verify() then checks each
 * rule and reports a failure through the error listener. A field with no @Verify never blocks
 * submit, and a hidden field is skipped until it is shown again.
 */
package com.rennemex.kdb.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.rennemex.kdb.annotation.Verify;
import com.rennemex.kdb.util.ErrorState;
import com.rennemex.kdb.util.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The checks of the password recovery form: submit is allowed once every field shown has text,
 * and verify() reports the first field that breaks its rule.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyFrameTest {

	/** A form as the screens declare it. */
	static class Form {
		/**
		 * Carries no type, so the default rule applies; "Li Lei" passes it.
		 */
		@Verify
		EditText name = new EditText(RuntimeEnvironment.getApplication());
		@Verify(type = Type.PASSWORD)
		EditText password = new EditText(RuntimeEnvironment.getApplication());
		@Verify(type = Type.ID_CARD)
		EditText idCard = new EditText(RuntimeEnvironment.getApplication());
		EditText remark = new EditText(RuntimeEnvironment.getApplication());
	}

	@Test
	public void submitWaitsForEveryShownFieldAndVerifyNamesTheFirstBadOne() {
		final Form form = new Form();
		VerifyFrame frame = new VerifyFrame();
		final List<Boolean> allowed = new ArrayList<Boolean>();
		final List<String> errors = new ArrayList<String>();
		frame.register(form);
		frame.setOnAllowSubmitListener(new VerifyFrame.OnAllowSubmitListener() {
			@Override
			public void onAllowSubmit(boolean allow) {
				allowed.add(allow);
			}
		});
		frame.setOnErrorListener(new VerifyFrame.OnErrorListener() {
			@Override
			public void onError(View view, int errorType) {
				// Tags each report with the field it names, so the assertions can tell which field
				// failed and with which error type.
				errors.add((view == form.password ? "password " : view == form.idCard ? "idCard " : "other ") + errorType);
			}
		});
		form.name.setText("Li");
		form.password.setText("abcdef");
		// The last value the listener gave is the current state: submit stays blocked while idCard
		// is visible and still empty.
		assertFalse(allowed.get(allowed.size() - 1));
		form.idCard.setVisibility(View.GONE);
		form.remark.setText("");
		// Changing a text again makes the frame re-check, now without the hidden idCard.
		form.name.setText("Li Lei");
		assertTrue(allowed.get(allowed.size() - 1));

		// Only one error is recorded, for "abcdef", so verify() stops at the first failing field.
		assertFalse(frame.verify());
		assertEquals("[password " + ErrorState.TYPE_ERROR + "]", errors.toString());
		form.password.setText("abc123");
		// A passing verify() adds no error, so the next one lands at index 1.
		assertTrue(frame.verify());

		form.idCard.setVisibility(View.VISIBLE);
		form.idCard.setText("110101199001011234");
		assertFalse(frame.verify());
		assertEquals("idCard " + ErrorState.TYPE_ERROR, errors.get(1));
	}
}
