/*
 * Stand-in for the Umeng analytics service (com.umeng.analytics.MobclickAgent): page and event calls are
 * logged and recorded in memory (MobclickAgent.CALLS) instead of being sent; onPause records how long the
 * page was shown since its onResume.
 */
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 统计
 */
public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	/**
	 * 一次统计调用
	 */
	public static class Call {
		/** onResume, onPause 或 onEvent */
		public final String method;
		/** 页面名(Activity类名)或事件id */
		public final String name;
		/** 事件属性; onPause时为 duration(毫秒) */
		public final Map<String, String> attributes;

		Call(String method, String name, Map<String, String> attributes) {
			this.method = method;
			this.name = name;
			this.attributes = Collections.unmodifiableMap(attributes);
		}

		@Override
		public String toString() {
			return method + " " + name + (attributes.isEmpty() ? "" : " " + attributes);
		}
	}

	/** 已记录的调用, 按先后顺序 */
	public static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<Call>());

	private static final Map<String, Long> sResumeTimes = new HashMap<String, Long>();

	public static void onResume(Context context) {
		String page = context.getClass().getName();
		synchronized (sResumeTimes) {
			sResumeTimes.put(page, SystemClock.elapsedRealtime());
		}
		record("onResume", page, new LinkedHashMap<String, String>());
	}

	public static void onPause(Context context) {
		String page = context.getClass().getName();
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		Long start;
		synchronized (sResumeTimes) {
			start = sResumeTimes.remove(page);
		}
		if (start != null) {
			attributes.put("duration", String.valueOf(SystemClock.elapsedRealtime() - start));
		}
		record("onPause", page, attributes);
	}

	public static void onEvent(Context context, String eventId) {
		record("onEvent", eventId, new LinkedHashMap<String, String>());
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		record("onEvent", eventId, new LinkedHashMap<String, String>(map));
	}

	/**
	 * Calls are only kept in CALLS and written to the log here, whereas the Umeng SDK reports them
	 * to its servers.
	 */
	private static void record(String method, String name, Map<String, String> attributes) {
		Call call = new Call(method, name, attributes);
		CALLS.add(call);
		Log.i(TAG, call.toString());
	}
}
