/*
 * Builds the app's preference screen from an XML resource and attaches behavior to individual
 * entries in onCreate. Some entries get summaries that echo their current values, some get click
 * handlers that launch activities or dialogs, and some get change listeners that request location
 * permission or reconfigure file logging. Summaries for list entries also refresh through the
 * SharedPreferences listener, which is registered only between onResume and onPause. Location
 * permission results come back through onRequestPermissionsResult, which offers to ask again while
 * any permission is denied. Answers from the pattern-removal dialog come back through the
 * DialogHelper callbacks. The status-panel summary text is itself stored in preferences.
 */
package com.jalrenia.amobile.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.AMobileApp;
import com.jalrenia.amobile.BuildConfig;
import com.jalrenia.amobile.R;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.helper.PermissionsHelper;
import com.jalrenia.amobile.ui.MainActivity;
import com.jalrenia.amobile.ui.SilenceViewWebsitePreviewActivity;
import com.jalrenia.amobile.ui.helper.DialogHelper;
import com.jalrenia.amobile.ui.helper.SecureSettingsPatternSetActivity;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.pmw.tinylog.Logger;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, DialogHelper.DialogResultListener {

    private CheckBoxPreference prefUseSecurePattern;
    private Preference prefSetSecurePatternNow;
    private ListPreference prefDayNightModeGmap;
    private Preference prefFineLocation;
    private ListPreference prefLogLevel;
    private Preference prefStatusMode;
    private Preference prefAlarmTimeout;
    /**
     * onRequestPermissionsResult dispatches on these codes; only the SD-card and status codes have
     * cases there.
     */
    public static final int REQUEST_CODE_PERMISSION_SD_CARD = 10;
    public static final int REQUEST_CODE_FINE_LOCATION_MAPS = 11;
    public static final int REQUEST_CODE_FINE_LOCATION_STATUS = 12;
    /**
     * Passed to DialogHelper so the YES/NO callbacks can tell the pattern-removal dialog apart
     * from any other.
     */
    private static final int DIALOG_CATEGORY_PATTERNLOCK_REMOVAL = 100;
    private Preference prefImage;
    /**
     * Request code for the file picker started by imageChooser; onActivityResult matches on it.
     */
    private static final int FILE_CODE = 12345;
    /**
     * Default SharedPreferences, assigned in onCreate before setStatusPanelPrefSummary, which
     * writes through it, is first called.
     */
    private SharedPreferences sharedPref;

    /**
     * Order matters here: sharedPref and prefStatusMode must be assigned before
     * setStatusPanelPrefSummary runs, because it reads both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Lets the settings screen turn the display on, show over or dismiss the lock screen, and
        // keep the display on while it is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //submit app version information
        Preference pref = findPreference("pref_version_information");
        // Joins the build's version name and numeric version code with a slash.
        pref.setSummary(String.format("%s / %s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        pref = findPreference("pref_version_buildcode");
        pref.setSummary(BuildConfig.versionBuildCodeVar);

        //make sure number pad is shown
        EditTextPreference numberResponse = (EditTextPreference)findPreference("pref_timeout");
        EditText editText = numberResponse.getEditText();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        //make sure timeout has default value set
        numberResponse.setDefaultValue("10");

        //add on click listener for privacy policy preference
        pref = findPreference("pref_key_privacy_policy");
        // ACTION_VIEW lets the system pick an app for the policy address; returning true marks the
        // click as handled.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID"));
                startActivity(i);
                return true;
            }
        });

        //handle fine location preference settings
        prefFineLocation = findPreference("pref_use_fine_location");
        // Runs before the checkbox value is saved and always returns true, so the new value is
        // stored whether or not the permission is later granted.
        prefFineLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean useFineLocationPref = (Boolean)newValue;
                Logger.info("Preference UseFineLocation changed, new value: " + useFineLocationPref.booleanValue());
                // The permission is requested only when switching on with the permission missing.
                // Because the request goes through the activity, its result reaches the activity's
                // callback, not this fragment's.
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && useFineLocationPref == true) {
                    // ask permission and set flag in if it's granted or not
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_FINE_LOCATION_MAPS);
                }
                return true;
            }

        });


        //handle status mode preference settings
        prefStatusMode = findPreference("pref_statuspanel_mode");
        // "0" selects the first status mode when nothing is stored yet.
        String statusModeValue = sharedPref.getString("pref_statuspanel_mode", "0");
        setStatusPanelPrefSummary(statusModeValue);
        // setStatusPanelPrefSummary has just stored the current summary under
        // pref_status_mode_summary_text, and apply updates the in-memory value at once, so this
        // read returns that same text.
        String summary = prefStatusMode.getSummary().toString();
        prefStatusMode.setSummary( sharedPref.getString("pref_status_mode_summary_text", summary));

        // Updates the summary from the chosen value before it is saved; choosing "2" also triggers
        // the location permission check inside setStatusPanelPrefSummary.
        prefStatusMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.info("Preference UseFineLocation changed, new value: "+newValue);
                setStatusPanelPrefSummary(newValue.toString());
                return true;
            }
        });

        // set default timeout from settings to summary
        prefAlarmTimeout = findPreference("pref_timeout");
        // "10" matches the fallback the change listener uses for an empty entry.
        prefAlarmTimeout.setSummary(sharedPref.getString("pref_timeout", "10"));
        prefAlarmTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                //default to 10 if no value set
                Object newObject = newValue;
                String test = newObject.toString();
                // Called before the new value is saved, so the summary shows the new value itself;
                // an empty entry stores and shows "10" instead.
                if(test.equals(""))
                {
                    newObject = "10";
                    ((EditTextPreference) preference).setText("10");
                }

                prefAlarmTimeout.setSummary(newObject.toString());
                // Returning false rejects the empty string, so it cannot overwrite the "10" that
                // setText just saved; a non-empty entry such as "30" is accepted and shown as
                // entered.
                return !test.equals("");
            }
        });


        // handle secure pattern preference
        prefSetSecurePatternNow = findPreference("pref_key_protect_settings_setnow");
        // FLAG_ACTIVITY_NO_HISTORY keeps the pattern-setting activity out of the back stack once
        // the user leaves it.
        prefSetSecurePatternNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), SecureSettingsPatternSetActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                return true;
            }
        });

        prefUseSecurePattern = (CheckBoxPreference) findPreference("pref_key_protect_settings_onoff");
        // The checkbox toggles itself before this click listener runs, so isChecked reports the
        // new state. Switching on only shows a warning that a lost code cannot be recovered.
        // Switching off asks for confirmation, and the answer arrives in onDialogYESResult or
        // onDialogNOResult.
        prefUseSecurePattern.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (prefUseSecurePattern.isChecked()) {
                    DialogHelper.showConfirmDialog(getActivity(), "Warnung", "Wenn Sie die Einstellungen mit einem Code schützen, müssen Sie den Code sicher verwahren, er kann nicht wiederhergestellt werden");
                } else {
                    DialogHelper.showYesNoDialog(getActivity(), "Warnung", "Möchten Sie den Code-Schutz entfernen? Ihr gespeicherter Code wird dabei gelöscht!", SettingsFragment.this, DIALOG_CATEGORY_PATTERNLOCK_REMOVAL);
                }

                return true;
            }
        });

        prefLogLevel = (ListPreference) findPreference("pref_loglevels");
        // List entry values are stored as strings, so the new value is parsed to an int before
        // AMobileApp.addFileWriter receives it; this happens before the preference itself is
        // saved.
        prefLogLevel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.info("Preference LogLevel changed, new value: " + newValue);
                AMobileApp.addFileWriter(Integer.parseInt((String) newValue));
                return true;
            }

        });


        // handle auto day night mode google maps pref
        prefDayNightModeGmap = (ListPreference) findPreference("pref_auto_day_night_mode_gmap");
        // Shows the label of the stored entry rather than its raw value; later changes refresh it
        // in onSharedPreferenceChanged.
        prefDayNightModeGmap.setSummary(prefDayNightModeGmap.getEntry());


        // handle clear alarm mode preference
        Preference clearCurrentAlarmPref = findPreference("pref_clear_alarm");
        // Starts MainActivity with both the action and the "ACTION" extra set to "CANCEL", then
        // clears pref_has_current_alarm and shows a success toast. Any exception is logged,
        // reported and shown as an error toast instead; if startActivity throws, the flag edit is
        // skipped.
        clearCurrentAlarmPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                MainActivity dummyInstanceOnlyToCancelAlarm = new MainActivity();

                    try {
                        dummyInstanceOnlyToCancelAlarm.sharedPref = getPreferenceManager().getSharedPreferences();
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("ACTION", "CANCEL");
                        intent.setAction("CANCEL");
                            startActivity(intent);

                        SharedPreferences.Editor editor = dummyInstanceOnlyToCancelAlarm.sharedPref.edit();
                        editor.putBoolean("pref_has_current_alarm", false);
                        editor.apply();
                    Toast.makeText(getActivity(), R.string.alarm_canceld, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Logger.debug(e.getMessage());

                    CrashlyticsWrapper.logException(e);

                    Toast.makeText(getActivity(), "Fehler beim Abbrechen!" , Toast.LENGTH_SHORT).show();
                }
                return true;
            }

        });


        Preference silencviewWebsite = findPreference("pref_silence_view_test_website");
        // Opens the website preview without keeping it in the back stack.
        silencviewWebsite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                Intent i = new Intent(getActivity(), SilenceViewWebsitePreviewActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                return true;
            }

        });

        // set the present gmail address (if possible)
        EditTextPreference gmailPreference = (EditTextPreference) findPreference("pref_gmail");
        // A non-empty stored pref_gmail value replaces the entry's title so the current address is
        // visible; an empty or missing value keeps the XML title.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_gmail","").equals(""))
            gmailPreference.setTitle(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_gmail",""));




        // handle the wk token
        // if the wk token is set, the other wk prefs can be edited
        toggleWKPreferences();
    }

    /**
     * Enables the three dependent wk entries only when pref_wk_token has non-empty text; a null or
     * empty token disables all three. It runs once from onCreate and again from
     * onSharedPreferenceChanged when the token is saved, so the screen follows edits made while it
     * is open.
     */
    private void toggleWKPreferences() {
        EditTextPreference wkTokenPref = (EditTextPreference) findPreference("pref_wk_token");
        Preference wkGmapPref = findPreference("pref_wk_gmaps");
        Preference wkSearchRangePref = findPreference("pref_wk_range");
        Preference wkNbrEinsatzeBerechnungenPref = findPreference("pref_wk_nbr");

        if (wkTokenPref.getText()==null || wkTokenPref.getText().isEmpty()) {
            wkGmapPref.setEnabled(false);
            wkSearchRangePref.setEnabled(false);
            wkNbrEinsatzeBerechnungenPref.setEnabled(false);
        } else {
            wkGmapPref.setEnabled(true);
            wkSearchRangePref.setEnabled(true);
            wkNbrEinsatzeBerechnungenPref.setEnabled(true);
        }

    }

    /**
     * Receives results of requests made through this fragment's own requestPermissions; codes
     * without a case fall out of the switch with no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SD_CARD:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only the first result is checked, since the SD-card request concerns a
                    // single permission.
                    AMobileApp.addFileWriter();
                }
                return;
            // Every entry must be granted. A single denial opens the dialog that can request
            // again, so the user is asked repeatedly until all are granted or they choose No. An
            // empty array from a cancelled request does nothing.
            case REQUEST_CODE_FINE_LOCATION_STATUS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    boolean allGranted = true;
                    for (int res : grantResults) {
                        if (res == PackageManager.PERMISSION_DENIED) {
                            allGranted = false;
                            break;
                        }
                    }

                    if (allGranted) {
                        Logger.info("Ok. All required location permissions granted!");
                    } else {
                        Logger.warn("NOT Ok. Required location permissions not granted. Asking again...");
                        showMissingLocationPermissionsDialog();
                    }
                }
        }
    }

    /**
     * Yes re-runs checkAndRequestLocationPermission, whose result returns to
     * onRequestPermissionsResult; No has a null listener and only dismisses the dialog.
     */
    private void showMissingLocationPermissionsDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.basic_settings_missing_permissions_dialog_title)
                .setMessage(R.string.mission_location_permissions)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        checkAndRequestLocationPermission();

                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only while resumed; changes saved while paused do not reach
        // onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the listener that onResume registered.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Runs after a value has been saved. Only three keys are handled; for both list keys the
     * summary becomes the readable entry label, not the stored value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        switch (key) {
            case "pref_wk_token":
                toggleWKPreferences();
                break;

            case "pref_auto_day_night_mode_gmap": {
                Preference dayNightPref = findPreference(key);
                if (dayNightPref instanceof ListPreference) {
                    dayNightPref.setSummary(((ListPreference) dayNightPref).getEntry());
                }
                break;
            }

            case "pref_relation_overview_detailmap" :
                Preference connectionPref = findPreference(key);
                // Set summary to be the user-description for the selected value
                if (connectionPref instanceof ListPreference) {
                    connectionPref.setSummary(((ListPreference) connectionPref).getEntry());
                }
                break;
        }


    }

    /**
     * Starts the file picker for a single existing file, with no multi-select and no folder
     * creation; the result returns to onActivityResult under FILE_CODE.
     */
    private void imageChooser()
    {
        Intent intent = new Intent(getActivity(), FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
        intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

        startActivityForResult( intent, FILE_CODE);
    }


    /**
     * On RESULT_OK for FILE_CODE, stores the returned URI string under
     * pref_silence_view_imagepath_value and sets prefImage's summary to it. A cancelled pick or
     * any other request code changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Check which request we're responding to
        if (requestCode == FILE_CODE) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();

                Logger.info("new image selected: " + uri);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("pref_silence_view_imagepath_value", uri.toString());
                editor.apply();

                prefImage.setSummary(uri.toString());

            }
        }
    }

    /**
     * The click has already unchecked the box, so confirming clears the stored pattern hash by
     * writing an empty string.
     */
    @Override
    public void onDialogYESResult(int requestCode) {
        // YES was selected by the user of a dialog
        // for category pattern lock removal, finally remove the pattern
        if (requestCode == DIALOG_CATEGORY_PATTERNLOCK_REMOVAL)
        {
            Logger.debug("pattern was removed");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPref.edit().putString("pref_key_protect_settings_hashvalue", "").apply();
        }
    }

    /**
     * Declining re-checks the box, undoing the uncheck from the click so the checkbox again
     * matches the kept pattern.
     */
    @Override
    public void onDialogNOResult(int requestCode) {

        if (requestCode == DIALOG_CATEGORY_PATTERNLOCK_REMOVAL)
        {
            Logger.debug("use chose not to remove pattern");
            prefUseSecurePattern.setChecked(true);
        }
    }

    /**
     * Maps modes "0", "1" and "2" to their string-resource summaries; any other value keeps the
     * current summary. The resulting summary text is always saved under
     * pref_status_mode_summary_text, which onCreate reads back.
     */
    private void setStatusPanelPrefSummary(String statusModeValue) {

        if(statusModeValue.equals("0"))
        {
            prefStatusMode.setSummary(getString(R.string.pref_status_mode_0));
        }
        else if(statusModeValue.equals("1"))
        {
            prefStatusMode.setSummary(getString(R.string.pref_status_mode_1));
        }
        else if(statusModeValue.equals("2"))
        {

            // The permission request is asynchronous, so the summary is set to mode 2 whatever the
            // user later answers.
            checkAndRequestLocationPermission();

            prefStatusMode.setSummary(getString(R.string.pref_status_mode_2));
        }
        sharedPref.edit().putString("pref_status_mode_summary_text", prefStatusMode.getSummary().toString()).apply();
    }

    /**
     * Requests only on API 23 and above, and only when some permission from PermissionsHelper's
     * location list is missing, since older versions grant permissions at install. The result
     * returns to this fragment under REQUEST_CODE_FINE_LOCATION_STATUS.
     */
    private void checkAndRequestLocationPermission() {

        if((!PermissionsHelper.hasAllPermissions(getActivity(),PermissionsHelper.getLocationPermissions()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)))
        {
            requestPermissions(PermissionsHelper.getLocationPermissions(), REQUEST_CODE_FINE_LOCATION_STATUS);
        }
    }
}
