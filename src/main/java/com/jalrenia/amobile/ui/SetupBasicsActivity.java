/*
 * Walks the user through first-start setup in a fixed order: runtime permissions, then the overlay
 * permission, then a Google account and push registration through Firebase, then a password, and
 * finally clearing the first-start flag. Each step is unlocked by enabling the next button or
 * field. onAllPermissionsGranted enables the account choice. A push registration success, whether
 * it arrives as the FCM_REG_SUCCESS broadcast or as an OK result under REQUEST_CODE_GCM_ADDRESS,
 * unlocks the password. Saving a password enables the start button. The push outcome arrives
 * asynchronously on FCMResultReceiver, which registerFCMReceiver registers and onStop unregisters.
 * The static allPermissionsGranted checks the same permission list without needing an instance.
 */
package com.jalrenia.amobile.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.AMobileApp;
import com.jalrenia.amobile.R;
import com.jalrenia.amobile.firebase.messaging.FcmInstanceIdService;
import com.jalrenia.amobile.helper.InternetConnectionChecker;
import com.jalrenia.amobile.helper.OverlayPermissionHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

/**
 * Müsste ein Wizard sein. Beim ersten Start der App, zum anfordern der notwendigen Berechtigungen
 */
public class SetupBasicsActivity extends AppCompatActivity {

    /**
     * Request code passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 12345;
    /**
     * Request code for the system account chooser used from API 23 on; handled in
     * onActivityResult.
     */
    private static final int GET_ACCOUNTS = 200;

    private Button buttonReqPermission;
    private TextView textViewPermissionReq;
    private Button buttonChooseGCMAddress;


    /**
     * List used below API 23, where the account is picked in RegisteredAccountChangerActivity.
     * From API 23 the system account chooser is used, and GET_ACCOUNTS is not requested.
     */
    private static String[] permissionsPreM = {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] permissionsSinceM = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Shared by requestPermissions and allPermissionsGranted, so the check and the request always
     * cover the same list for the running API level.
     */
    private static String[] getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return permissionsSinceM;
        }
        return permissionsPreM;
    }

    private SharedPreferences prefs;

    private Button buttonStartApp;
    private Button buttonSaveEncrPW;
    private EditText editTextPW;
    private TextView textViewShortPW;

    /**
     * Non-null only while registered: it is set in registerFCMReceiver and cleared in onStop.
     */
    private FCMResultReceiver fcmResultReceiver;
    private ProgressBar progressBarFCMwait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_basics);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // When the launching intent already reports granted permissions, the permission step is
        // hidden and the account choice is enabled immediately.
        boolean permissionsGranted = getIntent().getBooleanExtra("permissionsGranted", false);
        setupView(permissionsGranted);

        if (permissionsGranted) {
            // Must run after setupView, because it uses buttons that setupView looks up.
            onAllPermissionsGranted();
        }
    }

    private void setupView(boolean permissionsGranted) {

        buttonReqPermission = (Button) findViewById(R.id.button_startPermissionCheck);
        buttonReqPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });
        // The permission button and its hint are shown only while permissions are still missing.
        buttonReqPermission.setVisibility(permissionsGranted ? View.GONE : View.VISIBLE);

        textViewPermissionReq = (TextView) findViewById(R.id.textViewPermissionsReq);
        textViewPermissionReq.setVisibility(!permissionsGranted ? View.VISIBLE : View.GONE);

        buttonChooseGCMAddress = (Button) findViewById(R.id.button_startGCMReg);
        buttonChooseGCMAddress.setOnClickListener(v -> {

            // From API 23 the system account chooser is used; older versions use the app's own
            // account screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Limits the chooser to accounts of type "com.google". The picked name comes back
                // as KEY_ACCOUNT_NAME under GET_ACCOUNTS.
                Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                        "Email-Adresse für die Registrierung auswählen", null, null, null);
                startActivityForResult(intent, GET_ACCOUNTS);

            } else {
                // NO_HISTORY keeps the account screen off the back stack once it is left. Its
                // result returns under REQUEST_CODE_GCM_ADDRESS.
                Intent intent = new Intent(SetupBasicsActivity.this, RegisteredAccountChangerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("fromBasicSettings", true);
                startActivityForResult(intent, REQUEST_CODE_GCM_ADDRESS);
            }

        });

        buttonStartApp = (Button) findViewById(R.id.buttonStartApp);
        buttonStartApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWizard();
            }
        });

        buttonSaveEncrPW = (Button) findViewById(R.id.buttonSaveEncrPW);
        buttonSaveEncrPW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty password shows a toast and disables the start button. Otherwise the
                // password is stored under pref_password, and the field and save button are locked
                // so the saved value cannot be edited here. Length is not checked at this point;
                // validateInput only toggles the short-password hint.
                String passw = editTextPW.getText().toString();
                if (TextUtils.isEmpty(passw)) {
                    Toast.makeText(SetupBasicsActivity.this, R.string.basic_settings_empty_passwd, Toast.LENGTH_SHORT).show();
                    buttonStartApp.setEnabled(false);
                } else {
                    prefs.edit().putString("pref_password", passw).apply();
                    editTextPW.setEnabled(false);
                    buttonSaveEncrPW.setEnabled(false);
                    buttonStartApp.setEnabled(true);
                }
            }
        });

        // Assigned after the save listener refers to it, which works because that listener only
        // runs on a click after setupView has finished.
        editTextPW = (EditText) findViewById(R.id.editTextWizardPW);
        editTextPW.setEnabled(false); //wird erst eingabezeit, wenn anmeldung bei google push sonst sichergestellt ist

        editTextPW.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateInput();
                }
            }
        });

        editTextPW.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the keyboard's default handling of the action still run
                // after validation.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    validateInput();
                }
                return false;
            }
        });

        textViewShortPW = (TextView) findViewById(R.id.textViewShortPassword);

        // Shown while waiting for the push registration broadcast.
        progressBarFCMwait=findViewById(R.id.progressBarFCM);
    }

    /**
     * The only way out of the wizard is the start button, which calls finishWizard.
     */
    @Override
    public void onBackPressed() {
        //Can't dismiss
        Toast.makeText(this, R.string.basic_settings_not_allowed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The hint is visible only for non-empty input under 8 characters. For example, "abc" (length
     * 3) shows it, while "" and "abcdefgh" (length 8) hide it. INVISIBLE keeps the hint's layout
     * space.
     */
    private void validateInput() {

        String passw = editTextPW.getText().toString();

        if (!TextUtils.isEmpty(passw) && passw.length() < 8) {
            textViewShortPW.setVisibility(View.VISIBLE);
        } else {
            textViewShortPW.setVisibility(View.INVISIBLE);
        }

    }

    public static final int REQUEST_CODE_GCM_ADDRESS = 12346;
    /**
     * Account name from the system chooser; sent with the push token to the server.
     */
    private String selectedAccount;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // On RESULT_OK the account name is read from the result and registration starts. A
            // cancelled chooser changes nothing.
            case GET_ACCOUNTS:
                if (resultCode == RESULT_OK) {
                    Logger.debug(data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
                    Logger.debug(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

                    selectedAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    registerDevice();
                }
                break;
            // The account screen reports registration itself, so OK unlocks the password step
            // directly. Any other result keeps it locked.
            case REQUEST_CODE_GCM_ADDRESS:
                if (resultCode == RESULT_OK) {

                    editTextPW.setEnabled(true);
                    buttonChooseGCMAddress.setEnabled(false);
                    buttonSaveEncrPW.setEnabled(true);

                } else {

                    editTextPW.setEnabled(false);
                    buttonSaveEncrPW.setEnabled(false);

                }
                break;
            // From API 29 the overlay grant is re-checked with canDrawOverlays. Below that, the
            // result is accepted without a check.
            case MainActivity.PERMISSIONS_OVERLAY: // Overlay permission request
                Logger.debug("Overlay Permissions result: {}", resultCode);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Settings.canDrawOverlays(this)) {
                        onAllPermissionsGranted();
                    } else {
                        showMissingPermissionsDialog();
                    }
                } else {
                    onAllPermissionsGranted();
                }
        }
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int RESULT_PLAY_SERVICES_NOT_SUPPORTED = 100;

    /**
     * Registration starts only when Play Services are available. The receiver is registered before
     * the token request, so it is already listening for the FCM_REG_SUCCESS or FCM_REG_FAILED
     * outcome once the token is sent.
     */
    private void registerDevice() {

        Toast.makeText(this, R.string.toast_start_gcm_registration, Toast.LENGTH_SHORT).show();

        if (checkPlayServices()) {

            registerFCMReceiver();

            // Network state is only logged; it does not stop the token request.
            boolean haveNetworkConnection = InternetConnectionChecker.haveNetworkConnection(this);
            Logger.debug("Internet is connected?: {}", haveNetworkConnection);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {

                            if (!task.isSuccessful()) {
                                // No broadcast follows a failed token request, so the progress bar
                                // is hidden here. A failure without an exception is reported as
                                // "unknown".
                                progressBarFCMwait.setVisibility(View.GONE);
                                showPushRegistrationError(SetupBasicsActivity.this,
                                        task.getException() != null ? task.getException().getLocalizedMessage() : "unknown");
                                Logger.error("Could not receive push token", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            Logger.info("Successfully received token");

                            // The trailing true is passed to sendRegistrationToServer together
                            // with the token and the chosen account. The result is then awaited on
                            // FCMResultReceiver.
                            FcmInstanceIdService.sendRegistrationToServer(SetupBasicsActivity.this, token, selectedAccount, true);
                        }
                    });

        } else {
            Logger.error("Play Services not supported");
        }


    }


    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error shows the Play
     * Services error dialog. Any other error sets RESULT_PLAY_SERVICES_NOT_SUPPORTED and finishes
     * the activity. In both false cases, registerDevice stops before registering the receiver.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(SetupBasicsActivity.this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Logger.debug("Device can use play services. User is informed what to do");
                apiAvailability.getErrorDialog(SetupBasicsActivity.this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Logger.error("Device does not support google play services.");
                setResult(RESULT_PLAY_SERVICES_NOT_SUPPORTED);
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * An inner class, so it can reach the activity's views and fields directly.
     */
    private class FCMResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The progress bar is hidden on any broadcast, unless the activity is already
            // finishing.
            if(progressBarFCMwait!=null && !isFinishing())
            progressBarFCMwait.setVisibility(View.GONE);

            Logger.debug("FCMResultReceiver onReceive() ");

            // Broadcasts without an action, or with an unknown action, only hide the progress bar.
            if (intent.getAction() != null) {

                switch (intent.getAction()) {
                    case "FCM_REG_FAILED":
                        Logger.debug("FCMResultReceiver FAIL");
                        // An empty detail makes showPushRegistrationError show only the base
                        // message.
                        showPushRegistrationError(context, "");
                        break;
                    case "FCM_REG_SUCCESS":
                        Logger.debug("FCMResultReceiver SUCCESS");

                        Toast.makeText(SetupBasicsActivity.this, R.string.gcm_successfully_registered, Toast.LENGTH_SHORT).show();

                        // Same unlock as an OK result under REQUEST_CODE_GCM_ADDRESS.
                        editTextPW.setEnabled(true);
                        buttonChooseGCMAddress.setEnabled(false);
                        buttonSaveEncrPW.setEnabled(true);
                        break;
                }
            }
        }
    }

    private void registerFCMReceiver(){
        // Stays visible until a broadcast arrives or the token request fails.
        progressBarFCMwait.setVisibility(View.VISIBLE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FCM_REG_SUCCESS");
        intentFilter.addAction("FCM_REG_FAILED");

        // A receiver of an earlier attempt is still registered while the activity stayed started.
        if (fcmResultReceiver != null) {
            unregisterReceiver(fcmResultReceiver);
        }
        fcmResultReceiver = new FCMResultReceiver();
        // Receives until onStop unregisters it or a later attempt replaces it.
        registerReceiver(fcmResultReceiver, intentFilter);
    }


    /**
     *
     * @param context
     * @return true, wenn alle Berechtigungen und SYSTEM_ALERT_WINDOW vorhanden sind
     */
    public static boolean allPermissionsGranted(Context context) {

        // Below API 23 the runtime check loop is skipped. Otherwise the first missing permission
        // ends the check with false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String s : getPermissions()) {
                int result = ContextCompat.checkSelfPermission(context, s);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("Permission not yet granted: " + s);
                    return false;
                }
            }
        }

        // Once the runtime permissions pass, the result is whatever
        // OverlayPermissionHelper.getStateForAndroidQ returns.
        return OverlayPermissionHelper.getStateForAndroidQ(context);
    }


    /**
     * Google Manifest berechtigungen anfordern. Overlay wird extra gemacht
     */
    private void requestPermissions() {
        // Requests the whole list each time, including permissions already granted. Answers arrive
        // in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, getPermissions(), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug("Prüfe erteilte Berechtigungen...");
        // An empty grantResults array, as for an interrupted request, is ignored: no dialog is
        // shown and nothing is unlocked.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {

            boolean allGranted = true;
            // A single denial is enough to show the missing-permissions dialog.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }

            if (!allGranted) {
                showMissingPermissionsDialog();
            } else {
                allRuntimePermissionsGranted();
            }
        }
    }

    /**
     * "Yes" requests the permissions again. "No" only closes the dialog, leaving the permission
     * button enabled for another try.
     */
    private void showMissingPermissionsDialog() {
        Logger.debug("Nicht alle Berechtigungen erhalten!");
        new AlertDialog.Builder(this)
                .setTitle(R.string.basic_settings_missing_permissions_dialog_title)
                .setMessage(R.string.mainactivity_not_all_permissions_granted)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Laufzeit Berechtigungen wurden erteilt, jetzer noch Prüfung auf SYSTEM_ALERT_WINDOW
     */
    private void allRuntimePermissionsGranted() {
        Logger.debug("Alle Laufzeitberechtigungen wurden erteilt. Prüfe SYSTEM_ALERT_WINDOW Permission");

        // When requestOverlayPermission returns false, the flow can only continue through the
        // PERMISSIONS_OVERLAY case in onActivityResult.
        if (OverlayPermissionHelper.requestOverlayPermission(this, prefs)){
            onAllPermissionsGranted();
        }
    }

    /**
     * Alle Berechtigungen wurden erteilt
     */
    private void onAllPermissionsGranted() {
        Logger.debug("Alle Berechtigungen wurden erteilt");
        // Locks the permission step and opens the account step. addFileWriter is reached only
        // after the permission step is complete.
        buttonReqPermission.setEnabled(false);
        buttonChooseGCMAddress.setEnabled(true);

        AMobileApp.addFileWriter();

    }

    private void finishWizard() {
        // commit writes synchronously, so pref_first_start is false before the activity finishes.
        prefs.edit().putBoolean("pref_first_start", false).commit();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The receiver field is cleared, so only a registered receiver is kept in it.
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is why the exception is caught.
        if(fcmResultReceiver!=null){
            try {
                unregisterReceiver(fcmResultReceiver);
            } catch (Exception e) {
                Logger.warn("Error while unregistering receiver: {}", e.getMessage());
            }
            fcmResultReceiver = null;
        }
    }

    /**
     * Appends ": detail" only for a non-blank detail. For example, "" gives the base message
     * alone, and "timeout" gives "<base>: timeout". The context parameter is used only to resolve
     * the string; the toast always uses the activity.
     */
    private void showPushRegistrationError(Context context, String errorDetail) {

        String msg = context.getString(R.string.basic_settings_error_registering_push);
        if (StringUtils.isNotBlank(errorDetail)) {
            msg += ": " + errorDetail;
        }

        Toast.makeText(SetupBasicsActivity.this, msg, Toast.LENGTH_LONG).show();
    }

}
