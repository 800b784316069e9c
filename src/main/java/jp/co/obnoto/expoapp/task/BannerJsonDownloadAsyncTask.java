/*
 * Downloads a banner JSON file from a fixed URL on a background thread, turns it into a
 * BannerSetting and hands it to a listener on the UI thread. The HTTP client is shut down on every
 * path. When the task is cancelled, doInBackground returns null.
 */
package jp.co.obnoto.expoapp.task;

import android.os.AsyncTask;

import jp.co.obnoto.expoapp.data.BannerSetting;
import jp.co.obnoto.expoapp.util.Logs;
import jp.co.obnoto.expoapp.util.Utils;

import org.apache.http.impl.client.DefaultHttpClient;

public class BannerJsonDownloadAsyncTask extends AsyncTask<Void, Void, BannerSetting> {

    private final static String TAG = BannerJsonDownloadAsyncTask.class.getSimpleName();

    public interface BannerDataListener{
        void onSuccess(BannerSetting result);
    }

    /**
     * Must be non-null, because onPostExecute calls it without a check.
     */
    private BannerDataListener listener;

    public BannerJsonDownloadAsyncTask(BannerDataListener listener){
        this.listener = listener;
    }

    @Override
    protected BannerSetting doInBackground(Void... args) {
        Logs.d(TAG, "doInBackground >>>");

        BannerSetting downloadSettingData = null;
        String json = null;

        DefaultHttpClient httpClient = Utils.getHttpClient();

        // Checks for cancellation before any network work and releases the client's connections
        // before returning.
        if(isCancelled()) {
            httpClient.getConnectionManager().shutdown();
            return null;
        }
        // A null result leaves downloadSettingData as null, and the listener then receives null.
        json = Utils.jsonDownload(httpClient, "http://app.expo-organizer.example/wsew/2016/3/bnr/banner.json");
        if(json != null) {
            Logs.v(TAG, json);
            downloadSettingData = new BannerSetting(json);
        }

        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }

        // If the task was cancelled during the download, AsyncTask runs onCancelled instead of
        // onPostExecute, so the listener is not called.
        if(isCancelled()) return null;
        Logs.d(TAG, "doInBackground <<<");
        return downloadSettingData;
    }

    @Override
    protected void onPostExecute(final BannerSetting bannerSetting) {
        Logs.d(TAG, "onPostExecute >>>");
        super.onPostExecute(bannerSetting);

        // Runs on the UI thread and is also called with a null BannerSetting when the download
        // failed.
        listener.onSuccess(bannerSetting);

        Logs.d(TAG, "onPostExecute <<<");
    }
}
