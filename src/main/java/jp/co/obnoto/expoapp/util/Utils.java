/*
 * Gathers static helpers for the app's downloaded HTML content and its settings. An HTTP client
 * with a fixed timeout fetches a response body as URL-decoded text, and that JSON is parsed into
 * an HtmlSetting holding the menu entries and a SurveySetting. Dates in the JSON go through
 * stringToDate with the "yyyy/MM/dd HH:mm:ss" pattern, and a date that fails to parse becomes a
 * JSONException. deleteAllAppContents wipes the preferences, the local html directory and the
 * settings database when the build's data version is newer than the stored one, then stores the
 * new version so the wipe does not repeat for that version. The remaining helpers compare days,
 * fetch a bitmap, check whether the app is in front and set a push language segment.
 */
package jp.co.obnoto.expoapp.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zentatra.ZentatraGcmReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.obnoto.expoapp.BuildConfig;
import jp.co.obnoto.expoapp.data.HtmlSetting;
import jp.co.obnoto.expoapp.data.HtmlSettingList;
import jp.co.obnoto.expoapp.data.SurveySetting;
import jp.co.obnoto.expoapp.db.SettingDatabase;
import jp.co.obnoto.expoapp.setting.Constants;
import jp.co.obnoto.expoapp.setting.SharedPref;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private static final String HTML_DIR_NAME = "html";

    /**
     * Cached for the life of the process by getLocalHtmlDir, so the first Context passed decides
     * the path and later calls reuse it.
     */
    private static File htmlFileDir = null;

    public static File getLocalHtmlDir(Context context) {
        if (htmlFileDir == null) {
            htmlFileDir = new File(context.getFilesDir(), HTML_DIR_NAME);
            if (!htmlFileDir.exists()) {
                htmlFileDir.mkdirs();
            }
        }
        return htmlFileDir;
    }

    /**
     * 文字列を日付型に変換する。
     *
     * @param dateStr 日付の文字列
     * @return 日付型
     */
    @SuppressLint("SimpleDateFormat")
    public static Date stringToDate(String dateStr) {
        Date date = null;
        try {
            // Takes the default-locale formatter and replaces its pattern, so text such as
            // "2015/04/01 09:30:00" is read in the device's default time zone; text that does not
            // match is logged and gives null instead of an exception.
            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
            sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
		    Logs.trace(TAG, e);
        }
        return date;
    }

    /**
     * 同日の比較
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // Both instants are placed in default-time-zone Calendars, so they count as the same day
        // only when their local dates match; for example 23:59 and 00:00 of the next day differ.
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    /**
     * 同日の比較
     */
    private static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Era and year are compared along with day-of-year because day-of-year alone repeats every
        // year.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Each call builds a new client whose connect timeout and socket-read timeout both equal
     * Constants.TIME_OUT milliseconds.
     */
    public static DefaultHttpClient getHttpClient() {
        // 通信のタイムアウト時間(ミリ秒)
        int mSec = Constants.TIME_OUT;
        Logs.d(TAG, "timeout:" + mSec + "mSec");
        //HTTP通信のオブジェクトを作成する
        DefaultHttpClient httpClient = new DefaultHttpClient();

        //HTTP接続とHTTPのソケットに対してタイムアウトの時間を設定する
        HttpParams httpParams = httpClient.getParams();
        //接続のタイムアウト
        HttpConnectionParams.setConnectionTimeout(httpParams, mSec);
        // データ取得のタイムアウト
        HttpConnectionParams.setSoTimeout(httpParams, mSec);

        return httpClient;
    }

    /**
     * Returns the decoded body only for status 200; any other status, a protocol error or an I/O
     * error is logged and yields null, so callers must treat null as failure.
     */
    public static String jsonDownload(HttpClient client, String url) {
        Logs.d(TAG, "url:" + url);
        String string = null;
        InputStream inputStream = null;
        HttpGet request;
        HttpResponse response;

        try {
            request = new HttpGet(url);
            response = client.execute(request);

            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                string = Utils.inputStreamToString(inputStream);

            } else {
                Logs.e(TAG, "status error:" + status);
            }

        } catch (ClientProtocolException e) {
            Logs.trace(TAG, e);

        } catch (IOException e) {
            Logs.trace(TAG, e);

        } finally {

            // The stream is opened only on the 200 path, so it may still be null here.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                    Logs.trace(TAG, e);
                }
            }
        }

        return string;
    }

    /**
     * ストリームを行単位で連結し、URLデコードした文字列を返す
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {

        // readLine drops line breaks, so a multi-line body is joined into one line before
        // decoding; URLDecoder also turns '+' into a space and throws IllegalArgumentException on
        // a malformed percent escape.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuffer buf = new StringBuffer();
        while (true) {
            String str = br.readLine();
            if (str == null) {
                break;
            }
            buf.append(str);
        }
        return URLDecoder.decode(buf.toString(), "UTF-8");
    }

    /**
     * Expects a top-level object with an "Html" array plus ExpoStartDate, ExpoEndDate, SurveyId,
     * SurveyStartDate, SurveyEndDate, SurveyMessage and EnablePinch; a missing key, a wrong type
     * or an unparseable date throws JSONException and no partial result is returned.
     */
    public static HtmlSetting jsonToHtmlSettingList(String str) throws JSONException {
        JSONObject parentJson = new JSONObject(str);
        JSONArray htmlJsonArray = parentJson.getJSONArray("Html");
        HtmlSetting htmlSetting = new HtmlSetting();
        List<HtmlSettingList> htmlSettingList = new ArrayList<HtmlSettingList>();
        for (int i = 0; i < htmlJsonArray.length(); i++) {
            JSONObject json = htmlJsonArray.getJSONObject(i);
            HtmlSettingList htmlSettingData = new HtmlSettingList();
            htmlSettingData.setMenuTitle(json.getInt("MenuTitle"));
            htmlSettingData.setDirectory(json.getString("Directory"));
            htmlSettingData.setZipName(json.getString("ZipName"));
            htmlSettingData.setUpDate(json.getString("UpDate"));
            // 更新日は文字列のまま保存するが、日付として読めることをここで確かめる
            jsonDate(json, "UpDate");
            htmlSettingList.add(htmlSettingData);
        }

        htmlSetting.setHtmlList(htmlSettingList);
        htmlSetting.setExpoStartDate(parentJson.getString("ExpoStartDate"));
        htmlSetting.setExpoEndDate(parentJson.getString("ExpoEndDate"));

        SurveySetting surveySetting = new SurveySetting();
        surveySetting.setSurveyId(parentJson.getString("SurveyId"));
        // Survey dates are stored as epoch milliseconds, unlike the expo dates and each menu
        // UpDate, which stay strings.
        surveySetting.setStartDate(jsonDate(parentJson, "SurveyStartDate"));
        surveySetting.setEndDate(jsonDate(parentJson, "SurveyEndDate"));
        surveySetting.setMessage(parentJson.getString("SurveyMessage"));
        htmlSetting.setSurvey(surveySetting);
        htmlSetting.setEnablePinch(parentJson.getBoolean("EnablePinch"));

        return htmlSetting;
    }

    /**
     * JSONの日付項目をミリ秒で取得する。日付として読めない値はJSONの誤りとする。
     */
    private static long jsonDate(JSONObject json, String name) throws JSONException {
        // The value is read a second time only when parsing fails, to put it in the message, e.g.
        // "SurveyStartDate:2015-04-01".
        Date date = stringToDate(json.getString(name));
        if (date == null) {
            throw new JSONException(name + ":" + json.getString(name));
        }
        return date.getTime();
    }

    /**
     * Asks ActivityManager for the single most recent task and compares the package of its top
     * activity with this app's package.
     */
    public static boolean isFront(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo task = list.get(0);
        ComponentName component = task.topActivity;
        String packageName = component.getPackageName();

        return packageName.equals(context.getPackageName());
    }

    /**
     * Decodes the connection's response body into a Bitmap; an IOException is logged and gives
     * null, and decodeStream also returns null for data it cannot decode.
     */
    public static Bitmap getImageFromUrl(String urlText) {
        InputStream in = null;

        Bitmap bitmap = null;
        try {

            URL url = new URL(urlText);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            in = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());

        } catch (IOException e) {

            Logs.w(TAG, e.toString());

        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logs.trace(TAG, e);
                }
            }
        }

        return bitmap;
    }

    /**
     * SharedPreferencesの取得
     *
     * @return Shared Preferences.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        // The data version key lives in this same "reed_sp" file, so the clear in
        // deleteAllAppContents removes every other value kept here as well.
        return context.getSharedPreferences("reed_sp",
                Context.MODE_PRIVATE);
    }

    public static boolean deleteAllAppContents(Context context) {
        boolean isDelete = false;
        // データバージョンチェック
        SharedPreferences sp = getSharedPreferences(context);
        // A missing key reads as 0, so a fresh install goes through the wipe whenever DATA_VERSION
        // is above 0.
        int currentDataVersion = sp.getInt(DATA_VERSION, 0);
        Logs.d(TAG, "current version:" + currentDataVersion + " / new version:" + BuildConfig.DATA_VERSION);
        // 現在のデータバージョンより新しければアプリ内データを削除
        if (BuildConfig.DATA_VERSION > currentDataVersion) {
            Logs.d(TAG, "delete all !!!!!");
            // Clearing first removes the stored version too, and the new version is written only
            // after the file and database steps, so an exception escaping those steps leaves no
            // version stored and the wipe runs again next time.
            sp.edit().clear().commit();
            try {
                File folder = getLocalHtmlDir(context);
                // A deletion failure ends the walk with an IOException that is only printed, and
                // the database cleanup still runs.
                deleteAll(folder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            SettingDatabase settingDatabase = SettingDatabase.getInstance(context);
            settingDatabase.delete();
            settingDatabase.close();
            // データバージョンを現在のバージョンとして保存
            sp.edit().putInt(DATA_VERSION, BuildConfig.DATA_VERSION).commit();
            isDelete = true;
        }
        return isDelete;
    }

    private static final String DATA_VERSION = "data_version";

    /**
     * Depth-first: a directory's children are removed before the directory itself because
     * File.delete fails on a non-empty directory; a missing path does nothing, a failed file
     * delete is ignored, and a failed directory delete throws.
     */
    public static void deleteAll(File file) throws IOException {
        Logs.d(TAG, "delete:" + file.getAbsolutePath());

        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            }
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteAll(files[i]);
                }
                if (!file.delete()) {
                    throw new IOException("delete error : " + file.getAbsolutePath());
                }
            }
        }

    }

    public static void setZentatraLanguage(Context context, SharedPref sp) {
        // Appreach用言語設定
        ZentatraGcmReceiver.segmentation(0, LanguageManager.getZentatraLanguageValue(sp), context);
    }
}
