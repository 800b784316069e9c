/*
 * Shows the splash layout for one second, then opens MainActivity with an AUTO update request and
 * finishes. Before that it logs short fragments of configuration values under the check tag,
 * checks the push manifest in debug builds and applies the stored app language.
 */
package jp.co.obnoto.expoapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import jp.co.obnoto.expoapp.MyApplication;
import jp.co.obnoto.expoapp.R;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.AnaliticsManager;
import jp.co.obnoto.expoapp.util.LanguageManager;
import jp.co.obnoto.expoapp.util.Logs;

/**
 * スプラッシュ
 *
 */
public class SplashActivity extends Activity {

	private static final String TAG = SplashActivity.class.getSimpleName();

	/**
	 * Delay in milliseconds before MainActivity is started.
	 */
	private static final int SPLASH_TIME = 1000;
	private static final String CHECK_TAG = "check";

	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logs.d(TAG, "onCreate >>>");
		super.onCreate(savedInstanceState);

		// ----------------------setting.jsonとバナーのURLをログに出力
		outputCheckUrl("http://app.fairsite.example/wsew/2016/3/content/setting.json");
		outputCheckUrl("http://app.fairsite.example/wsew/2016/3/bnr/banner.json"); 

		// ----------------------その年のAnalytics
		outputCheckCode("YOUR_ANALYTICS_APP_ID");
		// ----------------------その年のtest Analytics
		outputCheckCode("YOUR_TEST_ANALYTICS_ID");
		// ----------------------その年のGCM
		outputCheckCode("YOUR_GCM_SENDER_ID");
		// ----------------------その年のApiKey
		outputCheckCode(this.getString(R.string.apiKey));
		// ----------------------その年のGoogleAnalyticsコード
		outputCheckCode(this.getString(R.string.ga_trackingId));

		// ----------------------GCMのマニフェストチェック
		if (MyApplication.isDebugMode()) {
			GCMRegistrar.checkManifest(this);
		}

		// ---------------------- 言語設定
		SharedPref sp = new SharedPref(this);
		// Applied before setContentView inflates the layout.
		LanguageManager.setAppLanguage(this, sp);

		setContentView(R.layout.splash);

		// 1秒待ってMainActivityへ.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				// AUTO makes MainActivity.htmlUpdate take its final branch and call
				// startHtmlTask(null). finish() keeps the splash out of the back stack, and
				// CLEAR_TOP with NEW_TASK clears anything above an existing MainActivity.
				Intent intent = new Intent(SplashActivity.this,
						MainActivity.class)
						.putExtra(MainActivity.HTML_UPDATE, MainActivity.HtmlUpdateParam.AUTO);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent);

				SplashActivity.this.finish();

				//------------------- Google Analytics 起動
				AnaliticsManager.top(getApplicationContext());
			}
		}, SPLASH_TIME);

		Logs.d(TAG, "onCreate <<<");
	}

    /**
     * Logs the last three characters, e.g. abcdef logs def; a string shorter than three throws
     * StringIndexOutOfBoundsException.
     */
    static void outputCheckCode(String txt){
	    Log.d(CHECK_TAG, txt.substring(txt.length() - 3, txt.length()));
    }

	static void outputCheckUrl(String txt){
	    Log.d(CHECK_TAG, txt.split("\\.")[1].substring(0,3));
    }

	/**
	 * The null token removes every callback and message still queued on this handler, including
	 * the delayed start of MainActivity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 待機中に閉じられた場合はMainActivityへ進まない
		handler.removeCallbacksAndMessages(null);
	}
}
