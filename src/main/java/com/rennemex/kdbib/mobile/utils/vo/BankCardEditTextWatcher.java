package com.rennemex.kdbib.mobile.utils.vo;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows a card number typed into the field in groups of four digits: "6222020012345678" as
 * "6222 0200 1234 5678".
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
		if (mFormatting) {
			return;
		}
		String digits = s.toString().replace(" ", "");
		StringBuilder grouped = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && i % 4 == 0) {
				grouped.append(' ');
			}
			grouped.append(digits.charAt(i));
		}
		if (!grouped.toString().equals(s.toString())) {
			mFormatting = true;
			s.replace(0, s.length(), grouped);
			mFormatting = false;
			mEditText.setSelection(s.length());
		}
	}
}
