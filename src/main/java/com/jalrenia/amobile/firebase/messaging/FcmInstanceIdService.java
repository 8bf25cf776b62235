/*
 * Keeps the server's record of this device's FCM token and email up to date. onNewToken reads the
 * saved email and, when one is set, calls sendRegistrationToServer. That method posts a JSON body
 * with email, token and isFCM to Configuration.HOST + "/am" on an AsyncTask, making up to five
 * attempts. On success it broadcasts FCM_REG_SUCCESS and saves token and email; otherwise it
 * broadcasts FCM_REG_FAILED. The static sharedPrefs is shared by both paths, and onPreExecute
 * fills it when sendRegistrationToServer is called before onNewToken has run.
 */
package com.jalrenia.amobile.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.pmw.tinylog.Logger;

public class FcmInstanceIdService extends FirebaseMessagingService {

    public static final String FCM_REG_SUCCESS = "FCM_REG_SUCCESS";
    public static final String FCM_REG_FAILED = "FCM_REG_FAILED";
    /**
     * Static, so it outlives the service instance and is reused by every later registration task.
     */
    private static SharedPreferences sharedPrefs;

    @Override
    public void onNewToken(String token) {
        String refreshedToken = token;
        Logger.warn("******************************************");
        Logger.warn("* Refreshed token: " + refreshedToken + "*");
        Logger.warn("******************************************");

        // Register Token if Mail is set
        String mailAddress = null;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mailAddress = sharedPrefs.getString("pref_gmail", "");
        // The default "" means no email has been saved, and then no registration is attempted.
        if (!mailAddress.isEmpty()) {
            sendRegistrationToServer(this, refreshedToken, mailAddress, false);
        }
    }

    public static void sendRegistrationToServer(final Context context, final String fcm_token, final String mailAdress, final boolean deleteToken) {
        // onPreExecute and onPostExecute run on the main thread; only doInBackground runs on a
        // worker thread, so the network call stays off the UI thread.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                // Erstelle Shared Preferences wenn noch nicht da
                if (sharedPrefs == null) {
                    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Logger.info("Starting Registration at FCM.");
                    boolean registrationError = false;
                    // Doubled before each retry of this call: the sleeps are 2, 4, 8 and 16 s.
                    int waitTime = 1000;
                    // Let's try this registration 5 times.
                    for (int i = 0; i < 5; i++) {
                        // The first pass never waits; registrationError is set at the end of every
                        // pass that did not return success, including passes that threw.
                        if (registrationError) {
                            Logger.error("There was a problem contacting the GoogleAppEngine Server.");
                            Logger.error("Waiting for " + waitTime / 1000 + " seconds.");
                            try {
                                waitTime *= 2;
                                // An interrupted sleep is logged and the next attempt starts at
                                // once.
                                Thread.sleep(waitTime);
                            } catch (InterruptedException e) {
                                Logger.error(e.getMessage());
                                CrashlyticsWrapper.logException(e);
                            }
                        }

                        try {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("email", mailAdress);
                            jsonObj.put("token", fcm_token);
                            jsonObj.put("isFCM", true);
                            Logger.debug("Registration JSON: " + jsonObj.toString());
                            // And send it off via our server.
                            URL url = new URL(Configuration.HOST + "/am");
                            URLConnection conn = url.openConnection();
                            // Enabling output makes an HTTP connection send a POST.
                            conn.setDoOutput(true);
                            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                            wr.write(jsonObj.toString());
                            wr.flush();
                            wr.close();
                            // For HTTP error statuses getInputStream throws IOException, which
                            // counts as a failed attempt below.
                            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuffer retMsg = new StringBuffer();
                            String line;
                            while ((line = rd.readLine()) != null) {
                                retMsg.append(line);
                            }
                            rd.close();

                            Logger.info("received from server: " + retMsg.toString());

                            //Wenn Nachricht gesendet wurde
                            if (retMsg.toString().contains("OK")) {
                                Logger.info("Successfully registered device with GAE");
                                return true;
                            } else if (retMsg.toString().contains("601")) {
                                // The server has indicated that either the fcm_token or the given email
                                // (or both) are missing. Retrying would not help, so stop here.
                                Logger.error("Either token or email is missing! Please contact support!");
                                // Setting i to 5 ends the loop after this pass, so the method
                                // falls through to return false without further waits.
                                i = 5;
                            } else {
                                Logger.error("Registration failed: " + retMsg.toString());
                            }

                        } catch (IOException e) {
                            Logger.error("Registration failed: " + e.getMessage(), e);
                        } catch (JSONException e) {
                            Logger.error("Registration failed (JSON): " + e.getMessage(), e);
                        }
                        registrationError = true;
                    }
                } catch (Exception e) {
                    Logger.error("Unexpected error in GCMController: " + e.getMessage(), e);
                    CrashlyticsWrapper.logException(e);
                    return false;
                }
                // Reached after five failed attempts or a "601" reply.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean response) {
                // Unboxing is safe here because doInBackground returns only true or false.
                if (response == true) {

                    //Send Notification to Registration Fragment
                    if (context != null) {
                        context.sendBroadcast(new Intent(FCM_REG_SUCCESS));
                    }

                    // Token and email are saved only after success, so a failed registration
                    // leaves the previously saved values.
                    Logger.info("New FCM Token sent to server");
                    //Save last used Token in shared preferences
                    sharedPrefs.edit().putString("fcm_token", fcm_token).putString("pref_gmail", mailAdress).apply();

                } else {
                    //Send Failed Notification to Registration Fragment
                    if (context != null) {
                        // Only the failure broadcast carries an extra, "result" set to false.
                        Intent fcmIntent = new Intent(FCM_REG_FAILED);
                        fcmIntent.putExtra("result", false);
                        context.sendBroadcast(fcmIntent);
                    }

                    Logger.info("FCM Token not sent to server");
                }
            }
        }.execute(null, null, null);
    }
}
