/*
 * Hosts the app's top screen: a Cordova-backed WebView that loads a locally stored,
 * language-specific top page and routes its link clicks to native screens, an in-app HTML viewer
 * or another app. onCreate wires up the WebView, the JavaScript bridge, the banner and the push
 * receiver. It then either starts a content update or loads the top page and acts on the launch
 * intent through htmlUpdate, which onNewIntent repeats for later intents. The page is reloaded by
 * onReloadWebView when content or JSON updates complete, and by onResume when the stored
 * unread-news or survey state differs from what the JavaScript bridge reports. It also implements
 * CordovaInterface, lending plugins a thread pool and relaying activity results to them.
 */
package jp.co.obnoto.expoapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zentatra.ZentatraGcmReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.obnoto.expoapp.MyApplication;
import jp.co.obnoto.expoapp.R;
import jp.co.obnoto.expoapp.data.BannerSettingList;
import jp.co.obnoto.expoapp.receiver.ExpoAppGcmReceiver;
import jp.co.obnoto.expoapp.setting.Constants.Contents;
import jp.co.obnoto.expoapp.util.AnaliticsManager;
import jp.co.obnoto.expoapp.util.BannerManager;
import jp.co.obnoto.expoapp.util.BannerManager.BannerChangeListener;
import jp.co.obnoto.expoapp.util.LanguageManager;
import jp.co.obnoto.expoapp.util.Logs;
import jp.co.obnoto.expoapp.util.MainJavascriptInterface;
import jp.co.obnoto.expoapp.util.Utils;
import jp.co.obnoto.expoapp.view.BannerImageView;

import org.apache.cordova.AndroidWebView;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.IceCreamCordovaWebViewClient;

public class MainActivity extends AbstractCommonActivity implements CordovaInterface {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Intent extra key whose value is an HtmlUpdateParam; htmlUpdate reads it with
	 * getSerializable, which works because enums are Serializable.
	 */
	public static final String HTML_UPDATE = "go_update";
	/**
	 * Values htmlUpdate branches on; AUTO is not tested explicitly, so it falls through to
	 * startHtmlTask(null), as does a missing value.
	 */
	public enum HtmlUpdateParam {
		NONE,
		UPDATE,
		UPDATE_FOR_NOTIFICATION,
		AUTO,
		UPDATED,
		UPDATED_FOR_NOTIFICATION,
	}

	private NotificationManager notificationManager;

	private static final Map<String, Integer> openHtmlIdMap = new HashMap<String, Integer>(){
		private static final long serialVersionUID = 1L;
		{
			put(Contents.PARTNER.toString(), R.id.topPartner);
			put(Contents.SEMINAR.toString(), R.id.topSeminar);
			put(Contents.NEWS.toString(), R.id.topNews);
			put(Contents.MAP.toString(), R.id.topMap);
			put(Contents.EXPO.toString(), R.id.topExpo);
			put(Contents.SURVEY.toString(), R.id.topSurveyDummy);
		};
	};

	private BannerImageView bannerImage;
	private View bannerView;
	private BannerManager bannerManager;

	private ExpoAppGcmReceiver expoAppGcmReceiver;
	private AndroidWebView web;
	private MainJavascriptInterface javascriptInterface;

	/**
	 * Called by BannerManager with the banner to show; the work is posted to the UI thread because
	 * it touches views.
	 */
	private BannerChangeListener bannerChangeListener = new BannerChangeListener() {
		@Override
		public void onChanged(final Bitmap img, final BannerSettingList setting) {
			// 該当ないならバナーをnullに,あるなら設定
			MainActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// A null image hides the banner area and clears the stored setting. Otherwise
					// the image and its setting are set together, so the click listener reads the
					// link from the banner actually shown, and a banner display is recorded.
					if(img == null){
						bannerView.setVisibility(View.GONE);
						bannerImage.setImageBitmap(null);
						bannerImage.setSettingData(null);
					}else{
						bannerView.setVisibility(View.VISIBLE);
						bannerImage.setImageBitmap(img);
						bannerImage.setSettingData(setting);
						AnaliticsManager.displayBanner(MainActivity.this, setting.getBannerId());
					}
				}
			});
		}
	};

	/**
	 * Cached pool handed to Cordova plugins through getThreadPool.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logs.d(TAG, "onCreate >>>");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		/**
		 * webviewの設定
		 */
		web = (AndroidWebView) this.findViewById(R.id.topWebview);
		// Config must be initialised before its plugin entries, whitelist and preferences are
		// passed to web.init.
		Config.init(this);
		web.init(this, Config.getPluginEntries(), Config.getWhitelist(), Config.getPreferences());
		WebSettings setting = web.getSettings();
		setting.setSupportZoom(true);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		// Exposed to page scripts under the name AppIF; onResume later compares its flags with the
		// stored state.
		javascriptInterface = new MainJavascriptInterface(getDatabase(), getPreference());
		web.addJavascriptInterface(javascriptInterface,"AppIF");
		web.setWebViewClient(new IceCreamCordovaWebViewClient(this, web){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Logs.d(TAG, "url loading:"+url);
				// Every URL the page tries to open is handled natively and true is returned, so
				// the WebView never navigates away from the page set with loadUrl.
				web.stopLoading();

				/* ネイティブ画面へ遷移.
				 * open:// のホスト名で遷移先の画面を決める。
				 */
				if(url.startsWith("open://")){

					// For example, a link whose host equals Contents.NEWS.toString() opens
					// LocalHtmlActivity with R.id.topNews. The map is checked first, then
					// FAVORITE, ACCESS and changeLang, and an unknown host is only logged.
					String page = Uri.parse(url).getHost();

					if (openHtmlIdMap.containsKey(page)) {
						onClickHtml(openHtmlIdMap.get(page));
					} else if (page.equals(Contents.FAVORITE.toString())) {
						onClickFavorite();
					} else if (page.equals(Contents.ACCESS.toString())) {
						onClickAccess();
					} else if (page.equals("changeLang")) {
						changeLangViceVersa();
					} else {
						Logs.d(TAG, "error native page:" + page);
					}

				// innerView 指定ならアプリ内で表示、それ以外はブラウザ
				}else if(url.contains("innerView")){
					startActivity(new Intent(MainActivity.this, LocalHtmlActivity.class)
						.putExtra("GaibuMode", "GaibuMode")
						.putExtra("GaibuUrl", url));

				} else if (url.indexOf("innerView=") != -1
						|| (MyApplication.isDebugMode() && url.contains("203.0.113.10"))
						|| url.startsWith("file")) {
					Logs.w(TAG, "innerView=hit:" + url);
					Intent intent = new Intent(MainActivity.this, LocalHtmlActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				} else {
					// Everything else opens in whichever app handles ACTION_VIEW for the URL.
					Logs.w(TAG, "browser open:" + url);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}

				return true;
			};
		});

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// バナー表示関係の初期化
		bannerManager = new BannerManager(this, getPreference(), bannerChangeListener);
		bannerView = findViewById(R.id.topBannerView);
		bannerImage = (BannerImageView)findViewById(R.id.topBanner);
		bannerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BannerSettingList bannerData = bannerImage.getBannerData();
				final String url = bannerData.getLinkUrl();
				// An empty link, or the literal text null, makes the banner inert: nothing is
				// opened and no click is recorded.
				if (url == null || url.equals("") || url.equals("null")) {
					return;
				}
				Logs.d(TAG, "banner link:" + url);
				if (bannerData.isInnerView()) {
					Intent intent = new Intent(MainActivity.this, LocalHtmlActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
				AnaliticsManager.clickBanner(MainActivity.this, bannerData.getBannerId());
			}
		});

		// Initialization runs before registration and the language update; an exception in any
		// step skips the steps after it.
		try{
			ZentatraGcmReceiver.initialize(MainActivity.this);
			ZentatraGcmReceiver.registerGcm(MainActivity.this);
			/**
			 * ここで使用言語をアップリーチに送る
			 */
			Utils.setZentatraLanguage(this, getPreference());
		}catch(Exception e){
			// アップリーチの初期化に失敗しても起動は続ける
		}

		// When deleteAllAppContents returns true, no page is loaded here: the update task runs
		// instead, and the top page is loaded by onReloadWebView once onUpdateContentCompleted or
		// onUpdatedJson is called. Otherwise the existing top page is shown at once, and the
		// launch intent decides whether to update.
		if (Utils.deleteAllAppContents(this)) {
			startHtmlTask(getHtmlUpdateTask());
		} else {
			web.loadUrl(getTopUrl());
			htmlUpdate(getIntent().getExtras());
		}

		// 	broadcastの登録
		expoAppGcmReceiver = new ExpoAppGcmReceiver(this);
		// Unregistered in onDestroy; only broadcasts sent with exactly this action string reach
		// the receiver.
		registerReceiver(expoAppGcmReceiver, new IntentFilter("jp.co.obnoto.wsew.app_gcm_receiver"));

		Logs.d(TAG, "onCreate <<<");
	}

	String getTopUrl(){
		return "file:///"
				+ Utils.getLocalHtmlDir(getApplicationContext()).getPath()
				+ "/"
				+ LanguageManager.getLanguageCode(getPreference())
				+ "/"
				+ Contents.TOP.toString()
				+ "/index.html";
	}

	@Override
	protected void onResume() {
		Logs.d(TAG, "onResume >>>");
		super.onResume();

		bannerManager.startBanner();
		// Clears the app's posted notifications whenever the top screen comes to the front.
		notificationManager.cancelAll();
		// お知らせ未読フラグの切り替わりもしくは新着アンケートの有無に変更があった場合はリロード.
		if(getPreference().getNotificationFlg() ^ javascriptInterface.isShowNewMark()
				||  (getDatabase().getSurvey(null) != null) ^ javascriptInterface.isNewSurveyAvailable()){
			web.reload();
		}

		Logs.d(TAG, "onResume <<<");
	}

	// NONE 指定で受け取った後の onRestart では parent の更新チェックを省くためのフラグ
	boolean skipCheckUpdate;
	@Override
	protected void onRestart() {
		Logs.d(TAG, "onRestart >>>");
		if (skipCheckUpdate) {
			skipCheckUpdate = false;
			super.onRestartOnly();
		} else {
			super.onRestart();
		}

		// トップ表示の計測
		AnaliticsManager.top(getApplicationContext());

		Logs.d(TAG, "onRestart <<<");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logs.d(TAG, "onNewIntent >>>");
		super.onNewIntent(intent);
		htmlUpdate(intent.getExtras());
		Logs.d(TAG, "onNewIntent <<<");
	}

	/**
	 * Chooses the update action for the launch intent or a new intent.
	 */
	void htmlUpdate(Bundle extras) {
		// No extras means no update parameter was sent, so an update check always runs.
		if(extras == null){

			// アップデートしてみる
			Logs.d(TAG, "html check from boot");

			/**
			 * 起動時は常にアップデートチェック
			 */
			Logs.d(TAG, "startup update");
			startHtmlTask(getHtmlUpdateTask());

		}else{

			// A missing key yields null. Like AUTO from SplashActivity, null matches none of the
			// tests below and ends in startHtmlTask(null).
			HtmlUpdateParam intentParam = (HtmlUpdateParam)extras.getSerializable(HTML_UPDATE);

			if (HtmlUpdateParam.UPDATED == intentParam) {
				Logs.d(TAG, "updated");

			} else if(HtmlUpdateParam.UPDATED_FOR_NOTIFICATION == intentParam) {
				Logs.d(TAG, "updated for notification");
				// Content is already current, so the news page is opened directly.
				onClickHtml(R.id.topNews);

			} else if ( HtmlUpdateParam.UPDATE == intentParam ) { // アップデート指定
				Logs.d(TAG, "start update");
				startHtmlTask(getHtmlUpdateTask());

			} else if (HtmlUpdateParam.UPDATE_FOR_NOTIFICATION == intentParam) {
				Logs.d(TAG, "start update from notification");
				startHtmlTask(getHtmlUpdateTask(true));

			} else if (HtmlUpdateParam.NONE == intentParam){
				Logs.d(TAG, "update param none");
				// NONE starts no task; it only makes the next onRestart skip the parent's update
				// check.
				skipCheckUpdate = true;
			} else {
				Logs.d(TAG, "update auto");
				startHtmlTask(null);
			}
		}
	}

	@Override
	protected void onPause() {
		Logs.d(TAG, "onPause >>>");
		super.onPause();

		bannerManager.stopBanner();

		Logs.d(TAG, "onPause <<<");
	}

	@Override
	protected void onDestroy() {
		Logs.d(TAG, "onDestroy >>>");
		super.onDestroy();

		unregisterReceiver(expoAppGcmReceiver);
		expoAppGcmReceiver = null;

		// Loading is stopped and the client detached before handleDestroy. web is then nulled, so
		// a late onReloadWebView call does nothing.
		web.stopLoading();
		web.setWebViewClient(null);
		web.handleDestroy();
		web = null;

		notificationManager = null;

		Logs.d(TAG, "onDestroy <<<");
	}

	/**
	 * お気に入り画面へ遷移.
	 */
	public void onClickFavorite() {
		startActivity(new Intent(this, FavoriteActivity.class));

		// お気に入り ============================================
		AnaliticsManager.favorite(this);

	}
	/**
	 * View-argument overloads let layout onClick attributes reach the same actions.
	 */
	public void onClickFavorite(View view){
		onClickFavorite();
	}

	/**
	 * id is one of the openHtmlIdMap view ids; LocalHtmlActivity receives it as the mode extra.
	 */
	public void onClickHtml(int id) {
		startActivity(new Intent(this, LocalHtmlActivity.class).putExtra("mode", id));
	}

	public void onClickAccess(){
		startActivity(new Intent(this, MapViewActivity.class));

		// アクセス、地図 ============================================
		AnaliticsManager.access(this);

	}
	public void onClickAccess(View view){
		onClickAccess();
	}

	/**
	 * Both content and JSON update completion reload the top page from disk.
	 */
	@Override
	protected void onUpdateContentCompleted() {
		onReloadWebView();
	};
	@Override
	protected void onUpdatedJson() {
		onReloadWebView();
	};

	/**
	 * 指定のロケールに切り替えます。同時に表示言語に合わせた最新の情報に更新処理を行います。
	 * @param locale
	 */
	private void setLanguageAndRestart(Locale locale){
		// The locale is stored and passed on through Utils.setZentatraLanguage before the restart.
		// CLEAR_TOP with NEW_TASK, plus finish(), leaves SplashActivity to rebuild the app in the
		// new language.
		getPreference().saveLocale(locale);
		Utils.setZentatraLanguage(this, getPreference());
		Intent intent = new Intent(MainActivity.this, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
		finish();
	}

	/* ************************************************************
	 *
	 * @Override
	 *
	 ************************************************************ */
	/**
	 * MainのBack取ります
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Back always finishes this activity; WebView history is never stepped back through.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * WebViewのリロード.コンテンツのダウンロードとかで利用.
	 */
	public void onReloadWebView(){
		// clearCache(true) also drops disk-cached files, so the reload picks up updated local
		// content. It is skipped after onDestroy has nulled web.
		if (web != null) {
			web.clearCache(true);
			web.loadUrl(getTopUrl());
		}
	}


	/* *****************************************************************
	 *
	 *
	 * Cordova InterFace Implements
	 *
	 *
	 ***************************************************************** */
	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	/**
	 * The last plugin to request a result. It stays set after a result is delivered, so later
	 * results also go to it until another plugin replaces it.
	 */
	protected CordovaPlugin activityResultCallback = null;
	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {
		this.activityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results are forwarded only when a plugin was registered through
		// setActivityResultCallback or startActivityForResult.
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	public void changeLangViceVersa() {
		final List<Locale> languageList = LanguageManager.getLanguageList();
		List<CharSequence> itemList = new ArrayList<CharSequence>();

		for (Locale lang : languageList) {
			// Each language is named in its own locale, e.g. Japanese as 日本語 and English as
			// English, so each stays recognisable whatever the current language.
			itemList.add(lang.getDisplayName(lang));
		}
		AlertDialog.Builder languageDialog = new AlertDialog.Builder(this);
		// which indexes itemList, built in the same order as languageList, so it selects the
		// matching Locale.
		languageDialog.setItems(itemList.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 指定の言語に切り替えて再起動
				setLanguageAndRestart(languageList.get(which));
			}
		});
		languageDialog.create().show();
	}
}
