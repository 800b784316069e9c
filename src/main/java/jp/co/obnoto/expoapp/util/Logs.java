/*
 * Wraps android.util.Log so that debug, verbose, warning and error messages and exception stack
 * traces are emitted only when MyApplication reports debug mode; otherwise every call does
 * nothing.
 */
package jp.co.obnoto.expoapp.util;

import android.util.Log;

import jp.co.obnoto.expoapp.MyApplication;

public class Logs {
	public static void d(String tag, String message) {
		if (MyApplication.isDebugMode()) {
			Log.d(tag, message);
		}
	}

	public static void v(String tag, String message) {
		if (MyApplication.isDebugMode()) {
			Log.v(tag, message);
		}
	}

	public static void w(String tag, String message) {
		if (MyApplication.isDebugMode()) {
			Log.w(tag, message);
		}
	}

	public static void e(String tag, String message) {
		if (MyApplication.isDebugMode()) {
			Log.e(tag, message);
		}
	}

	public static void trace(String tag, Exception e) {
		if (MyApplication.isDebugMode()) {
			e.printStackTrace();
		}
	}
}
