package com.jalrenia.amobile.ui.helper;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.ui.MainActivity;

import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.SetPatternActivity;

import org.pmw.tinylog.Logger;

/**
 * Enables user to set pattern for locking the settings
 * fires up the zhanghai - Android pattern library
 */

public class SecureSettingsPatternSetActivity extends SetPatternActivity {

    private static final String TAG =
            "com.jalrenia.amobile.ui.helper.SecureSettingsPatternSetActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding these flags equals OR-ing them because each is a distinct bit. Together they let
        // the screen appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON +
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON +
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD +
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Keeping the screen on is wanted only while an alarm is shown.
        if (!MainActivity.alarmIsCurrentlyShowing)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        // Save pattern.
        String patternSha1 = PatternUtils.patternToSha1String(pattern);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("pref_key_protect_settings_hashvalue", patternSha1)
                .apply();
        Logger.info("new unlock pattern saved");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // action_settings is consumed without any action.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }
}
