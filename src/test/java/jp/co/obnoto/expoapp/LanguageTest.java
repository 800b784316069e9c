/*
 * Robolectric tests of switching the app language and of the rule that picks the language in use.
 * The switch test follows the path a user takes: the top page's changeLang link, the language
 * dialog, the restart through SplashActivity and the new MainActivity. It then checks that the
 * saved locale, the resources, the local HTML paths, the banner, the survey texts and the segment
 * sent to the push service all follow the choice. The remaining tests call LanguageManager
 * directly: a saved supported language wins, otherwise the device language if it is supported,
 * otherwise English.
 */
package jp.co.obnoto.expoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Locale;

import jp.co.obnoto.expoapp.activity.LocalHtmlActivity;
import jp.co.obnoto.expoapp.activity.MainActivity;
import jp.co.obnoto.expoapp.activity.SplashActivity;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.ExpoJavascriptInterface;
import jp.co.obnoto.expoapp.util.LanguageManager;
import jp.co.obnoto.expoapp.view.BannerImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Language switch, and the rule of the language in use. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private Context context;
    private SharedPref pref;

    /**
     * Runs before each test; pref wraps the shared preferences that LanguageManager reads the
     * saved locale from.
     */
    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.serveContent();
        context = RuntimeEnvironment.getApplication();
        pref = new SharedPref(context);
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    /** Chooses a language in the top page's dialog and follows the restart to the new MainActivity. */
    private MainActivity choose(MainActivity main, int item) throws Exception {
        WebView web = main.findViewById(R.id.topWebview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "open://changeLang");
        AlertDialog dialog = Host.dialog();
        assertEquals("日本語", shadowOf(dialog).getItems()[0].toString());
        assertEquals("English", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(item);
        assertTrue(main.isFinishing());

        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity restarted = (SplashActivity) Host.start(splash).get();
        Host.idleFor(Duration.ofSeconds(1));
        ActivityController<MainActivity> next = Host.start(shadowOf(restarted).getNextStartedActivity());
        return next.get();
    }

    @Test
    @Config(qualifiers = "ja")
    public void choosingEnglishRestartsInEnglishAndJapaneseBringsItBack() throws Exception {
        ActivityController<MainActivity> first = ContentUpdateTest.startMain(context);
        ContentUpdateTest.finishUpdate(first);
        // Cleared so that the segment check after the switch only sees requests sent by the
        // restarted app.
        StubServer.appReachRequests.clear();

        MainActivity main = choose(first.get(), 1);
        assertEquals("en", pref.loadSavedLocale().getLanguage());
        // The segment value is the push-service language value, 1 for English as
        // aSavedSupportedLanguageWinsOverTheDevice pins.
        Host.appReachRequest("segment", "segment_value", "1");
        assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Yes", main.getString(R.string.dialog_yes));
        assertTrue(shadowOf((WebView) main.findViewById(R.id.topWebview)).getLastLoadedUrl().endsWith("/html/en/top/index.html"));
        BannerImageView banner = main.findViewById(R.id.topBanner);
        // The banner fills in asynchronously, so the test waits until it has data; its id must
        // then come from the English set.
        Host.idleUntil(() -> banner.getBannerData() != null, 10);
        assertTrue(banner.getBannerData().getBannerId().startsWith("en"));

        LocalHtmlActivity survey = (LocalHtmlActivity) Host.start(new Intent(main, LocalHtmlActivity.class)
                .putExtra("mode", R.id.topSurveyDummy)).get();
        WebView surveyWeb = survey.findViewById(R.id.htmlWebView);
        assertTrue(shadowOf(surveyWeb).getLastLoadedUrl().endsWith("/html/en/survey/wsew2016/index.html"));
        ExpoJavascriptInterface appIF = (ExpoJavascriptInterface) shadowOf(surveyWeb).getJavascriptInterface("AppIF");
        // Answers the survey through the same AppIF bridge the page uses, so the surveyed list
        // afterwards carries the thank-you text.
        appIF.common("{\"function_id\":\"setSurvey\",\"data\":{\"surveyId\":\"wsew2016\",\"answer\":\"5\"}}", null);
        assertTrue(appIF.common("{\"function_id\":\"getSurveyedList\"}", null).contains("Thank you for answering the survey."));

        StubServer.appReachRequests.clear();
        main = choose(main, 0);
        assertEquals("ja", LanguageManager.getLanguageCode(pref));
        Host.appReachRequest("segment", "segment_value", "0");
        assertEquals("はい", main.getString(R.string.dialog_yes));
        assertTrue(shadowOf((WebView) main.findViewById(R.id.topWebview)).getLastLoadedUrl().endsWith("/html/ja/top/index.html"));
        // appIF belongs to the survey screen opened in English, yet it now answers in Japanese, so
        // the text follows the current language at each call.
        assertTrue(appIF.common("{\"function_id\":\"getSurveyedList\"}", null).contains("アンケートにご回答いただきありがとうございました。"));
    }

    @Test
    @Config(qualifiers = "ja")
    public void aSavedSupportedLanguageWinsOverTheDevice() {
        pref.saveLocale(Locale.ENGLISH);
        assertEquals("en", LanguageManager.getLanguageCode(pref));
        // The push-service language value is 1 for English and 0 for Japanese, as the next test
        // shows.
        assertEquals(1, LanguageManager.getZentatraLanguageValue(pref));
    }

    @Test
    @Config(qualifiers = "ja")
    public void anUnsupportedSavedLanguageFallsBackToTheDevice() {
        // French is saved but not supported, so the device language, Japanese here, is used
        // instead.
        pref.saveLocale(Locale.FRENCH);
        assertEquals("ja", LanguageManager.getLanguageCode(pref));
        assertEquals(0, LanguageManager.getZentatraLanguageValue(pref));
    }

    @Test
    @Config(qualifiers = "fr")
    public void anUnsupportedDeviceLanguageFallsBackToEnglish() {
        // Nothing is saved and the device is French, so English is the fallback.
        assertEquals("en", LanguageManager.getLanguageCode(pref));
    }
}
