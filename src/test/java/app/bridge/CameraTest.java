/*
 * Tests the photo, file and barcode flows that the bridge starts as activities for result and that
 * end in a JavaScript reply to the page. Each test reads the started intent from the shadow
 * activity, returns a result with receiveResult and then checks lastScript(). shoot() runs the
 * full photo round trip with a bitmap of a chosen size. That way the crop, rotation, scaling and
 * JPEG quality rules can be checked on the decoded reply.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

import ro.nexuserp.phone.MainActivity;

public class CameraTest extends AppTest {
    @Before
    public void installCamera() {
        // Registers a handler that resolves image capture; its package and class names are
        // arbitrary.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Robolectric answers getCurrentFocus from its shadow; on a phone the page holds the focus.
        shadowOf(activity).setCurrentFocus(MainActivity.webView);
    }

    /** Takes a w x h photo through camera2Server and answers the reply's decoded image. */
    private Bitmap shoot(String mode, String quality, String width, String height, int w, int h) throws Exception {
        bridge.camera2Server("s1", quality, width, height, mode);
        // camera2Server starts capture for result, so the intent is read from the for-result list.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output must be a content uri from the app's provider under its cache root, named by
        // its last segment.
        assertEquals("content://ro.nexuserp.phone.provider/cache/" + output.getLastPathSegment(), output.toString());
        // Robolectric's getBitmap reads no file: it makes a bitmap of the size hinted for the uri.
        ShadowBitmapFactory.provideWidthAndHeightHints(output, w, h);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // The reply has the form Raspuns_camera2Server('s1','name','base64'), so splitting on
        // quotes puts the id at 1, the file name at 3 and the image at 5, with the commas at 2 and
        // 4.
        String[] reply = lastScript().split("'");
        assertEquals("Raspuns_camera2Server(", reply[0]);
        assertEquals("s1", reply[1]);
        assertTrue(reply[3], reply[3].matches("NXM_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.jpg"));
        byte[] jpeg = Base64.decode(reply[5], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void photoReachesThePageCroppedToASquare() throws Exception {
        Bitmap photo = shoot("1:1", "80", "0", "0", 400, 300);
        // A 400 x 300 photo under "1:1" keeps its shorter side, so the square is 300 x 300.
        assertEquals(300, photo.getWidth());
        assertEquals(300, photo.getHeight());
    }

    @Test
    public void cancelledPhotoIsReported() throws Exception {
        bridge.camera2Server("s1", "80", "0", "0", "1:1");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancel answers a message in the second field and an empty image.
        assertEquals("Raspuns_camera2Server('s1','Utilizatorul a renuntat','')", lastScript());
    }

    @Test
    public void withoutCameraPermissionTheAppAsksAndThePhotoIsRefused() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A second activity is started only to see its onCreate ask for the camera after the
        // denial.
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(started).getLastRequestedPermission().requestedPermissions);
        // The earlier bridge still refuses, so the permission is checked when the call is made,
        // not taken from start-up.
        bridge.camera2Server("s1", "80", "0", "0", "1:1");
        assertEquals("Raspuns_camera2Server('s1','F\u0103r\u0103 drepturi','')", lastScript());
    }

    @Test
    public void photoRules() throws Exception {
        // "portrait" turns a wide 400 x 300 photo upright to 300 x 400.
        Bitmap rotated = shoot("portrait", "80", "0", "0", 400, 300);
        assertEquals(300, rotated.getWidth());
        assertEquals(400, rotated.getHeight());
        // A tall 300 x 400 photo under "1:1" is cut to height 300.
        Bitmap tallSquare = shoot("1:1", "80", "0", "0", 300, 400);
        assertEquals(300, tallSquare.getHeight());
        // Width 100 scales 300 x 400 by 100 / 300, so the height is 400 x 100 / 300 = 133.3, kept
        // as 133; the requested height of 200 is never reached.
        Bitmap scaled = shoot("portrait", "80", "100", "200", 300, 400);
        assertEquals(100, scaled.getWidth());
        assertEquals(133, scaled.getHeight());
        // Quality "10" is stored as 50, and "0" as 100.
        shoot("1:1", "10", "0", "0", 40, 40);
        assertEquals(50, activity.jpegQuality);
        shoot("1:1", "0", "0", "0", 40, 40);
        assertEquals(100, activity.jpegQuality);
    }

    @Test
    public void pickedFileReachesThePage() throws Exception {
        File file = new File(activity.getCacheDir(), "bon.txt");
        Files.write(file.toPath(), "bon 12".getBytes(StandardCharsets.UTF_8));
        bridge.phoneFile2Server("c1");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returns a content uri for the file written above, as a file chooser would.
        Intent picked = new Intent().setData(Uri.parse("content://ro.nexuserp.phone.provider/cache/bon.txt"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        // The reply carries the picked file's name and its bytes in Base64 without line breaks.
        assertEquals("Raspuns_phoneFile2Server('c1','bon.txt','" + Base64.encodeToString("bon 12".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "')", lastScript());
    }

    @Test
    public void qrScanReachesThePage() {
        bridge.cameraQR4API("https://localhost/api");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // SCAN_RESULT is the extra the scan integrator reads the code from; the result comes back
        // through MainActivity.onActivityResult.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NX-CONN-7"));
        assertEquals("Raspuns_cameraQR4API('NX-CONN-7')", lastScript());
    }

    @Test
    public void productScanReachesThePageAndACancelAnswersEmpty() {
        bridge.cameraScanProdus("p1");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5941234567890"));
        assertEquals("Raspuns_cameraScanProdus('p1','5941234567890')", lastScript());
        bridge.cameraScanProdus("p2");
        // A cancelled scan carries no data, so the page gets an empty code for the new id.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Raspuns_cameraScanProdus('p2','')", lastScript());
    }
}
