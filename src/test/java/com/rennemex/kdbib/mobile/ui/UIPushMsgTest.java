/*
 * A Robolectric test that creates UIPushMsg with a "push" extra and then delivers a second intent
 * to the same running screen. The push_msg_text view must show the later message.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A push message's screen: a later push that reaches the open screen shows that message. */
@RunWith(RobolectricTestRunner.class)
public class UIPushMsgTest {

	@Test
	public void aLaterPushReplacesTheMessageShown() {
		// setup() drives the new activity through creation up to resumed.
		ActivityController<UIPushMsg> screen = Robolectric.buildActivity(UIPushMsg.class,
				new Intent(AppContext.appContext, UIPushMsg.class).putExtra("push", "first")).setup();
		// newIntent hands the intent to the running activity, as onNewIntent, rather than starting
		// another one.
		screen.newIntent(new Intent(AppContext.appContext, UIPushMsg.class).putExtra("push", "second"));
		assertEquals("second", ((TextView) screen.get().findViewById(R.id.push_msg_text)).getText().toString());
	}
}
