/*
 * Reacts to any delivered broadcast, whatever its action or extras, by telling the MainActivity
 * passed in at construction to reload its web view.
 */
package jp.co.obnoto.expoapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.obnoto.expoapp.activity.MainActivity;

public class ExpoAppGcmReceiver extends BroadcastReceiver {

    public static final String NEW_MARK_BROADCAST_ACTION = "jp.co.obnoto.wsew.app_gcm_receiver";

    /** 登録したMainActivity（onReceiveのcontextが登録元のActivityとは限らないため保持する） */
    private final MainActivity activity;

    public ExpoAppGcmReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from the reload is caught here, so it never escapes onReceive.
        try {
            activity.onReloadWebView();
        } catch (Exception e) {
        }
    }
}
