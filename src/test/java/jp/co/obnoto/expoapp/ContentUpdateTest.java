package jp.co.obnoto.expoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.obnoto.expoapp.activity.MainActivity;
import jp.co.obnoto.expoapp.activity.MainActivity.HtmlUpdateParam;
import jp.co.obnoto.expoapp.data.HtmlSettingList;
import jp.co.obnoto.expoapp.db.SettingDatabase;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.LanguageManager;
import jp.co.obnoto.expoapp.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** First-run content and the update check, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

    /**
     * Folders each language must hold after the first download; the survey folder is checked
     * apart.
     */
    private static final String[] DIRECTORIES = {"top", "partner", "seminar", "news", "map", "expo"};

    private Context context;
    private SharedPref pref;
    private File html;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.serveContent();
        context = RuntimeEnvironment.getApplication();
        pref = new SharedPref(context);
        html = new File(context.getFilesDir(), "html");
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    /**
     * Starts MainActivity as a launch does, with the automatic update check asked for.
     */
    static ActivityController<MainActivity> startMain(Context context) throws Exception {
        return Host.start(new Intent(context, MainActivity.class).putExtra(MainActivity.HTML_UPDATE, HtmlUpdateParam.AUTO));
    }

    /** Runs until the update ends: MainActivity gets the UPDATED intent it sends itself. */
    static void finishUpdate(ActivityController<MainActivity> main) throws Exception {
        Intent sent = Host.idleUntilStarted(main.get(), 30);
        assertEquals(HtmlUpdateParam.UPDATED, sent.getSerializableExtra(MainActivity.HTML_UPDATE));
        // MainActivity is singleTask, so the intent it sends itself comes through onNewIntent; the
        // controller delivers it by hand.
        main.newIntent(sent);
    }

    private String topUrl() {
        return "file:///" + html.getPath() + "/" + LanguageManager.getLanguageCode(pref) + "/top/index.html";
    }

    private Map<String, String> savedDates() {
        Map<String, String> dates = new HashMap<>();
        for (HtmlSettingList saved : SettingDatabase.getInstance(context).getSavedSettingDataList(null)) {
            dates.put(saved.getDirectory(), saved.getUpDate());
        }
        return dates;
    }

    private static String date(String text) {
        // Saved dates are epoch milliseconds as text, so expected dates from setting.json are
        // converted the same way.
        return String.valueOf(Utils.stringToDate(text).getTime());
    }

    private void restartOnAnotherDay(ActivityController<MainActivity> main) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms: the last update moves back one day, so the next
        // resume falls on another day.
        pref.setLastHtmlUpdate(System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
        // A full pause, stop, restart and resume, as when the user comes back to the app.
        main.pause().stop().restart().resume();
    }

    @Test
    public void firstRunWipesOldDataAndDownloadsEveryDirectory() throws Exception {
        File old = new File(html, "ja/old/index.html");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // Preferences of an earlier install; the first run must wipe the old html tree whatever
        // they say.
        Utils.getSharedPreferences(context).edit().putInt("data_version", 2).putBoolean("default_content_completed", true).commit();

        ActivityController<MainActivity> main = startMain(context);
        finishUpdate(main);

        assertFalse(old.exists());
        for (String dir : DIRECTORIES) {
            assertTrue(dir, new File(html, "ja/" + dir + "/index.html").exists());
            assertTrue(dir, new File(html, "en/" + dir + "/index.html").exists());
        }
        assertTrue(new File(html, "en/survey/wsew2016/index.html").exists());
        Map<String, String> dates = savedDates();
        // Seven: the six DIRECTORIES plus the survey.
        assertEquals(7, dates.size());
        assertEquals(date("2016/10/01 10:00:00"), dates.get("seminar"));
        // The expo dates are kept as the text of setting.json, unlike the directory dates.
        assertEquals("2016/11/30 10:00:00", pref.getSharedPreferences().getString("expo_start_date", null));
        assertEquals("2016/12/02 17:00:00", pref.getSharedPreferences().getString("expo_end_date", null));
        assertTrue(pref.isEnablePinch());
        assertEquals("wsew2016", SettingDatabase.getInstance(context).getSurvey(null).getSurveyId());
        // The pending flag is cleared once every directory is downloaded.
        assertFalse(pref.getHtmlUpdateFlg());
        assertEquals(topUrl(), shadowOf((WebView) main.get().findViewById(R.id.topWebview)).getLastLoadedUrl());
    }

    @Test
    public void serverDownShowsBundledTopAndRetryDialogWhoseYesRetries() throws Exception {
        // Server down from the start: the bundled top is copied into html and shown, and no
        // directory is recorded.
        StubServer.stop();
        ActivityController<MainActivity> main = startMain(context);
        Host.idleUntil(() -> Host.dialog() != null, 30);

        AlertDialog dialog = Host.dialog();
        assertEquals(context.getString(R.string.updating_error_message_not_compulsory), shadowOf(dialog).getMessage());
        assertTrue(new File(html, "ja/top/index.html").exists());
        assertEquals(topUrl(), shadowOf((WebView) main.get().findViewById(R.id.topWebview)).getLastLoadedUrl());
        assertTrue(savedDates().isEmpty());

        // Served again before Yes, so the retry can succeed.
        Host.serveContent();
        Host.press(dialog, AlertDialog.BUTTON_POSITIVE);
        finishUpdate(main);
        assertEquals(7, savedDates().size());
    }

    @Test
    public void missingZipFailsTheUpdateAndLeavesItPending() throws Exception {
        File copy = Host.contentCopy();
        // Only the news zip is removed: seminar, ahead of it, is recorded, while news and map are
        // not.
        Utils.deleteAll(new File(copy, "wsew/2016/3/content/news"));
        StubServer.start(copy);

        startMain(context);
        Host.idleUntil(() -> Host.dialog() != null, 30);

        assertEquals(context.getString(R.string.updating_error_message_not_compulsory), shadowOf(Host.dialog()).getMessage());
        Map<String, String> dates = savedDates();
        assertTrue(dates.containsKey("seminar"));
        assertFalse(dates.containsKey("news"));
        assertFalse(dates.containsKey("map"));
        // The failed update stays pending, so the next start forces it.
        assertTrue(pref.getHtmlUpdateFlg());
    }

    private static final String SETTING = "wsew/2016/3/content/setting.json";

    @Test
    public void aBadSurveyDateOrADirectoryOutsideTheContentFailsTheUpdate() throws Exception {
        // The regex keeps the key and empties the survey start date value; a date that can't be
        // read fails the whole update.
        Host.serveEdited(SETTING, "(\"SurveyStartDate\": \")[^\"]*", "$1");
        startMain(context);
        Host.idleUntil(() -> Host.dialog() != null, 30);
        AlertDialog first = Host.dialog();
        assertEquals(context.getString(R.string.updating_error_message_not_compulsory), shadowOf(first).getMessage());

        // A file beside html that a "../victim" directory would reach; it must survive, and
        // nothing is recorded under that name.
        File outside = new File(context.getFilesDir(), "victim/keep.txt");
        outside.getParentFile().mkdirs();
        outside.createNewFile();
        // "news" in setting.json becomes ../victim for the retry.
        Host.serveEdited(SETTING, "\"news\"", "\"../victim\"");
        Host.press(first, AlertDialog.BUTTON_POSITIVE);
        // Waits for a new dialog, not the first one still on record.
        Host.idleUntil(() -> Host.dialog() != null && Host.dialog() != first, 30);
        assertTrue(outside.exists());
        assertFalse(savedDates().containsKey("../victim"));
    }

    @Test
    public void laterDayAsksOnlyWhenADirectoryIsNewerAndYesDownloadsIt() throws Exception {
        ActivityController<MainActivity> main = startMain(context);
        finishUpdate(main);

        restartOnAnotherDay(main);
        // Waits until today's check has run and the last dialog is closed; with nothing newer, no
        // question must be asked.
        Host.idleUntil(() -> Utils.isSameDay(new Date(), new Date(pref.getLastHtmlUpdate()))
                && !ShadowDialog.getLatestDialog().isShowing(), 30);
        assertNull(Host.dialog());

        // "$12016" is group 1 followed by the text 2016: Java reads no more digits than there are
        // groups. Only seminar's date moves later, 10/20 against 10/01.
        File copy = Host.serveEdited(SETTING, "(seminar.zip\",\\s*\"UpDate\": \")[^\"]*", "$12016/10/20 09:00:00");
        Files.write(new File(copy, "wsew/2016/3/content/seminar/ja/seminar/index.html").toPath(), "new".getBytes());

        restartOnAnotherDay(main);
        Host.idleUntil(() -> Host.dialog() != null, 30);
        AlertDialog dialog = Host.dialog();
        assertEquals(context.getString(R.string.updating_check), shadowOf(dialog).getMessage());
        Host.press(dialog, AlertDialog.BUTTON_POSITIVE);
        finishUpdate(main);

        Map<String, String> dates = savedDates();
        assertEquals(date("2016/10/20 09:00:00"), dates.get("seminar"));
        // News keeps its first date: only the newer directory is downloaded again.
        assertEquals(date("2016/10/01 10:00:00"), dates.get("news"));
        assertEquals("new", new String(Files.readAllBytes(new File(html, "ja/seminar/index.html").toPath())));
    }

    @Test
    public void aPendingUpdateIsForcedOnRestartTheSameDay() throws Exception {
        ActivityController<MainActivity> main = startMain(context);
        finishUpdate(main);

        // The flag stands for an update left pending; the restart on the same day must run it
        // without asking.
        pref.setHtmlUpdateFlg(true);
        main.pause().stop().restart().resume();
        finishUpdate(main);
        assertFalse(pref.getHtmlUpdateFlg());
    }
}
