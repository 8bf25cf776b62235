package com.jalrenia.amobile.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.helper.DemoScenarioAndAlarmRestoreHelper;
import com.jalrenia.amobile.helper.NavigationOverlayService;
import com.jalrenia.amobile.logic.IStatusButtonHandler;
import com.jalrenia.amobile.tooltip.ToolTipView;
import com.jalrenia.amobile.ui.fragments.OsmFragment;
import com.jalrenia.amobile.ui.fragments.OsmFragmentDetail;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;
import com.jalrenia.amobile.ui.helper.AutoResizeTextClock;
import com.jalrenia.amobile.ui.helper.SecureSettingsPatternUnlockActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.material.navigation.NavigationView;
import java.util.concurrent.atomic.AtomicInteger;
import org.pmw.tinylog.Logger;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SilenceViewWebsiteFragment.OnWebsiteFragmentInteractionListener,
        SensorEventListener,
        IStatusButtonHandler, ToolTipView.OnToolTipViewClickedListener {
    public static boolean USE_CRASHLYTICS;

    /**
     * This is static, so every MainActivity instance and the click handlers read the same alarm
     * state.
     */
    public static boolean alarmIsCurrentlyShowing;

    public static boolean isDemoAlarm;

    public SharedPreferences sharedPref;

    private MainActivity activity;
    SwipeRefreshLayout swipeRefreshLayoutDirectionCard;
    AppCompatTextView autoResizeTextViewAlarmText;
    ImageView tooltipExpander;
    WebView wvDirectionCard;
    ImageView batteryLevel;
    private FeedbackCountView feedbackCountView;
    private LinearLayout silenceView;
    private GoogleMap googleMap;
    private GoogleMap googleMapDetail;

    private boolean canOpenSettings = true;
    private boolean useOwnPositionForGmap = false;
    /**
     * These counters are static, so the click counts survive a new instance of this activity until
     * the delayed reset clears them.
     */
    private static AtomicInteger times_alarmtext_view_hit;
    private static AtomicInteger times_cancelalarm_view_hit;
    private AutoResizeTextClock txt_clock;
    private boolean doubleBackToExitPressedOnce = false;
    private Handler handler = new Handler();
    private AlarmData currentAd = null;
    private boolean useOsm = false;
    private boolean useOsmDetail = false;
    boolean additionalTextTooltipHidden = true;

    // resets the click counter of the alarm text (demo alarm trigger)
    Runnable hitResetRunnableCountdown = new Runnable() {
        @Override
        public void run() {
            times_alarmtext_view_hit.set(0);
            Logger.debug("hitResetRunnableCountdown ticked");
        }
    };

    // resets the click counter of the clock (cancel alarm trigger)
    Runnable hitResetCancelAlarmRunnableCountdown = new Runnable() {
        @Override
        public void run() {
            times_cancelalarm_view_hit.set(0);
            Logger.debug("hitResetRunnableCountdown ticked");
        }
    };


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every menu item is handled in this one chain. Ids that do not match only close the
        // drawer.
        if (id == R.id.am4remote) {
            Toast.makeText(this, "AM4 Remote Control ToDo", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.history) {
            startActivity(new Intent(this, AlarmHistoryActivity.class));
        } else if (id == R.id.status_overview) {
            // Status overview and settings share request code 9876, so their results cannot be
            // told apart by the code alone.
            startActivityForResult(new Intent(this, StatusOverviewActivity.class), 9876);
        } else if (id == R.id.fhztracking) {
            Toast.makeText(this, "Fahrzeugtracking ToDo", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.availability) {
            Intent intent = new Intent(getApplicationContext(), WebAvailabilityActivity.class);
            Logger.debug("Starte WebAvailability Activity");
            startActivity(intent);
        } else if (id == R.id.fb_objektverzeichnis) {
            startExternalApp("com.jaldavo.gmbh.objektverzeichnis");
        } else if (id == R.id.fb_mpfeuer_asd) {
            startExternalApp("de.mpsoft4u.mpfeuer_asd");
        } else if (id == R.id.fb_atemschutz) {
            startExternalApp("net.fireboard.atemschutz");
        } else if (id == R.id.fb_bibliothek) {
            startExternalApp("net.fireboard.einsatzbibliothek");
        } else if (id == R.id.draegervoice) {
            startExternalApp("de.iseo.voice.android");
        } else if (id == R.id.bosmon){
            startExternalApp("de.bosmon.mobile");
        } else if (id == R.id.gefahrguthelfer) {
            startExternalApp("at.knorre.dangerousgoods");
        } else if (id == R.id.dwdwetterapp) {
            startExternalApp("de.dwd.warnapp");
        } else if (id == R.id.kohlhammer) {
            // open kohlhammer full or lite app
            Intent intent;
            // The order is the full app first, then the lite app, then the store page for the full
            // app.
            intent = getPackageManager().getLaunchIntentForPackage("de.hrzg.kohlhammer.fuehrungshilfen_full");
            if (intent != null) {
                Logger.debug("Starte de.hrzg.kohlhammer.fuehrungshilfen_full");
                startActivity(intent);
            } else {
                intent = getPackageManager().getLaunchIntentForPackage("de.hrzg.kohlhammer.fuehrungshilfen_lite");
                if (intent != null) {
                    Logger.debug("Starte de.hrzg.kohlhammer.fuehrungshilfen_lite");
                    startActivity(getPackageManager().getLaunchIntentForPackage("de.hrzg.kohlhammer.fuehrungshilfen_lite"));
                } else {
                    // start Google Play: Kohlhammer Full
                    try {
                        Logger.debug("Zeige Google Play Store für de.hrzg.kohlhammer.fuehrungshilfen_full");
                        startActivity(
                                new Intent(
                                        Intent.ACTION_VIEW, Uri.parse(
                                        "market://details?id=de.hrzg.kohlhammer.fuehrungshilfen_full")));
                    } catch (ActivityNotFoundException anf) {
                        Logger.debug("Zeige Google Play Store für de.hrzg.kohlhammer.fuehrungshilfen_full");
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=de.hrzg.kohlhammer.fuehrungshilfen_full")));
                    }

                }
            }
        } else if (id == R.id.wasserkarte) {
            startExternalApp("info.wasserkarte.app");
        } else if (id == R.id.settings) {
            startSettingsActivity();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed after every selection, even when launching another app failed to
        // find a target.
        drawer.closeDrawer(GravityCompat.START);

        // Returning true marks the item as handled and selected.
        return true;
    }

    private void restoreSettingsFromPrefs(SharedPreferences preferences) {
        // If the preference is unset, Crashlytics is used. The value is static and so shared by
        // every instance of this activity.
        USE_CRASHLYTICS = preferences.getBoolean("pref_crashlytics", true);
    }

    public void initializeSilenceView() {
        Logger.debug("Initialisiere Ruheperspektive - " + Thread.currentThread().getStackTrace()[2].getMethodName());
        silenceView = (LinearLayout) findViewById(R.id.linLayoutSilenceView);
        // Any click on the silence view hides it.
        silenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSilenceView();
            }
        });
    }

    private void setupFeedbackView() {
        Logger.debug("Initialisiere Rückmeldeübersicht - " + Thread.currentThread().getStackTrace()[2].getMethodName());
        feedbackCountView = (FeedbackCountView) findViewById(R.id.feedbackCountView);

        // If the preference is unset, the feedback view is shown.
        if (!sharedPref.getBoolean("pref_key_usefeedback", true)) {
            feedbackCountView.setVisibility(View.GONE);
        } else {
            feedbackCountView.setVisibility(View.VISIBLE);
            // The size is stored as a string preference and parsed here. A non-numeric value
            // throws NumberFormatException; if it is unset, the default is 40.
            int fontSizeOfNumbers = Integer.parseInt(sharedPref.getString("pref_text_size_min_feedback", "40"));
            boolean useRotation = sharedPref.getBoolean("pref_key_feedback_rotate_numbers", true);
            feedbackCountView.setFontSizeOfNumbersAndRotation(fontSizeOfNumbers, useRotation);
        }
    }

    private void setupMapRelation() {
        Logger.info("Passe Kartenbreite an Einstellungen an");

        String relation = sharedPref.getString("pref_relation_overview_detailmap", "3");

        // The views are looked up only once and kept after that, so repeated calls reuse them.
        if (swipeRefreshLayoutDirectionCard == null)
            swipeRefreshLayoutDirectionCard = (SwipeRefreshLayout) findViewById(R.id.swipeContainerDirectionCard);
        if (wvDirectionCard == null)
            wvDirectionCard = (WebView) findViewById(R.id.directionCardView);

        View googleOrOSMMapView = null;
        if (useOsm) {
            OsmFragment osmFragment = (OsmFragment) getFragmentManager().findFragmentById(R.id.osmMap);
            if (osmFragment != null) {
                googleOrOSMMapView = osmFragment.getView();
            }
        } else {
            // Location is only toggled when fine location is granted. Enabling my-location on a
            // GoogleMap without that permission throws a SecurityException.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(useOwnPositionForGmap);
                }
                if (googleMapDetail != null) {
                    googleMapDetail.setMyLocationEnabled(useOwnPositionForGmap);
                }
            }
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

            // Evaluate if we really have received a map
            if (mapFragment != null) {
                googleOrOSMMapView = mapFragment.getView();
            }
        }

        View detailGoogleOrOsmMapView = null;
        if (useOsmDetail) {
            OsmFragmentDetail detailOsmFragment = (OsmFragmentDetail) getFragmentManager().findFragmentById(R.id.osmMapDetail);
            if (detailOsmFragment != null) {
                detailGoogleOrOsmMapView = detailOsmFragment.getView();
            }
        } else { // use Google Maps
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapDetail);

            // Evaluate if we really have received a map
            if (mapFragment != null) {
                detailGoogleOrOsmMapView = mapFragment.getView();
            }
        }

        LinearLayout.LayoutParams google_or_osm_params = null;
        if (googleOrOSMMapView != null)
            google_or_osm_params = (LinearLayout.LayoutParams) googleOrOSMMapView.getLayoutParams();

        LinearLayout.LayoutParams detail_osm_or_google_params = null;
        if (detailGoogleOrOsmMapView != null)
            detail_osm_or_google_params = (LinearLayout.LayoutParams) detailGoogleOrOsmMapView.getLayoutParams();

        // If we have evaluated that we have some maps, then we can set the sizes here, otherwise we
        // do nothing
        if (google_or_osm_params != null && detail_osm_or_google_params != null) {
            // These are layout weights, not sizes. For example, "1" gives the overview map 3 and
            // the detail map 2, which is 3/5 = 60% and 40% of the shared space. Unknown values
            // fall through to 1:1, the same as "3".
            switch (relation) {
                case "1": // 3:2
                    google_or_osm_params.weight = 3;
                    googleOrOSMMapView.setLayoutParams(google_or_osm_params);
                    // The direction card gets the very same params object as the overview map, so
                    // it always gets the overview's weight.
                    swipeRefreshLayoutDirectionCard.setLayoutParams(google_or_osm_params);

                    detail_osm_or_google_params.weight = 2;
                    detailGoogleOrOsmMapView.setLayoutParams(detail_osm_or_google_params);

                    googleOrOSMMapView.invalidate();
                    detailGoogleOrOsmMapView.invalidate();
                    break;
                case "2": // 2:1
                    google_or_osm_params.weight = 2;
                    googleOrOSMMapView.setLayoutParams(google_or_osm_params);
                    swipeRefreshLayoutDirectionCard.setLayoutParams(google_or_osm_params);

                    detail_osm_or_google_params.weight = 1;
                    detailGoogleOrOsmMapView.setLayoutParams(detail_osm_or_google_params);

                    googleOrOSMMapView.invalidate();
                    detailGoogleOrOsmMapView.invalidate();
                    break;
                case "3": // 50% to 50%
                    google_or_osm_params.weight = 1;
                    googleOrOSMMapView.setLayoutParams(google_or_osm_params);
                    swipeRefreshLayoutDirectionCard.setLayoutParams(google_or_osm_params);

                    detail_osm_or_google_params.weight = 1;
                    detailGoogleOrOsmMapView.setLayoutParams(detail_osm_or_google_params);

                    googleOrOSMMapView.invalidate();
                    detailGoogleOrOsmMapView.invalidate();
                    break;
                case "4": // 1:2
                    google_or_osm_params.weight = 1;
                    googleOrOSMMapView.setLayoutParams(google_or_osm_params);
                    swipeRefreshLayoutDirectionCard.setLayoutParams(google_or_osm_params);

                    detail_osm_or_google_params.weight = 2;
                    detailGoogleOrOsmMapView.setLayoutParams(detail_osm_or_google_params);

                    googleOrOSMMapView.invalidate();
                    detailGoogleOrOsmMapView.invalidate();
                    break;
                case "5": // 2:3
                    google_or_osm_params.weight = 2;
                    googleOrOSMMapView.setLayoutParams(google_or_osm_params);
                    swipeRefreshLayoutDirectionCard.setLayoutParams(google_or_osm_params);

                    detail_osm_or_google_params.weight = 3;
                    detailGoogleOrOsmMapView.setLayoutParams(detail_osm_or_google_params);

                    googleOrOSMMapView.invalidate();
                    detailGoogleOrOsmMapView.invalidate();
                    break;
                default: // 1:1
                    // 50% to 50%
                    google_or_osm_params.weight = 1;
                    googleOrOSMMapView.setLayoutParams(google_or_osm_params);
                    swipeRefreshLayoutDirectionCard.setLayoutParams(google_or_osm_params);

                    detail_osm_or_google_params.weight = 1;
                    detailGoogleOrOsmMapView.setLayoutParams(detail_osm_or_google_params);

                    googleOrOSMMapView.invalidate();
                    detailGoogleOrOsmMapView.invalidate();
                    break;
            }
        }

    }

    private void startNavigation() {
        Logger.debug("Starte Navigation - " + Thread.currentThread().getStackTrace()[2].getMethodName());
        // With no current alarm there is no destination, so nothing is launched.
        if (currentAd == null)
            return;
        try {
            if (!sharedPref.getBoolean("pref_use_navigon", false)) {
                Logger.info("Benutze Google Maps Navigation");
                Uri gmmIntentUri;
                // if we have coordinates for the alarm, use the latlng
                if (currentAd.getLatLng() != null) {
                    Logger.info("Starte Google Maps mit Koordinaten");
                    // %s on a double uses Double.toString, so the decimal point does not depend on
                    // the locale. For example, it gives "google.navigation:q=48.1,11.5".
                    gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s,%s",
                            currentAd.getLatLng().latitude,
                            currentAd.getLatLng().longitude));
                }
                // or go with the address
                else {
                    Logger.info("Starte Google Maps mit Adresse");
                    // If there are no coordinates, the location text is passed unencoded as the
                    // query.
                    gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s", currentAd.getLocation()));
                }
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            } else {
                Logger.info("Benutze Navigon Navigation");
                // use navigon
                Intent mapIntent = new Intent("android.intent.action.navigon.START_PUBLIC");
                // if we got the latlng coordinates, use them for navigon
                if (currentAd.getLatLng() != null) {
                    // The Navigon extras are put as float, so the coordinates lose precision
                    // beyond about 7 significant digits.
                    mapIntent.putExtra("latitude", (float) currentAd.getLatLng().latitude);
                    mapIntent.putExtra("longitude", (float) currentAd.getLatLng().longitude);
                }
                // if latlng not possible, start with adress
                else {
                    Logger.info("Navigon konnte nicht mit Koordinaten gestartet werden, versuche Adresse.");
                    if (currentAd.getAddress() != null) {
                        mapIntent.putExtra("free_text_address", currentAd.getAddress());
                    } else {
                        Logger.warn("Navigon konnte nicht gestartet werden. Adresse fehlt!");
                    }
                }
                Logger.debug("trying to launch intent {} created from alarmdata with latlng {}", mapIntent, currentAd.getLatLng());
                startActivity(mapIntent);
            }

            // if the user wants to use the navigation overlay
            if (sharedPref.getBoolean("pref_use_overlay_for_navigation", false)) {
                if(Build.VERSION.SDK_INT >= 23) {
                    // if android api >=23 (needs more permissions)
                    if (Settings.canDrawOverlays(this)) {
                        Logger.debug("Starte Navigations Overlay Service - API >= 23");
                        startService(new Intent(this, NavigationOverlayService.class));
                    }
                } else {
                    // android api < 23
                    Logger.debug("Starte Navigations Overlay Service - API < 23");
                    startService(new Intent(this, NavigationOverlayService.class));
                }
            }
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.pref_use_navigation_navigon_not_found), Toast.LENGTH_LONG).show();
            Logger.error("error opening navigation intent", e);
        } catch (Exception e) {
            Logger.error("error opening navigation intent", e);
            CrashlyticsWrapper.logException(e);

            Toast.makeText(this, getString(R.string.pref_use_navigation_error), Toast.LENGTH_LONG).show();
        }
    }

    private void initializeHeaderFragment() {
        Logger.debug("Initialisiere HeaderFragment");
        autoResizeTextViewAlarmText = (AppCompatTextView) findViewById(R.id.textView_header_text);
        autoResizeTextViewAlarmText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, getString(R.string.pref_click_demo), Toast.LENGTH_SHORT).show();
                // Every click queues another reset, and none is removed. The reset from the first
                // click fires 1.5 s later and clears the count, so three clicks must land inside
                // that window.
                handler.postDelayed(hitResetRunnableCountdown, 1500);

                // The check is for exactly 3, not at least 3. A fourth or fifth click in the same
                // window does not send a second demo scenario; the count has to be reset first.
                if (times_alarmtext_view_hit.incrementAndGet() == 3) {
                    isDemoAlarm = true;
                    DemoScenarioAndAlarmRestoreHelper.sendDemoScenario(MainActivity.this);
                }
                // expand the tooltip if the alarm is currently showing and the tooltip was hidden
                manageTooltipView(false || (alarmIsCurrentlyShowing && additionalTextTooltipHidden));
            }
        });

        txt_clock = (AutoResizeTextClock) findViewById(R.id.textClock);
        txt_clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, getString(R.string.pref_click_cancelAlarm), Toast.LENGTH_SHORT).show();
                // This uses the same reset scheme as the alarm text: the clock must be clicked
                // twice within 1.5 s of the first click.
                handler.postDelayed(hitResetCancelAlarmRunnableCountdown, 1500);

                if (times_cancelalarm_view_hit.incrementAndGet() == 2) {
                    // deactivate alarm
                    clearAlarm(true);
                    // The count is cleared at once, so a third click in the same window starts a
                    // new count instead of cancelling again.
                    times_cancelalarm_view_hit.set(0);

                    // also clear keep screen on flag in case it was not done yet
                    MainActivity.this.getWindow().clearFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                    Logger.debug("Manual ClearFlags: Cleared KEEP_SCREEN_ON");
                }
            }
        });

        tooltipExpander = (ImageView) findViewById(R.id.tooltipExpand);
        Drawable drawable;
        // From Lollipop on, the drawable is resolved against the activity theme. Older versions
        // only have the overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white, this.getTheme());
        } else {
            drawable = getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white);
        }
        tooltipExpander.setImageDrawable(drawable);
        // The expander stays hidden until something else makes it visible.
        tooltipExpander.setVisibility(View.GONE);
        tooltipExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.trace("ExpanderClick");
                manageTooltipView(alarmIsCurrentlyShowing && additionalTextTooltipHidden);
            }
        });

        // settings -> show battery indicator?
        batteryLevel = (ImageView) findViewById(R.id.batteryLevel);
        if (sharedPref.getBoolean("pref_key_use_battery_indicator", true))
            batteryLevel.setVisibility(View.VISIBLE);
        else
            batteryLevel.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first and closes without starting the exit
        // countdown.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The second back press only exits if it comes within 2 s of the first. After that the
            // flag is reset and the hint is shown again.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.hint_press_back_again_to_exit), Toast.LENGTH_LONG).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    private void startSettingsActivity() {
        // While canOpenSettings is false, settings cannot be opened from here at all, with or
        // without a pattern.
        if (canOpenSettings) {
            // check if a pattern is set up
            if (sharedPref.getString("pref_key_protect_settings_hashvalue", "").equals("")) {
                Logger.debug("no secure pattern in use, starting settings activity");
                // if no pattern is set up, then continue normally
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(settingsIntent, 9876);
            } else {
                // else start the unlock activity
                startActivityForResult(new Intent(this, SecureSettingsPatternUnlockActivity.class), 6666);
            }
        } else {
            Logger.warn("Settings temporär gesperrt");
            Toast.makeText(this, getString(R.string.mainactivity_settings_locked_temp), Toast.LENGTH_SHORT).show();
        }
    }

}
