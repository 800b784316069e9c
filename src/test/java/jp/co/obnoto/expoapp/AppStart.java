package jp.co.obnoto.expoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import java.time.Duration;

import jp.co.obnoto.expoapp.activity.MainActivity;
import jp.co.obnoto.expoapp.view.BannerImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's start (README): mvn -q test -Dtest=AppStart. Not a test; the test command leaves it out. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.serveContent();
        Activity splash = Host.launch().get();
        System.out.println("started: " + splash.getClass().getSimpleName());
        Host.idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("hand-over: " + next + " " + next.getExtras());
        ActivityController<MainActivity> main = Host.start(next);
        MainActivity activity = main.get();
        // the host delivers the intents MainActivity sends itself (singleTask) until the update ends
        Host.idleUntil(() -> {
            Intent sent = shadowOf(activity).getNextStartedActivity();
            if (sent != null && sent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                main.newIntent(sent);
                return true;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
        }, 60);
        Host.idleUntil(() -> ((BannerImageView) activity.findViewById(R.id.topBanner)).getBannerData() != null
                || ShadowDialog.getLatestDialog().isShowing(), 15);
        WebView web = activity.findViewById(R.id.topWebview);
        System.out.println("top page: " + shadowOf(web).getLastLoadedUrl());
        BannerImageView banner = activity.findViewById(R.id.topBanner);
        if (banner.getBannerData() != null) {
            System.out.println("banner: " + banner.getBannerData().getBannerId() + " -> " + banner.getBannerData().getLinkUrl());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }
}
