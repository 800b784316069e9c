/*
 * Robolectric tests of the push path, run largely through the Zentatra library classes and their
 * shared preferences file. Messages arrive as GCM RECEIVE broadcasts, and the tests check the
 * posted notification and the flags in SharedPref. When MainActivity is in front, they also check
 * the dialog and the chain of MainActivity intents that first updates content and then opens the
 * news. Registration results arrive as REGISTRATION broadcasts, and Host reads back from
 * StubServer the requests the app sent, including what changes once the server answers with code
 * 99. Announcements are checked with ZentatraAnnounce.check, which opens a viewer only while the
 * network is up and the announcement is unread.
 */
package jp.co.obnoto.expoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.zentatra.ZentatraAnnounce;
import com.zentatra.ZentatraDefaultViewer;
import com.zentatra.ZentatraGcmReceiver;

import java.util.List;
import java.util.Map;

import jp.co.obnoto.expoapp.activity.DialogActivity;
import jp.co.obnoto.expoapp.activity.LocalHtmlActivity;
import jp.co.obnoto.expoapp.activity.MainActivity;
import jp.co.obnoto.expoapp.activity.MainActivity.HtmlUpdateParam;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.LanguageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Push message, push registration and reports, announcement. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Context context;
    /**
     * Preferences file the push library keeps its state in: the uuid, the deny and withdraw flags,
     * and the current and past message ids.
     */
    private SharedPreferences zentatra;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.serveContent();
        context = RuntimeEnvironment.getApplication();
        zentatra = context.getSharedPreferences(context.getPackageName() + ".zentatra", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    private ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> main = ContentUpdateTest.startMain(context);
        ContentUpdateTest.finishUpdate(main);
        return main;
    }

    /** GCM delivers a message to the app. */
    private void receive(String message) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("message", message).putExtra("badge", "3").putExtra("sound", "default").putExtra("mid", "1f");
        context.sendBroadcast(push);
        Host.idleFor(java.time.Duration.ZERO);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushPostsANotificationShowsTheDialogAndItsYesUpdatesThenOpensTheNews() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // Makes MainActivity the top of the only running task, the case in which the push is
        // expected to start DialogActivity besides posting the notification.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(context, MainActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(front));
        WebView web = main.get().findViewById(R.id.topWebview);
        // Loading a blank page first means a later top page URL can only come from the reload the
        // push triggers.
        web.loadUrl("about:blank");

        receive("新しいお知らせがあります");

        Notification notification = notifications().get(0);
        assertEquals("新しいお知らせがあります", shadowOf(notification).getContentText());
        assertEquals(3, notification.number);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
        // getSavedIntent gives the intent that the notification's PendingIntent would open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(HtmlUpdateParam.UPDATE_FOR_NOTIFICATION, open.getSerializableExtra(MainActivity.HTML_UPDATE));
        assertEquals("45", open.getStringExtra("zentatra_mid"));
        SharedPref pref = new SharedPref(context);
        assertTrue(pref.getNotificationFlg());
        assertTrue(pref.getHtmlUpdateFlg());
        // its broadcast reloads the top page
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/top/index.html"));

        // DialogActivity shows the message in an AlertDialog; pressing Yes must finish it and hand
        // an UPDATE_FOR_NOTIFICATION intent back toward MainActivity.
        Intent dialogIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        Activity dialogActivity = Host.start(dialogIntent).get();
        AlertDialog dialog = Host.dialog();
        assertEquals("新しいお知らせがあります", shadowOf(dialog).getMessage());
        Host.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogActivity.isFinishing());
        Intent update = shadowOf(dialogActivity).getNextStartedActivity();
        assertEquals(HtmlUpdateParam.UPDATE_FOR_NOTIFICATION, update.getSerializableExtra(MainActivity.HTML_UPDATE));

        // Two steps: MainActivity first updates the content and starts itself with
        // UPDATED_FOR_NOTIFICATION, clearing the update flag, and only that second intent makes it
        // open the news screen.
        main.newIntent(update);
        Intent updated = Host.idleUntilStarted(main.get(), 30);
        assertEquals(HtmlUpdateParam.UPDATED_FOR_NOTIFICATION, updated.getSerializableExtra(MainActivity.HTML_UPDATE));
        assertFalse(pref.getHtmlUpdateFlg());
        main.newIntent(updated);
        Intent news = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LocalHtmlActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(R.id.topNews, news.getIntExtra("mode", 0));
    }

    @Test
    public void receiverPostsNothingWhenDeniedOrWithoutMessageAndUploadsNoFailedRegistration() throws Exception {
        // While zentatra_notice_deny is "1" nothing may be posted; once it is removed, a push
        // without a message must post nothing either, and neither case sets the NEW-mark flag.
        zentatra.edit().putString("zentatra_notice_deny", "1").commit();
        receive("denied");
        zentatra.edit().remove("zentatra_notice_deny").commit();
        receive(null);
        assertTrue(notifications().isEmpty());
        assertFalse(new SharedPref(context).getNotificationFlg());

        // A failed registration carries error instead of registration_id, so there is no token to
        // upload.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(context.getPackageName())
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // Waits half a second and then runs the main looper, so an upload, had one been started,
        // would be recorded before the check.
        Thread.sleep(500);
        Host.idleFor(java.time.Duration.ZERO);
        assertTrue(StubServer.appReachRequests.stream().noneMatch(r -> r.get("path").equals("/api/1/register/")));
    }

    @Test
    public void startRegistersAndReportsOpenedPushesRegistrationUploadsAndWithdrawStopsIt() throws Exception {
        ContentUpdateTest.startMain(context);
        // The device uuid is the MD5 of "push" followed by ANDROID_ID, computed with the library's
        // own md5.
        String uuid = ZentatraGcmReceiver.md5("push" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        assertEquals(uuid, zentatra.getString("uuid", null));
        // Starting MainActivity, even without finishing the content update, must start GCM
        // registration and send the language segment.
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        Host.appReachRequest("segment", "segment_value", String.valueOf(LanguageManager.getZentatraLanguageValue(new SharedPref(context))));

        // MainActivity opened from a notification: its message id is reported and kept in the history
        Host.closeActivities();
        // zentatra=true marks a start from a notification: the report carries the uuid and message
        // id, then zentatra_mid is emptied and the id moves to the history.
        Host.start(new Intent(context, MainActivity.class).putExtra("zentatra", true).putExtra("zentatra_mid", "45"));
        assertEquals(uuid, Host.appReachRequest("report", "apns_id", "45").get("uuid"));
        assertEquals("", zentatra.getString("zentatra_mid", null));
        assertEquals("45", zentatra.getString("zentatra_mid_history", null));

        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(context.getPackageName())
                .putExtra("registration_id", "reg-1"));
        // The new registration id is uploaded as devicetoken, together with the uuid and the
        // service code from the app's settings.
        Map<String, String> register = Host.appReachRequest("register", "devicetoken", "reg-1");
        assertEquals(uuid, register.get("uuid"));
        assertEquals("YOUR_SERVICE_CODE", register.get("service_code"));

        // the server tells the app to stop
        StubServer.appReachResultCode = "99";
        // With result code 99 the library sets zentatra_withdraw to "1", which the test waits for.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(context.getPackageName())
                .putExtra("registration_id", "reg-2"));
        Host.idleUntil(() -> "1".equals(zentatra.getString("zentatra_withdraw", null)), 10);
        Host.closeActivities();
        // A new process with the stored uuid removed and no services recorded, opened from a
        // notification again.
        Host.newProcess();
        zentatra.edit().remove("uuid").commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Host.start(new Intent(context, MainActivity.class).putExtra("zentatra", true).putExtra("zentatra_mid", "46"));
        // A withdrawn app computes no uuid, stores none, drops the message id and starts no
        // registration service.
        assertEquals("", ZentatraGcmReceiver.uuid);
        assertNull(zentatra.getString("uuid", null));
        assertEquals("", zentatra.getString("zentatra_mid", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void announcementOpensTheViewerUntilMarkedRead() throws Exception {
        MainActivity main = startMain().get();
        // While the announcement is unread, check returns true and starts ZentatraDefaultViewer.
        assertTrue(ZentatraAnnounce.check(main));
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ZentatraDefaultViewer.class.getName(), viewer.getComponent().getClassName());
        Activity page = Host.start(viewer).get();
        assertEquals("http://app.app-reach.com/announce/index.html",
                shadowOf((WebView) page.findViewById(R.id.zentatra_webview)).getLastLoadedUrl());
        // Close only finishes the viewer; the announcement stays unread, so check opens it again.
        page.findViewById(R.id.zentatra_close_button).performClick();
        assertTrue(page.isFinishing());

        assertTrue(ZentatraAnnounce.check(main));
        page = Host.start(shadowOf(main).getNextStartedActivity()).get();
        // Cancel finishes the viewer and marks the announcement read: check then returns false and
        // starts nothing.
        page.findViewById(R.id.zentatra_cancel_button).performClick();
        assertTrue(page.isFinishing());
        assertFalse(ZentatraAnnounce.check(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void announcementNeedsTheNetwork() throws Exception {
        MainActivity main = startMain().get();
        // With no active network, check returns false without starting a viewer.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ZentatraAnnounce.check(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
