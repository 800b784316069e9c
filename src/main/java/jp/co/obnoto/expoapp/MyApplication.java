/*
 * Application subclass that only logs around onCreate and exposes a static debug flag that starts
 * false.
 */
package jp.co.obnoto.expoapp;

import android.app.Application;

import jp.co.obnoto.expoapp.util.Logs;

public class MyApplication extends Application {
	private static final String TAG = MyApplication.class.getSimpleName();

	private static boolean debugMode = false;

	@Override
	public void onCreate() {
		Logs.d(TAG, "onCreate >>>");
		// The framework's own setup runs between the two log lines, so together they bracket it.
		super.onCreate();
		Logs.d(TAG, "onCreate <<<");
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

}
