/*
 * Robolectric tests drive MainActivity the way a user reaches it: through the launcher, whose
 * delayed start intent is captured and replayed. Helpers read state from the WebView's shadow
 * (last loaded URL, back-history calls, registered JavaScript interfaces) and from the latest
 * dialog and toast. They also simulate a lost connection by clearing the active network. Dialog
 * and toast shadows are global within a test, so tests reset them between phases to avoid reading
 * an earlier launch's dialog.
 */
package com.calvito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://app.site.example/home.php";
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    /**
     * The same Application backs every helper, so shared preferences and the connectivity shadow
     * set here persist across both launches within one test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher and the MainActivity that it opens after its time-out. */
    private ActivityController<MainActivity> startFromLauncher() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // One second is enough: the splash test shows the launcher starts its target exactly at
        // the 1000 ms mark.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // MainActivity is built from the very intent the launcher started, so any extras the
        // launcher adds reach it as in a real launch.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.mainsite);
    }

    private static ShadowWebView shadowWebView(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    private static boolean followLink(MainActivity activity, String url) {
        // Calls the installed client directly, as the WebView would on a link click; true means
        // the client handled the URL itself rather than letting the WebView load it.
        return shadowWebView(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    private void goOffline() {
        // With no active network info, the activity's connectivity check sees the device as
        // offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        // The title view comes from the appcompat resources because the dialogs are androidx
        // AlertDialogs.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void mainPageLoadsOnlineAndWelcomesOnlyOnFirstStart() {
        MainActivity activity = startFromLauncher().get();
        // The first page is the site root, not the home.php page used by the other tests.
        assertEquals("https://app.site.example/", shadowWebView(activity).getLastLoadedUrl());
        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // -1 is WebSettings.LOAD_DEFAULT.
        assertEquals(-1, settings.getCacheMode());
        assertEquals("CustomWebViewClient", shadowWebView(activity).getWebViewClient().getClass().getSimpleName());
        assertEquals("Welcome", title(latestDialog()));
        assertTrue(latestDialog().isShowing());
        // After the first launch the firstStart flag is stored as false, which is why the second
        // launch below shows no dialog.
        assertFalse(app.getSharedPreferences("wsdpref", Context.MODE_PRIVATE).getBoolean("firstStart", true));

        // Clears the Welcome dialog so that a null here proves the second launch opened none.
        ShadowDialog.reset();
        startFromLauncher();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineAtStartShowsErrorPageAndOkFinishes() {
        goOffline();
        MainActivity activity = startFromLauncher().get();
        assertEquals(ERROR_PAGE, shadowWebView(activity).getLastLoadedUrl());
        AlertDialog dialog = latestDialog();
        assertEquals("No Internet Connection", title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog buttons post their click to the main looper, so the listener that finishes
        // the activity only runs once the looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goingOfflineShowsErrorPageOnLinkAndOnBack() {
        MainActivity activity = startFromLauncher().get();
        goOffline();
        // Offline, a link to the site is still taken over by the client, but it loads the error
        // page instead of the link.
        assertTrue(followLink(activity, "https://app.site.example/friends.php"));
        assertEquals(ERROR_PAGE, shadowWebView(activity).getLastLoadedUrl());
        assertEquals("No Internet Connection", title(latestDialog()));

        ShadowDialog.reset();
        webView(activity).loadUrl(HOME);
        // Even with history available, the offline check wins: the error page loads and goBack is
        // never invoked.
        shadowWebView(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(ERROR_PAGE, shadowWebView(activity).getLastLoadedUrl());
        assertEquals("No Internet Connection", title(latestDialog()));
        assertEquals(0, shadowWebView(activity).getGoBackInvocations());
    }

    @Test
    public void backGoesBackInHistoryElsePressTwiceWithinTwoSecondsToExit() throws InterruptedException {
        MainActivity activity = startFromLauncher().get();
        shadowWebView(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView(activity).getGoBackInvocations());

        shadowWebView(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("Press Again to Exit", ShadowToast.getTextOfLatestToast());
        // Waits just over two seconds of real time, so the next press falls outside the exit
        // window and counts as a first press again.
        Thread.sleep(2100);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals("Press Again to Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksLoadInWebViewOrGoToTheirAppOrItsStorePage() {
        MainActivity activity = startFromLauncher().get();
        assertTrue(followLink(activity, "https://app.site.example/friends.php"));
        assertEquals("https://app.site.example/friends.php", shadowWebView(activity).getLastLoadedUrl());

        // Each row gives the link, the page the WebView is expected to show after handing the link
        // off, the app name used in the "not installed" toast, and the package whose store page is
        // opened.
        String[][] cases = {
            {"whatsapp://send?text=hi", HOME, "WhatsApp", "com.whatsapp"},
            {"fb-messenger://share?link=x", HOME, "Messenger", "com.facebook.orca"},
            {"https://www.facebook.com/sharer.php?u=x", HOME, "Facebook", "com.facebook.katana"},
            {"https://share.site.example/invite?id=7", "https://app.site.example/messages.php", "Calvito", "com.calvito.app"},
        };
        for (String[] c : cases) {
            assertTrue(followLink(activity, c[0]));
            // While activity checking is off, every started intent is simply recorded, so each
            // link is handed out as an ACTION_VIEW intent with the link unchanged.
            Intent handed = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, handed.getAction());
            assertEquals(Uri.parse(c[0]), handed.getData());
            assertEquals(c[1], shadowWebView(activity).getLastLoadedUrl());
        }

        // no app takes the links: only a browser, for the store pages, is installed
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        web.addDataAuthority("play.google.com", null);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        for (String[] c : cases) {
            assertTrue(followLink(activity, c[0]));
            assertEquals(c[2] + " is not installed", ShadowToast.getTextOfLatestToast());
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + c[3]), store.getData());
            assertEquals(c[1], shadowWebView(activity).getLastLoadedUrl());
        }

        // For an intent: URL the client loads the decoded browser_fallback_url. When that extra
        // has no value, as in the malformed case, the raw URL itself is loaded.
        assertTrue(followLink(activity, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fapp.site.example%2Fscan.php;end"));
        assertEquals("https://app.site.example/scan.php", shadowWebView(activity).getLastLoadedUrl());
        String malformed = "intent://scan/#Intent;S.browser_fallback_url;end";
        assertTrue(followLink(activity, malformed));
        assertEquals(malformed, shadowWebView(activity).getLastLoadedUrl());
    }

    @Test
    public void homePageHandsUserIdFromCookieToPushServiceAndAddsInterface() {
        MainActivity activity = startFromLauncher().get();
        CookieManager.getInstance().setCookie(HOME, "xk=123456789abcdef");
        followLink(activity, HOME);
        // For the cookie value 123456789abcdef, the id logged and passed on is 123456789.
        assertEquals("Needle is there in the Haystack: 123456789", ShadowLog.getLogsForTag("CALVITO").get(0).msg);
        assertEquals("setExternalUserId: 123456789", ShadowLog.getLogsForTag("OneSignal").get(0).msg);
        assertTrue(shadowWebView(activity).getJavascriptInterface("javascript_object") instanceof MainActivity.JavascriptInterface);

        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(HOME, "session=abc");
        followLink(activity, HOME);
        // Without that cookie the id passed on is "0". Index 1 is read because the OneSignal log
        // list keeps the earlier entry.
        assertEquals("setExternalUserId: 0", ShadowLog.getLogsForTag("OneSignal").get(1).msg);
    }

    @Test
    public void javascriptBridgeShowsShareDialogUntilDestroyed() throws InterruptedException {
        ActivityController<MainActivity> controller = startFromLauncher();
        MainActivity activity = controller.get();
        followLink(activity, HOME);
        MainActivity.JavascriptInterface bridge =
                (MainActivity.JavascriptInterface) shadowWebView(activity).getJavascriptInterface("javascript_object");
        // the page calls the bridge on the WebView's own thread, not the main one
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread pageThread = new Thread(() -> bridge.showToast("Invite sent"));
        pageThread.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        pageThread.start();
        pageThread.join();
        assertNull(failure.get());
        // The dialog is only shown after the main looper runs, so the bridge must post its work to
        // the main thread rather than touch views directly.
        ShadowLooper.idleMainLooper();
        assertEquals("Invite sent", title(latestDialog()));
        assertEquals("Now share the link with your friends <3", message(latestDialog()));

        controller.destroy();
        // Destroying the activity removes the interface, so the page can no longer reach a dead
        // activity.
        assertNull(shadowWebView(activity).getJavascriptInterface("javascript_object"));
    }
}
