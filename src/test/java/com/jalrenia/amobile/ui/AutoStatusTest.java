package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrenia.amobile.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** AUTO mode of the status panel: GPS locations around home and target move the own status. */
@RunWith(RobolectricTestRunner.class)
public class AutoStatusTest {

    private static final double HOME_LAT = 48.3705, HOME_LNG = 10.8978;
    private Device device;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        device = new Device();
        device.prefs.edit().putBoolean("pref_statuspanel_active", true).putString("pref_statuspanel_mode", "2")
                // Home as set in the settings, and its coordinates as an earlier start stored them.
                .putString("pref_home", HOME_LAT + "," + HOME_LNG)
                .putFloat("pref_home_lat", (float) HOME_LAT).putFloat("pref_home_lng", (float) HOME_LNG).commit();
        // Fine and background location must both be granted before launch, or the app has no fixes
        // to act on.
        shadowOf(device.host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void stop() {
        device.backend.stop();
    }

    /** Five seconds later, the GPS reports a position metres north of home. */
    private void gps(double metresNorth) {
        // Advancing the main looper by 5 s before each fix spaces the fixes 5 s apart and runs any
        // timers due in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is about 111195 m (Earth radius 6371 km × π/180), so 2000 m north
        // adds about 0.01799°.
        location.setLatitude(HOME_LAT + metresNorth / 111195.0);
        location.setLongitude(HOME_LNG);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The fix's elapsed-realtime stamp comes from the same simulated clock as the app, so it
        // counts as a fresh fix.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Status and reason of the own status the stand-in holds. */
    private String sent() {
        JsonObject own = JsonParser.parseString(device.backend.ownStatus(Device.EMAIL)).getAsJsonObject();
        // A status without a reason gives a trailing space, so "3 " means status 3 and no reason.
        return own.get("status").getAsString() + " " + (own.has("reason") ? own.get("reason").getAsString() : "");
    }

    /** Runs the app until the stand-in holds that status and reason, and the app is quiet. */
    private void assertSent(String statusAndReason, long quietMillis) {
        device.host.settleUntil(() -> sent().equals(statusAndReason), quietMillis);
        // The extra settle after the match lets any pending write finish, so the assertion also
        // catches a later change.
        device.host.settle();
        assertEquals(statusAndReason, sent());
    }

    @Test
    public void leavingAndReachingHomeWithoutAlarm() {
        device.backend.putOwnStatus(Device.EMAIL, "{\"name\":\"HLF 1\",\"status\":\"2\",\"address\":\"hlf1\",\"timestamp\":1}");
        main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // 2000 m north takes the device away from home, giving status 3 with the no-alarm reason;
        // 50 m brings it back for status 2.
        gps(2000);
        assertSent("3 Wechsel auf Status 3 ohne Einsatz", 1000);
        gps(50);
        assertSent("2 Ankunft Gerätehaus", 1000);
    }

    /** In status 3 with an alarm on screen, the vehicle reaches home: the status-2 countdown opens. */
    private Dialog countdownAtHome() {
        device.backend.putOwnStatus(Device.EMAIL, "{\"name\":\"HLF 1\",\"status\":\"3\",\"address\":\"hlf1\",\"timestamp\":1}");
        device.currentAlarm("{\"isFE2\":\"true\",\"kw\":\"B 3\",\"m\":\"Brand Scheune\",\"t\":" + System.currentTimeMillis() + "}");
        main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // 20 m from home counts as reaching it while status 3 and an alarm are both set.
        gps(20);
        device.host.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomContinueDialog, 500);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reachingHomeDuringAlarmCountsDownBeforeStatus2() {
        Dialog countdown = countdownAtHome();
        assertTrue(countdown instanceof CustomContinueDialog && countdown.isShowing());
        assertEquals(main.getString(R.string.customContinueDialog_cancelAlarmStatus2_title),
                ((TextView) countdown.findViewById(R.id.customContinueTitle)).getText().toString());
        assertEquals("3 ", sent());
        // The bar fills in about 10 s, then status 2 is sent and ends the alarm.
        assertSent("2 Ankunft Gerätehaus", 12000);
        device.host.settleUntil(() -> !countdown.isShowing(), 1000);
        // An empty keyword view shows that the alarm has ended.
        assertEquals("", ((TextView) main.findViewById(R.id.textView_bottom_keyword)).getText().toString());
    }

    @Test
    public void countdownClosedWithTheBackKeySendsNoStatus2() {
        Dialog countdown = countdownAtHome();
        // Near the end of the countdown, the person closes it with the back key.
        ((ProgressBar) countdown.findViewById(R.id.continue_progress)).setProgress(99);
        countdown.onBackPressed();
        assertFalse(countdown.isShowing());
        // This waits 1.5 s for a change that must not come; a status 2 sent on dismissal would end
        // the wait early.
        device.host.settleUntil(() -> !sent().equals("3 "), 1500);
        assertEquals("3 ", sent());
        assertEquals("B 3", ((TextView) main.findViewById(R.id.textView_bottom_keyword)).getText().toString());
    }

    @Test
    public void toggleStopsAndResumesAutoStatus() {
        device.backend.putOwnStatus(Device.EMAIL, "{\"name\":\"HLF 1\",\"status\":\"2\",\"address\":\"hlf1\",\"timestamp\":1}");
        main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The first click sets pref_statuspanel_override_autostatus; the second clears it, after
        // which the next fix moves the status again.
        main.findViewById(R.id.toggle_status_manual_auto).performClick();
        assertTrue(device.prefs.getBoolean("pref_statuspanel_override_autostatus", false));
        gps(2000);
        device.host.settle();
        // With the override on, leaving home by 2000 m leaves status 2 in place.
        assertEquals("2 ", sent());

        main.findViewById(R.id.toggle_status_manual_auto).performClick();
        gps(2000);
        assertSent("3 Wechsel auf Status 3 ohne Einsatz", 1000);
    }

    @Test
    public void nonNumericRadiusStartsTheScreenWithoutAutoStatus() {
        device.backend.putOwnStatus(Device.EMAIL, "{\"name\":\"HLF 1\",\"status\":\"2\",\"address\":\"hlf1\",\"timestamp\":1}");
        // A radius the app cannot read as a number must neither stop MainActivity from starting
        // nor let a GPS fix change the status.
        device.prefs.edit().putString("pref_statuspanel_radius_home", "hundert").commit();
        main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class, device.host.top().getClass());
        gps(2000);
        device.host.settle();
        assertEquals("2 ", sent());
    }
}
