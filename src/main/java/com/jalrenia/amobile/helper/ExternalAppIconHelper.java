/*
 * Looks up the launcher icon of another installed app by its package name, and returns null after
 * logging when that package isn't installed.
 */
package com.jalrenia.amobile.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import org.pmw.tinylog.Logger;

public class ExternalAppIconHelper {
    private static final String TAG = "com.jalrenia.amobile.helper.ExternalAppIconHelper";

    public Drawable getAppIcon(String packageName, Context context) {
        Drawable appIcon = null;
        try {
            /* packageName is the full package name of the external app */
            appIcon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is the only failure caught here, so callers must handle a null
            // result.
            Logger.error("Error getAppIcon", e);
            CrashlyticsWrapper.logException(e);
        }

        return appIcon;
    }

}
