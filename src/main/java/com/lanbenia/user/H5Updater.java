/*
 * Fetches {baseUrl}/{appKey}/update.json, installs a newer H5 bundle under files/h5/{appKey} and
 * forwards a newer APK version to the caller. check parses the JSON and calls updateBundle, which
 * downloads the zip named by h5Path, unpacks it into a sibling .tmp directory, swaps it in only if
 * it holds index.html and records h5Version in SharedPreferences. After that, check offers the APK
 * through Callback.onApkUpdate when versionCode is above the running one. resolveStartUrl prefers
 * the unpacked index.html and falls back to the packaged asset. checkAsync keeps one check thread
 * per instance, while UNPACK_LOCK serialises unpacking across instances; fetch is also used by
 * ApkUpdater.
 */
package com.lanbenia.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * H5 热更新：读取 {baseUrl}/{appKey}/update.json，
 * 新版 H5 包下载解压到 files/h5/{appKey}/（完整后才替换旧包），新版 APK 交给回调。
 */
public class H5Updater {

    /**
     * Callbacks run on the thread that runs check, which under checkAsync is a background thread,
     * not the main thread.
     */
    public interface Callback {
        void onH5Updated();
        void onApkUpdate(int versionCode, String versionName, String notes, String downloadPath, long sizeBytes);
        void onLog(String msg);
    }

    // 启动页与主页面的更新器可能同时运行：同一时刻只允许一个解压
    private static final Object UNPACK_LOCK = new Object();

    private final String baseUrl;
    private final String appKey;
    private final int versionCode;
    private final Callback callback;
    /**
     * Live bundle directory, files/h5/{appKey}; updateBundle replaces it whole.
     */
    private final File dir;
    private final File cacheDir;
    /**
     * Holds version_{appKey}, the h5Version last installed. All instances open the same file,
     * which lets a second updater skip a bundle the first already unpacked.
     */
    private final SharedPreferences prefs;
    /**
     * Guarded by this; true while a checkAsync thread runs, so repeated calls return at once.
     */
    private boolean running = false;

    public H5Updater(Context ctx, String baseUrl, String appKey, int versionCode, Callback callback) {
        this.baseUrl = baseUrl;
        this.appKey = appKey;
        this.versionCode = versionCode;
        this.callback = callback;
        this.dir = new File(ctx.getFilesDir(), "h5/" + appKey);
        this.cacheDir = ctx.getCacheDir();
        this.prefs = ctx.getSharedPreferences("h5_updater", Context.MODE_PRIVATE);
    }

    /**
     * Start page packaged in the APK assets, used while no bundle is unpacked.
     */
    public String assetStartUrl() { return "file:///android_asset/www/" + appKey + "/index.html"; }

    public String remoteStartUrl() { return baseUrl + "/" + appKey + "/index.html"; }

    /**
     * Checks the disk on each call, so a bundle installed by an earlier check is used at the next
     * start; the result is a file: URI to the unpacked index.html or else the asset URL.
     */
    public String resolveStartUrl() {
        File index = new File(dir, "index.html");
        return index.isFile() ? Uri.fromFile(index).toString() : assetStartUrl();
    }

    /**
     * Synchronized like the reset in the thread's finally, so running is read and written under
     * one lock; the flag clears even if check throws.
     */
    public synchronized void checkAsync() {
        if (running) return;
        running = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try { check(); } finally { synchronized (H5Updater.this) { running = false; } }
            }
        }).start();
    }

    /** 阻塞检查，在后台线程调用。 */
    public void check() {
        JSONObject info;
        // A failure to fetch or parse ends the whole check: neither the bundle nor the APK is
        // looked at.
        try {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            fetch(baseUrl + "/" + appKey + "/update.json", json);
            info = new JSONObject(json.toString("UTF-8"));
        } catch (Exception e) {
            log("update.json: " + e);
            return;
        }
        try {
            // Bundle errors are logged but do not stop the APK check below. A missing h5Version
            // reads as 0, which with nothing stored is not newer than the default 0, so nothing is
            // downloaded.
            if (updateBundle(info.optInt("h5Version"), info.optString("h5Path")) && callback != null) callback.onH5Updated();
        } catch (Exception e) {
            log("H5 bundle: " + e);
        }
        // A missing versionCode reads as 0 and offers nothing; with the app at 19, a served 20
        // calls onApkUpdate.
        int apkVersion = info.optInt("versionCode");
        if (apkVersion > versionCode && callback != null) {
            callback.onApkUpdate(apkVersion, info.optString("versionName"), info.optString("notes"),
                    info.optString("apkPath"), info.optLong("apkSize"));
        }
    }

    private boolean updateBundle(int version, String path) throws IOException {
        // Held across the download and the swap: when two updaters race, the second waits, then
        // reads the version the first stored and returns false.
        synchronized (UNPACK_LOCK) {
            String key = "version_" + appKey;
            // Only strictly newer versions go on: stored 2 and served 2 returns false, served 3
            // proceeds.
            if (version <= prefs.getInt(key, 0)) return false;
            // Per-appKey zip in the cache, deleted in the finally below whether unpacking worked
            // or not.
            File zip = new File(cacheDir, "h5-" + appKey + ".zip");
            try (OutputStream out = new FileOutputStream(zip)) { fetch(baseUrl + path, out); }
            // Unpacks beside the live directory, into h5/{appKey}.tmp, so the live bundle stays
            // whole until the rename; leftovers from an earlier failed run are cleared first.
            File tmp = new File(dir.getPath() + ".tmp");
            deleteAll(tmp);
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                // Directories come both from directory entries and from each file's parent, since
                // a zip need not list its directories.
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    File f = new File(tmp, e.getName());
                    if (e.isDirectory()) { f.mkdirs(); continue; }
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) { copy(in, out); }
                }
            } finally {
                zip.delete();
            }
            // Checked before dir is touched: a download that is not a bundle, such as an APK,
            // throws here and the old bundle stays in place.
            if (!new File(tmp, "index.html").isFile()) throw new IOException("bundle has no index.html");
            // The old bundle goes only after the new one has passed the check; renameTo then moves
            // tmp into its place.
            deleteAll(dir);
            if (!tmp.renameTo(dir)) throw new IOException("cannot move bundle to " + dir);
            // commit writes synchronously, so the version is stored before the lock is released
            // and another updater reads it.
            prefs.edit().putInt(key, version).commit();
            return true;
        }
    }

    /** GET url into out; any status but 200 is an IOException naming it. */
    static void fetch(String url, OutputStream out) throws IOException {
        // The caller owns out and closes it; the connection is always disconnected in the finally.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 15 s to connect and 30 s per read, so a stalled server ends in an IOException
            // instead of blocking the update thread.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " " + url);
            try (InputStream in = c.getInputStream()) { copy(in, out); }
        } finally {
            c.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Copies 8 KB at a time until read returns -1; out is left open.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /**
     * Depth-first: children are deleted first because File.delete does not remove a non-empty
     * directory; a missing path lists as null and its delete just returns false.
     */
    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    /**
     * Messages are dropped when no callback was given.
     */
    private void log(String msg) { if (callback != null) callback.onLog(msg); }
}
