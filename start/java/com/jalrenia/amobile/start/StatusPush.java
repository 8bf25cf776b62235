package com.jalrenia.amobile.start;

import android.content.Intent;

import com.jalrenia.amobile.firebase.messaging.FcmBroadcastReceiver;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.BackendServer;

/**
 * The start option --status FILE: the stand-in encrypts the vehicle status (FhzStatus JSON) as
 * the alarm system does, and the STATUS push reaches the app's push receiver.
 */
public class StatusPush {

    /** Reads the status JSON from the file and delivers it. */
    public static void fromFile(AppHost host, BackendServer backend, String file) throws Exception {
        deliver(host, backend, Files.readString(Paths.get(file)));
    }

    /** Delivers {type: STATUS, data: flat envelope of the JSON} to FcmBroadcastReceiver and settles. */
    public static void deliver(AppHost host, BackendServer backend, String statusJson) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(host.app, FcmBroadcastReceiver.class)
                .putExtra("type", "STATUS")
                .putExtra("data", backend.encryptStatus(statusJson));
        host.app.sendBroadcast(push);
        host.settle();
    }
}
