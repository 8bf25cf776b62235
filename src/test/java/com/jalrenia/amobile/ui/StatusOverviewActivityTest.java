package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.jalrenia.amobile.R;
import com.jalrenia.amobile.start.StatusPush;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusOverviewActivityTest {

    private Device device;

    @After
    public void stop() {
        device.backend.stop();
    }

    @Test
    public void listsTheStatusesPushedWhileTheAppWasClosed() throws Exception {
        device = new Device();
        // LF 8 is pushed twice, first with status 6 and then with status 2 and a later timestamp.
        // Because two rows are expected from three pushes, the overview must show one row per
        // vehicle.
        StatusPush.deliver(device.host, device.backend, "{\"name\":\"LF 8\",\"status\":\"6\",\"address\":\"lf8\",\"timestamp\":1}");
        StatusPush.deliver(device.host, device.backend, "{\"name\":\"RTW\",\"status\":\"3\",\"address\":\"rtw\",\"timestamp\":2}");
        StatusPush.deliver(device.host, device.backend, "{\"name\":\"LF 8\",\"status\":\"2\",\"address\":\"lf8\",\"timestamp\":3}");
        MainActivity main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.status_overview, 0);
        // Runs the pending work so that the activity started by the menu action reaches the front
        // of the host.
        device.host.settle();

        assertTrue(device.host.top() instanceof StatusOverviewActivity);
        ListView list = device.host.top().findViewById(R.id.status_overview_list);
        // The count is two, not three, because the two LF 8 pushes end up in a single row.
        assertEquals(2, list.getAdapter().getCount());
        String[] names = new String[2];
        for (int i = 0; i < 2; i++) {
            // Calling getView with a null convertView builds a fresh row, and the vehicle name is
            // read from that row.
            names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.status_overview_fhz_text)).getText().toString();
        }
        // Status 2 before status 3.
        assertEquals("LF 8", names[0]);
        assertEquals("RTW", names[1]);
    }
}
