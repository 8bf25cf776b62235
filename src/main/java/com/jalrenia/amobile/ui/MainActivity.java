package com.jalrenia.amobile.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.data.EAlarmObjectType;
import com.jalrenia.amobile.data.EGMapMode;
import com.jalrenia.amobile.data.FhzStatus;
import com.jalrenia.amobile.firebase.messaging.PersistentForegroundService;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.helper.NavigationOverlayService;
import com.jalrenia.amobile.helper.OverlayPermissionHelper;
import com.jalrenia.amobile.logic.BatteryMonitoringReceiver;
import com.jalrenia.amobile.logic.EStatusPanelMode;
import com.jalrenia.amobile.logic.GetStatusFromGAETask;
import com.jalrenia.amobile.logic.IStatusButtonHandler;
import com.jalrenia.amobile.tooltip.ToolTipView;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;
import com.jalrenia.amobile.ui.helper.AutoResizeTextClock;
import com.jalrenia.amobile.ui.helper.SecureSettingsPatternUnlockActivity;
import com.jalrenia.amobile.ui.helper.TutorialHelper;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.osmdroid.views.MapView;
import org.pmw.tinylog.Logger;

/**
 * Main screen. It shows the current alarm, which can come from the launch intent, an incoming
 * broadcast or the one stored in preferences. It picks Google or OSM maps for the overview and
 * detail maps from preferences, and it reacts to vehicle status broadcasts.
 */
public class MainActivity extends AppCompatActivity implements ToolTipView.OnToolTipViewClickedListener, NavigationView.OnNavigationItemSelectedListener, SilenceViewWebsiteFragment.OnWebsiteFragmentInteractionListener, IStatusButtonHandler, SensorEventListener
{

    /**
     * Evaluates to 12347.
     */
    public static final int PERMISSIONS_OVERLAY = 1234 + 11113; //some unique request code, < 16 bits
    public static final String OPENFIREMAP_ORG_HYTILES = "http://openfiremap.org/hytiles/";
    /**
     * Evaluates to 9876.
     */
    public static final int REQUEST_CODE = 1234 + 8642;
    static final String TAG = MainActivity.class.getName();
    private static final int UNLOCKPATTERN_REQUEST_CODE = 6666;
    public static boolean alarmIsCurrentlyShowing = false;
    public static boolean USE_CRASHLYTICS = true;
    public static boolean isDemoAlarm;
    public static boolean startedNavigation = false;
    /**
     * Set in onCreate, so it refers to the most recently created instance.
     */
    private static MainActivity mainActivityRunningInstance;
    private static final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);
    private static final SimpleDateFormat formatterWithoutSeconds = new SimpleDateFormat("HH:mm", Locale.GERMANY);
    /**
     * Counts taps on the alarm text. It is static, so every instance shares it, and
     * hitResetRunnableCountdown sets it back to 0.
     */
    private static AtomicInteger times_alarmtext_view_hit = new AtomicInteger(0);
    /**
     * Counts taps on the cancel-alarm view. hitResetCancelAlarmRunnableCountdown sets it back to
     * 0.
     */
    private static AtomicInteger times_cancelalarm_view_hit = new AtomicInteger(0);
    /**
     * Starts at class load time, so the first inactivity check measures from when the class was
     * loaded.
     */
    private static long lastUserInteraction = System.currentTimeMillis();
    private static final CharSequence[] MAP_TYPE_ITEMS = new CharSequence[]{"Stra\u00dfenkarte", "Satellit", "Terrain", "Hybrid"};
    /**
     * Lets the window appear over the lock screen, wake the display, hide the status bar and keep
     * the screen on while it is visible.
     */
    public static final int windowFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    /**
     * Set to true in onStart. It is volatile so that reads from other threads see the latest
     * value.
     */
    public static volatile boolean IS_ACTIVE;
    private ArrayList<Runnable> postQueue = new ArrayList<>();
    private boolean exitOnNextPress = false;
    // Resets the "press back again to exit" state
    Runnable closeIntervalCountdown = new Runnable() {
        @Override
        public void run() {
            exitOnNextPress = false;
            Logger.trace("closeIntervalCountdown TICK");
        }
    };
    private boolean canOpenSettings = true;
    // Re-enables the settings after the unlock pattern penalty has passed
    Runnable unlockPatternPenaltyCountdown = new Runnable() {
        @Override
        public void run() {
            canOpenSettings = true;
            SecureSettingsPatternUnlockActivity.resetUnlockCounter();
            Logger.trace("unlockPatternPenaltyCountdown TICK");
        }
    };
    private MainActivity activity;
    public SharedPreferences sharedPref;
    private FirebaseOptions firebaseOptionsOnlineServices;
    private FirebaseApp onlineServices;
    private FirebaseDatabase firebaseRtdb;
    private boolean useOsm = false;
    private boolean useOsmDetail = false;
    private NavigationView navigationView;
    TextView objectDanger;
    TextView objectWarning;
    ImageView objectIcon;
    EAlarmObjectType objectType;
    private TextView ammc;
    SwipeRefreshLayout swipeRefreshLayoutDirectionCard;
    WebView wvDirectionCard;
    private boolean attached;
    private BatteryMonitoringReceiver batteryReceiver;
    SensorManager mSensorManager;
    Sensor lightSensor;
    ImageView batteryLevel;
    ToolTipView additionalTextTooltipView;
    String additonalAlarmText;
    private AlarmDataReceiver alarmReceiver;
    EGMapMode autoDayNightMode;
    AppCompatTextView autoResizeTextViewAlarmText;
    AppCompatTextView bottom_address;
    AppCompatTextView bottom_keyword;
    Button btn_status_1;
    Button btn_status_2;
    Button btn_status_3;
    Button btn_status_4;
    Button btn_status_6;
    private Handler clockHandler;
    private int currentZoomLevel;
    int darkActTextColor;
    int defaultActTextColor;
    int defaultBackgroundColorSnackbar;
    int defaultInactTextColor;
    int defaultTextColorSnackbar;
    private LatLng destination;
    private FloatingActionButton fab1;
    private FloatingActionButton fab2;
    private FloatingActionButton fab3;
    private FloatingActionButton fab4;
    private FloatingActionButton fab5;
    private FloatingActionButton fab7;
    private FloatingActionMenu fab_menu;
    private FeedbackCountView feedbackCountView;
    private int[] feedbackResults;
    MapStyleOptions gmapNightStyleOptions;
    private GoogleMap googleMap;
    private GoogleMap googleMapDetail;
    Location homeLocation;
    LocationListener locationListener;
    LocationManager locationManager;
    private MapView osmMap;
    private MapView osmMapDetail;
    ProgressBar progress_status_1;
    ProgressBar progress_status_2;
    ProgressBar progress_status_3;
    ProgressBar progress_status_4;
    ProgressBar progress_status_6;
    private Map<String, String> receivedPersonIds;
    private LinearLayout silenceView;
    int status1ActBackgroundColor;
    int status2ActBackgroundColor;
    int status3ActBackgroundColor;
    int status4ActBackgroundColor;
    int status6ActBackgroundColor;
    private BroadcastReceiver statusHandler;
    private StatusReceiver statusReceiver;
    Location targetLocation;
    private GoogleMap tempGmap;
    Button toggle_status_manual_auto;
    ImageView tooltipExpander;
    private AutoResizeTextClock txt_clock;
    private boolean firstTimeStarted = true;
    private volatile boolean useGoogleMap = false;
    private volatile boolean useGoogleMapDetail = false;
    private float radiusStrokeWidth = 3.0F;
    private boolean useOwnPositionForGmap = false;
    private volatile boolean isOverviewMapInitialized = false;
    private volatile boolean isDetailMapInitialized = false;
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Zoom steps for the detail map. currenZoomLevelIndex must stay within 0..2.
     */
    private int[] zoomLevelsDetailMap = {15, 17, 19};
    private int currenZoomLevelIndex = 0;
    private Handler handler = new Handler();
    private Calendar timePassed = new GregorianCalendar();
    /**
     * 10 minutes, which is 600 seconds.
     */
    private int alarmTimeOutInSeconds = Integer.parseInt("10") * 60;
    private AlarmData currentAd = null;
    private boolean getStatusFromGAEafterSettings = false;
    boolean additionalTextTooltipHidden = true;
    EStatusPanelMode statusPanelMode = EStatusPanelMode.READ_ONLY;
    boolean overrideAutostatus = false;
    boolean shouldShowProgressPopup = true;
    private String updateReason = "";
    boolean automaticNavigationAlreadyStarted = false;
    boolean alreadyShownCancelDialogForStatus = false;
    /**
     * Ends the tap-counting window for the alarm text.
     */
    Runnable hitResetRunnableCountdown = new Runnable() {
        @Override
        public void run() {
            times_alarmtext_view_hit.set(0);
            Logger.debug("hitResetRunnableCountdown ticked");
        }
    };
    /**
     * Ends the tap-counting window for the cancel-alarm view.
     */
    Runnable hitResetCancelAlarmRunnableCountdown = new Runnable() {
        @Override
        public void run() {
            times_cancelalarm_view_hit.set(0);
            Logger.debug("hitResetRunnableCountdown ticked");
        }
    };
    // Shows the silence view after a minute without user interaction and reschedules itself
    private Runnable userInactivityCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.trace("userInactivityCheckerRunnable ticked");
            // 60000 ms is one minute since the last recorded interaction.
            if (System.currentTimeMillis() - lastUserInteraction > 60000L) {
                showSilenceView();
            }
            // Reschedules on every tick, whether or not the silence view was shown. The check
            // keeps repeating each minute until it is removed from the handler.
            handler.postDelayed(userInactivityCheckerRunnable, 60000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace("lifeCycleLogging OnCreate()");
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Assigned before any other setup, so code that reaches the static instance during
        // onCreate finds this one.
        mainActivityRunningInstance = this;

        // Loads stored settings before the preferences are read below.
        restoreSettingsFromPrefs(sharedPref);

        // The request to ignore battery optimizations is only available from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String packageName = this.getPackageName();
            Intent intent = new Intent();

            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // If the power service is unavailable, no request is made and the "good" branch is
            // logged.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                Logger.debug("Not ignoring battery optimization, requesting...");
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                this.startActivity(intent);
            } else {
                Logger.debug("Ignoring battery optimization, good");
            }
        }

        defaultActTextColor = ContextCompat.getColor(this, R.color.font_color_for_background_dark);
        defaultInactTextColor = ContextCompat.getColor(this, R.color.font_color_for_background_dark_inact);
        darkActTextColor = ContextCompat.getColor(this, R.color.font_color_for_background_light);
        defaultBackgroundColorSnackbar = ContextCompat.getColor(this, R.color.activity_background_dark);
        defaultTextColorSnackbar = ContextCompat.getColor(this, R.color.red);

        status1ActBackgroundColor = ContextCompat.getColor(this, R.color.status_1_active);
        status2ActBackgroundColor = ContextCompat.getColor(this, R.color.status_2_active);
        status3ActBackgroundColor = ContextCompat.getColor(this, R.color.status_3_active);
        status4ActBackgroundColor = ContextCompat.getColor(this, R.color.status_4_active);
        status6ActBackgroundColor = ContextCompat.getColor(this, R.color.status_6_active);

        shouldShowProgressPopup = sharedPref.getBoolean("pref_statuspanel_show_progress_dialog", true);

        // Window features must be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The value "1" means Google Maps, and any other value means OSM. The missing-key default
        // is "1", so Google Maps is used when nothing is stored.
        useOsm = !sharedPref.getString("pref_map", "1").equals("1");
        useOsmDetail = !sharedPref.getString("pref_map_detail", "1").equals("1");

        // Always the inverse of useOsm and useOsmDetail above.
        useGoogleMap = sharedPref.getString("pref_map", "1").equals("1");
        useGoogleMapDetail = sharedPref.getString("pref_map_detail", "1").equals("1");

        swipeRefreshLayoutDirectionCard = findViewById(R.id.swipeContainerDirectionCard);
        wvDirectionCard = findViewById(R.id.directionCardView);

        useOwnPositionForGmap = sharedPref.getBoolean("pref_use_fine_location", false);

        // Exactly one of the four branches runs, so a layout is always set.
        if (useOsm && useOsmDetail)
        {
            Logger.debug("Using OSM Map and OSM Map Detail");
            setContentView(R.layout.activity_main_osm_osmdetail);
        }
        else if (useOsm && !useOsmDetail)
        {
            Logger.debug("Using OSM Map and Google map Detail");
            setContentView(R.layout.activity_main_osm);
        }
        else if (!useOsm && useOsmDetail)
        {
            Logger.debug("Using Google Map and OSM Map Detail");
            setContentView(R.layout.activity_main_osmdetail);
        }
        else if (!useOsm && !useOsmDetail)
        {
            Logger.debug("Using Google Map and Google Map Detail");
            setContentView(R.layout.activity_main);
        }

        setupMapRelation();

        setupStatusView();

        OverlayPermissionHelper.requestOverlayPermission(this, sharedPref);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mToggle = new ActionBarDrawerToggle(this, drawer, toolbar, 0, R.string.action_settings);
        drawer.addDrawerListener(mToggle);
        mToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps the menu icons' own colors instead of tinting them.
        navigationView.setItemIconTintList(null);
        Menu menu = navigationView.getMenu();
        fab_menu = findViewById(R.id.fab_menu);

        showDrawerMenuItems(menu);

        navigationView.setNavigationItemSelectedListener(this);

        View navHeader = navigationView.getHeaderView(0);
        ammc = navHeader.findViewById(R.id.amm_customname);
        // Falls back to the app name when no custom name is stored.
        ammc.setText(sharedPref.getString("pref_name", this.getString(R.string.app_name)));


        Logger.info("Saved instance: {}", savedInstanceState);

        bottom_address = findViewById(R.id.textView_bottom_address);
        bottom_keyword = findViewById(R.id.textView_bottom_keyword);
        objectDanger = findViewById(R.id.objectDangerCount);
        objectWarning = findViewById(R.id.objectWarningCount);
        objectIcon = findViewById(R.id.objectIcon);

        // The stored string must match an EGMapMode constant name, otherwise valueOf throws
        // IllegalArgumentException.
        autoDayNightMode = EGMapMode.valueOf(sharedPref.getString("pref_auto_day_night_mode_gmap", EGMapMode.AUTO.toString()));

        // The light sensor is only looked up in AUTO mode. In any other mode lightSensor stays
        // null, and it is also null on devices without a light sensor.
        if (autoDayNightMode == EGMapMode.AUTO)
        {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null)
                lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }

        gmapNightStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.gmap_night_style);
        initializeHeaderFragment();
        initializeMap();
        initializeSilenceView();
        initialize_fab_menu();

        logDeviceInformation();

        new TutorialHelper(this, sharedPref).showTutorial();

        // Removes the "fe_aml" folder from external storage. Any failure, including a null file
        // listing, is logged and reported without aborting onCreate.
        try
        {
            File folder = new File(Environment.getExternalStorageDirectory(), "fe_aml");

            if (folder != null && folder.exists())
            {
                for (File file : folder.listFiles())
                {
                    if (file != null)
                    {
                        file.delete();
                    }
                }

                // The folder is deleted after its files because File.delete fails on a non-empty
                // directory.
                folder.delete();
            }
        }
        catch (Exception ex)
        {
            Logger.error("Error deleting old logfiles: ", ex);

            CrashlyticsWrapper.logException((ex));
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Logger.trace("lifeCycleLogging onStart()");

        IS_ACTIVE = true;
        // A non-empty version such as "v2" becomes the prefix "v2-dot-", which selects that App
        // Engine version through the host name. An empty version leaves the default host.
        Configuration.PREF_APPENGINE_VERSION = sharedPref.getString("pref_gae_version", "");

        if (!Configuration.PREF_APPENGINE_VERSION.equals(""))
            Configuration.PREF_APPENGINE_VERSION = Configuration.PREF_APPENGINE_VERSION + "-dot-";

        Configuration.HOST = "https://" + Configuration.PREF_APPENGINE_VERSION + "alamos-backend.ey.r.appspot.com";

        Logger.trace("lifeCycleLogging onStart()");

        // The navigation overlay is not needed while this screen is in the foreground.
        stopService(new Intent(this, NavigationOverlayService.class));

        Intent intent = new Intent(this, PersistentForegroundService.class);
        intent.setAction("STOP");
        // The foreground service is told to stop through the "STOP" action rather than
        // stopService.
        startService(intent);


        activity = this;

        // The status panel state is only fetched when the panel is enabled.
        if (sharedPref.getBoolean("pref_statuspanel_active", false))
        {
            Logger.debug("GAE onStart");
            GetStatusFromGAETask.getStatusUpdate(this, this);
        }

        Logger.debug("HasExtra: {}", getIntent().hasExtra("DATA"));

        // An alarm carried by the launching intent takes precedence over any stored alarm.
        if (getIntent().hasExtra("DATA"))
        {
            Logger.debug("Activity resumed with alarm...");
            AlarmData ad = (AlarmData) getIntent().getSerializableExtra("DATA");
            receiveAlarm(ad);
            // Removed so that the next onStart with the same intent does not show the alarm again.
            // The return skips starting location updates.
            getIntent().removeExtra("DATA");
            return;
        }
        else
        {
            // A "CANCEL" action clears the alarm even if one is stored.
            boolean statusIntentExtra = getIntent().getAction() != null && getIntent().getAction().equals("CANCEL");

            if (statusIntentExtra || !sharedPref.getBoolean("pref_has_current_alarm", false))
            {
                Logger.info(this.getString(R.string.mainactivity_no_current_alarm));
                clearAlarm(true);
            }
            else
            {
                Logger.debug("Current alarm to display");
                AlarmData ad = AlarmData.parseFromJson(sharedPref.getString("pref_current_alarm", null), false);

                if (ad != null)
                {
                    // A missing due time defaults to now and therefore counts as expired.
                    if (sharedPref.getLong("pref_current_alarm_due", System.currentTimeMillis()) <= System.currentTimeMillis())
                    {
                        Logger.warn(this.getString(R.string.mainactivity_alarm_too_old));
                        // The flag is cleared so that later starts do not try this stale alarm
                        // again.
                        sharedPref.edit().putBoolean("pref_has_current_alarm", false).apply();
                        clearAlarm(true);
                        return;
                    }

                    receiveAlarm(ad);
                }
                else
                {
                    Logger.error("AlarmData is null");
                    // Returns without starting location updates.
                    return;
                }
            }
        }

        // Reached only after clearing the alarm or showing a stored alarm that is still due. Both
        // branches pass the same arguments.
        if (alarmIsCurrentlyShowing)
        {
            startLocationUpdateListener(3000, 10f);
        }
        else
        {
            startLocationUpdateListener(3000, 10f);
        }
    }

    /**
     * Receives alarms and cancellations by broadcast. An "ACTION" extra takes precedence over
     * "DATA", and only the "CANCEL" action has any effect.
     */
    class AlarmDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("Incoming broadcast...");

            if (intent.hasExtra("ACTION")) {
                Logger.info("Incoming action");

                String action = intent.getStringExtra("ACTION");

                if (action.equals("CANCEL")) {
                    clearAlarm(true);
                }
            } else if (intent.hasExtra("DATA")) {
                Logger.info("Incoming alarm");

                AlarmData ad = (AlarmData) intent.getSerializableExtra("DATA");

                receiveAlarm(ad);
            }
        }
    }

    /**
     * Ignores intents that carry no "STATUS" extra.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("STATUS")) {
                handleStatusFromBroadcast((FhzStatus) intent.getSerializableExtra("STATUS"));
            }
        }

    }
}
