/*
 * Keeps the vehicle status and the one before it in default shared preferences under "fhzStatus"
 * and "lastFhzStatus", shared through a lazily created single instance. setCurrentStatus copies
 * the current value into the last slot before writing the new one. Both keys read as an empty
 * string when unset.
 */
package com.jalrenia.amobile.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StatusController {
	
    private static StatusController INSTANCE = null;
	private Context context;
	private SharedPreferences sharedPref;
    private Lock lock = new ReentrantLock();

	public static StatusController getInstance(Context context) {
		// The context from the first call is kept, and later calls reuse the instance whatever
		// context they pass.
		if(INSTANCE == null) {
			INSTANCE = new StatusController(context);
		}
		return(INSTANCE);
	}

	private StatusController(Context context) {
		super();
		this.context = context;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getCurrentStatus() {
		return sharedPref.getString("fhzStatus", "");
	}

	public void setCurrentStatus(String status) {
		// The old value is saved before the overwrite; otherwise it would be lost.
		setLastStatus(getCurrentStatus());
		sharedPref.edit().putString("fhzStatus", status).commit();
	}

	public boolean hasSameStatus(String fhzStatus) {
		String currentFhzStatus = sharedPref.getString("fhzStatus", "");
		return currentFhzStatus.equals(fhzStatus);
	}

	public String getLastStatus() {
		return sharedPref.getString("lastFhzStatus", "");
	}

	public void setLastStatus(String status) {
		sharedPref.edit().putString("lastFhzStatus", status).commit();
	}

	public boolean isCurrentAndLastStatusSame() {
		return getCurrentStatus().equals(getLastStatus());
	}
}
