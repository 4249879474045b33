/*
 * Shows banner ads in a ViewPager whose adapter reports Integer.MAX_VALUE pages when there are two
 * or more banners and maps each page to banner page % count, so turning forward never reaches an
 * end. A main-thread Handler runs mTurn every CYCLE_DELAY milliseconds to move one page ahead.
 * setImageResources replaces the list, installs a fresh adapter and restarts the timer, and
 * detaching from the window stops it. Each page's ImageView is built on demand and handed to the
 * listener to load its picture.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Banners that turn by themselves every few seconds, endlessly (the page index keeps growing; the
 * banner shown is index % count). The listener loads each picture and is told of clicks.
 */
public class ImageCycleView extends FrameLayout {

    /**
     * Milliseconds between turns, used for the first turn after setImageResources and for each
     * turn after it.
     */
    private static final long CYCLE_DELAY = 4000;

    public interface ImageCycleViewListener {
        void displayImage(String imageURL, ImageView imageView);

        void onImageClick(ADInfo info, int position, View imageView);
    }

    public interface OnImageChangeListener {
        /** The page now shown; page_index % the banner count is its banner. */
        void onActive(int page_index);
    }

    private final ViewPager mPager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ADInfo> mInfos = new ArrayList<ADInfo>();
    private ImageCycleViewListener mListener;
    private OnImageChangeListener mChangeListener;

    private final Runnable mTurn = new Runnable() {
        @Override
        public void run() {
            // With zero or one banner the runnable neither moves the pager nor posts itself again,
            // so the cycle stops until setImageResources starts it again.
            if (mInfos.size() > 1) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                // Posting itself again from inside run keeps a single chain of turns going;
                // removeCallbacks in setImageResources and in onDetachedFromWindow breaks that
                // chain.
                mHandler.postDelayed(this, CYCLE_DELAY);
            }
        }
    };

    public ImageCycleView(Context context) {
        this(context, null);
    }

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mChangeListener != null) {
                    mChangeListener.onActive(position);
                }
            }
        });
    }

    /**
     * Shows these banners from the first one and starts turning them.
     */
    public void setImageResources(List<ADInfo> infos, ImageCycleViewListener listener) {
        mListener = listener;
        mInfos.clear();
        // The elements are copied into mInfos, so later changes to the caller's list don't reach
        // the adapter.
        mInfos.addAll(infos);
        mPager.setAdapter(new CycleAdapter());
        // Removing the pending turn first keeps only one chain of turns alive. Without this, each
        // call would add another chain and the banners would turn faster.
        mHandler.removeCallbacks(mTurn);
        mHandler.postDelayed(mTurn, CYCLE_DELAY);
    }

    public void setOnImageChangeListener(OnImageChangeListener listener) {
        mChangeListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mTurn);
        super.onDetachedFromWindow();
    }

    private class CycleAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // An empty list gives no pages, one banner gives a single page that never cycles, and
            // two or more banners give an effectively endless page count.
            return mInfos.isEmpty() ? 0 : mInfos.size() == 1 ? 1 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int page) {
            // The modulo maps the growing page index onto the banner list; with 3 banners, page 7
            // shows banner 1. The list is not empty here, because getCount returns 0 in that case.
            final int position = page % mInfos.size();
            final ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the banner's index in the list, not the pager's page index.
                    mListener.onImageClick(mInfos.get(position), position, image);
                }
            });
            mListener.displayImage(mInfos.get(position).getUrl(), image);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each page is a plain ImageView returned as its own key, so the object is the view to
            // remove.
            container.removeView((View) object);
        }
    }
}
