/*
 * Downloads an image from a URL on a background thread and hands the resulting Bitmap to a
 * listener. The constructor stores the URL and listener, doInBackground fetches the image, and
 * onPostExecute delivers it.
 */
package jp.co.obnoto.expoapp.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import jp.co.obnoto.expoapp.util.Logs;
import jp.co.obnoto.expoapp.util.Utils;

/**
 * 画像ダウンロード用非同期タスク
 * 
 * 
 */
public class ImageDownloadAsyncTask extends AsyncTask<Void, Void, Bitmap> {
    private final static String TAG = ImageDownloadAsyncTask.class.getSimpleName();
    private BannerDownloadListener listener;
    private String bannerUrl;


    public ImageDownloadAsyncTask(String bannerUrl, BannerDownloadListener listener) {
        this.bannerUrl = bannerUrl;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Logs.d(TAG, "doInBackground >>>");
        // Runs off the UI thread, so the blocking fetch never stalls the interface.
        Bitmap bmp = Utils.getImageFromUrl(bannerUrl);
        Logs.d(TAG, "doInBackground <<<");

        return bmp;
    }

    @Override
	protected void onPostExecute(Bitmap result) {
		Logs.d(TAG, "onPostExecute >>>");
		super.onPostExecute(result);

		// Runs on the UI thread and forwards the result without checking it, so the listener must
		// be non-null.
		listener.onSuccess(result);
		Logs.d(TAG, "onPostExecute <<<");
	}

    /**
     * 通信完了のイベントリスナ
     */
	public interface BannerDownloadListener {
        public void onSuccess(Bitmap bmp);
    }
}
