/*
 * Holds one survey's settings, built either empty or from a database Cursor row whose column names
 * are the COLUMN_ constants. Times are millisecond longs and the message is a per-language JSON
 * string; setters store values unchecked.
 */
package jp.co.obnoto.expoapp.data;

import android.database.Cursor;

/**
 * アンケートの設定データ
 */
public class SurveySetting {

    public static final String COLUMN_SURVEY_ID = "surveyId";
    public static final String COLUMN_START_DATE = "startDate";
    public static final String COLUMN_END_DATE = "endDate";
    public static final String COLUMN_MESSAGE = "message";

    /** アンケートID */
    private String surveyId;
    /** 回答開始日時（ミリ秒） */
    private long startDate;
    /** 回答終了日時（ミリ秒） */
    private long endDate;
    /** 回答後のメッセージ（言語別のJSON） */
    private String message;

    public SurveySetting() {
    }

    /**
     * Reads the row the Cursor currently points at, so the caller must move it to a row first.
     * Each COLUMN_ name must be in the result, since getColumnIndex gives -1 for a missing column.
     */
    public SurveySetting(Cursor c) {
        surveyId = c.getString(c.getColumnIndex(COLUMN_SURVEY_ID));
        startDate = c.getLong(c.getColumnIndex(COLUMN_START_DATE));
        endDate = c.getLong(c.getColumnIndex(COLUMN_END_DATE));
        message = c.getString(c.getColumnIndex(COLUMN_MESSAGE));
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
