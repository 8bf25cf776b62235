package com.jalrenia.amobile.ui;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.data.EAlarmObjectType;
import com.jalrenia.amobile.logic.IStatusButtonHandler;
import com.jalrenia.amobile.tooltip.ToolTipView;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;
import com.jalrenia.amobile.ui.helper.SecureSettingsPatternUnlockActivity;
import com.jalrenia.wasserkarte_plugin.GetWasserentnahmestellenFromServer;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.pmw.tinylog.Logger;

public class MainActivity extends AppCompatActivity implements
        ToolTipView.OnToolTipViewClickedListener,
        NavigationView.OnNavigationItemSelectedListener,
        SilenceViewWebsiteFragment.OnWebsiteFragmentInteractionListener,
        IStatusButtonHandler,
        SensorEventListener {

    static final String TAG;

    public SharedPreferences sharedPref;

    private MainActivity activity;

    AppCompatTextView bottom_address;
    EAlarmObjectType objectType;

    private GoogleMap googleMap;
    private GoogleMap googleMapDetail;
    private MapView osmMap;
    private MapView osmMapDetail;

    private LatLng destination;

    private volatile boolean useGoogleMap = false;
    private volatile boolean useGoogleMapDetail = false;
    private float radiusStrokeWidth = 3f;

    private int[] zoomLevelsDetailMap = new int[]{15, 17, 19};
    private int currenZoomLevelIndex = 0;

    Location targetLocation;

    // GPS & MAP
    private int currentZoomLevel;

    //ACTIVENOTIFICATION
    private Handler clockHandler;
    private ArrayList<Runnable> postQueue = new ArrayList<>();
    private boolean attached;
    private Handler handler = new Handler();
    private boolean canOpenSettings = true;

    // Re-enables the settings after the pattern unlock penalty has expired
    Runnable unlockPatternPenaltyCountdown = new Runnable() {
        @Override
        public void run() {
            canOpenSettings = true;
            SecureSettingsPatternUnlockActivity.resetUnlockCounter();
            Logger.trace("unlockPatternPenaltyCountdown TICK");
        }
    };

    private boolean useOsm = false;
    private boolean useOsmDetail = false;
    private boolean getStatusFromGAEafterSettings = false;

    /**
     * Draws the home marker on whichever OSM maps exist, after stripping every overlay except the
     * first. With moveCamera it zooms to 15 and animates to home; without it, only the zoom is
     * set.
     */
    private void showHomeOsm(LatLng home, boolean moveCamera) {
        if (osmMap != null && !osmMap.getOverlays().isEmpty()) {
            //Read existing overlay and delete all other
            Overlay loc = osmMap.getOverlays().get(0);
            osmMap.getOverlays().clear();
            osmMap.getOverlays().add(loc);
        }
        if (osmMapDetail != null) {
            List<Overlay> overlays = osmMapDetail.getOverlays();
            if (!overlays.isEmpty()) {
                //Read existing overlay and delete all other
                Overlay loc = overlays.get(0);
                overlays.clear();
                overlays.add(loc);
            }
        }

        GeoPoint currentPos = new GeoPoint(home.latitude, home.longitude);

        //osm Start
        OverlayItem overlay = new OverlayItem("Here", "Current Position", currentPos);
        Drawable marker;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            marker = getResources().getDrawable(R.drawable.home, getTheme());
        } else {
            marker = getResources().getDrawable(R.drawable.home);
        }
        overlay.setMarker(marker);
        List<OverlayItem> items = new ArrayList<>();
        items.add(overlay);
        ItemizedIconOverlay<OverlayItem> currentPositionOverlay = new ItemizedIconOverlay<>(items,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, OverlayItem item) {
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, OverlayItem item) {
                        return true;
                    }
                }, MainActivity.this);

        if (osmMap != null) {
            osmMap.getOverlays().add(currentPositionOverlay);
        }
        if (osmMapDetail != null) {
            osmMapDetail.getOverlays().add(currentPositionOverlay);
        }
        //osm End

        if (moveCamera) {
            if (osmMap != null) {
                // Zooming waits for the first layout pass, because the controller needs the view's
                // size. The listener removes itself, so it fires only once.
                osmMap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // OSM zoom level 15 matches the zoom used by the non-animated branch
                        // below.
                        osmMap.getController().setZoom(15d);
                        osmMap.getController().animateTo(currentPos);
                        osmMap.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
            if (osmMapDetail != null) {
                osmMapDetail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        osmMapDetail.getController().setZoom(15d);
                        osmMapDetail.getController().animateTo(currentPos);
                        osmMapDetail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        } else {
            if (osmMap != null) {
                osmMap.getController().setZoom(15);
            }
            if (osmMapDetail != null) {
                osmMapDetail.getController().setZoom(15);
            }
        }
    }

    /**
     * Shows an alarm's address, pins the target and home on the OSM or Google maps, optionally
     * adds water points and radius circles, and stores the target as the current destination.
     */
    public void setLocation(AlarmData alarmData) {
        // Stack frame 2 is the caller of setLocation, so the log names who requested the update.
        Logger.debug("Setze Location - " + Thread.currentThread().getStackTrace()[2].getMethodName());

        // These defaults apply only when no home position is stored.
        LatLng currentPosition = new LatLng(
                (double) sharedPref.getFloat("pref_home_lat", 48.373936f),
                (double) sharedPref.getFloat("pref_home_lng", 10.916613f)
        );

        boolean overviewMode = sharedPref.getBoolean("pref_maps_left_map_overview_mode", true);

        bottom_address.setText(alarmData.getLocation());
        bottom_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNavigation();
            }
        });
        setObjectData(alarmData);
        initializeMap();

        destination = alarmData.getLatLng();

        // Without coordinates, the method returns before the map pins, the stored target
        // preferences and targetLocation are updated, so those keep the previous alarm's values.
        if (destination == null) {
            Toast.makeText(getApplicationContext(), R.string.msg_no_address, Toast.LENGTH_LONG).show();
            showHome(false);
            return;
        }

        // The overview map keeps its old pins when the alarm carries direction card information.
        // The detail map below is cleared in every case.
        if (useOsm && osmMap != null) { //Delete old Pin location
            if (!alarmData.hasDirectionCardsInformation()) {
                // Overlay 0 is kept as the location overlay and every later overlay is dropped
                // before the new pins are added.
                if (osmMap.getOverlays().size() > 0) {
                    //Read existing overlay and delete all other
                    Overlay loc = osmMap.getOverlays().get(0);
                    osmMap.getOverlays().clear();
                    osmMap.getOverlays().add(loc);
                }
            }
        } else if (googleMap != null) {
            if (!alarmData.hasDirectionCardsInformation()) {
                googleMap.clear();
            }
        }
        if (useOsmDetail && osmMapDetail != null) { //Delete old Pin location
            if (osmMapDetail.getOverlays().size() > 0) {
                //Read existing overlay and delete all other
                Overlay loc = osmMapDetail.getOverlays().get(0);
                osmMapDetail.getOverlays().clear();
                osmMapDetail.getOverlays().add(loc);
            }
        } else if (googleMapDetail != null) {
            googleMapDetail.clear();
        }

        Logger.debug("useOSM: " +useOsm+"\n" +
                "osmMap: " +osmMap+"\n" +
                "useOsmDetail: " + useOsmDetail+"\n" +
                "osmDetail: " +osmMapDetail);

        BitmapDescriptor image = BitmapDescriptorFactory.fromResource(R.drawable.fire_icon);
        MarkerOptions targetMarkerOptions = null;
        MarkerOptions homeMarkerOptions = null;
        // Google marker options are built only when at least one map has no OSM view; otherwise
        // both stay null. A NullPointerException while building them is logged and also leaves
        // them null.
        if ((!useOsm && osmMap == null) || (!useOsmDetail && osmMapDetail == null)) {
            try {
                if (objectType != null) {
                    image = BitmapDescriptorFactory.fromResource(objectType.getIconId());
                    Logger.debug("setting destination icon for object to: " + objectType.name());
                }
                targetMarkerOptions = new MarkerOptions() // MarkerOption zum Hinzufügen eines Markers
                        .position(destination)
                        .title(getString(R.string.mainactivity_marker_target)) //Set title for both maps
                        .zIndex(1)
                        .icon(image);
                homeMarkerOptions = new MarkerOptions()
                        .position(currentPosition)
                        .title(getString(R.string.mainactivity_marker_home))//Set title for both maps
                        .zIndex(1)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.home));
            } catch (NullPointerException e) {
                Logger.error("Error creating markers", e);
            }
        }

        //osm Marker
        if ((useOsm || useOsmDetail)) {
            GeoPoint target = new GeoPoint(destination.latitude, destination.longitude);
            GeoPoint currentPos = new GeoPoint(currentPosition.latitude, currentPosition.longitude);

            OverlayItem overlay = new OverlayItem("Destination", "Current Position", target);
            Drawable marker;
            Drawable markerHome;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //21
                marker = getResources().getDrawable(R.drawable.fire_icon, getTheme());
                if (objectType != null) {
                    marker = getResources().getDrawable(objectType.getIconId(), getTheme());
                    Logger.debug("setting destination icon for object to: " + objectType.name());
                }
                markerHome = getResources().getDrawable(R.drawable.home, getTheme());
            } else {
                marker = getResources().getDrawable(R.drawable.fire_icon);
                if (objectType != null) {
                    marker = getResources().getDrawable(objectType.getIconId());
                    Logger.debug("setting destination icon for object to: " + objectType.name());
                }
                markerHome = getResources().getDrawable(R.drawable.home);
            }
            overlay.setMarker(marker);
            OverlayItem overlayHome = new OverlayItem("Home", "Current Position", currentPos);
            overlayHome.setMarker(markerHome);

            List<OverlayItem> items = new ArrayList<>();
            items.add(overlay);
            items.add(overlayHome);
            ItemizedIconOverlay<OverlayItem> currentPositionOverlay = new ItemizedIconOverlay<>(items,
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, OverlayItem item) {
                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int index, OverlayItem item) {
                            return true;
                        }
                    }, MainActivity.this);
            // The same overlay instance goes into both OSM maps. The overview map gets it only
            // when there is no direction card information, matching the clearing rule above.
            if (osmMap != null && !alarmData.hasDirectionCardsInformation()) {
                osmMap.getOverlays().add(currentPositionOverlay);
            }
            if (osmMapDetail != null) {
                osmMapDetail.getOverlays().add(currentPositionOverlay);
            }

            // The bounds start at integer extremes widened to double, so the first item always
            // replaces them; with only the target and home items, they end up spanning exactly
            // those two points.
            double minLat = Integer.MAX_VALUE;
            double maxLat = Integer.MIN_VALUE;
            double minLon = Integer.MAX_VALUE;
            double maxLon = Integer.MIN_VALUE;
            for (OverlayItem item : items) {
                IGeoPoint point = item.getPoint();
                if (point.getLatitude() < minLat) {
                    minLat = point.getLatitude();
                }
                if (point.getLatitude() > maxLat) {
                    maxLat = point.getLatitude();
                }
                if (point.getLongitude() < minLon) {
                    minLon = point.getLongitude();
                }
                if (point.getLongitude() > maxLon) {
                    maxLon = point.getLongitude();
                }
            }

            //osm End

            if (overviewMode) {
                double distancePadding = 0.005;

                // BoundingBox takes north, east, south and west in that order. Each side is pushed
                // out by 0.005 degrees so neither pin sits on the edge; for example, target
                // latitude 48.40 and home 48.37 give north 48.405 and south 48.365.
                BoundingBox bb = new BoundingBox(maxLat + distancePadding, maxLon + distancePadding, minLat - distancePadding, minLon - distancePadding);
                if (osmMap != null && !alarmData.hasDirectionCardsInformation()) {
                    osmMap.zoomToBoundingBox(bb, true);
                }
            } else {
                if (osmMap != null && !alarmData.hasDirectionCardsInformation()) {
                    osmMap.getController().setZoom(Integer.parseInt(sharedPref.getString("pref_maps_left_map_fixed_zoom_value", "16")));
                    osmMap.getController().setCenter(target);
                }
            }
            // The detail map always uses the fixed zoom preference centred on the target, whatever
            // the overview mode. The preference must be an integer string, or parseInt throws.
            if (osmMapDetail != null) {
                osmMapDetail.getController().setZoom(Integer.parseInt(sharedPref.getString("pref_fixzoom_map", "16")));
                osmMapDetail.getController().setCenter(target);
            }
        }


        if (useGoogleMap || useGoogleMapDetail) {
            if (googleMap != null && !alarmData.hasDirectionCardsInformation()) {
                if (overviewMode) {
                    googleMap.addMarker(homeMarkerOptions);
                    Marker targetMarker = googleMap.addMarker(targetMarkerOptions);
                    final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(targetMarker.getPosition());
                    builder.include(currentPosition);
                    LatLngBounds bounds = builder.build();

                    // calculating bounds if possible, ie. GoogleMaps is not broken
                    try {
                        View mapView = getMapView();
                        if (null != mapView) {
                            int width = mapView.getWidth();
                            int height = mapView.getHeight();
                            // Padding is 10% of the map width on every side; a 1080 px wide map
                            // gets 108 px.
                            int padding = (int) (width * 0.10); // offset from edges of the map 10% of screen
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

                            googleMap.moveCamera(cu);
                        } else {
                            Logger.error("GMap Frament is null");
                        }
                    } catch (NullPointerException exception) {
                        Logger.error("GMap Frament is null", exception);
                    }

                } else {
                    googleMap.addMarker(targetMarkerOptions);
                    currentZoomLevel = Integer.parseInt(sharedPref.getString("pref_maps_left_map_fixed_zoom_value", "16"));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, currentZoomLevel));
                }

                final SharedPreferences fSharedPref = sharedPref;
                String token = fSharedPref.getString("pref_wk_token", "token");
                // "token" is the default when no key is stored, so the water point lookup runs
                // only with a configured key.
                if (!token.equals("token")) {
                    final String showWkOnMaps = fSharedPref.getString("pref_wk_gmaps", "1");
                    int nbrPointsToShow = Integer.parseInt(fSharedPref.getString("pref_wk_nbr", "10"));
                    Logger.info("Show wasserkarte.info...");
                    GetWasserentnahmestellenFromServer wasserAbAsync = new GetWasserentnahmestellenFromServer(this);
                    wasserAbAsync.setAPIKey(token);
                    wasserAbAsync.setTokenType("alamosam");
                    double mapScaleFactor = 1.5;
                    wasserAbAsync.setScaleFactor(mapScaleFactor);
                    wasserAbAsync.numberOfPointsToShowOnMap(nbrPointsToShow);
                    double range = 0.5;
                    try {
                        // The preference is in metres and the range is passed on in thousands;
                        // "500" becomes 0.5. A value that does not parse keeps 0.5.
                        range = Double.parseDouble(fSharedPref.getString("pref_wk_range", "500")) / 1000;
                    } catch (Exception e) {
                        Logger.error("Wrong number format: " + fSharedPref.getString("pref_wk_range", "500") + "\n Using Default Value 0.5", e);
                    }
                    wasserAbAsync.setRange(range);


                    // "1" is the overview map, "2" the detail map and "3" both. Any other value
                    // falls back to the overview map.
                    switch (showWkOnMaps) {
                        case "1": // show on overview map
                            wasserAbAsync.showOnMaps(googleMap);
                            break;
                        case "2": // show on GoogleMap in details
                            wasserAbAsync.showOnMaps(googleMapDetail);
                            break;
                        case "3": // show on both maps
                            wasserAbAsync.showOnMaps(googleMap, googleMapDetail);
                            break;
                        default: // fall back to overview map
                            wasserAbAsync.showOnMaps(googleMap);
                            break;
                    }

                    // load water points around the destination
                    wasserAbAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new
                            Double[]{destination.latitude, destination.longitude });
                }

                if(sharedPref.getBoolean("pref_statuspanel_radius_show", false)){
                    // 150 applies only if parsing fails. An absent preference yields "100".
                    int homeRadius = 150;
                    try {
                        homeRadius = Integer.parseInt(sharedPref.getString("pref_statuspanel_radius_home", "100"));
                    }catch(NumberFormatException e){
                        Logger.error(TAG, "Error parsing Radius Home", e);
                    }

                    CircleOptions homeOptions = new CircleOptions()
                            .center(currentPosition)
                            .radius(homeRadius)
                            .strokeWidth(radiusStrokeWidth)
                            .strokeColor(ContextCompat.getColor(this, R.color.homeRadius))
                            .fillColor(ContextCompat.getColor(this, R.color.homeRadius_fillColor));
                    googleMap.addCircle(homeOptions);


                    // This parse has no fallback, so a non-integer target radius preference throws
                    // here. Circle radii are in metres, and all three circles go on the overview
                    // map only.
                    int targetRadius = Integer.parseInt(sharedPref.getString("pref_statuspanel_radius_target", "0"));
                    CircleOptions targetOptions = new CircleOptions()
                            .center(destination)
                            .radius(targetRadius)
                            .strokeWidth(radiusStrokeWidth)
                            .strokeColor(ContextCompat.getColor(this, R.color.targetRadius))
                            .fillColor(ContextCompat.getColor(this, R.color.targetRadius_fillColor));
                    googleMap.addCircle(targetOptions);

                    int targetLeaveRadius = 150;
                    try {
                        targetLeaveRadius = Integer.parseInt(sharedPref.getString("pref_statuspanel_radius_leave_target", "150"));
                    }catch(NumberFormatException e){
                        Logger.error(TAG, "Error parsing Radius Home", e);
                    }

                    CircleOptions targetLeaveOptions = new CircleOptions()
                            .center(destination)
                            .radius(targetLeaveRadius)
                            .strokeWidth(radiusStrokeWidth)
                            .strokeColor(ContextCompat.getColor(this, R.color.targetLeaveRadius))
                            .fillColor(ContextCompat.getColor(this, R.color.targetLeaveRadius_fillColor));
                    googleMap.addCircle(targetLeaveOptions);
                }
            }

            if (googleMapDetail != null) {
                googleMapDetail.addMarker(targetMarkerOptions);
                boolean autozoom = sharedPref.getBoolean("pref_autozoom_map", true);
                if (autozoom) {
                    // Autozoom ignores the fixed zoom preference and always uses level 13.
                    googleMapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, 13f));
                } else {
                    int zoomlevel = Integer.parseInt(sharedPref.getString("pref_fixzoom_map", "16"));
                    Logger.debug("using fixed zoom value of: " + zoomlevel);
                    googleMapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, zoomlevel));
                }
            }
        }

        Logger.info("Setting new target location:" + destination);
        // commit writes synchronously, so the stored target is on disk before the method returns.
        // Float storage keeps about seven significant digits of each coordinate.
        sharedPref.edit()
                .putFloat("pref_target_lat", (float) destination.latitude)
                .putFloat("pref_target_lng", (float) destination.longitude)
                .commit();
        targetLocation = new Location("target");
        targetLocation.setLatitude(destination.latitude);
        targetLocation.setLongitude(destination.longitude);
    }

    private void changeZoomLevelsOnDetailMap(){
        if(googleMapDetail != null) {
            // Applies the level at the current index, then advances it cyclically: 15, 17, 19,
            // then 15 again. The log after the increment shows the level the next call will use.
            // Requires destination to be set.
            googleMapDetail.animateCamera(CameraUpdateFactory.newLatLngZoom(destination, zoomLevelsDetailMap[currenZoomLevelIndex]), 2500, null);
            currenZoomLevelIndex = (currenZoomLevelIndex+1) % zoomLevelsDetailMap.length;
            Logger.debug("Zoom level of detail map changed to: "+zoomLevelsDetailMap[currenZoomLevelIndex]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 6666 carries the pattern unlock result, 12347 the overlay permission result and 9876 the
        // return from settings. All other codes go to the superclass.
        if (requestCode == 6666) {
            if (resultCode == RESULT_OK) {
                //Pattern correct
                startActivity(new Intent(activity, com.jalrenia.amobile.ui.SettingsActivity.class));
            } else if (resultCode == 12345) { //Wrong pattern, lock settings for 1 min
                canOpenSettings = false;
                handler.postDelayed(unlockPatternPenaltyCountdown, 1 * 60 * 1000);
                Toast.makeText(this, getString(R.string.mainactivity_settings_locked_1min), Toast.LENGTH_SHORT).show();
            } else if (resultCode == 1) {
                Toast.makeText(this, getString(R.string.mainactivity_settings_locked_not_possible), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 12347) {
            // Result of the overlay permission request
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Logger.info("Overlay-Berechtigung wurde erteilt");
                } else {
                    Logger.info("Overlay-Berechtigung wurde nicht erteilt");
                    // Denying the overlay permission switches the overlay navigation preference
                    // off. Before Android M, nothing is checked.
                    sharedPref.edit().putBoolean("pref_use_overlay_for_navigation", false).apply();
                }
            }
        } else if (requestCode == 9876) {
            // Only sets the flag; the status fetch happens wherever the flag is read.
            getStatusFromGAEafterSettings = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data); // um fallback zu haben
        }
    }

    /**
     * Keeps at most one runnable pending on the clock handler, because every call drops all
     * earlier callbacks and messages first. When attached, it runs after 1 s; otherwise it is
     * appended to postQueue, which this call never clears.
     */
    private void postClockHandlerRunnable(final Runnable runnable) {
        // The handler is created lazily on the first call, on the calling thread's looper.
        if (clockHandler == null) {
            clockHandler = new Handler();
        }
        clockHandler.removeCallbacksAndMessages(null);
        if (attached) { // normal logic, pipe runnable into handler queue
            Logger.trace("view attached, running Runnable NOW");
            clockHandler.postDelayed(runnable, 1000);
        } else {// view is not attached, save action for later when attached
            Logger.trace("view NOT attached, storing Runnable for later run");
            postQueue.add(runnable);
        }
    }
}
