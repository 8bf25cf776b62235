/*
 * Runs MainActivity with both maps set to OSM and checks what they show: pins for the alarm target
 * and home, the detail map's timed zoom steps, geocoding of the home address and its failure
 * messages, direction cards that take the overview map's place, and GPS updates that stop with the
 * screen. osmDevice sets the map prefs, skips first start and the tutorial, allows overlay drawing
 * and gives HostGeocoder the target's address. launchAndAlarm restores a stored old alarm at
 * TARGET, which is how the tests here get an alarm without any backend. Map state is read through
 * osmdroid views and overlays, partly by reflection.
 */
package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.helper.DemoScenarioAndAlarmRestoreHelper;
import com.jalrenia.amobile.start.AppHost;
import com.jalrenia.amobile.start.HostGeocoder;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** OSM maps, the home position and the direction cards of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMapsTest {

    /** pref_home's default. */
    private static final GeoPoint HOME = new GeoPoint(48.137154, 11.576124);
    /**
     * HostGeocoder resolves the target address to these coordinates, and the restored alarm
     * carries the same ones as la and ln.
     */
    private static final GeoPoint TARGET = new GeoPoint(48.1455, 11.5897);

    /**
     * JUnit makes a new instance for each test, so each test gets its own AppHost and preferences
     * handle.
     */
    private final AppHost host = new AppHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    @Before
    public void osmDevice() {
        ShadowSettings.setCanDrawOverlays(true);
        // The value "2" picks the OSM fragments for both maps, as MainActivityStartTest's layout
        // check shows.
        prefs.edit().putString("pref_map", "2").putString("pref_map_detail", "2")
                .putBoolean("pref_first_start", false).putBoolean("pref_tutorial_already_shown", true).commit();
        HostGeocoder.place("Sendlinger Tor 1, München", TARGET.getLatitude(), TARGET.getLongitude());
    }

    @Test
    public void alarmPinsTargetAndHomeOnBothMapsAndTheDetailMapStepsItsZoom() {
        MainActivity activity = launchAndAlarm("");
        MapView overview = activity.findViewById(R.id.osmView);
        MapView detail = activity.findViewById(R.id.osmViewDetail);

        for (MapView map : new MapView[]{overview, detail}) {
            // The first overlay must draw tiles from the expected online base URL; its provider
            // sits in the private field mTileProvider.
            MapTileProviderBase hydrants = ReflectionHelpers.getField(map.getOverlays().get(0), "mTileProvider");
            assertEquals("http://openfiremap.org/hytiles/", ((OnlineTileSourceBase) hydrants.getTileSource()).getBaseUrl());
            // The second overlay holds the pins, with the target first and home second.
            ItemizedIconOverlay<OverlayItem> pins = (ItemizedIconOverlay<OverlayItem>) map.getOverlays().get(1);
            assertEquals(2, pins.size());
            assertAt(TARGET, pins.getItem(0).getPoint());
            assertAt(HOME, pins.getItem(1).getPoint());
        }
        // The stored home latitude is a float, so the expected value is cast the same way and
        // compared exactly.
        assertEquals((float) HOME.getLatitude(), prefs.getFloat("pref_home_lat", 0), 0);
        // The overview fits both pins, while the detail map starts at zoom 16 centred on the
        // target.
        assertTrue(overview.getBoundingBox().contains(TARGET) && overview.getBoundingBox().contains(HOME));
        assertEquals(16, detail.getZoomLevelDouble(), 0.01);
        assertAt(TARGET, detail.getMapCenter());

        // Counted from the end of launchAndAlarm, the detail map shows zoom 15 at 13 s, 17 at 23
        // s, 19 at 33 s and 15 again at 43 s, centred on the target each time.
        idle(13);
        for (int zoom : new int[]{15, 17, 19, 15}) {
            assertEquals(zoom, detail.getZoomLevelDouble(), 0.01);
            assertAt(TARGET, detail.getMapCenter());
            idle(10);
        }
    }

    @Test
    public void homeAddressIsGeocodedAndStored() {
        // A second geocoder entry, for the home address this test sets.
        HostGeocoder.place("Marienplatz 1, München", 48.1374, 11.5755);
        prefs.edit().putString("pref_home", "Marienplatz 1, München").commit();

        MainActivity activity = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Home geocoding finishes asynchronously, so the test waits until pref_home_calc appears,
        // with a limit of 500.
        host.settleUntil(() -> prefs.contains("pref_home_calc"), 500);

        // pref_home_calc records the address text that was resolved, next to its coordinates.
        assertEquals("Marienplatz 1, München", prefs.getString("pref_home_calc", ""));
        assertEquals(48.1374f, prefs.getFloat("pref_home_lat", 0), 0);
        assertEquals(11.5755f, prefs.getFloat("pref_home_lng", 0), 0);
        MapView overview = activity.findViewById(R.id.osmView);
        ItemizedIconOverlay<OverlayItem> pins = (ItemizedIconOverlay<OverlayItem>) overview.getOverlays().get(1);
        // With no alarm, the overview's first pin is home.
        assertAt(new GeoPoint(48.1374, 11.5755), pins.getItem(0).getPoint());
    }

    @Test
    public void homeThatCannotBeResolvedGivesItsMessage() {
        // Two commas with nothing between them fail as a coordinate pair, and launch shows the
        // delimiter message.
        prefs.edit().putString("pref_home", "48.1,,11.5").commit();
        MainActivity activity = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(activity.getString(R.string.coords_not_calculateable_not_delimited_properly), ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("pref_home", "Nirgendwo 0").commit();
        // Re-runs the home lookup for the new, unknown address without relaunching.
        activity.showHome(false);
        // The geocoder knows no such place and the web fallback has no network here.
        assertTrue(host.settleUntil(() -> "Adresse konnte nicht berechnet werden".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A failed lookup stores no resolved address.
        assertFalse(prefs.contains("pref_home_calc"));
    }

    @Test
    public void directionCardsReplaceTheOverviewMapAndPullToRefreshReloadsThem() {
        // Adds a card count of two, a token holding a space and an ampersand, and two URL-encoded
        // card links.
        MainActivity activity = launchAndAlarm(",\"b_dcc\":\"2\",\"b_dct\":\"t o&k\","
                + "\"b_dcl_1\":\"https%3A%2F%2Fcards.example%2Fcard1.png\",\"b_dcl_2\":\"https%3A%2F%2Fcards.example%2Fcard2.png\"");
        SwipeRefreshLayout cards = activity.findViewById(R.id.swipeContainerDirectionCard);
        WebView web = activity.findViewById(R.id.directionCardView);

        assertEquals(View.VISIBLE, cards.getVisibility());
        // While cards show, the OSM overview fragment's view is hidden.
        assertEquals(View.GONE, activity.getFragmentManager().findFragmentById(R.id.osmMap).getView().getVisibility());
        String html = page(shadowOf(web).getLastLoadData());
        // Each link is decoded and the token form-encoded, so "t o&k" becomes "t+o%26k", and the
        // ampersand before type is written as an HTML entity.
        assertTrue(html.contains("src=\"https://cards.example/card1.png?Authorization=t+o%26k&amp;type=IMAGE\""));
        assertTrue(html.contains("src=\"https://cards.example/card2.png?Authorization=t+o%26k&amp;type=IMAGE\""));

        // The listener is private in SwipeRefreshLayout; it is read by reflection to refresh as a
        // pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(cards, "mListener").onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // A refresh reloads the page once and leaves the spinner off.
        assertFalse(cards.isRefreshing());
    }

    @Test
    public void ownPositionUpdatesEndWithTheScreen() {
        // With both location rights granted and fine location switched on, launching registers
        // exactly one GPS request.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        prefs.edit().putBoolean("pref_use_fine_location", true).commit();
        MainActivity activity = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        // Finishing the activity must remove that request.
        activity.finish();
        host.settle();
        assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** Launches MainActivity, lets its maps settle on home, then restores an alarm at TARGET as the app's history does. */
    private MainActivity launchAndAlarm(String moreJson) {
        MainActivity activity = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        idle(2);
        // Writes the slot that restoreOldAlarm(1, ...) reads, with t set to now; moreJson goes
        // before the closing brace, so it must begin with a comma.
        prefs.edit().putString("pref_key_old_alarm1", "{\"isFE2\":\"true\",\"kw\":\"B3\",\"l\":\"Sendlinger Tor 1, München\",\"t\":"
                + System.currentTimeMillis() + ",\"la\":\"" + TARGET.getLatitude() + "\",\"ln\":\"" + TARGET.getLongitude() + "\"" + moreJson + "}").commit();
        DemoScenarioAndAlarmRestoreHelper.restoreOldAlarm(1, host.app);
        host.settle();
        idle(2);
        return activity;
    }

    /** The page a WebView shows for loadData: base64 decoded, else read as a data: URL (ends at '#', %xx decoded). */
    private static String page(ShadowWebView.LoadData load) {
        if ("base64".equals(load.encoding)) {
            return new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        return Uri.parse("data:" + load.mimeType + "," + load.data).getSchemeSpecificPart();
    }

    private static void idle(int seconds) {
        // idleFor advances the main looper's clock and runs whatever falls due, so delayed posted
        // steps fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void assertAt(GeoPoint expected, IGeoPoint actual) {
        // A tolerance of 1e-4 degrees is about 11 m of latitude.
        assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-4);
        assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-4);
    }
}
