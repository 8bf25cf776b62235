/*
 * Fetches the user's own vehicle status from the server's status endpoint and turns a successful
 * reply into a local broadcast. doInBackground makes up to MAX_ATTEMPTS blocking GET requests,
 * waiting exponentially longer between attempts once an HTTP error status has been seen. It leaves
 * either the raw body in statusJSON or a user-facing message in errorText. onPostExecute runs on
 * the main thread and either decrypts and parses the stored body or shows errorText in a snackbar.
 * getStatusUpdate creates a fresh task for each call, because an AsyncTask instance can execute
 * only once.
 */
package com.jalrenia.amobile.logic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.data.FhzStatus;
import com.jalrenia.amobile.exceptions.NoStatusForVehicleEmailException;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.helper.SymmetricEncryptionController;
import com.jalrenia.amobile.ui.helper.SnackbarHelper;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.crypto.BadPaddingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.pmw.tinylog.Logger;

/**
 * Fetches the own status from the server in up to three attempts. On success it decrypts the
 * status and broadcasts it as "com.jaldavo.STATUS".
 */
public class GetStatusFromGAETask extends AsyncTask<Integer, Void, Boolean> {

    /**
     * Raw, still encrypted response body passed from doInBackground to onPostExecute; it is null
     * until a 200 reply arrives.
     */
    String statusJSON;
    private IStatusButtonHandler iStatusButtonHandler;
    private Activity activity;
    private SharedPreferences sharedPref;

    public GetStatusFromGAETask(Activity activity, IStatusButtonHandler iStatusButtonHandler) {
        this.iStatusButtonHandler = iStatusButtonHandler;
        this.activity = activity;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Retry state lives in instance fields, which works because each instance runs once; waitTime
     * is doubled in place before every wait, giving sleeps of 2000 ms and then 4000 ms.
     */
    int MAX_ATTEMPTS = 3;
    int attempt = 0;
    int waitTime = 1000;

    private String errorText = "";

    protected Boolean doInBackground(Integer... params) {
        // backOff is only set after a non-200 HTTP status, so attempts that end in an exception
        // retry at once unless an earlier attempt already got an error status.
        boolean backOff = false;

        while (attempt < MAX_ATTEMPTS) {
            try {
                if (backOff) {
                    Logger.info("Waiting for " + (waitTime / 1000) + " seconds.");
                    // waitTime is doubled before the sleep, so the log line shows the previous
                    // value: it prints 1 second ahead of a 2000 ms sleep and 2 seconds ahead of a
                    // 4000 ms sleep. An interrupt during the sleep lands in the generic catch and
                    // counts as a failed attempt.
                    Thread.sleep(waitTime *= 2);
                }

                // Do the GET
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet();
                // Email and FCM token identify the requester; missing preferences become empty
                // strings and the request is still sent.
                String email = sharedPref.getString("pref_gmail", "");
                String deviceId = sharedPref.getString("fcm_token", "");
                get.setURI(new URI(Configuration.HOST + "/am/status?email=" + URLEncoder.encode(email, "UTF-8")
                        + "&token=" + deviceId));

                HttpResponse response = client.execute(get);
                int statusCode = response.getStatusLine().getStatusCode();

                // Only 200 ends the loop with success. 401 and 404 choose specific messages for
                // errorText, any other code chooses a generic one, and all three enable the
                // back-off.
                if (statusCode == 200) {
                    Logger.info(statusCode + " - Received response from GAE ");

                    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    // The connection manager is shut down here because the return skips the
                    // shutdown after the if chain.
                    client.getConnectionManager().shutdown();

                    this.statusJSON = sb.toString();
                    Logger.info("Response: " + statusJSON);
                    return true;
                } else if (statusCode == 401) {
                    Logger.error(response + " - " + activity.getString(R.string.statuspanel_gae_401));
                    errorText = activity.getString(R.string.statuspanel_gae_401);
                    backOff = true;
                } else if (statusCode == 404) {
                    Logger.error(response + " - " + activity.getString(R.string.statuspanel_gae_404));
                    errorText = activity.getString(R.string.statuspanel_gae_404);
                    backOff = true;
                } else {
                    Logger.error(response + " - " + activity.getString(R.string.error_getstatus_gae));
                    errorText = activity.getString(R.string.error_getstatus_gae);
                    backOff = true;
                }
                // Releases the client's connections after a non-200 reply, before the next attempt
                // builds a new client.
                client.getConnectionManager().shutdown();
            } catch(UnknownHostException e) {
                Logger.error(e);
                errorText = activity.getString(R.string.error_getstatus_gae);
            } catch (Exception e) {
                Logger.error("Error in HTTP GET " + e.toString());
                errorText = activity.getString(R.string.error_getstatus_gae);
            }
            // Every attempt that did not return counts, whether it ended in an error status or an
            // exception.
            attempt++;
        }
        // errorText now holds the message from the last failed attempt.
        return false;
    }

    protected void onPostExecute(Boolean result) {
        if (result) {
            // Decryption and the broadcast only happen when a handler was supplied; the handler
            // itself is not called, so a task created with a null handler ends without
            // broadcasting even after a 200 reply.
            if (iStatusButtonHandler != null) {
                // FHZStatus aus JSON String erzeugen
                try {
                    // A body containing ":404," is treated as a not-found reply before any
                    // decryption and routed to the snackbar in the
                    // NoStatusForVehicleEmailException handler.
                    if (statusJSON.contains(":404,")) {
                        throw new NoStatusForVehicleEmailException();
                    }
                    SymmetricEncryptionController encryptionController = new SymmetricEncryptionController(activity);

                    Logger.debug("Starting status decryption");
                    String decryptedJsonData = encryptionController.getDecryptedMessage(statusJSON);
                    Logger.debug("Finished status decryption");
                    Logger.debug(decryptedJsonData);

                    Logger.debug("Sending Status Broadcast...");
                    Intent fhzStatusIntent = new Intent();
                    fhzStatusIntent.setAction("com.jaldavo.STATUS");
                    // The decrypted JSON becomes an FhzStatus marked as the user's own status, and
                    // it is sent with setKeepFhzNameFromDB(true) to receivers of
                    // "com.jaldavo.STATUS".
                    FhzStatus fhzStatus = FhzStatus.fromJson(decryptedJsonData);
                    fhzStatus.setIsOwnStatus(true);
                    fhzStatus.setKeepFhzNameFromDB(true);
                    Logger.debug(fhzStatus.toString());
                    fhzStatusIntent.putExtra("STATUS", fhzStatus);
                    activity.sendBroadcast(fhzStatusIntent);

                } catch (NoStatusForVehicleEmailException e) {
                    Logger.error(e.getMessage(), e);
                    SnackbarHelper.showSnackbar(activity.findViewById(R.id.drawer_layout),"Status konnte nicht abgerufen werden, bitte Email in aMobile und FE2" +
                            " prüfen und Status aus FE2 schicken!",Snackbar.LENGTH_LONG,activity.getString(R.string.close),ContextCompat.getColor(activity, R.color.red), ContextCompat.getColor(activity, R.color.activity_background_dark));

                } catch (NullPointerException e) {
                    Logger.error(e.getMessage(), e);
                } catch (BadPaddingException ex) {
                    Logger.error("error decrypting response", ex);
                }
                catch(IllegalArgumentException ex) {
                    SnackbarHelper.showSnackbar(activity.findViewById(R.id.drawer_layout),"Status konnte nicht emfpangen werden, Password ist leer",Snackbar.LENGTH_LONG,activity.getString(R.string.close),ContextCompat.getColor(activity, R.color.red), ContextCompat.getColor(activity, R.color.activity_background_dark));
                    Logger.error("Status konnte nicht emfpangen werden, Password ist leer", ex);
                }
                catch (Exception e) {
                    CrashlyticsWrapper.logException(e);
                    Logger.error(e.getMessage(), e);
                }
            }
        } else {
            // The snackbar shows whichever message the last failed attempt put into errorText.
            SnackbarHelper.showSnackbar(activity.findViewById(R.id.drawer_layout),errorText,Snackbar.LENGTH_LONG,activity.getString(R.string.close),ContextCompat.getColor(activity, R.color.red), ContextCompat.getColor(activity, R.color.activity_background_dark));
            Logger.error("Get status from GAE failed after " + MAX_ATTEMPTS + " tries");
        }
    }

    /**
     * Entry point; it starts a new task on AsyncTask's default executor and passes no params.
     */
    public static void getStatusUpdate(Activity activity, IStatusButtonHandler iStatusButtonHandler) {
        Logger.debug("GAE STATUS");
        new GetStatusFromGAETask(activity, iStatusButtonHandler).execute();
    }
}
