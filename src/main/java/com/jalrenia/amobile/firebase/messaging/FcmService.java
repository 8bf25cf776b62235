package com.jalrenia.amobile.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.pmw.tinylog.Logger;

/**
 * Only logs incoming messages. Nothing here forwards a message or starts any processing.
 */
public class FcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only logs the received message.
        Logger.debug("From: " + remoteMessage.getFrom());
        Map<String, String> data = remoteMessage.getData();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.debug("Message data payload: " + data);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // getNotification() is null for data-only messages.
            Logger.debug("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }
}
