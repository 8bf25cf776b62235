/*
 * Runs the settings pattern protection from start to end on an AppHost that has the setup wizard
 * marked done. The tests cover setting a pattern, unlocking, the lock after three wrong tries, the
 * forgot button, and ticking and unticking protection. The SHA-1 string under
 * pref_key_protect_settings_hashvalue ties the tests together: most tests seed it before opening
 * settings, and the checks compare it with PatternUtils.patternToSha1String. Drawing is simulated
 * by calling the pattern view's registered listener directly. Every helper ends with host.settle,
 * so activities that were started or finished move on the host's stack before the next check.
 */
package com.jalrenia.amobile.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.start.AppHost;
import com.jalrenia.amobile.ui.MainActivity;
import com.jalrenia.amobile.ui.SettingsActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings' protection pattern: setting it, unlocking, the lock after three wrong tries, removing it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProtectionTest {

    /**
     * L and Z are two different four-cell patterns that start on the same cell. L is the pattern
     * that gets stored, and Z is always the wrong one.
     */
    private static final List<PatternView.Cell> L = Arrays.asList(
            PatternView.Cell.of(0, 0), PatternView.Cell.of(1, 0), PatternView.Cell.of(2, 0), PatternView.Cell.of(2, 1));
    private static final List<PatternView.Cell> Z = Arrays.asList(
            PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1), PatternView.Cell.of(1, 1), PatternView.Cell.of(2, 2));

    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Starts the shadow clock at the present time; the lock test later moves this clock
        // forward with idleFor.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Without wizardDone, MainActivity would open the setup wizard in front, and launch would
        // return null.
        host.wizardDone();
        host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private void openSettingsFromDrawer() {
        ((MainActivity) host.top()).onNavigationItemSelected(new RoboMenuItem(R.id.settings));
        host.settle();
    }

    /** Ends a drawing on the pattern view: the view shows it and tells the listener the activity registered. */
    private void draw(List<PatternView.Cell> cells) {
        PatternView view = host.top().findViewById(R.id.pl_pattern);
        // Reads the listener that the activity registered from the view's private field, using
        // reflection.
        PatternView.OnPatternListener listener = ReflectionHelpers.getField(view, "mOnPatternListener");
        listener.onPatternStart();
        view.setPattern(PatternView.DisplayMode.Correct, cells);
        // The order start, show, then detected follows a real drag. The pattern must already be on
        // the view when the listener judges it.
        listener.onPatternDetected(cells);
        host.settle();
    }

    private void press(int button) {
        host.top().findViewById(button).performClick();
        host.settle();
    }

    private PreferenceFragment settingsFragment() {
        return (PreferenceFragment) host.top().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(String key) {
        ListView list = host.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity, because the adapter holds the fragment's own Preference
            // objects. An unknown key gives null from findPreference and so clicks nothing.
            if (list.getAdapter().getItem(i) == settingsFragment().findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        host.settle();
    }

    private AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails straight away if the latest dialog is already closed, so its buttons are never
        // pressed while hidden.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void setNowStoresTheHashOfThePatternDrawnTwice() {
        openSettingsFromDrawer();
        // With no hash stored, the set-now entry opens the pattern-setting screen directly.
        click("pref_key_protect_settings_setnow");
        assertTrue(host.top() instanceof SecureSettingsPatternSetActivity);
        draw(L);
        // The first right-button press accepts the first drawing. The second drawing must repeat
        // it before the second press saves the pattern.
        press(R.id.pl_right_button);
        draw(L);
        press(R.id.pl_right_button);
        // Only the hash is stored, so the check computes it again from L.
        assertEquals(PatternUtils.patternToSha1String(L), prefs.getString("pref_key_protect_settings_hashvalue", null));
        assertTrue(host.top() instanceof SettingsActivity);
    }

    @Test
    public void rightPatternOpensSettings() {
        prefs.edit().putString("pref_key_protect_settings_hashvalue", PatternUtils.patternToSha1String(L)).commit();
        openSettingsFromDrawer();
        // A stored hash makes the drawer open the unlock screen instead of settings.
        assertTrue(host.top() instanceof SecureSettingsPatternUnlockActivity);
        draw(L);
        assertTrue(host.top() instanceof SettingsActivity);
    }

    @Test
    public void threeWrongPatternsLockSettingsForAMinute() {
        prefs.edit().putString("pref_key_protect_settings_hashvalue", PatternUtils.patternToSha1String(L)).commit();
        openSettingsFromDrawer();
        draw(Z);
        draw(Z);
        // After two misses the unlock screen stays open and shows the library's wrong-pattern
        // message.
        assertEquals(host.app.getString(me.zhanghai.android.patternlock.R.string.pl_wrong_pattern),
                ((TextView) host.top().findViewById(R.id.pl_message_text)).getText().toString());
        // The third miss closes the unlock screen back to MainActivity and shows the one-minute
        // toast.
        draw(Z);
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.mainactivity_settings_locked_1min)));
        openSettingsFromDrawer();
        // During the lock, reopening is refused with a different toast, and no unlock screen
        // appears.
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.mainactivity_settings_locked_temp)));
        // Moving the main looper and clock on by one minute lets the lock run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        openSettingsFromDrawer();
        // After the lock, one wrong drawing no longer sends the user back, and the right pattern
        // still opens settings.
        draw(Z);
        assertTrue(host.top() instanceof SecureSettingsPatternUnlockActivity);
        draw(L);
        assertTrue(host.top() instanceof SettingsActivity);
    }

    @Test
    public void forgotShowsItsMessage() {
        prefs.edit().putString("pref_key_protect_settings_hashvalue", PatternUtils.patternToSha1String(L)).commit();
        openSettingsFromDrawer();
        // On the unlock screen, the right button returns to MainActivity with the toast saying
        // that unlocking is not possible.
        press(R.id.pl_right_button);
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.mainactivity_settings_locked_not_possible)));
    }

    @Test
    public void untickingAsksNoKeepsThePatternYesRemovesIt() {
        // Protection starts ticked with L stored, so L must be drawn to reach settings before the
        // checkbox can be clicked.
        prefs.edit().putString("pref_key_protect_settings_hashvalue", PatternUtils.patternToSha1String(L))
                .putBoolean("pref_key_protect_settings_onoff", true).commit();
        openSettingsFromDrawer();
        draw(L);
        click("pref_key_protect_settings_onoff");
        // Answering No keeps the box ticked and leaves the stored hash as it was.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(((CheckBoxPreference) settingsFragment().findPreference("pref_key_protect_settings_onoff")).isChecked());
        assertEquals(PatternUtils.patternToSha1String(L), prefs.getString("pref_key_protect_settings_hashvalue", null));
        click("pref_key_protect_settings_onoff");
        // Answering Yes removes the pattern by storing an empty string rather than deleting the
        // key, so the null default is not returned.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("", prefs.getString("pref_key_protect_settings_hashvalue", null));
        // Back leaves settings. Reopening from the drawer then goes straight to SettingsActivity,
        // with no unlock screen.
        host.back();
        openSettingsFromDrawer();
        assertTrue(host.top() instanceof SettingsActivity);
    }

    @Test
    public void tickingWarnsThatThePatternCannotBeRecovered() {
        openSettingsFromDrawer();
        click("pref_key_protect_settings_onoff");
        // The box is already saved as ticked while the warning is still open.
        assertTrue(prefs.getBoolean("pref_key_protect_settings_onoff", false));
        AlertDialog warning = dialog();
        // The warning's positive button is labelled close, and pressing it dismisses the dialog.
        assertEquals(host.app.getString(R.string.close), warning.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(warning.isShowing());
    }
}
