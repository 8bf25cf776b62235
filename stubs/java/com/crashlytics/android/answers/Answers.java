// Local stand-in for the Crashlytics Answers library (com.crashlytics.android.answers), written
// for this project because no package registry serves it. It implements only the members the
// app calls: getInstance() and logCustom(CustomEvent). Events are written to the log, nothing is
// sent anywhere.
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Entry point for custom analytics events. This stand-in only logs them.
 */
public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Logs the event; null is ignored.
     */
    public void logCustom(CustomEvent event) {
        if (event != null) {
            Log.i(TAG, "Custom event: " + event);
        }
    }
}
