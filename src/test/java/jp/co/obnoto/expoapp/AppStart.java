/*
 * Runs the app's start end to end against the stub server and prints what it reaches instead of
 * asserting. It shows the launcher activity and the intent that activity hands over after a second
 * of looper time. It then drives MainActivity until its update finishes with a banner or a dialog
 * appears, and prints the top page URL, the banner and any dialog message. Activities are closed
 * at the end so their timers stop.
 */
package jp.co.obnoto.expoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import java.time.Duration;

import jp.co.obnoto.expoapp.activity.MainActivity;
import jp.co.obnoto.expoapp.view.BannerImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start (README): mvn -q test -Dtest=AppStart. Not a test: the test command leaves it out. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.serveContent();
        Activity splash = Host.launch().get();
        System.out.println("started: " + splash.getClass().getName());
        // The main looper's clock is advanced by one second before the hand-over intent is read;
        // getNextStartedActivity returns null if nothing was started in that time.
        Host.idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("hand-over: " + next + " " + next.getExtras());

        // The controller is kept so that intents MainActivity sends itself can be delivered back
        // to the running instance.
        ActivityController<MainActivity> main = Host.start(next);
        MainActivity activity = main.get();
        BannerImageView banner = activity.findViewById(R.id.topBanner);
        // the host hands MainActivity (singleTask) the intent it sends itself when the update ends
        boolean[] updated = new boolean[1];
        // Each poll forwards any intent MainActivity started back to it through newIntent and
        // records that in a one-element array, which the lambda may change although the local must
        // stay effectively final. The wait ends on a showing alert dialog, or on an update
        // delivered with banner data present, and fails after 60 seconds.
        Host.idleUntil(() -> {
            Intent sent = shadowOf(activity).getNextStartedActivity();
            if (sent != null) {
                main.newIntent(sent);
                updated[0] = true;
            }
            return Host.dialog() != null || updated[0] && banner.getBannerData() != null;
        }, 60);

        System.out.println("top page: " + shadowOf((WebView) activity.findViewById(R.id.topWebview)).getLastLoadedUrl());
        // A run that ends on a dialog may have no banner, so banner details are printed only when
        // present.
        if (banner.getBannerData() != null) {
            System.out.println("banner: " + banner.getBannerData().getBannerId() + " -> " + banner.getBannerData().getLinkUrl());
        }
        AlertDialog dialog = Host.dialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
        Host.closeActivities();
    }
}
