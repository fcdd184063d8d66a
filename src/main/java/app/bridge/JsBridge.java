/*
 * Exposes native features to the page in the activity's WebView. Page script calls each
 * @JavascriptInterface method, and a method that answers builds a JavaScript call string and hands
 * it to activity.evaluateJs. A Bluetooth scanner lives in activity.scanner across calls, while
 * each printed report uses a fresh BluetoothPrinter that is opened, written and closed in one
 * call. Camera photos and chosen files come back later through the two launchers registered in the
 * constructor, and barcode scans through IntentIntegrator. doCrtLocation and camera2Server pass
 * their strings through jsEscape before putting them inside single quotes.
 */
package app.bridge;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ro.nexuserp.phone.MainActivity;

public final class JsBridge {
    /**
     * Serves both as the MainActivity and as the holder of shared state such as scanner, scanId,
     * statusText and fileUri, which these methods read and write.
     */
    public final MainActivity activity;
    public final ActivityResultLauncher<Intent> fileChooserLauncher;
    public final ActivityResultLauncher<Intent> cameraLauncher;

    /**
     * Must run before the activity reaches STARTED, since registerForActivityResult throws after
     * that.
     */
    public JsBridge(MainActivity activity) {
        this.activity = activity;

        // Each registration gets its own key in the activity's result registry, so the two
        // launchers never share one. Handler tag 1 serves the file chooser and tag 2 the camera.
        fileChooserLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));

        cameraLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 2));
    }

    private static String jsEscape(String value) {
        if (value == null) return String.valueOf(value);
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs and otherwise takes the part of the
     * path after the last slash, so a file URI with path /x/poza.jpg gives poza.jpg. The cursor is
     * closed in finally even when the column is missing.
     */
    public final String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (displayNameIndex >= 0) {
                        result = cursor.getString(displayNameIndex);
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Builds a new scanner only when there is none or it lacks a device or socket. A scanner that
     * already has both is kept, even if codIdentificare names another device.
     */
    @JavascriptInterface
    public void openBarCodeScan(String codIdentificare) {
        if (activity.scanner == null || activity.scanner.device == null || activity.scanner.socket == null) {
            // The old scanner is closed first so its listener thread stops before the reference is
            // replaced.
            if (activity.scanner != null) activity.scanner.closeConnection();
            activity.scanner = new BluetoothPrinter(activity.activity, activity.appContext);
            activity.scanner.findPrinter(codIdentificare);

            if (activity.scanner.device != null) {
                activity.scanner.openConnection();
                if (activity.scanner.socket != null) {
                    Toast.makeText(activity.appContext, "Scannerul " + codIdentificare + " este pregatit ...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @JavascriptInterface
    public void closeBarCodeScan() {
        activity.scanId = "";
        if (activity.scanner != null) {
            activity.scanner.scannerId = "";
            activity.scanner.closeConnection();
            activity.scanner = null;
        }
    }

    /**
     * Replies to raspCkBarCodeScan with '1' when the scanner accepts a one-byte write and '0'
     * otherwise.
     */
    @JavascriptInterface
    public void ckBarCodeScan(String codIdentificare) {
        boolean stareImpr = false;
        try {
            if (activity.scanner != null && activity.scanner.device != null && activity.scanner.socket != null) {
                // probe the connection with one NUL byte; an empty write sends nothing
                try {
                    // On a new scanner whose connect failed, outputStream is still null here, and
                    // the exception is handled like a failed write.
                    activity.scanner.outputStream.write(0);
                    stareImpr = true;
                } catch (Exception e) {
                    Log.e("sendData", e.toString());
                    stareImpr = false;
                }
                if (stareImpr) {
                    activity.evaluateJs("raspCkBarCodeScan('" + "1" + "')");
                } else {
                    activity.scanner.closeConnection();
                    activity.evaluateJs("raspCkBarCodeScan('" + "0" + "')");
                    // The reconnect runs after the '0' reply, and codIdentificare is the identifier it
                    // searches for.
                    openBarCodeScan(codIdentificare);
                }
            } else {
                // Without a usable scanner the reply is '0' with no reconnect attempt.
                if (activity.scanner != null) {
                    activity.scanner.closeConnection();
                }

                activity.evaluateJs("raspCkBarCodeScan('" + "0" + "')");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A scanner made later by openBarCodeScan starts with scannerId null, so this call must follow
     * it for the id to reach raspBarCodeScan.
     */
    @JavascriptInterface
    public void idBarCodeScan(String identificator) {
        try {
            activity.scanId = identificator;
            if (activity.scanner != null)
                activity.scanner.scannerId = identificator;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void tiparesteRaportText(String numeImprimanta, String raportTxt) {
        Log.d("DEMOTEST", "tiparesteRaportText: numeImprimanta: " + numeImprimanta);
        // This log reads raportTxt, so it must not be null. Math.min keeps substring
        // in range for reports shorter than 100 characters.
        Log.d("DEMOTEST", "tiparesteRaportText: raportTxt: " + raportTxt.substring(0, Math.min(100, raportTxt.length())));
        // A separate instance, so the connection in activity.scanner is left alone. Nothing is
        // reported back to the page, whether or not the printer is found.
        BluetoothPrinter btObj = new BluetoothPrinter(activity.activity, activity.appContext);
        btObj.findPrinter(numeImprimanta);
        if (btObj.device != null) {
            btObj.openConnection();
            if (btObj.socket != null) {
                // openConnection also starts a listener thread, and closeConnection right after
                // sendReport stops it.
                btObj.sendReport(raportTxt);
                btObj.closeConnection();
            }
        }
    }

    @JavascriptInterface
    public void doCrtLocation(String codControl) {
        String stringLatitude = null, stringLongitude = null;
        String country = null, city = null, postalCode = null, addressLine = null;
        final String QUOTE = "'";
        String raspuns;

        // Reads whatever position the service holds right after startLocation, without waiting for
        // a fix.
        activity.locationService.startLocation();

        if (activity.locationService.gpsEnabled) {
            // A coordinate of exactly 0.0 is taken as no fix yet. The DelayedAction is scheduled
            // for 2 seconds later, but this call still replies at once with the values it has.
            if (activity.locationService.latitude == 0.0 || activity.locationService.longitude == 0.0) {
                new Handler().postDelayed(new DelayedAction(0, new ActivityResultHandler(this, 0)), 2000);
            }

            stringLatitude = String.valueOf(activity.locationService.latitude);
            stringLongitude = String.valueOf(activity.locationService.longitude);
            // Each of the four fields comes from the first address of its own getAddresses call,
            // and a null or empty list leaves that field empty.
            List<Address> addresses = activity.locationService.getAddresses(activity.appContext);
            country = addresses != null && addresses.size() > 0 ? addresses.get(0).getCountryName() : null;
            addresses = activity.locationService.getAddresses(activity.appContext);
            city = addresses != null && addresses.size() > 0 ? addresses.get(0).getLocality() : null;
            addresses = activity.locationService.getAddresses(activity.appContext);
            postalCode = addresses != null && addresses.size() > 0 ? addresses.get(0).getPostalCode() : null;
            addresses = activity.locationService.getAddresses(activity.appContext);
            addressLine = addresses != null && addresses.size() > 0 ? addresses.get(0).getAddressLine(0) : null;

            if (stringLatitude == null) stringLatitude = "0";
            if (stringLongitude == null) stringLongitude = "0";
            if (country == null) country = "";
            if (city == null) city = "";
            if (postalCode == null) postalCode = "";
            if (addressLine == null) addressLine = "";

            Log.d("doCrtLocation codControl: ", codControl);
            Log.d("doCrtLocation stringLatitude: ", stringLatitude);
            Log.d("doCrtLocation stringLongitude: ", stringLongitude);
            Log.d("doCrtLocation country: ", country);
            Log.d("doCrtLocation city: ", city);
            Log.d("doCrtLocation postalCode: ", postalCode);
            Log.d("doCrtLocation addressLine: ", addressLine);

            // Latitude and longitude come from String.valueOf on doubles, so they hold no quotes
            // and skip jsEscape. A reply looks like
            // RaspunsCrtLocation('c1','45.1','24.3','','','','').
            raspuns = "RaspunsCrtLocation(" +
                    QUOTE + jsEscape(codControl) + QUOTE + "," + QUOTE + stringLatitude + QUOTE + "," + QUOTE + stringLongitude + QUOTE + "," +
                    QUOTE + jsEscape(country) + QUOTE + "," + QUOTE + jsEscape(city) + QUOTE + "," + QUOTE + jsEscape(postalCode) + QUOTE + "," + QUOTE + jsEscape(addressLine) + QUOTE +
                    ")";
        } else {
            // With GPS off the page still gets a reply, made of zero coordinates and four empty
            // strings.
            showToast("Activa\u0163i senzorul GPS");
            raspuns = "RaspunsCrtLocation(" +
                    QUOTE + jsEscape(codControl) + QUOTE + "," + QUOTE + "0" + QUOTE + "," + QUOTE + "0" + QUOTE + "," + QUOTE + "" + QUOTE + "," +
                    QUOTE + "" + QUOTE + "," + QUOTE + "" + QUOTE + "," + QUOTE + "" + QUOTE +
                    ")";
        }

        activity.evaluateJs(raspuns);
    }

    @JavascriptInterface
    public void startGPS() {
        activity.locationService.startLocation();

        if (!activity.locationService.gpsEnabled) {
            showToast("Activa\u0163i senzorul GPS");
        }
    }

    @JavascriptInterface
    public void ringMe() {
        if (activity.useRingtone) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(activity.getApplicationContext(), notification);
            r.play();
        }
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(activity.appContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The title text is also stored in activity.appTitle.
     */
    @JavascriptInterface
    public void setAppTitle(String title) {
        activity.appTitle = title;
        // JavascriptInterface methods run on a WebView background thread, so the title change is
        // posted to the UI thread.
        activity.activity.runOnUiThread(() -> activity.activity.setTitle(title));
    }
    @JavascriptInterface
    public void goToPage(String uri) {
        if (!activity.activity.isFinishing()) {
            // exit sends the task to the back and then ends the process. Any other string is
            // loaded as the new page URL on the UI thread, where WebView calls must be made.
            if (uri.equals("exit")) {
                activity.moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            } else {
                activity.activity.runOnUiThread(() -> MainActivity.webView.loadUrl(uri));
            }
        }
    }

    @JavascriptInterface
    public void goBackIsAllowed(String allowBack) {
        activity.backEnabled = true;
        // Only the exact string false disables going back. Any other value, including FALSE or an
        // empty string, enables it.
        if (allowBack.equals("false")) {
            activity.backEnabled = false;
        }
    }
    @JavascriptInterface
    public void goBackURL(String backUrl) {
        if (backUrl.isEmpty()) {
            activity.backTarget = "";
        } else {
            // Every /init is removed from initUrl, and a slash is added when backUrl lacks one.
            // With initUrl srv/app/init, both lista and /lista give srv/app/lista.
            activity.backTarget = activity.initUrl.replace("/init","") + (backUrl.startsWith("/") ? backUrl : "/" + backUrl);
        }
    }

    /**
     * Stores the caption and print settings on the activity, then starts the camera writing into a
     * fresh cache file. On success the page gets no reply here, and each failure replies with
     * Raspuns_camera2Server, passing statusText, an error text and an empty third argument. An
     * IOException from creating the file leaves the method.
     */
    @JavascriptInterface
    public void camera2Server(final String statusText, final String jpegQuality, final String printLatime, final String printInaltime, final String printMode) throws IOException {
        this.activity.statusText = statusText;
        this.activity.printMode = printMode;

        // Fields parsed before a bad value keep their new values. For example, "10","x","5" sets
        // the quality to 10 and leaves width and height unchanged.
        try {
            this.activity.jpegQuality = Integer.parseInt(jpegQuality);
            this.activity.printWidth = Integer.parseInt(printLatime);
            this.activity.printHeight = Integer.parseInt(printInaltime);
        } catch (NumberFormatException ex) {
            Log.e("takeAPhoto2Server", "Parse error " + ex.getMessage());
        }

        String jsErrorText;

        if (ContextCompat.checkSelfPermission(activity.appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Snackbar mySnackbar;
            mySnackbar = Snackbar.make(activity.findViewById(android.R.id.content), "Fotografia\u0163i produsul, documentul, etc", Snackbar.LENGTH_LONG);
            mySnackbar.show();

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;

            photoFile = File.createTempFile(      // create an image file name
                    "NXM_" + DateFormat.format("yyyy-MM-dd_hhmmss", new Date()).toString(), // prefix
                    ".jpg",  // suffix
                    activity.getCacheDir() // directory
            );

            // FileProvider builds a content URI under the authority packageName + .provider, which
            // must match a provider declared for the app. The URI is kept on activity.fileUri so
            // it outlives this call.
            this.activity.fileUri = FileProvider.getUriForFile(activity.appContext,
                    activity.appContext.getApplicationContext()
                            .getPackageName() + ".provider", photoFile);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.activity.fileUri);
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    cameraLauncher.launch(takePictureIntent);
                    // Returning here skips the error reply below, since the photo arrives later
                    // through cameraLauncher.
                    return;
                } catch (Exception ex) {
                    jsErrorText = "Eroare preluare imagine";
                    Log.e("takeAPhoto2Server", "Eroare preluare imagine de la camera - IOException " + ex);
                }
            } else {
                jsErrorText = "Camer\u0103 inaccesibila";
                Log.d("takeAPhoto2Server", "Camera nu este accesibila...");
            }
        } else {
            jsErrorText = "F\u0103r\u0103 drepturi";
            Log.d("takeAPhoto2Server", "Nu avem drepturi pe camera...");
        }

        jsErrorText = "Raspuns_camera2Server('" + jsEscape(activity.statusText) + "','" + jsEscape(jsErrorText) + "','')";

        activity.evaluateJs(jsErrorText);
    }

    @JavascriptInterface
    public void phoneFile2Server(final String codControl) {
        // statusText carries codControl until the chosen file comes back through
        // fileChooserLauncher. The picker accepts any MIME type but only data already on the
        // device.
        activity.statusText = codControl;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent chooser = Intent.createChooser(i, "Alege\u0163i un fi\u015fier ...");
        fileChooserLauncher.launch(chooser);
    }

    @JavascriptInterface
    public void navToDestination(String app, String latitude, String longitude, String options) {
        Intent intent = null;
        // Only the four listed keys build an intent. Any other app string leaves intent null, and
        // nothing is started.
        switch (app) {
            case "google:d" -> { //Google Navigation driving
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude + "&mode=d");
                intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intent.setPackage("com.google.android.apps.maps");
            }
            case "google:b" -> { //Google Navigation bicicle
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude + "&mode=b");
                intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intent.setPackage("com.google.android.apps.maps");
            }
            case "gsv" -> { //Google Street View
                Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + latitude + "," + longitude);
                intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intent.setPackage("com.google.android.apps.maps");
            }
            case "waze" -> { //Waze
                String url = "waze://?ll=" + latitude + "," + longitude + "&navigate=yes";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        }

        if (intent != null) {
            // setFlags replaces rather than adds, so this value is overwritten and the final flags
            // are PREVIOUS_IS_TOP with NEW_TASK. NEW_TASK is needed because the start goes through
            // the application context, not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.appContext.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void cameraQR4API(String url) {
        Snackbar mySnackbar;
        mySnackbar = Snackbar.make(activity.getCurrentFocus(), "Scaneaz\u0103 Codul QR Conexiune", Snackbar.LENGTH_LONG);
        mySnackbar.show();
        // pendingScanType is set before the scan starts, so the value is in place when the result
        // comes back: 200 here, 300 for a product scan.
        activity.pendingScanType = 200;

        try {
            IntentIntegrator integrator = new IntentIntegrator(activity.activity);
            // Limits the scan to QR codes. Camera 0 is requested and the scanned image is not
            // kept.
            integrator.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
            integrator.addExtra("PROMPT_MESSAGE", "Scaneaz\u0103 QR Code");
            integrator.addExtra("SCAN_ORIENTATION_LOCKED", true);
            integrator.addExtra("BARCODE_IMAGE_ENABLED", false);
            integrator.addExtra("BEEP_ENABLED", true);
            integrator.addExtra("SCAN_CAMERA_ID", 0);
            integrator.initiateScan();
        } catch (ActivityNotFoundException anfe) {
            Log.e("scanBar", anfe.getMessage());
        }
    }

    @JavascriptInterface
    public void cameraScanProdus(String scanId) {
        Snackbar mySnackbar;
        mySnackbar = Snackbar.make(activity.getCurrentFocus(), "Scaneaz\u0103 Codul de Bare al Produsului", Snackbar.LENGTH_LONG);
        mySnackbar.show();
        // The caller's string is stored as scanId before the scan starts.
        activity.pendingScanType = 300;
        activity.scanId = scanId;

        try {
            IntentIntegrator integrator = new IntentIntegrator(activity.activity);
            // A null format list lets the scanner accept any barcode format the library supports.
            integrator.setDesiredBarcodeFormats((List<String>) null);
            integrator.addExtra("PROMPT_MESSAGE", "Scaneaz\u0103 cod de bare");
            integrator.addExtra("SCAN_ORIENTATION_LOCKED", true);
            integrator.addExtra("BARCODE_IMAGE_ENABLED", false);
            integrator.addExtra("BEEP_ENABLED", true);
            integrator.addExtra("SCAN_CAMERA_ID", 0);
            integrator.initiateScan();
        } catch (ActivityNotFoundException anfe) {
            Log.e("scanBar", anfe.getMessage());
        }
    }

    @JavascriptInterface
    public void clearCash() {
        // Nothing is posted once the activity is finishing; otherwise the DelayedAction runs on
        // the UI thread.
        if (!activity.activity.isFinishing()) {
            activity.activity.runOnUiThread(new DelayedAction(2, this));
        }
    }

    @JavascriptInterface
    public void raportNexus(String linkRaport, String numeDocument, String tipDocument, String tipView, String paramJson) {
        Log.d("raportNexus", "linkRaport:" + linkRaport + " | numeDocument:" + numeDocument + " | tipDocument:" + tipDocument + " | tipView:" + tipView+ " | paramJson:" + paramJson);

        try {
            // This try only covers building the downloader and sender. Anything thrown inside the
            // executor task happens later on another thread and is not caught here.
            ReportDownloader raport = new ReportDownloader(linkRaport, numeDocument, tipDocument,paramJson,activity.appContext);
            ReportSender reportSender = new ReportSender(activity, raport, tipView);
            // Fetches off the main thread, then opens the file on it (ReportRunnable tag 1).
            ReportSender.executor.execute(() -> {
                reportSender.fetchReport(new String[0]);
                reportSender.handler.post(new ReportRunnable(reportSender, 1));
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("teste eroare " + ex.getMessage());
        }
    }
}
