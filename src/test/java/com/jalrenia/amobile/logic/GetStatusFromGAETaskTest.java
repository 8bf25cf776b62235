package com.jalrenia.amobile.logic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.ui.Device;
import com.jalrenia.amobile.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The own status read at start (and the status write) when the server refuses: their snackbars. */
@RunWith(RobolectricTestRunner.class)
public class GetStatusFromGAETaskTest {

    private Device device;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        device = new Device();
        // The panel settings are committed before any test launches MainActivity, so the screen
        // starts with the panel already on.
        device.prefs.edit().putBoolean("pref_statuspanel_active", true).putString("pref_statuspanel_mode", "1").commit();
    }

    @After
    public void stop() {
        device.backend.stop();
    }

    /** Waits out the three attempts (2 s and 4 s apart) until the snackbar shows the text. */
    private void assertSnackbar(String text) {
        // The waits between attempts add up to 2 s + 4 s = 6 s before the third one, so a 9000 ms
        // bound leaves room for the last failure to reach the screen.
        device.host.settleUntil(() -> Device.snackbar(main) != null && text.equals(Device.snackbar(main).getText().toString()), 9000);
        TextView snackbar = Device.snackbar(main);
        assertEquals(text, snackbar.getText().toString());
        // The red text colour is what marks the snackbar as an error rather than a plain notice.
        assertEquals(ContextCompat.getColor(main, R.color.red), snackbar.getCurrentTextColor());
    }

    @Test
    public void unknownTokenShows401AndTheStatusIsNotSent() {
        device.prefs.edit().putString("fcm_token", "another-token").commit();
        main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertSnackbar(main.getString(R.string.statuspanel_gae_401));

        // After the refused read, pressing a status button gives only the connection message.
        main.findViewById(R.id.button_status_1).performClick();
        assertSnackbar("Probleme bei der Internetverbindung");
    }

    @Test
    public void noStoredStatusShows404() {
        main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertSnackbar(main.getString(R.string.statuspanel_gae_404));
    }
}
