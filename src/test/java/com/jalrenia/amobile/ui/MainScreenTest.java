/*
 * Drives MainActivity in Robolectric with the first-start wizard already done and a local
 * BackendServer as the app's backend, and checks what the main screen does when no real alarm has
 * arrived. Each test builds a fresh AppHost, points the backend URL preference at the server and
 * launches the screen through main(), which also resets a static tap counter left over from
 * earlier tests. Time-based behaviour is pushed forward with pass(), which advances the main
 * looper's clock and then settles the host. Results are read from views, preferences, shadows of
 * system services, and the last entry of host.external, which the tests treat as the most recent
 * outbound intent.
 */
package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.jalrenia.amobile.R;
import com.jalrenia.amobile.firebase.messaging.PersistentForegroundService;
import com.jalrenia.amobile.start.AppHost;
import com.jalrenia.amobile.start.MainScreenStart;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The main screen without an alarm: demo alarm, tooltip, battery, day/night, silence view, tutorial, drawer, keep-alive service. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own server object;
     * setUp starts it and tearDown stops it.
     */
    private final BackendServer backend = new BackendServer(BackendServer.DEFAULT_PASSWORD);
    private AppHost host;
    private SharedPreferences prefs;
    private String backendUrl;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // The string that start returns is used both as the app's backend URL and as the base for
        // the URLs asserted later.
        backendUrl = backend.start(0);
        // commit writes synchronously, so the URL is stored before any test launches the screen.
        prefs.edit().putString("pref_backend_url", backendUrl).commit();
        // Without this, launching MainActivity lands on SetupBasicsActivity instead, as the wizard
        // test in SetupBasicsActivityTest shows.
        host.wizardDone();
        // One process per device, but each test here has a new app in the same process.
        SilenceViewWebsiteFragment.isVisible = false;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Launches with the launcher action and category, the same intent a home-screen tap would
     * send.
     */
    private MainActivity main() {
        // As in a new process: an earlier test's taps on the header no longer count.
        ReflectionHelpers.<AtomicInteger>getStaticField(MainActivity.class, "times_alarmtext_view_hit").set(0);
        return host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * idleFor moves the main looper's clock forward and runs the tasks that fall due in that span,
     * so delayed runnables such as the silence-view timer fire without real waiting.
     */
    private void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        host.settle();
    }

    /**
     * The scale is fixed at 100, so percent is the level as a share of full; for example, 45 gives
     * 45/100, which the screen shows with the 50 icon.
     */
    private static Intent battery(int percent, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    /**
     * Returns the resource id the drawable was inflated from, so icons can be compared with
     * R.drawable constants rather than with drawable instances.
     */
    private static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void threeTapsOnTheHeaderShowTheDemoAlarmWhoseArrowShowsAndHidesTheFullMessage() {
        MainActivity main = main();
        TextView header = main.findViewById(R.id.textView_header_text);
        // Two taps leave the header on the app name; only the third tap shows the demo alarm.
        header.performClick();
        header.performClick();
        host.settle();
        assertEquals(host.app.getString(R.string.app_name), header.getText().toString());
        header.performClick();
        host.settle();
        assertEquals("Ausgelöste BMA, Universitätsgebäude A", header.getText().toString());
        assertEquals("Universität Augsburg", ((TextView) main.findViewById(R.id.textView_bottom_address)).getText().toString());

        View arrow = main.findViewById(R.id.tooltipExpand);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        arrow.performClick();
        // One second of looper time passes before the expanded text is checked, and again after
        // collapsing.
        pass(Duration.ofSeconds(1));
        TextView full = main.findViewById(R.id.additionalTextTooltip_text);
        assertTrue(full.getText().toString().startsWith("Ausgelöste BMA, Universitätsgebäude A\n\nEs rücken aus:"));
        assertEquals(R.drawable.ic_keyboard_arrow_up_white, iconOf((ImageView) arrow));
        arrow.performClick();
        pass(Duration.ofSeconds(1));
        // When collapsed, the full-text view is not just hidden: it is gone from the hierarchy, so
        // findViewById returns null.
        assertNull(main.findViewById(R.id.additionalTextTooltip_text));
        assertEquals(R.drawable.ic_keyboard_arrow_down_white, iconOf((ImageView) arrow));

        // The alarm's object panel opens the object directory, here not installed: its store page.
        main.findViewById(R.id.objectInfo).performClick();
        host.settle();
        // The object-directory app is not installed on the Robolectric device, so the panel falls
        // back to a market details link for that package.
        assertEquals("market://details?id=com.jaldavo.gmbh.objektverzeichnis", host.external.get(host.external.size() - 1).getDataString());
    }

    @Test
    public void batteryBroadcastsShowTheMatchingIcon() {
        MainActivity main = main();
        ImageView icon = main.findViewById(R.id.batteryLevel);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // At 45 percent, discharging and unplugged, the icon is the 50 bucket.
        host.app.sendBroadcast(battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        host.settle();
        assertEquals(R.drawable.ic_battery_50_white, iconOf(icon));
        // The status is still discharging, but the USB plug extra alone switches the icon to the
        // charging variant.
        host.app.sendBroadcast(battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        host.settle();
        assertEquals(R.drawable.ic_battery_charging_50_white, iconOf(icon));
        // At 10 percent the low-battery alert icon replaces the level icon.
        host.app.sendBroadcast(battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        host.settle();
        assertEquals(R.drawable.ic_battery_alert, iconOf(icon));

        // Changing the preference has no effect on its own. The icon only hides after the screen
        // leaves for history and comes back, so the setting is read again when main resumes.
        prefs.edit().putBoolean("pref_key_use_battery_indicator", false).commit();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.history, 0);
        host.settle();
        host.back();
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void lightReadingsSwitchTheNightModeWithHysteresis() {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        // The light sensor must be added before the activity is created so that the activity can
        // find it and register as its listener.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        MainActivity main = main();
        assertTrue(shadowOf(sensors).hasListener(main, light));
        // The readings form a hysteresis trace: 10 lx turns night on, 40 lx keeps it on, 70 lx
        // turns it off, and the second 40 lx keeps it off. The value 40 therefore lies between the
        // switch-on and switch-off thresholds.
        float[] readings = {10, 40, 70, 40};
        boolean[] night = {true, true, false, false};
        for (int i = 0; i < readings.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {readings[i]}).build(), light);
            assertEquals("after " + readings[i] + " lx", night[i], prefs.getBoolean("isInNightMode", false));
        }
    }

    /** The screen's own classes read the host's clock (System.currentTimeMillis) only when instrumented. */
    @Test
    @Config(instrumentedPackages = "com.jalrenia.amobile.ui")
    public void silenceViewShowsAfterAMinuteWithoutTouchReloadsAndATouchHidesIt() {
        prefs.edit().putBoolean("pref_use_silence_view", true).putString("pref_name", "Wache Nord").commit();
        MainActivity main = main();
        View silence = main.findViewById(R.id.linLayoutSilenceView);
        WebView page = main.findViewById(R.id.webviewSilenceView);
        long now = SystemClock.uptimeMillis();
        // This touch starts the inactivity period from which the minute is measured.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pass(Duration.ofSeconds(59));
        assertEquals(View.GONE, silence.getVisibility());
        // The later pass crosses the one-minute mark measured from the touch.
        pass(Duration.ofMinutes(2));
        assertEquals(View.VISIBLE, silence.getVisibility());
        // With no website preference set, the bundled asset page is loaded, with the station name
        // appended as a query parameter and left unencoded.
        assertEquals("file:///android_asset/html_silenceview/index.html?name=Wache Nord", shadowOf(page).getLastLoadedUrl());

        // The website preference is changed while the silence view is already showing. The next
        // reload, within three more minutes, picks up the new URL and shows the reload hint toast.
        prefs.edit().putString("pref_silence_view_website", backendUrl + "/am/feedback/page?id=1").commit();
        pass(Duration.ofMinutes(3));
        assertEquals(backendUrl + "/am/feedback/page?id=1", shadowOf(page).getLastLoadedUrl());
        assertEquals(host.app.getString(R.string.silenceviewwebsite_runnablereload_reloadhint), ShadowToast.getTextOfLatestToast());

        now = SystemClock.uptimeMillis();
        // Any touch on the activity hides the silence view again.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, silence.getVisibility());
    }

    @Test
    public void firstStartTutorialWalksItsStepsWithoutTheFeedbackStepAndIsStoredAsShown() {
        // With feedback turned off, the tutorial has 7 steps, one fewer than the 8 in the
        // map-layout test below.
        prefs.edit().putBoolean("pref_tutorial_already_shown", false).putBoolean("pref_key_usefeedback", false).commit();
        main();
        assertEquals(7, MainScreenStart.tutorial(host));
        assertTrue(prefs.getBoolean("pref_tutorial_already_shown", false));
    }

    @Test
    public void firstStartTutorialWalksItsStepsWithEachOsmMapLayout() {
        // Each pair is a pref_map value followed by a pref_map_detail value; all three
        // combinations give the same 8 steps.
        String[][] layouts = {{"2", "1"}, {"1", "2"}, {"2", "2"}};
        for (String[] maps : layouts) {
            // A new device each time: the showcase library shows each step once per device.
            host.app.getSharedPreferences("showcase_internal", 0).edit().clear().commit();
            prefs.edit().putBoolean("pref_tutorial_already_shown", false).putString("pref_map", maps[0])
                    .putString("pref_map_detail", maps[1]).commit();
            MainActivity main = main();
            assertEquals(8, MainScreenStart.tutorial(host));
            assertTrue(prefs.getBoolean("pref_tutorial_already_shown", false));
            // The activity is finished before the next round so that the next launch creates a
            // fresh main screen.
            main.finish();
            host.settle();
        }
    }

    @Test
    public void drawerOpensTheAvailabilityPageAndTheInstalledToolApps() throws Exception {
        // The availability key is later expected verbatim in the page URL and in the page the
        // server returns.
        prefs.edit().putString("pref_availability_apikey", "wache-nord").commit();
        // A package with a launcher activity is registered so that the drawer finds it as an
        // installed tool app.
        PackageInfo warnApp = new PackageInfo();
        warnApp.packageName = "de.dwd.warnapp";
        warnApp.applicationInfo = new ApplicationInfo();
        warnApp.applicationInfo.packageName = "de.dwd.warnapp";
        warnApp.applicationInfo.nonLocalizedLabel = "WarnWetter";
        shadowOf(host.app.getPackageManager()).installPackage(warnApp);
        ComponentName launcher = new ComponentName("de.dwd.warnapp", "de.dwd.warnapp.Start");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        MainActivity main = main();

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        MenuItem warn = menu.findItem(R.id.dwdwetterapp);
        // Both the item and its tools group must be visible; the group shows once at least one
        // tool is installed.
        assertTrue(warn.isVisible() && menu.findItem(R.id.tools_menu).isVisible());
        assertEquals("WarnWetter", warn.getTitle().toString());
        // An item whose app is not installed stays hidden.
        assertFalse(menu.findItem(R.id.bosmon).isVisible());
        menu.performIdentifierAction(R.id.dwdwetterapp, 0);
        host.settle();
        // The drawer item starts the installed app's launcher activity by component.
        assertEquals(launcher, host.external.get(host.external.size() - 1).getComponent());

        assertTrue(menu.findItem(R.id.availability).isVisible());
        menu.performIdentifierAction(R.id.availability, 0);
        host.settle();
        WebView web = host.top().findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(backendUrl + "/am/availability?apikey=wache-nord", url);
        // The URL is fetched from the running server to check that it serves a page that echoes
        // the key.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("wache-nord"));
        }
    }

    @Test
    public void leavingTheMainScreenShowsTheOngoingNotificationAndReturningRemovesIt() {
        MainActivity main = main();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.history, 0);
        host.settle();
        Service service = host.service(PersistentForegroundService.class);
        // 13579 is the notification id this test expects the service to post.
        Notification ongoing = shadowOf(notifications).getNotification(13579);
        assertNotNull(ongoing);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(shadowOf(service).isForegroundStopped());

        // Returning to main stops the foreground state and cancels that notification.
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(13579));
    }
}
