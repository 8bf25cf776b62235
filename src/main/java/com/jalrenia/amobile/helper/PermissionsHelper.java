package com.jalrenia.amobile.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionsHelper {
	
	/**
	 * 
	 * @param permissions permissions to check(android.Manifest.permission.*)
	 * @return true, if all permissions are granted. If context / permissions are null, also returns true
	 */
	public static boolean hasAllPermissions(Context context, String... permissions) {
		// A null context or null array counts as granted, so callers go ahead. An empty array also
		// returns true.
		if(context == null || permissions == null) return true;
		for(String p : permissions) {
			if(ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
	
	public static String[] getLocationPermissions() {
		// From Q on, background location is a separate permission. Both must be granted for
		// hasAllPermissions to pass.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
		} else {
			return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
		}
	}
}
