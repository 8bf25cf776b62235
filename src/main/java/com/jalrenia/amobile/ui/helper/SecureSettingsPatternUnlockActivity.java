/*
 * Checks an entered lock pattern against the SHA-1 string kept in the default preferences under
 * pref_key_protect_settings_hashvalue, which SecureSettingsPatternSetActivity writes. On creation
 * the window can show over the lock screen and turn the screen on, and it stays on only while an
 * alarm is showing. Tries are counted in a static field: a match resets it, and the third try
 * without a match finishes the activity with RESULT_CODE_TOO_MANY_ATTEMPTS.
 */
package com.jalrenia.amobile.ui.helper;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.ui.MainActivity;

import java.util.List;

import me.zhanghai.android.patternlock.ConfirmPatternActivity;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

import org.pmw.tinylog.Logger;

/**
 * Activate this activity to check if the user was able to enter the unlock pattern
 * pattern is stored as SHA1 hash within the shared prefs
 */
public class SecureSettingsPatternUnlockActivity extends ConfirmPatternActivity {

    /**
     * Result code the caller receives when the attempt limit is reached.
     */
    public static final int RESULT_CODE_TOO_MANY_ATTEMPTS = 12345;
    private static final String TAG =
            "com.jalrenia.amobile.ui.helper.SecureSettingsPatternUnlockActivity";
    /**
     * Static, so failed tries from earlier launches still count until a match or a
     * resetUnlockCounter call.
     */
    private static int unlockCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are distinct bits, so adding them gives the same result as OR-ing them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON +
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON +
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD +
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (!MainActivity.alarmIsCurrentlyShowing)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        // With no saved pattern the default is an empty string, which the hash of an entered
        // pattern is compared against.
        String patternSha1Saved = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "pref_key_protect_settings_hashvalue", "");
        // Counts every try, including the one that matches.
        unlockCounter++;
        Logger.info("user tries to unlock, try number: " + unlockCounter);
        if (!TextUtils.equals(PatternUtils.patternToSha1String(pattern), patternSha1Saved)) {
            // Only a count of exactly 3 ends the activity, reached on the third try without a
            // match since the last reset.
            if (unlockCounter == 3) {
                Logger.warn("too many failed attempts to unlock: " + unlockCounter);
                setResult(RESULT_CODE_TOO_MANY_ATTEMPTS);
                finish();
            }
            return false;
        } else {
            resetUnlockCounter();
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    /**
     * Public and static, so code outside this activity can clear the shared try count.
     */
    public static void resetUnlockCounter(){
        unlockCounter = 0;
    }
}
