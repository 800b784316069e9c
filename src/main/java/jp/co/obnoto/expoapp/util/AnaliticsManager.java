/*
 * Reports app screen views and user actions to Google Analytics as app-view hits whose screen name
 * is a path under /apps/android/. Each public method only picks that path, adding an id where one
 * is given, and hands it to send. send fetches the EasyTracker for the context, sets the screen
 * name and posts the hit.
 */
package jp.co.obnoto.expoapp.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * Google Analytics送信を行うクラス
 */
public class AnaliticsManager {

	private static final String TAG = AnaliticsManager.class.getSimpleName();

	/**
	 * Sets the screen name before building the hit, so the app view is recorded under key. The
	 * value stays on the shared tracker for later hits until the next call replaces it.
	 */
	private static void send(Context context, String key) {
		Logs.d(TAG, "send:" + key);
		// get a Tracker
		Tracker easyTracker = EasyTracker.getInstance(context);

		// set screen name
		easyTracker.set("&cd", key);

		// send view
		easyTracker.send(MapBuilder.createAppView().build());
	}

	// トップ
	public static void top(Context context) {
		send(context, "/apps/android/top");
	}

	// スポンサー
	public static void partner(Context context) {
		send(context, "/apps/android/partner");
	}
	// セミナー
	public static void seminar(Context context) {
		send(context, "/apps/android/seminar");
	}

	// お知らせ
	public static void news(Context context) {
		send(context, "/apps/android/news");
	}

	// アクセス
	public static void access(Context context) {
		send(context, "/apps/android/access");
	}

	// マップ
	public static void map(Context context) {
		send(context, "/apps/android/map");
	}

	// 展示品
	public static void expo(Context context) {
		send(context, "/apps/android/expo");
	}

	// お気に入り
	public static void favorite(Context context) {
		send(context, "/apps/android/favorite");
	}

	// アンケート
	public static void survey(Context context) {
		send(context, "/apps/android/survey");
	}

	// 一般セミナーをお気に入りに追加
	public static void addSeminar(Context context, String id) {
		send(context, "/apps/android/addSeminar/" + id);
	}

	// PRセミナーをお気に入りに追加
	public static void addPRSeminar(Context context, String id) {
		send(context, "/apps/android/addPRSeminar/" + id);
	}

	// スポンサーをお気に入りに追加
	public static void addPartner(Context context, String id) {
		send(context, "/apps/android/addPartner/" + id);
	}
	// 展示品をお気に入りに追加
	public static void addForum(Context context, String id) {
		send(context, "/apps/android/addForum/" + id);
	}
	
	//---- バナー系
	// バナー表示時
	public static void displayBanner(Context context, String id) {
		send(context, "/apps/android/displayBanner/" + id);
	}
	// バナークリック時
	public static void clickBanner(Context context, String id) {
		send(context, "/apps/android/clickBanner/" + id);
	}
	
}
