/*
 * Runs the app on this machine inside one Robolectric test. main hands its arguments over through
 * a system property, and JUnit runs Run. Run starts a local BackendServer, writes the preferences
 * the options ask for, launches MainActivity and then drives the chosen scenes in a fixed order.
 * show prints and draws whatever screen is in front at the end.
 */
package com.jalrenia.amobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/**
 * Starts the app here, under Robolectric, as Android would: the application's onCreate, then the
 * launcher activity, with the backend stand-in on loopback; the host's part is {@link AppHost}.
 * Prints what the screen shows and writes a screenshot. Options (see README):
 * --osm, --first-start, --screenshot FILE.
 */
public class AppStart {

    /** Passed as a system property: Robolectric loads this class again in its own class loader. */
    static List<String> options = new ArrayList<>(Arrays.asList(System.getProperty("amobile.start", "").split("\n")));

    public static void main(String[] args) {
        // This must come before runClasses, because the copy of this class in Robolectric's loader
        // builds options from this property when it loads; arguments are joined by newlines, so
        // the split gives them back one per element.
        System.setProperty("amobile.start", String.join("\n", args));
        // Each failure prints its stack trace and makes the exit status 1; a passing run exits
        // with 0.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Returns the argument right after the first occurrence of name, whatever it is, or fallback
     * when name is absent or last: for --sms alarm.json it gives alarm.json.
     */
    static String option(String name, String fallback) {
        int i = options.indexOf(name);
        return i >= 0 && i + 1 < options.size() ? options.get(i + 1) : fallback;
    }

    /**
     * Native graphics make root.draw in show paint real pixels, and the qualifiers fix the screen
     * at 411 by 731 dp.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h731dp")
    public static class Run {

        @Test
        public void run() throws Exception {
            // Robolectric's clock starts at 1970: the host's clock shows the real time.
            SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
            AppHost host = new AppHost();
            Context app = host.app;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            BackendServer backend = new BackendServer(app.getString(R.string.pref_default_password));
            // The returned URL is published twice before launch: as the firebase.database.url
            // system property and as the pref_backend_url preference.
            String url = backend.start(0);
            System.setProperty("firebase.database.url", url);
            SharedPreferences.Editor settings = prefs.edit().putString("pref_backend_url", url);
            if (options.contains("--osm")) {
                settings.putString("pref_map", "2").putString("pref_map_detail", "2");
            }
            if (!options.contains("--first-start")) {
                host.wizardDone();
            }
            if (options.contains("--tutorial")) {
                settings.putBoolean("pref_tutorial_already_shown", false);
            }
            // All option preferences are committed here, before launch, so MainActivity already
            // finds them when it is created.
            settings.commit();
            // The finally block stops the BackendServer even when a scene throws; the exception
            // still fails the test and so sets the exit status.
            try {
                host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
                // Scenes run in this order whatever order the arguments came in, each on the
                // screen the previous one left; --navigate, for instance, taps the address bar
                // that --map-alarm filled.
                if (options.contains("--map-alarm")) MapAlarmStart.alarm(host);
                if (options.contains("--navigate")) MapAlarmStart.navigate(host);
                if (options.contains("--setup")) SetupWizardStart.run(host, option("--setup", "wache@example.org"));
                if (options.contains("--tutorial")) MainScreenStart.tutorial(host);
                if (options.contains("--demo")) MainScreenStart.demo(host);
                if (options.contains("--history")) HistorySettingsStart.history(host, backend);
                if (options.contains("--settings")) HistorySettingsStart.settings(host);
                if (options.contains("--sms")) SmsDelivery.send(host, option("--sms", null));
                if (options.contains("--alarm")) AlarmPush.send(host, backend, option("--alarm", null), options.contains("--legacy"));
                if (options.contains("--status")) StatusPush.fromFile(host, backend, option("--status", ""));
                show(host, new File(option("--screenshot", "target/start/screen.png")));
            } finally {
                backend.stop();
            }
        }
    }

    /** Prints the texts of the screen in front, its dialog, toast, notifications and outside intents. */
    static void show(AppHost host, File screenshot) throws Exception {
        Activity activity = host.top();
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView(), activity);
        // getLatestDialog returns the most recently created dialog, which may already be
        // dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            printTexts(dialog.getWindow().getDecorView(), activity);
        }
        // Unlike the dialog, the latest toast is printed whether or not it is still on screen.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted during the run is listed, with title and text read from its
        // extras.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("== Notification: " + notification.extras.get(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.get(Notification.EXTRA_TEXT));
        }
        for (Intent intent : host.external) {
            System.out.println("== To another app: " + intent);
        }
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a root that was never laid out
        // still gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // The white fill shows behind views without a background, which would otherwise be
        // transparent in the PNG.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare name such as screen.png a parent directory, where
        // getParentFile would otherwise return null.
        screenshot.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + screenshot.getPath());
    }

    /**
     * Walks the tree depth first in child order, printing one line per visible TextView with text;
     * Buttons and EditTexts count too, since they extend TextView.
     */
    static void printTexts(View view, Context context) {
        // A view that is not VISIBLE skips its whole subtree, even children that are themselves
        // VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A view without an id (View.NO_ID is -1) prints as a dash, any other as its resource
            // entry name; newlines become spaces so each view keeps one line.
            String id = view.getId() > 0 ? context.getResources().getResourceEntryName(view.getId()) : "-";
            System.out.println("  " + id + ": " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), context);
            }
        }
    }
}
