/*
 * Restores an alarm with coordinates through the app's own restore path and reports both maps.
 * alarm registers the address with HostGeocoder, stores the alarm as old alarm 1 in the
 * preferences and restores it. It then waits until the address bar is clickable and prints each
 * map's state. navigate clicks that address bar and settles, so it relies on the listener that
 * alarm waited for.
 */
package com.jalrenia.amobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.helper.DemoScenarioAndAlarmRestoreHelper;

import java.time.Duration;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.util.ReflectionHelpers;

/**
 * Start options --map-alarm (an alarm at Sendlinger Tor, Munich, restored as the app's alarm
 * history does, its address known to the host's geocoder; prints what the maps show) and
 * --navigate (then taps the address bar, which starts the navigation).
 */
public class MapAlarmStart {

    /**
     * One constant serves both the geocoder place and the alarm's l field, so the forward lookup
     * finds it by equal address, with case and extra blanks aside.
     */
    static final String ADDRESS = "Sendlinger Tor 1, München";

    public static void alarm(AppHost host) {
        HostGeocoder.place(ADDRESS, 48.1455, 11.5897);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // The key's suffix 1 matches the 1 passed to restoreOldAlarm, and la and ln repeat the
        // coordinates given to the geocoder place.
        prefs.edit().putString("pref_key_old_alarm1", "{\"isFE2\":\"true\",\"kw\":\"B3\",\"m\":\"Brand Wohnhaus\",\"l\":\"" + ADDRESS
                + "\",\"t\":" + System.currentTimeMillis() + ",\"la\":\"48.1455\",\"ln\":\"11.5897\"}").commit();
        // The maps' first move to home is done before the alarm comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DemoScenarioAndAlarmRestoreHelper.restoreOldAlarm(1, host.app);
        Activity activity = host.top();
        // The alarm's geocoding waits up to 1.2 s for Google maps that never get ready here.
        host.settleUntil(() -> activity.findViewById(R.id.textView_bottom_address).hasOnClickListeners(), 3000);
        // Two more seconds let delayed main-looper work run before the maps are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("== Maps");
        map(activity, "overview", R.id.osmMap, R.id.map);
        map(activity, "detail", R.id.osmMapDetail, R.id.mapDetail);
    }

    public static void navigate(AppHost host) {
        host.top().findViewById(R.id.textView_bottom_address).performClick();
        host.settle();
    }

    private static void map(Activity activity, String name, int osmId, int googleId) {
        Fragment osm = activity.getFragmentManager().findFragmentById(osmId);
        // Without an OSM fragment the map is a Google one, which is only reported as open or
        // missing.
        if (osm == null) {
            Fragment google = activity.getFragmentManager().findFragmentById(googleId);
            System.out.println("  " + name + ": Google map " + (google != null && google.getView() != null ? "open" : "missing")
                    + ", never ready here (no maps renderer)");
            return;
        }
        // The MapView id follows from the fragment passed: osmView for the overview, osmViewDetail
        // for the detail.
        MapView map = activity.findViewById(osmId == R.id.osmMap ? R.id.osmView : R.id.osmViewDetail);
        System.out.println("  " + name + ": OSM " + (osm.getView().getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", zoom " + map.getZoomLevelDouble() + ", box " + map.getBoundingBox());
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof TilesOverlay) {
                // TilesOverlay keeps its tile provider in the field mTileProvider, read here by
                // reflection; the tile source is cast to OnlineTileSourceBase to print its base
                // URL.
                MapTileProviderBase tiles = ReflectionHelpers.getField(overlay, "mTileProvider");
                System.out.println("    tiles " + tiles.getTileSource().name() + " " + ((OnlineTileSourceBase) tiles.getTileSource()).getBaseUrl());
            } else if (overlay instanceof ItemizedIconOverlay) {
                ItemizedIconOverlay<?> pins = (ItemizedIconOverlay<?>) overlay;
                // Each pin prints its title and its position as latitude,longitude.
                for (int i = 0; i < pins.size(); i++) {
                    OverlayItem pin = pins.getItem(i);
                    System.out.println("    pin " + pin.getTitle() + " " + pin.getPoint().getLatitude() + "," + pin.getPoint().getLongitude());
                }
            }
        }
    }
}
