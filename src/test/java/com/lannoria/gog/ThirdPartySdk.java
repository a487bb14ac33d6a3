package com.lannoria.gog;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A further configured SDK for the lifecycle test: the platform finds it as pay type 29 ("gog" in
 * PayTypeConstants) and it records each lifecycle call it gets.
 */
public class ThirdPartySdk {
	/**
	 * A synchronized list, since the lifecycle calls and the test's reads may run on different
	 * threads.
	 */
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * One eager instance, the one getInstance always hands out.
	 */
	private static final ThirdPartySdk INSTANCE = new ThirdPartySdk();

	public static ThirdPartySdk getInstance() {
		return INSTANCE;
	}

	public void onResume() {
		CALLS.add("onResume");
	}

	public void onPause() {
		CALLS.add("onPause");
	}

	public void onStop() {
		CALLS.add("onStop");
	}

	public void onDestroy() {
		CALLS.add("onDestroy");
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		CALLS.add("onWindowFocusChanged " + hasFocus);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is read without a null check; the lifecycle test always sends an intent with a
		// "result" extra.
		CALLS.add("onActivityResult " + requestCode + " " + resultCode + " " + data.getStringExtra("result"));
	}
}
