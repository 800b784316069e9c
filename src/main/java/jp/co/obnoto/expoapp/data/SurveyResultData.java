/*
 * Pairs a survey id and message with the survey's JSON object. It is built either from a
 * JSONObject plus a message, or from a Cursor row that stores the JSON as text.
 */
package jp.co.obnoto.expoapp.data;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyResultData {
    public static final String COLUMN_SURVEY_ID = "surveyId";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_JSON = "json";

    private String surveyId;
    private String message;
    private JSONObject json;

    public SurveyResultData(JSONObject jsonObj, String message) {
        try {
            // The object is stored by reference, not copied. json and message are set before the
            // id lookup, so they survive a missing surveyId, which only leaves surveyId null.
            this.json = jsonObj;
            this.message = message;
            surveyId = jsonObj.getString(COLUMN_SURVEY_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SurveyResultData(Cursor c) throws JSONException {
        surveyId = c.getString(c.getColumnIndex(COLUMN_SURVEY_ID));
        String jsonString = c.getString(c.getColumnIndex(COLUMN_JSON));
        // A null json column leaves json null, and getJsonString then throws NullPointerException.
        // Malformed text throws JSONException to the caller.
        if (jsonString != null) {
            json = new JSONObject(jsonString);
        }
        message = c.getString(c.getColumnIndex(COLUMN_MESSAGE));
    }

    public String getSurveyId() {
        return surveyId;
    }

    public JSONObject getJsonObject() {
        return json;
    }

    public String getJsonString() {
        return json.toString();
    }

    public String getMessage() {
        return message;
    }
}
