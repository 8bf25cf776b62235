// Local stand-in for the Firebase Realtime Database library (com.google.firebase:firebase-database),
// written for this project because the registry here does not serve it. It implements only the
// members the app calls.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A location in the database. addChildEventListener starts a background thread that reads
 * &lt;base&gt;/&lt;path&gt;.json every 2 s while the database is online (the answer is a JSON object of
 * children, or null) and reports new, changed and vanished children to the listener on the main
 * thread. An HTTP 401 or 403 cancels the listener; other failures are retried on the next poll.
 * removeEventListener stops a listener's polling; it gets no event after that.
 */
public class DatabaseReference {

    private static final String TAG = "DatabaseReference";
    private static final long POLL_INTERVAL_MS = 2000;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    private final FirebaseDatabase database;
    private final String path;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The polling thread of each listener added here and not removed. */
    private final Map<ChildEventListener, Thread> pollers = new ConcurrentHashMap<>();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path != null ? path : "";
    }

    /**
     * Starts polling this location for the listener. Children that already exist are reported
     * as added after the first read.
     *
     * @return the listener
     */
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        Thread poller = new Thread(() -> poll(listener), "FirebaseDatabase-poll-" + path);
        poller.setDaemon(true);
        pollers.put(listener, poller);
        poller.start();
        return listener;
    }

    /**
     * Stops reporting to a listener added to this reference.
     */
    public void removeEventListener(ChildEventListener listener) {
        Thread poller = pollers.remove(listener);
        if (poller != null) {
            poller.interrupt();
        }
    }

    /**
     * Runs the event on the main thread unless the listener was removed before it gets there.
     */
    private void post(ChildEventListener listener, Runnable event) {
        Thread poller = Thread.currentThread();
        mainHandler.post(() -> {
            if (pollers.get(listener) == poller) {
                event.run();
            }
        });
    }

    private void poll(ChildEventListener listener) {
        // Children seen on the last successful read, sorted by key as the database orders them.
        TreeMap<String, JsonElement> known = new TreeMap<>();
        while (true) {
            try {
                database.awaitOnline();
                String url = database.getBaseUrl() + "/" + encodePath(path) + ".json";
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                try {
                    int code = connection.getResponseCode();
                    if (code == 401 || code == 403) {
                        final DatabaseError error = new DatabaseError("Permission denied (HTTP " + code + ") for " + path);
                        post(listener, () -> listener.onCancelled(error));
                        return;
                    }
                    if (code == 200) {
                        known = dispatchChanges(listener, known, readChildren(connection));
                    } else {
                        Log.w(TAG, "Reading " + path + " failed: HTTP " + code);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Log.w(TAG, "Reading " + path + " failed: " + e.getMessage());
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static TreeMap<String, JsonElement> readChildren(HttpURLConnection connection) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        }
        TreeMap<String, JsonElement> children = new TreeMap<>();
        String body = sb.toString().trim();
        if (body.isEmpty()) {
            return children;
        }
        JsonElement root = JsonParser.parseString(body);
        // A location without data reads as null; a leaf value has no children.
        if (root.isJsonObject()) {
            JsonObject object = root.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                children.put(entry.getKey(), entry.getValue());
            }
        }
        return children;
    }

    /**
     * Compares the new read with the last one and posts the events in key order.
     *
     * @return the new state, to compare the next read with
     */
    private TreeMap<String, JsonElement> dispatchChanges(final ChildEventListener listener,
                                                         TreeMap<String, JsonElement> known,
                                                         TreeMap<String, JsonElement> current) {
        Set<String> removed = new HashSet<>(known.keySet());
        removed.removeAll(current.keySet());
        for (final String key : removed) {
            final DataSnapshot snapshot = new DataSnapshot(key, known.get(key));
            post(listener, () -> listener.onChildRemoved(snapshot));
        }

        String previousKey = null;
        for (Map.Entry<String, JsonElement> entry : current.entrySet()) {
            final String previous = previousKey;
            final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
            JsonElement old = known.get(entry.getKey());
            if (old == null) {
                post(listener, () -> listener.onChildAdded(snapshot, previous));
            } else if (!old.equals(entry.getValue())) {
                post(listener, () -> listener.onChildChanged(snapshot, previous));
            }
            previousKey = entry.getKey();
        }
        return current;
    }

    /**
     * URL-encodes each path segment and drops empty ones, so "feedback/a b" becomes
     * "feedback/a%20b".
     */
    private static String encodePath(String path) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        return sb.toString();
    }
}
