/*
 * Robolectric tests of MainActivity's top page, started in a fresh process with its content update
 * finished before each test. Links are driven through the WebView's client; each tap must be
 * handled by the app, and the activity it starts, if any, is read back. The second test calls the
 * page's AppIF bridge for the NEW mark and the survey state, and counts WebView reloads across
 * pause and resume.
 */
package jp.co.obnoto.expoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import jp.co.obnoto.expoapp.activity.FavoriteActivity;
import jp.co.obnoto.expoapp.activity.LocalHtmlActivity;
import jp.co.obnoto.expoapp.activity.MainActivity;
import jp.co.obnoto.expoapp.activity.MapViewActivity;
import jp.co.obnoto.expoapp.data.SurveyResultData;
import jp.co.obnoto.expoapp.db.SettingDatabase;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.MainJavascriptInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Top page links and the top page's AppIF bridge. */
@RunWith(RobolectricTestRunner.class)
public class TopPageTest {

    private Context context;
    /**
     * Started and taken through its content update before every test; web is its top page WebView.
     */
    private ActivityController<MainActivity> main;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.serveContent();
        context = RuntimeEnvironment.getApplication();
        main = ContentUpdateTest.startMain(context);
        ContentUpdateTest.finishUpdate(main);
        web = main.get().findViewById(R.id.topWebview);
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    /** What a tap on a link of the top page starts. */
    private Intent tap(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        return shadowOf(main.get()).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheirScreens() {
        Map<String, Integer> modes = Map.of("partner", R.id.topPartner, "seminar", R.id.topSeminar, "news", R.id.topNews,
                "map", R.id.topMap, "expo", R.id.topExpo, "survey", R.id.topSurveyDummy);
        for (Map.Entry<String, Integer> mode : modes.entrySet()) {
            Intent intent = tap("open://" + mode.getKey());
            assertEquals(LocalHtmlActivity.class.getName(), intent.getComponent().getClassName());
            // The key is the assert message, so a failure names the link.
            assertEquals(mode.getKey(), mode.getValue().intValue(), intent.getIntExtra("mode", 0));
        }
        assertEquals(FavoriteActivity.class.getName(), tap("open://favorite").getComponent().getClassName());
        assertEquals(MapViewActivity.class.getName(), tap("open://access").getComponent().getClassName());
        // Both are handled but start nothing: unknown is ignored, and changeLang shows the
        // two-item language dialog instead.
        assertNull(tap("open://unknown"));
        assertNull(tap("open://changeLang"));
        assertEquals(2, shadowOf(Host.dialog()).getItems().length);

        // A content-server URL with innerView opens in LocalHtmlActivity, passed whole as
        // GaibuUrl, while a plain web link like the next one goes to an external ACTION_VIEW.
        String inner = "http://content.example/wsew/2016/3/content/search/ja.html?innerView=partner";
        Intent intent = tap(inner);
        assertEquals(LocalHtmlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(inner, intent.getStringExtra("GaibuUrl"));

        intent = tap("http://www.example.com/");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.com/", intent.getDataString());
    }

    @Test
    public void newMarkAndOpenSurveyAnswerAndReloadTheTopPageOnResume() throws Exception {
        MainJavascriptInterface appIF = (MainJavascriptInterface) shadowOf(web).getJavascriptInterface("AppIF");
        String newMark = "{\"function_id\":\"getNewMark\"}";
        String surveyOpen = "{\"function_id\":\"isSurveyOpen\"}";
        // AppIF answers with strings: no NEW mark yet, and the survey is still open.
        assertEquals("0", appIF.common(newMark, null));
        assertEquals("1", appIF.common(surveyOpen, null));

        // a push message sets the NEW mark
        new SharedPref(context).setNotificationFlg(true);
        // Reload count before the resumes; each resume after a change must add exactly one reload.
        int reloads = shadowOf(web).getReloadInvocations();
        main.pause().resume();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        assertEquals("1", appIF.common(newMark, null));

        // opening the news screen clears it
        Host.start(new Intent(context, LocalHtmlActivity.class).putExtra("mode", R.id.topNews));
        // Opening the news screen cleared the notification flag, so this resume reloads and the
        // mark reads 0.
        main.pause().resume();
        assertEquals(reloads + 2, shadowOf(web).getReloadInvocations());
        assertEquals("0", appIF.common(newMark, null));

        // an answered survey is no longer open
        SettingDatabase.getInstance(context).setSurveyResult(null,
                new SurveyResultData(new JSONObject("{\"surveyId\":\"wsew2016\"}"), "{}"));
        main.pause().resume();
        assertEquals(reloads + 3, shadowOf(web).getReloadInvocations());
        assertEquals("0", appIF.common(surveyOpen, null));
        // A resume with nothing changed since the last one does not reload.
        main.pause().resume();
        assertEquals(reloads + 3, shadowOf(web).getReloadInvocations());
    }
}
