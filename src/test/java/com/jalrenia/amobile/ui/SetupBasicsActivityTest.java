/*
 * Runs the first-start wizard, SetupBasicsActivity, and the push-token registration against a
 * local BackendServer that is created with the same password the wizard stores. setUp points the
 * app's backend at the server, clears a static preferences reference inside FcmInstanceIdService,
 * and makes the Play Services check succeed unless a test overrides it. The SetupWizardStart
 * helpers answer the permission requests and the account picker that the wizard starts. Outcomes
 * are checked through the enabled state of wizard controls, the token the server records per
 * email, stored preferences, and toasts.
 */
package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.firebase.messaging.FcmInstanceIdService;
import com.jalrenia.amobile.helper.SymmetricEncryptionController;
import com.jalrenia.amobile.start.AppHost;
import com.jalrenia.amobile.start.PlayServicesShadow;
import com.jalrenia.amobile.start.SetupWizardStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/** The first-start wizard and the push registration against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupBasicsActivityTest {

    private static final String EMAIL = "wache@example.org";
    /**
     * The server is built with this password, so a status it encrypts can only be decrypted once
     * the wizard has saved the same password.
     */
    private static final String PASSWORD = "Wache-Passwort-42";

    private final BackendServer backend = new BackendServer(PASSWORD);
    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        prefs.edit().putString("pref_backend_url", backend.start(0)).commit();
        // This must run after the URL is committed, because it reads the backend host from the
        // preferences.
        Configuration.applyBackendHost(prefs);
        // A process has one application; each test here has a new one, which this static must see.
        ReflectionHelpers.setStaticField(FcmInstanceIdService.class, "sharedPrefs", null);
        // The default answer is success; the Play Services test sets its own answer before
        // launching.
        PlayServicesShadow.setAnswer(ConnectionResult.SUCCESS);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private SetupBasicsActivity wizard(boolean permissionsGranted) {
        // The extra tells the wizard whether its permissions already count as granted, so tests
        // can start at either step.
        return host.launch(SetupBasicsActivity.class, new Intent().putExtra("permissionsGranted", permissionsGranted));
    }

    private void chooseAccount(Activity wizard, String email) {
        wizard.findViewById(R.id.button_startGCMReg).performClick();
        host.settle();
        // The account picker is answered with the chosen email; an empty email makes the backend
        // refuse the registration.
        SetupWizardStart.answerLast(host, wizard, Activity.RESULT_OK, SetupWizardStart.account(email));
    }

    @Test
    public void firstStartWizardRegistersSavesPasswordAndReturnsToMain() throws Exception {
        // The permissions and the overlay right are granted up front, so the permission step
        // passes at the first try.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity wizard = host.top();
        assertTrue(wizard instanceof SetupBasicsActivity);
        // Back is refused while setup is unfinished: the wizard stays on top and a toast explains
        // why.
        host.back();
        assertSame(wizard, host.top());
        assertEquals(host.app.getString(R.string.basic_settings_not_allowed), ShadowToast.getTextOfLatestToast());

        wizard.findViewById(R.id.button_startPermissionCheck).performClick();
        SetupWizardStart.answerPermissions(host, wizard);
        chooseAccount(wizard, EMAIL);
        EditText password = wizard.findViewById(R.id.editTextWizardPW);
        // The password field is enabled only after the asynchronous registration succeeds, so the
        // test waits for it with a limit of 5000.
        assertTrue(host.settleUntil(password::isEnabled, 5000));
        assertEquals(prefs.getString("fcm_token", null), backend.registeredToken(EMAIL));
        assertEquals(EMAIL, prefs.getString("pref_gmail", null));

        View save = wizard.findViewById(R.id.buttonSaveEncrPW);
        View start = wizard.findViewById(R.id.buttonStartApp);
        save.performClick();
        // Saving an empty password only shows a toast, and the start button stays disabled.
        assertEquals(host.app.getString(R.string.basic_settings_empty_passwd), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isEnabled());
        password.setText("kurz");
        // The length hint is evaluated on the Done action, not on each keystroke.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.textViewShortPassword).getVisibility());
        password.setText(PASSWORD);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.textViewShortPassword).getVisibility());
        save.performClick();
        // Decrypting what the server encrypted with the shared password proves that the wizard
        // stored that password.
        assertEquals("{\"status\":\"3\"}", new SymmetricEncryptionController(host.app).getDecryptedMessage(backend.encryptStatus("{\"status\":\"3\"}")));

        start.performClick();
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(prefs.getBoolean("pref_first_start", true));
        // With the first-start flag cleared, a new launch of main stays on main.
        host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void deniedPermissionIsAskedAgainThenTheOverlaySettingUnlocksTheAccountStep() {
        SetupBasicsActivity wizard = wizard(false);
        View account = wizard.findViewById(R.id.button_startGCMReg);
        wizard.findViewById(R.id.button_startPermissionCheck).performClick();
        SetupWizardStart.answerPermissions(host, wizard);
        // The denied permissions produce the missing-permissions dialog, and the account step
        // stays locked.
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.basic_settings_missing_permissions_dialog_title), shadowOf(missing).getTitle());
        assertFalse(account.isEnabled());

        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SetupWizardStart.answerPermissions(host, wizard);
        AlertDialog overlay = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(missing, overlay);
        assertFalse(account.isEnabled());
        // The overlay dialog opens the system overlay setting. Its result is cancelled, yet the
        // account step unlocks because the overlay right is checked again rather than read from
        // the result code.
        overlay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowSettings.setCanDrawOverlays(true);
        Intent settings = SetupWizardStart.answerLast(host, wizard, Activity.RESULT_CANCELED, null);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertTrue(account.isEnabled());
    }

    @Test
    public void registrationRefusedByTheBackendShowsTheErrorAndKeepsThePasswordLocked() {
        SetupBasicsActivity wizard = wizard(true);
        chooseAccount(wizard, "");
        String error = host.app.getString(R.string.basic_settings_error_registering_push);
        // The refusal is only seen through the error toast, which arrives asynchronously.
        assertTrue(host.settleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(wizard.findViewById(R.id.editTextWizardPW).isEnabled());
        assertEquals(View.GONE, wizard.findViewById(R.id.progressBarFCM).getVisibility());
    }

    @Test
    public void withoutPlayServicesTheirDialogShowsAndNothingIsRegistered() {
        PlayServicesShadow.setAnswer(ConnectionResult.SERVICE_MISSING);
        SetupBasicsActivity wizard = wizard(true);
        chooseAccount(wizard, EMAIL);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The Play Services error dialog is showing and no registration reaches the server.
        assertTrue(dialog != null && dialog.isShowing());
        assertNull(backend.registeredToken(EMAIL));
        assertFalse(wizard.findViewById(R.id.editTextWizardPW).isEnabled());
    }

    @Test
    public void newTokenIsRegisteredAgainWithTheStoredEmail() {
        prefs.edit().putString("pref_gmail", EMAIL).commit();
        FcmInstanceIdService service = Robolectric.buildService(FcmInstanceIdService.class).create().get();
        // A new token is sent with the email already stored in preferences, so no account step is
        // needed.
        service.onNewToken("neues-token");
        assertTrue(host.settleUntil(() -> "neues-token".equals(backend.registeredToken(EMAIL)), 5000));
        host.settle();
        // The new token is stored locally as well as registered with the server.
        assertEquals("neues-token", prefs.getString("fcm_token", null));
    }
}
