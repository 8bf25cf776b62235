/*
 * Foreground service driven by the intent action. "START" builds an ongoing low-priority
 * notification that opens MainActivity and promotes the service to the foreground; "STOP" removes
 * the notification and stops the service. FcmBroadcastReceiver sends START on every push.
 * Returning START_STICKY lets the system restart the service after a kill, with a null intent that
 * only logs a warning.
 */
package com.jalrenia.amobile.firebase.messaging;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.ui.MainActivity;

import org.pmw.tinylog.Logger;

public class PersistentForegroundService extends Service {

    private static final String LOG_TAG = "PersistentForegroundService";

    public PersistentForegroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            //Start the persistent Notification and Service
            if (intent.getAction() != null && intent.getAction().equals("START")) {
                Logger.info("Received Start Foreground Intent ");
                Intent notificationIntent = new Intent(this, MainActivity.class);
                // MainActivity opens in a fresh task, and any existing task is cleared first.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 and no flags, so repeated START intents reuse the same
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, 0);

                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher_old);

                // On Android 8 and later the notification goes to channel "foreground_service",
                // which has to be registered before this call.
                Notification notification = new NotificationCompat.Builder(PersistentForegroundService.this, "foreground_service")
                        .setContentTitle("aMobile Alarmempfang")
                        .setTicker("Alarmempfang im Hintergrund wurde aktiviert.")
                        .setContentText("Alarmempfang im Hintergrund aktiv.")
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setColor(ContextCompat.getColor(PersistentForegroundService.this, R.color.notification_accentColor))
                        .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true).build();
                // A fixed notification id means a repeated START replaces the existing
                // notification instead of adding another.
                startForeground(13579,
                        notification);
            }
            //Stop Notification and Service
            else if (intent.getAction() != null && intent.getAction().equals("STOP")) {
                Logger.info("Received Stop Foreground Intent");
                // Passing true also removes the notification.
                stopForeground(true);
                stopSelf();
            } else {
                Logger.warn("No Intent Action found");
            }
        } else {
            Logger.warn("No Intent found");
        }

        // After a sticky restart the service is not in the foreground again until another START
        // arrives.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("In onDestroy");

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }
}
