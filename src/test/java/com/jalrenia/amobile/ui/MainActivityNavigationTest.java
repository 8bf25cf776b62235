/*
 * Runs MainActivity with Google map fragments and an alarm restored from history, then checks the
 * routes to navigation through the intents AppHost records in host.external: a tap on the address,
 * an own status 3, and the fab with its chat-head overlay. alarmOnScreen starts the local
 * BackendServer, allows overlay drawing and gives HostGeocoder the target address. The tests that
 * need an alarm set their own prefs first and then call showAlarm, so those prefs are in place at
 * launch. Two tests cover refusals: a window manager that rejects the chat head, and a device with
 * no app for the navigation intent.
 */
package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.github.clans.fab.FloatingActionButton;
import com.jalrenia.amobile.R;
import com.jalrenia.amobile.helper.DemoScenarioAndAlarmRestoreHelper;
import com.jalrenia.amobile.helper.NavigationOverlayService;
import com.jalrenia.amobile.start.AppHost;
import com.jalrenia.amobile.start.HostGeocoder;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import standin.BackendServer;

/** Navigation to the alarm's target, with Google maps (whose MapFragments open, but never get ready here). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityNavigationTest {

    private final AppHost host = new AppHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    /**
     * Created with the default password, started in alarmOnScreen and stopped after each test.
     */
    private final BackendServer backend = new BackendServer(BackendServer.DEFAULT_PASSWORD);
    private MainActivity activity;

    @Before
    public void alarmOnScreen() throws Exception {
        // The chat head is an overlay window, so overlay drawing is reported as allowed.
        ShadowSettings.setCanDrawOverlays(true);
        HostGeocoder.place("Sendlinger Tor 1, München", 48.1455, 11.5897);
        prefs.edit().putString("pref_backend_url", backend.start(0)).putBoolean("pref_first_start", false)
                .putBoolean("pref_tutorial_already_shown", true).commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void addressTapNavigatesToTheTarget() {
        showAlarm();
        // Both map fragments get views even though their maps never become ready.
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.map).getView());
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.mapDetail).getView());

        activity.findViewById(R.id.textView_bottom_address).performClick();
        host.settle();

        // The last recorded external intent is the navigation one.
        Intent navigation = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // These coordinates match both the geocoder entry and the restored alarm.
        assertEquals("google.navigation:q=48.1455,11.5897", navigation.getDataString());
    }

    @Test
    public void ownStatus3NavigatesOnce() {
        // Status panel on in mode "1", with automatic navigation on status 3.
        prefs.edit().putBoolean("pref_statuspanel_active", true).putString("pref_statuspanel_mode", "1")
                .putBoolean("pref_statuspanel_auto_navigate_status3", true).commit();
        showAlarm();
        // Counts the intents sent before the presses, so only those the presses cause are checked.
        int before = host.external.size();

        activity.findViewById(R.id.button_status_3).performClick();
        host.settle();
        // A second status 3 must not navigate again; the filter allows exactly one match.
        activity.findViewById(R.id.button_status_3).performClick();
        host.settle();

        List<Intent> sent = host.external.subList(before, host.external.size());
        assertEquals(1, sent.stream().filter(i -> "google.navigation:q=48.1455,11.5897".equals(i.getDataString())).count());
    }

    @Test
    public void fabStartsNavigonAndTheChatHeadBringsTheAlarmBack() {
        // These prefs pick the other navigation app and ask for the chat head while it runs.
        prefs.edit().putBoolean("pref_use_navigon", true).putBoolean("pref_use_overlay_for_navigation", true).commit();
        showAlarm();

        ((FloatingActionButton) activity.findViewById(R.id.fab1)).performClick();
        host.settle();

        Intent navigon = host.external.get(host.external.size() - 1);
        // That app gets the target as float extras named latitude and longitude.
        assertEquals("android.intent.action.navigon.START_PUBLIC", navigon.getAction());
        assertEquals(48.1455f, navigon.getFloatExtra("latitude", 0), 0);
        assertEquals(11.5897f, navigon.getFloatExtra("longitude", 0), 0);
        NavigationOverlayService overlay = (NavigationOverlayService) host.service(NavigationOverlayService.class);
        ShadowWindowManagerImpl windows = Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE));
        // The chat head is the overlay-typed view that the service added through its window
        // manager.
        View chatHead = windows.getViews().stream()
                .filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                .findFirst().get();

        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later, moved by 2 and 1 pixels, count as a tap rather than a
        // drag.
        chatHead.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chatHead.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 12, 11, 0));
        host.settle();

        // The tap brings MainActivity back, stops the service and removes the chat-head window.
        assertTrue(host.top() instanceof MainActivity);
        assertNull(host.service(NavigationOverlayService.class));
        assertTrue(windows.getViews().stream().noneMatch(v -> v == chatHead));
    }

    /** The window manager refuses the chat head, as Android does without the overlay right. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class OverlayRefused extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            throw new WindowManager.BadTokenException("permission denied for window type");
        }
    }

    @Test
    @Config(shadows = OverlayRefused.class)
    public void aRefusedChatHeadLetsTheOverlayServiceStop() {
        // Passes only if create and destroy throw nothing even though addView throws.
        Robolectric.buildService(NavigationOverlayService.class).create().destroy();
    }

    @Test
    public void withoutNavigationAppItsMessageIsShown() {
        prefs.edit().putBoolean("pref_use_navigon", true).commit();
        showAlarm();
        // From here on, starting an activity that no installed app handles throws instead of being
        // recorded.
        shadowOf(host.app).checkActivities(true);

        // The tap must then end in the not-found message toast.
        activity.findViewById(R.id.textView_bottom_address).performClick();

        assertEquals(activity.getString(R.string.pref_use_navigation_navigon_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** Launches MainActivity and restores an alarm at Sendlinger Tor as the app's history does. */
    private void showAlarm() {
        activity = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        prefs.edit().putString("pref_key_old_alarm1", "{\"isFE2\":\"true\",\"kw\":\"B3\",\"l\":\"Sendlinger Tor 1, München\",\"t\":"
                + System.currentTimeMillis() + ",\"la\":\"48.1455\",\"ln\":\"11.5897\"}").commit();
        // Reads back the pref_key_old_alarm1 slot just written, whose t is the current time.
        DemoScenarioAndAlarmRestoreHelper.restoreOldAlarm(1, host.app);
        // The alarm's geocoding waits up to 1.2 s for Google maps that never get ready here.
        host.settleUntil(() -> activity.findViewById(R.id.textView_bottom_address).hasOnClickListeners(), 3000);
    }
}
