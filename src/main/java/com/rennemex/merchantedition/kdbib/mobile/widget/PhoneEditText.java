/*
 * Edit text that groups typed characters with spaces, for example turning 13812345678 into "138
 * 1234 5678". Each constructor attaches a watcher. beforeTextChanged counts the existing spaces
 * and clears a buffer. onTextChanged copies the new text and decides whether to reformat.
 * afterTextChanged rewrites the text and places the cursor. getString returns the content without
 * spaces.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.rennemex.kdbib.mobile.widget.ExpandableEditText;

public class PhoneEditText extends ExpandableEditText {
	public PhoneEditText(Context context) {
		super(context);
		init();
	}

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PhoneEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// 将添加空格功能抽取为一个方法
	void init() {
		this.addTextChangedListener(new MyTextWatcher(this));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public String getString() {
		// Every space is stripped, so callers never see the formatting.
		return super.getText().toString().replaceAll(" ", "");
	}

	class MyTextWatcher implements TextWatcher {
		private char[] tempChar;
		int beforeTextLength = 0, onTextLength = 0;
        boolean isChanged = false;
        private StringBuffer buffer = new StringBuffer();
        int konggeNumberB = 0;
        private int location;

        EditText editText;

		public MyTextWatcher(EditText editText) {
			this.editText = editText;
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			onTextLength = s.length();
			buffer.append(s.toString());
			// Only a length change on text longer than 3 characters starts a reformat, for example
			// typing the fourth digit of "1234".
			if (onTextLength != beforeTextLength && onTextLength > 3) {
				// isChanged is still true when setText in afterTextChanged re-enters the watcher.
				// That nested pass falls through and clears it, which stops afterTextChanged from
				// reformatting again.
				if (isChanged == false) {
					isChanged = true;
					return;
				}
			}
			isChanged = false;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
			beforeTextLength = s.length();
			// The buffer is emptied here so that onTextChanged holds only the text from the
			// current edit.
			if (buffer.length() > 0) {
				buffer.delete(0, buffer.length());
			}
            konggeNumberB = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ' ')
                    konggeNumberB++;
            }
		}

		public void afterTextChanged(Editable s) {
			if (isChanged) {
                location = editText.getSelectionEnd();
                int index = 0;
                // All spaces are removed first, so grouping starts from bare characters wherever
                // the user edited.
                while (index < buffer.length()) {
                    if (buffer.charAt(index) == ' ') {
                        buffer.deleteCharAt(index);
                    } else {
                        index++;
                    }
                }

                index = 0;
                int konggeNumberC = 0;
                while (index < buffer.length()) {
                    // The indexes are checked against the growing buffer. After the first space is
                    // inserted at 3, index 8 falls after the seventh original character.
                    if ((index == 3 || index == 8)) {
                        buffer.insert(index, ' ');
                        konggeNumberC++;
                    }
                    index++;
                }

                // When spaces are added, the cursor moves right by the difference, e.g. from 0
                // spaces to 1 shifts it by one. The clamp below keeps it within the new text.
                if (konggeNumberC > konggeNumberB) {
                    location += (konggeNumberC - konggeNumberB);
                }

                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
                String str = buffer.toString();
                if (location > str.length()) {
                    location = str.length();
                } else if (location < 0) {
                    location = 0;
                }
                editText.setText(str);

                Editable etable = editText.getText();
                Selection.setSelection(etable, location);
                isChanged = false;
			}
		}
	}
}
