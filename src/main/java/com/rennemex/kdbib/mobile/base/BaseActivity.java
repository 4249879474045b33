package com.rennemex.kdbib.mobile.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.rennemex.kdbib.R;

/**
 * Base of the screens that have the common header (back button, title, right button) over their
 * own layout, bound with ButterKnife: a screen names its layout, sets up its views in initViews()
 * and releases what it holds in destroy() (if anything).
 */
public abstract class BaseActivity extends BasicActivity implements View.OnClickListener {

    TextView mTvHeaderTitle;
    protected View mVLine;
    private Unbinder mUnbinder;

    public abstract int layoutResId();

    public abstract void initViews();

    /**
     * Releases what the screen holds, before the views are unbound; screens that hold nothing
     * leave it as is.
     */
    public void destroy() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        ViewGroup content = (ViewGroup) findViewById(R.id.fl_base_content);
        // The screen's layout goes inside the common header layout, so both are in place before
        // binding.
        LayoutInflater.from(this).inflate(layoutResId(), content, true);
        // Binding comes after both inflations so header and screen views are found. It comes
        // before initViews(), which uses the bound fields.
        mUnbinder = ButterKnife.bind(this);
        registerEventBus();
        initViews();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // This stays null until the views are bound; a title set before that only reaches the
        // window.
        if (mTvHeaderTitle != null) {
            mTvHeaderTitle.setText(title);
        }
    }

    /**
     * The header's back button closes the screen; screens that handle more clicks call this first.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_header_left_btn) {
            finish();
        }
    }

    /** A screen that hears EventBus events registers here (before initViews) ... */
    protected void registerEventBus() {
    }

    /** ... and unregisters here (when it is destroyed). */
    protected void unregisterEventBus() {
    }

    @Override
    protected void onDestroy() {
        // Events are stopped first so none arrive during teardown. destroy() runs while the views
        // are still bound.
        unregisterEventBus();
        destroy();
        // This is null if onCreate did not reach the bind call.
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
        super.onDestroy();
    }
}
