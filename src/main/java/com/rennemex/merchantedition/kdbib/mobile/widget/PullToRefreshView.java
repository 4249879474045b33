/*
 * Places one content view between a header and a footer bar, each barHeight tall, and moves the
 * whole column by changing the header's top margin: -barHeight hides the header, 0 shows it, -2 *
 * barHeight lifts the column one bar further to bring the footer up. onInterceptTouchEvent takes
 * the gesture from the content once a pull starts, and onTouchEvent then follows it through state
 * IDLE, PULL_DOWN or PULL_UP, and REFRESHING or back to IDLE, calling a listener on release. While
 * REFRESHING, touches go to the content, and the margin stays until a complete call sets it back
 * to -barHeight.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical box around a list: pulling the list down past its top asks the header listener to
 * refresh, pulling it up past its end asks the footer listener for more (unless setAllowFooter
 * (false)). The owner ends a refresh with onHeaderRefreshComplete / onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2, REFRESHING = 3;

    private final TextView header;
    private final TextView footer;
    /**
     * 50 dp in pixels, for example 100 px at density 2.
     */
    private final int barHeight;
    /**
     * A move shorter than this from downY stays with the content and starts no pull.
     */
    private final int touchSlop;
    /**
     * Shown under the idle header text; only the CharSequence overload of onHeaderRefreshComplete
     * sets it, and it is kept for every later idle text.
     */
    private CharSequence lastUpdated;
    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;
    private boolean allowFooter = true;
    private int state = IDLE;
    private float downY;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        barHeight = (int) (50 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = bar(context);
        footer = bar(context);
    }

    private TextView bar(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addBars();
    }

    /**
     * A view built in code gets no onFinishInflate, so the bars are added here; the parent check
     * keeps an inflated view from getting them twice.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (header.getParent() == null) {
            addBars();
        }
    }

    private void addBars() {
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
        // The negative margin hides the header above the top edge.
        headerParams.topMargin = -barHeight;
        // Index 0 puts the header before the content, and the footer goes after it, so content()
        // finds the content as the first child that is neither bar.
        addView(header, 0, headerParams);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
        showIdle();
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerListener = listener;
    }

    public void setAllowFooter(boolean allowFooter) {
        this.allowFooter = allowFooter;
    }

    public void onHeaderRefreshComplete(CharSequence lastUpdated) {
        this.lastUpdated = lastUpdated;
        onHeaderRefreshComplete();
    }

    public void onHeaderRefreshComplete() {
        setOffset(-barHeight);
        state = IDLE;
        showIdle();
    }

    /**
     * Both pulls move the same header margin and state, so ending a load is the same reset as
     * ending a refresh.
     */
    public void onFooterRefreshComplete() {
        onHeaderRefreshComplete();
    }

    private void showIdle() {
        header.setText(lastUpdated == null ? "下拉刷新" : "下拉刷新\n" + lastUpdated);
        footer.setText("上拉加载更多");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (state == REFRESHING) {
            return false;
        }
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            return startPull(e.getY());
        }
        return false;
    }

    /**
     * Whether a move from where the finger went down starts a pull (down at the list's top, up at
     * its end).
     */
    private boolean startPull(float y) {
        float dy = y - downY;
        if (dy > touchSlop && contentAtTop()) {
            state = PULL_DOWN;
        } else if (dy < -touchSlop && allowFooter && contentAtBottom()) {
            state = PULL_UP;
        }
        // Once set, the pull state stays until release, so later moves keep being intercepted.
        return state == PULL_DOWN || state == PULL_UP;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (state == REFRESHING) {
            return super.onTouchEvent(e);
        }
        // Halved so the bar follows half the finger: a 240 px drag gives dy 120, which passes a
        // 100 px barHeight and switches to the release text.
        float dy = (e.getY() - downY) / 2;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // the list took no part of this touch (e.g. it is empty there): follow it here
                downY = e.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state == IDLE) {
                    // When the content did not take the down, moves arrive here directly and the
                    // pull has to start here.
                    startPull(e.getY());
                } else if (state == PULL_DOWN) {
                    // Math.max keeps the header from going above its hidden place when the finger
                    // moves back up.
                    setOffset(-barHeight + (int) Math.max(0, dy));
                    header.setText(dy > barHeight ? "松开后刷新" : "下拉刷新");
                } else if (state == PULL_UP) {
                    setOffset(-barHeight + (int) Math.min(0, dy));
                    footer.setText(-dy > barHeight ? "松开后加载" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release uses the same threshold as the text switch; without a listener the pull
                // just snaps back.
                if (state == PULL_DOWN && dy > barHeight && headerListener != null) {
                    state = REFRESHING;
                    // Margin 0 keeps the header in view for the whole refresh.
                    setOffset(0);
                    header.setText("正在刷新...");
                    headerListener.onHeaderRefresh(this);
                } else if (state == PULL_UP && -dy > barHeight && footerListener != null) {
                    state = REFRESHING;
                    setOffset(-2 * barHeight);
                    footer.setText("正在加载...");
                    footerListener.onFooterRefresh(this);
                } else {
                    // A short pull, or a release while still idle, returns to the hidden idle
                    // layout.
                    onHeaderRefreshComplete();
                }
                return true;
        }
        return super.onTouchEvent(e);
    }

    private void setOffset(int topMargin) {
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        params.topMargin = topMargin;
        header.setLayoutParams(params);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    /**
     * An empty adapter view counts as at the top; otherwise the first item must be showing with
     * its top at or below the top padding.
     */
    private boolean contentAtTop() {
        View v = content();
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        // Other views count as at the top when not scrolled; with no content there is never a pull
        // down.
        return v != null && v.getScrollY() == 0;
    }

    private boolean contentAtBottom() {
        View v = content();
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            int count = list.getChildCount();
            // An empty adapter view counts as at the end; otherwise the last item must be showing
            // with its bottom within the bottom padding.
            return count == 0 || (list.getLastVisiblePosition() == list.getCount() - 1
                    && list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom());
        }
        // Content that is not an AdapterView never allows a pull up.
        return false;
    }
}
