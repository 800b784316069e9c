package jp.co.obnoto.expoapp.util;

import android.app.Activity;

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
		return Locale.JAPANESE.toString();
	}

	public static int getZentatraLanguageValue(SharedPref sp) {
		return 0;
	}

}
