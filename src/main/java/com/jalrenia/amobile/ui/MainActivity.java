/*
 * Runs the alarm screen. An alarm reaches it through the launch or new intent, a local broadcast
 * or the JSON kept in preferences, and passes receiveAlarm and startAlarm. setAlarmData then fills
 * the header, the address bar, the object info, the tooltip, the stopwatch and the feedback
 * counters, while setLocation puts home and target on whichever Google or OSM maps the layout
 * holds. clearAlarm is the common way back to the idle screen; it is called on timeout, on cancel
 * broadcasts, on taps and when status 2 arrives. GPS fixes feed a GpsStatus check that may send
 * vehicle status changes. The static alarmIsCurrentlyShowing flag is the shared state that almost
 * every method reads.
 */
package com.jalrenia.amobile.ui;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrenia.amobile.BuildConfig;
import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.data.EAlarmObjectType;
import com.jalrenia.amobile.data.EGMapMode;
import com.jalrenia.amobile.data.FhzStatus;
import com.jalrenia.amobile.data.GpsStatus;
import com.jalrenia.amobile.firebase.messaging.PersistentForegroundService;
import com.jalrenia.amobile.firebase.onlineservices.FirebasePerson;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.helper.DemoScenarioAndAlarmRestoreHelper;
import com.jalrenia.amobile.helper.ExternalAppIconHelper;
import com.jalrenia.amobile.helper.InternetConnectionChecker;
import com.jalrenia.amobile.helper.NavigationOverlayService;
import com.jalrenia.amobile.helper.OverlayPermissionHelper;
import com.jalrenia.amobile.helper.PermissionsHelper;
import com.jalrenia.amobile.helper.StatusController;
import com.jalrenia.amobile.helper.StatusHandler;
import com.jalrenia.amobile.logic.BatteryMonitoringReceiver;
import com.jalrenia.amobile.logic.EBatteryStatus;
import com.jalrenia.amobile.logic.EStatusPanelMode;
import com.jalrenia.amobile.logic.FeedbackUpdateTask;
import com.jalrenia.amobile.logic.GeocodeTask;
import com.jalrenia.amobile.logic.GeocodeTaskForStrings;
import com.jalrenia.amobile.logic.GetStatusFromGAETask;
import com.jalrenia.amobile.logic.IStatusButtonHandler;
import com.jalrenia.amobile.logic.StatusUpdateTask;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.jalrenia.amobile.ui.fragments.OsmFragment;
import com.jalrenia.amobile.ui.fragments.OsmFragmentDetail;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;
import com.jalrenia.amobile.ui.helper.AnimationHelper;
import com.jalrenia.amobile.ui.helper.AutoResizeTextClock;
import com.jalrenia.amobile.ui.helper.SecureSettingsPatternUnlockActivity;
import com.jalrenia.amobile.ui.helper.SnackbarHelper;
import com.jalrenia.amobile.ui.helper.TutorialHelper;
import com.jalrenia.amobile.util.AlarmAlertWakeLock;
import com.jalrenia.wasserkarte_plugin.GetWasserentnahmestellenFromServer;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jaredrummler.android.device.DeviceName;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;
import org.pmw.tinylog.Logger;

/**
 * Main screen. It shows the current alarm, which can come from the launch intent, an incoming
 * broadcast or the one stored in preferences. It picks Google or OSM maps for the overview and
 * detail maps from preferences, and it reacts to vehicle status broadcasts.
 * <p>
 * It also shows the alarm's map or direction cards, the tooltip with extra alarm text, battery
 * state and clock, and it resets all of it when the alarm is cleared. It switches the map style
 * day/night from sensor readings.
 */
public class MainActivity extends AppCompatActivity implements ToolTipView.OnToolTipViewClickedListener, NavigationView.OnNavigationItemSelectedListener, SilenceViewWebsiteFragment.OnWebsiteFragmentInteractionListener, IStatusButtonHandler, SensorEventListener
{

    /**
     * Request code that onActivityResult matches for the overlay permission screen. If the
     * permission is still missing when that result comes back, pref_use_overlay_for_navigation is
     * switched off, so startNavigation no longer tries to start the overlay service.
     */
    public static final int PERMISSIONS_OVERLAY = 1234 + 11113; //some unique request code, < 16 bits
    /**
     * Base address of the tile server used by both OSM map setups in initializeMap. It is passed
     * to XYTileSource as that source's only base URL.
     */
    public static final String OPENFIREMAP_ORG_HYTILES = "http://openfiremap.org/hytiles/";
    /**
     * Request code for the settings screen and the status overview. onActivityResult sets
     * getStatusFromGAEafterSettings for any result that returns with it, whatever the result code.
     */
    public static final int REQUEST_CODE = 1234 + 8642;
    static final String TAG = MainActivity.class.getName();
    /**
     * Request code of SecureSettingsPatternUnlockActivity. Its result decides in onActivityResult
     * whether settings open, get locked for one minute or stay closed with a hint.
     */
    private static final int UNLOCKPATTERN_REQUEST_CODE = 6666;
    /**
     * Shared alarm state. setAlarmData sets it and clearAlarm clears it. The location listener,
     * the timer, addWindowFlags, the silence view and the status handling all read it. Because it
     * is static, its value outlives a recreated activity.
     */
    public static boolean alarmIsCurrentlyShowing = false;
    /**
     * Filled from pref_crashlytics by restoreSettingsFromPrefs at the very start of onCreate, with
     * true as the default.
     */
    public static boolean USE_CRASHLYTICS = true;
    /**
     * Set after three quick taps on the header text. For that alarm, initAndStartFeedbackUpdate
     * then uses the polling FeedbackUpdateTask instead of the live database listener.
     */
    public static boolean isDemoAlarm;
    public static boolean startedNavigation = false;
    /**
     * The last instance whose onCreate ran, handed out by getInstance. A recreated activity
     * replaces it.
     */
    private static MainActivity mainActivityRunningInstance;
    /**
     * Renders the stopwatch as HH:mm:ss on every timer tick. formatterWithoutSeconds shows the
     * plain time of day after clearAlarm.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);
    private static final SimpleDateFormat formatterWithoutSeconds = new SimpleDateFormat("HH:mm", Locale.GERMANY);
    /**
     * Tap counters: three taps on the header text start a demo scenario, and two taps on the clock
     * cancel the alarm. Each counter is zeroed by its reset runnable 1.5 s after a tap.
     */
    private static AtomicInteger times_alarmtext_view_hit = new AtomicInteger(0);
    private static AtomicInteger times_cancelalarm_view_hit = new AtomicInteger(0);
    /**
     * Time of the last touch, updated in onUserInteraction. The inactivity checker opens the
     * silence view once this lies more than 60 000 ms in the past.
     */
    private static long lastUserInteraction = System.currentTimeMillis();
    /**
     * Labels for the map type dialog, in the order of the Google map type constants 1 to 4:
     * normal, satellite, terrain, hybrid. showMapTypeSelectorDialog therefore uses list index =
     * map type - 1.
     */
    private static final CharSequence[] MAP_TYPE_ITEMS = new CharSequence[]{"Stra\u00dfenkarte", "Satellit", "Terrain", "Hybrid"};
    /**
     * The same five window flags that addWindowFlags sets inline. They show the window over the
     * lock screen, dismiss the keyguard, turn the screen on, go full screen and keep the screen
     * on.
     */
    public static final int windowFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    /**
     * True from onStart/onResume until onStop. The location listener and the status handling open
     * their countdown dialogs only while it is set, because a dialog needs a visible window.
     */
    public static volatile boolean IS_ACTIVE;
    /**
     * Holds runnables that postClockHandlerRunnable receives while the window is not attached.
     * onAttachedToWindow posts each of them with a one-second delay and empties the list.
     */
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
    /**
     * Set to false for one minute after the unlock activity reports too many wrong patterns. Until
     * it is true again, startSettingsActivity only shows a toast.
     */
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
    /**
     * Set to this in onStart. It is passed to FeedbackUpdateTask and used as the context in
     * onActivityResult, so both depend on onStart having run.
     */
    private MainActivity activity;
    /**
     * Default shared preferences, loaded first in onCreate. Most methods read their settings from
     * here at call time instead of caching them, so changes made in settings take effect on the
     * next call.
     */
    public SharedPreferences sharedPref;
    /**
     * Live feedback connection, created lazily by initAndStartFeedbackUpdate: the options, the
     * named app, its database, and the reference and listener of the current alarm. clearAlarm
     * only takes the database offline; the listener is replaced when the next alarm is counted.
     */
    private FirebaseOptions firebaseOptionsOnlineServices;
    private FirebaseApp onlineServices;
    private FirebaseDatabase firebaseRtdb;
    private DatabaseReference feedbackRef;
    private ChildEventListener feedbackListener;
    /**
     * Map backend flags derived from pref_map and pref_map_detail, where "1" means Google and any
     * other value means OSM. The Google flags are the inverses of these, and initializeMap sets
     * them false again when it sets up an OSM map.
     */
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
    /**
     * Whether the activity window is attached. While it is false, postClockHandlerRunnable queues
     * the timer instead of posting it.
     */
    private boolean attached;
    private BatteryMonitoringReceiver batteryReceiver;
    SensorManager mSensorManager;
    Sensor lightSensor;
    ImageView batteryLevel;
    ToolTipView additionalTextTooltipView;
    String additonalAlarmText;
    /**
     * One of four receivers, for alarm broadcasts, status changes, battery changes and status
     * info. All four are registered in onResume and unregistered in onPause, so none of them
     * receives broadcasts while the activity is paused.
     */
    private AlarmDataReceiver alarmReceiver;
    /**
     * Day/night style choice from pref_auto_day_night_mode_gmap. AUTO lets the light sensor switch
     * between styles; DAY and NIGHT are applied directly in onResume.
     */
    EGMapMode autoDayNightMode;
    AppCompatTextView autoResizeTextViewAlarmText;
    AppCompatTextView bottom_address;
    AppCompatTextView bottom_keyword;
    Button btn_status_1;
    Button btn_status_2;
    Button btn_status_3;
    Button btn_status_4;
    Button btn_status_6;
    /**
     * Handler that runs the per-second alarm timer. Its queue is emptied in onStop, in clearAlarm
     * and before each new timer is posted, so a new alarm replaces the running chain.
     */
    private Handler clockHandler;
    private int currentZoomLevel;
    int darkActTextColor;
    int defaultActTextColor;
    int defaultBackgroundColorSnackbar;
    int defaultInactTextColor;
    int defaultTextColorSnackbar;
    /**
     * Target coordinates of the current alarm, set by setLocation. The timer cycles the detail
     * map's zoom only while this is non-null.
     */
    private LatLng destination;
    private FloatingActionButton fab1;
    private FloatingActionButton fab2;
    private FloatingActionButton fab3;
    private FloatingActionButton fab4;
    private FloatingActionButton fab5;
    private FloatingActionButton fab7;
    private FloatingActionMenu fab_menu;
    private FeedbackCountView feedbackCountView;
    /**
     * Feedback counters: [0] counts NO/ABSENT, [1] FREE, [2] YES/HERE, and [3] is the sum of the
     * three. calculateFeedback keeps them up to date, and a fresh array is created for every live
     * listener.
     */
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
    /**
     * Last known answer per database child key. onChildChanged uses it to subtract a person's
     * previous answer before adding the new one.
     */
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
    /**
     * The map the open type dialog works on. It is taken from googleMap or googleMapDetail when
     * the dialog opens and read again in the dialog's click handler.
     */
    private GoogleMap tempGmap;
    Button toggle_status_manual_auto;
    ImageView tooltipExpander;
    private AutoResizeTextClock txt_clock;
    private boolean firstTimeStarted = true;
    private volatile boolean useGoogleMap = false;
    private volatile boolean useGoogleMapDetail = false;
    /**
     * Stroke width of every radius circle drawn on the overview Google map.
     */
    private float radiusStrokeWidth = 3.0F;
    /**
     * From pref_use_fine_location. When set, the device position is shown, each fix recentres the
     * overview map, and stopLocationUpdateListener keeps updates running unless it is called from
     * onDestroy.
     */
    private boolean useOwnPositionForGmap = false;
    /** What showHomeGmap drew last, removed before it draws again. */
    private Marker homeMarker;
    /**
     * Same role as homeMarker, for the detail map; that map never gets a radius circle.
     */
    private Marker homeMarkerDetail;
    /**
     * Home radius circle on the overview map. It is removed together with homeMarker before each
     * redraw, so circles do not stack.
     */
    private Circle homeCircle;
    /**
     * Readiness flags for the two maps. An OSM map counts as ready as soon as it is set up; a
     * Google map only from its onMapLoaded callback. showHome draws on a detail map only when both
     * flags are true.
     */
    private volatile boolean isOverviewMapInitialized = false;
    private volatile boolean isDetailMapInitialized = false;
    /**
     * Set by the first back press and cleared two seconds later. A second press inside that window
     * lets the default back handling finish the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Zoom levels the timer steps the detail map through every ten ticks. currenZoomLevelIndex
     * points at the next level to apply and wraps modulo 3.
     */
    private int[] zoomLevelsDetailMap = {15, 17, 19};
    private int currenZoomLevelIndex = 0;
    /**
     * Main-thread handler for the inactivity check, the tap-counter resets and the settings
     * penalty timer.
     */
    private Handler handler = new Handler();
    /**
     * Used as a stopwatch. setAlarmData zeroes hour, minute and second, then adds the seconds
     * already elapsed, and each timer tick adds one second. Only the time fields are ever read.
     */
    private Calendar timePassed = new GregorianCalendar();
    /**
     * Alarm lifetime in seconds. Configuration.ALARM_TIMEOUT and pref_timeout hold minutes, so a
     * value of "10" becomes 600.
     */
    private int alarmTimeOutInSeconds = Integer.parseInt(Configuration.ALARM_TIMEOUT) * 60;
    /**
     * The alarm on screen, set by startAlarm and nulled by clearAlarm. startNavigation and the
     * object directory extra read it; with null, navigation does nothing.
     */
    private AlarmData currentAd = null;
    private boolean getStatusFromGAEafterSettings = false;
    /**
     * Whether the extra-text tooltip is closed. A tap on the header or the expander opens the
     * tooltip only while an alarm shows and this flag is true.
     */
    boolean additionalTextTooltipHidden = true;
    /**
     * Status panel mode, re-read from pref_statuspanel_mode before use. AUTO lets GPS fixes change
     * the status, and READ_ONLY removes the button listeners.
     */
    EStatusPanelMode statusPanelMode = EStatusPanelMode.READ_ONLY;
    /**
     * Set by any manual status press. While it is true, GPS fixes no longer change the status; the
     * toggle button clears it again.
     */
    boolean overrideAutostatus = false;
    /**
     * From pref_statuspanel_show_progress_dialog. When false, status 2 and automatic navigation
     * happen at once instead of behind a countdown dialog.
     */
    boolean shouldShowProgressPopup = true;
    /**
     * Reason text sent with the next GPS-triggered status update. When no case in the location
     * listener matches, it keeps its previous value.
     */
    private String updateReason = "";
    /**
     * Limits automatic navigation to once per alarm. It is set when navigation starts or its
     * dialog is cancelled or dismissed, and cleared in clearAlarm.
     */
    boolean automaticNavigationAlreadyStarted = false;
    /**
     * Limits the status 2 countdown dialog to once per alarm. It is cleared when status 2 is sent
     * and in clearAlarm.
     */
    boolean alreadyShownCancelDialogForStatus = false;
    /**
     * Each tap posts its own reset without removing the earlier ones. The count therefore drops to
     * zero 1.5 s after the first tap of a burst, so three taps must land inside that window to
     * start the demo.
     */
    Runnable hitResetRunnableCountdown = new Runnable() {
        @Override
        public void run() {
            times_alarmtext_view_hit.set(0);
            Logger.debug("hitResetRunnableCountdown ticked");
        }
    };
    /**
     * The same scheme for the clock: both taps must fall within 1.5 s of the first one to cancel
     * the alarm.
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
            // 60 000 ms is one minute without any touch.
            if (System.currentTimeMillis() - lastUserInteraction > 60000L) {
                showSilenceView();
            }
            // Reschedules itself every minute whatever the check found. Only onPause removes it,
            // and onResume posts it again while pref_use_silence_view is on.
            handler.postDelayed(userInactivityCheckerRunnable, 60000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace("lifeCycleLogging OnCreate()");
        // Preferences come first because the layout choice, the colours and nearly every later
        // step read them.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // getInstance returns this from here on, even before the layout exists.
        mainActivityRunningInstance = this;

        restoreSettingsFromPrefs(sharedPref);

        // The first start opens the setup wizard, which sets pref_first_start to false.
        if (!BuildConfig.skipSetupActivity && sharedPref.getBoolean("pref_first_start", true))
            startActivity(new Intent(this, SetupBasicsActivity.class));

        // From API 23 on, the system dialog for the battery-optimization exemption opens on every
        // create until the app is exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String packageName = this.getPackageName();
            Intent intent = new Intent();

            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                Logger.debug("Not ignoring battery optimization, requesting...");
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                this.startActivity(intent);
            } else {
                Logger.debug("Ignoring battery optimization, good");
            }
        }

        // Colours are cached for the status buttons; setStatusButtonColorForStatus loads them
        // again on each call.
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

        // Window features must be requested before setContentView, so this call precedes the
        // layout choice below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // pref_map and pref_map_detail hold "1" for Google Maps. Any other value, for example "2",
        // selects OSM for that map and thereby one of the OSM layouts.
        useOsm = !sharedPref.getString("pref_map", "1").equals("1");
        useOsmDetail = !sharedPref.getString("pref_map_detail", "1").equals("1");

        useGoogleMap = sharedPref.getString("pref_map", "1").equals("1");
        useGoogleMapDetail = sharedPref.getString("pref_map_detail", "1").equals("1");

        // Looked up before setContentView, so these can still be null here; setupMapRelation looks
        // them up again when they are.
        swipeRefreshLayoutDirectionCard = findViewById(R.id.swipeContainerDirectionCard);
        wvDirectionCard = findViewById(R.id.directionCardView);

        useOwnPositionForGmap = sharedPref.getBoolean("pref_use_fine_location", false);

        // Each of the four backend combinations has its own layout because the map fragments are
        // declared in XML. The four conditions cover every case, so exactly one layout is set.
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

        // Needs the layout just set, because it looks up the map fragments to give them their
        // width weights.
        setupMapRelation();

        setupStatusView();

        // Asks for the overlay permission the navigation overlay needs; the result returns with
        // PERMISSIONS_OVERLAY.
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
        // Drawer toggle attached to the toolbar. syncState draws the toolbar icon to match the
        // drawer's current state.
        ActionBarDrawerToggle mToggle = new ActionBarDrawerToggle(this, drawer, toolbar, 0, R.string.action_settings);
        drawer.addDrawerListener(mToggle);
        mToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps the drawer icons in their own colours; showDrawerMenuItems puts
        // the installed apps' icons there.
        navigationView.setItemIconTintList(null);
        Menu menu = navigationView.getMenu();
        fab_menu = findViewById(R.id.fab_menu);

        showDrawerMenuItems(menu);

        navigationView.setNavigationItemSelectedListener(this);

        View navHeader = navigationView.getHeaderView(0);
        ammc = navHeader.findViewById(R.id.amm_customname);
        // The drawer header shows the unit name from pref_name and falls back to the app name.
        ammc.setText(sharedPref.getString("pref_name", this.getString(R.string.app_name)));


        Logger.info("Saved instance: {}", savedInstanceState);

        bottom_address = findViewById(R.id.textView_bottom_address);
        bottom_keyword = findViewById(R.id.textView_bottom_keyword);
        objectDanger = findViewById(R.id.objectDangerCount);
        objectWarning = findViewById(R.id.objectWarningCount);
        objectIcon = findViewById(R.id.objectIcon);

        // Enum.valueOf throws IllegalArgumentException when the stored text is not an EGMapMode
        // name.
        autoDayNightMode = EGMapMode.valueOf(sharedPref.getString("pref_auto_day_night_mode_gmap", EGMapMode.AUTO.toString()));

        // The light sensor is only looked up in AUTO mode. onResume registers for it only when the
        // sensor exists and AUTO is still set.
        if (autoDayNightMode == EGMapMode.AUTO)
        {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null)
                lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }

        // The night style is parsed once here and reused by every setGmapMode call.
        gmapNightStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.gmap_night_style);
        // These four must run before onStart: its clearAlarm or setAlarmData uses the header
        // views, the silence view, the FAB menu and the maps they set up.
        initializeHeaderFragment();
        initializeMap();
        initializeSilenceView();
        initialize_fab_menu();

        logDeviceInformation();

        new TutorialHelper(this, sharedPref).showTutorial();

        // Removes the fe_aml folder on external storage together with the files directly inside
        // it. Any failure, such as listFiles returning null, is logged and reported without
        // stopping startup.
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

                folder.delete();
            }
        }
        catch (Exception ex)
        {
            Logger.error("Error deleting old logfiles: ", ex);

            CrashlyticsWrapper.logException(ex);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Logger.trace("lifeCycleLogging onStart()");

        IS_ACTIVE = true;
        // The backend host from preferences is applied before the status request below.
        Configuration.applyBackendHost(sharedPref);

        Logger.trace("lifeCycleLogging onStart()");

        // With the activity in front, the floating navigation overlay is not needed.
        stopService(new Intent(this, NavigationOverlayService.class));

        // Stops the persistent foreground service. onStop starts it again with "START", so it runs
        // only while the activity is stopped.
        Intent intent = new Intent(this, PersistentForegroundService.class);
        intent.setAction("STOP");
        startService(intent);


        activity = this;

        // With the status panel on, the current vehicle status is fetched each time the activity
        // becomes visible.
        if (sharedPref.getBoolean("pref_statuspanel_active", false))
        {
            Logger.debug("GAE onStart");
            GetStatusFromGAETask.getStatusUpdate(this, this);
        }

        Logger.debug("HasExtra: {}", getIntent().hasExtra("DATA"));

        // An alarm in the launch intent wins over the stored one. Removing the extra keeps a later
        // onStart from showing it again. The early return skips the listener start at the end
        // because setAlarmData starts it itself.
        if (getIntent().hasExtra("DATA"))
        {
            Logger.debug("Activity resumed with alarm...");
            AlarmData ad = (AlarmData) getIntent().getSerializableExtra("DATA");
            receiveAlarm(ad);
            getIntent().removeExtra("DATA");
            return;
        }
        else
        {
            boolean isCancelAction = getIntent().getAction() != null && getIntent().getAction().equals("CANCEL");
            // Cleared once handled, as the DATA extra above, so a later onStart keeps a newer alarm.
            if (isCancelAction) getIntent().setAction(null);

            // A cancel action, or no stored alarm, resets the screen and moves the map to home.
            if (isCancelAction || !sharedPref.getBoolean("pref_has_current_alarm", false))
            {
                Logger.info(this.getString(R.string.mainactivity_no_current_alarm));
                clearAlarm(true);
            }
            else
            {
                Logger.debug("Current alarm to display");
                // Rebuilds the alarm from the JSON saved with it. A null result is only logged,
                // and the screen stays as it is.
                AlarmData ad = AlarmData.parseFromJson(sharedPref.getString("pref_current_alarm", null), false);

                if (ad != null)
                {
                    // A missing due time defaults to now, which counts as expired. A due time five
                    // minutes in the past also clears the stored flag and the screen.
                    if (sharedPref.getLong("pref_current_alarm_due", System.currentTimeMillis()) <= System.currentTimeMillis())
                    {
                        Logger.warn(this.getString(R.string.mainactivity_alarm_too_old));
                        sharedPref.edit().putBoolean("pref_has_current_alarm", false).apply();
                        clearAlarm(true);
                        return;
                    }

                    receiveAlarm(ad);
                }
                else
                {
                    Logger.error("AlarmData is null");
                    return;
                }
            }
        }

        // Reached when no alarm was restored above. Both branches request updates with the
        // configured interval and distance; startLocationUpdateListener itself checks mode and
        // permission.
        if (alarmIsCurrentlyShowing)
        {
            startLocationUpdateListener(Configuration.LOCATION_UPDATE_TIME, Configuration.LOCATION_UPDATE_DISTANCE);
        }
        else
        {
            startLocationUpdateListener(Configuration.LOCATION_UPDATE_TIME, Configuration.LOCATION_UPDATE_DISTANCE);
        }
    }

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
        // In AUTO mode the light sensor drives the style through onSensorChanged; registration
        // happens here and is removed in onPause.
        if (mSensorManager != null && lightSensor != null && autoDayNightMode == EGMapMode.AUTO) {
            mSensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            // A fixed mode is applied directly, and isInNightMode is stored so that
            // onSensorChanged starts from the correct state after a later switch to AUTO.
            setGmapMode(autoDayNightMode);
            sharedPref.edit().putBoolean("isInNightMode", autoDayNightMode == EGMapMode.NIGHT).apply();
        }

        // Reapplied each resume so the screen wakes and the navigation bar hides again after the
        // app returns.
        addWindowFlags();

        // Registered as not exported, so only broadcasts from this app arrive. The alarm receiver
        // handles alarms and cancels; the status receiver handles the own vehicle's and others'
        // status changes.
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
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away.
        registerReceiver(batteryReceiver, ifilter);

        statusHandler = new StatusHandler();
        IntentFilter statusInfo = new IntentFilter("com.jaldavo.STATUS");
        ContextCompat.registerReceiver(this, statusHandler, statusInfo, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The inactivity checker runs only when the silence view is enabled; its first check comes
        // one minute after resuming.
        if (sharedPref.getBoolean("pref_use_silence_view", false)) {
            handler.postDelayed(userInactivityCheckerRunnable, 60000);
        }

        // Redraws home without moving the camera, so a running alarm keeps its framing.
        showHome(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.trace("lifeCycleLogging onPause()");
        // All four receivers are unregistered inside one try. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, which is logged and skips the receivers
        // after it.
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

        // Stops light readings while paused; onResume registers again in AUTO mode.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        // Stops the inactivity checker; onResume posts it again.
        handler.removeCallbacks(userInactivityCheckerRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        IS_ACTIVE = false;
        Logger.trace("lifeCycleLogging OnStop()");
        // The screen may turn off while the activity is not visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stops the stopwatch and its timeout check while stopped. The alarm itself stays stored
        // in preferences.
        if (clockHandler != null) {
            clockHandler.removeCallbacksAndMessages(null);
        }

        // Start ForegroundService on App-Stop
        Intent startForeground = new Intent(this, PersistentForegroundService.class);
        // Counterpart of the "STOP" sent in onStart: the foreground service takes over while the
        // activity is not visible.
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

        useOsm = !sharedPref.getString("pref_map", "1").equals("1");
        useOsmDetail = !sharedPref.getString("pref_map_detail", "1").equals("1");
        useGoogleMap = sharedPref.getString("pref_map", "1").equals("1");
        useGoogleMapDetail = sharedPref.getString("pref_map_detail", "1").equals("1");
        useOwnPositionForGmap = sharedPref.getBoolean("pref_use_fine_location", false);

        Logger.info("useOsm:" + useOsm + ", useOsmDetail:" + useOsmDetail + ", useGoogleMap: " + useGoogleMap + ", useGoogleMapDetail:" + useGoogleMapDetail +
                ", useOwnPositionForGmap:" + useOwnPositionForGmap);

        // With unchanged backends the existing fragments are reused: missing maps are set up and
        // settings changed in the meantime are applied again. Changed backends need other
        // fragments, so the activity is recreated instead.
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
        // Keeps the device-info callback of logDeviceInformation from logging once the activity is
        // gone.
        firstTimeStarted = false;

        // This removes location updates, also those of the own position on the map.
        stopLocationUpdateListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not stored with setIntent, so getIntent in onStart still returns the
        // original one.
        super.onNewIntent(intent);
        Logger.trace("lifeCycleLogging onNewIntent()");
        Logger.debug("New Intent HasExtra: {}", intent.hasExtra("DATA"));
        if (intent.hasExtra("DATA")) {
            Logger.info("Activity resumed with alarm on new intent...");
            AlarmData ad = (AlarmData) intent.getSerializableExtra("DATA");
            receiveAlarm(ad);
            // A new alarm also refreshes the vehicle status when the status panel is active.
            if (sharedPref.getBoolean("pref_statuspanel_active", false)) {
                Logger.debug("GAE onNewIntent");
                GetStatusFromGAETask.getStatusUpdate(this, this);
            }

            // The toast shows the alarm's plugin message; receiveAlarm may already have opened the
            // question about an alarm older than 30 minutes.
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

    /**
     * Creates the GPS listener once and then (re)requests updates when the own position is shown,
     * or when the panel is in AUTO mode and location permission is granted. Each fix may recentre
     * the maps. In AUTO mode it also passes the distances to home and target to GpsStatus, which
     * decides which of the statuses 1 to 4 may be sent.
     */
    private void startLocationUpdateListener(final long minTimeMillis, final float minDistance) {
        //Set Home Location
        Logger.debug("Initializing parameters for LocationUpdateListener");
        // Home comes from the stored float pair, 0/0 if none is stored. It is read on every call,
        // so a changed home applies after the next call even though the listener object is reused.
        homeLocation = new Location("home");
        homeLocation.setLatitude(sharedPref.getFloat("pref_home_lat", 0));
        homeLocation.setLongitude(sharedPref.getFloat("pref_home_lng", 0));

        // The location manager is fetched once and kept for the activity's lifetime.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        //Need new location listener here
        if (locationListener == null) {
            // A non-numeric radius preference throws here; the exception is logged and reported,
            // and locationListener stays null, so no updates are requested below.
            try {
                // Radii in metres, captured once when the listener is created. Later changes to
                // these preferences reach it only through a new listener.
                double radiusHome = Double.parseDouble(sharedPref.getString("pref_statuspanel_radius_home", "100"));
                final double radiusTarget = Double.parseDouble(sharedPref.getString("pref_statuspanel_radius_target", "100"));
                final double radiusLeaveTarget = Double.parseDouble(sharedPref.getString("pref_statuspanel_radius_leave_target", "200"));

                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Logger.info("Location changed");
                        Logger.info("Current Device Location: " + location);

                        // The own position recentres the maps before any status logic, whatever
                        // the panel mode.
                        if (useOwnPositionForGmap) {
                            updatePositionOnMaps(location);
                        }

                        // The panel preferences are read on every fix, so a mode change in
                        // settings applies to the next fix.
                        boolean statusPanelActive = sharedPref.getBoolean("pref_statuspanel_active", false);
                        statusPanelMode = EStatusPanelMode.toEnum(sharedPref.getString("pref_statuspanel_mode", "0"));

                        boolean autoStatusAllowed = !overrideAutostatus && statusPanelActive;

                        if (statusPanelMode == EStatusPanelMode.AUTO && autoStatusAllowed) {
                            StatusController statusController = StatusController.getInstance(MainActivity.this);

                            // Calculate distances (Home & SelectedLocation)
                            double distanceFromHome = homeLocation.distanceTo(location);
                            // -1 stands for "no target": either setLocation has not run yet or
                            // status 2 has cleared targetLocation.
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

                            // The status that moving without an alarm should lead to, "3" by
                            // default. GpsStatus uses it for isLeaveStatusWithoutAlarm.
                            String movingWithoutAlarmStatus = sharedPref.getString("pref_statuspanel_status_for_moving_without_alarm", "3");
                            Logger.trace("Location change movingWithoutAlarmStatus: {}", movingWithoutAlarmStatus);

                            if (alarmIsCurrentlyShowing && targetLocation == null) {
                                Logger.debug("Target location not yet calculated");
                            }

                            // Combines distances, radii, the current status and the alarm state.
                            // Its canSwitchToS methods say which status changes this fix allows.
                            final GpsStatus gpsStatus = new GpsStatus(MainActivity.this,
                                    distanceFromHome, radiusHome,
                                    distanceFromTarget, radiusTarget, radiusLeaveTarget,
                                    currentStatus, alarmIsCurrentlyShowing, movingWithoutAlarmStatus);

                            //BEGIN: Add Information for Updatestatus Reason
                            if (gpsStatus.canSwitchToS1()) {
                                // The reason text depends on whether an alarm is shown. Without an
                                // alarm and without a leave-status match nothing is set, and the
                                // previous reason is sent again.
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

                                if (gpsStatus.canSwitchToS1()) {
                                    statusUpdateTaskForStatus("1", location);
                                }

                                if (gpsStatus.canSwitchToS2()) {
                                    // Status 2 during a visible alarm goes through a countdown
                                    // dialog once per alarm. The status is sent only when the
                                    // countdown finishes; cancelling or dismissing keeps the old
                                    // status.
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
                                        // Without a visible alarm, with popups off or after the
                                        // dialog was already shown, status 2 is sent straight
                                        // away.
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
                                // The toast text says the status is not changed because several
                                // statuses are possible; the full check results are logged.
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

        stopLocationUpdateListener(); //ensure that the location update listener is really stopped (could still be there if something went wrong)

        // Mode and override are read again because setupStatusToggleButton and the settings screen
        // may have changed them.
        statusPanelMode = EStatusPanelMode.toEnum(sharedPref.getString("pref_statuspanel_mode", "0"));
        overrideAutostatus = sharedPref.getBoolean("pref_statuspanel_override_autostatus", false);

        // Every permission in PermissionsHelper.getLocationPermissions must be granted before
        // updates are requested.
        boolean isPermissionGranted = PermissionsHelper.hasAllPermissions(this, PermissionsHelper.getLocationPermissions());
        if ((useOwnPositionForGmap || statusPanelMode == EStatusPanelMode.AUTO) && isPermissionGranted) {
            if (locationListener == null) {
                Logger.warn("LocationUpdateListener not started, a radius preference is not a number");
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.debug("Trying to start LocationUpdateListener");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistance, locationListener);
                Logger.info("Started LocationUpdateListener");
            } else { //Request user to turn on GPS
                Toast.makeText(this, "Bitte GPS aktivieren, damit automatische Status-Meldungen funktionieren!", Toast.LENGTH_LONG).show();
            }
        } else {
            Logger.info("Didn't start LocationUpdateListener. Requirements not met: autoStatus is " + statusPanelMode + " and PermissionGranted is " + isPermissionGranted + " or useOwnPositionForGmap is " + useOwnPositionForGmap);
            // Also shown when only the mode rules updates out, since both cases share this branch.
            Toast.makeText(this, "Erforderliche Standort-Berechtigungen nicht erteilt!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the shared listener from the location manager. Nothing happens while either of them
     * is still null.
     */
    private void stopLocationUpdateListener() {
        Logger.debug("Trying to stop LocationUpdateListener");
        // While the own position is shown on the map, updates are kept here, except from onDestroy.
        if (useOwnPositionForGmap && !isDestroyed()) {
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

    /**
     * Handling Status Übergabe
     */
    @Override
    public void setStatusButtonColorForStatus(String statusButton) {

        // Highlights the button of the given status and greys out the other four, loading all
        // colours again on each call. Active 1, 3 and 6 use darkActTextColor; active 2 and 4 use
        // defaultActTextColor.
        defaultActTextColor = ContextCompat.getColor(this, R.color.font_color_for_background_dark);
        defaultInactTextColor = ContextCompat.getColor(this, R.color.font_color_for_background_dark_inact);
        darkActTextColor = ContextCompat.getColor(this, R.color.font_color_for_background_light);

        status1ActBackgroundColor = ContextCompat.getColor(this, R.color.status_1_active);
        status2ActBackgroundColor = ContextCompat.getColor(this, R.color.status_2_active);
        status3ActBackgroundColor = ContextCompat.getColor(this, R.color.status_3_active);
        status4ActBackgroundColor = ContextCompat.getColor(this, R.color.status_4_active);
        status6ActBackgroundColor = ContextCompat.getColor(this, R.color.status_6_active);

        int status1InactBackgroundColor = ContextCompat.getColor(this, R.color.status_1_inactive);
        int status2InactBackgroundColor = ContextCompat.getColor(this, R.color.status_2_inactive);
        int status3InactBackgroundColor = ContextCompat.getColor(this, R.color.status_3_inactive);
        int status4InactBackgroundColor = ContextCompat.getColor(this, R.color.status_4_inactive);
        int status6InactBackgroundColor = ContextCompat.getColor(this, R.color.status_6_inactive);

        // Any value other than 1, 2, 3, 4 and 6, such as "5" or "", leaves all five buttons
        // inactive. A null argument makes the string switch throw NullPointerException.
        switch (statusButton) {
            case "1":
                btn_status_1.setBackgroundColor(status1ActBackgroundColor);
                btn_status_2.setBackgroundColor(status2InactBackgroundColor);
                btn_status_3.setBackgroundColor(status3InactBackgroundColor);
                btn_status_4.setBackgroundColor(status4InactBackgroundColor);
                btn_status_6.setBackgroundColor(status6InactBackgroundColor);

                btn_status_1.setTextColor(darkActTextColor);
                btn_status_2.setTextColor(defaultInactTextColor);
                btn_status_3.setTextColor(defaultInactTextColor);
                btn_status_4.setTextColor(defaultInactTextColor);
                btn_status_6.setTextColor(defaultInactTextColor);
                break;
            case "2":
                btn_status_1.setBackgroundColor(status1InactBackgroundColor);
                btn_status_2.setBackgroundColor(status2ActBackgroundColor);
                btn_status_3.setBackgroundColor(status3InactBackgroundColor);
                btn_status_4.setBackgroundColor(status4InactBackgroundColor);
                btn_status_6.setBackgroundColor(status6InactBackgroundColor);

                btn_status_1.setTextColor(defaultInactTextColor);
                btn_status_2.setTextColor(defaultActTextColor);
                btn_status_3.setTextColor(defaultInactTextColor);
                btn_status_4.setTextColor(defaultInactTextColor);
                btn_status_6.setTextColor(defaultInactTextColor);
                break;
            case "3":
                btn_status_1.setBackgroundColor(status1InactBackgroundColor);
                btn_status_2.setBackgroundColor(status2InactBackgroundColor);
                btn_status_3.setBackgroundColor(status3ActBackgroundColor);
                btn_status_4.setBackgroundColor(status4InactBackgroundColor);
                btn_status_6.setBackgroundColor(status6InactBackgroundColor);

                btn_status_1.setTextColor(defaultInactTextColor);
                btn_status_2.setTextColor(defaultInactTextColor);
                btn_status_3.setTextColor(darkActTextColor);
                btn_status_4.setTextColor(defaultInactTextColor);
                btn_status_6.setTextColor(defaultInactTextColor);
                break;
            case "4":
                btn_status_1.setBackgroundColor(status1InactBackgroundColor);
                btn_status_2.setBackgroundColor(status2InactBackgroundColor);
                btn_status_3.setBackgroundColor(status3InactBackgroundColor);
                btn_status_4.setBackgroundColor(status4ActBackgroundColor);
                btn_status_6.setBackgroundColor(status6InactBackgroundColor);

                btn_status_1.setTextColor(defaultInactTextColor);
                btn_status_2.setTextColor(defaultInactTextColor);
                btn_status_3.setTextColor(defaultInactTextColor);
                btn_status_4.setTextColor(defaultActTextColor);
                btn_status_6.setTextColor(defaultInactTextColor);
                break;
            case "6":
                btn_status_1.setBackgroundColor(status1InactBackgroundColor);
                btn_status_2.setBackgroundColor(status2InactBackgroundColor);
                btn_status_3.setBackgroundColor(status3InactBackgroundColor);
                btn_status_4.setBackgroundColor(status4InactBackgroundColor);
                btn_status_6.setBackgroundColor(status6ActBackgroundColor);

                btn_status_1.setTextColor(defaultInactTextColor);
                btn_status_2.setTextColor(defaultInactTextColor);
                btn_status_3.setTextColor(defaultInactTextColor);
                btn_status_4.setTextColor(defaultInactTextColor);
                btn_status_6.setTextColor(darkActTextColor);
                break;
            default: // kein Status gesetzt, alle inkativ schalten
                btn_status_1.setBackgroundColor(status1InactBackgroundColor);
                btn_status_2.setBackgroundColor(status2InactBackgroundColor);
                btn_status_3.setBackgroundColor(status3InactBackgroundColor);
                btn_status_4.setBackgroundColor(status4InactBackgroundColor);
                btn_status_6.setBackgroundColor(status6InactBackgroundColor);

                btn_status_1.setTextColor(defaultInactTextColor);
                btn_status_2.setTextColor(defaultInactTextColor);
                btn_status_3.setTextColor(defaultInactTextColor);
                btn_status_4.setTextColor(defaultInactTextColor);
                btn_status_6.setTextColor(defaultInactTextColor);
                break;
        }

    }

    /**
     * Sends a GPS-triggered status with the current fix and updateReason through StatusUpdateTask,
     * using that status's button and progress bar. The sender name is pref_name; the address is
     * fhzAddress, or pref_name when fhzAddress is missing. "6" and unknown values send nothing.
     */
    private void statusUpdateTaskForStatus(String status, Location location) {
        switch (status) {
            case "1":
                StatusUpdateTask.statusUpdate(this, btn_status_1, progress_status_1, this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "GPS", location, updateReason);
                break;
            case "2":
                // Status 2 ends the operation. The target is dropped, so later fixes see
                // distanceFromTarget -1, and the status 2 dialog becomes possible again.
                targetLocation = null;
                StatusUpdateTask.statusUpdate(this, btn_status_2, progress_status_2, this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "GPS", location, updateReason);
                alreadyShownCancelDialogForStatus = false;
                break;
            case "3":
                StatusUpdateTask.statusUpdate(this, btn_status_3, progress_status_3, this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "GPS", location, updateReason);
                break;
            case "4":
                StatusUpdateTask.statusUpdate(this, btn_status_4, progress_status_4, this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "GPS", location, updateReason);
                break;
            case "6":
                break;
        }
    }

    /**
     * Persists the panel mode and colours the auto/manual toggle. In AUTO mode the mode is stored
     * as "2" along with the override flag; an active override stops GPS updates, otherwise they
     * are restarted. Any other mode is stored as "1" with the override cleared, and updates are
     * stopped.
     */
    private void setupStatusToggleButton() {
        if (statusPanelMode.equals(EStatusPanelMode.AUTO)) {
            sharedPref.edit().putString("pref_statuspanel_mode", "2").apply();
            sharedPref.edit().putBoolean("pref_statuspanel_override_autostatus", overrideAutostatus).apply();

            if (overrideAutostatus) {
                toggle_status_manual_auto.setBackgroundColor(ContextCompat.getColor(this, R.color.toggle_autostatus_inactive));
                toggle_status_manual_auto.setTextColor(ContextCompat.getColor(this, R.color.font_color_for_background_dark));

                stopLocationUpdateListener();
            } else {
                toggle_status_manual_auto.setBackgroundColor(ContextCompat.getColor(this, R.color.toggle_autostatus));
                toggle_status_manual_auto.setTextColor(ContextCompat.getColor(this, R.color.font_color_for_background_light));

                if (alarmIsCurrentlyShowing) {
                    startLocationUpdateListener(Configuration.LOCATION_UPDATE_TIME, Configuration.LOCATION_UPDATE_DISTANCE);
                } else {
                    startLocationUpdateListener(Configuration.LOCATION_UPDATE_TIME, Configuration.LOCATION_UPDATE_DISTANCE);
                }
            }
        } else {
            sharedPref.edit().putBoolean("pref_statuspanel_override_autostatus", false).apply();
            sharedPref.edit().putString("pref_statuspanel_mode", "1").apply();
            toggle_status_manual_auto.setBackgroundColor(ContextCompat.getColor(this, R.color.toggle_autostatus_inactive));
            toggle_status_manual_auto.setTextColor(ContextCompat.getColor(this, R.color.font_color_for_background_dark));

            stopLocationUpdateListener();
        }
    }

    /**
     * Shows or collapses the status button row according to pref_statuspanel_active and wires the
     * buttons for the current mode. The header fragment's layout weight is 1.0 without the panel
     * and 1.5 with it.
     */
    private void setupStatusView() {
    	boolean showStatusButtons = sharedPref.getBoolean("pref_statuspanel_active", false);
        Logger.debug("ShowStatusButtons: " + showStatusButtons);

        // The header fragment must exist in every layout. Its view may not be created yet, which
        // the two null checks cover.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.header_fragment);
        LinearLayout.LayoutParams ll = null;
        if (fragment.getView() != null) {
            ll = (LinearLayout.LayoutParams) fragment.getView().getLayoutParams();
            ll.weight = 1.0F;
        }

        LinearLayout llBtn = (LinearLayout) findViewById(R.id.status_button_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llBtn.getLayoutParams();
        // Height 0 collapses the button row. It stays collapsed unless the panel is enabled, in
        // which case MATCH_PARENT lets it fill its slot.
        params.height = 0;
        if (showStatusButtons) {
            // Mode and override are reloaded so the buttons reflect the stored state after
            // settings changes.
            statusPanelMode = EStatusPanelMode.toEnum(sharedPref.getString("pref_statuspanel_mode", "0"));
            overrideAutostatus = sharedPref.getBoolean("pref_statuspanel_override_autostatus", false);

            if (fragment.getView() != null) {
                ll = (LinearLayout.LayoutParams) fragment.getView().getLayoutParams();
                ll.weight = 1.5F;
            }
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;

            btn_status_1 = (Button) findViewById(R.id.button_status_1);
            btn_status_2 = (Button) findViewById(R.id.button_status_2);
            btn_status_3 = (Button) findViewById(R.id.button_status_3);
            btn_status_4 = (Button) findViewById(R.id.button_status_4);
            btn_status_6 = (Button) findViewById(R.id.button_status_6);
            toggle_status_manual_auto = (Button) findViewById(R.id.toggle_status_manual_auto);
            // The toggle only makes sense in AUTO mode, so other modes hide it entirely.
            if (statusPanelMode.equals(EStatusPanelMode.AUTO)) {
                toggle_status_manual_auto.setVisibility(View.VISIBLE);
            } else {
                toggle_status_manual_auto.setVisibility(View.GONE);
            }

            progress_status_1 = (ProgressBar) findViewById(R.id.progressBar_status_1);
            progress_status_2 = (ProgressBar) findViewById(R.id.progressBar_status_2);
            progress_status_3 = (ProgressBar) findViewById(R.id.progressBar_status_3);
            progress_status_4 = (ProgressBar) findViewById(R.id.progressBar_status_4);
            progress_status_6 = (ProgressBar) findViewById(R.id.progressBar_status_6);

            if (!statusPanelMode.equals(EStatusPanelMode.READ_ONLY)) {       // Buttons nur klickbar wenn sie auf Manuell oder Auto geschalten sind
                // Applies the stored toggle state, which may also start or stop GPS updates.
                setupStatusToggleButton();
                this.btn_status_1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each manual press sends "MANUAL" without a location and then turns
                        // automatic status off by setting the override. setupStatusToggleButton
                        // saves that and, in AUTO mode, stops GPS updates.
                        StatusUpdateTask.statusUpdate(MainActivity.this, btn_status_1, progress_status_1, MainActivity.this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "MANUAL", null, "Manueller Statuswechsel");
                        overrideAutostatus = true;
                        setupStatusToggleButton();
                    }
                });
                this.btn_status_2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        StatusUpdateTask.statusUpdate(MainActivity.this, btn_status_2, progress_status_2, MainActivity.this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "MANUAL", null, "Manueller Statuswechsel");
                        overrideAutostatus = true;
                        setupStatusToggleButton();
                    }
                });
                this.btn_status_3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        StatusUpdateTask.statusUpdate(MainActivity.this, btn_status_3, progress_status_3, MainActivity.this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "MANUAL", null, "Manueller Statuswechsel");
                        overrideAutostatus = true;
                        setupStatusToggleButton();

                        // A manual status 3 during an alarm starts navigation once, if
                        // pref_statuspanel_auto_navigate_status3 is set. Unlike the broadcast
                        // path, there is no countdown dialog here.
                        if (sharedPref.getBoolean("pref_statuspanel_auto_navigate_status3", false)
                                && alarmIsCurrentlyShowing && !automaticNavigationAlreadyStarted) {
                            startNavigation();
                            automaticNavigationAlreadyStarted = true;
                        }
                    }
                });
                this.btn_status_4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        StatusUpdateTask.statusUpdate(MainActivity.this, btn_status_4, progress_status_4, MainActivity.this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "MANUAL", null, "Manueller Statuswechsel");
                        overrideAutostatus = true;
                        setupStatusToggleButton();
                    }
                });
                this.btn_status_6.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        StatusUpdateTask.statusUpdate(MainActivity.this, btn_status_6, progress_status_6, MainActivity.this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "MANUAL", null, "Manueller Statuswechsel");
                        overrideAutostatus = true;
                        setupStatusToggleButton();
                    }
                });
                this.toggle_status_manual_auto.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // In AUTO mode with automatic status active, a tap turns on the override;
                        // in every other case it clears the override.
                        if (statusPanelMode.equals(EStatusPanelMode.AUTO) && !overrideAutostatus) {
                            overrideAutostatus = true;
                            setupStatusToggleButton();
                        } else {
                            overrideAutostatus = false;
                            setupStatusToggleButton();
                        }
                    }
                });
            } else {      // Buttons nicht klickbar
                // Read-only mode removes any listeners left from an earlier setup call.
                btn_status_1.setOnClickListener(null);
                btn_status_2.setOnClickListener(null);
                btn_status_3.setOnClickListener(null);
                btn_status_4.setOnClickListener(null);
                btn_status_6.setOnClickListener(null);
            }
        }

        if (fragment.getView() != null) {
            // Writes back the weight chosen above; the layout params are null only when the view
            // is null, and this check excludes that.
            fragment.getView().setLayoutParams(ll);

            //Buttoncolor refreshen
            fragment.getView().invalidate();
        }
    }

    private void handleStatusFromBroadcast(FhzStatus fhzStatus) {
        // Handles one FhzStatus broadcast. It wakes the screen when no alarm shows, colours the
        // own status into the panel, shows changes in a snackbar, clears the alarm on a change to
        // status 2, may start navigation on the own status 3, and takes over the own vehicle name.
        StatusController statusController = StatusController.getInstance(MainActivity.this);
        // Without an alarm, the silence view is closed and the window flags wake the screen so the
        // change is seen.
        if (!alarmIsCurrentlyShowing) {
            hideSilenceView();
            addWindowFlags();
        }

        if(sharedPref.getBoolean("pref_statuspanel_active", false) && fhzStatus.isOwnStatus()) { // only the own status is shown in the panel
            Logger.debug("changing own status in panel");
            setStatusButtonColorForStatus(fhzStatus.getFhzStatus());
        }

        // Another vehicle's status always shows a snackbar; the own status only when
        // StatusController does not report the same status already.
        if (!fhzStatus.isOwnStatus() || !statusController.hasSameStatus(fhzStatus.getFhzStatus())) {
            SnackbarHelper.showSnackbar(findViewById(android.R.id.content), fhzStatus.getFhzName() + ": " + "Status " + fhzStatus.getFhzStatus(), Snackbar.LENGTH_LONG, getString(R.string.close), fhzStatus.getSnackbarTextColor(), fhzStatus.getSnackbarBackgroundColor());
        }

        Logger.debug(TAG, "FHZ: "+statusController.getCurrentStatus()+" -- LAST: "+statusController.getLastStatus());

        // Clears only on a transition: if current and last status are both 2, nothing happens
        // again. It also requires pref_timeout_with_status, which defaults to true.
        if ((alarmIsCurrentlyShowing) && (!statusController.isCurrentAndLastStatusSame()) && statusController.hasSameStatus("2") && sharedPref.getBoolean("pref_timeout_with_status", true)) {
            Logger.info("Clearing alarm because Status 2 was received/pressed");
            clearAlarm(true);
        }

        if (sharedPref.getBoolean("pref_statuspanel_auto_navigate_status3", false) && (alarmIsCurrentlyShowing) && statusController.hasSameStatus("3") && fhzStatus.isOwnStatus() && !automaticNavigationAlreadyStarted && IS_ACTIVE) {
            // With popups on and the activity not finishing, navigation waits for the countdown.
            // Every outcome of the dialog marks navigation as handled for this alarm.
            if (shouldShowProgressPopup && !this.isFinishing()) {
                try {
                    CustomContinueDialog ccd = new CustomContinueDialog(this);
                    ccd.setContinueDialogListener(new CustomContinueDialogListener() {
                        @Override
                        public void onProgressbarFinished() {
                            startNavigation();
                            automaticNavigationAlreadyStarted = true;
                        }
                        @Override
                        public void onCancel() {
                            automaticNavigationAlreadyStarted = true;
                        }
                        @Override
                        public void onDismiss() {
                            automaticNavigationAlreadyStarted = true;
                        }
                    });
                    ccd.setTitle(getString(R.string.customContinueDialog_autoNavigation_title));
                    ccd.setText(getString(R.string.customContinueDialog_autoNavigation_text));
                    ccd.setCancelButtonText(getString(R.string.customContinueDialog_autoNavigation_button));
                    ccd.setTitleIcon(R.drawable.ic_navigation_white);
                    ccd.show();
                } catch (Exception e) {
                    Logger.error(e);
                    // start the navigation without the popup if the dialog fails
                    startNavigation();
                    automaticNavigationAlreadyStarted = true;
                }
            } else {
                startNavigation();
                automaticNavigationAlreadyStarted = true;
            }
        }

        // The own status carries the vehicle name. A name that differs from pref_name replaces it
        // and the header text.
        if (fhzStatus.isOwnStatus() &&
                sharedPref.getString("pref_name","")!=null &&
                !sharedPref.getString("pref_name","").equals(fhzStatus.getFhzName())){
            sharedPref.edit().putString("pref_name",fhzStatus.getFhzName()).apply();
            autoResizeTextViewAlarmText.setText(fhzStatus.getFhzName());
        }

    }

    /**
     * Wires the floating action menu: navigation, two external apps shown only when installed, a
     * feedback page, a button that only closes the menu, and alarm cancel. setAlarmData shows the
     * menu and clearAlarm hides it.
     */
    private void initialize_fab_menu() {
        Logger.debug("Initialisiere SpeedDial");
        // Opening darkens the background and shows the feedback entry only while
        // pref_current_feedback_id is non-empty. Closing makes the background transparent again.
        fab_menu.setOnMenuToggleListener((opened) -> {
            String feedback_id = sharedPref.getString("pref_current_feedback_id","");
            if(opened) {
                fab_menu.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.fab_menu_darkened_background));
                if(feedback_id.isEmpty()) {
                    if(fab4!=null) fab4.setVisibility(View.GONE);
                    Logger.debug("Keine Rückmelde-ID vorhanden, verstecke in SpeedDial");
                } else {
                    if(fab4!=null) fab4.setVisibility(View.VISIBLE);
                }
            } else fab_menu.setBackgroundColor(Color.TRANSPARENT);
        });
        // A touch outside the open menu closes it.
        fab_menu.setClosedOnTouchOutside(true);

        fab1 = (FloatingActionButton) findViewById(R.id.fab1); // Navigation
        fab2 = (FloatingActionButton) findViewById(R.id.fab2); // Einsatzbibliothek
        fab3 = (FloatingActionButton) findViewById(R.id.fab3);
        fab4 = (FloatingActionButton) findViewById(R.id.fab4); // Rückmelden
        fab5 = (FloatingActionButton) findViewById(R.id.fab5); // Alarmabbruch
        fab7 = (FloatingActionButton) findViewById(R.id.fab7); // Objektverzeichnis

        // An external app's entry appears only when its package has a launch intent, that is, when
        // the app is installed.
        if(getPackageManager().getLaunchIntentForPackage("net.fireboard.einsatzbibliothek")!=null) {
            Logger.debug("Bibliothek vorhanden, zeige in SpeedDial");
            fab2.setVisibility(View.VISIBLE);
        } else{
            Logger.debug("Bibliothek nicht vorhanden, verstecke in SpeedDial");
            fab2.setVisibility(View.GONE);
        }

        if(getPackageManager().getLaunchIntentForPackage("com.jaldavo.gmbh.objektverzeichnis")!=null) {
            Logger.debug("Objektverzeichnis vorhanden, zeige in SpeedDial");
            fab7.setVisibility(View.VISIBLE);
        } else{
            Logger.debug("Objektverzeichnis nicht vorhanden, verstecke in SpeedDial");
            fab7.setVisibility(View.GONE);
        }

        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("Starte SpeedDial Navigation");
                startNavigation();
                fab_menu.close(true);
            }
        });

        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("Starte SpeedDial FireBoard Bibliothek");
                startExternalApp("net.fireboard.einsatzbibliothek");
                fab_menu.close(true);
            }
        });

        fab7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("Starte SpeedDial Objektverzeichnis");
                startExternalApp("com.jaldavo.gmbh.objektverzeichnis");
                fab_menu.close(true);
            }
        });

        // This entry only closes the menu.
        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab_menu.close(true);
            }
        });

        fab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("Starte SpeedDial Rückmeldungen");
                // The feedback page gets the current feedback id as its "DATA" extra.
                String feedback_id = sharedPref.getString("pref_current_feedback_id", "");
                Intent intent = new Intent(getApplicationContext(), WebFeedbackActivity.class);
                intent.putExtra("DATA", feedback_id);
                startActivity(intent);
                fab_menu.close(true);
            }
        });

        fab5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("Starte SpeedDial Alarmabbruch");
                // Confirmation dialog: only "yes" clears the alarm, and "no" does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setIcon(R.drawable.ic_cancel_white)
                        .setTitle(R.string.mainactivity_alarm_cancel)
                        .setMessage(R.string.mainactivity_alarm_cancel_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearAlarm(true);
                            }
                        }).setNegativeButton(R.string.no, null);

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        builder.show();
                    } else {
                        builder.show();
                    }

                } catch (WindowManager.BadTokenException e) {
                    Logger.error("Activity not active, can't show Alarm Cancel Popup");
                }

                fab_menu.close(true);
                // Keep-screen-on is dropped as soon as the dialog opens, whatever the answer.
                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Logger.debug("Manual ClearFlags from Fab-Menu: Cleared KEEP_SCREEN_ON");
            }
        });
    }

    private void showDrawerMenuItems(Menu menu) {
        // drawer menu item visibility helper for external apps and Tools menu category (only show items if installed, category if any items are installed)
        Logger.debug("Initialisiere Hauptmenü");
        ExternalAppIconHelper eaih = new ExternalAppIconHelper();
        MenuItem objektverzeichnisItem, mpfeuerAsdItem, atemschutzItem, dwdWetterAppItem, draegerVoiceItem, gefahrgutHelferItem, kohlhammerItem, wasserkarteItem, bosmonItem, availabilityItem, bibliothekItem;
        // Counts the hidden items, 11 in all: availability plus ten apps. The tools header is
        // hidden only when all 11 are hidden. Installed apps make it visible but availability does
        // not, so with only an availability key and no apps the count is 10 and the header keeps
        // its previous visibility.
        int disabledMenuItems = 0;
        availabilityItem = menu.findItem(R.id.availability);

        // The availability entry needs a non-blank API key; whitespace alone counts as missing.
        String availabilityApiKey = sharedPref.getString("pref_availability_apikey", "");
        if (!availabilityApiKey.trim().equals("")) {
            availabilityItem.setVisible(true);
        } else {
            disabledMenuItems++;
            availabilityItem.setVisible(false);
        }

        objektverzeichnisItem = menu.findItem(R.id.fb_objektverzeichnis);
        // For an installed app, its own icon and label replace the menu entry's. A failed label
        // lookup is logged and the entry stays visible with its default title. The blocks below
        // repeat this for the other packages.
        if (getPackageManager().getLaunchIntentForPackage("com.jaldavo.gmbh.objektverzeichnis") != null) {
            objektverzeichnisItem.setIcon(eaih.getAppIcon("com.jaldavo.gmbh.objektverzeichnis", this));
            try {
                objektverzeichnisItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("com.jaldavo.gmbh.objektverzeichnis", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("com.jaldavo.gmbh.objektverzeichnis", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            objektverzeichnisItem.setVisible(true);
        } else {
            disabledMenuItems++;
            objektverzeichnisItem.setVisible(false);
        }

        mpfeuerAsdItem = menu.findItem(R.id.fb_mpfeuer_asd);
        if (getPackageManager().getLaunchIntentForPackage("de.mpsoft4u.mpfeuer_asd") != null) {
            mpfeuerAsdItem.setIcon(eaih.getAppIcon("de.mpsoft4u.mpfeuer_asd", this));
            try {
                mpfeuerAsdItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.mpsoft4u.mpfeuer_asd", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.mpsoft4u.mpfeuer_asd", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            mpfeuerAsdItem.setVisible(true);
        } else {
            disabledMenuItems++;
            mpfeuerAsdItem.setVisible(false);
        }

        atemschutzItem = menu.findItem(R.id.fb_atemschutz);
        if (getPackageManager().getLaunchIntentForPackage("net.fireboard.atemschutz") != null) {
            atemschutzItem.setIcon(eaih.getAppIcon("net.fireboard.atemschutz", this));
            try {
                atemschutzItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("net.fireboard.atemschutz", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("net.fireboard.atemschutz", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            atemschutzItem.setVisible(true);
        } else {
            disabledMenuItems++;
            atemschutzItem.setVisible(false);
        }

        bibliothekItem = menu.findItem(R.id.fb_bibliothek);
        if (getPackageManager().getLaunchIntentForPackage("net.fireboard.einsatzbibliothek") != null) {
            bibliothekItem.setIcon(eaih.getAppIcon("net.fireboard.einsatzbibliothek", this));
            try {
                bibliothekItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("net.fireboard.einsatzbibliothek", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("net.fireboard.einsatzbibliothek", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            bibliothekItem.setVisible(true);
        } else {
            disabledMenuItems++;
            bibliothekItem.setVisible(false);
        }

        dwdWetterAppItem = menu.findItem(R.id.dwdwetterapp);
        if (getPackageManager().getLaunchIntentForPackage("de.dwd.warnapp") != null) {
            dwdWetterAppItem.setIcon(eaih.getAppIcon("de.dwd.warnapp", this));
            try {
                dwdWetterAppItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.dwd.warnapp", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.dwd.warnapp", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            dwdWetterAppItem.setVisible(true);
        } else {
            disabledMenuItems++;
            dwdWetterAppItem.setVisible(false);
        }

        draegerVoiceItem = menu.findItem(R.id.draegervoice);
        if (getPackageManager().getLaunchIntentForPackage("de.iseo.voice.android") != null) {
            draegerVoiceItem.setIcon(eaih.getAppIcon("de.iseo.voice.android", this));
            try {
                draegerVoiceItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.iseo.voice.android", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.iseo.voice.android", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            draegerVoiceItem.setVisible(true);
        } else {
            disabledMenuItems++;
            draegerVoiceItem.setVisible(false);
        }

        gefahrgutHelferItem = menu.findItem(R.id.gefahrguthelfer);
        if (getPackageManager().getLaunchIntentForPackage("at.knorre.dangerousgoods") != null) {
            gefahrgutHelferItem.setIcon(eaih.getAppIcon("at.knorre.dangerousgoods", this));
            try {
                gefahrgutHelferItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("at.knorre.dangerousgoods", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("at.knorre.dangerousgoods", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            gefahrgutHelferItem.setVisible(true);
        } else {
            disabledMenuItems++;
            gefahrgutHelferItem.setVisible(false);
        }

        kohlhammerItem = menu.findItem(R.id.kohlhammer);
        // Two packages map to one entry: the full edition is checked first, and the lite edition
        // only when the full one is missing.
        if (getPackageManager().getLaunchIntentForPackage("de.hrzg.kohlhammer.fuehrungshilfen_full") != null) {
            kohlhammerItem.setIcon(eaih.getAppIcon("de.hrzg.kohlhammer.fuehrungshilfen_full", this));
            try {
                kohlhammerItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.hrzg.kohlhammer.fuehrungshilfen_full", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.hrzg.kohlhammer.fuehrungshilfen_full", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            kohlhammerItem.setVisible(true);
        } else if (getPackageManager().getLaunchIntentForPackage("de.hrzg.kohlhammer.fuehrungshilfen_lite") != null) {
            kohlhammerItem.setIcon(eaih.getAppIcon("de.hrzg.kohlhammer.fuehrungshilfen_lite", this));
            try {
                kohlhammerItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.hrzg.kohlhammer.fuehrungshilfen_lite", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.hrzg.kohlhammer.fuehrungshilfen_lite", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            kohlhammerItem.setVisible(true);
        } else {
            disabledMenuItems++;
            kohlhammerItem.setVisible(false);
        }

        wasserkarteItem = menu.findItem(R.id.wasserkarte);
        if (getPackageManager().getLaunchIntentForPackage("info.wasserkarte.app") != null) {
            wasserkarteItem.setIcon(eaih.getAppIcon("info.wasserkarte.app", this));
            try {
                wasserkarteItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("info.wasserkarte.app", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("info.wasserkarte.app", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            wasserkarteItem.setVisible(true);
        } else {
            disabledMenuItems++;
            wasserkarteItem.setVisible(false);
        }

        bosmonItem = menu.findItem(R.id.bosmon);
        if (getPackageManager().getLaunchIntentForPackage("de.bosmon.mobile") != null) {
            bosmonItem.setIcon(eaih.getAppIcon("de.bosmon.mobile", this));
            try {
                bosmonItem.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.bosmon.mobile", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.bosmon.mobile", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            bosmonItem.setVisible(true);
        } else {
            disabledMenuItems++;
            bosmonItem.setVisible(false);
        }

        if (disabledMenuItems == 11) {
            menu.findItem(R.id.tools_menu).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }

    /**
     * Starts an installed app by package name, or opens its store page when the package has no
     * launch intent.
     */
    private void startExternalApp(String packageName) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if(launchIntent!=null) { //null pointer check in case package name was not found
            // The object directory app gets its own action and, while an alarm shows, the alarm's
            // "b_id" parameter as "objectId".
            if(packageName.equals("com.jaldavo.gmbh.objektverzeichnis")) {
                launchIntent.setAction("com.jalrenia.start_objektverzeichnis");

                if(currentAd!=null && alarmIsCurrentlyShowing) { // pass the object of the current alarm
                    launchIntent.putExtra("objectId",currentAd.getParameter("b_id"));
                }
            }
            Logger.debug("Starte "+packageName);
            startActivity(launchIntent);
        }
        else{
            Logger.debug("Zeige Google Play Store für "+packageName);
            // market: URIs need a store app. Without one, ActivityNotFoundException leads to the
            // store's web page instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) { //app market is not found, use regular way of downloading app
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Dispatches drawer entries. The drawer closes after any entry, and returning true marks
        // the entry as handled.
        int id = item.getItemId();

        if (id == R.id.am4remote) {
            Toast.makeText(this, "AM4 Remote Control ToDo", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.history) {
            startActivity(new Intent(this, AlarmHistoryActivity.class));
        } else if (id == R.id.status_overview) {
            // Started for a result, so onActivityResult sees REQUEST_CODE when the user returns.
            startActivityForResult(new Intent(this, StatusOverviewActivity.class), REQUEST_CODE);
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
            // Full edition first, lite edition second, and the full edition's store page last, the
            // same order showDrawerMenuItems checks.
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
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    private void restoreSettingsFromPrefs(SharedPreferences preferences) {
        USE_CRASHLYTICS = preferences.getBoolean("pref_crashlytics", true);
    }

    public void initializeSilenceView() {
        // Stack element 2 is the caller of this method (0 is getStackTrace, 1 is this method), so
        // the log names the caller. Other methods log their callers the same way.
        Logger.debug("Initialisiere Ruheperspektive - " + Thread.currentThread().getStackTrace()[2].getMethodName());
        silenceView = (LinearLayout) findViewById(R.id.linLayoutSilenceView);
        // A tap anywhere on the silence view closes it.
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

        // The feedback counter is shown unless pref_key_usefeedback is off.
        if (!sharedPref.getBoolean("pref_key_usefeedback", true)) {
            feedbackCountView.setVisibility(View.GONE);
        } else {
            feedbackCountView.setVisibility(View.VISIBLE);
            // Must hold an integer; Integer.parseInt throws NumberFormatException for anything
            // else.
            int fontSizeOfNumbers = Integer.parseInt(sharedPref.getString("pref_text_size_min_feedback", "40"));
            boolean useRotation = sharedPref.getBoolean("pref_key_feedback_rotate_numbers", true);
            feedbackCountView.setFontSizeOfNumbersAndRotation(fontSizeOfNumbers, useRotation);
        }
    }

    /**
     * Splits the width between overview and detail map by layout weights from
     * pref_relation_overview_detailmap. The direction card view gets the overview's weight.
     * Nothing changes until both map views exist.
     */
    private void setupMapRelation() {
        Logger.info("Passe Kartenbreite an Einstellungen an");

        // "3" gives equal halves. With "1" the weights 3 and 2 give the overview about three
        // fifths of the shared space.
        String relation = sharedPref.getString("pref_relation_overview_detailmap", "3");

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
            // Shows or hides the own-position dot on both Google maps according to the preference,
            // if the fine location permission is granted.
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
            switch (relation) {
                case "1": // 3:2
                    google_or_osm_params.weight = 3;
                    googleOrOSMMapView.setLayoutParams(google_or_osm_params);
                    // The direction card view shares the same LayoutParams object, so it fills the
                    // overview's slot when the map is hidden for cards.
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
                // Any unknown value falls back to equal halves.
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
        // Without a current alarm there is no destination, so nothing starts.
        if (currentAd == null)
            return;
        try {
            // By default the Google Maps turn-by-turn intent is used. %s prints the coordinates
            // with Double.toString, so 48.1 and 11.5 give "google.navigation:q=48.1,11.5" in any
            // locale.
            if (!sharedPref.getBoolean("pref_use_navigon", false)) {
                Logger.info("Benutze Google Maps Navigation");
                Uri gmmIntentUri;
                // if we have coordinates for the alarm, use the latlng
                if (currentAd.getLatLng() != null) {
                    Logger.info("Starte Google Maps mit Koordinaten");
                    gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s,%s",
                            currentAd.getLatLng().latitude,
                            currentAd.getLatLng().longitude));
                }
                // or go with the address
                else {
                    Logger.info("Starte Google Maps mit Adresse");
                    // If there are no coordinates, the location text is passed encoded as the query.
                    gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s", Uri.encode(currentAd.getLocation())));
                }
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            } else {
                Logger.info("Benutze Navigon Navigation");
                // use navigon
                Intent mapIntent = new Intent("android.intent.action.navigon.START_PUBLIC");
                // if we got the latlng coordinates, use them for navigon
                if (currentAd.getLatLng() != null) {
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
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
            // A missing navigation app shows a toast instead of crashing; other errors are
            // reported to Crashlytics as well.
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
        // Header text. Three quick taps send the demo scenario, and every tap also opens the alarm
        // tooltip when it is closed.
        autoResizeTextViewAlarmText = (AppCompatTextView) findViewById(R.id.textView_header_text);
        autoResizeTextViewAlarmText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, getString(R.string.pref_click_demo), Toast.LENGTH_SHORT).show();
                handler.postDelayed(hitResetRunnableCountdown, 1500);

                // incrementAndGet == 3 fires only on the third tap, not on further taps of the
                // same burst.
                if (times_alarmtext_view_hit.incrementAndGet() == 3) {
                    isDemoAlarm = true;
                    DemoScenarioAndAlarmRestoreHelper.sendDemoScenario(MainActivity.this);
                }
                // expand the tooltip if the alarm is currently showing and the tooltip was hidden
                manageTooltipView(alarmIsCurrentlyShowing && additionalTextTooltipHidden);
            }
        });

        txt_clock = (AutoResizeTextClock) findViewById(R.id.textClock);
        txt_clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, getString(R.string.pref_click_cancelAlarm), Toast.LENGTH_SHORT).show();
                handler.postDelayed(hitResetCancelAlarmRunnableCountdown, 1500);

                // The second tap within the window cancels the alarm and resets the counter at
                // once.
                if (times_cancelalarm_view_hit.incrementAndGet() == 2) {
                    // deactivate alarm
                    clearAlarm(true);
                    times_cancelalarm_view_hit.set(0);

                    // also clear keep screen on flag in case it was not done yet
                    MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Logger.debug("Manual ClearFlags: Cleared KEEP_SCREEN_ON");
                }
            }
        });

        // The expander arrow stays hidden until setAlarmData shows it.
        tooltipExpander = (ImageView) findViewById(R.id.tooltipExpand);
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white, this.getTheme());
        } else {
            drawable = getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white);
        }
        tooltipExpander.setImageDrawable(drawable);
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
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first, and the press goes no further.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            // The first press only arms the exit; a second press within 2000 ms calls the default
            // back handling.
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
        // During the unlock penalty only a toast is shown.
        if (canOpenSettings) {
            // check if a pattern is set up
            if (sharedPref.getString("pref_key_protect_settings_hashvalue", "").equals("")) {
                Logger.debug("no secure pattern in use, starting settings activity");
                // if no pattern is set up, then continue normally
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(settingsIntent, REQUEST_CODE);
            } else {
                // else start the unlock activity
                startActivityForResult(new Intent(this, SecureSettingsPatternUnlockActivity.class), UNLOCKPATTERN_REQUEST_CODE);
            }
        } else {
            Logger.warn("Settings temporär gesperrt");
            Toast.makeText(this, getString(R.string.mainactivity_settings_locked_temp), Toast.LENGTH_SHORT).show();
        }
    }

	/*
	Diese Methode wird zur Initialisierung der Karten aufgerufen
	 */
	private void initializeMap() {
		// Each branch runs only while its map field is still null, so repeat calls from onRestart
		// and setLocation only set up maps that are missing. A missing fragment recreates the
		// activity. The method ends with setupFeedbackView.
		Logger.debug("Initialisiere Karten");

		// Use OSM map or Google map? (left map)
		if (useOsm && osmMap == null) { // OSM soll verwendet werden (links)
			Logger.info("Verwende OSM für linke Karte");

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
							256, ".png", new String[]{OPENFIREMAP_ORG_HYTILES}));

					// The tile overlay is the map's first overlay. showHomeOsm and setLocation
					// keep index 0 and drop the rest, so it must stay first.
					final TilesOverlay tilesOverlay = new TilesOverlay(providerOsm, getBaseContext());
					tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
					osmMap.getOverlays().add(tilesOverlay);

					// OSM is ready at once, so home is drawn now; the camera moves only when no
					// alarm shows.
					showHome(!alarmIsCurrentlyShowing);

					useGoogleMap = false;
					isOverviewMapInitialized = true;
				} catch (Exception e) {
					Logger.error(e);
					// Any failure while setting up the map recreates the activity.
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

				// Google maps arrive asynchronously. googleMap stays null until onMapReady, which
				// is why other methods check it for null.
				gMapFragment.getMapAsync(new OnMapReadyCallback() { // Retrieve map when it's actually ready
					@Override
					public void onMapReady(final GoogleMap tmpMap) {

						try {
							// Initializes the Maps SDK so that BitmapDescriptorFactory can create
							// marker icons.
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

							// Enables the own-position dot whenever the permission is granted;
							// setupMapRelation later sets it according to the preference.
							tmpMap.setMyLocationEnabled(true);
						}

						// The map counts as ready only after its tiles have loaded. Home is then
						// drawn, and the camera moves only when no alarm shows.
						tmpMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
							@Override
							public void onMapLoaded() {

								Logger.debug("Google Map Overview loaded");
								isOverviewMapInitialized = true;
								showHome(!alarmIsCurrentlyShowing);
							}
						});

						tmpMap.getUiSettings().setMyLocationButtonEnabled(true);
						// The map type comes from the last choice in the type dialog, normal by
						// default.
						tmpMap.setMapType(sharedPref.getInt("pref_googlemaptype", GoogleMap.MAP_TYPE_NORMAL));
						googleMap = tmpMap;

						// A long press opens the map type dialog for this map.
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

						// The detail map defaults to hybrid.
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

			// osmdroid sends this value as the HTTP user agent of its tile requests.
			org.osmdroid.config.Configuration.getInstance().setUserAgentValue(BuildConfig.APPLICATION_ID);

			MapTileProviderBasic providerOsm = new MapTileProviderBasic(getApplicationContext());
			providerOsm.setTileSource(new XYTileSource("OpenFireMap",
					1, // minimale Zoomstufe
					18,  // maximale Zoomstufe
					256, ".png", new String[]{OPENFIREMAP_ORG_HYTILES}));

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
					// Added before showHome, so the tiles stay at index 0 under the home overlay.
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
		// True only when both readiness flags are set; showHome uses this to gate drawing home on
		// a detail map.
		return isDetailMapInitialized && isOverviewMapInitialized;
	}

	private void showMapTypeSelectorDialog(final boolean isGmap) {
		Logger.debug("Zeige Kartentypauswahl");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Kartentyp auswählen");

		if (isGmap) {
			tempGmap = googleMap;
		} else {
			tempGmap = googleMapDetail;
		}
		// Google map types start at 1 and the list at 0, so HYBRID (4) preselects index 3. A map
		// of type NONE (0) gives -1, and then nothing is preselected.
		int checkedItem = tempGmap.getMapType() - 1; // gmap-Kartentypen beginnen bei 1, Ausgewählt-Liste aber bei 0

		builder.setSingleChoiceItems(MAP_TYPE_ITEMS, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				SharedPreferences.Editor editor = sharedPref.edit();

				// An unknown index falls back to the normal type.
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

				// The choice is stored per map and restored in initializeMap.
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
		alert.setCanceledOnTouchOutside(true);
		alert.show();

	}

	/**
	 * Diese Methode aktualisiert die eigene Position innerhalb der linken Karte
	 */
	private void updatePositionOnMaps(Location location) {
		// pref_maps_left_map_overview_mode, on by default, keeps the overview map framed on home
		// and target while an alarm shows.
		boolean onlyOverviewModeWhenNotAlarmShowing = sharedPref.getBoolean("pref_maps_left_map_overview_mode", true);

		Logger.trace("UpdatePositionOnMap: " + location.getLatitude() + ", " + location.getLongitude());
		GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());

		// Keeps the current zoom and moves only the centre.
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
		// Gets the home coordinates in one of three ways. The stored pair is used when
		// pref_home_calc equals pref_home, meaning it was computed for the current address.
		// Otherwise, coordinates typed into pref_home are parsed, or a geocoding task looks up a
		// plain address.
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
			// Accepts two unsigned decimals with 1–3 integer and 1–10 fraction digits, separated
			// by commas and/or spaces. "48.35,3.51" and "48.35 3.51" match; a value with a minus
			// sign or without decimals goes to the geocoder.
			Pattern latLngPattern = Pattern.compile("(\\d){1,3}\\.(\\d){1,10}(,| |, | ,)*(\\d){1,3}\\.(\\d){1,10}"); // Schema-Erkennung erstellen
			Matcher latLngMatcher = latLngPattern.matcher(home); // String gegen Schema des Patterns prüfen

			if (latLngMatcher.matches()) { // Falls Koordinaten → Darstellen, sonst Geocode-Task absetzen
				Logger.info("Using entered coordinates for home...");
				// Splits on the comma first and on a space only when there is no comma. "48.1,
				// 11.2" gives "48.1" and " 11.2", and parseFloat ignores the leading blank. "48.1
				// 11.2" with two blanks yields three parts and only the toast.
				String[] split = home.split(",");
				if (split.length == 1) {
					split = home.split(" ");
				}
				// Koordinaten haben Format: 48.352345,3.51567
				if (split.length == 2) {
					// Speichere Latitude und Longitude ab (als float)
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putFloat("pref_home_lat", Float.parseFloat(split[0]));
					editor.putFloat("pref_home_lng", Float.parseFloat(split[1]));
					// commit writes synchronously, so the pair is stored before anything is drawn.
					editor.commit();
					LatLng loc = new LatLng(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
					showHome(loc, shouldMoveView);
				} else {
					Toast.makeText(this, R.string.coords_not_calculateable_not_delimited_properly, Toast.LENGTH_LONG).show();
					Logger.warn(getString(R.string.coords_not_calculateable_not_delimited_properly));
				}
			} else {
				Logger.info("Using geocoder to calculate home...");
				// The geocoding task resolves the address in the background.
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
		// Hides the object info box and removes its click listener.
		View rl_ai = findViewById(R.id.objectInfo);

		rl_ai.setVisibility(View.GONE);
		rl_ai.setOnClickListener(null);

		objectIcon.setVisibility(View.GONE);

		objectDanger.setText("");
		objectDanger.setBackground(null);
		objectWarning.setText("");
		objectWarning.setBackground(null);
		// Resource 0 clears the image.
		objectIcon.setImageResource(0);
		// Also resets objectType, so setLocation uses the default fire icon for the next target.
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
			// "b_d" holds the danger count; anything that does not parse leaves 0.
			try {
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
				// "b_h" holds the warning count and is parsed the same way.
				WarningInt = Integer.parseInt(data.getParameter("b_h"));
			} catch (Exception e) {
				Logger.warn("No parameter for warnings existent, NumberFormatException");
			}
			objectWarning.setText(WarningInt + "");

			if (WarningInt > 0) {
				objectWarning.setBackgroundColor(getResources().getColor(R.color.objectWarning));
			} else
				objectWarning.setBackgroundColor(getResources().getColor(R.color.objectWarningNone));

			// OTHER stays when "b_t" names no EAlarmObjectType constant, because valueOf throws in
			// that case.
			objectType = EAlarmObjectType.OTHER;

			try {
				objectType = EAlarmObjectType.valueOf(data.getParameter("b_t"));
			} catch (Exception e) {
				Logger.warn("No matching enum constant found for given value. Using enum \"OTHER\". Value given: " + data.getParameter("b_t"));
			}
			objectIcon.setImageResource(objectType.getIconId());
			// getWidth returns 0 before the first layout, and then there is no shift.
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

	/**
	 * Draws the home marker on each Google map that is ready, optionally moving the camera there
	 * at zoom 15. With pref_statuspanel_radius_show set, it also draws the home radius on the
	 * overview map. The previous marker and circle are removed first, so redraws do not stack.
	 */
	private void showHomeGmap(LatLng location, boolean shouldMoveView) {
		MarkerOptions options = null;
		CameraUpdate cu = null;

		// Options are built only when a map exists; each branch below checks its own map again.
		if(googleMap != null || googleMapDetail != null) {
			options = new MarkerOptions()
					.position(location)
					.title(getString(R.string.mainactivity_marker_home))
					.zIndex(1.0f) // Completely on top
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.home));
			cu = CameraUpdateFactory.newLatLngZoom(location, 15);
		}

		// Zeichne Google Maps
		if (googleMap != null && isOverviewMapInitialized) {
			if (homeMarker != null) {
				homeMarker.remove();
			}
			if (homeCircle != null) {
				homeCircle.remove();
			}
			homeMarker = googleMap.addMarker(options);

			if (shouldMoveView) {
				googleMap.moveCamera(cu);
			}
			// Radius draw
			if (sharedPref.getBoolean("pref_statuspanel_radius_show", false)) {
				// 100 m is used when the preference is not an integer.
				int radiusHomeInt = 100; // Meter
				try {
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
				homeCircle = googleMap.addCircle(cOp);
			}
		}

		if (googleMapDetail != null && isDetailMapInitialized) {
			if (homeMarkerDetail != null) {
				homeMarkerDetail.remove();
			}
			homeMarkerDetail = googleMapDetail.addMarker(options);

			if (shouldMoveView) {
				googleMapDetail.moveCamera(cu);
			}
		}
	}

    /**
     * Draws home on each OSM map. Every overlay except the first, the tile overlay, is dropped,
     * and one home icon overlay is added. With moveCamera the maps zoom to 15 and pan to home
     * after the next layout; otherwise only the zoom is set.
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

        GeoPoint homePos = new GeoPoint(home.latitude, home.longitude);

        //osm Start
        OverlayItem overlay = new OverlayItem("Here", "Current Position", homePos);
        Drawable marker;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            marker = getResources().getDrawable(R.drawable.home, getTheme());
        } else {
            marker = getResources().getDrawable(R.drawable.home);
        }
        overlay.setMarker(marker);
        List<OverlayItem> items = new ArrayList<>();
        items.add(overlay);
        // Returning true consumes taps and long presses on the icon.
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

        // One overlay instance is shared by both maps.
        if (osmMap != null) {
            osmMap.getOverlays().add(currentPositionOverlay);
        }
        if (osmMapDetail != null) {
            osmMapDetail.getOverlays().add(currentPositionOverlay);
        }
        //osm End

        if (moveCamera) {
            if (osmMap != null) {
                // Deferred to the next global layout pass, when the map has its size. The listener
                // removes itself after its first run.
                osmMap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        osmMap.getController().setZoom(15d);
                        osmMap.getController().animateTo(homePos);
                        osmMap.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
            if (osmMapDetail != null) {
                osmMapDetail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        osmMapDetail.getController().setZoom(15d);
                        osmMapDetail.getController().animateTo(homePos);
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
     * Shows the alarm target. It fills the address bar with a navigation tap, shows the object
     * info, and then sets markers, bounds and zoom on every map in use, plus water points and
     * radius circles on the overview Google map. Finally it stores the target in preferences and
     * in targetLocation for the GPS status logic.
     */
    public void setLocation(AlarmData alarmData) {
        Logger.debug("Setze Location - " + Thread.currentThread().getStackTrace()[2].getMethodName());

        // The home pair comes from preferences; the defaults apply when no home has ever been
        // stored.
        LatLng homePosition = new LatLng(
                sharedPref.getFloat("pref_home_lat", 48.373936f),
                sharedPref.getFloat("pref_home_lng", 10.916613f)
        );

        boolean overviewMode = sharedPref.getBoolean("pref_maps_left_map_overview_mode", true);

        bottom_address.setText(alarmData.getLocation());
        // Tapping the address starts navigation to the alarm.
        bottom_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNavigation();
            }
        });
        setObjectData(alarmData);
        // Sets up any map that is still missing before drawing on it.
        initializeMap();

        destination = alarmData.getLatLng();

        // Without coordinates only home is shown, and targetLocation keeps its old value.
        if (destination == null) {
            Toast.makeText(getApplicationContext(), R.string.msg_no_address, Toast.LENGTH_LONG).show();
            showHome(false);
            return;
        }

        // Old pins are removed while the tile overlay at index 0 stays. With direction cards the
        // overview map is hidden and left untouched. googleMap.clear also removes the home marker
        // and circle.
        if (useOsm && osmMap != null) { //Delete old Pin location
            if (!alarmData.hasDirectionCardsInformation()) {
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

        BitmapDescriptor image;
        MarkerOptions targetMarkerOptions = null;
        MarkerOptions homeMarkerOptions = null;
        // Marker options are built only when a Google map is used on either side.
        if ((!useOsm && osmMap == null) || (!useOsmDetail && osmMapDetail == null)) {
            try {
                // Google's descriptors need an initialised Google map; made here, inside the guard.
                image = BitmapDescriptorFactory.fromResource(R.drawable.fire_icon);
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
                        .position(homePosition)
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
            GeoPoint homePos = new GeoPoint(homePosition.latitude, homePosition.longitude);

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
            OverlayItem overlayHome = new OverlayItem("Home", "Current Position", homePos);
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
            if (osmMap != null && !alarmData.hasDirectionCardsInformation()) {
                osmMap.getOverlays().add(currentPositionOverlay);
            }
            if (osmMapDetail != null) {
                osmMapDetail.getOverlays().add(currentPositionOverlay);
            }

            // The loop turns the two points into a box. Example: home 50.00/8.00 and target
            // 50.02/8.03 with a padding of 0.005 give north 50.025, east 8.035, south 49.995 and
            // west 7.995.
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
                // 0.005 degrees of latitude is about 550 m.
                double distancePadding = 0.005;

                BoundingBox bb = new BoundingBox(maxLat + distancePadding, maxLon + distancePadding, minLat - distancePadding, minLon - distancePadding);
                if (osmMap != null && !alarmData.hasDirectionCardsInformation()) {
                    osmMap.zoomToBoundingBox(bb, true);
                }
            } else {
                if (osmMap != null && !alarmData.hasDirectionCardsInformation()) {
                    // A fixed zoom from pref_maps_left_map_fixed_zoom_value, centred on the
                    // target.
                    osmMap.getController().setZoom(Integer.parseInt(sharedPref.getString("pref_maps_left_map_fixed_zoom_value", "16")));
                    osmMap.getController().setCenter(target);
                }
            }
            if (osmMapDetail != null) {
                // The OSM detail map always uses the fixed zoom pref_fixzoom_map.
                osmMapDetail.getController().setZoom(Integer.parseInt(sharedPref.getString("pref_fixzoom_map", "16")));
                osmMapDetail.getController().setCenter(target);
            }
        }


        if (useGoogleMap || useGoogleMapDetail) {
            if (googleMap != null && !alarmData.hasDirectionCardsInformation()) {
                if (overviewMode) {
                    // Overview mode fits home and target. The padding is 10% of the map width, for
                    // example 108 px on a map 1080 px wide.
                    googleMap.addMarker(homeMarkerOptions);
                    Marker targetMarker = googleMap.addMarker(targetMarkerOptions);
                    final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(targetMarker.getPosition());
                    builder.include(homePosition);
                    LatLngBounds bounds = builder.build();

                    // calculating bounds if possible, ie. GoogleMaps is not broken
                    try {
                        View mapView = getMapView();
                        if (null != mapView) {
                            int width = mapView.getWidth();
                            int height = mapView.getHeight();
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
                    // Otherwise only the target is shown, at the fixed zoom.
                    googleMap.addMarker(targetMarkerOptions);
                    currentZoomLevel = Integer.parseInt(sharedPref.getString("pref_maps_left_map_fixed_zoom_value", "16"));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, currentZoomLevel));
                }

                final SharedPreferences fSharedPref = sharedPref;
                // "token" is the default value, meaning no water map token is configured and no
                // points are loaded.
                String token = fSharedPref.getString("pref_wk_token", "token");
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
                        // The range preference in metres is divided by 1000, so "500" becomes 0.5.
                        range = Double.parseDouble(fSharedPref.getString("pref_wk_range", "500")) / 1000;
                    } catch (Exception e) {
                        Logger.error("Wrong number format: " + fSharedPref.getString("pref_wk_range", "500") + "\n Using Default Value 0.5", e);
                    }
                    wasserAbAsync.setRange(range);


                    // "1" means the overview map, "2" the detail map, "3" both, and anything else
                    // the overview.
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

                // Three circles on the overview map: the home radius, the target radius and the
                // wider leave-target radius. Home and leave-target fall back to 150 on parse
                // errors; the target radius is parsed without a guard and defaults to "0".
                if(sharedPref.getBoolean("pref_statuspanel_radius_show", false)){
                    int homeRadius = 150;
                    try {
                        homeRadius = Integer.parseInt(sharedPref.getString("pref_statuspanel_radius_home", "100"));
                    }catch(NumberFormatException e){
                        Logger.error(TAG, "Error parsing Radius Home", e);
                    }

                    CircleOptions homeOptions = new CircleOptions()
                            .center(homePosition)
                            .radius(homeRadius)
                            .strokeWidth(radiusStrokeWidth)
                            .strokeColor(ContextCompat.getColor(this, R.color.homeRadius))
                            .fillColor(ContextCompat.getColor(this, R.color.homeRadius_fillColor));
                    googleMap.addCircle(homeOptions);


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
                // Auto zoom starts the detail map at zoom 13; the timer's zoom cycling takes over
                // every ten ticks.
                boolean autozoom = sharedPref.getBoolean("pref_autozoom_map", true);
                if (autozoom) {
                    googleMapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, 13f));
                } else {
                    int zoomlevel = Integer.parseInt(sharedPref.getString("pref_fixzoom_map", "16"));
                    Logger.debug("using fixed zoom value of: " + zoomlevel);
                    googleMapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, zoomlevel));
                }
            }
        }

        Logger.info("Setting new target location:" + destination);
        // commit stores the target synchronously. targetLocation gives the location listener its
        // distanceFromTarget.
        sharedPref.edit()
                .putFloat("pref_target_lat", (float) destination.latitude)
                .putFloat("pref_target_lng", (float) destination.longitude)
                .commit();
        targetLocation = new Location("target");
        targetLocation.setLatitude(destination.latitude);
        targetLocation.setLongitude(destination.longitude);
    }

    /**
     * Zooms the detail map to the next level of 15, 17 and 19 over 2.5 s, then advances the index
     * modulo 3: 15, 17, 19, 15 and so on. The Google detail map takes precedence; OSM is used only
     * without it.
     */
    private void changeZoomLevelsOnDetailMap(){
        if(googleMapDetail != null) {
            googleMapDetail.animateCamera(CameraUpdateFactory.newLatLngZoom(destination, zoomLevelsDetailMap[currenZoomLevelIndex]), 2500, null);
            currenZoomLevelIndex = (currenZoomLevelIndex+1) % zoomLevelsDetailMap.length;
            // Logged after advancing, so the message names the level of the next call.
            Logger.debug("Zoom level of detail map changed to: "+zoomLevelsDetailMap[currenZoomLevelIndex]);
        } else if (osmMapDetail != null) {
            osmMapDetail.getController().animateTo(new GeoPoint(destination.latitude, destination.longitude), (double) zoomLevelsDetailMap[currenZoomLevelIndex], 2500L);
            currenZoomLevelIndex = (currenZoomLevelIndex+1) % zoomLevelsDetailMap.length;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UNLOCKPATTERN_REQUEST_CODE) {
            // A correct pattern opens settings without REQUEST_CODE, so this path does not set the
            // status refresh flag.
            if (resultCode == RESULT_OK) {
                //Pattern correct
                startActivity(new Intent(activity, com.jalrenia.amobile.ui.SettingsActivity.class));
            } else if (resultCode == SecureSettingsPatternUnlockActivity.RESULT_CODE_TOO_MANY_ATTEMPTS) { //Wrong pattern, lock settings for 1 min
                // 1 * 60 * 1000 ms is one minute, after which unlockPatternPenaltyCountdown lifts
                // the lock.
                canOpenSettings = false;
                handler.postDelayed(unlockPatternPenaltyCountdown, 1 * 60 * 1000);
                Toast.makeText(this, getString(R.string.mainactivity_settings_locked_1min), Toast.LENGTH_SHORT).show();
            } else if (resultCode == SecureSettingsPatternUnlockActivity.RESULT_FORGOT_PASSWORD) {
                Toast.makeText(this, getString(R.string.mainactivity_settings_locked_not_possible), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSIONS_OVERLAY) {
            // Result of the overlay permission request
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Logger.info("Overlay-Berechtigung wurde erteilt");
                } else {
                    Logger.info("Overlay-Berechtigung wurde nicht erteilt");
                    sharedPref.edit().putBoolean("pref_use_overlay_for_navigation", false).apply();
                }
            }
        } else if (requestCode == REQUEST_CODE) {
            // Any result from settings or the status overview sets the flag.
            getStatusFromGAEafterSettings = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data); // um fallback zu haben
        }
    }

    /**
     * Starts the alarm timer one second from now, or queues it while the window is not attached.
     */
    private void postClockHandlerRunnable(final Runnable runnable) {
        if (clockHandler == null) {
            clockHandler = new Handler();
        }
        // Drops any pending tick first, so a new alarm does not run two timer chains from here.
        clockHandler.removeCallbacksAndMessages(null);
        if (attached) { // normal logic, pipe runnable into handler queue
            Logger.trace("view attached, running Runnable NOW");
            clockHandler.postDelayed(runnable, 1000);
        } else {// view is not attached, save action for later when attached
            Logger.trace("view NOT attached, storing Runnable for later run");
            postQueue.add(runnable);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Set before the queue is drained, so timers posted from now on go straight to the
        // handler.
        attached = true;
        super.onAttachedToWindow();
        Logger.trace("lifeCycleLogging onAttachedToWindow()");
        addWindowFlags();
        if (this.clockHandler == null) {
            this.clockHandler = new Handler();
        }
        // Queued timers start one second after the window is attached.
        for (Iterator<Runnable> iter = postQueue.iterator(); iter.hasNext(); ) {
            Logger.trace("posting stored runnable NOW");
            this.clockHandler.postDelayed(iter.next(), 1000);
            iter.remove();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        // The screen may turn off once the window is gone.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDetachedFromWindow();
    }

    /**
     * Updates the counters for one person's change of answer. The old answer's bucket loses one
     * and the new one gains one, negative counts are clipped to 0, and [3] is recomputed as the
     * sum. Example: NO → YES on [3,0,1,4] gives [2,0,2,4]. Unknown answers change nothing.
     */
    private void calculateFeedback(String newValue, String oldValue) {
        if (oldValue == null) {
            oldValue = "";
        }
        if (newValue == null) {
            newValue = "";
        }
        //Delete old value from calculation
        if (oldValue.equalsIgnoreCase("NO") || oldValue.equalsIgnoreCase("ABSENT")) {
            feedbackResults[0]--;
        } else if (oldValue.equalsIgnoreCase("FREE")) {
            feedbackResults[1]--;
        } else if (oldValue.equalsIgnoreCase("YES") || oldValue.equalsIgnoreCase("HERE")) {
            feedbackResults[2]--;
        }

        // add new value to calulation
        if (newValue.equalsIgnoreCase("NO") || newValue.equalsIgnoreCase("ABSENT")) {
            feedbackResults[0]++;
        } else if (newValue.equalsIgnoreCase("FREE")) {
            feedbackResults[1]++;
        } else if (newValue.equalsIgnoreCase("YES") || newValue.equalsIgnoreCase("HERE")) {
            feedbackResults[2]++;
        }

        if (feedbackResults[0] < 0) {
            feedbackResults[0] = 0;
        }
        if (feedbackResults[1] < 0) {
            feedbackResults[1] = 0;
        }
        if (feedbackResults[2] < 0) {
            feedbackResults[2] = 0;
        }
        if (feedbackResults[3] < 0) {
            feedbackResults[3] = 0;
        }
        //Neu berechnen
        feedbackResults[3] = feedbackResults[0] + feedbackResults[1] + feedbackResults[2];
        //Rückmeldungszähler aktualisieren
        feedbackCountView.setNewFeedbackData(feedbackResults);
    }

    private void hideSilenceView() {
		Logger.info("Verstecke Ruheperspektive");
		this.silenceView.setVisibility(View.GONE);
		// A static flag mirrors the visibility for onUserInteraction and showSilenceView.
		SilenceViewWebsiteFragment.isVisible = false;
		// During an alarm the screen must stay on, so keep-screen-on is cleared only when no alarm
		// shows.
		if (!alarmIsCurrentlyShowing) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
    }

    private void showSilenceView() {
        if (!alarmIsCurrentlyShowing) {
            addWindowFlags();
            // addWindowFlags has just cleared keep-screen-on because no alarm shows. It is added
            // back here so the screen stays on while the silence view is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //Nur, wenn diese nicht bereits angezeigt wird, führe es aus
            if (!SilenceViewWebsiteFragment.isVisible) {
                Logger.debug(getString(R.string.mainactivity_show_silcenceview));
                this.silenceView.setVisibility(View.VISIBLE);
                SilenceViewWebsiteFragment.isVisible = true;
            } else {
                Logger.debug("Zeige Ruheperspektive nicht, da diese bereits angezeigt wird");
            }
        }
    }

    private void addWindowFlags() {
        Logger.trace("Adding Window Flags...");
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On KitKat and later the navigation bar is hidden in sticky immersive mode, and a swipe
        // brings it back briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Check Android Version and apply Immersive flags to hide the navigation bar
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        // Keep-screen-on holds only while an alarm shows; callers that need it otherwise must add
        // it afterwards.
        if (!alarmIsCurrentlyShowing) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Logger.trace("onUserInteraction()");
        // Any touch resets the inactivity timer and closes an open silence view.
        lastUserInteraction = System.currentTimeMillis();
		if(SilenceViewWebsiteFragment.isVisible) {
			hideSilenceView();
		}
    }

    /**
     * Compares the alarm's "t" parameter, in epoch milliseconds, with now. With 1800 s the alarm
     * counts as old once more than 1 800 000 ms have passed. A missing time counts as fresh;
     * non-numeric text makes parseLong throw.
     */
    private boolean alarmIsOlderThanSeconds(AlarmData inAlarmData, long seconds) {
        String millisTimeOfAlarm = inAlarmData.getParameter("t");
        if (millisTimeOfAlarm.isEmpty()) {
            return false;
        }
        long timeparameter = Long.parseLong(millisTimeOfAlarm);

        return System.currentTimeMillis() - timeparameter > seconds * 1000L;
    }

    /**
     * Entry point for every incoming alarm. An alarm older than 30 minutes asks first whether to
     * show it; any other alarm goes straight to startAlarm.
     */
    public void receiveAlarm(final AlarmData alarm) {
        Logger.info("Receive Alarm...");

        // The flag exempts only the alarm just restored from history, so it is reset once read.
        boolean restoredFromHistory = sharedPref.getBoolean("isRestoredFromHistory", false);
        sharedPref.edit().putBoolean("isRestoredFromHistory", false).apply();
        // 1800 s is 30 minutes; an alarm restored from history skips the question.
        if (alarmIsOlderThanSeconds(alarm, 1800) && !restoredFromHistory) {
            Logger.info("Alarm is older than 30 Minutes!");
            // The dialog is not cancelable, so only yes or no closes it; no clears the screen
            // without moving the map to home.
            AlertDialog.Builder oldNotificationAlert = new AlertDialog.Builder(this);
            oldNotificationAlert.setTitle(R.string.oldAlarmTitle)
                    .setCancelable(false)
                    .setMessage(R.string.oldAlarmMessage)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            startAlarm(alarm);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            clearAlarm(false);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            try {
                oldNotificationAlert.show();
            } catch (WindowManager.BadTokenException ex) {
                // The alarm is then neither shown nor cleared; only the log records it.
                Logger.error("Activity not active, can't show Old Alarm Popup");
            }
        } else {
            startAlarm(alarm);
        }
    }

    public void setAlarmData(AlarmData currentAlarm) {
        // Fills the whole screen for an alarm and starts its stopwatch, feedback counting, GPS
        // updates and direction cards.
        Logger.debug("setAlarmData()\n{}", currentAlarm);
        // Set first, because addWindowFlags and hideSilenceView keep the screen on only while this
        // flag is true.
        alarmIsCurrentlyShowing = true;
        hideSilenceView();
        addWindowFlags();

        // Read once here; both the feedback start and the timer use this value.
        String feedbackID = this.sharedPref.getString("pref_current_feedback_id", "");

        if (this.sharedPref.getBoolean("pref_key_enable_fab_menu", true)) {
            //show Floating action menu
            fab_menu.setVisibility(View.VISIBLE);
        }

        if (this.sharedPref.getBoolean("pref_key_open_fab_on_alarm", false)) {
            //open the Floating action menu
            fab_menu.open(true);
        }

        //save address to show it on address bar
        this.bottom_address.setText(currentAlarm.getLocation());
        // May replace the address just set with the object message "b_m".
        setObjectData(currentAlarm);

        if (this.sharedPref.getBoolean("pref_key_let_addresstextview_blink", false)) {
            new AnimationHelper().letBlink(bottom_address, currentAlarm.getLocation(), getString(R.string.mainactivity_touch_to_navigate), -1, 2500);
        }

        this.bottom_keyword.setText(currentAlarm.getKeyword());

        Logger.trace("Using Text Size: " + sharedPref.getString("pref_text_size_min", "40"));

        additonalAlarmText = currentAlarm.getPluginMessage();

        // The header shows the first line of the plugin message; the tooltip shows the whole text.
        setTextOnTextView();

        //set special background image to the tooltip triangle
        Drawable morefunctionsarrow;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            morefunctionsarrow = this.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white, this.getTheme());
        } else {
            morefunctionsarrow = this.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white);
        }
        tooltipExpander.setImageDrawable(morefunctionsarrow);
        tooltipExpander.setVisibility(View.VISIBLE);

        if (this.sharedPref.getBoolean("pref_key_open_alarmtextpopup_on_alarm", false)) {
            //open tool tip view
            manageTooltipView(true);
        }

        if (this.sharedPref.getBoolean("pref_key_let_alarmtextview_blink", false)) {
            new AnimationHelper().letBlink(autoResizeTextViewAlarmText, currentAlarm.getPluginMessage(), String.format(getString(R.string.mainactivity_received_adress), currentAlarm.getLocation()), -1, 5000);
        }

        // Runs on the thread pool so it does not wait behind other AsyncTasks.
        new GeocodeTask(this, currentAlarm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Resets the stopwatch to 00:00:00; only the time fields matter.
        this.timePassed.set(Calendar.MINUTE, 0);
        this.timePassed.set(Calendar.SECOND, 0);
        this.timePassed.set(Calendar.HOUR_OF_DAY, 0);
        // pref_timeout holds minutes. On a parse error the previous timeout stays.
        if (this.sharedPref.contains("pref_timeout")) {
            try {
                this.alarmTimeOutInSeconds = Integer.parseInt(this.sharedPref.getString("pref_timeout", "10")) * 60;
            } catch (NumberFormatException e) {
                Logger.error("Invalid number format", e);
            }
        }
        int remainingAlarmTimeInSeconds = this.alarmTimeOutInSeconds;

        // With a known due time, the stopwatch starts at the seconds already spent. Example:
        // timeout 600 s and due in 540 s give a remaining time of 540; the stopwatch starts at 60
        // s, and the alarm clears after about 540 more ticks.
        long alarmDue = this.sharedPref.getLong("pref_current_alarm_due", 0);
        if (alarmDue != 0) {
            remainingAlarmTimeInSeconds = (int) ((alarmDue - System.currentTimeMillis()) / 1000);
            //Remaining is now timeout in seconds - seconds already passed
            //@TODO: Should rename these variables, this is nonsense...
            this.timePassed.add(Calendar.SECOND, this.alarmTimeOutInSeconds - remainingAlarmTimeInSeconds);
        } else {
            this.timePassed.add(Calendar.SECOND, 0);
        }
        Logger.info("Alarm timeout: " + alarmTimeOutInSeconds);
        Logger.info("Remaining: " + remainingAlarmTimeInSeconds);

        // If no reply-ID is set, no feedback is used, even if feedbackCount is activated
        initAndStartFeedbackUpdate(currentAlarm, feedbackID);

        postClockHandlerRunnable(getTimerRunnable(feedbackID));

        //Starting Location Update
        this.startLocationUpdateListener(Configuration.LOCATION_UPDATE_TIME, Configuration.LOCATION_UPDATE_DISTANCE);

        // Decides whether the overview map or the direction cards are shown.
        this.processDirectionCards(currentAlarm);
    }

    /**
     * Starts counting feedback answers for the alarm. A fresh, non-demo alarm gets a live database
     * listener; any other alarm gets a single FeedbackUpdateTask; without a feedback id nothing is
     * started.
     */
    private void initAndStartFeedbackUpdate(final AlarmData currentAlarm, final String feedbackID) {
        // The live listener of the previous call is removed whichever way this alarm is counted,
        // or it would keep counting its own answers into the view.
        if (feedbackListener != null) {
            feedbackRef.removeEventListener(feedbackListener);
            feedbackListener = null;
        }
        if (feedbackID.length() > 0) {
			// Live counting only for alarms younger than Configuration.PREF_FIREBASE_TIMEOUT
			// seconds, and never for the demo.
			if (!alarmIsOlderThanSeconds(currentAlarm, Configuration.PREF_FIREBASE_TIMEOUT) && !isDemoAlarm) {
				if (this.firebaseOptionsOnlineServices == null) {
					this.firebaseOptionsOnlineServices = new FirebaseOptions.Builder().setApplicationId("YOUR_FIREBASE_APPLICATION_ID").setDatabaseUrl("https://feedback-rtdb.example").build();
				}
				boolean firebaseIsInitialized = false;
				// A named FirebaseApp may be initialized only once per process, so the loop looks
				// for the name first.
				for (FirebaseApp fbase : FirebaseApp.getApps(this)) {
					if (fbase.getName().equals(Configuration.PREF_FIREBASE_RTDB_NAME)) {
						firebaseIsInitialized = true;
					}
				}
				if (!firebaseIsInitialized) {
					FirebaseApp.initializeApp(this, this.firebaseOptionsOnlineServices, Configuration.PREF_FIREBASE_RTDB_NAME);
				}
				if (this.onlineServices == null) {
					this.onlineServices = FirebaseApp.getInstance(Configuration.PREF_FIREBASE_RTDB_NAME);
				}
				if (this.firebaseRtdb == null) {
					this.firebaseRtdb = FirebaseDatabase.getInstance(onlineServices);
				} else {
					// clearAlarm takes the database offline, so a later alarm reconnects here.
					this.firebaseRtdb.goOnline();
				}
				final DatabaseReference ref = firebaseRtdb.getReference("feedback/" + feedbackID);
				// Counts and the per-person map are reset on every call. The new listener first
				// gets onChildAdded for each child that already exists, so the totals are rebuilt
				// from scratch; the listener of the previous call was removed above. The array is
				// created before the listener is attached, so calculateFeedback never sees it as
				// null.
				feedbackRef = ref;
				feedbackResults = new int[4];
				this.receivedPersonIds = new ArrayMap<>();
				//@TODO: Might not be efficient for a large amount of new personen, test this
				feedbackListener = ref.addChildEventListener(new ChildEventListener() {
					@Override
					public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
						FirebasePerson fPerson = dataSnapshot.getValue(FirebasePerson.class);
						String newValue = fPerson != null ? fPerson.getState() : "";
						String personName = fPerson != null ? fPerson.getName() : "";
						receivedPersonIds.put(dataSnapshot.getKey(), newValue);
						calculateFeedback(newValue, "");
						Logger.debug("New Feedback added for Person: " + personName + ", Feedback: " + newValue);
						Logger.info("Neue Rückmeldung erhalten");
					}

					@Override
					public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
						// The old answer comes from the map, or "" if the key is unknown.
						FirebasePerson fPerson = dataSnapshot.getValue(FirebasePerson.class);
						String key = dataSnapshot.getKey();

						String oldValue = receivedPersonIds.get(key) != null ? receivedPersonIds.get(key) : "";
						String newValue = fPerson != null ? fPerson.getState() : "";
						String personName = fPerson != null ? fPerson.getName() : "";

						receivedPersonIds.remove(key);
						receivedPersonIds.put(key, newValue);
						calculateFeedback(newValue, oldValue);
						Logger.debug("Feedback updated for Person: " + personName + ", Feedback: " + oldValue + " --> " + newValue);
						Logger.info("Rückmeldung einer Person wurde aktualisisert");
					}

					@Override
					public void onChildRemoved(DataSnapshot dataSnapshot) {
					}

					@Override
					public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
					}
				});
			} else if (feedbackID.length() > 0 && !FeedbackUpdateTask.taskIsRunning) {
				new FeedbackUpdateTask(this.feedbackCountView, activity).execute(feedbackID);
			}
		} else {
        	Logger.debug("Keine Rückmelde-ID vorhanden, kein Feedbackupdate Task");
		}
    }

    /**
     * Puts the first line of the plugin message into the header. "A\nB" shows "A", and "\nB" shows
     * an empty header because the first part is empty. A lone "\n" splits into nothing and is
     * shown whole.
     */
    private void setTextOnTextView() {

        if (this.additonalAlarmText.isEmpty()) {
            this.autoResizeTextViewAlarmText.setText(this.additonalAlarmText);
        } else {
            if (this.additonalAlarmText.contains("\n")) {
                String[] splittedString = this.additonalAlarmText.split("\n");

                if (splittedString.length > 0) {
                    this.autoResizeTextViewAlarmText.setText(splittedString[0]);
                } else {
                    this.autoResizeTextViewAlarmText.setText(this.additonalAlarmText);
                }
            } else {
                this.autoResizeTextViewAlarmText.setText(this.additonalAlarmText);
            }
        }
    }

    /**
     * Builds the per-second alarm timer. Each tick clears the alarm once the timeout is reached,
     * waiting for status 2 if so configured. Every ten ticks it polls feedback and cycles the
     * detail zoom. Otherwise it advances and shows the stopwatch, then reposts itself.
     */
    private Runnable getTimerRunnable(final String feedbackID) {
        return new Runnable() {
            // State of this one timer; each alarm gets a new runnable that starts at zero ticks.
            int timerTicks = 0;
            boolean isAllowedToClearAlarm = false;

            @Override
            public void run() {
                StatusController sc = StatusController.getInstance(MainActivity.this);
                Logger.trace("Clock Update runnable TICK");
                timerTicks++;
                //Alarm is showing, begin clock routine
                long timePassedInSeconds = MainActivity.this.timePassed.get(Calendar.MINUTE) * 60
                        + MainActivity.this.timePassed.get(Calendar.HOUR_OF_DAY) * 60 * 60
                        + MainActivity.this.timePassed.get(Calendar.SECOND);
                Logger.trace("AlarmTimer passed: " + timePassedInSeconds);

                // Log Passed time every 10 Seconds
                // @TODO: Let this run every x seconds, deducted from preferences variable
                if (timePassedInSeconds % 10 == 0) {
                    Logger.debug("Vergangene Zeit seit Alarm: " + timePassedInSeconds + " Sekunden");
                }

                // Clear Alarm if alarm time is Out
                if (timePassedInSeconds >= MainActivity.this.alarmTimeOutInSeconds) {
                    Logger.debug(MainActivity.TAG, "Alarm running longer than timeout");
                    // Checking if status is 2, can only be done if statuspanel is active
                    if (sharedPref.getBoolean("pref_statuspanel_active", false) && sharedPref.getBoolean("pref_timeout_with_status", true)) {
                        if (sc.hasSameStatus("2")) {
                            Logger.info(TAG, "Fahrzeug in Status 2, breche Alarm ab");
                            isAllowedToClearAlarm = true;
                        } else {
                            Logger.info(TAG, "Fahrzeug nicht in Status 2, breche Alarm nicht ab");
                        }
                    } else {
                        isAllowedToClearAlarm = true;
                        Logger.info(TAG, "Breche Alarm ab, Statuspanel oder Abbruch bei Status 2 wird nicht verwendet");
                    }
                    if (isAllowedToClearAlarm) {
                        clearAlarm(true);
                        Logger.debug("Timer ClearFlags: Cleared KEEP_SCREEN_ON");
                        // Returning skips the repost, so the chain ends; clearAlarm has also
                        // emptied the handler queue.
                        return;
                    }
                }
                // Feedback Update Task, every 10 ticks
                // TODO: Let the Interval variable deducted from preferences variable
                if (timerTicks % 10 == 0) {
                    if (!feedbackID.equals("")) {
                        Logger.debug("Feedback update timer ticked, id: " + feedbackID);
                        if (!FeedbackUpdateTask.taskIsRunning) {
                            new FeedbackUpdateTask(feedbackCountView, activity).execute(feedbackID);
                        } else {
                            Logger.warn(TAG, "Feedbackupdatetask already running, skipping this execution");
                        }
                    }
                    // Changing Map Zoom
                    if (MainActivity.this.sharedPref.getBoolean("pref_autozoom_map", true)) {
                        if (MainActivity.this.destination != null) {
                            MainActivity.this.changeZoomLevelsOnDetailMap();
                        }
                    }
                }

                // Time update
                if (MainActivity.this.txt_clock == null) {
                    Logger.debug("TextClock was null, getting new reference");
                    MainActivity.this.txt_clock = findViewById(R.id.textClock);
                }
                // Adds one second, shows the time as HH:mm:ss, then posts the next tick one second
                // later.
                MainActivity.this.timePassed.add(Calendar.SECOND, 1);
                Logger.trace("setting passed time on txt_clock");
                MainActivity.this.txt_clock.setText(MainActivity.formatter.format(MainActivity.this.timePassed.getTime()));
                MainActivity.this.clockHandler.postDelayed(this, 1000);
            }
        };
    }

    /**
     * Shows the alarm's direction cards in place of the overview map when the alarm has them, and
     * otherwise hides the card view and shows the map again. The cards are built as an HTML page
     * of images and loaded into the web view.
     */
    private void processDirectionCards(AlarmData ad) {
        Logger.debug("processDirectionCards()");
        if (ad.hasDirectionCardsInformation()) {
            Logger.debug("AlarmData contains direction cards information. Trying to display it...");

            if (useGoogleMap) {
                View mapFragment = getMapView();
                if (mapFragment != null) {
                    mapFragment.setVisibility(View.GONE);
                }
            }

            if (useOsm) {
                View mapFragment = getOsmMapView();
                if (mapFragment != null) {
                    mapFragment.setVisibility(View.GONE);
                }
            }

            swipeRefreshLayoutDirectionCard.setVisibility(View.VISIBLE);

            // Pull to refresh reloads the page and ends the refresh indicator at once.
            swipeRefreshLayoutDirectionCard.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            wvDirectionCard.reload();
                            swipeRefreshLayoutDirectionCard.setRefreshing(false);
                        }
                    }
            );

            // "b_dcc" holds the card count; it is 1 when missing or not a number.
            int count = 1;
            try {
                count = Integer.parseInt(ad.getParameter("b_dcc"));
            } catch (NumberFormatException ignored) {

            }

            String summary = "<html><head></head><body>" + "<span style=\"font-size: 1.6rem;\">" + "Anzahl Laufkarten: " + "<b>" + "<font color=\"#DA4336\">" + count + "</font>" + "</b>" + "</span>";

            // Card i has its URL-encoded address in "b_dcl_i", and the shared "b_dct" token is
            // appended encoded as the Authorization parameter. Example: "/cards/1" with token "a
            // b" gives "/cards/1?Authorization=a+b&type=IMAGE".
            for (int i = 1; i <= count; i++) {
                String src;
                try {
                    src = URLDecoder.decode(ad.getParameter(String.format("b_dcl_%s", i)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    src = ad.getParameter(String.format("b_dcl_%s", i));
                }
                String token = ad.getParameter("b_dct");
                String image = "";

                try {
                    // Java always supports UTF-8, so these encoding catches are not reached in
                    // practice.
                    image = String.format("%s?Authorization=%s", src, URLEncoder.encode(token, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {

                }

                // htmlEncode turns the "&" of "&type=IMAGE" into "&amp;" so it is valid inside the
                // src attribute. The WebView decodes it back before requesting.
                summary = summary.concat("<img style=\"width: 100%\" alt=\"Laufkarte " + "\"" + i + "\"" + " src=\"" + TextUtils.htmlEncode(image.concat("&type=IMAGE")) + "\"" + "</img>" + "</ br>");
            }
            summary = summary.concat("</body></html>");

            setupDirectionCardWebview();
            // Base64, because loadData reads other data as a URL: the '#' of the colour would end the
            // page and the %xx of the token would be decoded.
            wvDirectionCard.loadData(Base64.encodeToString(summary.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
        } else {
            Logger.debug("AlarmData DOES NOT contain direction cards information. Hiding view...");
            swipeRefreshLayoutDirectionCard.setVisibility(View.GONE);
            if (useGoogleMap) {
                View mapFragment = getMapView();
                if (mapFragment != null) {
                    mapFragment.setVisibility(View.VISIBLE);
                }
            }

            if (useOsm) {
                View mapFragment = getOsmMapView();
                if (mapFragment != null) {
                    mapFragment.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Enables zoom and DOM storage and sets up caching for the card web view; without a network
     * connection, cached pages are used first.
     */
    private void setupDirectionCardWebview() {
        wvDirectionCard.getSettings().setSupportZoom(true);
        wvDirectionCard.getSettings().setBuiltInZoomControls(true);
        wvDirectionCard.getSettings().setDisplayZoomControls(true);
        wvDirectionCard.getSettings().setDomStorageEnabled(true);

        // Creates the cache directory if it is missing and logs whether that worked.
        File cacheDir = this.getCacheDir();
        if (!cacheDir.exists()) {
            Logger.debug("Creating cache dir successful: {}", cacheDir.mkdirs());
        }

        wvDirectionCard.getSettings().setAppCachePath(cacheDir.getPath());

        wvDirectionCard.getSettings().setAllowFileAccess(true);
        wvDirectionCard.getSettings().setAppCacheEnabled(true);

        wvDirectionCard.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // load online by default

        if (!InternetConnectionChecker.isNetworkAvailable(this)) { /* loading offline */
            wvDirectionCard.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    private View getOsmMapView() {
        // Returns null when the fragment is missing or its view has not been created yet.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.osmMap);
        if (fragment == null) {
            return null;
        }
        return fragment.getView();
    }

    /**
     * Checks an alarm and shows it. A non-FE2 alarm without a registered licence gets its text and
     * keyword replaced. An alarm whose keyword marks a decryption error or a missing licence only
     * shows a dialog. Every other alarm becomes currentAd and is shown.
     */
    private void startAlarm(AlarmData alarmData) {
        if (!alarmData.isFE2()) {
            Logger.trace("RAW AlarmData: " + alarmData.toJson());

            /* Check license if FE1 was used */
            if (!sharedPref.getBoolean("reg_status", false)) {
                Logger.error("Alarm is not from FE2 and no licence is registered. Modify alarm!");

                alarmData.setPluginMessage(getString(R.string.no_licence_msg));

                alarmData.setParameter("keyword", getString(R.string.no_licence_keyword));
            }
        }


        // Compared with the localized strings, so this also catches the replacement set just
        // above.
        if (alarmData.getParameter("keyword").equals(getString(R.string.error_decrypting_push)) || alarmData.getParameter("keyword").equals(getString(R.string.no_licence_keyword))) {
            // Cleared before the dialog, so nothing from an earlier alarm stays behind it.
            clearAlarm(false);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            builder.setTitle(alarmData.getParameter("keyword"))
                    .setCancelable(true)
                    .setMessage(alarmData.getPluginMessage())
                    .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            clearAlarm(false);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert);
            try {
                builder.show();
            } catch (WindowManager.BadTokenException ex) {
                Logger.error("Activity not active, can't show Decryption Error Popup");
            }

        } else {
            currentAd = alarmData;
            setAlarmData(currentAd);

        }
    }

    /**
     * Resets the screen to idle and ends all per-alarm work: stopwatch, tooltip, object data, map
     * pins, notifications, CPU wake lock, live feedback connection, overlay service and direction
     * cards. showHomeScreen decides whether the camera moves to home.
     */
    public void clearAlarm(boolean showHomeScreen) {
        Logger.debug("ClearAlarm()");
        // Cleared first, so addWindowFlags below drops keep-screen-on.
        alarmIsCurrentlyShowing = false;

        alreadyShownCancelDialogForStatus = false;

        targetLocation = null;

        manageTooltipView(false);
        tooltipExpander.setImageDrawable(null);

        addWindowFlags();

        clearObjectData();

        currentAd = null;

        automaticNavigationAlreadyStarted = false;

        // Clearing the Google maps removes the home markers too, so showHome draws them again.
        if (googleMap != null) {
            googleMap.clear();
        }

        if (googleMapDetail != null) {
            googleMapDetail.clear();
        }

        showHome(showHomeScreen);
        fab_menu.close(false);
        fab_menu.setVisibility(View.GONE);

        stopService(new Intent(this, NavigationOverlayService.class));
        // Read only for the log line below.
        String address_text_size = sharedPref.getString("pref_text_size_min", "20");

        if (bottom_address != null) {

            bottom_address.setText("");
            Logger.trace("Using Text Size: " + address_text_size);

            if (bottom_address.getAnimation() != null) {
                bottom_address.clearAnimation();
            }

            if (autoResizeTextViewAlarmText.getAnimation() != null) {
                autoResizeTextViewAlarmText.clearAnimation();
            }

            bottom_address.setOnClickListener(null); /* Remove Navigation Link */
        }

        // The header goes back to the unit name.
        autoResizeTextViewAlarmText.setText(sharedPref.getString("pref_name", getString(R.string.app_name)));
        ammc.setText(sharedPref.getString("pref_name", getString(R.string.app_name)));

        if (bottom_keyword != null) {
            bottom_keyword.setText("");
        }

        // Stops the stopwatch chain and any pending tick.
        if (clockHandler != null) {
            Logger.trace("remove clockHandler Callbacks");
            clockHandler.removeCallbacksAndMessages(null);
        }


        // Shows the time of day without seconds until the next alarm restarts the stopwatch.
        txt_clock.setText(formatterWithoutSeconds.format(new Date()));

        // Both entries go into one editor, so the single apply stores them together.
        SharedPreferences.Editor pref_editor = sharedPref.edit();
        pref_editor.putBoolean("pref_has_current_alarm", false);
        pref_editor.putString("pref_current_feedback_id", "").apply();

        if (feedbackCountView != null) {
            feedbackCountView.resetFeedbackData();
        }

        /* Dismisses all notifications */
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        // Releases the CPU wake lock held for the alarm.
        AlarmAlertWakeLock.releaseCpuLock();

        // Disconnects the feedback database; initAndStartFeedbackUpdate brings it online again.
        if (firebaseRtdb != null) {
            firebaseRtdb.goOffline();
        }


        if (useGoogleMap) {
            if (getMapView() != null) {
                getMapView().setVisibility(View.VISIBLE);
            }
        }

        if (useOsm) {
            if (getOsmMapView() != null) {
                getOsmMapView().setVisibility(View.VISIBLE);
            }
        }


        // An empty page drops the card images.
        wvDirectionCard.loadData("", "text/html; charset=utf-8", "UTF-8");
        swipeRefreshLayoutDirectionCard.setVisibility(View.GONE);
    }

    private View getMapView() {
        // Returns null when the Google map fragment is missing or its view does not exist yet.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.map);
        if (fragment == null) {
            return null;
        }
        return fragment.getView();
    }

    @Override
    public void onFragmentInteraction() {
        hideSilenceView();
    }

    public void logDeviceInformation() {
        // The device name lookup is asynchronous. The callback logs only while firstTimeStarted is
        // true, and onDestroy clears it.
        DeviceName.with(this).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                String manufacturer = info.manufacturer;
                String name = info.marketName;
                String model = info.model;
                String codename = info.codename;
                String deviceName = info.getName();       // most appropriate model name

                if (firstTimeStarted) {

                    Logger.info("Device Information:");
                    Logger.info("Manufacturer: " + manufacturer);
                    Logger.info("Name: " + name);
                    Logger.info("Model: " + model);
                    Logger.info("Codename: " + codename);
                    Logger.info("Devicename: " + deviceName);
                    Logger.info("Email: " + sharedPref.getString("pref_gmail", ""));
                    Logger.info("App-Version: " + BuildConfig.VERSION_NAME + " / " + BuildConfig.VERSION_CODE);
                    Logger.info("BuildNumber: " + BuildConfig.versionBuildCodeVar);
                    /* Only log whether a token exists, never the token itself */
                    String fcmToken = sharedPref.getString("fcm_token", "");
                    Logger.info("FCM-Token: " + (fcmToken == null || fcmToken.isEmpty() ? "not set" : "set"));
                }
            }
        });
    }

    private void manageTooltipView(boolean show) {
        Logger.debug("alarmIsCurrentlyShowing: " + alarmIsCurrentlyShowing);
        Logger.trace("show Popup: " + show);
        Logger.trace("Popup hidden: " + String.valueOf(additionalTextTooltipHidden));

        // True opens the tooltip, false closes it and turns the arrow down.
        if (show) {
            showToolTipView();
        } else {
            hideToolTipView();
        }

    }

    /**
     * Opens the tooltip with the full plugin message under the header text. An open tooltip is
     * removed first, so only one exists. Tapping the text closes it again.
     */
    private void showToolTipView() {
        if (!additionalTextTooltipHidden) {
            Logger.debug("manageTooltipView: active");
            Logger.debug("manageTooltipView: hide");

            if (additionalTextTooltipView != null) {
                additionalTextTooltipView.remove();
                Logger.debug("removed additionalTextTooltipView");
            }

            additionalTextTooltipHidden = true;
        }

        Logger.debug("manageTooltipView: not active");
        Logger.debug("manageTooltipView: show");

        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipframelayout);
        View customView = getLayoutInflater().inflate(R.layout.layout_tip_text, null);

        TextView textView = (TextView) customView.findViewById(R.id.additionalTextTooltip_text);
        textView.setText(additonalAlarmText);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.trace("ExpanderClick");

                hideToolTipView();
            }
        });

        ToolTip builder = new ToolTip().withColor(Color.DKGRAY).withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP).withContentView(customView);
        // Anchored to the header text view; the returned view is kept so it can be removed later.
        additionalTextTooltipView = toolTipRelativeLayout.showToolTipForView(builder, autoResizeTextViewAlarmText);
        additionalTextTooltipView.setOnToolTipViewClickedListener(MainActivity.this);
        additionalTextTooltipHidden = false;
        setToolTipIconToOpened(true);
    }

    private void hideToolTipView() {
        Logger.debug("manageTooltipView: hide");

        // Removes the tooltip if one exists; the flag and the arrow are reset either way.
        if (additionalTextTooltipView != null) {
            additionalTextTooltipView.remove();
            Logger.debug("removed additionalTextTooltipView");
        }

        additionalTextTooltipHidden = true;
        setToolTipIconToOpened(false);
    }

    private void setToolTipIconToOpened(boolean open) {
        Drawable d;
        // The arrow points up while the tooltip is open and down while it is closed.
        if (open) {
            d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white, getTheme()) : getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white);
        } else {
            d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white, getTheme()) : getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white);
        }
        tooltipExpander.setImageDrawable(d);
    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        // Only the flag and the arrow are updated here.
        Logger.debug("manageTooltipView: Touch hide");

        Drawable d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white, getTheme()) : getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white);

        additionalTextTooltipHidden = true;

        tooltipExpander.setImageDrawable(d);
    }

    public void updateBatteryIcon(EBatteryStatus status) {
        // Each EBatteryStatus picks its icon; a status without a case here leaves the icon
        // unchanged.
        switch (status) {
            case CHARGING_20:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_20_white));
                break;
            case CHARGING_30:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_30_white));
                break;
            case CHARGING_50:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_50_white));
                break;
            case CHARGING_60:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_60_white));
                break;
            case CHARGING_80:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_80_white));
                break;
            case CHARGING_90:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_90_white));
                break;
            case CHARGING_100:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_100_white));
                break;
            case DISCHARGING_20:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_20_white));
                break;
            case DISCHARGING_30:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_30_white));
                break;
            case DISCHARGING_50:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_50_white));
                break;
            case DISCHARGING_60:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_60_white));
                break;
            case DISCHARGING_80:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_80_white));
                break;
            case DISCHARGING_90:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_90_white));
                break;
            case DISCHARGING_100:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_100_white));
                break;
            case LOW:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_alert));
                break;
        }
    }

    private void setGmapMode(EGMapMode mode) {
        // NIGHT applies the night style to both Google maps, and DAY resets them to the default
        // style with null. Any other mode, AUTO included, changes nothing here. Maps that are not
        // ready yet are skipped.
        switch (mode) {
            case NIGHT:
                Logger.debug("Switching to dark mode");

                if (googleMap != null) {
                    googleMap.setMapStyle(gmapNightStyleOptions);
                }

                if (googleMapDetail != null) {
                    googleMapDetail.setMapStyle(gmapNightStyleOptions);
                }
                break;
            case DAY:
                Logger.debug("Switching to day mode");

                if (googleMap != null) {
                    googleMap.setMapStyle(null);
                }

                if (googleMapDetail != null) {
                    googleMapDetail.setMapStyle(null);
                }

                break;
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Light level in lux, with hysteresis: at or below 15 switches to night, above 60 to day,
        // and in between (for example 30) the mode stays. isInNightMode keeps every reading from
        // switching again.
        if (event.values[0] <= 15 && !sharedPref.getBoolean("isInNightMode", false)) {
            setGmapMode(EGMapMode.NIGHT);
            sharedPref.edit().putBoolean("isInNightMode", true).commit();

        } else if (event.values[0] > 60 && sharedPref.getBoolean("isInNightMode", false)) {
            setGmapMode(EGMapMode.DAY);
            sharedPref.edit().putBoolean("isInNightMode", false).commit();

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Receives alarm broadcasts. An "ACTION" extra takes precedence over "DATA", and only its
     * value "CANCEL" does anything, clearing the alarm. Otherwise a "DATA" alarm goes through
     * receiveAlarm.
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
     * Passes the FhzStatus from the "STATUS" extra to handleStatusFromBroadcast; broadcasts
     * without that extra are ignored.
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
