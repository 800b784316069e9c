/*
 * Tests LocalHtmlActivity, the screen that shows content pages in a WebView. It checks which local
 * file each section mode loads and under which header title, and the fallback to bundled assets
 * before any download. It also checks how the page client treats map links, external links and
 * load errors, and how the menu, the header back button and the back key move between screens.
 * Most tests first run the content update so the pages exist under the app's files directory.
 * Since Robolectric loads no real page, open drives the WebView client's page callbacks by hand.
 */
package jp.co.obnoto.expoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import jp.co.obnoto.expoapp.activity.FavoriteActivity;
import jp.co.obnoto.expoapp.activity.LocalHtmlActivity;
import jp.co.obnoto.expoapp.activity.MainActivity;
import jp.co.obnoto.expoapp.activity.MapViewActivity;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.LanguageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Content screens (LocalHtmlActivity) and their header and menu. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreenTest {

    private Context context;
    private String html;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.serveContent();
        context = RuntimeEnvironment.getApplication();
        // Downloaded pages are expected under the files directory's html folder, then the language
        // code; each test appends a section folder and file to this prefix.
        html = "file:///" + new File(context.getFilesDir(), "html").getPath() + "/"
                + LanguageManager.getLanguageCode(new SharedPref(context)) + "/";
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    /**
     * Starts MainActivity and waits for its content update, so the section pages are on disk
     * before a screen opens them.
     */
    private void download() throws Exception {
        ContentUpdateTest.finishUpdate(ContentUpdateTest.startMain(context));
    }

    private LocalHtmlActivity open(Intent intent) throws Exception {
        // The intent's class is always set to LocalHtmlActivity, so callers pass only extras.
        LocalHtmlActivity activity = (LocalHtmlActivity) Host.start(intent.setClass(context, LocalHtmlActivity.class)).get();
        // the page loads: its client sees it start and finish, and so for the pages loaded next
        WebView web = web(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        return activity;
    }

    private static WebView web(LocalHtmlActivity activity) {
        return activity.findViewById(R.id.htmlWebView);
    }

    /**
     * Returns the resource id the header title image was created from, so titles are compared by
     * drawable id.
     */
    private static int title(LocalHtmlActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.headerTitle)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sectionsOpenTheirPageUnderTheirTitle() throws Exception {
        download();
        Map<Integer, String> sections = Map.of(R.id.topPartner, "partner", R.id.topSeminar, "seminar",
                R.id.topNews, "news", R.id.topMap, "map", R.id.topExpo, "expo");
        Map<Integer, Integer> titles = Map.of(R.id.topPartner, R.drawable.p01_page_ttl, R.id.topSeminar, R.drawable.p02_page_ttl,
                R.id.topNews, R.drawable.p03_page_ttl, R.id.topMap, R.drawable.p05_page_ttl, R.id.topExpo, R.drawable.p06_page_ttl);
        // Map.of has no set iteration order, so each mode opens its own activity and is checked on
        // its own; the section name labels the title assertion.
        for (int mode : sections.keySet()) {
            LocalHtmlActivity activity = open(new Intent().putExtra("mode", mode));
            assertEquals(html + sections.get(mode) + "/index.html", shadowOf(web(activity)).getLastLoadedUrl());
            assertEquals(sections.get(mode), titles.get(mode).intValue(), title(activity));
        }

        LocalHtmlActivity seminar = open(new Intent().putExtra("mode", R.id.topSeminar)
                .putExtra("html", "/filter_by_id.html").putExtra("suffix", "?id=S01"));
        assertEquals(html + "seminar/filter_by_id.html?id=S01", shadowOf(web(seminar)).getLastLoadedUrl());

        // The survey mode loads survey/wsew2016/index.html, not a folder named after the mode, and
        // has its own title image.
        LocalHtmlActivity survey = open(new Intent().putExtra("mode", R.id.topSurveyDummy));
        assertEquals(html + "survey/wsew2016/index.html", shadowOf(web(survey)).getLastLoadedUrl());
        assertEquals(R.drawable.p08_page_ttl, title(survey));

        // a device in Turkish, whose lower case of I has no dot, finds the same folder
        Locale device = Locale.getDefault();
        // The device locale is restored in finally, so later tests do not run in Turkish.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            LocalHtmlActivity turkish = open(new Intent().putExtra("mode", R.id.topSeminar));
            assertEquals(html + "seminar/index.html", shadowOf(web(turkish)).getLastLoadedUrl());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void notDownloadedFallsBackToTheBundledPageAndNoSurveyOpensNothing() throws Exception {
        // With nothing downloaded, the expo mode loads the bundled asset page for the current
        // language code.
        LocalHtmlActivity expo = open(new Intent().putExtra("mode", R.id.topExpo));
        assertEquals("file:///android_asset/" + LanguageManager.getLanguageCode(new SharedPref(context)) + "/default/index.html",
                shadowOf(web(expo)).getLastLoadedUrl());
        // The bundled English default folder must exist in the assets, since the fallback depends
        // on it.
        assertTrue(context.getAssets().list("en/default").length > 0);

        // Started directly, without download or open's page callbacks, the survey mode must finish
        // its activity at once.
        LocalHtmlActivity survey = (LocalHtmlActivity) Host.start(new Intent(context, LocalHtmlActivity.class)
                .putExtra("mode", R.id.topSurveyDummy)).get();
        assertTrue(survey.isFinishing());
    }

    @Test
    public void mapLinksPinchHintExternalLinksAndLoadErrors() throws Exception {
        download();
        LocalHtmlActivity map = open(new Intent().putExtra("mode", R.id.topMap));
        WebView web = web(map);
        // Opening the map page shows the can_zoom toast.
        assertEquals(context.getString(R.string.can_zoom), ShadowToast.getTextOfLatestToast());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A reedapp link's query is appended to the map page, so position_x=120&position_y=340
        // gives map/index.html?position_x=120&position_y=340; the return value is not checked
        // here.
        client.shouldOverrideUrlLoading(web, "reedapp://?position_x=120&position_y=340");
        assertEquals(html + "map/index.html?position_x=120&position_y=340", shadowOf(web).getLastLoadedUrl());

        // the browser shows it, the page stays in the app
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.com/?openSite=ext"));
        // The started VIEW intent keeps the whole URL, including openSite=ext.
        Intent browser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/?openSite=ext", browser.getDataString());

        // Two host-lookup errors in a row must add only one dialog to those shown so far, and that
        // dialog carries the html_load_error message.
        int shown = ShadowDialog.getShownDialogs().size();
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "error", "http://unknown.example/");
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "error", "http://unknown.example/");
        assertEquals(context.getString(R.string.html_load_error), shadowOf(Host.dialog()).getMessage());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        download();
        LocalHtmlActivity news = open(new Intent().putExtra("mode", R.id.topNews));
        View menu = news.findViewById(R.id.commonMenuView);
        // The menu starts invisible; each click on the header menu button toggles it, showing it
        // and then hiding it.
        assertEquals(View.INVISIBLE, menu.getVisibility());
        news.findViewById(R.id.headerMenu).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        news.findViewById(R.id.headerMenu).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());

        // Each section item starts LocalHtmlActivity with the item's own view id as its mode
        // extra, the same ids used as modes in the other tests.
        for (int item : new int[] {R.id.topExpo, R.id.topMap, R.id.topNews, R.id.topSeminar, R.id.topPartner}) {
            news.findViewById(item).performClick();
            Intent intent = shadowOf(news).getNextStartedActivity();
            assertEquals(LocalHtmlActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(item, intent.getIntExtra("mode", 0));
        }
        news.findViewById(R.id.topAccess).performClick();
        assertEquals(MapViewActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
        news.findViewById(R.id.topFavorite).performClick();
        assertEquals(FavoriteActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
        // Close returns to MainActivity with HtmlUpdateParam.NONE under HTML_UPDATE and finishes
        // the current screen.
        news.findViewById(R.id.topClose).performClick();
        Intent top = shadowOf(news).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(MainActivity.HtmlUpdateParam.NONE, top.getSerializableExtra(MainActivity.HTML_UPDATE));
        assertTrue(news.isFinishing());
    }

    @Test
    public void headerAndBackKeyGoBackInHistoryElseToTopOrFavorites() throws Exception {
        download();
        LocalHtmlActivity seminar = open(new Intent().putExtra("mode", R.id.topSeminar));
        WebView web = web(seminar);
        View back = seminar.findViewById(R.id.headerBack);

        // a link followed from the first page (Robolectric keeps the history the host gives it)
        String next = html + "seminar/filter_by_id.html?id=S01";
        // Two entries are pushed, the current URL and the next page, so canGoBack is true and the
        // header back button must call goBack once.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(next);
        shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
        assertTrue(web.canGoBack());
        back.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // back on the first page: the top button and the back key go to the top
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertFalse(web.canGoBack());
        // With no history, the back key starts MainActivity with HtmlUpdateParam.NONE, just as the
        // close item does.
        seminar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent top = shadowOf(seminar).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(MainActivity.HtmlUpdateParam.NONE, top.getSerializableExtra(MainActivity.HTML_UPDATE));
        back.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(seminar).getNextStartedActivity().getComponent().getClassName());

        // a page opened from the favourites goes back to them
        LocalHtmlActivity favorite = open(new Intent().putExtra("mode", R.id.topSeminar)
                .putExtra("html", "/filter_by_id.html").putExtra("suffix", "?id=S01").putExtra("favorite", true));
        // The favorite extra makes the header back button start FavoriteActivity instead of the
        // top screen.
        favorite.findViewById(R.id.headerBack).performClick();
        assertEquals(FavoriteActivity.class.getName(), shadowOf(favorite).getNextStartedActivity().getComponent().getClassName());
    }
}
