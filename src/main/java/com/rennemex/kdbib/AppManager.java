package com.rennemex.kdbib;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stack of open screens of both editions: putActivity registers a screen so that exit() can
 * close the app and getActivity can tell whether a screen is open; putAct registers a screen of the
 * T0 (real-name) flow, which closeT0() closes as a whole.
 */
public class AppManager {

	/**
	 * Keyed by class: one entry per screen class, and a later registration replaces the earlier
	 * one. Insertion order is kept, so exit() finishes screens in the order they were registered.
	 */
	public static final Map<Class<?>, Activity> map = new LinkedHashMap<Class<?>, Activity>();
	private static final List<Activity> t0Activities = new ArrayList<Activity>();
	private static AppManager instance;

	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void putActivity(Activity activity) {
		map.put(activity.getClass(), activity);
	}

	/**
	 * Whether a screen of this class was registered and is not finishing.
	 */
	public boolean getActivity(Class<?> clazz) {
		Activity activity = map.get(clazz);
		return activity != null && !activity.isFinishing();
	}

	public void putAct(Activity activity) {
		t0Activities.add(activity);
	}

	public void closeT0() {
		for (Activity activity : t0Activities) {
			activity.finish();
		}
		// Cleared after finishing, so a second closeT0() does not finish the same screens again.
		t0Activities.clear();
	}

	/**
	 * Closes every registered screen.
	 */
	public void exit() {
		// T0 screens are finished here even when they were only registered with putAct.
		closeT0();
		for (Activity activity : map.values()) {
			activity.finish();
		}
		map.clear();
	}
}
