package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.merchantedition.kdbib.mobile.widget.ListViewFooter;

/**
 * A paged list: pulling down past the top asks the listener to refresh, reaching the bottom (or
 * pulling up there) asks it for the next page. The screen tells how many rows the last page had
 * (setResultSize): a full page keeps loading possible, a shorter one shows the end, 0 an empty
 * list, -1 a failed load.
 */
public class AutoRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface IAutoListListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Pixels of finger travel: half of it shows the header, the full distance down refreshes, the
	 * full distance up loads more.
	 */
	private static final int PULL_DISTANCE = 120;

	private IAutoListListener mListener;
	private final TextView mHeader;
	private final ListViewFooter mFooter;
	private boolean mPullRefresh = true;
	private boolean mPullLoad;
	private boolean mRefreshing;
	private boolean mLoading;
	private boolean mEnd;
	private int mPageSize = 10;
	private String mRefreshTime = "";
	/**
	 * -1 means no ACTION_DOWN was seen for this gesture; a move is then not a pull, and a release
	 * counts as no travel.
	 */
	private float mDownY = -1;

	public AutoRefreshListView(Context context) {
		this(context, null);
	}

	public AutoRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, 20, 0, 20);
		mHeader.setVisibility(GONE);
		// getCount() includes this header and the footer, so "last visible position >= getCount()
		// - 1" means the footer is on screen.
		addHeaderView(mHeader, null, false);
		mFooter = new ListViewFooter(context);
		mFooter.hide();
		addFooterView(mFooter, null, false);
		setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setAutoListListener(IAutoListListener listener) {
		mListener = listener;
	}

	public void setPageSize(int pageSize) {
		mPageSize = pageSize;
	}

	public void enablePullRefresh(boolean enable) {
		mPullRefresh = enable;
	}

	public void enablePullLoad(boolean enable) {
		mPullLoad = enable;
		if (enable) {
			mFooter.show();
			mFooter.setState(ListViewFooter.STATE_NORMAL);
		} else {
			mFooter.hide();
		}
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
	}

	/**
	 * Starts a refresh as if pulled down; with showHeader the header tells it is refreshing.
	 */
	public void startRefresh(boolean showHeader) {
		if (showHeader) {
			mHeader.setText(mRefreshTime);
			mHeader.setVisibility(VISIBLE);
		}
		refresh();
	}

	/**
	 * Asks for the next page as if the bottom was reached; with showFooter the footer shows the
	 * loading state.
	 */
	public void startLoadMore(boolean showFooter) {
		if (showFooter) {
			mFooter.setState(ListViewFooter.STATE_LOADING);
		}
		loadMore();
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
	}

	public void stopLoadMore() {
		mLoading = false;
		// At the end of the list the footer keeps its end or empty state.
		if (mPullLoad && !mEnd) {
			mFooter.setState(ListViewFooter.STATE_NORMAL);
		}
	}

	/**
	 * Ends the load and keeps time as the text of the next refresh ("last updated ...").
	 */
	public void stopLoadMore(String time) {
		setRefreshTime(time);
		stopLoadMore();
	}

	/**
	 * How many rows the last page brought: a full page keeps loading possible, fewer show the end
	 * of the list, 0 an empty list and -1 a failed load.
	 */
	public void setResultSize(int size) {
		mRefreshing = false;
		mLoading = false;
		mHeader.setVisibility(GONE);
		if (size < 0) {
			// A failed load does not mark the end, so reaching the bottom again retries.
			mEnd = false;
			mFooter.setState(ListViewFooter.STATE_ERR);
		} else if (size == 0) {
			mEnd = true;
			mFooter.setState(ListViewFooter.STATE_EMPTY);
		} else if (size < mPageSize) {
			mEnd = true;
			mFooter.setState(ListViewFooter.STATE_FULL);
		} else {
			mEnd = false;
			mFooter.setState(ListViewFooter.STATE_NORMAL);
		}
	}

	private void refresh() {
		if (mRefreshing || mListener == null) {
			return;
		}
		mRefreshing = true;
		// A refresh starts again from the first page, so an end reached earlier no longer holds.
		mEnd = false;
		mListener.onRefresh();
	}

	private void loadMore() {
		// At most one request at a time, none during a refresh, and none after the end.
		if (mLoading || mRefreshing || mEnd || mListener == null) {
			return;
		}
		mLoading = true;
		mFooter.setState(ListViewFooter.STATE_LOADING);
		mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPullRefresh && getFirstVisiblePosition() == 0 && mDownY >= 0
						&& ev.getRawY() - mDownY > PULL_DISTANCE / 2 && !mRefreshing) {
					mHeader.setText(mRefreshTime);
					mHeader.setVisibility(VISIBLE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Positive is a pull down, negative a pull up.
				float dy = mDownY < 0 ? 0 : ev.getRawY() - mDownY;
				mDownY = -1;
				if (mPullRefresh && getFirstVisiblePosition() == 0 && dy > PULL_DISTANCE) {
					refresh();
				} else if (!mRefreshing) {
					mHeader.setVisibility(GONE);
					if (mPullLoad && dy < -PULL_DISTANCE && getLastVisiblePosition() >= getCount() - 1) {
						loadMore();
					}
				}
				break;
			default:
				break;
		}
		// Passed on so the list still scrolls and handles clicks.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Stopping with the footer in view asks for the next page.
		if (scrollState == SCROLL_STATE_IDLE && mPullLoad && getLastVisiblePosition() >= getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
