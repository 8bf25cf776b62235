/*
 * Covers each way a pushed alarm ends: the timeout, a double tap on the clock, the fab's confirmed
 * cancel, the notification's cancel action and the settings' clear entry. setUp starts the local
 * BackendServer, points pref_backend_url at it, finishes the wizard, launches MainActivity and
 * pushes ALARM, so every test begins with keyword B3 on screen. assertEnded holds the shared
 * meaning of ended: an empty keyword, a hidden fab menu, pref_has_current_alarm stored as false
 * and no notification left. The last test checks that a cancel already handled is not applied
 * again when the activity resumes after a later alarm.
 */
package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.start.AlarmPush;
import com.jalrenia.amobile.start.AppHost;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The ways a pushed alarm ends, and the CANCEL action handled once. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAlarmEndTest {

    static final String ALARM = "{\"isFE2\":true,\"kw\":\"B3\",\"m\":\"Wohnungsbrand\",\"l\":\"Musterstraße 12, 80331 Musterstadt\"}";

    private AppHost host;
    private BackendServer backend;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Starts the emulated clock on a whole minute, so every run begins at the same point
        // within a minute.
        SystemClock.setCurrentTimeMillis(Instant.now().truncatedTo(ChronoUnit.MINUTES).toEpochMilli());
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        backend = new BackendServer(host.app.getString(R.string.pref_default_password));
        // The URL that start returns is what the app then reads as its backend.
        prefs.edit().putString("pref_backend_url", backend.start(0)).commit();
        host.wizardDone();
        main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        AlarmPush.push(host, backend.addAlarm(ALARM, false));
        // Guards the precondition of every test: the pushed alarm is on screen.
        assertEquals("B3", keyword(main));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String keyword(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView_bottom_keyword)).getText().toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void assertEnded(MainActivity activity) {
        assertEquals("", keyword(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.fab_menu).getVisibility());
        // The default of true means a missing key fails too, so the flag must be written as false.
        assertFalse(prefs.getBoolean("pref_has_current_alarm", true));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void endsAtTheTimeout() {
        // Nine minutes in, the alarm still shows; one more minute ends it, so the timeout falls
        // after 9 minutes and by 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals("B3", keyword(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEnded(main);
    }

    @Test
    public void endsByADoubleTapOnTheClock() {
        // One tap leaves the alarm in place; only the second tap ends it.
        main.findViewById(R.id.textClock).performClick();
        assertEquals("B3", keyword(main));
        main.findViewById(R.id.textClock).performClick();
        assertEnded(main);
    }

    @Test
    public void endsByTheFabCancelAfterItsQuestion() {
        main.findViewById(R.id.fab5).performClick();
        // The fab only asks first; the alarm ends after the positive button and the work that it
        // posts has run.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.mainactivity_alarm_cancel_question),
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEnded(main);
    }

    @Test
    public void endsByTheNotificationsCancelAction() throws Exception {
        cancelFromNotification();
        // The cancel may bring a MainActivity to the front, so the check runs on the top activity
        // rather than on main.
        assertEnded((MainActivity) host.top());
    }

    @Test
    public void endsFromTheSettings() {
        SettingsActivity settings = host.launch(SettingsActivity.class, new Intent());
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference clear = fragment.findPreference("pref_clear_alarm");
        // Calls the clear entry's click listener directly, then also expects the alarm_canceld
        // toast.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        host.settle();
        assertEnded((MainActivity) host.top());
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.alarm_canceld)));
    }

    @Test
    public void aCancelledActivityKeepsALaterAlarmOnItsNextStart() throws Exception {
        cancelFromNotification();
        // A new alarm arrives after the cancel and must show.
        AlarmPush.push(host, backend.addAlarm(ALARM, false));
        MainActivity cancelled = (MainActivity) host.top();
        assertEquals("B3", keyword(cancelled));

        // Leaving for settings and coming back resumes the same instance, which must still show
        // B3, so the earlier cancel is not handled a second time.
        host.launch(SettingsActivity.class, new Intent());
        host.back();

        assertEquals(cancelled, host.top());
        assertEquals("B3", keyword(cancelled));
    }

    private void cancelFromNotification() throws Exception {
        // The alarm notification uses id 1, and its first action must be cancel, whose
        // PendingIntent is sent as a tap would send it.
        Notification alarm = shadowOf(notifications()).getNotification(1);
        assertEquals(host.app.getString(R.string.cancel), alarm.actions[0].title);
        alarm.actions[0].actionIntent.send();
        host.settle();
    }
}
