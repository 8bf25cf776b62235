package com.jalrenia.amobile.start;

import android.content.Intent;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.ui.MainActivity;

import org.robolectric.fakes.RoboMenuItem;

import standin.BackendServer;

/** Start options --history and --settings: open those screens from MainActivity's drawer. */
public class HistorySettingsStart {

    /** Pushes one alarm through the backend stand-in as FCM would, then opens the drawer's "history". */
    public static void history(AppHost host, BackendServer backend) {
        String id = backend.addAlarm("{\"isFE2\":\"true\",\"t\":" + System.currentTimeMillis()
                + ",\"keyword\":\"B BMA / Brandmeldeanlage\",\"message\":\"Ausgelöste BMA, Gebäude A\","
                + "\"location_dest\":\"Universitätsstraße 1, 86159 Augsburg\",\"dbId\":\"5757561457868800\"}", false);
        host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.getPackageName())
                .putExtra("type", "ALARM").putExtra("retrieve", id));
        host.settle();
        drawer(host, R.id.history);
    }

    /** Opens the drawer's "settings" (the unlock pattern first when one is stored). */
    public static void settings(AppHost host) {
        drawer(host, R.id.settings);
    }

    private static void drawer(AppHost host, int item) {
        ((MainActivity) host.top()).onNavigationItemSelected(new RoboMenuItem(item));
        host.settle();
    }
}
