package com.rennemex.kdbib.mobile.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.extra.AreaBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The inputs that the trading and settlement card screens rest on: the PIN pad hands on what is
 * typed and stops at six digits; the province wheel hands on the code of the province it stops on;
 * the sign screens' loading ring draws the colours set on it.
 */
@RunWith(RobolectricTestRunner.class)
public class PinAndPickerTest {

	@Test
	public void pinPadReportsEachDigitAndTheSixth() {
		GridPasswordView pad = new GridPasswordView(RuntimeEnvironment.getApplication());
		final List<String> heard = new ArrayList<String>();
		pad.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
			@Override
			public void onChanged(String psw) {
				heard.add(psw);
			}

			@Override
			public void onMaxLength(String psw) {
				heard.add("max " + psw);
			}
		});
		EditText input = null;
		for (int i = 0; i < pad.getChildCount(); i++) {
			if (pad.getChildAt(i) instanceof EditText) {
				input = (EditText) pad.getChildAt(i);
			}
		}
		input.append("12345");
		input.append("678");
		assertEquals(Arrays.asList("12345", "123456", "max 123456"), heard);
	}

	@Test
	public void wheelHandsOnTheCodeOfTheProvinceItStopsOn() {
		ScrollerObjectPicker wheel = new ScrollerObjectPicker(RuntimeEnvironment.getApplication(), null);
		new FrameLayout(RuntimeEnvironment.getApplication()).addView(wheel);
		wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		wheel.layout(0, 0, 300, 500);
		final List<String> ends = new ArrayList<String>();
		wheel.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
			@Override
			public void selecting(int index, String id, String text) {
			}

			@Override
			public void endSelect(int index, String id, String text) {
				ends.add(index + " " + id + " " + text);
			}
		});
		wheel.setData(Arrays.asList(new AreaBean("Beijing", "11"), new AreaBean("Tianjin", "12"),
				new AreaBean("Hebei", "13")));
		wheel.setDefault(0);
		// one row is 100 px: dragging up by two rows stops on the third province
		long t = SystemClock.uptimeMillis();
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 400, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 300, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 150, 200, 0));
		assertEquals(Arrays.asList("0 11 Beijing", "2 13 Hebei"), ends);
		assertEquals(2, wheel.getSelected());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loadingRingDrawsItsColourScheme() {
		CircleProgressBar ring = (CircleProgressBar) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.layout_sign_loading, null).findViewById(R.id.cicle_loading);
		ring.setColorScheme(Color.RED, Color.BLUE);
		ring.layout(0, 0, 100, 100);
		ring.setProgress(100);
		Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		ring.draw(new Canvas(picture));
		// the gradient runs from red at the top left to blue at the bottom right
		assertTrue(Color.red(picture.getPixel(4, 50)) > Color.blue(picture.getPixel(4, 50)));
		assertTrue(Color.blue(picture.getPixel(96, 50)) > Color.red(picture.getPixel(96, 50)));
	}
}
