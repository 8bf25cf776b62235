package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status panel: the own status read from the server at start, and sent by a button. */
@RunWith(RobolectricTestRunner.class)
public class StatusPanelTest {

    private Device device;

    @After
    public void stop() {
        device.backend.stop();
    }

    /**
     * Reads a button's background colour; the cast expects the panel to paint its buttons with a
     * plain ColorDrawable.
     */
    private static int background(MainActivity main, int button) {
        return ((ColorDrawable) main.findViewById(button).getBackground()).getColor();
    }

    @Test
    public void ownStatusIsReadAtStartAndSentByButton() throws Exception {
        device = new Device();
        // commit writes synchronously, so the panel settings are in place before MainActivity
        // reads them at launch.
        device.prefs.edit().putBoolean("pref_statuspanel_active", true).putString("pref_statuspanel_mode", "1").commit();
        device.backend.putOwnStatus(Device.EMAIL, "{\"name\":\"HLF 1\",\"source\":\"FE2\",\"status\":\"3\",\"address\":\"hlf1\",\"timestamp\":1}");
        MainActivity main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(ContextCompat.getColor(main, R.color.status_3_active), background(main, R.id.button_status_3));

        main.findViewById(R.id.button_status_2).performClick();
        device.host.settleUntil(() -> device.backend.ownStatus(Device.EMAIL).contains("\"2\""), 1000);

        JSONObject sent = new JSONObject(device.backend.ownStatus(Device.EMAIL));
        assertEquals("2", sent.getString("status"));
        assertEquals("HLF 1", sent.getString("name"));
        assertEquals("hlf1", sent.getString("address"));
        // The panel adds this fixed German reason text to every status set by hand.
        assertEquals("Manueller Statuswechsel", sent.getString("reason"));
        assertEquals(ContextCompat.getColor(main, R.color.status_2_active), background(main, R.id.button_status_2));
        // Only the chosen button shows as active, and status 3 drops back to its inactive colour.
        assertEquals(ContextCompat.getColor(main, R.color.status_3_inactive), background(main, R.id.button_status_3));
        assertTrue(main.findViewById(R.id.button_status_2).isEnabled());
    }
}
