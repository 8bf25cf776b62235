/*
 * Handles an incoming broadcast that carries a vehicle status: it saves the status to the
 * database, picks snackbar colours for it, plays a notification tone and re-sends the enriched
 * object under the action "com.jaldavo.STATUSCHANGE". onReceive loads colours and helpers on each
 * delivery, then calls updateFhzStatusDB and onStatusReceived before broadcasting, so listeners
 * receive the status with its colours set. For the app's own vehicle, onStatusReceived remembers
 * the address and records the new status in StatusController, which it consults so that the own
 * tone plays only on a change.
 */
package com.jalrenia.amobile.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.FhzStatus;

import org.pmw.tinylog.Logger;

/**
 * Receives vehicle status intents, stores the status, plays a notification sound and then
 * rebroadcasts it as com.jaldavo.STATUSCHANGE.
 */
public class StatusHandler extends BroadcastReceiver {

	public static final String SERVICE = "com.jaldavo.STATUS";
	private Context context;
	private DatabaseHandler db;
	private SharedPreferences sharedPref;
	private StatusController statusController;
	private FhzStatus fhz;
	private int defaultActTextColor;
	private int darkActTextColor;
	private int status1ActBackgroundColor;
	private int status2ActBackgroundColor;
	private int status3ActBackgroundColor;
	private int status4ActBackgroundColor;
	private int status6ActBackgroundColor;
	private int defaultBackgroundColorSnackbar;
	private int defaultTextColorSnackbar;

	@Override
	public void onReceive(Context context, Intent startIntent) {
		// All fields are filled here on each delivery, and onStatusReceived reads them, so they
		// must be set before it runs.
		this.context = context;
		statusController = StatusController.getInstance(context);
		db = new DatabaseHandler(this.context);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		defaultActTextColor = ContextCompat.getColor(this.context, R.color.font_color_for_background_dark);
		darkActTextColor = ContextCompat.getColor(this.context, R.color.font_color_for_background_light);
		defaultBackgroundColorSnackbar = ContextCompat.getColor(this.context, R.color.activity_background_dark);
		defaultTextColorSnackbar = ContextCompat.getColor(this.context, R.color.red);
		status1ActBackgroundColor = ContextCompat.getColor(this.context, R.color.status_1_active);
		status2ActBackgroundColor = ContextCompat.getColor(this.context, R.color.status_2_active);
		status3ActBackgroundColor = ContextCompat.getColor(this.context, R.color.status_3_active);
		status4ActBackgroundColor = ContextCompat.getColor(this.context, R.color.status_4_active);
		status6ActBackgroundColor = ContextCompat.getColor(this.context, R.color.status_6_active);
		// The sender puts an FhzStatus under the key "STATUS"; a missing extra gives null.
		this.fhz = (FhzStatus) startIntent.getSerializableExtra("STATUS");

		// A status without a value is only logged to crash reporting and is not rebroadcast.
		if(this.fhz != null && fhz.getFhzStatus() != null) {
			updateFhzStatusDB(db, fhz);
			onStatusReceived();
			Logger.info("Starting Status Broadcast...");
			Intent broadcastIntent = new Intent();
			// The same object, now carrying colours, goes out under "STATUS" again, so receivers
			// read it with the same key.
			broadcastIntent.putExtra("STATUS", fhz);
			broadcastIntent.setAction("com.jaldavo.STATUSCHANGE");
			Logger.info("Sending broadcast");
			this.context.sendBroadcast(broadcastIntent);
		} else {
			CrashlyticsWrapper.logMessage("Vehicle is null");
		}
	}

	/**
	 * Updates the current Status in Database
	 */
	public static void updateFhzStatusDB(DatabaseHandler dbHandler, FhzStatus updatedFHZ){
		Logger.debug("Update Fahrzeug Status in Database");
		// Vehicles are keyed by address: an existing row is updated and an unknown address is
		// inserted. The handler is closed in both branches, so it cannot be reused after this
		// call.
		if(dbHandler.fhzExists(updatedFHZ.getFhzAddress())){
			dbHandler.updateFhzStatus(updatedFHZ);
			dbHandler.close();
		}
		else{
			dbHandler.addFhzStatus(updatedFHZ);
			dbHandler.close();
		}
	}

	/**
	 * Sets the snackbar colors for the received status and plays the respective notification sound for own or other status.
	 */

	private void onStatusReceived() {
		Logger.info("Incoming status");
		if (fhz.isOwnStatus()) {
			// Stores the own vehicle's address under "fhzAddress".
			sharedPref.edit().putString("fhzAddress", fhz.getFhzAddress()).apply();
		}

		// set default values for colors
		int snackbarBackgroundColor = defaultBackgroundColorSnackbar;
		// Statuses other than "1", "2", "3", "4" and "6" keep these defaults.
		int snackbarTextColor = defaultTextColorSnackbar;

		// check for status to be changed
		switch (fhz.getFhzStatus()) {
			case "1": {
				snackbarBackgroundColor = status1ActBackgroundColor;
				// Statuses 1 and 3 use the text colour for light backgrounds; statuses 2, 4 and 6
				// use the one for dark backgrounds.
				snackbarTextColor = darkActTextColor;
				break;
			}
			case "2": {
				snackbarBackgroundColor = status2ActBackgroundColor;
				snackbarTextColor = defaultActTextColor;
				break;
			}
			case "3": {
				snackbarBackgroundColor = status3ActBackgroundColor;
				snackbarTextColor = darkActTextColor;
				break;
			}
			case "4": {
				snackbarBackgroundColor = status4ActBackgroundColor;
				snackbarTextColor = defaultActTextColor;
				break;
			}
			case "6": {
				snackbarBackgroundColor = status6ActBackgroundColor;
				snackbarTextColor = defaultActTextColor;
				break;
			}
		}
		fhz.setSnackbarTextColor(snackbarTextColor);
		fhz.setSnackbarBackgroundColor(snackbarBackgroundColor);

		// This must be read before setCurrentStatus at the end, or the comparison would always
		// match the new value. For example, with "2" stored and an incoming own "3", the result is
		// false, so the own tone plays, "3" becomes current and "2" moves to last.
		boolean hasSameStatus = statusController.hasSameStatus(fhz.getFhzStatus());

		Logger.trace("CURRENT STATUS: " + statusController.getCurrentStatus());
		Logger.info("NEW STATUS:     " + fhz.getFhzStatus());
		Logger.trace("SAME STATUS:    " + hasSameStatus);

		if (fhz.isOwnStatus() && !hasSameStatus) {
			Logger.info("Playing sound for own status change");
			AsyncSoundPlayer asyncSound = new AsyncSoundPlayer(context);
			asyncSound.setSoundUri(Uri.parse(sharedPref.getString("pref_statuspanel_notificationtone_own", "")));
			asyncSound.setSoundStream(AudioManager.STREAM_ALARM);
			asyncSound.execute();
		}
		
		// The tone for other vehicles plays on every status, changed or not; only the own
		// vehicle's status is saved to StatusController.
		if (!fhz.isOwnStatus() ) {
			Logger.info("Playing sound for other status change");
			AsyncSoundPlayer asyncSound = new AsyncSoundPlayer(context);
			asyncSound.setSoundUri(Uri.parse(sharedPref.getString("pref_statuspanel_notificationtone_other", "")));
			asyncSound.setSoundStream(AudioManager.STREAM_ALARM);
			asyncSound.execute();
		} else {
			statusController.setCurrentStatus(fhz.getFhzStatus());
		}
	}
}
