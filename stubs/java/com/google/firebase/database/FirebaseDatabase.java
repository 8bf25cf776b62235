// Local stand-in for the Firebase Realtime Database library (com.google.firebase:firebase-database),
// written for this project because the registry here does not serve it. It implements only the
// members the app calls.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The database of one FirebaseApp. The base URL is the system property firebase.database.url
 * when set, else the app's FirebaseOptions.getDatabaseUrl(). Listeners poll only while the
 * database is online; goOffline() pauses them and goOnline() resumes them.
 */
public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final String baseUrl;
    private boolean online = true;

    private FirebaseDatabase(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @return the database of the app, created on the first call and cached per app name
     */
    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        FirebaseDatabase database = INSTANCES.get(app.getName());
        if (database == null) {
            String url = System.getProperty("firebase.database.url");
            if (url == null || url.trim().isEmpty()) {
                url = app.getOptions().getDatabaseUrl();
            }
            if (url == null || url.trim().isEmpty()) {
                throw new IllegalStateException("No database URL for app " + app.getName());
            }
            url = url.trim();
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            database = new FirebaseDatabase(url);
            INSTANCES.put(app.getName(), database);
        }
        return database;
    }

    /**
     * @param path a slash-separated path below the root, e.g. "feedback/123"
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    public synchronized void goOnline() {
        online = true;
        notifyAll();
    }

    public synchronized void goOffline() {
        online = false;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Blocks the calling poller thread while the database is offline.
     */
    synchronized void awaitOnline() throws InterruptedException {
        while (!online) {
            wait();
        }
    }
}
