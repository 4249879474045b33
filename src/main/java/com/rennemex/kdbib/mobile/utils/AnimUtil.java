/*
 * Animates views in two ways: height changes driven by a ValueAnimator that expand a view open or
 * collapse it shut, and view animations for a shake loaded from a resource and for fading out or
 * in. AnimatorOpen and AnimatorClose both go through createDropAnimator, which rewrites the view's
 * layout height on every frame. The fade methods reuse two AlphaAnimation objects built once in
 * the static block, so all callers share their duration and listener.
 */
package com.rennemex.kdbib.mobile.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.rennemex.kdbib.R;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AnimUtil {

	/**
	 * Fill before and after keep the view at alpha 0 once the fade ends, although its visibility
	 * is left unchanged.
	 */
	private static AlphaAnimation mAaHide;
	private static AlphaAnimation mAaShow;
	
	static{
		mAaShow = new AlphaAnimation( 0f, 1f );
		mAaShow.setFillAfter( true );
		mAaShow.setFillBefore( true );
		mAaHide = new AlphaAnimation( 1f, 0f );
		mAaHide.setFillAfter( true );
		mAaHide.setFillBefore( true );
	}

	@SuppressLint("NewApi")
	public static void AnimatorOpen(final View view,int length){
		// Converts length from density-independent units to pixels with rounding, e.g. density 2.0
		// and length 50 give 100.5, truncated to 100.
		int dsy = (int)(view.getResources().getDisplayMetrics().density * length + 0.5);
		// Made visible first so that the height growing from 0 is actually drawn.
		view.setVisibility(View.VISIBLE);
		ValueAnimator va = createDropAnimator(view, 0, dsy);
        va.start();
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void AnimatorClose(final View view,int length){
		int dsy = (int)(view.getResources().getDisplayMetrics().density * length + 0.5);
		ValueAnimator va = createDropAnimator(view, dsy, 0);
		va.addListener(new AnimatorListenerAdapter() {
        	@Override
        	@SuppressLint("NewApi")
        	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
        	public void onAnimationEnd(Animator animation) {
        		super.onAnimationEnd(animation);
        		// The height is 0 at the end, and GONE then also takes the view out of layout.
        		view.setVisibility(View.GONE);
        	}
		});
		va.start();
	}
	
	@SuppressLint("NewApi")
	private static ValueAnimator createDropAnimator(final View v,float start,float end) {
		ValueAnimator animator = ValueAnimator.ofFloat(start,end );  
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {  
            public void onAnimationUpdate(ValueAnimator animation) {  
                // Rounds the animated float to whole pixels, and the view's LayoutParams are
                // changed and reassigned so that a layout is requested on every frame.
                int value = Math.round((Float) animation.getAnimatedValue());  
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();  
                layoutParams.height = value;  
                v.setLayoutParams(layoutParams);  
            }  
        });  
        return animator;  
    }
	
	/**
	 * 抖动
	 * @param context
	 * @param view
	 */
    public static void viewShake(Context context,View view){
    	// The cast requires the root of the text_shake resource to be a translate animation, and
    	// any other type throws ClassCastException.
    	TranslateAnimation  shakeAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.text_shake);
    	view.startAnimation(shakeAnimation);
    }
    
    /**
     * 渐隐
     * @param view
     * @param duration
     */
    public static void viewHide(View view,int duration,Animation.AnimationListener animationListener) {
    	mAaHide.setDuration(duration);
    	view.startAnimation( mAaHide );
        // The listener is set on the shared instance right after the start call, so it replaces
        // whatever listener an earlier viewHide call set.
        mAaHide.setAnimationListener( animationListener );
    }
    
    /**
     * 渐显
     * @param view
     * @param duration
     */
    public static void viewShow( View view,int duration,Animation.AnimationListener animationListener) {
        mAaShow.setDuration(duration);
        view.startAnimation( mAaShow );
        mAaShow.setAnimationListener( animationListener );
    }
	
}
