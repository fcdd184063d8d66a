/*
 * Stops every WebView download: each download start only shows a short toast, and no file is
 * fetched.
 */
package app.bridge;

import android.webkit.DownloadListener;
import android.widget.Toast;

import ro.nexuserp.phone.MainActivity;

public final class DownloadBlocker implements DownloadListener {
    public final MainActivity activity;

    public DownloadBlocker(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Toast.makeText(this.activity.appContext, "Descarcarea este interzisa :(", Toast.LENGTH_SHORT).show();
    }
}
