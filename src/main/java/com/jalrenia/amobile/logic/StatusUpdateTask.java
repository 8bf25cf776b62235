/*
 * Sends one status change of the user's vehicle to the server and mirrors it locally. A task is
 * built either for the UI, with the status button, progress bar, location and reason, or for
 * background use with only a Context, and isBackground decides whether any views are touched.
 * onPreExecute swaps the button for the progress bar. doInBackground checks connectivity, then
 * sends an encrypted JSON document by HTTP PUT up to MAX_ATTEMPTS times. onPostExecute broadcasts
 * the sent status or reports errorText, then restores the button. statusUpdate is the UI entry
 * point and runs the task on the thread pool.
 */
package com.jalrenia.amobile.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.data.FhzStatus;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.helper.InternetConnectionChecker;
import com.jalrenia.amobile.helper.SymmetricEncryptionController;
import com.jalrenia.amobile.ui.helper.SnackbarHelper;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.pmw.tinylog.Logger;

/**
 * Sends one status change to the server in up to three attempts. On success it broadcasts the
 * change locally as "com.jaldavo.STATUS".
 */
public class StatusUpdateTask extends AsyncTask<Integer, Void, Boolean> {

    private Activity activity;
    private Button statusButton;
    private ProgressBar statusProgress;
    private String status;
    private IStatusButtonHandler iStatusButtonHandler;
    private String fhzName;
    private String fhzAddress;
    /**
     * Plain payload of the latest attempt; onPostExecute turns it into the broadcast FhzStatus, so
     * it is always set when doInBackground returns true.
     */
    private JSONObject data;
    private long timestamp;
    /**
     * Null for background tasks, so those never send coordinates.
     */
    private Location location;
    private SharedPreferences sharedPref;
    private boolean isBackground = false;
    private Context context;
    private String reason;

    public StatusUpdateTask(Activity activity, Button statusButton, ProgressBar statusProgress,
                            String status, IStatusButtonHandler iStatusButtonHandler,
                            String fhzName, String fhzAddress, long timestamp, Location location, String reason) {
        this.activity = activity;
        this.statusButton = statusButton;
        this.statusProgress = statusProgress;
        this.status = status;
        this.fhzName = fhzName;
        this.fhzAddress = fhzAddress;
        this.timestamp=timestamp;
        this.iStatusButtonHandler = iStatusButtonHandler;
        this.location = location;
        this.reason = reason;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    //Used for background updates
    public StatusUpdateTask(String status, boolean isBackground, String fhzName, String fhzAddress, Context context, long timestamp){
        this.status=status;
        this.isBackground = isBackground;
        this.fhzName=fhzName;
        this.fhzAddress=fhzAddress;
        this.timestamp=timestamp;
        this.context = context;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Back-off is switched on after every failed attempt, exceptions included, so with three
     * attempts the sleeps are 2000 ms before the second and 4000 ms before the third.
     */
    private int MAX_ATTEMPTS = 3;
    private int attempt = 0;
    private int waitTime = 1000;

    private String errorText = "";

    protected void onPreExecute() {
        super.onPreExecute();

        // Disabling the button also stops statusUpdate from starting a second task until
        // onPostExecute enables it again.
        if(!isBackground) {
            // Hide status button, show progess bar
            statusButton.setEnabled(false);
            statusButton.setVisibility(View.GONE);
            statusProgress.setVisibility(View.VISIBLE);
        }
    }

	protected Boolean doInBackground(Integer... params) {
		boolean backOff = false;

        boolean hasConnection;
        // Exactly one of context and activity is set, depending on the constructor; the same
        // choice is made for encryption, the error text and the broadcast.
        if(context != null) {
            hasConnection = InternetConnectionChecker.haveNetworkConnection(context);
        }else {
            hasConnection = InternetConnectionChecker.haveNetworkConnection(activity);
        }
        // Without a connection no request is made and errorText stays empty, so the resource
        // message set below is used.
        if (hasConnection) {
		// Send status change to GAE
		while (attempt < MAX_ATTEMPTS) {
			try {
				if (backOff) {
					Logger.info("Waiting for " + (waitTime / 1000) + " seconds.");					
					Thread.sleep(waitTime *= 2);
				}

				// Rebuilt on every attempt, so the timestamp records the time of that attempt.
				data = new JSONObject();
				data.put("source", "aMobile");
				data.put("status", status);
				data.put("name", fhzName);
				data.put("address", fhzAddress);

                // Coordinates are only added when a location is known and the user enabled sending
                // them on status changes.
                if(location != null&&sharedPref.getBoolean("pref_statuspanel_send_coords_on_change", false)) {
                    data.put("lat", location.getLatitude());
                    data.put("lng", location.getLongitude());
                }
                // org.json removes a key when put is given null, so background tasks, whose reason
                // is null, send no reason field.
                data.put("reason", reason);
				data.put("timestamp",System.currentTimeMillis());


                SymmetricEncryptionController encryptionController;
                if(this.context != null) {
                    encryptionController = new SymmetricEncryptionController(context);
                }else{
                    encryptionController =  new SymmetricEncryptionController(activity);
                }
                Logger.debug("Starting status encryption");

                // Only the encrypted object is sent; data stays plain for the local broadcast.
                JSONObject encryptedObject = encryptionController.getEncryptedObject(data);

                Logger.debug("Finished status encryption");

                URL url = new URL(Configuration.HOST + "/am/status?email="
                        + URLEncoder.encode(sharedPref.getString("pref_gmail", ""), "UTF-8") + "&token=" + sharedPref.getString("fcm_token", ""));
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setDoOutput(true);
                httpCon.setRequestMethod("PUT");
                httpCon.setRequestProperty("Content-Type", "application/json");
                OutputStreamWriter out = new OutputStreamWriter(
                        httpCon.getOutputStream());
                out.write(encryptedObject.toString());
                out.flush();
                out.close();
				// getResponseCode completes the request and reads the status; only 200 counts as
				// success, and its body is read just for logging.
				if (httpCon.getResponseCode() == 200) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    Logger.info("received from server: " + sb.toString());
					Logger.info("Successfully sent status to GAE");
					return true;
				} else {
					Logger.error("Send status failed: " + httpCon.getResponseCode());
					httpCon.disconnect();
				}
			} catch (IOException ioex){
                errorText = "Probleme bei der Internetverbindung";
            }catch (Exception e) {
				Logger.error(e.getMessage(), e);
                CrashlyticsWrapper.logException(e);
			}
			attempt++;
			backOff = true;
		}
            // After all attempts fail despite a connection, the connection-problem message is
            // shown whatever the last cause was.
            errorText = "Probleme bei der Internetverbindung";
        }
        // Remaining empty case: no connection, e.g. flight mode, leads to the
        // R.string.error_status_gae text.
        if(errorText.equals("")||errorText.isEmpty())
        {
            errorText = (activity != null ? activity : context).getString(R.string.error_status_gae);
        }
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
            if(iStatusButtonHandler != null) {
                // The button color is updated before the broadcast; background tasks have no
                // handler.
                iStatusButtonHandler.setStatusButtonColorForStatus(status);
            }
            Logger.info("Sending Status Broadcast...");
            Intent fhzStatusIntent = new Intent();
            fhzStatusIntent.setAction("com.jaldavo.STATUS");
            // The broadcast status is parsed from the same plain JSON that was encrypted and sent.
            FhzStatus fhzstatus = FhzStatus.fromJson(this.data.toString());
            fhzstatus.setIsOwnStatus(true);
            fhzstatus.setKeepFhzNameFromDB(true);
            Logger.info("FHZ STATUS");
            Logger.info(fhzstatus.toString());
            fhzStatusIntent.putExtra("STATUS", fhzstatus);

            (activity != null ? activity : context).sendBroadcast(fhzStatusIntent);

		} else {
            // Background failures are only logged, since there is no view to show a snackbar in.
            if(!isBackground) {
                SnackbarHelper.showSnackbar(activity.findViewById(R.id.drawer_layout), errorText, Snackbar.LENGTH_LONG, activity.getString(R.string.close), ContextCompat.getColor(activity, R.color.red), ContextCompat.getColor(activity, R.color.activity_background_dark));
            }
            Logger.error("Send status to GAE failed after " + MAX_ATTEMPTS + " tries");
		}

        // The button is restored on both outcomes, which also re-enables statusUpdate.
        if(!isBackground) {
            // Show status button, remove progress bar
            statusButton.setEnabled(true);
            statusProgress.setVisibility(View.GONE);
            statusButton.setVisibility(View.VISIBLE);
        }
	}

	public static void statusUpdate(Activity activity,
			Button statusButton, ProgressBar statusProgress,
			IStatusButtonHandler iStatusButtonHandler, String fhzName,
			String fhzAddress, long time, String statusFunction, Location location, String reason) {
		// The status sent is the button's current text.
		String status = statusButton.getText().toString();
		StatusUpdateTask statusUpdateTask = new StatusUpdateTask(activity,
				statusButton, statusProgress, status, iStatusButtonHandler, fhzName, fhzAddress,time, location, reason);
		// Prevents overlapping sends: while a task runs its button is disabled, so a tap creates a
		// task that is never executed.
		if (statusButton.isEnabled()) {
			Logger.debug("Wechsle auf Status " + status);

			// The thread pool keeps this send from queuing behind other AsyncTasks on the default
			// serial executor.
			statusUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
