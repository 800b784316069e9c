/*
 * Holds app-wide flags, the server base address and C2DM intent names, plus a debug-gated toast
 * and a marker write into the announce preferences.
 */
package com.zentatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class ZentatraConsts {

	public static final boolean NOTIFICATION_TYPE_BADGE = true;
	public static final boolean NOTIFICATION_TYPE_VIBRATE = false;
	public static final boolean NOTIFICATION_TYPE_SOUND = true;

	public static final boolean DEBUG = false;

	public static final String APP_SERVER_URL = "http://app.app-reach.com/api/1/";

	public static final String REGISTRATIN_URL = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String REGISTER_URL = "com.google.android.c2dm.intent.REGISTER";
	public static final String RECEIVE_URL = "com.google.android.c2dm.intent.RECEIVE";
	public static final String REGISTER_ID = "registration_id";

	public static void debugWindow(Context context, String toast){
		// With DEBUG false, no toast is shown, so debugWindow calls can stay in place.
		if(ZentatraConsts.DEBUG){
			int duration = Toast.LENGTH_SHORT;
			Toast.makeText(context, toast, duration).show();
		}
	}

	public static void cancelAnnounce(Context context){
		// The preference file name comes from the package name, so each host app keeps its own
		// announce store.
		SharedPreferences announceInfos = context.getSharedPreferences(context.getApplicationInfo().packageName + ".zentatra_announce.xml", Context.MODE_PRIVATE);
		// commit writes "1" synchronously before returning.
		announceInfos.edit().putString(ZentatraAnnounce.url, "1").commit();
	}
}
