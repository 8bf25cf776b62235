package com.jalrenia.amobile.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.logic.EStatusPanelMode;
import com.jalrenia.amobile.logic.IStatusButtonHandler;
import com.jalrenia.amobile.logic.StatusUpdateTask;
import com.jalrenia.amobile.tooltip.ToolTipView;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;
import com.google.android.material.navigation.NavigationView;
import org.pmw.tinylog.Logger;

public class MainActivity extends AppCompatActivity implements ToolTipView.OnToolTipViewClickedListener, SensorEventListener,
        NavigationView.OnNavigationItemSelectedListener, SilenceViewWebsiteFragment.OnWebsiteFragmentInteractionListener,
        IStatusButtonHandler {

    /**
     * This flag is static, so it is shared by every MainActivity instance. It affects the auto
     * navigation from status 3.
     */
    public static boolean alarmIsCurrentlyShowing = false;

    private MainActivity activity;

    public SharedPreferences sharedPref;

    /**
     * This reason is sent with GPS-triggered status updates. It is empty unless set elsewhere.
     */
    private String updateReason = "";
    /**
     * The panel starts read-only until setupStatusView reads the stored mode.
     */
    EStatusPanelMode statusPanelMode = EStatusPanelMode.READ_ONLY;
    boolean overrideAutostatus = false;
    Button btn_status_1;
    Button btn_status_2;
    Button btn_status_3;
    Button btn_status_4;
    Button btn_status_6;
    Button toggle_status_manual_auto;

    ProgressBar progress_status_1;
    ProgressBar progress_status_2;
    ProgressBar progress_status_3;
    ProgressBar progress_status_4;
    ProgressBar progress_status_6;

    int defaultActTextColor;
    int defaultInactTextColor;
    int darkActTextColor;

    int status1ActBackgroundColor;
    int status2ActBackgroundColor;
    int status3ActBackgroundColor;
    int status4ActBackgroundColor;
    int status6ActBackgroundColor;

    /**
     * Handling Status Übergabe
     */
    @Override
    public void setStatusButtonColorForStatus(String statusButton) {

        // Colours are read again on every call, so the button fields must already be set by
        // setupStatusView. Otherwise every branch fails on a null button.
        defaultActTextColor = ContextCompat.getColor(this, R.color.font_color_for_background_dark);
        defaultInactTextColor = ContextCompat.getColor(this, R.color.font_color_for_background_dark_inact);
        darkActTextColor = ContextCompat.getColor(this, R.color.font_color_for_background_light);

        status1ActBackgroundColor = ContextCompat.getColor(this, R.color.status_1_active);
        status2ActBackgroundColor = ContextCompat.getColor(this, R.color.status_2_active);
        status3ActBackgroundColor = ContextCompat.getColor(this, R.color.status_3_active);
        status4ActBackgroundColor = ContextCompat.getColor(this, R.color.status_4_active);
        status6ActBackgroundColor = ContextCompat.getColor(this, R.color.status_6_active);

        int status1InactBackgroundColor = ContextCompat.getColor(this, R.color.status_1_inactive);
        int status2InactBackgroundColor = ContextCompat.getColor(this, R.color.status_2_inactive);
        int status3InactBackgroundColor = ContextCompat.getColor(this, R.color.status_3_inactive);
        int status4InactBackgroundColor = ContextCompat.getColor(this, R.color.status_4_inactive);
        int status6InactBackgroundColor = ContextCompat.getColor(this, R.color.status_6_inactive);

        // A null statusButton throws a NullPointerException here, since Java switches on a String
        // call hashCode on it. Any other unmatched value, such as an empty string, falls to the
        // default branch.
        switch (statusButton) {
            case "1":
                btn_status_1.setBackgroundColor(status1ActBackgroundColor);
                btn_status_2.setBackgroundColor(status2InactBackgroundColor);
                btn_status_3.setBackgroundColor(status3InactBackgroundColor);
                btn_status_4.setBackgroundColor(status4InactBackgroundColor);
                btn_status_6.setBackgroundColor(status6InactBackgroundColor);

                // Statuses 1, 3 and 6 use the text colour meant for light backgrounds. Statuses 2
                // and 4 use the one meant for dark backgrounds. The choice follows the active
                // background of each status.
                btn_status_1.setTextColor(darkActTextColor);
                btn_status_2.setTextColor(defaultInactTextColor);
                btn_status_3.setTextColor(defaultInactTextColor);
                btn_status_4.setTextColor(defaultInactTextColor);
                btn_status_6.setTextColor(defaultInactTextColor);
                break;
            case "2":
                btn_status_1.setBackgroundColor(status1InactBackgroundColor);
                btn_status_2.setBackgroundColor(status2ActBackgroundColor);
                btn_status_3.setBackgroundColor(status3InactBackgroundColor);
                btn_status_4.setBackgroundColor(status4InactBackgroundColor);
                btn_status_6.setBackgroundColor(status6InactBackgroundColor);

                btn_status_1.setTextColor(defaultInactTextColor);
                btn_status_2.setTextColor(defaultActTextColor);
                btn_status_3.setTextColor(defaultInactTextColor);
                btn_status_4.setTextColor(defaultInactTextColor);
                btn_status_6.setTextColor(defaultInactTextColor);
                break;
            case "3":
                btn_status_1.setBackgroundColor(status1InactBackgroundColor);
                btn_status_2.setBackgroundColor(status2InactBackgroundColor);
                btn_status_3.setBackgroundColor(status3ActBackgroundColor);
                btn_status_4.setBackgroundColor(status4InactBackgroundColor);
                btn_status_6.setBackgroundColor(status6InactBackgroundColor);

                btn_status_1.setTextColor(defaultInactTextColor);
                btn_status_2.setTextColor(defaultInactTextColor);
                btn_status_3.setTextColor(darkActTextColor);
                btn_status_4.setTextColor(defaultInactTextColor);
                btn_status_6.setTextColor(defaultInactTextColor);
                break;
            case "4":
                btn_status_1.setBackgroundColor(status1InactBackgroundColor);
                btn_status_2.setBackgroundColor(status2InactBackgroundColor);
                btn_status_3.setBackgroundColor(status3InactBackgroundColor);
                btn_status_4.setBackgroundColor(status4ActBackgroundColor);
                btn_status_6.setBackgroundColor(status6InactBackgroundColor);

                btn_status_1.setTextColor(defaultInactTextColor);
                btn_status_2.setTextColor(defaultInactTextColor);
                btn_status_3.setTextColor(defaultInactTextColor);
                btn_status_4.setTextColor(defaultActTextColor);
                btn_status_6.setTextColor(defaultInactTextColor);
                break;
            case "6":
                btn_status_1.setBackgroundColor(status1InactBackgroundColor);
                btn_status_2.setBackgroundColor(status2InactBackgroundColor);
                btn_status_3.setBackgroundColor(status3InactBackgroundColor);
                btn_status_4.setBackgroundColor(status4InactBackgroundColor);
                btn_status_6.setBackgroundColor(status6ActBackgroundColor);

                btn_status_1.setTextColor(defaultInactTextColor);
                btn_status_2.setTextColor(defaultInactTextColor);
                btn_status_3.setTextColor(defaultInactTextColor);
                btn_status_4.setTextColor(defaultInactTextColor);
                btn_status_6.setTextColor(darkActTextColor);
                break;
            // This branch only resets backgrounds. Text colours keep whatever the previous call
            // set, so a formerly active button can keep its active text colour on an inactive
            // background.
            default: // kein Status gesetzt, alle inkativ schalten
                btn_status_1.setBackgroundColor(status1InactBackgroundColor);
                btn_status_2.setBackgroundColor(status2InactBackgroundColor);
                btn_status_3.setBackgroundColor(status3InactBackgroundColor);
                btn_status_4.setBackgroundColor(status4InactBackgroundColor);
                btn_status_6.setBackgroundColor(status6InactBackgroundColor);
                break;
        }

    }

    /**
     * Handling FHZ-Location
     */

    Location targetLocation;
    /**
     * Once set, this blocks further automatic navigation from the status-3 button.
     */
    boolean automaticNavigationAlreadyStarted = false;
    boolean alreadyShownCancelDialogForStatus = false;

    private void statusUpdateTaskForStatus(String status, Location location) {
        switch (status) {
            case "1":
                // The address falls back to pref_name, which in turn falls back to the app name.
                // With neither preference set, both name and address are the app name.
                StatusUpdateTask.statusUpdate(this, btn_status_1, progress_status_1, this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "GPS", location, updateReason);
                break;
            case "2":
                // Status 2 drops the target location before sending. After sending, it re-arms the
                // cancel dialog so it can be shown again for a later status.
                targetLocation = null;
                StatusUpdateTask.statusUpdate(this, btn_status_2, progress_status_2, this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "GPS", location, updateReason);
                alreadyShownCancelDialogForStatus = false;
                break;
            case "3":
                StatusUpdateTask.statusUpdate(this, btn_status_3, progress_status_3, this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "GPS", location, updateReason);
                break;
            case "4":
                StatusUpdateTask.statusUpdate(this, btn_status_4, progress_status_4, this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "GPS", location, updateReason);
                break;
            // Status 6 sends nothing from here. Any string other than 1 to 4 and 6 is ignored
            // without error.
            case "6":
                break;
        }
    }

    private void setupStatusToggleButton() {
        if (statusPanelMode.equals(EStatusPanelMode.AUTO)) {
            // Auto mode is written back as "2" together with the current override flag. Reloading
            // the preferences then restores the same state.
            sharedPref.edit().putString("pref_statuspanel_mode", "2").apply();
            sharedPref.edit().putBoolean("pref_statuspanel_override_autostatus", overrideAutostatus).apply();

            // While the user overrides the automatic status, location updates are stopped.
            // Otherwise a location update could send a status over the manual choice.
            if (overrideAutostatus) {
                toggle_status_manual_auto.setBackgroundColor(ContextCompat.getColor(this, R.color.toggle_autostatus_inactive));
                toggle_status_manual_auto.setTextColor(ContextCompat.getColor(this, R.color.font_color_for_background_dark));

                stopLocationUpdateListener();
            } else {
                toggle_status_manual_auto.setBackgroundColor(ContextCompat.getColor(this, R.color.toggle_autostatus));
                toggle_status_manual_auto.setTextColor(ContextCompat.getColor(this, R.color.font_color_for_background_light));

                // Both branches pass the same arguments, so the alarm state has no effect on how
                // often updates are requested.
                if (alarmIsCurrentlyShowing) {
                    startLocationUpdateListener(3000, 10);
                } else {
                    startLocationUpdateListener(3000, 10);
                }
            }
        } else {
            // Outside auto mode the stored override is reset to false, but the overrideAutostatus
            // field itself is left unchanged.
            sharedPref.edit().putBoolean("pref_statuspanel_override_autostatus", false).apply();
            sharedPref.edit().putString("pref_statuspanel_mode", "1").apply();
            toggle_status_manual_auto.setBackgroundColor(ContextCompat.getColor(this, R.color.toggle_autostatus_inactive));
            toggle_status_manual_auto.setTextColor(ContextCompat.getColor(this, R.color.font_color_for_background_dark));

            stopLocationUpdateListener();
        }
    }


    private void setupStatusView() {
    	boolean showStatusButtons = sharedPref.getBoolean("pref_statuspanel_active", false);
        Logger.debug("ShowStatusButtons: " + showStatusButtons);

        // The layout must contain R.id.header_fragment. A missing fragment makes the getView()
        // call below fail.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.header_fragment);
        LinearLayout.LayoutParams ll = null;
        // The header weight is only adjusted when the fragment already has a view. ll stays null
        // otherwise and is never applied.
        if (fragment.getView() != null) {
            ll = (LinearLayout.LayoutParams) fragment.getView().getLayoutParams();
            ll.weight = 1.0F;
        }

        LinearLayout llBtn = (LinearLayout) findViewById(R.id.status_button_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llBtn.getLayoutParams();
        // Height 0 collapses the button row. It stays collapsed unless the panel is enabled, in
        // which case -1 (MATCH_PARENT) lets it fill its slot.
        params.height = 0;
        if (showStatusButtons) {
            // The mode is only read when the panel is active. Otherwise it keeps its prior value,
            // READ_ONLY on first use.
            statusPanelMode = EStatusPanelMode.toEnum(sharedPref.getString("pref_statuspanel_mode", "0"));
            overrideAutostatus = sharedPref.getBoolean("pref_statuspanel_override_autostatus", false);

            if (ll == null && fragment.getView() != null) {
                ll = (LinearLayout.LayoutParams) fragment.getView().getLayoutParams();
                ll.weight = 1.5F;
            }
            params.height = -1;

            btn_status_1 = (Button) findViewById(R.id.button_status_1);
            btn_status_2 = (Button) findViewById(R.id.button_status_2);
            btn_status_3 = (Button) findViewById(R.id.button_status_3);
            btn_status_4 = (Button) findViewById(R.id.button_status_4);
            btn_status_6 = (Button) findViewById(R.id.button_status_6);
            toggle_status_manual_auto = (Button) findViewById(R.id.toggle_status_manual_auto);
            // The manual/auto toggle is only shown in auto mode. In manual mode the status buttons
            // work but cannot switch back to automatic.
            if (statusPanelMode.equals(EStatusPanelMode.AUTO)) {
                toggle_status_manual_auto.setVisibility(View.VISIBLE);
            } else {
                toggle_status_manual_auto.setVisibility(View.GONE);
            }

            progress_status_1 = (ProgressBar) findViewById(R.id.progressBar_status_1);
            progress_status_2 = (ProgressBar) findViewById(R.id.progressBar_status_2);
            progress_status_3 = (ProgressBar) findViewById(R.id.progressBar_status_3);
            progress_status_4 = (ProgressBar) findViewById(R.id.progressBar_status_4);
            progress_status_6 = (ProgressBar) findViewById(R.id.progressBar_status_6);

            if (!statusPanelMode.equals(EStatusPanelMode.READ_ONLY)) {       // Buttons nur klickbar wenn sie auf Manuell oder Auto geschalten sind
                // This applies the stored override state and starts or stops location updates
                // before any button is pressed.
                setupStatusToggleButton();
                this.btn_status_1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Manual presses send no location and the fixed reason text. Each press
                        // also sets the override, so automatic updates stop until the toggle is
                        // pressed again.
                        StatusUpdateTask.statusUpdate(MainActivity.this, btn_status_1, progress_status_1, MainActivity.this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "MANUAL", null, "Manueller Statuswechsel");
                        overrideAutostatus = true;
                        setupStatusToggleButton();
                    }
                });
                this.btn_status_2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        StatusUpdateTask.statusUpdate(MainActivity.this, btn_status_2, progress_status_2, MainActivity.this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "MANUAL", null, "Manueller Statuswechsel");
                        overrideAutostatus = true;
                        setupStatusToggleButton();
                    }
                });
                this.btn_status_3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        StatusUpdateTask.statusUpdate(MainActivity.this, btn_status_3, progress_status_3, MainActivity.this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "MANUAL", null, "Manueller Statuswechsel");
                        overrideAutostatus = true;
                        setupStatusToggleButton();

                        // Navigation starts from status 3 only if the preference is on and an
                        // alarm is showing. automaticNavigationAlreadyStarted then blocks further
                        // starts from later status-3 presses while it stays set.
                        if (sharedPref.getBoolean("pref_statuspanel_auto_navigate_status3", false)
                                && alarmIsCurrentlyShowing && !automaticNavigationAlreadyStarted) {
                            startNavigation();
                            automaticNavigationAlreadyStarted = true;
                        }
                    }
                });
                this.btn_status_4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        StatusUpdateTask.statusUpdate(MainActivity.this, btn_status_4, progress_status_4, MainActivity.this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "MANUAL", null, "Manueller Statuswechsel");
                        overrideAutostatus = true;
                        setupStatusToggleButton();
                    }
                });
                this.btn_status_6.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        StatusUpdateTask.statusUpdate(MainActivity.this, btn_status_6, progress_status_6, MainActivity.this, sharedPref.getString("pref_name", getString(R.string.app_name)), sharedPref.getString("fhzAddress", sharedPref.getString("pref_name", getString(R.string.app_name))), System.currentTimeMillis(), "MANUAL", null, "Manueller Statuswechsel");
                        overrideAutostatus = true;
                        setupStatusToggleButton();
                    }
                });
                this.toggle_status_manual_auto.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // In auto mode without override, the toggle turns the override on. In
                        // every other case it clears it, which in auto mode restarts location
                        // updates.
                        if (statusPanelMode.equals(EStatusPanelMode.AUTO) && !overrideAutostatus) {
                            overrideAutostatus = true;
                            setupStatusToggleButton();
                        } else {
                            overrideAutostatus = false;
                            setupStatusToggleButton();
                        }
                    }
                });
            } else {      // Buttons nicht klickbar
                // In read-only mode, removing the listeners makes repeated calls drop handlers
                // left from an earlier manual or auto setup.
                btn_status_1.setOnClickListener(null);
                btn_status_2.setOnClickListener(null);
                btn_status_3.setOnClickListener(null);
                btn_status_4.setOnClickListener(null);
                btn_status_6.setOnClickListener(null);
            }
        }

        // Reapplying the layout params makes the changed weight take effect. ll is non-null here
        // because it was set whenever the view existed.
        if (fragment.getView() != null) {
            fragment.getView().setLayoutParams(ll);

            //Buttoncolor refreshen
            fragment.getView().invalidate();
        }
    }
}
