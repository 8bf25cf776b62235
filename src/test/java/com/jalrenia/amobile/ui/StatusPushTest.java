package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.FhzStatus;
import com.jalrenia.amobile.helper.DatabaseHandler;
import com.jalrenia.amobile.start.StatusPush;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** STATUS pushes through FcmBroadcastReceiver, GcmIntentService and StatusHandler to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StatusPushTest {

    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device();
    }

    @After
    public void stop() {
        device.backend.stop();
    }

    @Test
    public void otherVehicleStatusIsStoredAndShown() {
        MainActivity main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        StatusPush.deliver(device.host, device.backend, "{\"name\":\"LF 8\",\"source\":\"FE2\",\"status\":\"6\",\"address\":\"lf8\",\"timestamp\":1}");

        // A new DatabaseHandler on the activity reads the rows the push wrote. Filtering by status
        // "6" must find only LF 8.
        List<FhzStatus> stored = new DatabaseHandler(main).getAllFhzStatusForStatus("6");
        assertEquals(1, stored.size());
        assertEquals("LF 8", stored.get(0).getFhzName());
        TextView snackbar = Device.snackbar(main);
        // The snackbar text joins the vehicle name and the status as "name: Status n".
        assertEquals("LF 8: Status 6", snackbar.getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.font_color_for_background_dark), snackbar.getCurrentTextColor());
    }

    @Test
    public void ownStatus2EndsTheAlarm() {
        device.prefs.edit().putBoolean("pref_statuspanel_active", true).putString("pref_statuspanel_mode", "1").commit();
        device.backend.putOwnStatus(Device.EMAIL, "{\"name\":\"HLF 1\",\"status\":\"3\",\"address\":\"hlf1\",\"timestamp\":1}");
        // The current alarm is stored before launch, with the present time as its t value, so
        // MainActivity shows its keyword "B 3" on start.
        device.currentAlarm("{\"isFE2\":\"true\",\"kw\":\"B 3\",\"m\":\"Brand Scheune\",\"t\":" + System.currentTimeMillis() + "}");
        MainActivity main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        TextView keyword = main.findViewById(R.id.textView_bottom_keyword);
        assertEquals("B 3", keyword.getText().toString());

        // The isOwn flag marks this push as the device's own vehicle, and its status 2 is what
        // ends the alarm.
        StatusPush.deliver(device.host, device.backend, "{\"name\":\"HLF 1\",\"status\":\"2\",\"address\":\"hlf1\",\"isOwn\":true,\"timestamp\":2}");

        // An empty keyword together with a hidden fab menu shows that the alarm screen state was
        // cleared.
        assertEquals("", keyword.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.fab_menu).getVisibility());
        assertEquals(ContextCompat.getColor(main, R.color.status_2_active),
                ((ColorDrawable) main.findViewById(R.id.button_status_2).getBackground()).getColor());
    }
}
