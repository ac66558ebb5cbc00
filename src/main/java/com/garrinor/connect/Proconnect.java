/*
 * Hosts the app's web page in a WebView, with local asset pages shown while loading and when
 * offline. onCreate chooses a locale-specific no-network page and back-button text, configures the
 * three WebViews, hands them to an InternetChecker, sets up cookies and then starts the checker,
 * which picks the first visible view. The main view's client swaps loader for main view after each
 * page load and answers HTTP auth for the app host. Cookies are persisted on stop, the checker is
 * stopped on destroy, and exiting takes two back presses.
 */
package com.garrinor.connect;

import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrinor.netty.NettyApp;

import java.util.Locale;

public class Proconnect extends AppCompatActivity {

    protected final String url = "https://app.example";
    protected String loaderUrl;
    /**
     * Default kept when the device locale matches none of the cases in localizeErrorUrls.
     */
    protected String noNetworkUrl = "file:///android_asset/nonetwork_en.html";
    protected WebView mainView;
    protected WebView loaderView;
    protected WebView connectionErrorView;
    protected String backButtonAgainText = "Please click BACK again to exit";

    /**
     * Only one of these two fields is assigned, chosen by API level in onCreate; onStop and
     * logCookieInfo follow the same split.
     */
    protected CookieSyncManager cookieSyncManager;
    protected CookieManager cookieManager;

    protected boolean doubleBackToExitPressedOnce = false;
    protected InternetChecker checker;

    public Proconnect() {
        loaderUrl = "file:///android_asset/loadercompatible.html";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        setContentView(R.layout.activity_proconnect);

        // Both localizations must run before the checker is configured, since
        // setNoNetworkWebViewWithUrl receives the current value of noNetworkUrl and would
        // otherwise keep the English default.
        this.localizeErrorUrls();
        this.localizeBackButtonText();

        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        checker = new InternetChecker();
        // getMainWebView also assigns mainView, which the cookie setup below passes to
        // setAcceptThirdPartyCookies, so this call has to come first.
        checker.setMainWebViewWithUrl(this.getMainWebView(extras), url);
        checker.setNoNetworkWebViewWithUrl(this.getNoNetworkWebView(), noNetworkUrl);
        checker.setLoaderWebView(this.getLoaderWebView(), loaderUrl);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.cookieManager = CookieManager.getInstance();
            this.cookieManager.setAcceptCookie(true);
            this.cookieManager.setAcceptThirdPartyCookies(this.mainView, true);
        } else {
            this.cookieSyncManager = CookieSyncManager.createInstance(this);
        }

        // The application context is used both here and in onDestroy, so the receiver is
        // unregistered from the same context it was registered with.
        checker.start(this.getApplicationContext(), filter);
    }

    /**
     * Logs only on Lollipop and later, because cookieManager stays null on older versions.
     */
    private void logCookieInfo() {
        if (this.cookieManager != null ) {
            Log.d("Proconnect", "Cookies for .app.example: " + (this.cookieManager.getCookie(".app.example") != null));
            Log.d("Proconnect", "Does mainview accept cookies? " + this.cookieManager.acceptCookie() + ". Does mainview have cookies? " + this.cookieManager.hasCookies());
        }
    }

    private void localizeErrorUrls() {
        Locale locale = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = getResources().getConfiguration().getLocales().get(0);
        } else{
            locale = getResources().getConfiguration().locale;
        }
        Log.i("Proconnect", "Detected locale: " + locale.toString());
        // Locale.toString joins language and country with an underscore, e.g. "de_DE"; a locale
        // such as "de_AT" matches no case and keeps the English default page.
        switch(locale.toString()) {
            case "nl_NL":
            case "nl_BE":
                noNetworkUrl = "file:///android_asset/nonetwork_nl.html";
                Log.i("Proconnect", "Using nonetwork_nl.html as no network message");
                break;
            case "en_US":
            case "en_GB":
            case "en_AU":
                noNetworkUrl = "file:///android_asset/nonetwork_en.html";
                Log.i("Proconnect", "Using nonetwork_en.html as no network message");
                break;
            case "de_DE":
                noNetworkUrl = "file:///android_asset/nonetwork_de.html";
                Log.i("Proconnect", "Using nonetwork_de.html as no network message");
                break;
            case "sv_SE":
                noNetworkUrl = "file:///android_asset/nonetwork_se.html";
                Log.i("Proconnect", "Using nonetwork_se.html as no network message");
                break;
            case "da_DK":
                noNetworkUrl = "file:///android_asset/nonetwork_dk.html";
                Log.i("Proconnect", "Using nonetwork_dk.html as no network message");
                break;
            default:
                break;
        }
    }

    private void localizeBackButtonText() {
        Locale locale = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = this.getResources().getConfiguration().getLocales().get(0);
        } else{
            locale = this.getResources().getConfiguration().locale;
        }
        Log.i("Proconnect", "Detected locale: " + locale.toString());
        switch(locale.toString()) {
            case "nl_NL":
            case "nl_BE":
                backButtonAgainText = "Druk nogmaals op de terug-knop om ProConnect te stoppen";
                Log.i("Proconnect", "Using the Dutch translation for the back button text");
                break;
            case "en_US":
            case "en_GB":
            case "en_AU":
            // Swedish and Danish devices get the English text here, although localizeErrorUrls
            // gives them their own no-network pages.
            case "sv_SE":
            case "da_DK":
                backButtonAgainText = "Press the back button again to quit ProConnect";
                Log.i("Proconnect", "Using the English translation for the back button text");
                break;
            case "de_DE":
                backButtonAgainText = "Drücken Sie noch einmal auf die zurück-Taste, um ProConnect zu beenden";
                Log.i("Proconnect", "Using the German translation for the back button text");
                break;
            default:
                break;
        }
    }

    /**
     * Looks the view up again on every call, including from the main view's onPageFinished, and
     * reassigns loaderView each time.
     */
    private WebView getLoaderWebView() {
        loaderView = findViewById(R.id.webview_loader);
        return loaderView;
    }

    private WebView getMainWebView(Bundle extras) {
        mainView = findViewById(R.id.webview_main);
        // Together with LOAD_NO_CACHE below, clearing the cache makes pages load from the network
        // rather than from earlier copies.
        mainView.clearCache(true);
        final WebSettings mainViewSettings = mainView.getSettings();
        mainViewSettings.setJavaScriptEnabled(true);
        mainViewSettings.setUseWideViewPort(true);
        mainViewSettings.setLoadWithOverviewMode(true);
        mainViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mainViewSettings.setAllowFileAccessFromFileURLs(true);
        mainView.setWebViewClient(new WebViewClient(){

            // Fires after every page load in the main view, not just the first. This is what
            // reveals the main view, because the InternetChecker only starts the load and leaves
            // the main view hidden.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("Proconnect main webview", "Loaded url: " + url);
                Log.i("Proconnect main webview", "User agent string: " + mainViewSettings.getUserAgentString());
                Log.i("Proconnect main webview", "JavaScript enabled: " + mainViewSettings.getJavaScriptEnabled());

                getLoaderWebView().setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);

                Log.i("Proconnect main webview", "Hidden loader view en shown main view");

                Proconnect.this.logCookieInfo();
            }

            @Override
            public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.i("Proconnect main webview", "Received an authorisation request for realm: " + realm);
                if (isAppHost(host)) {
                    handler.proceed(getString(R.string.http_auth_username), getString(R.string.http_auth_password));
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            private boolean isAppHost(String host) {
                String appHost = Uri.parse(Proconnect.this.url).getHost();
                if (host == null || appHost == null) {
                    return false;
                }
                String requested = host.toLowerCase(Locale.ROOT);
                String expected = appHost.toLowerCase(Locale.ROOT);
                return requested.equals(expected) || requested.endsWith("." + expected);
            }
        });

        Log.i("Proconnect", "Injecting Netty implementation for web sockets...");
        NettyApp nettyApp = new NettyApp();
        mainView.addJavascriptInterface(nettyApp, "Netty");

        Log.i("Proconnect", "Injecting android object...");
        // The size is read once while the view is configured, so the page always receives the
        // display size from the time of creation.
        final Point size = new Point();
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);

        // Exposes the display size to the page as window.Android
        mainView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public int getWidth() {
                return size.x;
            }

            @JavascriptInterface
            public int getHeight() {
                return size.y;
            }

        }, "Android");

        return mainView;
    }



    private WebView getNoNetworkWebView() {
        connectionErrorView = findViewById(R.id.webview_error);

        // Same no-cache setup as the main view, applied to the bundled no-network page.
        connectionErrorView.clearCache(true);

        connectionErrorView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("Proconnect err webview", "Loaded url: " + url);
                Log.i("Proconnect err webview", "User agent string: " + connectionErrorView.getSettings().getUserAgentString());
                Log.i("Proconnect err webview", "JavaScript enabled: " + connectionErrorView.getSettings().getJavaScriptEnabled());

            }

        });

        WebSettings settings = connectionErrorView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccessFromFileURLs(true);

        return connectionErrorView;
    }

    @Override
    protected void onStop() {

        this.logCookieInfo();

        Log.i("Proconnect", "Stopping the app");
        // Mirrors the branch in onCreate: on Lollipop and later cookieManager is set and flush
        // persists cookies; before that only cookieSyncManager exists and sync does the
        // equivalent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.cookieManager.flush();
        } else {
            this.cookieSyncManager.sync();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if start registered the receiver and a later connection has not already
        // unregistered it.
        checker.stop(this.getApplicationContext());
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Require a second back press within 1.5 seconds to exit
        if (doubleBackToExitPressedOnce)
        {
            super.onBackPressed();
        }
        else
        {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, backButtonAgainText, Toast.LENGTH_SHORT).show();
            // A Handler created without a Looper argument uses this thread's looper, so the flag
            // resets on the UI thread 1500 ms later; a back press before then finds the flag true
            // and exits.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    doubleBackToExitPressedOnce = false;
                }
            }, 1500);
        }
    }
}
