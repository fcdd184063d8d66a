/*
 * Hosts the ERP web pages in one WebView and connects the native helpers to it on create: the
 * JavaScript bridge named "Android", the page client, the download listener and a LocationService.
 * State that the page controls is kept in public fields, which those helpers read and set. Answers
 * go back to the page as JavaScript run through evaluateJs. This class uses that shared state to
 * handle the back key, scanner results and the end of location updates.
 */
package ro.nexuserp.phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.bridge.BluetoothPrinter;
import app.bridge.DownloadBlocker;
import app.bridge.JsBridge;
import app.bridge.LocationService;
import app.bridge.NexusWebViewClient;

/**
 * Shows the ERP pages in a full-screen WebView and joins the app.bridge parts: the "Android"
 * JavaScript interface, the page client, the download blocker and the location service.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so helpers such as DelayedAction reach the page without an activity reference; each
     * onCreate replaces it with the newest activity's WebView.
     */
    public static WebView webView;

    public MainActivity activity;
    public Context appContext;
    public LocationService locationService;
    public BluetoothPrinter scanner;
    public String scanId;
    public String appTitle = "";
    /**
     * Empty means no fixed back target; onBackPressed then falls back to page history.
     */
    public String backTarget = "";
    public boolean backEnabled = true;
    public String initUrl;
    public String statusText;
    public String printMode;
    public int jpegQuality;
    public int printWidth;
    public int printHeight;
    public Uri fileUri;
    /**
     * Holds 200 or 300 to choose which page callback a barcode result answers; any other value
     * answers nothing.
     */
    public int pendingScanType;
    public boolean useRingtone = true;

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no network, which counts as
        // unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        appContext = getApplicationContext();
        // Read before the WebView is built because the last step of onCreate loads it.
        initUrl = getString(R.string.init_url);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before the first loadUrl so the starting page can already call Android
        // methods.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.setWebViewClient(new NexusWebViewClient(this));
        webView.setDownloadListener(new DownloadBlocker(this));
        setContentView(webView);
        locationService = new LocationService(this, appContext);

        // Asks for the camera once at start, with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
        webView.requestFocus();
        webView.loadUrl(initUrl);
    }

    /**
     * Stops the GPS updates that the location service asked for.
     */
    @Override
    protected void onDestroy() {
        // The null check covers a service that holds no LocationManager, so shutdown does not
        // throw.
        if (locationService.locationManager != null) {
            locationService.locationManager.removeUpdates(locationService);
        }
        super.onDestroy();
    }

    /**
     * Runs the script in the page on the UI thread; bridge calls arrive off it.
     */
    public void evaluateJs(String script) {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts, so callers
        // on any thread can use this.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Does nothing while back is disabled; loads backTarget when set, else goes back in the
     * page history, else leaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (!backEnabled) {
            return;
        }
        // A set backTarget wins over history: it is loaded even when the WebView could go back.
        if (!backTarget.isEmpty()) {
            webView.loadUrl(backTarget);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Answers the page after a scan started by cameraQR4API (200) or cameraScanProdus (300); a
     * cancelled scan answers an empty code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult answers null for request codes it did not start, and those results
        // go to super unchanged.
        if (scan == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled scan has null contents, turned into "" so the callback always gets a string.
        String code = scan.getContents() == null ? "" : scan.getContents();
        if (pendingScanType == 200) {
            evaluateJs("Raspuns_cameraQR4API('" + code + "')");
        } else if (pendingScanType == 300) {
            evaluateJs("Raspuns_cameraScanProdus('" + scanId + "','" + code + "')");
        }
    }
}
