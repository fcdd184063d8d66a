/*
 * Sends one report request as a URL-encoded form POST and streams the response body into the app's
 * cache folder. The constructor only stores the request parts. download() does the network and
 * file work synchronously, so it must run off the UI thread. Every outcome, including statuses
 * from 400 up and I/O failures, comes back as the JSON object; only JSONException is declared.
 */
package app.bridge;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a report request to the ERP server and saves the answer in the cache folder as
 * numeDocument.tipDocument.
 */
public final class ReportDownloader {
    public final String link;
    public final String numeDocument;
    public final String tipDocument;
    public final String paramJson;
    public final Context context;

    public ReportDownloader(String link, String numeDocument, String tipDocument, String paramJson, Context context) {
        this.link = link;
        this.numeDocument = numeDocument;
        this.tipDocument = tipDocument;
        this.paramJson = paramJson;
        this.context = context;
    }

    /**
     * Answers isError "false" with the saved file's path in message and tipDocument in extensie,
     * or isError "true" with the HTTP status or the exception's message.
     */
    public final JSONObject download() throws JSONException {
        JSONObject result = new JSONObject();
        HttpURLConnection connection = null;
        try {
            // Each part is percent-encoded on its own, so an & or = inside the name or the JSON
            // cannot split the form; a name of "A&B" is sent as numeDocument=A%26B.
            String body = "numeDocument=" + URLEncoder.encode(numeDocument, "UTF-8")
                    + "&tipDocument=" + URLEncoder.encode(tipDocument, "UTF-8")
                    + "&paramJson=" + URLEncoder.encode(paramJson, "UTF-8");
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the request stream here finishes the body before getResponseCode() reads the
            // answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // Any status from 400 up returns before a file is made, so a failed request leaves
            // nothing in the cache; a 404 answers message "404".
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return result.put("isError", "true").put("message", String.valueOf(status));
            }
            // The name joins the two fields, so numeDocument "Aviz" with tipDocument "pdf" gives
            // Aviz.pdf; an existing file of that name is overwritten.
            File file = new File(context.getCacheDir(), numeDocument + "." + tipDocument);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks and writes only the count actually read, so a short last
                // read adds no stale bytes.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            return result.put("isError", "false").put("message", file.getPath()).put("extensie", tipDocument);
        } catch (IOException e) {
            // Also covers a malformed link, a refused connection and a failed read, since all of
            // them are IOExceptions.
            return result.put("isError", "true").put("message", e.getMessage());
        } finally {
            // Runs on every return, including the early error returns, so the connection is
            // released in all cases.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
