/*
 * Holds one HTML content setting: a menu title number, a save directory name, a zip name and an
 * update string. It is either filled field by field through setters after the empty constructor,
 * or read in one step from a Cursor row using the COLUMN_ constants as column names.
 */
package jp.co.obnoto.expoapp.data;

import android.database.Cursor;

public class HtmlSettingList {

    public static final String COLUMN_MENU_TITLE = "menu_title";
    public static final String COLUMN_DIRECTORY = "html_directory";
    public static final String COLUMN_ZIPNAME = "zip_name";
    public static final String COLUMN_UPDATE = "html_update";


    /**
     * Read with getInt, so the menu_title column is taken as an integer rather than text.
     */
    private int menuTitle;
    /** ファイル保存ディレクトリ名(実際に作成されるディレクトリもこの名前） */
    private String directory;
    /** zipのダウンロードURL */
    private String zipName;
    /** HTMLの最終更新日 */
    private String upDate;


    public HtmlSettingList(){
    }

    /**
     * Expects the cursor to be positioned on a row that has all four columns. The values are
     * copied as they come, without any checks or conversion beyond getInt and getString.
     */
    public HtmlSettingList(Cursor c){
        menuTitle = c.getInt(c.getColumnIndex(COLUMN_MENU_TITLE));
        directory = c.getString(c.getColumnIndex(COLUMN_DIRECTORY));
        zipName = c.getString(c.getColumnIndex(COLUMN_ZIPNAME));
        upDate = c.getString(c.getColumnIndex(COLUMN_UPDATE));

    }
    /**
     * ファイル保存ディレクトリ名の取得
     *
     * @return ファイル保存ディレクトリ名
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * ファイル保存ディレクトリ名の設定
     *
     * @param directory
     *            ファイル保存ディレクトリ名
     */
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * zipのダウンロードURLの取得
     *
     * @return zipのダウンロードURL
     */
    public String getZipName() {
        return zipName;
    }

    /**
     * zipのダウンロードURLの設定
     *
     * @param zipName
     *            zipのダウンロードURL
     */
    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    /**
     * HTMLの最終更新日の取得
     *
     * @return HTMLの最終更新日
     */
    public String getUpDate() {
        return upDate;
    }

    /**
     * HTMLの最終更新日の設定
     *
     * @param upDate
     *            HTMLの最終更新日
     */
    public void setUpDate(String upDate) {
        this.upDate = upDate;
    }

    public void setMenuTitle(int menuTitle) {
        this.menuTitle = menuTitle;
    }

    public int getMenuTitle() {
        return menuTitle;
    }
}
