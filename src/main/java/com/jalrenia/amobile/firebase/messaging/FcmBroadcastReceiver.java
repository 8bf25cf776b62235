/*
 * Handles incoming push broadcasts. It cancels any pending broadcast for this intent, ends the
 * wakeful hold and starts PersistentForegroundService. For a c2dm RECEIVE action with extras, it
 * reads the "retrieve", "type" and "data" extras, decrypts the data and starts GcmIntentService
 * with whatever values are non-null. Other actions, or missing extras, are logged and dropped
 * before the wake lock is taken.
 */
package com.jalrenia.amobile.firebase.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.helper.SymmetricEncryptionController;
import com.jalrenia.amobile.logic.GcmIntentService;
import com.jalrenia.amobile.util.AlarmAlertWakeLock;
import com.google.gson.Gson;

import javax.crypto.BadPaddingException;

import org.pmw.tinylog.Logger;

public class FcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static Gson gson = new Gson();

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A PendingIntent built from the same intent matches any one already scheduled, so cancel
        // removes an alarm set for this broadcast.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
        // Important that the broadcast receiver completes its stuff and deattaches
        completeWakefulIntent(intent);

        Logger.info("************************");
        Logger.info(" FCM Broadcast Received ");
        Logger.info("************************");

        // Start Persistent Notification Service
        Intent startIntent = new Intent(context, PersistentForegroundService.class);
        startIntent.setAction("START");
        context.startService(startIntent);

        Bundle extras = intent.getExtras();

        String messageType = intent.getAction();
        String id = null;
        String json = null;
        String pushType = null;
        // The foreground service is already started above, even when this check rejects the
        // broadcast.
        if (extras != null && !extras.isEmpty() && messageType.equals("com.google.android.c2dm.intent.RECEIVE")) {
            Logger.debug("Broadcast Intent extras: " + extras.toString());
            id = extras.getString("retrieve");
            pushType = extras.getString("type");

            json = extras.getString("data");
            Logger.debug("ID: " + id);
            Logger.debug("pushType: " + pushType);
            Logger.debug("json: " + json);
        } else {
            Logger.error("unknown push type received: " + messageType);
            return;
        }
        // The wake lock is taken only for accepted pushes and is not released in this method.
        AlarmAlertWakeLock.acquireCpuWakeLock(context);
        Intent startServiceIntent = new Intent(context, GcmIntentService.class);
        if (json != null) {
            try {
                final SymmetricEncryptionController decryptionController = new SymmetricEncryptionController(context);
                Logger.info("Starte Status Entschl\u00fcsselung");
                json = decryptionController.getDecryptedMessage(json);
                Logger.debug("Status entschl\u00fcsselt");

            } catch (final NullPointerException ex) {
                Logger.error("error decrypting response", ex);
                json = null;
            } catch (final BadPaddingException ex) {
                Logger.error("error decrypting response", ex);
                json = null;
            } catch (final Exception ex) {
                Logger.error("error decrypting response", ex);
                CrashlyticsWrapper.logMessage("Error decrypting response");
                CrashlyticsWrapper.logException(ex);
                json = null;
            }
            // show an error if decryption failed
            if (json == null) {
                // Shown only when encrypted data was present and could not be decrypted; a push
                // with no data shows nothing.
                Toast.makeText(context, context.getString(R.string.error_decrypting_status_alerttitle), Toast.LENGTH_LONG).show();
            }
        }
        // Attach Intents
        if (id != null) startServiceIntent.putExtra("id", id);

        // Extras are attached only when present, so the service sees absent keys rather than null
        // values.
        if (pushType != null) startServiceIntent.putExtra("pushType", pushType);

        if (json != null) startServiceIntent.putExtra("json", json);

        context.startService(startServiceIntent);
    }

}
