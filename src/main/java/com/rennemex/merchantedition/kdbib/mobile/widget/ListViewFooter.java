/*
 * A list footer that shows either a hint text or a progress indicator according to a load state,
 * and can be collapsed or given extra bottom spacing. initView inflates the footer layout,
 * attaches it, and keeps references to the content, progress and hint views. Every other method
 * dereferences those references, so it must run first, which both constructors ensure. setState
 * stores the code and chooses which child is visible and which string it shows. hide/show and the
 * margin methods act on the inner content view's layout params rather than on this layout itself.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;

/**
 * 列表底部的加载更多视图
 */
public class ListViewFooter extends LinearLayout {
	/**
	 * These codes are the values setState tests for; any other value, including STATE_NORMAL,
	 * falls through to the final branch and shows the "more" hint.
	 */
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;
	public final static int STATE_FULL = 3;
	public final static int STATE_EMPTY = 4;
	public final static int STATE_ERR = 5;
	
	private Context mContext;
	private TextView mHintView;
	/**
	 * Holds only the last value passed to setState; normal() and loading() change visibility
	 * without updating it.
	 */
	private int state = STATE_NORMAL;
	private View mContentView;
	private View mProgressBar;

	public int getState() {
		return state;
	}

	public void setState(int state) {

		this.state=state;
		
		// Both children are reset to INVISIBLE, which keeps their space, so each branch only needs
		// to reveal one child; for example, STATE_LOADING leaves the hint hidden and shows just
		// the progress bar.
		mHintView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mHintView.setVisibility(View.INVISIBLE);

		if (state == STATE_READY) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.ptr_footer_release_to_more);
		} else if (state == STATE_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else if (state == STATE_FULL) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.ptr_footer_full);
		} else if (state == STATE_EMPTY) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.ptr_footer_empty);
		} else if (state == STATE_ERR) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.ptr_footer_err);
		} else {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.ptr_footer_more);
		}
	}

	public ListViewFooter(Context context) {
		super(context);
		initView(context);
	}

	public ListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public void setBottomMargin(int height) {
		// Negative values are ignored, so the margin stays at its previous value instead of going
		// below zero.
		if (height < 0)
			return;
		// The cast requires the content view's params to be LinearLayout.LayoutParams and throws
		// ClassCastException otherwise.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * normal status
	 */
	public void normal() {
		mHintView.setVisibility(View.VISIBLE);
		// GONE, unlike the INVISIBLE used in setState, frees the progress bar's space.
		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * loading status
	 */
	public void loading() {
		mHintView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * hide footer when disable pull load more
	 */
	public void hide() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		// A height of 0 collapses the content while the footer stays attached; show() restores
		// WRAP_CONTENT.
		lp.height = 0;
		mContentView.setLayoutParams(lp);
	}

	/**
	 * show footer
	 */
	public void show() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		mContentView.setLayoutParams(lp);
	}

	private void initView(Context context) {
		mContext = context;

		// The layout is inflated with no parent, so its root layout params are ignored; they are
		// set explicitly after addView to fill the width and wrap the height.
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.me_auto_listview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		mContentView = moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}

}
