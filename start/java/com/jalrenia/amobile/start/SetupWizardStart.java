package com.jalrenia.amobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.jalrenia.amobile.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start's --setup EMAIL (with --first-start): the setup wizard gone through as a person would,
 * with the host's answers: its permission dialog, the overlay setting, the account chooser and
 * Google Play services.
 */
public class SetupWizardStart {

    /**
     * The host grants the permissions and the overlay and has Play services; the person picks
     * EMAIL in the account chooser, saves the default password and starts the app.
     */
    static void run(AppHost host, String email) {
        PlayServicesShadow.setAnswer(ConnectionResult.SUCCESS);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        Activity wizard = host.top();
        wizard.findViewById(R.id.button_startPermissionCheck).performClick();
        answerPermissions(host, wizard);
        wizard.findViewById(R.id.button_startGCMReg).performClick();
        host.settle();
        answerLast(host, wizard, Activity.RESULT_OK, account(email));
        EditText password = wizard.findViewById(R.id.editTextWizardPW);
        host.settleUntil(password::isEnabled, 5000);
        password.setText(host.app.getString(R.string.pref_default_password));
        wizard.findViewById(R.id.buttonSaveEncrPW).performClick();
        wizard.findViewById(R.id.buttonStartApp).performClick();
        host.settle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        System.out.println("== Setup: pref_gmail " + prefs.getString("pref_gmail", "-") + ", push token "
                + (prefs.contains("fcm_token") ? "registered" : "not registered") + ", pref_first_start " + prefs.getBoolean("pref_first_start", true));
    }

    /** The system's permission dialog answers the last request with what the host has granted. */
    public static void answerPermissions(AppHost host, Activity activity) {
        host.settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The last screen of another app that the activity started for a result ends with this result. */
    public static Intent answerLast(AppHost host, Activity activity, int resultCode, Intent data) {
        Intent request = host.external.get(host.external.size() - 1);
        shadowOf(activity).receiveResult(request, resultCode, data);
        host.settle();
        return request;
    }

    /** The account chooser's result for the Google account EMAIL. */
    public static Intent account(String email) {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
    }
}
