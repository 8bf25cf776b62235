package com.jalrenia.amobile.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.data.EAlarmObjectType;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.logic.GeocodeTaskForStrings;
import com.jalrenia.amobile.logic.IStatusButtonHandler;
import com.jalrenia.amobile.tooltip.ToolTipView;
import com.jalrenia.amobile.ui.fragments.OsmFragment;
import com.jalrenia.amobile.ui.fragments.OsmFragmentDetail;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.pmw.tinylog.Logger;

public class MainActivity extends AppCompatActivity
		implements
		ToolTipView.OnToolTipViewClickedListener,
		NavigationView.OnNavigationItemSelectedListener,
		SilenceViewWebsiteFragment.OnWebsiteFragmentInteractionListener,
		IStatusButtonHandler,
		SensorEventListener {

	/**
	 * This is static, so it is shared by every instance. It decides whether showHome moves the
	 * camera.
	 */
	public static boolean alarmIsCurrentlyShowing;
	private MainActivity activity;
	public SharedPreferences sharedPref;

	// UI components
	TextView objectDanger;
	TextView objectWarning;
	ImageView objectIcon;
	AppCompatTextView bottom_address;
	EAlarmObjectType objectType;

	// Gmaps references
	private GoogleMap googleMap = null;
	private GoogleMap googleMapDetail = null;
	private GoogleMap tempGmap = null;

	private volatile boolean useGoogleMap = false; // Ob Google oder OSM-Map verwendet werden soll
	private volatile boolean useGoogleMapDetail = false; // Ob Google oder OSM-Map verwendet werden soll
	private static final CharSequence[] MAP_TYPE_ITEMS;
	private float radiusStrokeWidth = 3;
	/**
	 * volatile because these flags are set in map callbacks and read in other methods.
	 */
	private volatile boolean isOverviewMapInitialized = false; // Boolean-Flag für erfolgreiche Initialisierung
	private volatile boolean isDetailMapInitialized = false; // Boolean-Flag für erfolgreiche Initialisierung
	private MapView osmMap;
	private MapView osmMapDetail;
	private boolean useOsm = false; // If MapView should be shown or not in left map pane
	private boolean useOsmDetail = false; // If MapView Detail should be shown or not

	/*
	Diese Methode wird zur Initialisierung der Karten aufgerufen
	 */
	private void initializeMap() {
		Logger.debug("Initialisiere Karten");

		// Use OSM map or Google map? (left map)
		if (useOsm && osmMap == null) { // OSM soll verwendet werden (links)
			Logger.info("Verwende OSM für linke Karte");

			// The map fragments come from the layout. If one is missing, the activity is recreated
			// instead of running without that map.
			OsmFragment osmFragment = (OsmFragment) getFragmentManager().findFragmentById(R.id.osmMap);

			if (osmFragment == null) {
				Logger.debug("OSMFragment ist null, starte Activity neu");
				this.recreate();
			} else {
				Logger.trace("OSMFrag is not null");

				try{
					osmMap = osmFragment.getMap();
					osmMap.setMultiTouchControls(true); // Multittouch Zoom Enable

					MapTileProviderBasic providerOsm = new MapTileProviderBasic(getApplicationContext());
					providerOsm.setTileSource(new XYTileSource("OpenFireMap",
							1, // minimale Zoomstufe
							18,  // maximale Zoomstufe
							256, ".png", new String[]{"http://openfiremap.org/hytiles/"}));

					final TilesOverlay tilesOverlay = new TilesOverlay(providerOsm, getBaseContext());
					// Transparent, so the base map stays visible where the OpenFireMap overlay has
					// not loaded yet.
					tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
					osmMap.getOverlays().add(tilesOverlay);

					// Centres on home only when no alarm is showing.
					showHome(!alarmIsCurrentlyShowing);

					useGoogleMap = false;
					isOverviewMapInitialized = true;
				} catch (Exception e) {
					Logger.error(e);
					this.recreate();
				}
			}
		} else if(!useOsm && googleMap == null) { // Google Map soll verwendet werden (links)
			Logger.info("Verwende Google Map für linke Karte");

			MapFragment gMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

			if (gMapFragment == null) {
				Logger.debug("GmapOverviewFragment ist null, starte Activity neu");
				this.recreate();
			} else {
				Logger.trace("GmapFrag is not null");

				gMapFragment.getMapAsync(new OnMapReadyCallback() { // Retrieve map when it's actually ready
					@Override
					public void onMapReady(final GoogleMap tmpMap) {

						try {
							MapsInitializer.initialize(getApplicationContext());
						} catch (Exception e) {
							CrashlyticsWrapper.logException(e);
							Logger.error("Error initializing Bitmap MapsInitializer", e);
						}
						tmpMap.getUiSettings().setZoomControlsEnabled(false);

						// Aktiviere Location, falls erlaubt
						if (ActivityCompat
								.checkSelfPermission(MainActivity.this,
								Manifest.permission.ACCESS_FINE_LOCATION)
								== PackageManager.PERMISSION_GRANTED) {

							tmpMap.setMyLocationEnabled(true);
						}

						tmpMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
							@Override
							public void onMapLoaded() {

								Logger.debug("Google Map Overview loaded");
								// The flag is set on onMapLoaded, not onMapReady, so showHomeGmap
								// and updatePositionOnMaps leave this map alone until it has
								// finished loading.
								isOverviewMapInitialized = true;
								showHome(!alarmIsCurrentlyShowing);
							}
						});

						tmpMap.getUiSettings().setMyLocationButtonEnabled(true);
						// Restores the type stored by showMapTypeSelectorDialog. The overview
						// defaults to NORMAL and the detail map to HYBRID.
						tmpMap.setMapType(sharedPref.getInt("pref_googlemaptype", GoogleMap.MAP_TYPE_NORMAL));
						// This is assigned within the same onMapReady call that registers the load
						// callback. Since both callbacks run on the main thread, googleMap is
						// already set when onMapLoaded calls showHome.
						googleMap = tmpMap;

						googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
							@Override
							public void onMapLongClick(LatLng loc) {
								showMapTypeSelectorDialog(true);
							}
						});
					}
				});
			}
		}

		// Use OSM map or Google map? (right map)
		if (!useOsmDetail && googleMapDetail == null) { // Google Map soll verwendet werden (rechts)
			Logger.info("Verwende Google Map für rechte Karte");

			MapFragment gMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapDetail);

			if (gMapFragment == null) {
				Logger.debug("GmapFragDetail ist null, starte Activity neu");
				this.recreate();
			} else {
				Logger.trace("GmapFragDetail is not null");

				gMapFragment.getMapAsync(new OnMapReadyCallback() { // Retrieve map when it's actually ready
					@Override
					public void onMapReady(final GoogleMap tmpMap) {
						tmpMap.getUiSettings().setZoomControlsEnabled(false);
						tmpMap.getUiSettings().setMapToolbarEnabled(true);

						tmpMap.setMapType(sharedPref.getInt("pref_googlemapdetailtype", GoogleMap.MAP_TYPE_HYBRID));

						tmpMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
							@Override
							public void onMapLoaded() {

								Logger.debug("Google Map Detail loaded");
								isDetailMapInitialized = true;
								showHome(!alarmIsCurrentlyShowing);
							}
						});

						googleMapDetail = tmpMap;

						googleMapDetail.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
							@Override
							public void onMapLongClick(LatLng loc) {
								showMapTypeSelectorDialog(false);
							}
						});
					}
				});
			}
		} else if (useOsmDetail && osmMapDetail == null) { // OSM soll verwendet werden (rechts)
			Logger.info("Verwende OSM für rechte Karte");

			// Set before the tile provider below is created, so that its tile requests carry this
			// user agent.
			org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.jalrenia.amobile");

			MapTileProviderBasic providerOsm = new MapTileProviderBasic(getApplicationContext());
			providerOsm.setTileSource(new XYTileSource("OpenFireMap",
					1, // minimale Zoomstufe
					18,  // maximale Zoomstufe
					256, ".png", new String[]{"http://openfiremap.org/hytiles/"}));

			final TilesOverlay tilesOverlay = new TilesOverlay(providerOsm, getBaseContext());
			tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

			OsmFragmentDetail osmFragDetail = (OsmFragmentDetail) getFragmentManager().findFragmentById(R.id.osmMapDetail);

			if (osmFragDetail == null) {
				this.recreate();
			} else {
				Logger.trace("OSMFragDetail is not null");

				try {
					osmMapDetail = osmFragDetail.getMap();
					osmMapDetail.setMultiTouchControls(true); // Multittouch Zoom Enable
					osmMapDetail.getOverlays().add(tilesOverlay);

					showHome(!alarmIsCurrentlyShowing);

					isDetailMapInitialized = true;
					useGoogleMapDetail = false;
				} catch (Exception e) {
					Logger.error(e);
					this.recreate();
				}
			}
		}

		setupFeedbackView();
	}

	public boolean areBothMapsInitialized() {
		return isDetailMapInitialized && isOverviewMapInitialized;
	}

	private void showMapTypeSelectorDialog(final boolean isGmap) {
		Logger.debug("Zeige Kartentypauswahl");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Kartentyp auswählen");

		if (isGmap) {
			// The dialog callback acts on this field, so the selection goes to whichever map was
			// long-pressed.
			tempGmap = googleMap;
		} else {
			tempGmap = googleMapDetail;
		}
		// Google map types run NORMAL=1, SATELLITE=2, TERRAIN=3, HYBRID=4, so the switch below
		// must keep cases 0 to 3 in that same order. A map of type NONE (0) gives -1, which the
		// dialog shows as no item checked.
		int checkedItem = tempGmap.getMapType() - 1; // gmap-Kartentypen beginnen bei 1, Ausgewählt-Liste aber bei 0

		builder.setSingleChoiceItems(MAP_TYPE_ITEMS, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				SharedPreferences.Editor editor = sharedPref.edit();

				switch (item) {
					case 0:
						tempGmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						break;
					case 1:
						tempGmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						break;
					case 2:
						tempGmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						break;
					case 3:
						tempGmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
						break;
					default:
						tempGmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}

				// The chosen type is stored under the same key that initializeMap reads when the
				// map is set up again.
				if (isGmap) {
					googleMap = tempGmap;
					// Speichere MapType bei den Einstellungen
					editor.putInt("pref_googlemaptype", googleMap.getMapType());
					editor.apply();
					Logger.debug("Stored GoogleMapType in Preferences");
				} else {
					googleMapDetail = tempGmap;

					editor.putInt("pref_googlemapdetailtype", googleMapDetail.getMapType());
					editor.apply();
					Logger.debug("Stored GoogleMapTypeDetail in Preferences");
				}

				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		// Dismissing without a choice leaves the map type and the preference unchanged.
		alert.setCanceledOnTouchOutside(true);
		alert.show();

	}

	/**
	 * Diese Methode aktualisiert die eigene Position innerhalb der linken Karte
	 */
	private void updatePositionOnMaps(Location location) {
		// The default is true. While an alarm is showing, the left map is then not recentred on
		// our own position.
		boolean onlyOverviewModeWhenNotAlarmShowing = sharedPref.getBoolean("pref_maps_left_map_overview_mode", true);

		Logger.trace("UpdatePositionOnMap: " + location.getLatitude() + ", " + location.getLongitude());
		GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());

		if (googleMap != null && isOverviewMapInitialized) {
			// Update Map Camera
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(),
							location.getLongitude()),
					googleMap.getCameraPosition().zoom);
			if (onlyOverviewModeWhenNotAlarmShowing && alarmIsCurrentlyShowing) {
				Logger.info("Linke Karte nicht neu zentrieren, da Übersichtsmodus und ein Einsatz aktiv sind");
			} else {
				googleMap.animateCamera(cu);
			}
		}

		if (osmMap != null) {
			if (onlyOverviewModeWhenNotAlarmShowing && alarmIsCurrentlyShowing) {
				Logger.info("Linke Karte nicht neu zentrieren, da Übersichtsmodus und ein Einsatz aktiv sind");
			} else {
				osmMap.getController().animateTo(geoPoint);
			}
		}
	}

	/**
	 * Ermittelt die Koordinaten der eingestellten Heimatadresse und zeigt sie auf den Karten an,
	 * oder zeigt einen Toast, falls die eingegebenen Koordinaten nicht richtig getrennt sind
	 *
	 * @param shouldMoveView Whether the view should be moved to the loc or not
	 */
	public void showHome(boolean shouldMoveView) {
		// Logs a method name from the current stack trace to show which path triggered the redraw.
		// Which frame names the caller depends on the runtime.
		Logger.debug("Zeige Home-Adresse (bool) - " + Thread.currentThread().getStackTrace()[2].getMethodName());

		// Benutze gespeicherte LatLng für Home, wenn verfügbar
		if (sharedPref.contains("pref_home_lat")
				&& sharedPref.getString("pref_home_calc", "").equals(sharedPref.getString("pref_home", getString(R.string.pref_home_default)))) {
			Logger.trace("Using stored LAT/LNG");
			float lat = sharedPref.getFloat("pref_home_lat", 48.373936f);
			float lng = sharedPref.getFloat("pref_home_lng", 10.916613f);
			LatLng home = new LatLng(lat, lng);
			showHome(home, shouldMoveView);
		} else { // Zerlege String, um zu sehen, ob bereits Koordinaten übergeben wurden oder erst ein Geocode Befehl nötig ist
			String home = sharedPref.getString("pref_home", getString(R.string.pref_home_default));
			// The pattern allows no minus sign, so negative coordinates fall through to the
			// geocoder. With zero separators "1.234.5" still matches (as "1.2" and "34.5"), but
			// neither split then gives two parts, so the toast below is shown.
			Pattern latLngPattern = Pattern.compile("(\\d){1,3}\\.(\\d){1,10}(,| |, | ,)*(\\d){1,3}\\.(\\d){1,10}"); // Schema-Erkennung erstellen
			Matcher latLngMatcher = latLngPattern.matcher(home); // String gegen Schema des Patterns prüfen

			if (latLngMatcher.matches()) { // Falls Koordinaten → Darstellen, sonst Geocode-Task absetzen
				Logger.info("Using entered coordinates for home...");
				// "48.1, 10.2" splits into "48.1" and " 10.2", and the parsers below ignore the
				// surrounding blank. "48.1,,10.2" or "48.1  10.2" split into three parts and end
				// in the toast.
				String[] split = home.split(",");
				if (split.length == 1) {
					split = home.split(" ");
				}
				// Koordinaten haben Format: 48.352345,3.51567
				if (split.length == 2) {
					// Speichere Latitude und Longitude ab (als float)
					SharedPreferences.Editor editor1 = sharedPref.edit();
					editor1.putFloat("pref_home_lat", Float.parseFloat(split[0]));
					editor1.putFloat("pref_home_lng", Float.parseFloat(split[1]));
					// commit writes synchronously, unlike the apply calls in the map type dialog.
					editor1.commit();
					// The stored copy is a float of about 7 significant digits, so coordinates
					// read back from pref_home_lat later may differ slightly from the double shown
					// here.
					LatLng loc = new LatLng(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
					showHome(loc, shouldMoveView);
				} else {
					Toast.makeText(this, R.string.coords_not_calculateable_not_delimited_properly, Toast.LENGTH_LONG).show();
					Logger.warn(getString(R.string.coords_not_calculateable_not_delimited_properly));
				}
			} else {
				Logger.info("Using geocoder to calculate home...");
				GeocodeTaskForStrings task = new GeocodeTaskForStrings(this, sharedPref);
				task.execute(home);
			}
		}
	}

	/**
	 * Diese Methode zeigt den Heimatort auf den Karten an, ohne dass eine vorherige Latitude/Longitude Berechnung nötig ist
	 * @param location Zu zeigender Ort
	 * @param shouldMoveView Soll die Kamera auf den Ort bewegt werden oder nicht
	 */
	public void showHome(LatLng location, boolean shouldMoveView) {
		Logger.debug("Zeige Home-Adresse (lat/lng) - " + Thread.currentThread().getStackTrace()[2].getMethodName());

		// OSM zeichnen
		if (useOsm || (useOsmDetail && areBothMapsInitialized())) { // Falls initialisiert
			showHomeOsm(location, shouldMoveView);
		}
		if (useGoogleMap || (useGoogleMapDetail && areBothMapsInitialized())) {
			showHomeGmap(location, shouldMoveView);
		}
	}

	/**
	 * Setzt die Objektdaten in der Bottom Bar zurück und blendet sie aus
	 */
	private void clearObjectData() {
		View rl_ai = findViewById(R.id.objectInfo);

		rl_ai.setVisibility(View.GONE);
		rl_ai.setOnClickListener(null);

		objectIcon.setVisibility(View.GONE);

		objectDanger.setText("");
		objectDanger.setBackground(null);
		objectWarning.setText("");
		objectWarning.setBackground(null);
		// Resource id 0 clears the image.
		objectIcon.setImageResource(0);
		objectType = null;
	}
	/**
	 * Setzt die Objektdaten in der Bottom Bar
	 */
	private void setObjectData(AlarmData data) {
		// Bereinige Objektdaten (setze alles auf 0)
		clearObjectData();

		// Referenziere das UI
		View rl_ai = findViewById(R.id.objectInfo);

		// Wenn Einsatzobjektdaten vorhanden
		if (data.hasObjectData()) {
			// Lese Anzahl der Gefahren aus den Alarmdaten
			int affectedInt = 0;
			try {
				// A missing or non-numeric value is caught and counts as 0, which selects the
				// "None" colour.
				affectedInt = Integer.parseInt(data.getParameter("b_d"));
			} catch (Exception e) {
				Logger.warn("No parameter for dangers existent, NumberFormatException");
			}
			objectDanger.setText(affectedInt + "");

			// Passe Farbe an Gefahren > 0 an
			if (affectedInt > 0) {
				objectDanger.setBackgroundColor(getResources().getColor(R.color.objectDanger));
			} else
				objectDanger.setBackgroundColor(getResources().getColor(R.color.objectDangerNone));

			int WarningInt = 0;
			try {
				WarningInt = Integer.parseInt(data.getParameter("b_h"));
			} catch (Exception e) {
				Logger.warn("No parameter for warnings existent, NumberFormatException");
			}
			objectWarning.setText(WarningInt + "");

			if (WarningInt > 0) {
				objectWarning.setBackgroundColor(getResources().getColor(R.color.objectWarning));
			} else
				objectWarning.setBackgroundColor(getResources().getColor(R.color.objectWarningNone));

			// valueOf needs the exact constant name. A null or unknown value leaves OTHER in
			// place.
			objectType = EAlarmObjectType.OTHER;

			try {
				objectType = EAlarmObjectType.valueOf(data.getParameter("b_t"));
			} catch (Exception e) {
				Logger.warn("No matching enum constant found for given value. Using enum \"OTHER\". Value given: " + data.getParameter("b_t"));
			}
			objectIcon.setImageResource(objectType.getIconId());
			// getWidth is 0 before layout, and then the icon is not shifted.
			objectIcon.setTranslationX(objectIcon.getWidth() / 2.0f); // Move halfway in view

			objectIcon.setVisibility(View.VISIBLE);

			// Prüfe, ob eine Freitext-Meldung verfügbar ist
			// Wenn Meldung vorhanden, lege diese anstatt der Einsatzadresse auf
			if (!data.getParameter("b_m").isEmpty()) {
				bottom_address.setText(data.getParameter("b_m"));
			}

			// Füge einen Listener hinzu, der bei Klick auf die Objektinfo die Objektverzeichnis-App startet
			rl_ai.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startExternalApp("com.jaldavo.gmbh.objektverzeichnis");
				}
			});

			rl_ai.setVisibility(View.VISIBLE);
		} else {
			rl_ai.setVisibility(View.GONE);
		}
	}

	private void showHomeGmap(LatLng location, boolean shouldMoveView) {
		MarkerOptions options = null;
		CameraUpdate cu = null;

		// Marker and camera update are built only if at least one map exists. The blocks below
		// need that same map to be non-null, so a null options is never passed on.
		if(googleMap != null || googleMapDetail != null) {
			options = new MarkerOptions()
					.position(location)
					.title(getString(R.string.mainactivity_marker_home))
					.zIndex(1.0f) // Completely on top
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.home));
			// The home view always uses zoom 15, whatever the current zoom.
			cu = CameraUpdateFactory.newLatLngZoom(location, 15);
		}

		// Zeichne Google Maps
		if (googleMap != null && isOverviewMapInitialized) {
			googleMap.addMarker(options);

			if (shouldMoveView) {
				googleMap.moveCamera(cu);
			}
			// Radius draw
			if (sharedPref.getBoolean("pref_statuspanel_radius_show", false)) {
				int radiusHomeInt = 100; // Meter
				try {
					// A non-numeric radius keeps the 100 m default.
					radiusHomeInt = Integer.parseInt(sharedPref.getString("pref_statuspanel_radius_home", "100"));
				} catch (NumberFormatException nfe){
					Logger.error("Error parsing Radius Home", nfe);
				}
				CircleOptions cOp = new CircleOptions()
						.center(location)
						.radius(radiusHomeInt)
						.strokeWidth(radiusStrokeWidth)
						.strokeColor(ContextCompat.getColor(this, R.color.homeRadius))
						.fillColor(ContextCompat.getColor(this, R.color.homeRadius_fillColor));
				googleMap.addCircle(cOp);
			}
		}

		if (googleMapDetail != null && isDetailMapInitialized) {
			// The detail map gets the marker and the camera move, but never the radius circle.
			googleMapDetail.addMarker(options);

			if (shouldMoveView) {
				googleMapDetail.moveCamera(cu);
			}
		}
	}

}
