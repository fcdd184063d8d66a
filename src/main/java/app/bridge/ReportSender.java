/*
 * Downloads a report and opens the resulting local file in another app. fetchReport stores the
 * JSON returned by the downloader. ReportRunnable then reads that JSON and calls openFile with the
 * file path and extension. openFile exposes the file through a FileProvider uri, guesses a MIME
 * type from the extension, and starts either a viewer or a share chooser, as openMode says.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ro.nexuserp.phone.MainActivity;

public final class ReportSender {
    /**
     * Shared by all instances. Because the LinkedBlockingQueue has no bound, extra tasks queue up,
     * so the pool stays at its 5 core threads and never grows toward 128.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    public final Handler handler;
    public final ReportDownloader downloader;
    public final MainActivity mainActivity;
    public final String openMode;
    public JSONObject report;
    public final String reportName;

    public ReportSender(MainActivity mainActivity, ReportDownloader downloader, String openMode) {
        this.mainActivity = mainActivity;
        // Bound to the main looper so posted work runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.downloader = downloader;
        // Fixed here, so the name checks in fetchReport and ReportRunnable always pass.
        this.reportName = "RaportNexus";
        this.openMode = openMode;
    }

    /**
     * The params are not read. If the download throws, the exception is printed and report keeps
     * its previous value, which is null before any success.
     */
    public final void fetchReport(Object[] params) {
        try {
            if (this.reportName.equals("RaportNexus")) {
                this.report = this.downloader.download();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openFile(String path, String extension) {
        File file = new File(path);
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared with that authority. Otherwise getUriForFile throws, and nothing here catches
        // it.
        Uri uri = FileProvider.getUriForFile(mainActivity.getApplicationContext(), mainActivity.getApplicationContext().getPackageName() + ".provider", file);
        // Unlisted extensions fall back to application/<extension>, for example "docx" gives
        // "application/docx". The comparisons below ignore case.
        String mimeType = "application/".concat(extension);
        if (extension.equalsIgnoreCase("pdf")) {
            mimeType = "application/pdf";
        } else if (extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("html")) {
            mimeType = "text/html";
        } else if (extension.equalsIgnoreCase("txt") || extension.equalsIgnoreCase("csv")) {
            mimeType = "text/plain";
        } else if (extension.equalsIgnoreCase("xml")) {
            mimeType = "text/xml";
        } else if (extension.equalsIgnoreCase("png")) {
            mimeType = "image/png";
        } else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
            mimeType = "image/jpeg";
        } else if (extension.equalsIgnoreCase("gif")) {
            mimeType = "image/gif";
        } else if (extension.equalsIgnoreCase("mpeg")) {
            mimeType = "audio/mpeg";
        } else if (extension.equalsIgnoreCase("aac")) {
            mimeType = "audio/aac";
        } else if (extension.equalsIgnoreCase("wav")) {
            mimeType = "audio/wav";
        } else if (extension.equalsIgnoreCase("ogg")) {
            mimeType = "audio/ogg";
        } else if (extension.equalsIgnoreCase("midi")) {
            mimeType = "audio/midi";
        } else if (extension.equalsIgnoreCase("wma")) {
            mimeType = "audio/x-ms-wma";
        } else if (extension.equalsIgnoreCase("mp4")) {
            mimeType = "video/mp4";
        } else if (extension.equalsIgnoreCase("wmv")) {
            mimeType = "video/x-ms-wmv";
        }
        // Only "share", in any case, builds a chooser; every other openMode opens a viewer.
        boolean isShare = this.openMode.equalsIgnoreCase("share");
        Context context = mainActivity.appContext;
        Intent intent = null;
        if (isShare) {
            Toast.makeText(context, "Descarca si retransmite ".concat(file.getName()), Toast.LENGTH_LONG).show();
            ShareCompat.IntentBuilder shareBuilder = new ShareCompat.IntentBuilder(mainActivity.activity);
            shareBuilder.setType(mimeType);
            shareBuilder.setStream(uri);
            shareBuilder.setChooserTitle("Distribuie fi\u015fierul ".concat(extension.toUpperCase()));
            intent = shareBuilder.createChooserIntent();
        } else {
            Toast.makeText(context, "Descarca si afiseaza ".concat(file.getName()), Toast.LENGTH_SHORT).show();
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType);
        }
        // Besides NO_HISTORY and NEW_TASK, the read and write URI grants are added so the
        // receiving app can open the content uri.
        Intent launchIntent = intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            context.startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can handle the intent; the extension is shown in upper
            // case.
            Toast.makeText(context, ":( Pe telefon nu sunt instalate aplica\u0163ii care deschid fi\u015fiere de tipul ".concat(extension.toUpperCase()), Toast.LENGTH_LONG).show();
        }
    }
}
