/*
 * Rotates banner images on a fixed timer and reports each one through BannerChangeListener.
 * startBanner schedules a java.util.Timer and posts every tick to the main looper. Each tick
 * either loads the banner setting, from SharedPreferences or by downloading JSON when nothing is
 * saved, or moves to the next banner. Images download one at a time and are kept in a map keyed by
 * URL, so later rotations reuse them. A newly downloaded setting restarts the timer so its show
 * time applies, and stopBanner cancels the timer, queued ticks and any running download.
 */
package jp.co.obnoto.expoapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.obnoto.expoapp.data.BannerSetting;
import jp.co.obnoto.expoapp.data.BannerSettingList;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.task.BannerJsonDownloadAsyncTask;
import jp.co.obnoto.expoapp.task.ImageDownloadAsyncTask;

public class BannerManager {
	private static final String TAG = BannerManager.class.getSimpleName();

	private Context context;
	private SharedPref sp;

	private BannerSetting bannerData;
	private Map<String, Bitmap> bannerImageCache;

	/**
	 * SharedPreferences key under which the raw banner JSON is stored.
	 */
	private static final String BANNER_DATA = "banner_setting_data";
	/**
	 * Default rotation period in milliseconds, used when the setting gives no positive show time.
	 */
	private static final int BANNER_TIME = 10000;
	/**
	 * Null while rotation is stopped; startBanner schedules only when it is null, so repeated
	 * calls do not stack timers.
	 */
	private Timer bannerTimer;
	/** タイマーの処理はメインスレッドで行う */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private BannerChangeListener changeListener;

	/**
	 * Non-null while the JSON download runs; loadBannerData then treats data as on its way and
	 * does not start a second download.
	 */
	private BannerJsonDownloadAsyncTask bannerJsonTask;
	/**
	 * Non-null while an image download runs; showNextBanner and downloadImage do nothing until its
	 * callback clears it, so at most one image loads at once.
	 */
	private ImageDownloadAsyncTask bannerDownloadTask;

	/**
	 * Read only here, so a language change takes effect only in a new instance.
	 */
	private String languageCode;

	public static interface BannerChangeListener {
		void onChanged(Bitmap bannerBitmap, BannerSettingList jsonData);
	}

	public BannerManager(Context context, SharedPref sp, BannerChangeListener changeListener) {
		this.context = context;
		this.sp = sp;
		this.changeListener = changeListener;
		bannerImageCache = new HashMap<String, Bitmap>();

		languageCode = LanguageManager.getLanguageCode(sp);
	}

	/**
	 * バナーの表示を開始する
	 */
	public void startBanner() {
		Logs.v(TAG, "startBanner");
		//バナー開始処理
		if (bannerTimer == null) {
			// Example: a setting with showTime 5000 gives a 5 s period, while 0 or no setting
			// keeps 10000.
			long showTime = BANNER_TIME;
			if (bannerData != null && bannerData.getShowTime() > 0) {
				// 表示時間が設定されていた場合はその時間を採用
				showTime = bannerData.getShowTime();
			}

			// 設定された時間の定期処理を設定する
			bannerTimer = new Timer();
			// The first delay is 0, so the first tick runs at once and loads or shows a banner
			// without waiting a full period.
			bannerTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							if (bannerData == null || bannerData.getBanner() == null) {
								// バナーがない場合、データを読み込んで再表示させる
								loadBannerData();
							} else {
								showNextBanner();
							}
						}
					});
				}
			}, 0, showTime);
		}
	}

	/**
	 * banner表示処理
	 */
	public void showNextBanner() {
		Logs.v(TAG, "showNextBanner");
		// With no setting the listener gets (null, null), so the caller can clear its banner view.
		if (bannerData == null || bannerData.getBanner() == null) {
			changeListener.onChanged(null, null);
			return;
		}

		if (bannerDownloadTask == null) {
			final BannerSettingList banner = bannerData.getNextBanner();
			String bannerUrl = banner.getBannerUrl();
			// A cached bitmap is reported straight away; otherwise downloadImage calls the
			// listener once the image arrives.
			if (bannerUrl != null && !bannerUrl.equals("")) {
				if (bannerImageCache.containsKey(bannerUrl)) {
					changeListener.onChanged(bannerImageCache.get(bannerUrl), banner);
				} else {
					downloadImage(banner);
				}
			} else if (!bannerData.isLast()) {
				// 画像URLのないバナーは飛ばす（一巡したら次の表示時間まで待つ）
				showNextBanner();
			}
		}
	}

	/** データ読み込み、banner取得 */
	public void loadBannerData() {
		Logs.v(TAG, "loadBannerData");
		bannerData = getSavedBannerList();
		// A running JSON task also takes this branch: with no data yet, showNextBanner only
		// reports nulls, and the task's callback shows a banner later.
		if ((bannerData != null && bannerData.getBanner() != null) || bannerJsonTask != null) {
			if (bannerData != null) {
				bannerData.initLanguage(languageCode);
			}
			showNextBanner();
			return;
		}

		// データが無い場合は新たにダウンロードする
		bannerJsonTask = new BannerJsonDownloadAsyncTask(new BannerJsonDownloadAsyncTask.BannerDataListener() {
			@Override
			public void onSuccess(BannerSetting data) {
				Logs.d(TAG, "loadBannerData onSuccess");
				// Cleared first so the guard above lets a later load try again.
				bannerJsonTask = null;
				if (data != null) {
					// ダウンロード成功した場合は保存
					saveBannerData(data);

					// setBannerData restarts the timer so the downloaded show time takes effect.
					setBannerData(data);
				}

				showNextBanner();
			}
		});
		bannerJsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void setBannerData(BannerSetting data) {
		bannerData = data;
		bannerData.initLanguage(languageCode);

		// Stop comes before start because startBanner does nothing while a timer exists.
		stopBanner();
		startBanner();
	}

	private void saveBannerData(BannerSetting data) {
		String json = null;
		if (data != null) {
			json = data.getJson();
		}
		Logs.d(TAG, "save banner:" + json);
		// A null json removes the key, so getSavedBannerList then returns null; commit writes
		// synchronously.
		sp.getSharedPreferences().edit().putString(BANNER_DATA, json).commit();
	}

	private BannerSetting getSavedBannerList() {
		String bannerJson = sp.getSharedPreferences().getString(BANNER_DATA, null);
		BannerSetting data = null;
		if (bannerJson != null) {
			data = new BannerSetting(bannerJson);
		}
		return data;
	}

	public void removeBannerData() {
		// Clearing both the saved JSON and the field makes loadBannerData start a fresh download,
		// unless one is already running.
		saveBannerData(null);
		bannerData = null;
		loadBannerData();
		bannerImageCache.clear(); // 取得していた画像のキャッシュも破棄する
	}

	/**
	 * バナーの画像をダウンロード
	 * @param banner
	 */
	public void downloadImage(final BannerSettingList banner) {
		if (bannerDownloadTask == null) {
			bannerDownloadTask = new ImageDownloadAsyncTask(banner.getBannerUrl(), new ImageDownloadAsyncTask.BannerDownloadListener() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					Logs.d(TAG, "downloadImage onSuccess");
					bannerDownloadTask = null;
					if (bitmap == null) {
						//画像の取得に失敗したらスキップ（一度も表示させていない場合も含め、最後の場合はStartをかけない）
						if (!bannerData.isLast() || bannerImageCache.size() > 0) {
							showNextBanner();
						}
						return;
					}
					
					// Keyed by URL, matching the lookup in showNextBanner.
					bannerImageCache.put(banner.getBannerUrl(), bitmap);
					changeListener.onChanged(bitmap, banner);
				}
			});
			bannerDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void stopBanner() {
		if (bannerJsonTask != null) {
			bannerJsonTask.cancel(true);
			bannerJsonTask = null;
		}
		if (bannerDownloadTask != null) {
			bannerDownloadTask.cancel(true);
			bannerDownloadTask = null;
		}
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
		// Drops ticks already posted to the main looper but not yet run.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Releases the data, cache, listener and preferences; cancelling the timer and tasks is done
	 * by stopBanner.
	 */
	public void destroy() {
		bannerData = null;

		if (bannerImageCache != null) {
			bannerImageCache.clear();
			bannerImageCache = null;
		}
		changeListener = null;
		sp = null;
	}

}
