/*
 * Tests an alarm that arrives as an SMS, end to end. SmsDelivery.deliver hands a text to the app
 * as a received message, and the tests then check the open screen, the history database and the
 * stored prefs. setUp stores the password that encrypts ALARM, marks the setup wizard done and
 * clears MainActivity.IS_ACTIVE. Each test builds its text from the encrypted ALARM JSON, with or
 * without the "aml-" prefix, or from a variant of it without the isFE2 key.
 */
package com.jalrenia.amobile.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.helper.DatabaseHandler;
import com.jalrenia.amobile.start.AppHost;
import com.jalrenia.amobile.start.SmsDelivery;
import com.jalrenia.amobile.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** An alarm by SMS: SMS_RECEIVED with PDUs, SmsReceiver, SmsIntentService, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SmsIntentServiceTest {

    static final String PASSWORD = "Florian-112";
    /**
     * The first test expects kw in the keyword view, and the whole string stored unchanged as
     * pref_current_alarm.
     */
    static final String ALARM = "{\"isFE2\":\"true\",\"kw\":\"THL 1\",\"m\":\"Person hinter verschlossener Tür, Hilferufe aus der Wohnung im 3. OG\","
            + "\"l\":\"Beispielweg 3, 80331 Musterstadt\"}";

    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // The same password must reach the app's prefs and BackendServer.encryptLegacy, or the app
        // could not read the text.
        prefs.edit().putString("pref_password", PASSWORD).commit();
        host.wizardDone();
        MainActivity.IS_ACTIVE = false; // a fresh process: the app's screen is not open
    }

    @Test
    public void smsAlarmOpensTheAlarmScreenAndIsStored() {
        String text = "aml-" + BackendServer.encryptLegacy(PASSWORD, ALARM);
        // A single SMS PDU holds at most 160 GSM 7-bit characters, so a longer text forces the
        // multi-part path.
        assertTrue(text.length() > 160); // several PDUs

        SmsDelivery.deliver(host, text);

        // The test never launches an activity itself, so whatever is on top was opened by the SMS
        // alone.
        MainActivity main = (MainActivity) host.top();
        assertEquals("THL 1", ((TextView) main.findViewById(R.id.textView_bottom_keyword)).getText().toString());
        assertEquals(1, new DatabaseHandler(host.app).getHistoryCount());
        assertEquals(ALARM, prefs.getString("pref_current_alarm", null));
    }

    @Test
    public void textWithoutThePrefixIsIgnored() {
        // This is the same ciphertext as the first test with only the "aml-" prefix missing.
        SmsDelivery.deliver(host, BackendServer.encryptLegacy(PASSWORD, ALARM));

        assertNull(host.top());
        assertEquals(0, new DatabaseHandler(host.app).getHistoryCount());
        // Besides the screen and the history, the current-alarm flag must also stay unset.
        assertFalse(prefs.getBoolean("pref_has_current_alarm", false));
    }

    @Test
    public void alarmThatIsNotFe2OnlyGivesAMessage() {
        // Removing the isFE2 entry together with its trailing comma keeps the JSON valid, so only
        // the missing flag makes the difference.
        SmsDelivery.deliver(host, "aml-" + BackendServer.encryptLegacy(PASSWORD, ALARM.replace("\"isFE2\":\"true\",", "")));

        assertEquals(host.app.getString(R.string.only_fe2_alarms), ShadowToast.getTextOfLatestToast());
        assertNull(host.top());
        assertEquals(0, new DatabaseHandler(host.app).getHistoryCount());
    }
}
