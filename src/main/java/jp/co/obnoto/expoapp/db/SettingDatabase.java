/*
 * Stores app-local state in one SQLite file through a single shared helper: dates of downloaded
 * HTML bundles, the current survey and its answers, and four favorites tables that each carry a
 * visited flag. onCreate builds all seven tables in one pass and reuses one StringBuilder, which
 * each create method clears after executing its statement. Every data method takes an optional
 * open database. When that argument is null, the method opens a connection itself and closes it on
 * normal return, so a caller can run several calls on one connection by passing it in. The
 * favorite setters toggle: an id already stored is deleted and a missing one is inserted, and the
 * returned string reports the new state. The data methods are synchronized on the one shared
 * instance.
 */
package jp.co.obnoto.expoapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.obnoto.expoapp.data.FavoriteData;
import jp.co.obnoto.expoapp.data.FavoriteForumData;
import jp.co.obnoto.expoapp.data.FavoritePartnerData;
import jp.co.obnoto.expoapp.data.FavoritePrSeminarData;
import jp.co.obnoto.expoapp.data.FavoriteSeminarData;
import jp.co.obnoto.expoapp.data.HtmlSetting;
import jp.co.obnoto.expoapp.data.HtmlSettingList;
import jp.co.obnoto.expoapp.data.SurveyResultData;
import jp.co.obnoto.expoapp.data.SurveySetting;
import jp.co.obnoto.expoapp.util.Logs;
import jp.co.obnoto.expoapp.util.Utils;

import org.json.JSONException;

/**
 * お気に入り・アンケート回答情報等のアプリ内基本情報の保存DB
 *
 */
public class SettingDatabase extends SQLiteOpenHelper {
	/** TAG */
	private static final String TAG = SettingDatabase.class.getSimpleName();
	/** データベースファイル名 */
	private static final String DATABASE_FILE = "expo.db";
	/** データベースバージョン */
	private static final int DATABASE_VERSION = 1;
	/** TABLE HTML */
	private static final String TABLE_HTML = "html";
	/** TABLE SURVEY */
	private static final String TABLE_SURVEY = "survey";
	/** TABLE SURVEY_RESULT */
	private static final String TABLE_SURVEY_RESULT = "survey_result";
	/** TABLE FAVORITE SEMINAR */
	private static final String TABLE_FAVORITE_SEMINAR = "favorite_seminar";
	/** TABLE FAVORITE PARTNER */
	private static final String TABLE_FAVORITE_PARTNER = "favorite_partner";
	/** TABLE FAVORITE PR SEMINAR */
	private static final String TABLE_FAVORITE_PR_SEMINAR = "favorite_pr_seminar";
	/** TABLE FAVORITE FORUM */
	private static final String TABLE_FAVORITE_FORUM = "favorite_forum";
	/** コンテキスト保持用 */
	private Context context;
	/** DatabaseHelper */
	private static SettingDatabase instance;

	/**
	 * インスタンス取得
	 *
	 * @param context コンテキスト
	 * @return DatabaseHelper
	 */
	public static SettingDatabase getInstance(final Context context) {
		// Lazily creates the shared helper. The context passed on the first call is kept until
		// close(), and contexts passed on later calls are ignored.
		if (instance == null) {
			instance = new SettingDatabase(context);
		}

		return instance;
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	private SettingDatabase(final Context context) {
		// The null cursor factory selects the default cursors. The framework compares
		// DATABASE_VERSION with the version stored in the file to decide between onCreate and
		// onUpgrade.
		super(context, DATABASE_FILE, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void close () {
		// Closes the helper's open connection, then drops the stored context and the singleton, so
		// the next getInstance builds a fresh helper.
		super.close();
		context = null;
		// A caller that still holds the old reference keeps an object whose context is null, and
		// delete() on it cannot reach the file.
		instance = null;
	}

	/**
	 * データベース削除
	 */
	public void delete() {
		// Removes the whole database file by name through the stored context. Because close()
		// nulls that context, delete must be called before close, not after.
		context.deleteDatabase(DATABASE_FILE);
	}

	@Override
	public synchronized void onCreate(final SQLiteDatabase db) {
		Logs.d(TAG, "onCreate");
		// One builder is shared by every create step. Each step leaves it empty, so the next
		// statement starts from zero length.
		final StringBuilder sql = new StringBuilder();
		createTableVersion1(db, sql);
	}

	/**
	 * テーブル・インデックスの作成
	 *
	 * @param db Database
	 * @param sql StringBuilder
	 */
	void createTableVersion1(final SQLiteDatabase db, final StringBuilder sql) {
		// No table references another, so the order here only sets the order of the create log
		// lines.
		createHtmlTable(db, sql);
		createSurveyTable(db, sql);
		createSurveyResultTable(db, sql);
		createFavoriteSeminarTable(db, sql);
		createFavoritePartnerTable(db, sql);
		createFavoritePrSeminarTable(db, sql);
		createFavoriteForumTable(db, sql);
	}

	@Override
	public synchronized void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Only logs. With the version still at 1, the framework calls this only after
		// DATABASE_VERSION is raised, and the existing tables are left as they are.
		Logs.d(TAG, "onUpgrade");
	}

	/**
	 * StringBuilderクリア
	 *
	 * @param sql StringBuilder
	 */
	void clearStringBuilder(final StringBuilder sql) {
		// Empties the builder in place. Without this, the next create statement would be appended
		// to the previous SQL, and execSQL would receive both statements joined together.
		sql.delete(0, sql.length());
	}

	/**
	 * html更新日保存テーブル
	 * @param db db
	 * @param sql sql
	 */
	void createHtmlTable(final SQLiteDatabase db, final StringBuilder sql) {
		// Holds one row per HTML directory, keyed by html_directory. saveSettingData writes
		// html_update as epoch milliseconds in text form.
		sql.append("create table ");
		sql.append(TABLE_HTML);
		sql.append("(");
		sql.append("menu_title");
		sql.append(" integer not null,");
		sql.append("html_directory");
		sql.append(" text primary key not null,");
		sql.append("zip_name");
		sql.append(" text not null,");
		sql.append("html_update");
		sql.append(" text not null");
		sql.append(")");
		final String create = sql.toString();
		Logs.d(TAG, "create:" + TABLE_HTML + " / sql:" + create);
		db.execSQL(create);
		clearStringBuilder(sql);
	}

	/**
	 * アンケートテーブル
	 * @param db db
	 * @param sql sql
	 */
	void createSurveyTable(final SQLiteDatabase db, final StringBuilder sql) {
		// startDate and endDate are integer columns that getSurvey compares with the current time
		// in milliseconds.
		sql.append("create table ");
		sql.append(TABLE_SURVEY);
		sql.append("(");
		sql.append("surveyId");
		sql.append(" text primary key not null,");
		sql.append("startDate");
		sql.append(" integer,");
		sql.append("endDate");
		sql.append(" integer,");
		sql.append("message");
		sql.append(" text");
		sql.append(")");
		final String create = sql.toString();
		Logs.d(TAG, "create:" + TABLE_SURVEY + " / sql:" + create);
		db.execSQL(create);
		clearStringBuilder(sql);
	}

	/**
	 * アンケート結果テーブル
	 * @param db db
	 * @param sql sql
	 */
	void createSurveyResultTable(final SQLiteDatabase db, final StringBuilder sql) {
		// Holds at most one answer row per surveyId, because surveyId is the primary key.
		// getSurvey checks this table to hide surveys that are already answered.
		sql.append("create table ");
		sql.append(TABLE_SURVEY_RESULT);
		sql.append("(");
		sql.append("surveyId");
		sql.append(" text primary key not null,");
		sql.append("json");
		sql.append(" text,");
		sql.append("message");
		sql.append(" text");
		sql.append(")");
		final String create = sql.toString();
		Logs.d(TAG, "create:" + TABLE_SURVEY_RESULT + " / sql:" + create);
		db.execSQL(create);
		clearStringBuilder(sql);
	}

	/**
	 * セミナーお気に入りテーブル
	 * @param db db
	 * @param sql sql
	 */
	void createFavoriteSeminarTable(final SQLiteDatabase db, final StringBuilder sql) {
		// sortId is the ordering column for getFavoriteSeminar. visited defaults to 0 when a row
		// is inserted without it.
		sql.append("create table ");
		sql.append(TABLE_FAVORITE_SEMINAR);
		sql.append("(");
		sql.append("seminarId");
		sql.append(" text primary key not null,");
		sql.append("sortId");
		sql.append(" text,");
		sql.append("language");
		sql.append(" text,");
		sql.append("visited");
		sql.append(" integer default 0");
		sql.append(")");
		final String create = sql.toString();
		Logs.d(TAG, "create:" + TABLE_FAVORITE_SEMINAR + " / sql:" + create);
		db.execSQL(create);
		clearStringBuilder(sql);

		// Builds an index named favorite_seminar_index on seminarId, the key column used by the
		// toggle and the visited update.
		sql.append("create index ");
		sql.append(TABLE_FAVORITE_SEMINAR);
		sql.append("_index on ");
		sql.append(TABLE_FAVORITE_SEMINAR);
		sql.append("(");
		sql.append("seminarId");
		sql.append(")");
		final String index = sql.toString();
		Logs.d(TAG, "index:" + TABLE_FAVORITE_SEMINAR + " / sql:" + index);
		db.execSQL(index);
		clearStringBuilder(sql);
	}

	/**
	 * ひとりの社員お気に入りテーブル
	 * @param db db
	 * @param sql sql
	 */
	void createFavoritePartnerTable(final SQLiteDatabase db, final StringBuilder sql) {
		// Has the same shape as the seminar table but has no sortId column, and the rows are keyed
		// by partnerId.
		sql.append("create table ");
		sql.append(TABLE_FAVORITE_PARTNER);
		sql.append("(");
		sql.append("partnerId");
		sql.append(" text primary key not null,");
		sql.append("language");
		sql.append(" text,");
		sql.append("visited");
		sql.append(" integer default 0");
		sql.append(")");
		final String create = sql.toString();
		Logs.d(TAG, "create:" + TABLE_FAVORITE_SEMINAR + " / sql:" + create);
		db.execSQL(create);
		clearStringBuilder(sql);

		sql.append("create index ");
		sql.append(TABLE_FAVORITE_PARTNER);
		sql.append("_index on ");
		sql.append(TABLE_FAVORITE_PARTNER);
		sql.append("(");
		sql.append("partnerId");
		sql.append(")");
		final String index = sql.toString();
		Logs.d(TAG, "index:" + TABLE_FAVORITE_SEMINAR + " / sql:" + index);
		db.execSQL(index);
		clearStringBuilder(sql);
	}

	/**
	 * PRセミナーお気に入りテーブル
	 * @param db db
	 * @param sql sql
	 */
	void createFavoritePrSeminarTable(final SQLiteDatabase db, final StringBuilder sql) {
		// Has the same columns as the seminar table. setFavoritePRSeminar never writes sortId, so
		// that column stays null in rows it inserts.
		sql.append("create table ");
		sql.append(TABLE_FAVORITE_PR_SEMINAR);
		sql.append("(");
		sql.append("seminarId");
		sql.append(" text primary key not null,");
		sql.append("sortId");
		sql.append(" text,");
		sql.append("language");
		sql.append(" text,");
		sql.append("visited");
		sql.append(" integer default 0");
		sql.append(")");
		final String create = sql.toString();
		Logs.d(TAG, "create:" + TABLE_FAVORITE_PR_SEMINAR + " / sql:" + create);
		db.execSQL(create);
		clearStringBuilder(sql);

		sql.append("create index ");
		sql.append(TABLE_FAVORITE_PR_SEMINAR);
		sql.append("_index on ");
		sql.append(TABLE_FAVORITE_PR_SEMINAR);
		sql.append("(");
		sql.append("seminarId");
		sql.append(")");
		final String index = sql.toString();
		Logs.d(TAG, "index:" + TABLE_FAVORITE_PR_SEMINAR + " / sql:" + index);
		db.execSQL(index);
		clearStringBuilder(sql);
	}

	/**
	 * フォーラムお気に入りテーブル
	 * @param db db
	 * @param sql sql
	 */
	void createFavoriteForumTable(final SQLiteDatabase db, final StringBuilder sql) {
		// Keyed by forum_id, which is the only snake_case key among the favorites tables.
		// updateFavoriteVisited must use this exact column name.
		sql.append("create table ");
		sql.append(TABLE_FAVORITE_FORUM);
		sql.append("(");
		sql.append("forum_id");
		sql.append(" text primary key not null,");
		sql.append("language");
		sql.append(" text,");
		sql.append("visited");
		sql.append(" integer default 0");
		sql.append(")");
		final String create = sql.toString();
		Logs.d(TAG, "create:" + TABLE_FAVORITE_FORUM + " / sql:" + create);
		db.execSQL(create);
		clearStringBuilder(sql);

		sql.append("create index ");
		sql.append(TABLE_FAVORITE_FORUM);
		sql.append("_index on ");
		sql.append(TABLE_FAVORITE_FORUM);
		sql.append("(");
		sql.append("forum_id");
		sql.append(")");
		final String index = sql.toString();
		Logs.d(TAG, "index:" + TABLE_FAVORITE_FORUM + " / sql:" + index);
		db.execSQL(index);
		clearStringBuilder(sql);
	}

	/**
	 * HTML設定情報保存
	 *
	 * @param db DB
	 * @param settingData 更新対象
	 * @param savedHtmlList 保存済リスト
	 */
	public synchronized void saveSettingData (final SQLiteDatabase db, final HtmlSettingList settingData, final List<HtmlSettingList> savedHtmlList) {
		Logs.v(TAG, "saveSettingData <<<");
		// close records whether this method opened the connection. Only a connection opened here
		// is closed at the end, and a connection passed in by the caller stays open.
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getWritableDatabase();
			close = true;
		}
		try {
			// The transaction covers the update-or-insert choice. If insertOrThrow throws,
			// endTransaction in the finally block rolls the change back.
			database.beginTransaction();

			final ContentValues values = new ContentValues();
			values.put("menu_title", settingData.getMenuTitle());
			values.put("html_directory", settingData.getDirectory());
			values.put("zip_name", settingData.getZipName());
			// Parses the bundle date string with Utils.stringToDate and stores its getTime() value
			// as text. For example, a Date 1000 ms after the epoch is stored as "1000".
			values.put("html_update", String.valueOf(Utils.stringToDate(settingData.getUpDate()).getTime()));

			boolean updated = false;
			// Decides between update and insert by scanning the caller's list, not by querying the
			// table. If the list misses a directory that is already stored, the insert hits the
			// primary key and throws.
			for (int i = 0; i < savedHtmlList.size(); i++) {
				final HtmlSettingList savedHtml = savedHtmlList.get(i);
				if (settingData.getDirectory().equals(savedHtml.getDirectory())) {
					Logs.v(TAG, "update:" + settingData.getDirectory());
					final String sql = "html_directory=?";
					database.update(TABLE_HTML, values, sql, new String[] {settingData.getDirectory()});
					updated = true;
					break;
				}
			}

			if (!updated) {
				Logs.v(TAG, "insert:" + settingData.getDirectory());
				database.insertOrThrow(TABLE_HTML, null, values);
			}

			// Marks the work as successful so that endTransaction commits it. If an exception
			// skips this line, endTransaction rolls back instead.
			database.setTransactionSuccessful();

		} finally {
			database.endTransaction();
		}

		if (close && database != null) {
			database.close();
		}
		Logs.v(TAG, "saveSettingData >>>");
	}

	/**
	 * 保存済の全HTML設定情報取得
	 * @param db DB
	 * @return HTML設定リスト
	 */
	public synchronized List<HtmlSettingList> getSavedSettingDataList(final SQLiteDatabase db) {
		Logs.v(TAG, "getSavedSettingDataList <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			// Opens a writable connection even though this method only reads.
			database = getWritableDatabase();
			close = true;
		}
		final String select = "select * from " + TABLE_HTML;
		final Cursor c = database.rawQuery(select, null);
		// HtmlSetting builds the whole list from the cursor before the cursor is closed below. An
		// empty table yields whatever HtmlSetting returns for a cursor with no rows.
		final List<HtmlSettingList> savedSettingData = new HtmlSetting(c).getHtmlList();

		c.close();
		if (close && database != null) {
			database.close();
		}
		Logs.v(TAG, "getSavedSettingDataList >>>");
		return savedSettingData;
	}

	/**
	 * アンケート情報設定
	 *
	 * @param db DB
	 * @param data アンケート情報
	 */
	public synchronized void setSurvey(final SQLiteDatabase db, final SurveySetting data) {
		Logs.v(TAG, "setSurvey <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getWritableDatabase();
			close = true;
		}

		// Clears every survey row before inserting, so the table keeps only the most recently set
		// survey. This delete and the insert are not in one transaction, so an insert that throws
		// leaves the table empty.
		database.delete(TABLE_SURVEY, null, null);
		final ContentValues values = new ContentValues();
		values.put("surveyId", data.getSurveyId());
		values.put("startDate", data.getStartDate());
		values.put("endDate", data.getEndDate());
		values.put("message", data.getMessage());
		Logs.v(TAG, "insert:" + data.getSurveyId());
		database.insertOrThrow(TABLE_SURVEY, null, values);

		if (close && database != null) {
			database.close();
		}
		Logs.v(TAG, "setSurvey >>>");
	}

	/**
	 * 回答可能なアンケート情報取得
	 *
	 * @param db DB
	 * @return 未回答の有効なアンケート情報
	 */
	public synchronized SurveySetting getSurvey(final SQLiteDatabase db) {
		Logs.v(TAG, "getSurvey <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getReadableDatabase();
			close = true;
		}

		// Selects a survey whose window is open now, with start inclusive and end exclusive. For
		// example, with startDate=100 and endDate=200, a now of 100 matches and a now of 200 does
		// not. When several surveys match, the one that ends earliest is taken.
		final String select = "select * from " + TABLE_SURVEY + " where startDate <= ? And ? < endDate order by endDate limit 1";
		// The current time in milliseconds is bound twice as a string parameter, once for each
		// side of the window test.
		final String now = String.valueOf(new Date().getTime());
		SurveySetting resultSurvey = null;
		final Cursor c = database.rawQuery(select, new String[] {now, now});

		if (c.moveToFirst()) {
			final SurveySetting surveyData = new SurveySetting(c);
			// A survey that matches the window is returned only if survey_result has no row with
			// its id. An answered survey therefore makes this method return null, just as no open
			// survey does.
			final String sql = "select surveyId from " + TABLE_SURVEY_RESULT + " where surveyId=?";
			final Cursor resultCursor = database.rawQuery(sql, new String[] {surveyData.getSurveyId()});
			if (!resultCursor.moveToFirst()) {
				resultSurvey = surveyData;
			}
			resultCursor.close();
		}

		c.close();
		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "getSurvey >>>");
		return resultSurvey;
	}

	/**
	 * アンケート結果保存
	 *
	 * @param db DB
	 * @param data アンケート結果データ
	 * @return 結果
	 */
	public synchronized String setSurveyResult(final SQLiteDatabase db, final SurveyResultData data) {
		Logs.v(TAG, "setSurveyResult <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (database == null) {
			database = getWritableDatabase();
			close = true;
		}

		final ContentValues values = new ContentValues();
		values.put("surveyId", data.getSurveyId());
		values.put("json", data.getJsonString());
		values.put("message", data.getMessage());

		// Looks up the id first so the same call can either update an existing answer or insert a
		// new one.
		final String select = "select surveyId from " + TABLE_SURVEY_RESULT + " where surveyId=?";
		final Cursor c  = database.rawQuery(select, new String[] {data.getSurveyId()});
		String result;
		// On update, the result is "1" when at least one row changed and "0" when none changed. On
		// insert, the result is "1" for any row id other than -1.
		if (c.moveToFirst()) {
			Logs.v(TAG, "update:" + data.getSurveyId());
			final int sqlResult = database.update(TABLE_SURVEY_RESULT, values, "surveyId=?", new String[] {data.getSurveyId()});
			if (sqlResult > 0) {
				result = "1";
			} else {
				result = "0";
			}
		} else {
			Logs.v(TAG, "insert:" + data.getSurveyId());
			final long sqlResult = database.insertOrThrow(TABLE_SURVEY_RESULT, null, values);
			if (sqlResult != -1) {
				result = "1";
			} else {
				result = "0";
			}
		}
		Logs.v(TAG, "result:" + result);

		c.close();
		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "setSurveyResult >>>");
		return result;
	}

	/**
	 * アンケート結果全取得
	 *
	 * @param db DB
	 * @return アンケート結果リスト
	 */
	public synchronized List<SurveyResultData> getSurveyResult(final SQLiteDatabase db) {
		Logs.v(TAG, "getSurveyResult <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getReadableDatabase();
			close = true;
		}
		final String select = "select * from " + TABLE_SURVEY_RESULT;
		final Cursor c = database.rawQuery(select, null);
		final List<SurveyResultData> data = new ArrayList<SurveyResultData>();
		// Each row becomes a SurveyResultData. A row whose constructor throws JSONException is
		// printed and skipped, so the list holds only the rows that parsed. An empty table gives
		// an empty list.
		while (c.moveToNext()) {
			try {
				data.add(new SurveyResultData(c));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		c.close();
		if (close && database != null) {
			database.close();
		}
		Logs.v(TAG, "getSurveyResult >>>");
		return data;
	}

	/**
	 * セミナーお気に入り情報設定
	 *
	 * @param db DB
	 * @param data セミナーデータ
	 * @return 結果
	 */
	public synchronized String setFavoriteSeminar(final SQLiteDatabase db, final FavoriteSeminarData data) {
		Logs.v(TAG, "setFavoriteSeminar <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getWritableDatabase();
			close = true;
		}
		final String select = "select seminarId"
				+ " from " + TABLE_FAVORITE_SEMINAR
				+ " where seminarId"
				+ "=?";
		// Checks whether the seminar is already a favorite, which decides the toggle direction
		// below.
		final Cursor c = database.rawQuery(select, new String[] {data.getSeminarId()});
		String result;
		// Already stored: the row is deleted and the result is "0", meaning no longer a favorite.
		// If the delete removed nothing, the result stays "1".
		if (c.moveToFirst()) {
			Logs.v(TAG, "delete:" + data.getSeminarId());
			final String sql = "seminarId=?";
			final int sqlResult = database.delete(TABLE_FAVORITE_SEMINAR, sql, new String[]{data.getSeminarId()});
			if (sqlResult > 0) {
				result = "0";
			} else {
				result = "1";
			}
		} else {
			// Not stored: the row is inserted and the result is "1". For example, the first call
			// for an id returns "1", a second call returns "0", and a third call returns "1"
			// again.
			Logs.v(TAG, "insert:" + data.getSeminarId());
			final ContentValues values = new ContentValues();
			values.put("seminarId", data.getSeminarId());
			values.put("sortId", data.getSortId());
			values.put("language", data.getLanguageJson());
			// The boolean is stored as 1 or 0. This matters because the list queries filter on
			// visited != 1.
			values.put("visited", data.isVisited() ? 1 : 0);
			final long sqlResult = database.insertOrThrow(TABLE_FAVORITE_SEMINAR, null, values);
			if(sqlResult != -1) {
				result = "1";
			} else {
				result = "0";
			}
		}
		Logs.v(TAG, "result:" + result);

		c.close();
		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "setFavoriteSeminar >>>");
		return result;
	}

	/**
	 * PRセミナーお気に入り情報設定
	 *
	 * @param db DB
	 * @param data セミナーデータ
	 * @return 結果
	 */
	public synchronized String setFavoritePRSeminar(final SQLiteDatabase db, final FavoritePrSeminarData data) {
		Logs.v(TAG, "setFavoritePRSeminar <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getWritableDatabase();
			close = true;
		}

		final String select = "select seminarId"
				+ " from " + TABLE_FAVORITE_PR_SEMINAR
				+ " where seminarId"
				+ "=?";
		final Cursor c = database.rawQuery(select, new String[] {data.getId()});
		String result;
		// Follows the same toggle rule as the seminar favorites: "0" after a removal and "1" after
		// an addition. The key column is seminarId, read from data.getId().
		if (c.moveToFirst()) {
			// 既に登録済みの場合は削除
			Logs.v(TAG, "delete:" + data.getId());
			final String sql = "seminarId=?";
			final int sqlResult = database.delete(TABLE_FAVORITE_PR_SEMINAR, sql, new String[]{ data.getId() });
			if (sqlResult > 0) {
				result = "0";
			} else {
				result = "1";
			}
		} else {
			// 未登録の場合は追加
			Logs.v(TAG, "insert:" + data.getId());
			final ContentValues values = new ContentValues();
			values.put("seminarId", data.getId());
			values.put("language", data.getLanguageJson());
			values.put("visited", data.isVisited() ? 1 : 0);
			// The result is decided directly from the insert's returned row id.
			if(database.insertOrThrow(TABLE_FAVORITE_PR_SEMINAR, null, values) != -1) {
				result = "1";
			} else {
				result = "0";
			}
		}
		Logs.v(TAG, "result:" + result);

		c.close();
		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "setFavoritePRSeminar >>>");
		return result;
	}

	/**
	 * フォーラムお気に入り情報設定
	 *
	 * @param db DB
	 * @param data フォーラムお気に入りデータ
	 * @return 結果
	 */
	public synchronized String setFavoriteForum(final SQLiteDatabase db, final FavoriteForumData data) {
		Logs.v(TAG, "setFavoriteForum <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getWritableDatabase();
			close = true;
		}
		final String select = "select forum_id"
				+ " from " + TABLE_FAVORITE_FORUM
				+ " where forum_id"
				+ "=?";
		// Follows the same toggle rule, keyed by forum_id. The result is "0" when the forum was
		// removed and "1" when it was added.
		final Cursor c = database.rawQuery(select, new String[] {data.getForumId()});
		String result;
		if (c.moveToFirst()) {
			Logs.v(TAG, "delete:" + data.getForumId());
			final String sql = "forum_id=?";
			final int sqlResult = database.delete(TABLE_FAVORITE_FORUM, sql, new String[]{data.getForumId()});
			if (sqlResult > 0) {
				result = "0";
			} else {
				result = "1";
			}
		} else {
			Logs.v(TAG, "insert:" + data.getForumId());
			final ContentValues values = new ContentValues();
			values.put("forum_id", data.getForumId());
			values.put("language", data.getLanguageJson());
			values.put("visited", data.isVisited() ? 1 : 0);
			final long sqlResult = database.insertOrThrow(TABLE_FAVORITE_FORUM, null, values);
			if(sqlResult != -1) {
				result = "1";
			} else {
				result = "0";
			}
		}
		Logs.v(TAG, "result:" + result);

		c.close();
		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "setFavoriteForum >>>");
		return result;
	}

	/**
	 * セミナーお気に入り情報一覧取得
	 *
	 * @param db DB
	 * @param isVisitedMode 表示済を含めて表示するモード
	 * @return セミナーお気に入りリスト
	 */
	public synchronized List<FavoriteSeminarData> getFavoriteSeminar(final SQLiteDatabase db, final boolean isVisitedMode) {
		Logs.v(TAG, "getFavoriteSeminar <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getReadableDatabase();
			close = true;
		}
		String select = "select * from " + TABLE_FAVORITE_SEMINAR;
		// When visited rows are excluded, only rows whose stored visited is not 1 remain. Rows
		// marked through updateFavoriteVisited with true are therefore hidden.
		if (!isVisitedMode) {
			select += " where visited!= 1";
		}
		select += " order by sortId";
		// Ordered by sortId, which is a text column, so the sort is lexical. For example, "10"
		// sorts before "9".
		final Cursor c = database.rawQuery(select, null);
		final List<FavoriteSeminarData> data = new ArrayList<FavoriteSeminarData>();
		while (c.moveToNext()) {
			data.add(new FavoriteSeminarData(c));
		}

		c.close();
		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "getFavoriteSeminar >>>");
		return data;
	}

	/**
	 * PRセミナーお気に入り情報一覧取得
	 *
	 * @param db DB
	 * @param isVisitedMode 表示済を含めて表示するモード
	 * @return セミナーお気に入りリスト
	 */
	public synchronized List<FavoritePrSeminarData> getFavoritePRSeminar(final SQLiteDatabase db, final boolean isVisitedMode) {
		Logs.v(TAG, "getFavoritePRSeminar <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getReadableDatabase();
			close = true;
		}
		String select = "select * from " + TABLE_FAVORITE_PR_SEMINAR;
		if (!isVisitedMode) {
			select += " where visited!= 1";
		}
		select += " order by seminarId";
		// Sorted by seminarId, not sortId, because this method does not use sortId.
		final Cursor c = database.rawQuery(select, null);
		final List<FavoritePrSeminarData> data = new ArrayList<FavoritePrSeminarData>();
		while (c.moveToNext()) {
			data.add(new FavoritePrSeminarData(c));
		}

		c.close();
		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "getFavoritePRSeminar >>>");
		return data;
	}

	/**
	 * フォーラムお気に入り情報一覧取得
	 *
	 * @param db DB
	 * @param isVisitedMode 表示済を含めて表示するモード
	 * @return フォーラムお気に入りリスト
	 */
	public synchronized List<FavoriteForumData> getFavoriteForum(final SQLiteDatabase db, final boolean isVisitedMode) {
		Logs.v(TAG, "getFavoriteForum <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getReadableDatabase();
			close = true;
		}
		String select = "select * from " + TABLE_FAVORITE_FORUM;
		if (!isVisitedMode) {
			select += " where visited!= 1";
		}
		select += " order by forum_id";
		// Sorted by forum_id as text. The same optional filter on visited applies.
		final Cursor c = database.rawQuery(select, null);
		final List<FavoriteForumData> data = new ArrayList<FavoriteForumData>();
		while (c.moveToNext()) {
			data.add(new FavoriteForumData(c));
		}

		c.close();
		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "getFavoriteForum >>>");
		return data;
	}

	/**
	 * ひとりの社員お気に入り情報設定
	 *
	 * @param db DB
	 * @param data セミナーデータ
	 * @return 結果
	 */
	public synchronized String setFavoritePartner(final SQLiteDatabase db, final FavoritePartnerData data) {
		Logs.v(TAG, "setFavoritePartner <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getWritableDatabase();
			close = true;
		}

		final String select = "select partnerId"
				+ " from " + TABLE_FAVORITE_PARTNER
				+ " where partnerId"
				+ "=?";
		final Cursor c = database.rawQuery(select, new String[] {data.getPartnerId()});
		String result;
		// Follows the same toggle rule as the other favorites, keyed by partnerId. The result is
		// "0" when the partner was removed and "1" when the partner was added.
		if (c.moveToFirst()) {
			// 既に登録済みの場合は削除
			Logs.v(TAG, "delete:" + data.getPartnerId());
			final String sql = "partnerId=?";
			final int sqlResult = database.delete(TABLE_FAVORITE_PARTNER, sql, new String[]{data.getPartnerId()});
			if (sqlResult > 0) {
				result = "0";
			} else {
				result = "1";
			}
		} else {
			// 未登録の場合は追加
			Logs.v(TAG, "insert:" + data.getPartnerId());
			final ContentValues values = new ContentValues();
			values.put("partnerId", data.getPartnerId());
			values.put("language", data.getLanguageJson());
			values.put("visited", data.isVisited() ? 1 : 0);
			// language is stored as the JSON text from getLanguageJson, just as in the other
			// favorites tables.
			if(database.insertOrThrow(TABLE_FAVORITE_PARTNER, null, values) != -1) {
				result = "1";
			} else {
				result = "0";
			}
		}
		Logs.v(TAG, "result:" + result);

		c.close();
		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "setFavoritePartner >>>");
		return result;
	}

	/**
	 * お気に入り表示済情報更新
	 *
	 * @param db DB
	 * @param data お気に入りデータベース情報
	 */
	public synchronized void updateFavoriteVisited(final SQLiteDatabase db, final FavoriteData data) {
		Logs.v(TAG, "setFavoritePartner <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getWritableDatabase();
			close = true;
		}

		final String value;
		// isVisited, mode and id are read directly as fields of FavoriteData, not through getters.
		if (data.isVisited) {
			// Written as the string "1" or "0". SQLite's integer affinity on the visited column
			// stores it as a number, which the visited != 1 filters depend on.
			value = "1";
		} else {
			value = "0";
		}

		String table = null;
		String column = null;
		String where = null;

		// mode selects the table and its key column. All four favorites tables share the same
		// visited column name.
		switch (data.mode) {
			case PARTNER_CONTENT:
				table = TABLE_FAVORITE_PARTNER;
				column = "visited";
				where = "partnerId";
				break;

			case SEMINAR_CONTENT:
				table = TABLE_FAVORITE_SEMINAR;
				column = "visited";
				where = "seminarId";
				break;

			case PR_SEMINAR_CONTENT:
				table = TABLE_FAVORITE_PR_SEMINAR;
				column = "visited";
				where = "seminarId";
				break;

			case FORUM_CONTENT:
				table = TABLE_FAVORITE_FORUM;
				column = "visited";
				where = "forum_id";
				break;

			default:
				break;
		}

		final ContentValues values = new ContentValues();
		values.put(column, value);
		// Changes only the row whose key equals data.id. An id that is not stored updates 0 rows
		// and inserts nothing, and the logged result shows that count.
		final int result = database.update(table, values, where + "=?", new String[] {data.id});
		Logs.d(TAG, "update:" + table + "/id:" + data.id + "/value:" + value + "//result:" + result);

		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "setFavoritePartner >>>");
	}

	/**
	 * ひとりの社員お気に入り情報一覧取得
	 *
	 * @param db DB
	 * @param isVisitedMode 表示済を含めて表示するモード
	 * @return ひとりの社員お気に入りリスト
	 */
	public synchronized List<FavoritePartnerData> getFavoritePartner(final SQLiteDatabase db, final boolean isVisitedMode) {
		Logs.v(TAG, "getFavoritePartner <<<");
		boolean close = false;
		SQLiteDatabase database = db;
		if (db == null) {
			database = getReadableDatabase();
			close = true;
		}
		String select = "select * from " + TABLE_FAVORITE_PARTNER;
		// In the default mode, rows already marked as visited are left out.
		if (!isVisitedMode) {
			select += " where visited!= 1";
		}
		select += " order by partnerId";
		// Ordered by partnerId as text. A table with no matching rows gives an empty list, not
		// null.
		final Cursor c = database.rawQuery(select, null);
		final List<FavoritePartnerData> data = new ArrayList<FavoritePartnerData>();
		while (c.moveToNext()) {
			data.add(new FavoritePartnerData(c));
		}

		c.close();
		if(close && database != null) {
			database.close();
		}
		Logs.v(TAG, "getFavoritePartner >>>");
		return data;
	}

}
