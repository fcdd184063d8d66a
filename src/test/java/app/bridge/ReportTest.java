/*
 * Tests report download and opening against the local ReportServer, which each test starts and
 * stops. report() calls raportNexus and waits on ReportSender.executor, whose background task
 * downloads the file. It then runs the main looper so the posted open can start an activity.
 * opened() skips the network and calls openFile directly on an empty cache file to check the MIME
 * type and share rules.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ReportServer;

public class ReportTest extends AppTest {
    private ReportServer server;

    @Before
    public void startServer() throws Exception {
        server = new ReportServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Calls raportNexus, waits for its background half, then runs what it posted. */
    private Intent report(String link, String name, String type, String view) throws Exception {
        // Comparing the completed task count before and after tells this call's task apart from
        // earlier ones; the wait is capped at 200 x 50 ms, ten seconds.
        long done = ReportSender.executor.getCompletedTaskCount();
        bridge.raportNexus(link, name, type, view, "{\"client\":\"Ion Popescu\",\"total\":125.5}");
        for (int i = 0; i < 200 && ReportSender.executor.getCompletedTaskCount() == done; i++) {
            Thread.sleep(50);
        }
        // The open is posted to the main thread, so it runs only here.
        shadowOf(Looper.getMainLooper()).idle();
        return nextStarted();
    }

    private Intent opened(String openMode, String extension) throws Exception {
        File file = new File(activity.getCacheDir(), "r." + extension);
        file.createNewFile();
        new ReportSender(activity, null, openMode).openFile(file.getPath(), extension);
        return nextStarted();
    }

    @Test
    public void viewSavesTheServersDocumentAndOpensIt() throws Exception {
        Intent view = report(server.url("/raport"), "Factura_12", "txt", "view");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://ro.nexuserp.phone.provider/cache/Factura_12.txt", view.getDataString());
        assertEquals("text/plain", view.getType());
        String saved = new String(Files.readAllBytes(new File(activity.getCacheDir(), "Factura_12.txt").toPath()), StandardCharsets.UTF_8);
        // The saved text shows that the server received both the form fields and a value from
        // paramJson.
        assertTrue(saved, saved.contains("numeDocument: Factura_12\n") && saved.contains("client: Ion Popescu\n"));
    }

    @Test
    public void shareOffersTheFileThroughAChooser() throws Exception {
        Intent chooser = report(server.url("/raport"), "Aviz", "pdf", "share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.parse("content://ro.nexuserp.phone.provider/cache/Aviz.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void errorStatusOrNoServerOpensNothing() throws Exception {
        // An empty name opens no document and leaves no ".pdf" file behind.
        assertNull(report(server.url("/raport"), "", "pdf", "view"));
        assertFalse(new File(activity.getCacheDir(), ".pdf").exists());
        server.close();
        // With the server closed the connection fails, and again nothing is opened.
        assertNull(report(server.url("/raport"), "Aviz", "pdf", "view"));
    }

    @Test
    public void openFileMimeAndShareRules() throws Exception {
        // The extension is matched regardless of case.
        assertEquals("application/pdf", opened("view", "PDF").getType());
        assertEquals("application/docx", opened("view", "docx").getType());
        // The open mode is also matched regardless of case; "Share" wraps the file in a chooser
        // whose title shows the extension in capitals.
        Intent chooser = opened("Share", "jpeg");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Distribuie fi\u015fierul JPEG", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
