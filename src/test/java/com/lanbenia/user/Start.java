/*
 * Test helpers that start the app under Robolectric against the local HTTPS update server, plus a
 * start test that prints the splash texts, the main page URL and the update dialog. serve starts
 * the server once per JVM over a temporary directory and recopies stubs/data/user into it before
 * each test, so serveUpdate can rewrite update.json without touching stubs. served wraps each test
 * between serve and settle. settle waits until no other thread is running code from the app
 * package and then drains the main looper. waitFor polls while idling the main looper, so results
 * that background threads post there reach the UI.
 */
package com.lanbenia.user;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import h5server.UpdateServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does, under Robolectric, against the update server's stand-in (stubs/),
 * and prints what the user sees: {@code mvn -q test -Dtest=Start}. The tests start it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Root of the served directory; null until the first serve starts the server, which is not
     * stopped here.
     */
    private static Path served;

    /** Serves a fresh copy of stubs/data at https://h5.example. */
    static Path serve() throws Exception {
        // The server is started only once, since a second bind of port 443 would fail; later calls
        // only refresh the files.
        if (served == null) {
            served = Files.createTempDirectory("h5-server");
            UpdateServer.start(served.toFile());
        }
        Files.createDirectories(served.resolve("user"));
        try (var files = Files.list(Paths.get("stubs/data/user"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // REPLACE_EXISTING restores any update.json that an earlier test rewrote.
                Files.copy(f, served.resolve("user").resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return served.resolve("user");
    }

    /** For each test: stubs/data served afresh, and the app's background threads waited for after. */
    static TestRule served() {
        // settle runs in finally, so even a failing test waits out its background threads before
        // the next test starts.
        return (test, description) -> new Statement() {
            @Override public void evaluate() throws Throwable {
                serve();
                try { test.evaluate(); } finally { settle(); }
            }
        };
    }

    static MainActivity mainActivity() {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Changes the served update.json. */
    static void serveUpdate(String from, String to) throws Exception {
        Path json = served.resolve("user/update.json");
        // from must match the file's exact text, spacing included; if it is not found the file is
        // rewritten unchanged.
        Files.write(json, new String(Files.readAllBytes(json), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the manifest's launcher activity. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent is resolved from the package, so the first screen starts as a
        // launcher would start it instead of by naming a class.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launcher).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, idling the main looper each round so posted
        // callbacks run; the last assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the app's background threads to end and runs what they posted. */
    static void settle() throws InterruptedException {
        // Done when no thread other than this one has a stack frame from a class in
        // com.lanbenia.user, i.e. the updater and download threads have ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t != Thread.currentThread()
                && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("com.lanbenia.user."))));
        // Runs whatever those threads posted before they ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView web(Activity main) {
        // The WebView is taken to be the first child of the content view.
        return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    static File bundleIndex() {
        // Where H5Updater unpacks the bundle for appKey user.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "h5/user/index.html");
    }

    @Test
    public void start() throws Exception {
        serve();
        Activity splash = launch();
        ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
        // The second and third TextViews of the splash's inner group are printed.
        ViewGroup texts = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println("Splash: " + ((TextView) texts.getChildAt(1)).getText() + " / " + ((TextView) texts.getChildAt(2)).getText());
        waitFor(() -> bundleIndex().isFile());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println("WebView: " + web(main).getUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
    }
}
