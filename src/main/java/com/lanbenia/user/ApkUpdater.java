/*
 * Downloads an APK on a background thread into the cache directory as update.apk and hands it to
 * the system installer through a content URI that the nested Provider serves. download reports
 * once on the main thread, and the File given to onDone is what install expects. install sends
 * only the file name in a content URI under AUTHORITY, and Provider.openFile resolves that last
 * path segment back against the cache directory, so both sides depend on the same directory.
 * canInstall and requestInstallPermission cover the per-app permission that installing an APK
 * needs from API 26 on.
 */
package com.lanbenia.user;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * APK 整包更新：下载到缓存目录，经本应用的 Provider 交给系统安装器。
 */
public class ApkUpdater {

    /**
     * Receives the single result of download on the main thread: onDone with the written file, or
     * onFail with a message that names the path and the exception text.
     */
    public interface Progress {
        void onDone(File apk);
        void onFail(String err);
    }

    /**
     * Authority that install puts into the URI; Provider is reached through it.
     */
    private static final String AUTHORITY = "com.lanbenia.user.apk";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Below API 26 installing unknown apps is not a per-app permission, so true is returned
     * without asking; canRequestPackageInstalls exists only from API 26.
     */
    public static boolean canInstall(Context ctx) {
        return Build.VERSION.SDK_INT < 26 || ctx.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * The data URI is package: plus this package, e.g. package:com.lanbenia.user in the tests;
     * nothing reports back, so canInstall has to be asked again afterwards.
     */
    public static void requestInstallPermission(Activity activity) {
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(i);
    }

    /** 后台下载 baseUrl + path；结果回到主线程。 */
    public static void download(final Context ctx, final String baseUrl, final String path, final Progress progress) {
        // Handler on the main looper, so Progress runs on the UI thread whichever thread called
        // download.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                // Fixed name: each download overwrites the previous update.apk, and install later
                // serves it by this name.
                final File apk = new File(ctx.getCacheDir(), "update.apk");
                String err = null;
                // The stream is closed before the result is posted, so the file is complete when
                // onDone sees it; a non-200 status from fetch also lands in this catch as an
                // IOException.
                try (OutputStream out = new FileOutputStream(apk)) {
                    H5Updater.fetch(baseUrl + path, out);
                } catch (IOException e) {
                    err = "下载 " + path + " 失败：" + e.getMessage();
                }
                // Effectively final copy so the posted Runnable can capture the outcome; null
                // means success.
                final String fail = err;
                main.post(new Runnable() {
                    @Override public void run() { if (fail == null) progress.onDone(apk); else progress.onFail(fail); }
                });
            }
        }).start();
    }

    public static void install(Context ctx, File apk) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("content://" + AUTHORITY + "/" + apk.getName()), APK_TYPE);
        // The read grant lets the installer open the URI through Provider; NEW_TASK lets a
        // non-Activity context start it.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /** 只读提供缓存目录中下载好的 APK。 */
    public static class Provider extends ContentProvider {
        /**
         * Nothing to set up; true reports that the provider loaded.
         */
        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment is resolved against this app's cache dir and opened read-only
            // whatever mode is asked for; a missing file throws FileNotFoundException.
            File f = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every URI reports the APK type.
         */
        @Override public String getType(Uri uri) { return APK_TYPE; }
        /**
         * Only file bytes are served; query and the write methods do nothing and return null or 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
