package com.jalrenia.amobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import standin.BackendServer;

/**
 * The start option --alarm FILE [--legacy]: the alarm system's side hands the plain alarm JSON of
 * FILE to the backend stand-in (which stores it encrypted, in recipe L with --legacy, else recipe
 * P), and the push service delivers the push that names it, as Google Play services would.
 */
public class AlarmPush {

    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Stores the alarm of the file in the stand-in, pushes its id and lets five seconds pass. */
    public static void send(AppHost host, BackendServer backend, String file, boolean legacy) throws IOException {
        // The file's JSON as the alarm system sends it: the app wants the text to end with "}".
        String id = backend.addAlarm(Files.readString(Paths.get(file)).trim(), legacy);
        System.out.println("== Alarm " + id + " pushed");
        push(host, id);
        // The alarm screen's clock counts on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle();
    }

    /**
     * Delivers the data message {type: ALARM, retrieve: id} to the app's push receiver as Google
     * Play services does: an ordered broadcast to the package, from a sender that holds the
     * permission the receiver demands; then settles.
     */
    public static void push(AppHost host, String id) {
        String pkg = host.app.getPackageName();
        shadowOf(host.app).grantPermissions("com.google.android.c2dm.permission.SEND");
        Intent push = new Intent(RECEIVE).setPackage(pkg).addCategory(pkg)
                .putExtra("type", "ALARM").putExtra("retrieve", id);
        host.app.sendOrderedBroadcast(push, null);
        host.settle();
    }
}
