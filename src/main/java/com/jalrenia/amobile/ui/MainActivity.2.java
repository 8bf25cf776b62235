package com.jalrenia.amobile.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.data.EGMapMode;
import com.jalrenia.amobile.data.FhzStatus;
import com.jalrenia.amobile.data.GpsStatus;
import com.jalrenia.amobile.firebase.messaging.PersistentForegroundService;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.helper.OverlayPermissionHelper;
import com.jalrenia.amobile.helper.PermissionsHelper;
import com.jalrenia.amobile.helper.StatusController;
import com.jalrenia.amobile.helper.StatusHandler;
import com.jalrenia.amobile.logic.BatteryMonitoringReceiver;
import com.jalrenia.amobile.logic.EStatusPanelMode;
import com.jalrenia.amobile.logic.GetStatusFromGAETask;
import com.jalrenia.amobile.logic.IStatusButtonHandler;
import com.jalrenia.amobile.tooltip.ToolTipView;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;
import com.google.android.material.navigation.NavigationView;
import org.pmw.tinylog.Logger;

public class MainActivity extends AppCompatActivity
        implements ToolTipView.OnToolTipViewClickedListener, NavigationView.OnNavigationItemSelectedListener,
        SilenceViewWebsiteFragment.OnWebsiteFragmentInteractionListener,
        IStatusButtonHandler, SensorEventListener {
    /**
     * True from onResume until onStop, not onPause. The status-2 dialog uses it to tell whether
     * the activity is in the foreground.
     */
    public static volatile boolean IS_ACTIVE = false;
    public static boolean alarmIsCurrentlyShowing = false;
    private static MainActivity mainActivityRunningInstance = null;
    private MainActivity activity;
    public SharedPreferences sharedPref;
    private boolean firstTimeStarted = true;
    private AlarmDataReceiver alarmReceiver;
    private StatusReceiver statusReceiver;
    private BroadcastReceiver statusHandler;
    private BatteryMonitoringReceiver batteryReceiver;
    private NavigationView navigationView;
    private Handler clockHandler;
    private volatile boolean useGoogleMap = false;
    private volatile boolean useGoogleMapDetail = false;
    private boolean useOwnPositionForGmap = false;
    private Handler handler = new Handler();
    private boolean useOsm = false;
    private boolean useOsmDetail = false;
    //ambient light
    SensorManager mSensorManager;
    Sensor lightSensor;
    EGMapMode autoDayNightMode;

    LocationManager locationManager;
    LocationListener locationListener;
    Location homeLocation;
    Location targetLocation;

    EStatusPanelMode statusPanelMode = EStatusPanelMode.READ_ONLY;
    boolean overrideAutostatus = false;

    boolean shouldShowProgressPopup = true;

    /**
     * Reason why location-update-listener changed the status
     */
    private String updateReason = "";

    /**
     * We should only show the dialog for cancel alarm once
     */
    boolean alreadyShownCancelDialogForStatus = false;

    /**
     * Returns the static field as it is; callers must handle null.
     */
    public static MainActivity getInstance() {
        return mainActivityRunningInstance;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.trace("lifeCycleLogging onResume()");

        MainActivity.IS_ACTIVE = true;

        //Ambient Light Sensor to switch Day/Night Mode
        autoDayNightMode = EGMapMode.valueOf(sharedPref.getString("pref_auto_day_night_mode_gmap", EGMapMode.AUTO.toString()));
        // The light sensor drives day and night only in AUTO mode with a sensor present. Otherwise
        // the fixed mode is applied and the night flag is saved, so other readers of isInNightMode
        // stay consistent.
        if (mSensorManager != null && lightSensor != null && autoDayNightMode == EGMapMode.AUTO) {
            mSensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            setGmapMode(autoDayNightMode);
            sharedPref.edit().putBoolean("isInNightMode", autoDayNightMode == EGMapMode.NIGHT).apply();
        }

        addWindowFlags();

        // Receivers are created anew on each resume and unregistered in onPause, so they only get
        // broadcasts while the activity is resumed.
        alarmReceiver = new AlarmDataReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jaldavo.ALARM");
        ContextCompat.registerReceiver(this, alarmReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        statusReceiver = new StatusReceiver();
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("com.jaldavo.STATUSCHANGE");
        ContextCompat.registerReceiver(this, statusReceiver, statusIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        batteryReceiver = new BatteryMonitoringReceiver();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, ifilter);

        statusHandler = new StatusHandler();
        IntentFilter statusInfo = new IntentFilter("com.jaldavo.STATUS");
        ContextCompat.registerReceiver(this, statusHandler, statusInfo, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (sharedPref.getBoolean("pref_use_silence_view", false)) {
            // The inactivity check runs after 60000 ms, which is 60 s. onPause removes it, so it
            // never fires while paused.
            handler.postDelayed(userInactivityCheckerRunnable, 60000);
        }

        showHome(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.trace("lifeCycleLogging onPause()");
        // One try covers all four unregisters, so an exception from one skips the rest and is only
        // logged.
        try {
            if (alarmReceiver != null) {
                unregisterReceiver(alarmReceiver);
            }
            if (statusReceiver != null) {
                unregisterReceiver(statusReceiver);
            }
            if (batteryReceiver != null)
            {
                unregisterReceiver(batteryReceiver);
            }
            if (statusHandler != null)
            {
                unregisterReceiver(statusHandler);
            }
            Logger.debug("Unregistered Receivers");
        } catch (Exception ex) {
            Logger.debug("Caught Exception onPause()");
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        // This pairs with the postDelayed in onResume. It is safe to call even when nothing was
        // posted.
        handler.removeCallbacks(userInactivityCheckerRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        IS_ACTIVE = false;
        Logger.trace("lifeCycleLogging OnStop()");
        // The keep-screen-on flag is cleared as soon as the activity is no longer visible, not
        // only in onDestroy.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (clockHandler != null) {
            clockHandler.removeCallbacksAndMessages(null);
        }

        // Start ForegroundService on App-Stop
        Intent startForeground = new Intent(this, PersistentForegroundService.class);
        startForeground.setAction("START");
        startService(startForeground);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.trace("lifeCycleLogging onRestart()");

        //when different google maps mode are set, we can't switch between the mode (osm -> normal gmap)
        // inside the google maps fragments and we need to recreate the activity
        boolean oldUseOsm = useOsm;
        boolean oldUseOsmDetail = useOsmDetail;
        boolean oldUseGoogleMap = useGoogleMap;
        boolean oldUseGoogleMapDetail = useGoogleMapDetail;

        // Only "1" selects Google Maps. Any other value selects OSM, so useOsm is always the
        // negation of useGoogleMap, and likewise for the detail map.
        useOsm = !sharedPref.getString("pref_map", "1").equals("1");
        useOsmDetail = !sharedPref.getString("pref_map_detail", "1").equals("1");
        useGoogleMap = sharedPref.getString("pref_map", "1").equals("1");
        useGoogleMapDetail = sharedPref.getString("pref_map_detail", "1").equals("1");
        useOwnPositionForGmap = sharedPref.getBoolean("pref_use_fine_location", false);

        Logger.info("useOsm:" + useOsm + ", useOsmDetail:" + useOsmDetail + ", useGoogleMap: " + useGoogleMap + ", useGoogleMapDetail:" + useGoogleMapDetail +
                ", useOwnPositionForGmap:" + useOwnPositionForGmap);

        // Map fragments cannot switch between Google Maps and OSM in place. Only when all four map
        // flags are unchanged is the activity refreshed without recreate().
        if (oldUseOsm == useOsm
                && oldUseOsmDetail == useOsmDetail
                && oldUseGoogleMap == useGoogleMap
                && oldUseGoogleMapDetail == useGoogleMapDetail) {
            initializeMap();
            initializeHeaderFragment();
            setupMapRelation();
            setupStatusView();
            setupFeedbackView();

            OverlayPermissionHelper.requestOverlayPermission(this, sharedPref);

            showDrawerMenuItems(navigationView.getMenu());
            showHome(false);
        } else {
            Logger.debug("One map fragment has changed, we need to restart the activity");
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.trace("onDestroy()");
        MainActivity.IS_ACTIVE = false;

        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        firstTimeStarted = false;

        // This removes location updates unless the own position is shown on the map; see
        // stopLocationUpdateListener.
        stopLocationUpdateListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.trace("lifeCycleLogging onNewIntent()");
        Logger.debug("New Intent HasExtra: {}", intent.hasExtra("DATA"));
        if (intent.hasExtra("DATA")) {
            Logger.info("Activity resumed with alarm on new intent...");
            // An alarm from a new intent is handled like a broadcast alarm. The status fetch runs
            // only when the status panel is enabled.
            AlarmData ad = (AlarmData) intent.getSerializableExtra("DATA");
            receiveAlarm(ad);
            if (sharedPref.getBoolean("pref_statuspanel_active", false)) {
                Logger.debug("GAE onNewIntent");
                GetStatusFromGAETask.getStatusUpdate(this, this);
            }

            Toast.makeText(
                    getApplicationContext(),
                    String.format(getString(R.string.mainactivity_incoming_alarm), ad.getPluginMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.trace("lifeCycleLogging " + "onConfigurationChanged()");
    }

    private void startLocationUpdateListener(final long minTimeMillis, final float minDistance) {
        //Set Home Location
        Logger.debug("Initializing parameters for LocationUpdateListener");
        homeLocation = new Location("home");
        // An unset home position defaults to latitude 0 and longitude 0, so distanceFromHome is
        // then measured from that point.
        homeLocation.setLatitude(sharedPref.getFloat("pref_home_lat", 0));
        homeLocation.setLongitude(sharedPref.getFloat("pref_home_lng", 0));

        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        //Need new location listener here
        if (locationListener == null) {
            // A non-numeric radius preference throws here; the exception is logged and reported,
            // and locationListener stays null.
            try {
                double radiusHome = Double.parseDouble(sharedPref.getString("pref_statuspanel_radius_home", "100"));
                final double radiusTarget = Double.parseDouble(sharedPref.getString("pref_statuspanel_radius_target", "100"));
                final double radiusLeaveTarget = Double.parseDouble(sharedPref.getString("pref_statuspanel_radius_leave_target", "200"));

                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Logger.info("Location changed");
                        Logger.info("Current Device Location: " + location);

                        if (useOwnPositionForGmap) {
                            updatePositionOnMaps(location);
                        }

                        boolean statusPanelActive = sharedPref.getBoolean("pref_statuspanel_active", false);
                        statusPanelMode = EStatusPanelMode.toEnum(sharedPref.getString("pref_statuspanel_mode", "0"));

                        // statusPanelMode is re-read on every fix, but overrideAutostatus is only
                        // refreshed when startLocationUpdateListener runs.
                        boolean autoStatusAllowed = !overrideAutostatus && statusPanelActive;

                        if (statusPanelMode == EStatusPanelMode.AUTO && autoStatusAllowed) {
                            StatusController statusController = StatusController.getInstance(MainActivity.this);

                            // Calculate distances (Home & SelectedLocation)
                            double distanceFromHome = homeLocation.distanceTo(location);
                            // -1 means "no target known"; GpsStatus gets this value whenever
                            // targetLocation is still null.
                            double distanceFromTarget = -1;
                            if (targetLocation != null) {
                                Logger.info("Current Target Location: " + targetLocation);
                                distanceFromTarget = targetLocation.distanceTo(location);
                            }

                            String currentStatus = statusController.getCurrentStatus();
                            Logger.debug("Location change parameters");
                            Logger.debug("Location change currentStatus:            {}", currentStatus);
                            Logger.info("Location change distanceFromHome:         {}", distanceFromHome);
                            Logger.debug("Location change radiusHome:               {}", radiusHome);
                            Logger.info("Location change distanceFromTarget:       {}", distanceFromTarget);
                            Logger.debug("Location change radiusTarget:             {}", radiusTarget);
                            Logger.debug("Location change radiusLeaveTarget:        {}", radiusLeaveTarget);
                            Logger.debug("Location change alarmIsCurrentlyShowing:  {}", alarmIsCurrentlyShowing);

                            // "3" is the default status used when moving without an alarm.
                            String movingWithoutAlarmStatus = sharedPref.getString("pref_statuspanel_status_for_moving_without_alarm", "3");
                            Logger.trace("Location change movingWithoutAlarmStatus: {}", movingWithoutAlarmStatus);

                            // This only logs. GpsStatus still gets distanceFromTarget = -1 in this
                            // case.
                            if (alarmIsCurrentlyShowing && targetLocation == null) {
                                Logger.debug("Target location not yet calculated");
                            }

                            final GpsStatus gpsStatus = new GpsStatus(MainActivity.this,
                                    distanceFromHome, radiusHome,
                                    distanceFromTarget, radiusTarget, radiusLeaveTarget,
                                    currentStatus, alarmIsCurrentlyShowing, movingWithoutAlarmStatus);

                            //BEGIN: Add Information for Updatestatus Reason
                            if (gpsStatus.canSwitchToS1()) {
                                if (gpsStatus.isLeaveStatusWithoutAlarm("1") && !alarmIsCurrentlyShowing) {
                                    updateReason = "Wechsel auf Status 1 ohne Einsatz";
                                } else {
                                    if (alarmIsCurrentlyShowing) {
                                        updateReason = "Einsatzort verlassen";
                                    }
                                }
                            } else if (gpsStatus.canSwitchToS2()) {
                                updateReason = "Ankunft Gerätehaus";
                            } else if (gpsStatus.canSwitchToS3()) {
                                if (gpsStatus.isLeaveStatusWithoutAlarm("3") && !alarmIsCurrentlyShowing) {
                                    updateReason = "Wechsel auf Status 3 ohne Einsatz";
                                } else {
                                    if (alarmIsCurrentlyShowing) {
                                        updateReason = "Gerätehaus verlassen, auf dem Weg zum Einsatz";
                                    }
                                }
                            } else if (gpsStatus.canSwitchToS4()) {
                                if (gpsStatus.isLeaveStatusWithoutAlarm("4") && !alarmIsCurrentlyShowing) {
                                    updateReason = "Wechsel auf Status 4 ohne Einsatz";
                                } else {
                                    if (alarmIsCurrentlyShowing) {
                                        updateReason = "Einsatzort erreicht";
                                    }
                                }
                            }
                            //ENDE: Add Information for Updatestatus Reason

                            //only switch one status at the same time
                            if (gpsStatus.getNumberPossibleStatus() <= 1) { //only switch, when we have at most one possible status

                                // These are separate ifs rather than else-if; only the count check
                                // above keeps more than one status from being sent for a single
                                // fix.
                                if (gpsStatus.canSwitchToS1()) {
                                    statusUpdateTaskForStatus("1", location);
                                }

                                if (gpsStatus.canSwitchToS2()) {
                                    // The confirmation dialog appears at most once, because the
                                    // flag is never set back to false here. It needs a showing
                                    // alarm, an active activity and the progress-popup option;
                                    // otherwise status 2 is sent at once.
                                    if (!alreadyShownCancelDialogForStatus && alarmIsCurrentlyShowing && IS_ACTIVE &&shouldShowProgressPopup) {
                                        try {
                                            CustomContinueDialog continueDialog = new CustomContinueDialog(MainActivity.this);
                                            continueDialog.setContinueDialogListener(new CustomContinueDialogListener() {
                                                @Override
                                                public void onProgressbarFinished() {
                                                    statusUpdateTaskForStatus("2", location);
                                                }

                                                @Override
                                                public void onCancel() {
                                                }

                                                @Override
                                                public void onDismiss() {
                                                }
                                            });
                                            continueDialog.setTitle(getString(R.string.customContinueDialog_cancelAlarmStatus2_title));
                                            continueDialog.setText(getString(R.string.customContinueDialog_cancelAlarmStatus2_text));
                                            continueDialog.setCancelButtonText(getString(R.string.customContinueDialog_cancelAlarmStatus2_button));
                                            continueDialog.setTitleIcon(R.drawable.statuspanel);
                                            continueDialog.show();

                                            alreadyShownCancelDialogForStatus = true;
                                        } catch (Exception ex) {
                                            Logger.error(ex);
                                            statusUpdateTaskForStatus("2", location);
                                            alreadyShownCancelDialogForStatus = true;
                                        }
                                    } else {
                                        statusUpdateTaskForStatus("2", location);
                                    }
                                }

                                if (gpsStatus.canSwitchToS3()) {
                                    statusUpdateTaskForStatus("3", location);
                                }

                                if (gpsStatus.canSwitchToS4()) {
                                    statusUpdateTaskForStatus("4", location);
                                }
                            } else {
                                // When several statuses are possible, nothing is sent. The user
                                // sees the candidates, and the detailed results are logged.
                                Toast.makeText(MainActivity.this, "Mehrere mögliche Status: " + gpsStatus.getPossibleStatusAsText() + " Status wird nicht gewechselt.", Toast.LENGTH_LONG).show();
                                Logger.debug(gpsStatus.getSwitchStatusResults());
                            }
                        } else {
                            Logger.debug("Statuspanel active: " + statusPanelActive + ", OverrideAutoStatus active: " + overrideAutostatus + ", StatusPanelMode: " + statusPanelMode + ", therefore no auto status handling is done");
                        }
                    }

                    @Override
                    public void onProviderDisabled(String provider) {}

                    @Override
                    public void onProviderEnabled(String provider) {}

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}
                };
            } catch (Exception ex) {
                Logger.error(ex.getMessage(), ex);
                CrashlyticsWrapper.logException(ex);
            }
        }

        // The stop here is skipped while useOwnPositionForGmap is true, so an earlier registration
        // of the same listener can still be active when updates are requested again below.
        stopLocationUpdateListener(); //ensure that the location update listener is really stopped (could still be there if something went wrong)

        // Both values are read before the start decision, so the listener and the checks below use
        // the current preferences.
        statusPanelMode = EStatusPanelMode.toEnum(sharedPref.getString("pref_statuspanel_mode", "0"));
        overrideAutostatus = sharedPref.getBoolean("pref_statuspanel_override_autostatus", false);

        boolean isPermissionGranted = PermissionsHelper.hasAllPermissions(this, PermissionsHelper.getLocationPermissions());
        // Updates start if either the own-position map or AUTO mode needs them, and only with
        // location permission. Only the GPS provider is used; the caller's minTimeMillis and
        // minDistance are passed through.
        if ((useOwnPositionForGmap || statusPanelMode == EStatusPanelMode.AUTO) && isPermissionGranted) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.debug("Trying to start LocationUpdateListener");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistance, locationListener);
                Logger.info("Started LocationUpdateListener");
            } else { //Request user to turn on GPS
                Toast.makeText(this, "Bitte GPS aktivieren, damit automatische Status-Meldungen funktionieren!", Toast.LENGTH_LONG).show();
            }
        } else {
            Logger.info("Didn't start LocationUpdateListener. Requirements not met: autoStatus is " + statusPanelMode + " and PermissionGranted is " + isPermissionGranted + " or useOwnPositionForGmap is " + useOwnPositionForGmap);
            Toast.makeText(this, "Erforderliche Standort-Berechtigungen nicht erteilt!", Toast.LENGTH_LONG).show();
        }
    }

    private void stopLocationUpdateListener() {
        Logger.debug("Trying to stop LocationUpdateListener");
        // While the own position is shown on the map, updates are never removed here, even when
        // called from onDestroy.
        if (useOwnPositionForGmap) {
            Logger.debug("LocationUpdateListener not stopped because own position is shown on map");
            return;
        }

        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            Logger.info("Stopped LocationUpdateListener");
        } else {
            Logger.debug("LocationUpdateListener is null");
        }
    }

    class AlarmDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("Incoming broadcast...");
            // An ACTION extra takes precedence over DATA. Only the value CANCEL has an effect; any
            // other action is ignored.
            if (intent.hasExtra("ACTION")) {
                Logger.info("Incoming action");
                if (intent.getStringExtra("ACTION").equals("CANCEL")) {
                    clearAlarm(true);
                }
            } else if (intent.hasExtra("DATA")) {
                Logger.info("Incoming alarm");
                AlarmData ad = (AlarmData) intent.getSerializableExtra("DATA");
                receiveAlarm(ad);
            }
        }
    }

    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a STATUS extra are ignored.
            if (intent.hasExtra("STATUS")) {
                handleStatusFromBroadcast((FhzStatus) intent.getSerializableExtra("STATUS"));
            }
        }
    }
}
