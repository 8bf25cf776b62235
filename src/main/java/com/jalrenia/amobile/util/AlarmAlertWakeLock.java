/*
 * Holds one process-wide partial CPU wake lock, created lazily on the first acquire, taken with a
 * two-minute timeout and released on request.
 */
package com.jalrenia.amobile.util;

import android.content.Context;
import android.os.PowerManager;

import org.pmw.tinylog.Logger;

public class AlarmAlertWakeLock {
    private static final String TAG = AlarmAlertWakeLock.class.getName();
    private static PowerManager.WakeLock cpuWakeLock;

    public static void acquireCpuWakeLock(Context context) {
        Logger.info("Acquiring cpu wake lock...");

        // The lock is created once and reused by every later call.
        if (cpuWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        }

        // An already held lock is left alone, so repeated calls neither stack acquisitions nor
        // restart the timeout.
        if (cpuWakeLock.isHeld()) {
            return;
        }

        // two minute timeout
        cpuWakeLock.acquire(2 * 60 * 1000L);

        Logger.info("CPU wake lock acquired");
    }

    public static void releaseCpuLock() {
        Logger.info("Releasing CPU wake lock...");

        // Guards against release before any acquire or after the timeout has already freed the
        // lock.
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
            Logger.info("CPU wake lock released");
        }
    }
}
