package com.lanbenia.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * 通用 H5 壳：自带离线资源 + 支付宝外链 + 热更新。
 */
public class MainActivity extends Activity {

    // ====================== 本 App 专属配置 ======================
    static final String BASE_URL  = "https://h5.example"; // 热更新服务器根地址
    /**
     * Together with BASE_URL, these are passed to H5Updater here and also read by SplashActivity,
     * so a change affects both update checks.
     */
    static final String APP_KEY   = "user";                     // 本用户端编译时固化的 KEY
    static final int    APP_VERSION_CODE = 19;                  // 本应用版本号
    /**
     * Used as the start page when no updater exists, and as both the base URL and the reload link
     * of the inline error page.
     */
    private static final String START_URL = "file:///android_asset/www/user/index.html";
    // ===================================================================================

    private static final int FILECHOOSER_RESULTCODE = 9527;

    private WebView web;
    /**
     * Pending chooser callback. Each one is answered once, with null when cancelled or replaced,
     * and then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private H5Updater updater;

    // 加载失败兜底：已下载包失败 -> 内置资源，否则 -> 在线地址；都失败 -> 错误页
    private boolean remoteTried = false;
    /**
     * Each fallback step runs at most once. Only onH5Updated resets both flags, so ordinary
     * navigation does not re-arm them.
     */
    private boolean assetTried  = false;

    // ---------------- 支付宝 ----------------
    private boolean isAlipayScheme(String url) {
        if (url == null) return false;
        // The prefix match is case-sensitive, so only these exact lowercase schemes leave the
        // WebView.
        return url.startsWith("alipays://") || url.startsWith("alipay://") || url.startsWith("alipaywap:");
    }

    /**
     * Opens the URL in whichever app handles it. If that throws, for example because no app
     * matches, it opens a fixed https page instead. A second failure is swallowed and the WebView
     * stays as it is.
     */
    private void launchExternal(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alipay.com/"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception ignored) {}
        }
    }

    // ---------------- 错误页 ----------------
    private void showErrorPage() {
        // The reload button links to START_URL, the bundled asset page, not to resolveStartUrl.
        String html = "<!doctype html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'><style>"
                + "body{font-family:sans-serif;background:#f5f5f5;display:flex;height:100vh;align-items:center;justify-content:center;flex-direction:column;color:#333}"
                + "h2{color:#0E9F6E;margin:0 0 8px}.btn{margin-top:22px;padding:12px 30px;background:#0E9F6E;color:#fff;border:none;border-radius:24px;font-size:16px;text-decoration:none}"
                + "</style></head><body>"
                + "<h2>网络连接失败</h2><p style='color:#888'>请检查网络后重试</p>"
                + "<a class='btn' href='" + START_URL + "'>重新加载</a></body></html>";
        // This page has no fallback of its own. If the asset page fails after its link is tapped,
        // the URL contains /android_asset/ and remoteTried is already true, so tryFallback shows
        // this page again.
        web.loadDataWithBaseURL(START_URL, html, "text/html", "utf-8", null);
    }

    /**
     * Chooses the next step from the URL the WebView reports. Example: a downloaded page under the
     * app's files directory fails, so isLocal is true and the asset start URL loads. If that also
     * fails, its /android_asset/ path skips the first branch and the remote URL loads. A third
     * failure shows the error page.
     */
    private void tryFallback() {
        String cur = web.getUrl();
        boolean isLocal = cur != null && cur.startsWith("file://") && cur.indexOf("/android_asset/") < 0;
        // The asset URL comes from the updater, so this step is skipped when there is no updater.
        if (isLocal && !assetTried && updater != null) {
            assetTried = true;
            web.loadUrl(updater.assetStartUrl());
            return;
        }
        if (!remoteTried) {
            remoteTried = true;
            // With no updater, START_URL stands in for the remote step.
            web.loadUrl(updater != null ? updater.remoteStartUrl() : START_URL);
            return;
        }
        showErrorPage();
    }

    // ---------------- WebViewClient ----------------
    private WebViewClient makeWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads keep the same check because the WebView calls only one of them,
                // depending on the platform level. Returning false lets the WebView load every
                // other URL itself.
                if (isAlipayScheme(url)) { launchExternal(url); return true; }
                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (isAlipayScheme(url)) { launchExternal(url); return true; }
                return false;
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Every error reported through this overload moves the chain one step.
                tryFallback();
            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP errors on images, scripts and other subresources are ignored. Only a failed
                // main page triggers the fallback.
                if (request != null && request.isForMainFrame()) tryFallback();
            }
        };
    }

    // ---------------- WebView ----------------
    private WebView makeWebView() {
        WebView wv = new WebView(this);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // 混合内容：允许 HTTPS 页面加载 HTTP 资源
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // 已下载的 H5 包从 files 目录以 file:// 加载（targetSdk 30 起默认禁止）；但本地页面的脚本不得读取其他本地文件或跨域访问
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setAllowContentAccess(true);
        s.setBlockNetworkImage(false); // 显式允许加载网络图片
        wv.setWebViewClient(makeWebViewClient());

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Passes the same WebView back through the transport, so window-opening requests
                // load in the current view.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(view);
                resultMsg.sendToTarget();
                return true;
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser that is still pending gets null first, so the page sees that request
                // as cancelled before the new one starts.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                mFilePathCallback = filePathCallback;
                // The intent is built from the page's own chooser parameters.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser opened. Clearing the field
                    // keeps onActivityResult from calling a callback that was already given up.
                    mFilePathCallback = null;
                    return false;
                }
            }
        });
        return wv;
    }

    // ---------------- 热更新 ----------------
    private void setupUpdater() {
        updater = new H5Updater(this, BASE_URL, APP_KEY, APP_VERSION_CODE, new H5Updater.Callback() {
            @Override public void onH5Updated() {
                // H5 bundle 已更新：静默刷新到新起始页
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            // Reset before loading the new bundle so it gets the full fallback
                            // chain again.
                            remoteTried = false; assetTried = false;
                            // Any failure is swallowed, and the current page stays.
                            web.loadUrl(updater.resolveStartUrl());
                        } catch (Throwable ignored) {}
                    }
                });
            }
            @Override public void onApkUpdate(int versionCode, String versionName, String notes, String downloadPath, long sizeBytes) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { promptApkUpdate(versionName, notes, downloadPath, sizeBytes); }
                });
            }
            @Override public void onLog(String msg) { /* 静默：不弹日志 */ }
        });
    }

    private void promptApkUpdate(String versionName, String notes, final String downloadPath, final long sizeBytes) {
        try {
            // Integer division in whole MiB. Example: 25,000,000 bytes gives 25000000/1024/1024 =
            // 23, shown as 23MB. Sizes under 1 MiB show 0MB, and a zero or negative size hides the
            // part.
            String size = sizeBytes > 0 ? ("（" + (sizeBytes/1024/1024) + "MB）") : "";
            String msg = "发现新版本 " + (versionName != null ? versionName : "") + size
                    + ((notes != null && notes.length() > 0) ? ("\n" + notes) : "")
                    + "\n\n更新后需要重新安装，是否现在更新？";
            new AlertDialog.Builder(this).setTitle("版本更新").setMessage(msg)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { d.dismiss(); startApkUpdate(downloadPath); }
                    }).setNegativeButton("稍后", null).show();
        } catch (Throwable ignored) {}
    }

    private void startApkUpdate(final String downloadPath) {
        // Without install permission nothing downloads. After granting it in settings, the user
        // must accept the update prompt again.
        if (!ApkUpdater.canInstall(this)) {
            new AlertDialog.Builder(this).setTitle("需要授权")
                    .setMessage("安装更新需要开启「允许安装未知应用」，点击确定前往设置。")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { ApkUpdater.requestInstallPermission(MainActivity.this); }
                    }).setNegativeButton("取消", null).show();
            return;
        }
        // The install permission is checked again once the file is ready, because it may have been
        // revoked during the download.
        ApkUpdater.download(this, BASE_URL, downloadPath, new ApkUpdater.Progress() {
            @Override public void onDone(File apk) {
                if (ApkUpdater.canInstall(MainActivity.this)) ApkUpdater.install(MainActivity.this, apk);
                else ApkUpdater.requestInstallPermission(MainActivity.this);
            }
            @Override public void onFail(String err) {
                new AlertDialog.Builder(MainActivity.this).setTitle("下载失败")
                        .setMessage(err == null ? "未知错误" : err)
                        .setPositiveButton("知道了", null).show();
            }
        });
    }

    // ---------------- 生命周期 ----------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = makeWebView();
        setContentView(web);
        setupUpdater();
        // A restored session keeps its own page, so the start URL is loaded only on a fresh
        // launch.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(updater != null ? updater.resolveStartUrl() : START_URL);
        }
        // 启动后后台检查（返回前台也会再查一次）
        if (updater != null) updater.checkAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updater != null) updater.checkAsync();
        // 返回前台：调用页面注册的 __zgsOnResume 回调（如有）
        if (web != null) {
            try {
                // The wrapper and its try/catch keep a missing or throwing hook from raising
                // script errors. The result is discarded.
                web.evaluateJavascript("(function(){try{ if(window.__zgsOnResume){ window.__zgsOnResume(); } }catch(e){}})()", null);
            } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A multi-item ClipData takes precedence over the single data URI. A cancelled pick or an
        // empty result passes null.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    // Example: three picked files give an array of three URIs, in ClipData order.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) results[i] = clipData.getItemAt(i).getUri();
                } else if (dataString != null) {
                    results = new Uri[]{ Uri.parse(dataString) };
                }
            }
            if (mFilePathCallback != null) { mFilePathCallback.onReceiveValue(results); mFilePathCallback = null; }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history and leaves the activity only when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) { web.goBack(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pairs with restoreState in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); if (web != null) web.saveState(outState); }
}
