/*
 * Swaps between a loader, a main and a no-network WebView according to device connectivity. All
 * three setters must be called before start, because the activation paths dereference all three
 * views and throw when the view or URL they need is missing. start checks connectivity once. When
 * offline, it shows the no-network page and registers itself for connectivity broadcasts;
 * onReceive re-checks on each one and, once online, shows the loader, loads the main page and
 * unregisters. When online at start, the receiver is never registered.
 */
package com.garrinor.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

public class InternetChecker extends BroadcastReceiver {

    private WebView mainWebView;
    private WebView loaderWebView;
    private WebView noNetworkWebView;

    private String mainUrl;
    private String loaderUrl;
    private String noNetWorkUrl;
    /**
     * True only between the registerReceiver call in start and the matching unregister in stop.
     * This lets stop be called repeatedly, from onReceive and again from an activity's onDestroy,
     * without unregistering twice, which Context.unregisterReceiver rejects with an exception.
     */
    private boolean listening;

    public void setMainWebViewWithUrl(WebView mainWebView, String url) {
        this.mainWebView = mainWebView;
        this.mainUrl = url;
    }

    public void setNoNetworkWebViewWithUrl(WebView noNetworkWebView, String url) {
        this.noNetworkWebView = noNetworkWebView;
        this.noNetWorkUrl = url;
    }

    public void setLoaderWebView(WebView loaderWebView, String url) {
        this.loaderWebView = loaderWebView;
        this.loaderUrl = url;
    }

    public void start(Context context, IntentFilter intentFilter) {
        boolean isConnected = this.isConnected(context);
        // Only listen for connectivity changes while there is no connection yet
        if (!isConnected) {
            context.registerReceiver(this, intentFilter);
            this.listening = true;
        }
        this.handleConnectionState(isConnected);
    }

    public void stop(Context context) {
        if (this.listening) {
            context.unregisterReceiver(this);
            this.listening = false;
        }
    }

    /**
     * Runs for every connectivity broadcast while registered, including ones where the network is
     * still down; then the no-network view is shown again without reloading its page.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = this.isConnected(context);
        this.handleConnectionState(isConnected);
        if (isConnected) {
            this.stop(context);
        }
    }

    public void handleConnectionState(boolean isConnected) {
        if (isConnected) {
            Log.i("InternetChecker", "Internetchecker detected internet connection.");
            activateLoaderWebview();
        }
        else {
            Log.i("InternetChecker", "Internetchecker detected NO internet connection.");
            activateNoNetworkWebView();
        }
    }

    /**
     * A network that is still connecting counts as connected; a null active network, meaning no
     * default network, counts as offline.
     */
    private boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }
        else {
            return false;
        }
    }

    private void activateMainWebView() {
        Log.i("InternetChecker", "Activating main webview");
        if (mainWebView == null) {
            throw new NullPointerException("Main WebView must not be null");
        }
        if (mainUrl == null) {
            throw new NullPointerException("Main URL must not be null");
        }
        mainWebView.loadUrl(mainUrl);
    }

    private void activateNoNetworkWebView() {
        if (noNetworkWebView == null) {
            throw new NullPointerException("No network WebView must not be null");
        }
        if (noNetWorkUrl == null) {
            throw new NullPointerException("No network URL must not be null");
        }
        Log.i("InternetChecker", "Activating no network webview");
        noNetworkWebView.setVisibility(View.VISIBLE);
        // Comparing with the view's current URL keeps repeated offline broadcasts from reloading
        // the same page each time.
        if (!noNetWorkUrl.equals(noNetworkWebView.getUrl())) {
            noNetworkWebView.loadUrl(noNetWorkUrl);
        }
        mainWebView.setVisibility(View.GONE);
        loaderWebView.setVisibility(View.GONE);
    }

    private void activateLoaderWebview() {
        if (loaderWebView == null) {
            throw new NullPointerException("Loader WebView must not be null");
        }
        if (loaderUrl == null) {
            throw new NullPointerException("Loader URL must not be null");
        }
        Log.i("InternetChecker", "Activating loader webview");
        // The loader becomes visible before the main page load starts. The main view stays hidden
        // here and is only made visible by code outside this class, such as a WebViewClient on it.
        loaderWebView.setVisibility(View.VISIBLE);
        if (!loaderUrl.equals(loaderWebView.getUrl())) {
            loaderWebView.loadUrl(loaderUrl);
        }
        mainWebView.setVisibility(View.GONE);
        noNetworkWebView.setVisibility(View.GONE);

        this.activateMainWebView();
    }
}
