/*
 * Tests of H5Updater and ApkUpdater as the app uses them, against the served stubs. They cover a
 * newer bundle being unpacked and loaded, the fallback chain when pages fail to load, a failed
 * bundle leaving the current one in use, and concurrent checks. They also cover the APK path
 * through the dialogs, the install-permission settings screen and the installer intent. updater
 * builds an H5Updater with MainActivity's settings whose callback records onH5Updated and log
 * messages in events, so tests can assert exactly what happened and in which order. dialog waits
 * for a dialog by its title, and ok presses the positive button and runs the main looper.
 */
package com.lanbenia.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Appended from updater threads, so each access locks the list itself.
     */
    private final List<String> events = new ArrayList<>();

    @Rule
    public final TestRule served = Start.served();

    private static String bundleUrl() {
        // File URI of the unpacked index.html, which resolveStartUrl returns once a bundle exists.
        return Uri.fromFile(Start.bundleIndex()).toString();
    }

    private H5Updater updater() {
        return new H5Updater(app, MainActivity.BASE_URL, MainActivity.APP_KEY, MainActivity.APP_VERSION_CODE, new H5Updater.Callback() {
            @Override public void onH5Updated() { synchronized (events) { events.add("updated"); } }
            // APK offers are ignored, so events holds only bundle updates and log lines.
            @Override public void onApkUpdate(int code, String name, String notes, String path, long size) {}
            @Override public void onLog(String msg) { synchronized (events) { events.add(msg); } }
        });
    }

    @Test
    public void newerBundleIsUnpackedAndLoadedThenOpenedAtNextStart() throws Exception {
        // MainActivity's own check installs the served bundle and then loads it; the wait ends
        // once the WebView shows the bundle's file URI.
        WebView web = Start.web(Start.mainActivity());
        Start.waitFor(() -> bundleUrl().equals(web.getUrl()));
        // Even for file: pages, both file-to-file and universal access stay off.
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs() || web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(new String(Files.readAllBytes(Start.bundleIndex().toPath()), "UTF-8").contains("H5 2"));
        // A new MainActivity starts from the installed bundle at once.
        assertEquals(bundleUrl(), Start.web(Start.mainActivity()).getUrl());
    }

    @Test
    public void failedLoadFallsBackBundleBuiltInOnlineErrorPage() {
        // Installs the bundle first, so the chain starts from it.
        updater().check();
        WebView web = Start.web(Start.mainActivity());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each reported error moves one step: bundle, then asset page, then the online page, then
        // an inline error page.
        String[] expected = {bundleUrl(), "file:///android_asset/www/user/index.html", "https://h5.example/user/index.html"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], web.getUrl());
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "failed", web.getUrl());
        }
        // The last step loads HTML text instead of a URL, and it must hold the failure message and
        // a reload action.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("网络连接失败") && page.contains("重新加载"));
    }

    @Test
    public void failedBundleLeavesCurrentOneInUse() throws Exception {
        H5Updater updater = updater();
        updater.check();
        String url = updater.resolveStartUrl();
        byte[] v2 = Files.readAllBytes(Start.bundleIndex().toPath());

        // Version 3 names a zip the server lacks: fetch fails with 404, nothing is unpacked and
        // the stored version stays 2.
        Start.serveUpdate("\"h5Version\": 2", "\"h5Version\": 3");
        Start.serveUpdate("/user/h5-2.zip", "/user/h5-3.zip");
        updater.check();
        // The path now serves the APK file, which unzips to no index.html, so the check fails
        // before the live directory is touched.
        Start.serveUpdate("/user/h5-3.zip", "/user/app-20.apk"); // not a bundle
        updater.check();

        // Exactly one update and two logged failures; the start URL and the bytes of index.html
        // are still those of version 2.
        assertEquals(List.of("updated", "H5 bundle: java.io.IOException: HTTP 404 https://h5.example/user/h5-3.zip",
                "H5 bundle: java.io.IOException: bundle has no index.html"), events);
        assertEquals(url, updater.resolveStartUrl());
        assertArrayEquals(v2, Files.readAllBytes(Start.bundleIndex().toPath()));
    }

    @Test
    public void concurrentChecksUnpackOnce() throws Exception {
        // Two separate updaters race; UNPACK_LOCK lets one unpack, and the other then finds
        // version 2 stored and returns with no update and no log.
        Thread other = new Thread(updater()::check);
        other.start();
        updater().check();
        other.join();
        assertEquals(List.of("updated"), events);
        assertTrue(Start.bundleIndex().isFile());
    }

    private static AlertDialog dialog(String title) throws Exception {
        // Waits until the latest dialog has this title, so earlier dialogs do not count.
        Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as the next dialog or a started intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void apkUpdateAsksLeaveThenDownloadsAndInstalls() throws Exception {
        // 3145728 bytes is 3 × 1048576, shown after the version name as 3MB.
        Start.serveUpdate("\"apkSize\": 58", "\"apkSize\": 3145728");
        // Without install permission, confirming the update first asks for it and then opens the
        // unknown-sources settings for this package.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity main = Start.mainActivity();
        AlertDialog update = dialog("版本更新");
        String msg = shadowOf(update).getMessage().toString();
        assertTrue(msg, msg.contains("1.2.0（3MB）\n修复已知问题"));

        ok(update);
        ok(dialog("需要授权"));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lanbenia.user", settings.getDataString());

        // With permission granted the same update dialog is confirmed again, and this time the APK
        // is downloaded and the installer intent started.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ok(update);
        Start.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the intent's content URI through the resolver goes through ApkUpdater.Provider
        // and must yield the served APK bytes.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/user/app-20.apk")), in.readAllBytes());
        }
    }

    @Test
    public void apkDownloadOfMissingFileShowsFailure() throws Exception {
        // apkPath now names a file the server lacks, so download fails with HTTP 404 and the
        // failure dialog names the path.
        Start.serveUpdate("/user/app-20.apk", "/user/app-21.apk");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Start.mainActivity();
        ok(dialog("版本更新"));
        String msg = shadowOf(dialog("下载失败")).getMessage().toString();
        assertTrue(msg, msg.contains("/user/app-21.apk") && msg.contains("404"));
    }
}
