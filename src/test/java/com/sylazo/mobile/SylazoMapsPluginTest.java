/*
 * Drives SylazoMaps through the bridge. openMaps trims the destination and picks a uri from the
 * mode and from which installed apps take it. getLocation answers with a recent cached fix, waits
 * for a live one, or rejects. status reports Google Maps and the location grants. Each test first
 * sets up the phone by installing apps, granting permissions or switching providers on the shadow
 * LocationManager. A null from post means the call is still waiting for a permission answer or a
 * fix.
 */
package com.sylazo.mobile;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

public class SylazoMapsPluginTest extends BridgeTest {
    private static final String GOOGLE_MAPS = "com.google.android.apps.maps";
    /**
     * The web directions link; expected uris append the percent-encoded destination, where a space
     * becomes %20 and the comma %2C.
     */
    private static final String DIRECTIONS = "https://www.google.com/maps/dir/?api=1&destination=";

    /** Opens the destination in the mode and answers how, checking the started intent's uri. */
    private String openMaps(String mode, String expectedUri) throws Exception {
        // The destination is sent padded with spaces and mode is left out when null, so the
        // answer's destination shows the plugin trimmed it.
        JSONObject data = data(post("SylazoMaps", "openMaps",
            "{\"destination\":\" Gare du Nord, Paris \"" + (mode == null ? "" : ",\"mode\":\"" + mode + "\"") + "}"));
        assertEquals("Gare du Nord, Paris", data.getString("destination"));
        // Takes the next started intent off the queue, so each call here must have started an
        // activity.
        assertEquals(expectedUri, nextStartedActivity().getDataString());
        return data.getString("via");
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Timestamps the fix ageMs before now, so 60_000 gives a fix one minute old.
     */
    private static Location fix(String provider, double latitude, double longitude, long ageMs) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis() - ageMs);
        return fix;
    }

    @Test
    public void openMapsOpensDirectionsByDefault() throws Exception {
        installApp("com.android.browser", "https");
        assertEquals("directions", openMaps(null, DIRECTIONS + "Gare%20du%20Nord%2C%20Paris"));
    }

    @Test
    public void navigateNeedsGoogleMapsElseDirections() throws Exception {
        installApp("com.android.browser", "https");
        // Before Google Maps is installed, navigate falls back to the directions link; after, the
        // mode matches regardless of case ("Navigate") and yields a google.navigation uri.
        assertEquals("directions", openMaps("navigate", DIRECTIONS + "Gare%20du%20Nord%2C%20Paris"));
        installApp(GOOGLE_MAPS, "google.navigation");
        assertEquals("navigate", openMaps("Navigate", "google.navigation:q=Gare%20du%20Nord%2C%20Paris"));
    }

    @Test
    public void openMapsFallsBackToAGeoSearch() throws Exception {
        installApp("org.maps", "geo");
        // An unrecognised mode such as walk, with only a geo: handler installed, ends as a search
        // through the geo: uri.
        assertEquals("search", openMaps("walk", "geo:0,0?q=Gare%20du%20Nord%2C%20Paris"));
        // No browser takes the directions link, but the maps app takes geo:.
        assertEquals("geo", openMaps("directions", "geo:0,0?q=Gare%20du%20Nord%2C%20Paris"));
    }

    @Test
    public void openMapsRefusesWithoutDestinationOrMapsApp() throws Exception {
        // Rejections end with a bar and a code: no app at all gives no_maps_app, a blank
        // destination gives no_destination, and neither starts an activity.
        assertTrue(error(post("SylazoMaps", "openMaps", "{\"destination\":\"Paris\"}")).endsWith("|no_maps_app"));
        assertTrue(error(post("SylazoMaps", "openMaps", "{\"destination\":\"  \"}")).endsWith("|no_destination"));
        assertNull(nextStartedActivity());
    }

    @Test
    public void getLocationAnswersARecentFixAtOnce() throws Exception {
        grant(ACCESS_FINE_LOCATION);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix one minute old comes back as cached, with ageSeconds 60.
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 48.8809, 2.3553, 60_000));
        JSONObject data = data(post("SylazoMaps", "getLocation", "{}"));
        assertEquals("cached", data.getString("source"));
        assertEquals(48.8809, data.getDouble("latitude"), 1e-9);
        assertEquals(2.3553, data.getDouble("longitude"), 1e-9);
        assertEquals(60, data.getInt("ageSeconds"));
    }

    @Test
    public void getLocationWaitsForALiveFixOrTimesOut() throws Exception {
        grant(ACCESS_COARSE_LOCATION);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The only last-known fix is three minutes old, so the call does not answer from it and
        // waits instead.
        locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 1, 1, 3 * 60_000));
        assertNull(post("SylazoMaps", "getLocation", "{}"));
        // Advancing the main looper 15 seconds with no new fix makes the waiting call reject with
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(error(answer()).endsWith("|timeout"));

        assertNull(post("SylazoMaps", "getLocation", "{}"));
        // A fix simulated while the second call waits is answered as live.
        locationManager().simulateLocation(fix("network", 51.5, -0.12, 0));
        JSONObject data = data(answer());
        assertEquals("live", data.getString("source"));
        assertEquals(51.5, data.getDouble("latitude"), 1e-9);
    }

    @Test
    public void getLocationRefusesWhenSwitchedOffOrDenied() throws Exception {
        // With no location grant the call asks for permission and waits; refusing it rejects with
        // denied.
        assertNull(post("SylazoMaps", "getLocation", "{}"));
        refuseLastPermissionRequest();
        assertTrue(error(answer()).endsWith("|denied"));

        grant(ACCESS_FINE_LOCATION);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the grant but both GPS and network providers off, the call rejects at once with
        // disabled.
        assertTrue(error(post("SylazoMaps", "getLocation", "{}")).endsWith("|disabled"));
    }

    @Test
    public void statusFollowsGoogleMapsAndEitherLocationGrant() throws Exception {
        JSONObject before = data(post("SylazoMaps", "status", "{}"));
        assertFalse(before.getBoolean("googleMaps"));
        assertFalse(before.getBoolean("canLocate"));
        installApp(GOOGLE_MAPS);
        // A coarse grant alone is enough for canLocate, and installing the Google Maps package,
        // with no schemes, makes googleMaps true.
        grant(ACCESS_COARSE_LOCATION);
        JSONObject after = data(post("SylazoMaps", "status", "{}"));
        assertTrue(after.getBoolean("googleMaps"));
        assertTrue(after.getBoolean("canLocate"));
    }
}
