/*
 * Steers the main WebView's navigation and page lifecycle. handleUri lets http and https load in
 * place, passes tel and mailto links to other apps, and blocks every other scheme; both
 * shouldOverrideUrlLoading overloads go through it. onPageStarted checks the network: when offline
 * it replaces the page with an inline notice. When online it resets the activity's back state.
 * onPageFinished sets the window title only when the network is up.
 */
package app.bridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ro.nexuserp.phone.MainActivity;
import ro.nexuserp.phone.R;

public final class NexusWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public NexusWebViewClient(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    /**
     * Returning false lets the WebView load the uri itself; returning true cancels the load. A
     * scheme starting with "http" covers both http and https.
     */
    public final boolean handleUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme.startsWith("http")) {
            return false;
        }
        if (scheme.startsWith("tel")) {
            // Opens the dialer with the number already filled in, then reloads so the page is not
            // left mid-navigation.
            activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));
            MainActivity.webView.reload();
        }
        if (scheme.startsWith("mailto")) {
            // Opens a mail app addressed to the link's target, then reloads the same way as for
            // tel.
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            MainActivity.webView.reload();
        }
        // Both tel and mailto, and any other scheme, end here, so the WebView never loads them.
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        return handleUri(request.getUrl());
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return handleUri(Uri.parse(url));
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        if (!MainActivity.isNetworkAvailable(activity.appContext)) {
            return;
        }
        if (activity.appTitle == "") {
            // Falls back to the app name from the resources when no title has been set.
            activity.appTitle = activity.getString(R.string.app_name);
        }
        activity.activity.setTitle(activity.appTitle);
        super.onPageFinished(MainActivity.webView, url);
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        if (!MainActivity.isNetworkAvailable(activity.appContext)) {
            // The notice page itself is a data: url and loads as it is.
            if (url.startsWith("data:")) return;
            MainActivity.webView.stopLoading();
            activity.activity.setTitle("Re\u00eencerc\u0103m conectarea ...");
            // Shows an inline HTML notice telling the user there is no internet connection.
            MainActivity.webView.loadData("<!DOCTYPE html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /><title></title></head><body><h1>Nu exista conexiune la internet!</h1><p>Dac\u0103 \u00een c\u00e2teva secunde nu se realizeaz\u0103 o conexiune, v\u0103 rug\u0103m s\u0103 \u00eenchide\u0163i aplica\u0163ia, s\u0103 remedia\u0163i problema \u015fi apoi s\u0103 reveni\u0163i.</p><p>V\u0103 mul\u0163umim!</p></body></html>", "text/html", "UTF-8");
            try {
                // Pauses the calling thread for 2 s after the notice is queued; an interruption is
                // only printed.
                Thread.sleep(2000L);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Each online page start clears the back target and turns back handling on again.
        activity.backTarget = "";
        activity.backEnabled = true;
        super.onPageStarted(webView, url, bitmap);
    }
}
