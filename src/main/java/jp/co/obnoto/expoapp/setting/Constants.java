/*
 * Shared constants for the app: URL prefixes and separators, lowercase content names, pairs of map
 * coordinates, special link schemes, a network timeout, the shared-preferences file name and
 * markers that are looked for in link URLs.
 */
package jp.co.obnoto.expoapp.setting;

import java.util.Locale;

public class Constants {

	/**
	 * File URI scheme prefix with three slashes, meant to sit directly in front of an absolute
	 * path.
	 */
	public final static String PREFIX = "file:///";
	public final static String SLASH = "/";

	/**
	 * Expo originally using Html directory name. ＜ココ重要＞
	 *
	 */
	public enum Contents {
		PARTNER, SEMINAR, NEWS, ACCESS, MAP, EXPO, FAVORITE, SURVEY, DEFAULT, TOP, FORUM;

		@Override
		public String toString() {
			// Always lowercases with the English locale, so that FAVORITE always becomes
			// "favorite" whatever the device's default locale is.
			return super.toString().toLowerCase(Locale.ENGLISH);
		}
	}


	/**
	 * Bigsite location.
	 */
	public final static double BIGSITE_CENTER_LATITUDE =  35.63288;
	/**
	 * Coordinates are decimal degrees, and each latitude is paired with the longitude on the next
	 * line.
	 */
	public final static double BIGSITE_CENTER_LONGITUDE = 139.7945;

	public final static double BIGSITE_EAST_LATITUDE =  35.631728;
	public final static double BIGSITE_EAST_LONGITUDE = 139.797683;

	public final static double BIGSITE_WEST_LATITUDE =  35.62901;
	public final static double BIGSITE_WEST_LONGITUDE = 139.794931;

	public final static double BIGSITE_SEARCH_LATITUDE  = 35.629768;
	public final static double BIGSITE_SEARCH_LONGITUDE = 139.79408;


	public final static String ERROR_DIR      = "android_asset";

	/**
	 * Dummy links.
	 */
	public final static String MAP_LINK = "reedapp://";
	public final static String URL_OPEN_NATIVE = "open://";

	/*
	 * Network timeout.
	 */
	public final static int TIME_OUT = 60000;

	/**
	 * Constants for shared-preferences.
	 */
	public static final String SP_NAME = "reed_sp";

	/**
	 * Constants for internal links. Using way to connect each links. ＜ココ重要＞
	 *
	 */
	public final static String EXTERNAL_LINKS_MARK = "openSite=ext";
	/**
	 * Marker for internal links; its value ends in "=", so the text that follows it in the URL is
	 * its value.
	 */
	public final static String INTERNAL_LINKS_MARK = "innerView=";
	public final static String PARTNER_URL_KEY = "appsearch";

	/**
	 * Starts with a slash, so appending it to a directory name gives "dir/index.html" without
	 * adding SLASH.
	 */
	public final static String INDEX_HTML = "/index.html";

}
