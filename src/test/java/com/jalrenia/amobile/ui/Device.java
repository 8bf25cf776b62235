package com.jalrenia.amobile.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.helper.StatusController;
import com.jalrenia.amobile.logic.FeedbackUpdateTask;
import com.jalrenia.amobile.start.AppHost;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/**
 * A device for the tests: past the setup wizard, the backend stand-in as its server, and an
 * account registered with it (pref_gmail and fcm_token, stored by the stand-in as POST /am does).
 */
public class Device {

    public static final String EMAIL = "wache@example.org";
    public static final String TOKEN = "token-4711";

    public final AppHost host = new AppHost();
    public final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    public final BackendServer backend = new BackendServer(host.app.getString(R.string.pref_default_password));
    public final String url;

    public Device() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Process-wide singletons outlive one test's application.
        ReflectionHelpers.setStaticField(StatusController.class, "INSTANCE", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FirebaseDatabase.class, "INSTANCES").clear();
        FeedbackUpdateTask.taskIsRunning = false;
        MainActivity.isDemoAlarm = false;
        ReflectionHelpers.<AtomicInteger>getStaticField(MainActivity.class, "times_alarmtext_view_hit").set(0);
        MainActivity.IS_ACTIVE = false;
        url = backend.start(0);
        System.setProperty("firebase.database.url", url);
        prefs.edit().putString("pref_backend_url", url).putBoolean("pref_first_start", false)
                .putBoolean("pref_tutorial_already_shown", true)
                .putString("pref_gmail", EMAIL).putString("fcm_token", TOKEN).commit();
        post("/am", "application/json", "{\"email\":\"" + EMAIL + "\",\"token\":\"" + TOKEN + "\",\"isFCM\":true}");
    }

    /** Stores the alarm as the current one, as GcmIntentService does after its push (due in 10 min). */
    public void currentAlarm(String alarmJson) {
        prefs.edit().putBoolean("pref_has_current_alarm", true).putString("pref_current_alarm", alarmJson)
                .putString("pref_current_feedback_id", AlarmData.parseFromJson(alarmJson, false).getFeedbackID())
                .putLong("pref_current_alarm_due", System.currentTimeMillis() + 600000).commit();
    }

    /** The message view of the newest snackbar on the activity's screen, or null. */
    public static TextView snackbar(Activity activity) {
        return last(activity.getWindow().getDecorView(), null);
    }

    private static TextView last(View view, TextView found) {
        if (view.getId() == R.id.snackbar_text) {
            found = (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = last(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Posts the body to the stand-in and returns the HTTP status. */
    public int post(String path, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setDoOutput(true);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }
}
