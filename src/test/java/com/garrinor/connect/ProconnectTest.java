/*
 * Robolectric tests for the Proconnect activity, each launched fresh from the manifest's launcher
 * intent through Start. The tests pin down the main web view's settings and which of three web
 * views (loader, main, connection error) shows which page, online and offline. They also check
 * that a connectivity receiver is registered only while offline and removed on reconnect or
 * destroy, and cover locale-dependent pages and texts, HTTP auth host matching, the double-back
 * exit window and the "Android" script bridge. Connectivity is faked by swapping the active
 * network info: `online` is captured before each test so it can be put back.
 */
package com.garrinor.connect;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProconnectTest {

    /**
     * Expected page URLs are this prefix plus an asset file name, the form WebView uses for files
     * packed in the APK's assets folder.
     */
    private static final String ASSETS = "file:///android_asset/";
    private final Application context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final Intent connectivityChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Holds the default active network, which the online tests rely on being connected;
     * setOnline(true) puts it back after setOnline(false) cleared it.
     */
    private NetworkInfo online;
    /**
     * Set by each launch, so lifecycle calls like pause, stop and destroy act on the most recently
     * launched screen only.
     */
    private ActivityController<?> controller;

    @Before
    public void rememberNetwork() {
        // Must run before any test calls setOnline(false), or there would be nothing to restore
        // later.
        online = connectivity.getActiveNetworkInfo();
    }

    private Proconnect launch() throws Exception {
        // setup() drives the activity through create, start, resume and visible. The cast holds
        // only while the launcher activity is Proconnect.
        controller = Start.launch().setup();
        return (Proconnect) controller.get();
    }

    private void setOnline(boolean connected) {
        // A null active network is what the app sees as offline.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? online : null);
    }

    private static String loaded(WebView view) {
        // Any non-visible view (GONE or INVISIBLE) gives "hidden", so one equality check covers
        // both visibility and the last loaded URL.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view).getLastLoadedUrl() : "hidden";
    }

    private static boolean logged(String text) {
        // Matches a prefix of any captured log line of any tag, so text after the prefix can vary.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(text));
    }

    @Test
    public void startSetsUpTheMainViewAndCookies() throws Exception {
        Proconnect app = launch();
        WebSettings settings = app.mainView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getAllowFileAccessFromFileURLs());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void onlineStartShowsLoaderWhileMainPageLoadsHidden() throws Exception {
        Proconnect app = launch();
        assertEquals(ASSETS + "loadercompatible.html", loaded(app.loaderView));
        assertEquals(View.GONE, app.mainView.getVisibility());
        // The main page is already requested while its view is still GONE behind the loader.
        assertEquals("https://app.example", shadowOf(app.mainView).getLastLoadedUrl());
        assertEquals(View.GONE, app.connectionErrorView.getVisibility());
        // Online at start means no connectivity receiver is registered.
        assertFalse(shadowOf(context).hasReceiverForIntent(connectivityChange));
    }

    @Test
    public void loadedPageReplacesTheLoader() throws Exception {
        Proconnect app = launch();
        // Robolectric loads no real pages, so the finish is triggered by calling the registered
        // client directly.
        shadowOf(app.mainView).getWebViewClient().onPageFinished(app.mainView, app.url);
        assertEquals(View.GONE, app.loaderView.getVisibility());
        assertEquals(View.VISIBLE, app.mainView.getVisibility());
        assertTrue(logged("Does mainview accept cookies? true"));
    }

    @Test
    public void offlineStartShowsNoNetworkPageAndListens() throws Exception {
        setOnline(false);
        Proconnect app = launch();
        assertEquals(ASSETS + "nonetwork_en.html", loaded(app.connectionErrorView));
        assertEquals(View.GONE, app.mainView.getVisibility());
        assertEquals(View.GONE, app.loaderView.getVisibility());
        // Offline start is the only state that leaves a connectivity receiver registered.
        assertTrue(shadowOf(context).hasReceiverForIntent(connectivityChange));
    }

    @Test
    public void destroyedScreenStopsListening() throws Exception {
        setOnline(false);
        launch();
        controller.pause().stop().destroy();
        // Destroying the offline screen must remove the receiver it registered.
        assertFalse(shadowOf(context).hasReceiverForIntent(connectivityChange));
        setOnline(true);
        // The online half asserts nothing: it passes as long as destroying a screen that never
        // registered a receiver does not throw.
        launch();
        controller.pause().stop().destroy();
    }

    @Test
    public void connectivityBroadcastSwitchesOnlyWhenConnected() throws Exception {
        setOnline(false);
        Proconnect app = launch();
        // Headers mark the page that is shown: loading it again would drop them.
        Map<String, String> mark = Collections.singletonMap("shown", "once");
        // Reloads the current error page with the marker headers, so a later reload would show up
        // as lost headers.
        app.connectionErrorView.loadUrl(app.connectionErrorView.getUrl(), mark);

        context.sendBroadcast(connectivityChange);
        // Broadcasts are delivered on the paused main looper, so it must be idled before checking.
        shadowOf(getMainLooper()).idle();
        assertEquals(ASSETS + "nonetwork_en.html", loaded(app.connectionErrorView));
        // Headers still equal the marker, so a broadcast while still offline must not reload the
        // error page and must keep listening.
        assertEquals(mark, shadowOf(app.connectionErrorView).getLastAdditionalHttpHeaders());
        assertTrue(shadowOf(context).hasReceiverForIntent(connectivityChange));

        setOnline(true);
        context.sendBroadcast(connectivityChange);
        shadowOf(getMainLooper()).idle();
        // Once online, the same broadcast must bring back the loader and main page and unregister
        // the receiver.
        assertEquals(ASSETS + "loadercompatible.html", loaded(app.loaderView));
        assertEquals("https://app.example", shadowOf(app.mainView).getLastLoadedUrl());
        assertEquals(View.GONE, app.connectionErrorView.getVisibility());
        assertFalse(shadowOf(context).hasReceiverForIntent(connectivityChange));
    }

    @Test
    public void localeChoosesNoNetworkPageAndBackText() throws Exception {
        // Each row holds a resource qualifier (language-rREGION), the expected no-network page and
        // the expected back-press toast. French has no page of its own, so it expects the English
        // page with a different English text than the Swedish case.
        String[][] cases = {
                {"nl-rBE", "nonetwork_nl.html", "Druk nogmaals op de terug-knop om ProConnect te stoppen"},
                {"sv-rSE", "nonetwork_se.html", "Press the back button again to quit ProConnect"},
                {"fr-rFR", "nonetwork_en.html", "Please click BACK again to exit"}};
        setOnline(false);
        for (String[] locale : cases) {
            // Changes the configuration for the next launch; each iteration starts a new activity,
            // and earlier ones stay running.
            RuntimeEnvironment.setQualifiers(locale[0]);
            Proconnect app = launch();
            assertEquals(ASSETS + locale[1], loaded(app.connectionErrorView));
            // The first back press only shows the exit prompt.
            app.onBackPressed();
            assertEquals(locale[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void everyNamedPageShips() throws Exception {
        for (String page : new String[] {"loadercompatible.html", "nonetwork_en.html", "nonetwork_nl.html",
                "nonetwork_de.html", "nonetwork_se.html", "nonetwork_dk.html"}) {
            // open throws an IOException for a missing asset, so every listed page, including de
            // and dk which no locale case reaches, must be packaged.
            context.getAssets().open(page).close();
        }
    }

    @Test
    public void httpAuthAnswersOnlyTheAppHost() throws Exception {
        Proconnect app = launch();
        String granted = "jane.doe:PASSWORD_PLACEHOLDER";
        // The app host and its subdomains are granted in any letter case. "otherapp.example"
        // shares only a suffix and "app.example.org" only a prefix, so both must be cancelled:
        // matching is on whole domain labels.
        String[][] cases = {{"app.example", granted}, {"API.App.Example", granted},
                {"otherapp.example", "cancelled"}, {"app.example.org", "cancelled"}};
        for (String[] request : cases) {
            // A one-element array lets the anonymous handler write the result. It stays null,
            // failing the check, if the app neither proceeds nor cancels.
            String[] answer = {null};
            HttpAuthHandler handler = new HttpAuthHandler() {
                @Override
                public void proceed(String username, String password) {
                    answer[0] = username + ":" + password;
                }

                @Override
                public void cancel() {
                    answer[0] = "cancelled";
                }
            };
            shadowOf(app.mainView).getWebViewClient().onReceivedHttpAuthRequest(app.mainView, handler, request[0], "realm");
            // The host is used as the failure message, so a failing case names itself.
            assertEquals(request[0], request[1], answer[0]);
        }
    }

    @Test
    public void secondBackWithinTheDelayLeaves() throws Exception {
        Proconnect app = launch();
        app.onBackPressed();
        assertEquals("Press the back button again to quit ProConnect", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isFinishing());
        // Idling advances Robolectric's clock, so this second press falls 1400 ms after the first.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1400));
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void backAfterTheDelayStartsOver() throws Exception {
        Proconnect app = launch();
        app.onBackPressed();
        // With 1500 ms between presses the second one counts as a first again, so the exit window
        // closes after 1400 ms and no later than 1500 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        app.onBackPressed();
        assertFalse(app.isFinishing());
        // Two toasts: each press showed the prompt.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void stopLogsCookieState() throws Exception {
        launch();
        controller.stop();
        assertTrue(logged("Stopping the app"));
        assertTrue(logged("Cookies for .app.example: false"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void androidBridgeGivesTheDisplaySize() throws Exception {
        Proconnect app = launch();
        // The bridge object is called reflectively because the test has no compile-time reference
        // to its class. The comparison with a boxed int passes only if the getters return int.
        Object android = shadowOf(app.mainView).getJavascriptInterface("Android");
        assertEquals(360, android.getClass().getMethod("getWidth").invoke(android));
        assertEquals(640, android.getClass().getMethod("getHeight").invoke(android));
    }
}
