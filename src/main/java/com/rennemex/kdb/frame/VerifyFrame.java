package com.rennemex.kdb.frame;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import com.rennemex.kdb.annotation.Verify;
import com.rennemex.kdb.util.ErrorState;
import com.rennemex.kdb.util.Type;
import com.rennemex.kdb.util.VerifyTools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the input fields of a form screen that are marked with @Verify (TextViews and EditTexts):
 * while the user types it tells whether every field that may not be empty has text (submit
 * allowed); verify() checks each field shown by its annotation (its type: ID card, password; its
 * pattern, its length, or the screen's own check) and reports the first that fails.
 */
public class VerifyFrame {

	/**
	 * Called after every text change, and once when the listener is set, with whether submit may
	 * be allowed.
	 */
	public interface OnAllowSubmitListener {
		void onAllowSubmit(boolean allow);
	}

	public interface OnErrorListener {
		/** The field failed; errorType is one of ErrorState's codes. */
		void onError(android.view.View view, int errorType);
	}

	public interface OnVerifyListener {
		/** The screen's own check of a field marked customerVerify, by the field's view id. */
		boolean verify(int id, String value);
	}

	/**
	 * Parallel lists: mRules.get(i) belongs to mViews.get(i); they are only added to and cleared
	 * together.
	 */
	private final List<TextView> mViews = new ArrayList<TextView>();
	private final List<Verify> mRules = new ArrayList<Verify>();
	private OnAllowSubmitListener mAllowSubmitListener;
	private OnErrorListener mErrorListener;
	private OnVerifyListener mVerifyListener;

	/**
	 * One watcher for all fields; any change recomputes the state of the whole form.
	 */
	private final TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			notifyAllowSubmit();
		}
	};

	/**
	 * Takes the @Verify fields of target (their views must be set already) and watches their text.
	 */
	public void register(Object target) {
		// Walks up the class chain so @Verify fields of base screens count too; subclass fields
		// come first, so verify() reports a subclass field before a base one.
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Verify rule = field.getAnnotation(Verify.class);
				// Only fields declared as TextView or a subclass are taken; @Verify on any other
				// type is ignored.
				if (rule == null || !TextView.class.isAssignableFrom(field.getType())) {
					continue;
				}
				try {
					field.setAccessible(true);
					TextView view = (TextView) field.get(target);
					// A field that is still null is skipped for good; register must run after the
					// views are set.
					if (view != null) {
						mViews.add(view);
						mRules.add(rule);
						// Registering the same target twice adds each view and its listener a
						// second time.
						view.addTextChangedListener(mWatcher);
					}
				} catch (IllegalAccessException e) {
					// Cannot happen after setAccessible(true) succeeds; it is rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}
		}
	}

	public void setOnAllowSubmitListener(OnAllowSubmitListener listener) {
		mAllowSubmitListener = listener;
		// Reports the current state at once, so submit is right before the first keystroke.
		notifyAllowSubmit();
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mErrorListener = listener;
	}

	public void setOnVerifyListener(OnVerifyListener listener) {
		mVerifyListener = listener;
	}

	private void notifyAllowSubmit() {
		if (mAllowSubmitListener == null) {
			return;
		}
		boolean allow = true;
		for (int i = 0; i < mViews.size(); i++) {
			// Hidden and nullable fields never block; text is trimmed, so spaces alone count as
			// empty.
			if (shown(mViews.get(i)) && !mRules.get(i).nullable() && TextUtils.isEmpty(text(mViews.get(i)))) {
				allow = false;
			}
		}
		mAllowSubmitListener.onAllowSubmit(allow);
	}

	/** A field the screen hides (one the user has nothing to type into) is not checked. */
	private static boolean shown(TextView view) {
		// INVISIBLE and GONE both count as hidden.
		return view.getVisibility() == android.view.View.VISIBLE;
	}

	private static String text(TextView view) {
		return view.getText().toString().trim();
	}

	/**
	 * Checks every field; the first that fails goes to the error listener and gives false.
	 */
	public boolean verify() {
		for (int i = 0; i < mViews.size(); i++) {
			TextView view = mViews.get(i);
			if (!shown(view)) {
				continue;
			}
			// Checks the trimmed text, so leading and trailing spaces never count towards the
			// length or the pattern.
			int state = check(view, mRules.get(i), text(view));
			if (state != ErrorState.SUCCESS) {
				if (mErrorListener != null) {
					mErrorListener.onError(view, state);
				}
				return false;
			}
		}
		return true;
	}

	private int check(TextView view, Verify rule, String value) {
		// Empty text ends the check: a nullable field passes with its type, pattern and length
		// unchecked.
		if (TextUtils.isEmpty(value)) {
			return rule.nullable() ? ErrorState.SUCCESS : ErrorState.NOT_NULL_ERROR;
		}
		// Type comes before pattern and length, so a bad ID card reports TYPE_ERROR even if it is
		// also too long.
		if ((rule.type() == Type.ID_CARD && !VerifyTools.isIDCard(value))
				|| (rule.type() == Type.PASSWORD && !VerifyTools.isRealPwd(value))) {
			return ErrorState.TYPE_ERROR;
		}
		// matches needs the whole value to match, not just a part; an empty regExp means no
		// pattern.
		if (rule.regExp().length() > 0 && !value.matches(rule.regExp())) {
			return ErrorState.REG_EXP_ERROR;
		}
		// A negative length means no limit; otherwise it is the most characters allowed, e.g. 11
		// lets "12345678901" pass and rejects 12 digits.
		if (rule.length() >= 0 && value.length() > rule.length()) {
			return ErrorState.LENGTH_ERROR;
		}
		// Without a verify listener a customerVerify field passes.
		if (rule.customerVerify() && mVerifyListener != null && !mVerifyListener.verify(view.getId(), value)) {
			return ErrorState.CUSTOMER_ERROR;
		}
		return ErrorState.SUCCESS;
	}

	/**
	 * Stops watching the fields and lets go of the screen.
	 */
	public void destroy() {
		for (TextView view : mViews) {
			view.removeTextChangedListener(mWatcher);
		}
		// Clearing the lists drops the views, and so the screen that holds them.
		mViews.clear();
		mRules.clear();
		mAllowSubmitListener = null;
		mErrorListener = null;
		mVerifyListener = null;
	}
}
