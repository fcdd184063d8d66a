/*
 * Base class for the Robolectric tests. Before each test it clears FileProvider's cache and grants
 * the camera permission so onCreate does not ask for it. It then runs MainActivity through its
 * full start-up and takes the bridge that was registered on the static WebView. Subclasses drive
 * that bridge and read its answers with lastScript() and nextStarted().
 */
package app.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ro.nexuserp.phone.MainActivity;

/** Starts MainActivity as the launcher does; tests call the bridge that it registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> app;
    protected MainActivity activity;
    protected JsBridge bridge;

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps its roots in a static cache, while each test gets a new data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Granted before setup(), since onCreate checks it and would otherwise record a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        // Taken from the WebView rather than made here, so tests use the same instance the page
        // would call.
        bridge = (JsBridge) shadowOf(MainActivity.webView).getJavascriptInterface("Android");
    }

    /** The last script that the app ran in the page, once the main thread has run what was posted. */
    protected String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.webView).getLastEvaluatedJavascript();
    }

    /** The next activity that the app started, from the activity or its application context. */
    protected Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when neither recorded a start, which tests use to show that nothing was
        // opened.
        return intent != null ? intent : shadowOf(activity.getApplication()).getNextStartedActivity();
    }
}
