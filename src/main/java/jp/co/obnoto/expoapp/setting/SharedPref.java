/*
 * Wraps the preference store returned by Utils.getSharedPreferences, with typed getters and
 * setters for app flags, a last-update timestamp, expo dates, the chosen language and a pinch
 * setting. Each setter uses its own editor and calls commit, which writes synchronously, so the
 * value is stored before the setter returns. Each getter supplies its own default when its key was
 * never written.
 */
package jp.co.obnoto.expoapp.setting;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import jp.co.obnoto.expoapp.util.Logs;
import jp.co.obnoto.expoapp.util.Utils;

public class SharedPref {

    private static final String TAG = SharedPref.class.getSimpleName();

    /**
     * Resolved once in the constructor; every accessor reads and writes through it, and
     * getSharedPreferences hands out this same instance.
     */
    private SharedPreferences pref;

    private static final String DEFAULT_CONTENT_COMPLETED = "default_content_completed";
    private static final String LAST_HTML_UPDATE = "last_html_update";
    private static final String HTML_UPDATE_FLG = "html_update_flg";
    private static final String EXPO_START_DATE = "expo_start_date";
    private static final String EXPO_END_DATE = "expo_end_date";
    private static final String EXPO_NOTIFICATION = "notification";
    private static final String FAVORITE_CHECKED = "favorite_checked";
    private static final String APP_LOCALE = "app_locale";
    private static final String ENABLE_PINCH = "enable_pinch";

    public SharedPref(Context context) {
        pref = Utils.getSharedPreferences(context);
    }

    public SharedPreferences getSharedPreferences() {
        return pref;
    }

    /**
     * Only ever writes true; no method here clears it, so once set, isDefaultContentCompleted
     * keeps returning true.
     */
    public void setDefaultContentCompleted() {
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(DEFAULT_CONTENT_COMPLETED, true);
        edit.commit();
    }

    public boolean isDefaultContentCompleted() {
        return pref.getBoolean(DEFAULT_CONTENT_COMPLETED, false);
    }

    public void setLastHtmlUpdate(long time) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(LAST_HTML_UPDATE, time);
        edit.commit();
    }

    public long getLastHtmlUpdate() {
        // Returns 0 when no update time has been stored.
        return pref.getLong(LAST_HTML_UPDATE, 0);
    }

    public void setHtmlUpdateFlg(boolean updateFlg) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(HTML_UPDATE_FLG, updateFlg);
        edit.commit();
    }

    public boolean getHtmlUpdateFlg() {
        // Defaults to true until setHtmlUpdateFlg stores a value.
        return pref.getBoolean(HTML_UPDATE_FLG, true);
    }

    /**
     * Both dates go through one editor and one commit, so they are stored together; this class has
     * no getter for them.
     */
    public void setExpoDate(String expoStartDate, String expoEndDate) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(EXPO_START_DATE, expoStartDate);
        edit.putString(EXPO_END_DATE, expoEndDate);
        edit.commit();
    }

    public void setNotificationFlg(boolean flg) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(EXPO_NOTIFICATION, flg);
        edit.commit();
    }

    public boolean getNotificationFlg() {
        return pref.getBoolean(EXPO_NOTIFICATION, false);
    }

    public void setFavoriteVisitedMode(boolean isVisitedMode) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(FAVORITE_CHECKED, isVisitedMode);
        edit.commit();
    }

    public boolean isFavoriteVisitedMode() {
        // Defaults to true, unlike the notification flag, which defaults to false.
        return pref.getBoolean(FAVORITE_CHECKED, true);
    }

    public void saveLocale(Locale locale){
        Logs.d(TAG, "save language:" + locale.getLanguage());
        SharedPreferences.Editor edit = pref.edit();
        // Only the language code is kept; country and variant are dropped, so a locale of en_US is
        // saved as en.
        edit.putString(APP_LOCALE,locale.getLanguage());
        edit.commit();
    }

    public Locale loadSavedLocale(){
        Locale locale = null;
        final String lang = pref.getString(
                APP_LOCALE,
                null
        );
        // A null result means no language was saved, and the caller gets null rather than a
        // fallback locale; a saved ja comes back as new Locale("ja") with no country.
        if( lang != null ){
            locale = new Locale(lang);
            Logs.d(TAG, "load language:" + locale.getLanguage());
        }
        return locale;
    }

    public boolean isEnablePinch() {
        return pref.getBoolean(ENABLE_PINCH, false);
    }

    public void setEnablePinch(boolean pinch) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(ENABLE_PINCH, pinch);
        edit.commit();
    }
}
