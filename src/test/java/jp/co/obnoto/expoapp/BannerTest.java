/*
 * Tests the top-screen banner rotation against banner.json served by the stub server. Each test
 * resets the app's static state, serves the content and starts MainActivity once its content
 * update is done. The banner view is then polled through Host.idleUntil, which runs the main
 * looper between short sleeps. The polls show which ids appear, whether they survive the server
 * stopping, what their clicks start and which analytics screens are recorded. They also check that
 * banners with a failing or empty image are skipped.
 */
package jp.co.obnoto.expoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.obnoto.expoapp.activity.LocalHtmlActivity;
import jp.co.obnoto.expoapp.activity.MainActivity;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.BannerManager;
import jp.co.obnoto.expoapp.util.LanguageManager;
import jp.co.obnoto.expoapp.view.BannerImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Banners, from banner.json on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private Context context;
    private String lang;

    @Before
    public void setUp() throws Exception {
        // Clears the cached html folder, the database instance and the uuid, which Robolectric
        // would otherwise keep from the previous test.
        Host.newProcess();
        Host.serveContent();
        context = RuntimeEnvironment.getApplication();
        // Banner ids are built from this code: for a code xx the expected ids are xx01 and xx02,
        // and the first image file is xx_01.png.
        lang = LanguageManager.getLanguageCode(new SharedPref(context));
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    /**
     * The activity is returned only after ContentUpdateTest.finishUpdate has run on its
     * controller, so banners are read after the update.
     */
    private MainActivity startMain() throws Exception {
        ActivityController<MainActivity> main = ContentUpdateTest.startMain(context);
        ContentUpdateTest.finishUpdate(main);
        return main.get();
    }

    /** Runs until the banners shown, from now on, include the given ids. */
    private Set<String> seen(BannerImageView banner, String... ids) throws Exception {
        // Polls roughly every 20 ms, so a banner shown and replaced between two polls is missed.
        // The set may also hold other ids, and the test fails after 15 seconds without all of
        // them.
        Set<String> seen = new HashSet<>();
        Host.idleUntil(() -> {
            if (banner.getBannerData() != null) {
                seen.add(banner.getBannerData().getBannerId());
            }
            return seen.containsAll(Set.of(ids));
        }, 15);
        return seen;
    }

    @Test
    public void bannersOfTheLanguageRotateAreCachedAndOpenTheirLinks() throws Exception {
        MainActivity main = startMain();
        BannerImageView banner = main.findViewById(R.id.topBanner);

        // Equality with exactly the two ids shows that no other banner appeared before both had
        // rotated in.
        assertEquals(Set.of(lang + "01", lang + "02"), seen(banner, lang + "01", lang + "02"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.topBannerView).getVisibility());

        // the images were downloaded once: they go on showing with the server gone
        StubServer.stop();
        // With the server down the same two ids must still come round, which only stored images
        // allow; the server is started again for the link checks.
        seen(banner, lang + "01", lang + "02");
        Host.serveContent();

        // seen returns on the poll where the id first appears, so the banner still shows that id
        // when it is clicked, before the looper runs again.
        seen(banner, lang + "01");
        banner.performClick();
        Intent inner = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalHtmlActivity.class.getName(), inner.getComponent().getClassName());
        // The first banner's link opens inside the app as LocalHtmlActivity with the link in its
        // url extra; the second goes to the browser as a VIEW intent.
        assertEquals("http://content.example/wsew/2016/3/content/search/" + lang + ".html?innerView=partner", inner.getStringExtra("url"));

        seen(banner, lang + "02");
        banner.performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/", browser.getDataString());

        Set<String> screens = new HashSet<>();
        // Every analytics hit's &cd value is gathered; the display hit for the first banner and
        // the click hits for both must be among them.
        for (Map<String, String> hit : EasyTracker.getInstance(context).getHits()) {
            screens.add(hit.get("&cd"));
        }
        assertTrue(screens.containsAll(List.of("/apps/android/displayBanner/" + lang + "01",
                "/apps/android/clickBanner/" + lang + "01", "/apps/android/clickBanner/" + lang + "02")));
    }

    @Test
    public void aBannerWhoseImageFailsIsSkipped() throws Exception {
        // The first banner's image is deleted from a served copy only, so the shared content stays
        // whole for the other tests.
        File copy = Host.contentCopy();
        new File(copy, "wsew/2016/3/bnr/img/" + lang + "_01.png").delete();
        StubServer.start(copy);
        BannerImageView banner = startMain().findViewById(R.id.topBanner);

        // Watches for five seconds of wall-clock time, inside idleUntil's 10-second limit, and
        // expects only the second banner ever to be shown.
        long end = System.currentTimeMillis() + 5000;
        Set<String> seen = new HashSet<>();
        Host.idleUntil(() -> {
            if (banner.getBannerData() != null) {
                seen.add(banner.getBannerData().getBannerId());
            }
            return System.currentTimeMillis() > end;
        }, 10);
        assertEquals(Set.of(lang + "02"), seen);
    }

    @Test
    public void theRotationCallsItsListenerOnTheMainThread() throws Exception {
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        // The manager runs without an activity; its listener records, for each call, whether it
        // runs on the main looper.
        BannerManager manager = new BannerManager(context, new SharedPref(context),
                (bitmap, banner) -> onMain.add(Looper.myLooper() == Looper.getMainLooper()));
        manager.startBanner();
        try {
            // two downloads, then a cached banner shown straight from the timer's tick
            Host.idleUntil(() -> onMain.size() >= 3, 15);
        } finally {
            // Stopping in finally ends the rotation timer even when the wait times out.
            manager.stopBanner();
        }
        assertFalse(onMain.contains(false));
    }

    @Test
    public void bannersWithoutAnImageUrlShowNothing() throws Exception {
        // Every bannerUrl value in banner.json is replaced by an empty string before serving, and
        // the banner view must still hold no banner after five seconds.
        Host.serveEdited("wsew/2016/3/bnr/banner.json", "\"bannerUrl\": \"[^\"]*\"", "\"bannerUrl\": \"\"");
        MainActivity main = startMain();

        long end = System.currentTimeMillis() + 5000;
        Host.idleUntil(() -> System.currentTimeMillis() > end, 10);
        assertNull(((BannerImageView) main.findViewById(R.id.topBanner)).getBannerData());
    }
}
