package com.rennemex.kdbib.mobile.ui.tmp;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.ui.Screens;
import com.rennemex.kdbib.mobile.ui.uimine.UIMineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
	@Test
	public void probe() throws Exception {
		try { Fresco.initialize(AppContext.appContext); System.out.println("PROBE fresco ok"); } catch (Throwable t) { System.out.println("PROBE fresco " + t); t.printStackTrace(System.out); }
		try { Screens.open(UIMineActivity.class); System.out.println("PROBE mine ok"); } catch (Throwable t) { Throwable r=t; while(r.getCause()!=null) r=r.getCause(); System.out.println("PROBE mine " + r); }
	}
}
