/*
 * Chooses the app's display language from a fixed set of supported codes, Japanese then English,
 * and applies it to an activity's resources. getLanguageCode picks the code, and setAppLanguage
 * and getZentatraLanguageValue both build on it.
 */
package jp.co.obnoto.expoapp.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.obnoto.expoapp.setting.SharedPref;

/**
 * 言語対応処理を行うための設定クラス
 */
public class LanguageManager {

	private static final String TAG = LanguageManager.class.getSimpleName();

	/** 対応言語の一覧 */
	private static final String DEFAULT_LANG = "en";
	/**
	 * A LinkedHashSet keeps insertion order, and languageList copies that order, which fixes the
	 * positions getZentatraLanguageValue reports.
	 */
	private static final Set<String> languageStringSet = new LinkedHashSet<String>() {private static final long serialVersionUID = 1L; {
		add(Locale.JAPANESE.getLanguage());
		add(DEFAULT_LANG);
	}};
	private static final List<Locale> languageList = new ArrayList<Locale>() {private static final long serialVersionUID = 1L; {
		for (String lang : languageStringSet) {
			add(new Locale(lang));
		}
	}};

	public static void setAppLanguage(Activity activity, SharedPref sp) {
		Locale locale = new Locale(getLanguageCode(sp));
		Logs.d(TAG, "app language:" + locale.getLanguage());
		Resources resources = activity.getResources();
		Configuration config = resources.getConfiguration();
		// Changes the configuration held by the resources and then pushes it back, so resource
		// lookups made afterwards through this activity use the chosen locale.
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/** 使用言語の一覧を取得 */
	public static Set<String> getLanguageStringSet() {
		return languageStringSet;
	}

	public static List<Locale> getLanguageList() {
		return languageList;
	}

	/** 現在のアプリの言語を取得 */
	public static String getLanguageCode(SharedPref sp) {
		// 保存済みの言語、端末の言語、デフォルト言語の順で対応しているものを使う
		Locale saved = sp.loadSavedLocale();
		if (saved != null && languageStringSet.contains(saved.getLanguage())) {
			return saved.getLanguage();
		}
		String device = Locale.getDefault().getLanguage();
		if (languageStringSet.contains(device)) {
			return device;
		}
		// For example, with nothing saved and a device set to French, the code falls through to
		// English.
		return DEFAULT_LANG;
	}

	/** アップリーチのセグメント値（言語一覧での位置） */
	public static int getZentatraLanguageValue(SharedPref sp) {
		// getLanguageCode only returns members of the set, so this yields 0 for Japanese and 1 for
		// English.
		return languageList.indexOf(new Locale(getLanguageCode(sp)));
	}

}
