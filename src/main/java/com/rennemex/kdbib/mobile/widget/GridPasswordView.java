/*
 * Collects a six-digit numeric PIN in a hidden EditText and shows its length as dots in six
 * equal-width TextView cells beside it. The length filter caps the field at LENGTH characters, so
 * the text watcher only ever sees zero to six digits. After each change the watcher redraws every
 * cell, then calls onChanged, and calls onMaxLength as well when the sixth digit is in. Tapping
 * the view posts a focus request to the hidden field and opens the number keyboard, so typed
 * digits go into that field rather than the cells.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The PIN pad's boxes: six cells that show a dot for each digit typed on the soft keyboard into a
 * hidden field; the listener hears every change and the sixth digit.
 */
public class GridPasswordView extends LinearLayout {

    /**
     * Both the field's length filter and the cell count come from this constant, so changing it
     * changes the PIN length and the point where onMaxLength fires.
     */
    private static final int LENGTH = 6;

    public interface OnPasswordChangedListener {
        void onChanged(String psw);

        /** The password has all its digits. */
        void onMaxLength(String psw);
    }

    private final EditText mInputView;
    private final TextView[] mCells = new TextView[LENGTH];
    private OnPasswordChangedListener mListener;

    public GridPasswordView(Context context) {
        this(context, null);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mInputView = new EditText(context);
        mInputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mInputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(LENGTH) });
        mInputView.setCursorVisible(false);
        // Colour 0 is fully transparent, so the typed digits stay invisible and only the dots in
        // the cells show progress.
        mInputView.setTextColor(0);
        mInputView.setBackground(null);
        // A width of one pixel keeps the field in the layout, where it can take focus, while the
        // cells with weight 1 share the rest of the width.
        addView(mInputView, new LayoutParams(1, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < LENGTH; i++) {
            mCells[i] = new TextView(context);
            mCells[i].setGravity(Gravity.CENTER);
            addView(mCells[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        mInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String psw = s.toString();
                for (int i = 0; i < LENGTH; i++) {
                    // Cells to the left of the text length get a filled circle and the rest are
                    // cleared. For example, with "123" cells 0 to 2 show a dot and cells 3 to 5
                    // are empty, which also removes dots after a deletion.
                    mCells[i].setText(i < psw.length() ? "\u25cf" : "");
                }
                // With no listener the cells still update but nothing is reported. onChanged also
                // fires on deletions, down to an empty string.
                if (mListener != null) {
                    mListener.onChanged(psw);
                    if (psw.length() == LENGTH) {
                        mListener.onMaxLength(psw);
                    }
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forceInputViewGetFocus();
            }
        });
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        mListener = listener;
    }

    /**
     * Focuses the hidden field and opens the number keyboard; may be called from any thread.
     */
    public void forceInputViewGetFocus() {
        post(new Runnable() {
            @Override
            public void run() {
                // Focusability is set again here because requestFocus has no effect on a view that
                // is not focusable.
                mInputView.setFocusable(true);
                mInputView.setFocusableInTouchMode(true);
                mInputView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mInputView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
}
