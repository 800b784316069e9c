/*
 * Holds HTML-related settings: the exhibition dates, survey settings, a pinch flag and a list of
 * HtmlSettingList rows. The no-argument constructor leaves htmlList null, and values are filled in
 * through the setters. The cursor constructor fills only htmlList, with one entry per row it
 * reads.
 */
package jp.co.obnoto.expoapp.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * HTML関連の設定データ
 */
public class HtmlSetting {
    /** 展示会期間始まり開始日 */
    private String expoStartDate;
    /** 展示会期間始まり終了日 */
    private String expoEndDate;
    /** アンケート関連の設定 */
    private SurveySetting survey;
    /**
     * Stays false until setEnablePinch is called.
     */
    private boolean enablePinch;

    private List<HtmlSettingList> htmlList;


    public HtmlSetting(){
    }

    public HtmlSetting(Cursor c){
        htmlList = new ArrayList<>();

        // moveToNext advances from the cursor's current position, so rows already passed are not
        // read. An empty cursor gives an empty list, and the cursor is left open.
        while(c.moveToNext()){
            htmlList.add(new HtmlSettingList(c));
        }
    }

    public List<HtmlSettingList> getHtmlList() {
        return htmlList;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list are seen through
     * getHtmlList.
     */
    public void setHtmlList(List<HtmlSettingList> htmlList) {
        this.htmlList = htmlList;
    }

    /**
     * 展示会期間始まり開始日の取得
     *
     * @return 展示会期間始まり開始日
     */
    public String getExpoStartDate() {
        return expoStartDate;
    }

    /**
     * 展示会期間始まり開始日の設定
     *
     * @param expoStartDate 展示会期間始まり開始日
     */
    public void setExpoStartDate(String expoStartDate) {
        this.expoStartDate = expoStartDate;
    }

    /**
     * 展示会期間始まり終了日の取得
     *
     * @return 展示会期間始まり終了日
     */
    public String getExpoEndDate() {
        return expoEndDate;
    }

    /**
     * 展示会期間始まり終了日の設定
     *
     * @param expoEndDate 展示会期間始まり終了日
     */
    public void setExpoEndDate(String expoEndDate) {
        this.expoEndDate = expoEndDate;
    }

    /**
     * アンケート設定の取得
     *
     * @return アンケートの設定
     */
    public SurveySetting getSurvey() {
        return survey;
    }

    /**
     * アンケート設定の設定
     *
     * @param survey アンケートの設定
     */
    public void setSurvey(SurveySetting survey) {
        this.survey = survey;
    }

    public void setEnablePinch(boolean enablePinch) {
        this.enablePinch = enablePinch;
    }

    public boolean isEnablePinch() {
        return enablePinch;
    }
}
