/*
 * Holds one row of a favorites list, either a section header or a content entry, as set by mode.
 * Which public fields carry meaning depends on that mode, as their comments note.
 */
package jp.co.obnoto.expoapp.data;

public class FavoriteData {
    public enum DispMode {
        PARTNER_HEADER,
        SEMINAR_HEADER,
        PR_SEMINAR_HEADER,
        FORUM_HEADER,
        PARTNER_CONTENT,
        SEMINAR_CONTENT,
        PR_SEMINAR_CONTENT,
        FORUM_CONTENT
    }

    public DispMode mode; // 表示モード
    public String id; // ヘッダーの場合セミナーID／出展者／フォーラムIDは先頭一文字のみ
    public String date; // ヘッダーの場合時間帯
    public String title; // ヘッダーの場合タグ名
    public String url; // コンテンツの場合のみ
    public boolean isVisited; // コンテンツの場合のみ / 閲覧履歴

    /**
     * Builds a bare row with only the mode set, so the other fields stay null or false.
     */
    public FavoriteData(DispMode mode) {
        this.mode = mode;
    }

    public FavoriteData(DispMode mode, String id, String date, String title, String url, boolean isVisited) {
        this.mode = mode;
        this.id = id;
        this.date = date;
        this.title = title;
        this.url = url;
        this.isVisited = isVisited;
    }
}
