package com.rennemex.kdbib.mobile.utils.vo;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps the number typed or set into the field as one run of characters: a pasted or scanned
 * "6222 0200 1234 5678" stays "6222020012345678", because the screens read the fields back with
 * Tools.s() and join them as they are.
 */
public class BankCardEditTextWatcher implements TextWatcher {

	private final EditText mEditText;
	private boolean mFormatting;

	public BankCardEditTextWatcher(EditText editText) {
		mEditText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// s.replace below calls this watcher again; the flag stops that nested call from reworking
		// the text.
		if (mFormatting) {
			return;
		}
		// Only spaces are removed; other separators stay in the text.
		String digits = s.toString().replace(" ", "");
		if (!digits.equals(s.toString())) {
			mFormatting = true;
			s.replace(0, s.length(), digits);
			mFormatting = false;
			// The whole text was replaced, so the cursor goes to the end.
			mEditText.setSelection(s.length());
		}
	}
}
