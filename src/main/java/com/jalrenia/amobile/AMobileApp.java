/*
 * Sets up process-wide state when the app process starts. onCreate creates the log folder, reads
 * the default shared preferences and builds the rolling file writer. It then fills an empty
 * timeout preference, configures tinylog and attaches the file writer at a level taken from
 * preferences. Finally it records the version code, applies the backend host, chains an
 * uncaught-exception logger and creates the notification channels. The static sharedPref and
 * rollingFileWriter are assigned only in onCreate, so the static addFileWriter methods rely on
 * onCreate having run first.
 */
package com.jalrenia.amobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.jalrenia.amobile.data.Configuration;

import java.io.File;

import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.Logger;
import org.pmw.tinylog.labelers.TimestampLabeler;
import org.pmw.tinylog.policies.DailyPolicy;
import org.pmw.tinylog.policies.Policy;
import org.pmw.tinylog.policies.SizePolicy;
import org.pmw.tinylog.writers.LogcatWriter;
import org.pmw.tinylog.writers.RollingFileWriter;


public class AMobileApp extends MultiDexApplication {

    /**
     * Log folder directly under the external storage root; log.txt inside it is the base name the
     * rolling writer uses.
     */
    private static File outputPath = new File(Environment.getExternalStorageDirectory(), "aMobile_log");
    private static File outputFile = new File(outputPath, "log.txt");

    /**
     * Null until onCreate builds it; addFileWriter(int) passes it to tinylog as it stands.
     */
    public static RollingFileWriter rollingFileWriter;
    public static LogcatWriter logcatWriter = new LogcatWriter();

    private static SharedPreferences sharedPref;

    /**
     * Notification channel IDs; the same strings must be used when posting to these channels.
     */
    public static final String CHANNEL_FOREGROUND_SERVICE = "foreground_service";
    public static final String CURRENT_ALARM = "current_alarm";


    @Override
    public void onCreate() {

        super.onCreate();

        // The result of mkdirs is not checked. If creation fails, the writer later points at a
        // missing folder.
        if (!outputPath.exists()) {
            outputPath.mkdirs();
        }

        //Create interface for preferences from its xml file
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        //Define file for the logger
        rollingFileWriter = new RollingFileWriter(outputFile.getAbsolutePath(),
                5, new TimestampLabeler("yyyy-MM-dd"), new Policy[] {new DailyPolicy(), new SizePolicy(2048000L)});

        //pre-set values in case user hasn't set his values
        if (sharedPref.getString("pref_timeout", "10") == null || sharedPref.getString("pref_timeout", "10").equals("")) {
            // getString already returns "10" when the key is absent, so this branch runs only for
            // a stored empty value, which it overwrites with "10".
            sharedPref.edit().putString("pref_timeout", "10").apply();
        }

        /*
         * Logging
         */
        Configurator.defaultConfig()
                .level(Level.TRACE)
                .formatPattern("{date:yyyy-MM-dd HH:mm:ss} {level} [{thread}-{thread_id}] {class}.{method}():{line} {message}")
                .activate();

        //Add file logger to logging
        addFileWriter();

        /*
         * Set our code version
         */
        Configuration.MAIN_APP_VERSION_CODE = BuildConfig.VERSION_CODE;

        // A push can wake the process before any activity runs: the backend host is set now.
        Configuration.applyBackendHost(sharedPref);

        /*
         * Uncaught exception logger
         */
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured before being replaced, so each crash is logged
        // and then still passed on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                Logger.error(e, e.getMessage());
                defaultHandler.uncaughtException(thread, e);
            }
        });

        createChannels();

        Logger.info("uncaught exception handler registered");
    }

    /**
     * Maps the preference to a file log level: 0 ERROR, 1 WARNING, 2 INFO, 3 DEBUG, 4 TRACE,
     * anything else INFO. For example, 3 gives DEBUG. Each branch removes the writer first, so
     * repeated calls replace the level instead of attaching the writer twice.
     */
    public static void addFileWriter(int preference) {
        switch (preference) {
            case 1:
                Configurator.currentConfig().removeWriter(rollingFileWriter).activate();
                Configurator.currentConfig().addWriter(rollingFileWriter, Level.WARNING).activate();
                break;
            case 2:
                Configurator.currentConfig().removeWriter(rollingFileWriter).activate();
                Configurator.currentConfig().addWriter(rollingFileWriter, Level.INFO).activate();
                break;
            case 3:
                Configurator.currentConfig().removeWriter(rollingFileWriter).activate();
                Configurator.currentConfig().addWriter(rollingFileWriter, Level.DEBUG).activate();
                break;
            case 4:
                Configurator.currentConfig().removeWriter(rollingFileWriter).activate();
                Configurator.currentConfig().addWriter(rollingFileWriter, Level.TRACE).activate();
                break;
            case 0:
                Configurator.currentConfig().removeWriter(rollingFileWriter).activate();
                Configurator.currentConfig().addWriter(rollingFileWriter, Level.ERROR).activate();
                break;
            default:
                Configurator.currentConfig().removeWriter(rollingFileWriter).activate();
                Configurator.currentConfig().addWriter(rollingFileWriter, Level.INFO).activate();
        }
    }

    public static void addFileWriter() {
        // An unset preference reads "4" and gives TRACE. A value that is not an integer makes
        // parseInt throw NumberFormatException.
        addFileWriter(Integer.parseInt(sharedPref.getString("pref_loglevels", "4")));
    }


    private void createChannels() {
        // Channels exist only on Android 8.0 (API 26) and later, so older versions create nothing
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The foreground-service channel hides its badge, while the current-alarm channel
            // below shows one. Both use low importance.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_FOREGROUND_SERVICE, getString(R.string.channel_name_foreground_alarmreceiver), importance);
            mChannel.setDescription(getString(R.string.channel_name_foreground_alarmreceiver_description));
            mChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(mChannel);

            NotificationChannel alarmChannel = new NotificationChannel(CURRENT_ALARM, getString(R.string.channel_name_current_alarm), importance);
            alarmChannel.setDescription(getString(R.string.channel_name_current_alarm_description));
            alarmChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(alarmChannel);
        }
    }
}
