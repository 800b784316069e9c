package jp.co.obnoto.expoapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zentatra.ZentatraGcmReceiver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jp.co.obnoto.expoapp.db.SettingDatabase;
import jp.co.obnoto.expoapp.util.Utils;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The host's part under Robolectric: the launcher, the main looper and the stub server. */
public class Host {

    /** The stub server with its own content, once per JVM, answering AppReach with "0". */
    public static void serveContent() throws Exception {
        // The server and its request list are static and outlive a test, so each setUp resets the
        // result code a test may have set to "99" and drops requests an earlier test left behind.
        StubServer.start(StubServer.CONTENT);
        StubServer.appReachResultCode = "0";
        StubServer.appReachRequests.clear();
    }

    /**
     * A new install: Robolectric keeps the app's static fields between tests, where a device
     * would start a new process, so the cached html folder, database and AppReach uuid go.
     */
    public static void newProcess() throws Exception {
        // Only an install's cached state is reset here; the SharedPreferences files are left
        // alone.
        ZentatraGcmReceiver.uuid = "";
        // These names must match the private static fields in Utils and SettingDatabase; a rename
        // there makes getDeclaredField throw NoSuchFieldException here.
        Field dir = Utils.class.getDeclaredField("htmlFileDir");
        dir.setAccessible(true);
        dir.set(null, null);
        Field db = SettingDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
    }

    /** The AppReach stand-in's request to an endpoint with the given parameter, once it has come. */
    public static Map<String, String> appReachRequest(String endpoint, String key, String value) throws InterruptedException {
        // A holder, because the lambda cannot assign a local; add() returns true, which ends the
        // wait.
        List<Map<String, String>> found = new ArrayList<>();
        idleUntil(() -> {
            // The list is read under its own lock so that requests added while the loop runs don't
            // break the iteration.
            synchronized (StubServer.appReachRequests) {
                for (Map<String, String> request : StubServer.appReachRequests) {
                    // The path keeps its trailing slash: "segment" matches only "/api/1/segment/".
                    // A request without the key simply doesn't match.
                    if (request.get("path").equals("/api/1/" + endpoint + "/") && value.equals(request.get(key))) {
                        return found.add(request);
                    }
                }
            }
            return false;
        }, 10);
        return found.get(0);
    }

    /** A copy of the stub content, to change and serve. */
    public static File contentCopy() throws IOException {
        Path copy = Files.createTempDirectory("content");
        Path from = StubServer.CONTENT.toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields each directory before its contents, and the root first, so every
            // folder exists before a file is copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return copy.toFile();
    }

    /** Serves a copy of the stub content with each match in one of its files replaced; returns the copy. */
    public static File serveEdited(String path, String regex, String replacement) throws IOException {
        File copy = contentCopy();
        Path file = new File(copy, path).toPath();
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // replaceAll reads the replacement as a pattern too: "$" and "\" in it must be escaped.
        Files.write(file, text.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
        StubServer.start(copy);
        return copy;
    }

    /** Runs the main looper until the activity starts another; returns its intent. */
    public static Intent idleUntilStarted(Activity activity, int seconds) throws InterruptedException {
        // A one-slot array, because the lambda cannot assign a local. getNextStartedActivity
        // removes what it returns, so the intent is kept here.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, seconds);
        return started[0];
    }

    /** Presses a dialog's button; its listener runs from the main looper. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click only posts the listener to the main looper; idling runs it before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert dialog, when it is showing. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded. Gives null when no such
        // dialog is showing.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    public static void idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // A long product, so a large count of seconds cannot overflow int; 10 gives 10000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is tested before any wait, so one that already holds returns at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets background threads work; idling then runs whatever they posted to the
            // main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void idleFor(Duration duration) {
        // Advances the looper's clock, running delayed tasks that come due, such as timers.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Starts the manifest's launcher activity. */
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(launcher);
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the activity that an intent names, as the host does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, as a real launch would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /** Ends the activities a test started, so that none of their timers outlives it. */
    public static void closeActivities() {
        for (ActivityController<?> controller : started) {
            try {
                // One failing controller must not stop the others from closing.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused or destroyed by the test
            }
        }
        started.clear();
    }
}
