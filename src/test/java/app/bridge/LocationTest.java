/*
 * Tests the bridge's location, back-key and navigation calls against a shadowed LocationManager.
 * gps() switches the GPS provider and fix() plants a last known location, so each test decides
 * whether a reading exists. The installed Geocoder shadow supplies the address fields. Replies are
 * checked through lastScript(), permission requests through the shadow activity and started apps
 * through nextStarted().
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ro.nexuserp.phone.MainActivity;

@Config(shadows = LocationTest.GeocoderWithAddress.class)
public class LocationTest extends AppTest {
    /** The app makes its own Geocoder; this one answers every instance with the test's address. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        /**
         * Static and shared by all tests, so a test that needs an address sets it first.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private LocationManager gps(boolean on) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // Only the GPS provider is switched; these tests rely on the app reading that provider.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return manager;
    }

    private void fix(LocationManager manager) {
        // A fixed point, so replies can be compared as text.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.43);
        fix.setLongitude(26.1);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void currentLocationAndAddressReachThePage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(gps(true));
        Address address = new Address(Locale.ENGLISH);
        address.setCountryName("Romania");
        address.setLocality("Bucuresti");
        address.setPostalCode("030167");
        address.setAddressLine(0, "Strada Lipscani 10");
        GeocoderWithAddress.addresses = List.of(address);
        bridge.doCrtLocation("k1");
        // The reply order is id, latitude, longitude, country, locality, postal code and the first
        // address line.
        assertEquals("RaspunsCrtLocation('k1','44.43','26.1','Romania','Bucuresti','030167','Strada Lipscani 10')", lastScript());
    }

    @Test
    public void gpsUpdatesStopWhenTheAppCloses() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = gps(true);
        bridge.startGPS();
        // startGPS registers the service itself as the only listener, and app.destroy() runs
        // MainActivity.onDestroy, which removes it.
        assertEquals(List.of(activity.locationService), shadowOf(manager).getLocationUpdateListeners());
        app.destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsOffAnswersZerosWithAToast() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(false);
        bridge.doCrtLocation("k1");
        assertEquals("Activa\u0163i senzorul GPS", ShadowToast.getTextOfLatestToast());
        // With GPS off the coordinates are the literal text '0', unlike the '0.0' given when no
        // location is known.
        assertEquals("RaspunsCrtLocation('k1','0','0','','','','')", lastScript());
    }

    @Test
    public void noFixAnswersNowAndReadsAgainTwoSecondsLater() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = gps(true);
        bridge.doCrtLocation("k1");
        // With no known location the reply comes at once, with 0.0 coordinates.
        assertEquals("RaspunsCrtLocation('k1','0.0','0.0','','','','')", lastScript());
        fix(manager);
        // At 1900 ms the second reading has not run yet; the next 100 ms reaches the two-second
        // mark, where it picks up the location planted after the first reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(0.0, activity.locationService.latitude, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(44.43, activity.locationService.latitude, 0);
    }

    @Test
    public void withoutPermissionBothCallsAskForFineAndCoarse() {
        gps(true);
        bridge.doCrtLocation("k1");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without the location permission the call asks for fine and coarse location with request
        // code 100.
        assertEquals(100, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        bridge.startGPS();
        // startGPS makes a request of its own rather than relying on the one already made.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backKeyRules() {
        ShadowWebView page = shadowOf(MainActivity.webView);
        bridge.goBackURL("list");
        activity.onBackPressed();
        // goBackURL("list") makes back load the list page under the app's base address.
        assertEquals("http://localhost:8080/app/list", page.getLastLoadedUrl());
        bridge.goBackURL("");
        page.setCanGoBack(true);
        activity.onBackPressed();
        // An empty target lets back use the page history.
        assertEquals(1, page.getGoBackInvocations());
        bridge.goBackIsAllowed("false");
        page.setCanGoBack(false);
        activity.onBackPressed();
        // With back disabled nothing happens, even when there is no history.
        assertFalse(activity.isFinishing());
        bridge.goBackIsAllowed("true");
        activity.onBackPressed();
        // Once enabled again, with no history and no target, back falls through to the default and
        // finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationAppsStartByKey() {
        bridge.navToDestination("waze", "44.4", "26.1", "");
        // The "waze" key builds that app's link from the latitude and longitude.
        assertEquals("waze://?ll=44.4,26.1&navigate=yes", nextStarted().getDataString());
        bridge.navToDestination("google:d", "44.4", "26.1", "");
        Intent maps = nextStarted();
        // "google:d" puts the part after the colon into mode and pins the maps package.
        assertEquals("google.navigation:q=44.4,26.1&mode=d", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        bridge.navToDestination("harta", "44.4", "26.1", "");
        // An unknown key starts nothing.
        assertNull(nextStarted());
    }
}
