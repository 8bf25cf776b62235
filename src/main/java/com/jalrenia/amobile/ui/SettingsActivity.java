package com.jalrenia.amobile.ui;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.jalrenia.amobile.ui.fragments.SettingsFragment;

import org.pmw.tinylog.Logger;

/**
 * Hosts the SettingsFragment (a framework PreferenceFragment, hence getFragmentManager()).
 * MainActivity opens it for result with code 9876; the result itself is not evaluated there.
 * Also offers the parsing of numeric EditTextPreference values for other classes.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment by itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Only REQUEST_CODE_FINE_LOCATION_MAPS arrives here, because SettingsFragment asks for it
     * through the activity. The fragment has no case for that code (its own requests reach it
     * directly), so the result is only logged; the preference is saved either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SettingsFragment.REQUEST_CODE_FINE_LOCATION_MAPS) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Logger.info("Fine location permission for maps granted: " + granted);
        }
    }

    /**
     * Reads a preference that an EditTextPreference stores as text and parses it as a long.
     * Leading and trailing blanks are ignored. A missing, blank or unparsable value gives the
     * default; a value already stored as a number is used as it is.
     *
     * @param sharedPreferences the preferences to read
     * @param key               the preference key
     * @param defaultValue      the value to use when there is no valid number
     * @return the parsed value or defaultValue
     */
    public static Long getEditTextPrefAsLongValue(SharedPreferences sharedPreferences, String key, long defaultValue) {
        if (sharedPreferences == null || key == null) {
            return defaultValue;
        }
        Object value = sharedPreferences.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return defaultValue;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            Logger.warn("Preference " + key + " is not a number: '" + text + "', using default " + defaultValue);
            return defaultValue;
        }
    }
}
