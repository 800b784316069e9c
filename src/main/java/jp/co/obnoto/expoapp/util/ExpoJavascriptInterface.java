/*
 * Bridges a WebView page to the app's stored favourites and survey results. The page calls common
 * with a JSON string whose "function_id" picks a handler, and setter handlers receive the nested
 * "data" object. Getter handlers return JSON array text built by hand from SettingDatabase rows.
 * Setter handlers return the database's result string unchanged and show a dialog through
 * ShowDialogInterface when it is "1". Saving a survey needs the SurveySetting passed to
 * setSurveyData beforehand.
 */
package jp.co.obnoto.expoapp.util;

import android.webkit.JavascriptInterface;

import java.util.List;

import jp.co.obnoto.expoapp.data.FavoriteForumData;
import jp.co.obnoto.expoapp.data.FavoritePartnerData;
import jp.co.obnoto.expoapp.data.FavoritePrSeminarData;
import jp.co.obnoto.expoapp.data.FavoriteSeminarData;
import jp.co.obnoto.expoapp.data.SurveyResultData;
import jp.co.obnoto.expoapp.data.SurveySetting;
import jp.co.obnoto.expoapp.db.SettingDatabase;
import jp.co.obnoto.expoapp.setting.SharedPref;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * JavaScriptからアプリ内のデータにアクセスするための共通インターフェース
 * JSからcommonメソッドを呼んで引数にjsonを渡す。
 */
public class ExpoJavascriptInterface {
	private static final String TAG = ExpoJavascriptInterface.class.getSimpleName();

	/** 各種インターフェースのFunctionID定義 */
	// お気に入り
	private static final String GET_FAVORITE_SEMINAR_LIST = "getFavoriteSeminarList";
	private static final String SET_FAVORITE_SEMINAR = "setFavoriteSeminar";
	private static final String GET_FAVORITE_PR_SEMINAR_LIST = "getFavoritePrSeminarList";
	private static final String SET_FAVORITE_PR_SEMINAR = "setFavoritePrSeminar";
	private static final String GET_FAVORITE_PARTNER_LIST = "getFavoritePartnerList";
	private static final String SET_FAVORITE_PARTNER = "setFavoritePartner";
	private static final String GET_FAVORITE_FORUM_LIST = "getFavoriteForumList";
	private static final String SET_FAVORITE_FORUM = "setFavoriteForum";
	// アンケート
	private static final String GET_SURVEYED_LIST = "getSurveyedList";
	private static final String SET_SURVEY = "setSurvey";

	private SettingDatabase db;
	private SharedPref sp;
	/**
	 * Set only by setSurveyData and null until then; setSurvey reads its message.
	 */
	private SurveySetting survey;
	/**
	 * May be null, which turns off the dialogs without changing what is stored or returned.
	 */
	private ShowDialogInterface showDialogInterface;

	public ExpoJavascriptInterface(SettingDatabase db, SharedPref sp, ShowDialogInterface showDialogInterface) {
		this.db = db;
		this.sp = sp;
		this.showDialogInterface = showDialogInterface;
	}

	/**
	 * The annotation exposes this method to page JavaScript through the WebView bridge.
	 */
	@JavascriptInterface
	public String common(String jsonParam, Object iosCallback) {
		Logs.d(TAG, "interface request:" + jsonParam);
		// Stays null for an unknown function_id or a JSONException, so the page gets null in both
		// cases.
		String result = null;
		try {
			JSONObject json = new JSONObject(jsonParam);
			// getString throws JSONException when the key is missing; the catch below turns that
			// into a null result.
			String functionId = json.getString("function_id");
			{
				if (functionId.equals(GET_FAVORITE_SEMINAR_LIST)) {
					result = getFavoriteSeminarList();
				} else if (functionId.equals(SET_FAVORITE_SEMINAR)) {
					// getData throws before the assignment when "data" is absent, so the setter
					// never runs and null is returned.
					result = setFavoriteSeminar(getData(json));

				} else if (functionId.equals(GET_FAVORITE_PR_SEMINAR_LIST)) {
					result = getFavoritePrSeminarList();
				} else if (functionId.equals(SET_FAVORITE_PR_SEMINAR)) {
					result = setFavoritePrSeminar(getData(json));
					
				} else if (functionId.equals(GET_FAVORITE_PARTNER_LIST)) {
					result = getFavoritePartnerList();
				} else if (functionId.equals(SET_FAVORITE_PARTNER)) {
					result = setFavoritePartner(getData(json));

				} else if (functionId.equals(SET_FAVORITE_FORUM)) {
					result = setFavoriteForum(getData(json));
				} else if (functionId.equals(GET_FAVORITE_FORUM_LIST)) {
					result = getFavoriteForumList();
					
				} else if (functionId.equals(GET_SURVEYED_LIST)) {
					result = getSurveyedList();
				} else if (functionId.equals(SET_SURVEY)) {
					result = setSurvey(getData(json));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logs.d(TAG, "interface result:" + result);
		return result;
	}

	/**
	 * Throws JSONException when "data" is missing or is not an object.
	 */
	public JSONObject getData(JSONObject json) throws JSONException {
		return json.getJSONObject("data");
	}

	/** 一般セミナーお気に入り取得 */
	private String getFavoriteSeminarList() {
		Logs.d(TAG, "getFavoriteSeminarList");
		// Each row's seminar ID becomes one quoted element of the returned array.
		List<FavoriteSeminarData> favoriteList = db.getFavoriteSeminar(null, false);
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Example: IDs 7 and 9 build ["7","9", and deleting the last character removes the
		// trailing comma before "]" is appended, giving ["7","9"]; an empty list skips this block
		// and yields [].
		if (favoriteList.size() > 0) {
			for (FavoriteSeminarData data : favoriteList) {
				sb.append("\"");
				sb.append(data.getSeminarId());
				sb.append("\"");
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		String result = sb.toString();
		Logs.d(TAG, "getSeminarList/result:" + result);
		return result;
	}

	/** 一般セミナーお気に入り設定 */
	private String setFavoriteSeminar(JSONObject jsonObject) {
		Logs.d(TAG, "setFavoritePrSeminarList");
		// The entry is built straight from the page's data object.
		FavoriteSeminarData seminarData = new FavoriteSeminarData(jsonObject);
		// The database's result string is handed back to the page as is.
		String result = db.setFavoriteSeminar(null, seminarData);
		if (result.equals("1")) {
			// お気に入りに追加した場合のみダイアログ表示
			if (showDialogInterface != null) showDialogInterface.onFavoriteSeminarDialog(seminarData.getSeminarId());
		}
		Logs.d(TAG, "favoriteSeminar/result:" + result);
		return result;
	}

	/** PRセミナーお気に入り取得 */
	private String getFavoritePrSeminarList() {
		Logs.d(TAG, "getFavoritePrSeminarList");
		// Same array format as the seminar list, built from getId.
		List<FavoritePrSeminarData> favoriteList = db.getFavoritePRSeminar(null, false);
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if (favoriteList.size() > 0) {
			for (FavoritePrSeminarData data : favoriteList) {
				sb.append("\"");
				sb.append(data.getId());
				sb.append("\"");
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		String result = sb.toString();
		Logs.d(TAG, "getPrSeminarList/result:" + result);
		return result;
	}

	/** PRセミナーお気に入り設定 */
	private String setFavoritePrSeminar(JSONObject jsonObject) {
		Logs.d(TAG, "favoritePrSeminar");

		// The "1" check below decides whether the PR seminar dialog is shown.
		FavoritePrSeminarData dbData = new FavoritePrSeminarData(jsonObject);
		String result = db.setFavoritePRSeminar(null, dbData);
		if (result.equals("1")) {
			// お気に入りに追加した場合のみダイアログ表示
			if (showDialogInterface != null) showDialogInterface.onFavoritePrSeminarDialog(dbData.getId());
		}
		Logs.d(TAG, "favoritePrSeminar/result:" + result);
		return result;
	}

	/** スポンサーお気に入り取得 */
	private String getFavoritePartnerList() {
		Logs.d(TAG, "getFavoritePartnerList");
		// Same array format, one quoted partner ID per row.
		List<FavoritePartnerData> favoriteList = db.getFavoritePartner(null, false);
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if (favoriteList.size() > 0) {
			for (FavoritePartnerData data : favoriteList) {
				sb.append("\"");
				sb.append(data.getPartnerId());
				sb.append("\"");
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		String result = sb.toString();
		Logs.d(TAG, "getFavoritePartnerList/result:" + result);
		return result;
	}

	/** スポンサーお気に入り設定 */
	private String setFavoritePartner(JSONObject jsonObject) {
		Logs.d(TAG, "favoritePartner");

		// Result handling matches setFavoriteSeminar, with the partner dialog.
		FavoritePartnerData partnerData = new FavoritePartnerData(jsonObject);
		String result = db.setFavoritePartner(null, partnerData);
		if (result.equals("1")) {
			// お気に入りに追加した場合のみダイアログ表示
			if (showDialogInterface != null) showDialogInterface.onFavoritePartnerDialog(partnerData.getPartnerId());
		}
		Logs.d(TAG, "favoritePartner/result:" + result);
		return result;
	}

	/** 出展品お気に入り取得 */
	private String getFavoriteForumList() {
		Logs.d(TAG, "getFavoriteForumList");
		// Same array format, one quoted forum ID per row.
		List<FavoriteForumData> favoriteList = db.getFavoriteForum(null, false);
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if (favoriteList.size() > 0) {
			for (FavoriteForumData data : favoriteList) {
				sb.append("\"");
				sb.append(data.getForumId());
				sb.append("\"");
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		String result = sb.toString();
		Logs.d(TAG, "getFavoriteForumList/result:" + result);
		return result;
	}

	/** 出展品お気に入り設定 */
	private String setFavoriteForum(JSONObject jsonObject) {
		Logs.d(TAG, "favoriteForum");

		// Result handling matches setFavoriteSeminar, with the forum dialog.
		FavoriteForumData forumData = new FavoriteForumData(jsonObject);
		String result = db.setFavoriteForum(null, forumData);
		if (result.equals("1")) {
			// お気に入りに追加した場合のみダイアログ表示
			if (showDialogInterface != null) showDialogInterface.onFavoriteForumDialog(forumData.getForumId());
		}
		Logs.d(TAG, "favoriteForum/result:" + result);
		return result;
	}

	/** アンケート終了 */
	private String setSurvey(JSONObject jsonObject) {
		Logs.d(TAG, "surveyFinished");
		// The survey setting's message is stored with each result, so setSurveyData must have been
		// called before any setSurvey request.
		String result = db.setSurveyResult(null, new SurveyResultData(jsonObject, survey.getMessage()));
		Logs.d(TAG, "surveyFinished/result:" + result);
		return result;
	}

	/** アンケート取得 */
	private String getSurveyedList() {
		Logs.d(TAG, "getSurveyedList");
		// Unlike the favourite lists, each element here is a row's whole JSON object rather than a
		// quoted ID.
		List<SurveyResultData> surveyList = db.getSurveyResult(null);
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if (surveyList.size() > 0) {
			for (SurveyResultData data : surveyList) {
				// 言語別になっているmessage文から選択言語のものを設定する
				try {
					// The stored message is JSON keyed by language code; for example
					// {"A":"Hi","B":"Salut"} with current code "B" writes "message":"Salut" into
					// the row's JSON before it is serialized.
					JSONObject jsonObj = new JSONObject(data.getMessage());
					// The language is read from preferences for each row, so it always reflects
					// the current setting.
					String message = jsonObj.getString(LanguageManager.getLanguageCode(sp));
					data.getJsonObject().put("message", message);
				} catch (JSONException e) {
					// If the message is not JSON or lacks the current language, the row is
					// serialized with its JSON unchanged.
					Logs.trace(TAG, e);
				}

				// A comma follows every element; the deleteCharAt after the loop removes the last
				// one.
				sb.append(data.getJsonString());
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		String result = sb.toString();
		Logs.d(TAG, "getSurveyedList/result:" + result);
		return result;
	}

	/**
	 * Implemented by the hosting screen; each method receives the ID of the item just added to
	 * favourites.
	 */
	public static interface ShowDialogInterface {
		void onFavoriteSeminarDialog(String seminarId);
		void onFavoritePrSeminarDialog(String id);
		void onFavoritePartnerDialog(String partnerId);
		void onFavoriteForumDialog(String forumId);
	}

	/**
	 * Must run before the page sends setSurvey, since that handler reads this object.
	 */
	public void setSurveyData(SurveySetting survey) {
		this.survey = survey;
	}

}
