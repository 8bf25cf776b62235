/*
 * Drives an alarm through the app under Robolectric. AlarmPush.push hands over an alarm id
 * registered with a local BackendServer, and the tests expect the app to fetch and decrypt the
 * alarm, show it in MainActivity, store it in the history database and raise a notification with
 * sound. setUp fixes the framework clock, creates an AppHost, points pref_backend_url at the
 * started server, marks the wizard done and launches MainActivity; tearDown stops the server. The
 * cases are a normal alarm, a wrong password, an old legacy alarm, an alarm without the isFE2
 * flag, geocoding of missing coordinates or address, and the retry timing of GcmIntentService.
 */
package com.jalrenia.amobile.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.helper.DatabaseHandler;
import com.jalrenia.amobile.start.AlarmPush;
import com.jalrenia.amobile.start.AppHost;
import com.jalrenia.amobile.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.BackendServer;

/** An alarm by push: stand-in, push receiver, GcmIntentService, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    // The framework's clock (TextClock) away from a minute's end; the app's own code reads the real clock.
    static final long NOW = Instant.now().truncatedTo(ChronoUnit.MINUTES).plusSeconds(5).toEpochMilli();
    /**
     * The shared payload uses short keys. "m" contains an escaped newline, so the header is
     * expected to show only "Wohnungsbrand" while the notification text keeps both lines; "b_d" 2
     * is the count expected in objectDangerCount.
     */
    static final String ALARM = "{\"isFE2\":true,\"kw\":\"B3\",\"m\":\"Wohnungsbrand\\n2. OG\","
            + "\"l\":\"Musterstraße 12, 80331 Musterstadt\",\"la\":\"48.1372\",\"ln\":\"11.5755\",\"b_id\":\"7\",\"b_d\":\"2\",\"ids\":\"F1\"}";

    private AppHost host;
    private BackendServer backend;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        SystemClock.setCurrentTimeMillis(NOW);
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // The server gets the app's default password resource, so alarms decrypt with the default
        // settings; wrongPasswordShowsTheDecryptionError breaks this by overriding pref_password.
        backend = new BackendServer(host.app.getString(R.string.pref_default_password));
        prefs.edit().putString("pref_backend_url", backend.start(0)).commit();
        host.wizardDone();
        host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Reads a TextView's current text by id; an empty string is how the tests detect that no alarm
     * was displayed.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pushedAlarmIsShownStoredAndNotified() {
        Uri ringtone = Uri.parse("content://settings/system/alarm_alert");
        prefs.edit().putString("pref_ringtone", ringtone.toString()).commit();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        // Registers a 3000 ms duration for the ringtone URI so ShadowMediaPlayer can prepare that
        // data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, ringtone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer as it is created, so the test can count the
        // players and check their source and stream.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        AlarmPush.push(host, backend.addAlarm(ALARM, false));
        MainActivity main = (MainActivity) host.top();
        // Idles 1 s, reads the elapsed-time clock, then idles 3 s more; the later assertion
        // expects exactly clock + 3, so the display has to advance with the looper's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int clock = LocalTime.parse(text(main, R.id.textClock)).toSecondOfDay(); // time since the alarm
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("B3", text(main, R.id.textView_bottom_keyword));
        assertEquals("Wohnungsbrand", text(main, R.id.textView_header_text));
        assertEquals("Musterstraße 12, 80331 Musterstadt", text(main, R.id.textView_bottom_address));
        assertEquals("2", text(main, R.id.objectDangerCount));
        assertEquals(clock + 3, LocalTime.parse(text(main, R.id.textClock)).toSecondOfDay());
        assertTrue(clock < 60);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_menu).getVisibility());
        assertEquals(1, new DatabaseHandler(host.app).getHistoryCount());
        // notification() fails the test when no posted notification has this title.
        Notification alarm = notification("Eingehender Alarm");
        assertEquals("Wohnungsbrand\n2. OG", alarm.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(host.app.getString(R.string.cancel), alarm.actions[0].title);
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(host.app, ringtone), players.get(0).getDataSource());
        assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());
    }

    @Test
    public void wrongPasswordShowsTheDecryptionError() {
        prefs.edit().putString("pref_password", "falsch").commit();

        AlarmPush.push(host, backend.addAlarm(ALARM, false));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With the wrong password nothing is shown and nothing is stored, and
        // pref_has_current_alarm stays false; the default false in getBoolean lets a missing key
        // pass as well.
        assertEquals(host.app.getString(R.string.error_decrypting_push_alerttitle),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("", text((MainActivity) host.top(), R.id.textView_bottom_keyword));
        assertEquals(0, new DatabaseHandler(host.app).getHistoryCount());
        assertFalse(prefs.getBoolean("pref_has_current_alarm", false));
    }

    @Test
    public void legacyAlarmOlderThanHalfAnHourAsksFirst() {
        // Inserts a "t" timestamp right after the opening brace; 31 minutes is 1,860,000 ms, one
        // minute past the half hour in the test name.
        String old = ALARM.replace("{", "{\"t\":" + (System.currentTimeMillis() - 31 * 60 * 1000L) + ",");

        AlarmPush.push(host, backend.addAlarm(old, true));

        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.oldAlarmMessage), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        MainActivity main = (MainActivity) host.top();
        assertEquals("", text(main, R.id.textView_bottom_keyword));
        // The keyword was still empty before the click; confirming and then settling the host is
        // what brings the alarm onto the screen.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("B3", text(main, R.id.textView_bottom_keyword));
    }

    @Test
    public void alarmThatIsNotFe2IsDropped() {
        // Removing "isFE2":true together with its comma keeps the JSON valid.
        AlarmPush.push(host, backend.addAlarm(ALARM.replace("\"isFE2\":true,", ""), false));

        assertEquals("", text((MainActivity) host.top(), R.id.textView_bottom_keyword));
        assertEquals(0, new DatabaseHandler(host.app).getHistoryCount());
        assertFalse(prefs.getBoolean("pref_has_current_alarm", false));
    }

    @Test
    public void hostGeocoderFillsInWhatTheAlarmLacks() {
        // This push has an address but no coordinates; the test waits up to 2000 ms for
        // pref_target_lat and expects 48.1391 within 1e-4 from the host's geocoder.
        AlarmPush.push(host, backend.addAlarm("{\"isFE2\":true,\"kw\":\"TH\",\"l\":\"Beispielweg 3, 80331 Musterstadt\"}", false));
        // GeocodeTask waits up to 1.2 s for the maps, which never become ready here.
        host.settleUntil(() -> prefs.contains("pref_target_lat"), 2000);
        assertEquals(48.1391f, prefs.getFloat("pref_target_lat", 0), 1e-4);

        // The second push has coordinates only, so the expected address has to come from reverse
        // geocoding.
        AlarmPush.push(host, backend.addAlarm("{\"isFE2\":true,\"kw\":\"TH\",\"la\":\"48.1356\",\"ln\":\"11.5718\"}", false));
        MainActivity main = (MainActivity) host.top();
        String address = "Am Gerätehaus 1, 80331 Musterstadt";
        host.settleUntil(() -> text(main, R.id.textView_bottom_address).equals(address), 2000);
        assertEquals(address, text(main, R.id.textView_bottom_address));
    }

    @Test
    public void laterAlarmOfTheSameServiceStartsItsRetriesWithTheFirstWait() throws Exception {
        String backendUrl = prefs.getString("pref_backend_url", null);
        // Holds nanoTime stamps; a copy-on-write list is used because the server thread adds
        // entries while the test thread reads them.
        List<Long> requests = new CopyOnWriteArrayList<>();
        // Each fetch fails once with 500, then gets the alarm from the stand-in.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/am", ex -> {
            requests.add(System.nanoTime());
            byte[] answer = new byte[0];
            // Odd-numbered requests get an empty body and status 500, where the length -1 means no
            // body; even-numbered ones forward the same path and query to the backend and relay
            // its bytes with 200.
            if (requests.size() % 2 == 0) {
                try (InputStream in = new URL(backendUrl + ex.getRequestURI()).openStream()) {
                    answer = in.readAllBytes();
                }
            }
            ex.sendResponseHeaders(answer.length == 0 ? 500 : 200, answer.length == 0 ? -1 : answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        Configuration.HOST = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // onHandleIntent runs on the test thread here, so the assertions right after it rely
            // on all four requests having finished when both calls return.
            GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
            service.onHandleIntent(new Intent().putExtra("id", backend.addAlarm(ALARM, false)));
            // Replacing F1 with F2 makes the second alarm differ, and the test expects two history
            // entries.
            service.onHandleIntent(new Intent().putExtra("id", backend.addAlarm(ALARM.replace("F1", "F2"), false)));

            assertEquals(4, requests.size());
            assertEquals(2, new DatabaseHandler(host.app).getHistoryCount());
            // The second alarm waits 1 s before its retry, as the first did.
            assertTrue((requests.get(3) - requests.get(2)) / 1_000_000 < 1800);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns the first posted notification whose title matches; assertNotNull with null fails the
     * test, so the final return null is never reached.
     */
    private Notification notification(String title) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        assertNotNull("no notification " + title, null);
        return null;
    }
}
