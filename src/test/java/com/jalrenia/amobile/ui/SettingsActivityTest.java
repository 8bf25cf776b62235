/*
 * Exercises SettingsActivity as reached from the drawer of MainActivity, with the wizard already
 * marked done. openSettings stores the opened activity in a field that the pref, click, enter and
 * choose helpers read, so every test that uses them must call openSettings first. click finds a
 * preference's row in the settings ListView by identity and taps it; enter and choose then drive
 * the EditText or list dialog that the row opens. The tests check summaries, stored preferences,
 * outbound intents, permission requests, toasts and log files.
 */
package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrenia.amobile.AMobileApp;
import com.jalrenia.amobile.R;
import com.jalrenia.amobile.start.AppHost;
import com.jalrenia.amobile.ui.fragments.SettingsFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pmw.tinylog.Logger;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the drawer, and each of its actions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private AppHost host;
    private SharedPreferences prefs;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        // Robolectric's clock is set to the host's wall-clock time before the app is created.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        host.wizardDone();
        // Settings is only reachable from main here, so each test begins on the main screen.
        host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private SettingsActivity openSettings() {
        ((MainActivity) host.top()).onNavigationItemSelected(new RoboMenuItem(R.id.settings));
        host.settle();
        settings = (SettingsActivity) host.top();
        return settings;
    }

    private Preference pref(String key) {
        // The preference screen is the PreferenceFragment placed in the activity's content
        // container.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Taps the row of the preference in the settings list. */
    private void click(String key) {
        ListView list = settings.findViewById(android.R.id.list);
        // Rows are matched by reference against the Preference object, so a preference that is not
        // shown in the list makes the test fail with its key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref(key)) {
                list.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        fail("no row " + key);
    }

    private void enter(String key, String text) {
        click(key);
        EditTextPreference p = (EditTextPreference) pref(key);
        // The text is set on the dialog's EditText and committed with the positive button, as a
        // user would.
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void choose(String key, String value) {
        click(key);
        ListPreference p = (ListPreference) pref(key);
        // The stored value is turned into the list index; a value not in the entries gives -1 and
        // the click then misses.
        int i = p.findIndexOfValue(value);
        ((AlertDialog) p.getDialog()).getListView().performItemClick(null, i, i);
        host.settle();
    }

    @Test
    public void opensFromTheDrawerWithVersionRows() {
        openSettings();
        assertEquals("2.4.6 / 138", pref("pref_version_information").getSummary().toString());
        assertEquals("20211104_111836", pref("pref_version_buildcode").getSummary().toString());
    }

    @Test
    public void timeoutSummaryShowsTheNewValueAndAnEmptyEntryStoresTen() {
        openSettings();
        // With nothing stored, the summary shows the default of 10.
        assertEquals("10", pref("pref_timeout").getSummary().toString());
        enter("pref_timeout", "15");
        assertEquals("15", prefs.getString("pref_timeout", null));
        assertEquals("15", pref("pref_timeout").getSummary().toString());
        // Confirming an empty text stores 10 rather than an empty string, and the summary follows.
        enter("pref_timeout", "");
        assertEquals("10", pref("pref_timeout").getSummary().toString());
        assertEquals("10", prefs.getString("pref_timeout", null));
    }

    @Test
    public void privacyLinkGoesToTheBrowser() {
        openSettings();
        click("pref_key_privacy_policy");
        Intent browser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
    }

    @Test
    public void fineLocationAsksForPermission() {
        openSettings();
        click("pref_use_fine_location");
        assertTrue(prefs.getBoolean("pref_use_fine_location", false));
        assertEquals(SettingsFragment.REQUEST_CODE_FINE_LOCATION_MAPS, shadowOf(settings).getLastRequestedPermission().requestCode);
    }

    @Test
    public void statusModeAutoAsksForLocationAndAsksAgainWhenDenied() {
        openSettings();
        // Mode "2" asks for fine location. Robolectric records the permission request as a started
        // intent, which the test reads back.
        choose("pref_statuspanel_mode", "2");
        assertEquals(host.app.getString(R.string.pref_status_mode_2), pref("pref_statuspanel_mode").getSummary().toString());
        Intent request = host.external.get(host.external.size() - 1);
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The request is answered with one grant and one denial. The denial brings up a dialog
        // whose positive button asks again, which shows as a new intent.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(host.external.get(host.external.size() - 1) != request);
        choose("pref_statuspanel_mode", "1");
        assertEquals(host.app.getString(R.string.pref_status_mode_1), pref("pref_statuspanel_mode").getSummary().toString());
    }

    @Test
    public void logLevelSetsTheFileWriter() throws Exception {
        openSettings();
        // With value "0", an info message is filtered out and an error message reaches the rolling
        // file.
        choose("pref_loglevels", "0");
        Logger.info("below-the-level");
        Logger.error("at-the-level");
        File dir = new File(AMobileApp.rollingFileWriter.getFilename()).getParentFile();
        assertEquals("aMobile_log", dir.getName());
        StringBuilder log = new StringBuilder();
        // Every file in the log directory is read, since rolling can split the log over several
        // files.
        for (File f : dir.listFiles()) {
            log.append(new String(Files.readAllBytes(f.toPath())));
        }
        assertTrue(log.indexOf("at-the-level") >= 0);
        assertFalse(log.indexOf("below-the-level") >= 0);
    }

    @Test
    public void dayNightListShowsTheChosenEntry() {
        openSettings();
        choose("pref_auto_day_night_mode_gmap", "NIGHT");
        assertEquals("Immer Nacht", pref("pref_auto_day_night_mode_gmap").getSummary().toString());
        // The night flag is only asserted after going back, once the chosen mode has been applied.
        host.back();
        assertTrue(prefs.getBoolean("isInNightMode", false));
    }

    @Test
    public void clearCurrentAlarmClearsItInMainActivity() {
        // Three header taps show the demo alarm, which sets the static flag that clearing must
        // reset.
        View header = host.top().findViewById(R.id.textView_header_text);
        header.performClick();
        header.performClick();
        header.performClick();
        host.settle();
        assertTrue(MainActivity.alarmIsCurrentlyShowing);
        openSettings();
        // Clearing the alarm finishes settings and returns to main, which then shows no alarm.
        click("pref_clear_alarm");
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(MainActivity.alarmIsCurrentlyShowing);
        assertFalse(prefs.getBoolean("pref_has_current_alarm", true));
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.alarm_canceld)));
    }

    @Test
    public void silenceViewPreviewShowsAndSavesTheZoomLevel() {
        openSettings();
        click("pref_silence_view_test_website");
        SilenceViewWebsitePreviewActivity preview = (SilenceViewWebsitePreviewActivity) host.top();
        WebView web = preview.findViewById(R.id.webviewSilenceViewPreview);
        assertEquals("file:///android_asset/html_silenceview/index.html?name=" + host.app.getString(R.string.app_name), shadowOf(web).getLastLoadedUrl());
        preview.findViewById(R.id.buttonIncreaseZoom).performClick();
        // The zoom label is read before saving and must show the same number that save stores.
        String shown = ((TextView) preview.findViewById(R.id.textViewCurrentWebsiteZoomlevel)).getText().toString();
        preview.findViewById(R.id.buttonSaveWebsiteZoomlevel).performClick();
        host.settle();
        assertEquals("Zoomlevel: " + prefs.getInt("pref_silence_view_website_zoomlevel", -1), shown);
        assertEquals("Gespeichert!", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof SettingsActivity);
    }

    @Test
    public void emailAddressIsTheTitle() {
        prefs.edit().putString("pref_gmail", "wache@example.org").commit();
        openSettings();
        assertEquals("wache@example.org", pref("pref_gmail").getTitle().toString());
    }

    @Test
    public void waterSourceTokenEnablesItsSettings() {
        openSettings();
        assertFalse(pref("pref_wk_range").isEnabled());
        enter("pref_wk_token", "abc");
        assertTrue(pref("pref_wk_gmaps").isEnabled());
        assertTrue(pref("pref_wk_range").isEnabled());
        assertTrue(pref("pref_wk_nbr").isEnabled());
    }

    @Test
    public void ringtoneRepeatDurationIsReadAsNumber() {
        // The value is padded with spaces, so it is trimmed before parsing; " 30 " becomes 30. A
        // non-numeric value and a missing key both fall back to the given default of 7.
        prefs.edit().putString("pref_key_ringtone_repeat_duration", " 30 ").putString("bad", "x").commit();
        assertEquals(30L, (long) SettingsActivity.getEditTextPrefAsLongValue(prefs, "pref_key_ringtone_repeat_duration", 7L));
        assertEquals(7L, (long) SettingsActivity.getEditTextPrefAsLongValue(prefs, "bad", 7L));
        assertEquals(7L, (long) SettingsActivity.getEditTextPrefAsLongValue(prefs, "absent", 7L));
    }
}
