package com.jalrenia.amobile.data;

/**
 * App-wide constants and a few mutable static settings.
 */
public class Configuration {

    /**
     * The email address the user entered
     */
    public static final String PREF_KEY_EMAIL = "email";

    /**
     * Indicates if this device is already registered
     */
    public static final String PREF_KEY_REGISTERED = "reg_status";

    /**
     * The serial number of this device
     */
    public static final String PREF_KEY_SERIAL = "serial";

    /**
     * The name of the hardware token owned by the account for this device
     */
    public static final String PREF_KEY_HWTOKEN = "hwtoken";

    /**
     * Indicates if this device is for an fe2 user
     */
    public static final String _PREF_KEY_ISFE2 = "isFE2";

    public static final boolean DEV_SETTINGS = false;

    /**
     * Read only once, while HOST is built. Changing it later alters neither HOST nor
     * ALAMOS_CP_URL.
     */
    public static String PREF_APPENGINE_VERSION = "";

    public static String HOST = "https://" + PREF_APPENGINE_VERSION + "app-server.example";

    /**
     * Sets HOST from the settings: pref_backend_url when it is set, else the App Engine host of
     * pref_gae_version. Called at process start and in MainActivity.onStart.
     */
    public static void applyBackendHost(android.content.SharedPreferences sharedPref) {
        // A non-empty version such as "v2" becomes the prefix "v2-dot-", which selects that App
        // Engine version through the host name. An empty version leaves the default host.
        Configuration.PREF_APPENGINE_VERSION = sharedPref.getString("pref_gae_version", "");

        if (!Configuration.PREF_APPENGINE_VERSION.equals(""))
            Configuration.PREF_APPENGINE_VERSION = Configuration.PREF_APPENGINE_VERSION + "-dot-";

        Configuration.HOST = "https://" + Configuration.PREF_APPENGINE_VERSION + "alamos-backend.ey.r.appspot.com";

        String backendUrl = sharedPref.getString("pref_backend_url", "");
        if (backendUrl != null && !backendUrl.trim().isEmpty())
            Configuration.HOST = backendUrl.trim();
    }

    /**
     * The minimum time in milliseconds between two updates of the location
     */
    public static final long LOCATION_UPDATE_TIME = 3000L;

    /**
     * The minimum distance in meters between two updates of the location
     */
    public static final long LOCATION_UPDATE_DISTANCE = 10L;

    /**
     * Multiplier applied to LOCATION_UPDATE_TIME
     */
    public static final long LOCATION_UPDATE_TIME_MODIFIER = 1L;

    /**
     * The URL of the control pad
     */
    public static final String ALAMOS_CP_URL = HOST + "/cp";

    /**
     * Result code: the account is unlicensed
     */
    public static final int RESULT_UNLICENSED = -1;

    /**
     * Error contacting the license server
     */
    public static final int RESULT_NO_INET_CONNECTION = 0;

    /**
     * The license type of an account
     */
    public static final String APP_ENGINE_LICENSE_TYPE = "APP_AML";

    /**
     * Indicates the install folder for the log file
     */
    public static final String LOG_OUTPUT_FOLDER_NAME = "aMobile_log";

    /**
     * Defines the class to start after a successful registration.
     */
    public static Class<?> classToStartAfterSuccessfulReg = null;

    public static final String ALARM_TIMEOUT = "10";

    public static final long PREF_FIREBASE_TIMEOUT = 1800;
    // Firebase data
    public static final String PREF_FIREBASE_RTDB_URL = "https://realtime-db.example";
    public static final String PREF_FIREBASE_RTDB_NAME = "OnlineServices";
    public static final String PREF_FIREBASE_RTDB_ID = "YOUR_FIREBASE_APP_ID";


    /**
     * Mutable and 0 until assigned.
     */
    public static int MAIN_APP_VERSION_CODE = 0;
}
