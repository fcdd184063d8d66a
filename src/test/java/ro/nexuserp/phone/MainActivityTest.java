/*
 * Tests MainActivity, its page client, its download listener and the simple bridge calls through
 * the shadow WebView. findPage keeps that shadow so each test can call the client's callbacks by
 * hand and read what was loaded, evaluated or reloaded. Calls that post to the main thread are
 * followed by an idle of the main looper before asserting.
 */
package ro.nexuserp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import app.bridge.AppTest;

public class MainActivityTest extends AppTest {
    private ShadowWebView page;

    @Before
    public void findPage() {
        page = shadowOf(MainActivity.webView);
    }

    @Test
    public void startLoadsInitUrlAndShowsAppNameWhenFinished() {
        // The first load is the address that onCreate reads from R.string.init_url.
        assertEquals("http://localhost:8080/app/init", page.getLastLoadedUrl());
        // onPageFinished is called by hand because the shadow WebView loads nothing.
        page.getWebViewClient().onPageFinished(MainActivity.webView, page.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void offlineShowsNoticePage() {
        // A null active network makes isNetworkAvailable false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        page.getWebViewClient().onPageStarted(MainActivity.webView, "http://localhost:8080/app/list", null);
        assertEquals("Re\u00eencerc\u0103m conectarea ...", activity.getTitle().toString());
        ShadowWebView.LoadData notice = page.getLastLoadData();
        assertTrue(notice.data.contains("Nu exista conexiune la internet!"));
        // The notice page's own start must not load it again.
        page.getWebViewClient().onPageStarted(MainActivity.webView, "data:text/html;charset=utf-8;base64,", null);
        assertSame(notice, page.getLastLoadData());
    }

    @Test
    public void telAndMailtoLinksOpenDialerAndMail() {
        WebViewClient client = page.getWebViewClient();
        // Ordinary web links stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.webView, "https://localhost/app/x"));
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "tel:0722000000"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0722000000", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "mailto:office@example.com"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        // Each handled tel: or mailto: link also reloads the page once, so two links give two
        // reloads.
        assertEquals(2, page.getReloadInvocations());
    }

    @Test
    public void downloadIsRefused() {
        page.getDownloadListener().onDownloadStart("http://localhost/a.pdf", "", "", "application/pdf", 10);
        assertEquals("Descarcarea este interzisa :(", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showToast() {
        bridge.showToast("Salvat");
        assertEquals("Salvat", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAppTitleStaysAfterPageFinishes() throws Exception {
        // Bridge calls arrive on the WebView's own thread.
        FutureTask<Void> call = new FutureTask<>(() -> bridge.setAppTitle("Comenzi"), null);
        new Thread(call).start();
        call.get();
        // setAppTitle's work is posted, so the main looper must run before the page callback.
        shadowOf(Looper.getMainLooper()).idle();
        page.getWebViewClient().onPageFinished(MainActivity.webView, "http://localhost:8080/app/list");
        // The title set by the page survives onPageFinished, which otherwise shows the app name.
        assertEquals("Comenzi", activity.getTitle().toString());
    }

    @Test
    public void ringMePlaysNotificationSound() {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Gives the shadow player a 1000 ms clip for the default notification sound so that it can
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        bridge.ringMe();
        // The first player created by ringMe is the one that is started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void goToPageLoadsIt() {
        bridge.goToPage("http://localhost:8080/app/comenzi");
        // goToPage's load is posted, so it appears only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8080/app/comenzi", page.getLastLoadedUrl());
    }

    @Test
    public void clearCashClearsWebViewCache() {
        bridge.clearCash();
        // clearCash posts its work too, so the looper runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.wasClearCacheCalled());
    }
}
