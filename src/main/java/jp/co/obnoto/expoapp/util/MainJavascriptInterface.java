/*
 * Serves requests from a WebView's JavaScript through one entry point that reads a JSON request,
 * dispatches on its function_id and answers "1" or "0" as text. Each handler also stores its
 * answer in a field, so Java code can later read the last value through isNewSurveyAvailable or
 * isShowNewMark. Both read false until the matching request arrives.
 */
package jp.co.obnoto.expoapp.util;

import android.webkit.JavascriptInterface;

import java.util.Date;

import jp.co.obnoto.expoapp.data.SurveySetting;
import jp.co.obnoto.expoapp.db.SettingDatabase;
import jp.co.obnoto.expoapp.setting.SharedPref;

import org.json.JSONException;
import org.json.JSONObject;

public class MainJavascriptInterface {
	private static final String TAG = MainJavascriptInterface.class.getSimpleName();

	/** メイン画面のFunctionID定義 */
	private static final String SURVEY_OPEN = "isSurveyOpen";
	public static final String NEW_MARK = "getNewMark";

	SettingDatabase db;
	SharedPref sp;

	public MainJavascriptInterface(SettingDatabase db, SharedPref sp) {
		this.db = db;
		this.sp = sp;
	}

	/**
	 * For example, {"function_id":"isSurveyOpen"} gives "1" or "0". An unknown function id or
	 * unparsable JSON, including a missing function_id, gives an empty string.
	 */
	@JavascriptInterface
	public String common(String jsonParam, Object iosCallback) {
		Logs.d(TAG, "interface request:" + jsonParam);
		String result = "";
		try {
			JSONObject json = new JSONObject(jsonParam);
			String functionId = json.getString("function_id");
			{
				if (functionId.equals(SURVEY_OPEN)) {
					result = surveyOpen();
				} else if (functionId.equals(NEW_MARK)) {
					result = getNewMark();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logs.d(TAG, "interface result:" + result);
		return result;
	}

	/** アンケートが開いているか確認 */
	boolean isNewSurveyAvailable;
	private String surveyOpen() {
		SurveySetting data = db.getSurvey(null);
		String result;
		if (data == null) {
			isNewSurveyAvailable = false;
			result = "0";
		} else {
			Date now = new Date();
			// Both bounds are inclusive and compared in milliseconds since the epoch. With no
			// stored survey the answer is "0".
			if (now.getTime() >= data.getStartDate() && now.getTime() <= data.getEndDate()) {
				isNewSurveyAvailable = true;
				result = "1";
			} else {
				isNewSurveyAvailable = false;
				result = "0";
			}
		}
		return result;
	}

	public boolean isNewSurveyAvailable() {
		return isNewSurveyAvailable;
	}

	/** NEWマークの表示有無を取得 */
	boolean isShowNewMark;
	private String getNewMark() {
		isShowNewMark = sp.getNotificationFlg();
		String result = isShowNewMark ? "1" : "0";
		return result;
	}

	public boolean isShowNewMark() {
		return isShowNewMark;
	}
}
