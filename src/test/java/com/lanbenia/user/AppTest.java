/*
 * Robolectric tests of the app's screens against the served update data. They cover the splash
 * hand-off to MainActivity, the start page without a bundle, links with custom app schemes, the
 * file chooser, window.open, the back key, the resume hook and page state across recreation. The
 * served rule gives each test a fresh copy of stubs/data and waits out the app's background
 * threads afterwards, so one test's downloads do not leak into the next. Tests reach the page
 * through Start.web, which takes the first child of the content view as the WebView.
 */
package com.lanbenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Asset start page for appKey user, as H5Updater.assetStartUrl builds it.
     */
    private static final String ASSET_START = "file:///android_asset/www/user/index.html";

    /**
     * Fresh served files before each test and settled background threads after it.
     */
    @Rule
    public final TestRule served = Start.served();

    @Test
    public void splashShowsBrandPrefetchesBundleThenOpensMain() throws Exception {
        // With the choreographer paused, only idleFor moves the main looper clock, so the splash
        // delay is measured to the millisecond.
        ShadowChoreographer.setPaused(true); // the clock moves only as the test says
        Activity splash = Start.launch();
        assertTrue(splash instanceof SplashActivity);
        // Splash layout: the root view carries the background colour, and its first child is a
        // group whose second child shows the app name.
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF0E9F6E, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals("艾琳健康", ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).getText().toString());

        // The splash runs an update check; waiting for the unpacked index.html ensures the bundle
        // is in place before the timer is tested.
        Start.waitFor(() -> Start.bundleIndex().isFile());
        // At 1599 ms nothing has started; one more millisecond reaches 1600, and the following
        // idle runs the posted start of MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1599));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash must finish once the main page is started.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startPageIsBuiltInPageWithoutBundle() throws Exception {
        // With h5Version 0 served, check never downloads, because 0 is not above the stored
        // default of 0, so no bundle exists and the asset page is used.
        Start.serveUpdate("\"h5Version\": 2", "\"h5Version\": 0");
        MainActivity main = Start.mainActivity();
        assertEquals(ASSET_START, Start.web(main).getUrl());
        // open throws if the asset that the start URL points to is not packaged.
        main.getAssets().open("www/user/index.html").close();
    }

    @Test
    public void alipayLinksOpenOutsideOtherLinksStay() {
        MainActivity main = Start.mainActivity();
        WebView web = Start.web(main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // checkActivities makes startActivity fail for intents that nothing resolves, so only
        // links registered through takes can open an activity.
        shadowOf(main.getApplication()).checkActivities(true);
        // At first only the web fallback page resolves.
        takes("https://www.alipay.com/");

        // no app takes the link: the Alipay site instead
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=1"));
        assertEquals("https://www.alipay.com/", shadowOf(main).getNextStartedActivity().getDataString());

        // Once an activity resolves each scheme, the link itself is started and the WebView is
        // told it was handled.
        for (String url : new String[] {"alipays://platformapi/startapp?appId=1", "alipay://pay", "alipaywap://pay"}) {
            takes(url);
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());
        }
        // Ordinary https links return false, so the WebView loads them itself and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://h5.example/user/pay.html"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Registers a viewer activity for ACTION_VIEW on exactly this URI, so the package manager
     * resolves it.
     */
    private static void takes(String url) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.viewer";
        app.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), app);
    }

    @Test
    public void fileChooserHandsPickedFilesOrNothingToPage() {
        MainActivity main = Start.mainActivity();
        WebView web = Start.web(main);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // Three picks in turn: a single data URI, a ClipData of two URIs, and a cancel.
        Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
        ClipData both = ClipData.newRawUri("files", one);
        both.addItem(new ClipData.Item(two));
        Intent many = new Intent();
        many.setClipData(both);

        // null stands for the user backing out and is delivered with RESULT_CANCELED.
        Intent[] results = {new Intent().setData(one), many, null};
        for (Intent result : results) {
            // Each call must claim the request and start a GET_CONTENT chooser; got::add records
            // what the page receives.
            assertTrue(chrome.onShowFileChooser(web, got::add, new Params()));
            ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
            shadowOf(main).receiveResult(chooser.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertEquals(3, got.size());
        // A single pick gives a one-element array, ClipData gives both URIs in order, and a cancel
        // gives null rather than an empty array.
        assertEquals(List.of(one), List.of(got.get(0)));
        assertEquals(List.of(one, two), List.of(got.get(1)));
        assertNull(got.get(2));
    }

    /**
     * Only createIntent feeds the chooser here; the other values describe a multi-select with no
     * type filter, no capture, no title and no file name hint.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
    }

    @Test
    public void windowOpenUsesSameWebView() {
        WebView web = Start.web(Start.mainActivity());
        // The transport in the message is where onCreateWindow must put the WebView for the new
        // window.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
        // The new window is the same WebView, so window.open loads in place.
        assertSame(web, transport.getWebView());
    }

    @Test
    public void backKeyGoesBackInPageThenLeaves() {
        MainActivity main = Start.mainActivity();
        WebView web = Start.web(main);
        // With history, back calls goBack once and the activity stays.
        shadowOf(web).setCanGoBack(true);
        pressBack(main);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());

        // Without history, back does not call goBack again and finishes the activity.
        shadowOf(web).setCanGoBack(false);
        pressBack(main);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(main.isFinishing());
    }

    /**
     * Both down and up are sent, as a real key press delivers them.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void returnToForegroundCallsPageHook() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = Start.web(controller.get());
        // A script run beforehand, so the assertion below can only pass if the return to
        // foreground runs another one.
        web.evaluateJavascript("1", null);
        // A full background-and-return cycle; the last script run must call
        // window.__zgsOnResume().
        controller.pause().stop().restart().start().resume();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__zgsOnResume()"));
    }

    @Test
    public void recreationKeepsPageState() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A hash route in history; after recreate the new WebView must report the same URL.
        shadowOf(Start.web(controller.get())).pushEntryToHistory("https://h5.example/user/index.html#/orders");
        controller.recreate();
        assertEquals("https://h5.example/user/index.html#/orders", Start.web(controller.get()).getUrl());
    }
}
