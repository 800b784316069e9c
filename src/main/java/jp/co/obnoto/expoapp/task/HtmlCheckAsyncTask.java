/*
 * Checks whether downloaded HTML content is out of date. A non-cancelable progress dialog is shown
 * in onPreExecute and dismissed in onPostExecute. In between, doInBackground downloads the setting
 * JSON and parses it into an HtmlSetting. It then stores the expo dates and compares each listed
 * directory's update time against the rows saved in SettingDatabase. After that it records the
 * check time and the survey link. The listener finally receives whether any directory needs a
 * fresh download. It receives false when the download or the parsing failed.
 */
package jp.co.obnoto.expoapp.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import jp.co.obnoto.expoapp.R;
import jp.co.obnoto.expoapp.data.HtmlSetting;
import jp.co.obnoto.expoapp.data.HtmlSettingList;
import jp.co.obnoto.expoapp.db.SettingDatabase;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.Logs;
import jp.co.obnoto.expoapp.util.Utils;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class HtmlCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final static String TAG = HtmlCheckAsyncTask.class.getSimpleName();

    public interface HtmlCheckListener{
        void onNeedUpdate(boolean isUpdate);
    }

    private HtmlCheckListener listener;
    private ProgressDialog progress;
    private Context context;
    private SharedPref pref;
    /**
     * The task does not create the preferences, database or listener; it only writes to the first
     * two and calls the third.
     */
    private SettingDatabase database;

    public HtmlCheckAsyncTask(Context context, SharedPref pref, SettingDatabase database, HtmlCheckListener listener){
        this.context = context;
        this.pref = pref;
        this.database = database;
        this.listener = listener;

    }

    @Override
    protected void onPreExecute() {
        Logs.d(TAG, "onPreExecute >>>");
        super.onPreExecute();

        progress = new ProgressDialog(context);
        // Not cancelable, so the user cannot dismiss it while the background check is still
        // running.
        progress.setCancelable(false);
        progress.setMessage(context.getString(R.string.updating_message));
        progress.show();

        Logs.d(TAG, "onPreExecute <<<");
    }


    @Override
    protected Boolean doInBackground(Void... args) {
        Logs.d(TAG, "doInBackground >>>");

        boolean needUpdate = false;
        HtmlSetting downloadSettingData = null;
        String json = null;

        DefaultHttpClient httpClient = Utils.getHttpClient();

        // Returns before any network work when the task was cancelled; onPostExecute does not run
        // in that case.
        if(isCancelled()) {
            httpClient.getConnectionManager().shutdown();
            return null;
        }
        json = Utils.jsonDownload(httpClient, "http://app.expo-organizer.example/wsew/2016/3/content/setting.json");
        if(json != null) {
            Logs.v(TAG, json);

            try {
                downloadSettingData = Utils.jsonToHtmlSettingList(json);
            } catch (JSONException e) {
                // A parse error is only logged, so downloadSettingData stays null and no
                // preferences or database rows are written.
                Logs.trace(TAG, e);
            }

            // Second cancellation check, placed after the download and before any preference or
            // database writes, so a cancelled task writes nothing.
            if(isCancelled()) {
                httpClient.getConnectionManager().shutdown();
                return null;
            }

            if (downloadSettingData != null) {

                pref.setExpoDate(downloadSettingData.getExpoStartDate(), downloadSettingData.getExpoEndDate());

                // Loads all saved directory rows once, so the loop below does not query the
                // database for each downloaded entry.
                List<HtmlSettingList> savedHtmlList = database.getSavedSettingDataList(null);

                // 前回のHTMLデータと最新データとの更新日時を比較してダウンロードの可否判断
                for (HtmlSettingList downloadHtmlData : downloadSettingData.getHtmlList()) {
                    // The loop stops at the first directory that needs an update, so later entries
                    // are not compared.
                    needUpdate = downloadHtmlZipData(savedHtmlList, downloadHtmlData);
                    if (needUpdate) {
                        break;
                    }
                }

                // Records the time of this check even when nothing needs updating. The survey link
                // from the JSON is then saved every time.
                pref.setLastHtmlUpdate(System.currentTimeMillis());

                //　json内にアンケートリンクがある場合は強制で保存
                database.setSurvey(null, downloadSettingData.getSurvey());
            }
        }

        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }

        Logs.d(TAG, "doInBackground <<<");
        // Is false when the JSON could not be downloaded or parsed, because the comparison loop
        // never ran.
        return needUpdate;
    }

    /**
     * Judgment of download or not.
     *
     * @param savedSettingDataList
     *            settingDataList of before update.
     * @param downloadSettingData
     *            settingDataList of new update.
     * @return need update or not.
     */
    boolean downloadHtmlZipData(List<HtmlSettingList> savedSettingDataList,
                                HtmlSettingList downloadSettingData) {
        // Returns true only when a saved row with the same directory has a different update time.
        // A directory with no saved row returns false.
        Logs.d(TAG, "downloadHtmlZipData >>>");
        boolean needUpdate = false;

        for (HtmlSettingList html : savedSettingDataList) {
            if (html.getDirectory().equals(downloadSettingData.getDirectory())) {
                long savedDate = 0;
                try {
                    // The saved time is stored as milliseconds in text. If it cannot be parsed,
                    // savedDate stays 0 and almost any downloaded date will then count as an
                    // update.
                    savedDate = Long.parseLong(html.getUpDate());
                } catch (Exception e){}
                // For example, if a saved value of "1000" is compared with a parsed date of 2000
                // ms, the times differ, so needUpdate becomes true.
                long jsonDate = Utils.stringToDate(downloadSettingData.getUpDate()).getTime();
                Logs.d(TAG, "dir:" + downloadSettingData.getDirectory() + " / savedDate:" + savedDate + " / jsonDate" + jsonDate);
                if(savedDate == jsonDate){
                    Logs.d(TAG, "not need update");
                } else {
                    Logs.d(TAG, "need update !!!");
                    needUpdate = true;
                }
                // Only the first saved row with a matching directory is compared.
                break;
            }
        }
        Logs.d(TAG, "downloadHtmlZipData <<<");
        return needUpdate;
    }

    @Override
    protected void onPostExecute(final Boolean isUpdate) {
        Logs.d(TAG, "onPostExecute >>>");
        super.onPostExecute(isUpdate);

        // Dismisses the dialog only while it is still showing and then drops the reference.
        if(progress != null){
            if(progress.isShowing()){
                progress.dismiss();
            }
            progress = null;
        }

        // The listener is called on the UI thread after the dialog has closed.
        listener.onNeedUpdate(isUpdate);

        Logs.d(TAG, "onPostExecute <<<");
    }
}
