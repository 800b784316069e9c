/*
 * Checks that SplashActivity waits one second, then starts MainActivity with update mode AUTO,
 * finishes itself and sends the top screen view to the tracker.
 */
package jp.co.obnoto.expoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.analytics.tracking.android.EasyTracker;

import java.time.Duration;

import jp.co.obnoto.expoapp.activity.MainActivity;
import jp.co.obnoto.expoapp.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void afterOneSecondStartsMainActivityAndSendsTop() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing is started before the delay passes.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.HtmlUpdateParam.AUTO, next.getSerializableExtra(MainActivity.HTML_UPDATE));
        assertTrue(splash.isFinishing());
        // The stub EasyTracker keeps each hit, and &cd holds the screen name of the first one.
        assertEquals("/apps/android/top",
                EasyTracker.getInstance(RuntimeEnvironment.getApplication()).getHits().get(0).get("&cd"));
    }
}
