/*
 * Decides whether the app may draw over other apps and, when it may not, shows a dialog that sends
 * the user to the system overlay-permission screen. requestOverlayPermission is the entry point:
 * it checks the platform level and a stored preference, and calls showPermissionInfoDialog only
 * when the permission is missing. The dialog's positive button starts the settings activity for a
 * result keyed by MainActivity.PERMISSIONS_OVERLAY. getStateForAndroidQ is a separate check that
 * reports the grant state on Android Q and later.
 */
package com.jalrenia.amobile.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.ui.MainActivity;

import org.pmw.tinylog.Logger;

public class OverlayPermissionHelper {
	public static boolean requestOverlayPermission(final Activity activity, SharedPreferences sharedPreferences) {
		// A null or finishing activity cannot host a dialog, so the call reports false without
		// asking.
		if (activity == null || activity.isFinishing()) return false;
		boolean isAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		Logger.debug("Overlay Berechtigung wird abgefragt");
		// On Q and later the permission is needed regardless of settings; on M through P it is
		// needed only when the navigation-overlay preference is on. Below M, or with the
		// preference off, nothing needs granting and the result is true.
		if (isAndroidQ || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sharedPreferences.getBoolean("pref_use_overlay_for_navigation", false))) {
			if (!Settings.canDrawOverlays(activity)) {
				Logger.debug("Overlay not allowed, requesting it");
				showPermissionInfoDialog(activity, isAndroidQ);
				// False means the dialog was shown, and the caller learns the outcome later
				// through the activity result.
				return false;
			}
		} else return true;
		return true;
	}
	
	private static void showPermissionInfoDialog(final Activity activity, boolean isAndroidQ) {
		String message = activity.getString(isAndroidQ ? R.string.overlay_permission_request_q_desc : R.string.overlay_permission_request_desc);
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
				.setIcon(R.drawable.ic_cancel_white)
				.setTitle(activity.getString(R.string.overlay_permission_request_title))
				.setMessage(message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The package URI opens the settings page for this app directly rather
						// than the list of all apps.
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
						Toast.makeText(activity, activity.getString(R.string.please_use_back_button), Toast.LENGTH_LONG).show();
						activity.startActivityForResult(intent, MainActivity.PERMISSIONS_OVERLAY);
					}
	
				})
				.setNegativeButton(R.string.no, null);
		// show() throws BadTokenException when the activity window is already gone; this is logged
		// rather than passed to the caller.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			Logger.error("Activity not active, can't show Alarm Cancel Popup");
		}
	}
	/**
	 * @return false, if android Q and has no overlay permission
	 */
	public static boolean getStateForAndroidQ(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return Settings.canDrawOverlays(context);
		}
		return true;
	}
}
