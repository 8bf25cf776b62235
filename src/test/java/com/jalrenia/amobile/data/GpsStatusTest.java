package com.jalrenia.amobile.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The radius rules of the GPS auto-status (radii: home 100 m, target 100 m, leaving the target 200 m). */
public class GpsStatusTest {

    /** The statuses GPS may switch to at these distances (target -1: none known). */
    private static String possible(double fromHome, double fromTarget, String current, boolean alarm) {
        return new GpsStatus(null, fromHome, 100, fromTarget, 100, 200, current, alarm, "3").getPossibleStatusAsText();
    }

    @Test
    public void rulesAroundHomeAndTarget() {
        // Without an alarm: away from home the status for moving without alarm, home again status 2.
        assertEquals("Status 3, ", possible(2000, -1, "2", false));
        assertEquals("Status 2, ", possible(50, -1, "3", false));
        // With an alarm: on the way, at the target, leaving the target, home again.
        assertEquals("Status 3, ", possible(500, 2500, "2", true));
        assertEquals("Status 4, ", possible(3000, 50, "3", true));
        assertEquals("", possible(3000, 150, "4", true));
        assertEquals("Status 1, ", possible(3000, 300, "4", true));
        assertEquals("Status 2, ", possible(50, 3000, "1", true));
        // Status 6 (out of service) is never left by GPS; the radius itself counts as inside.
        assertEquals("", possible(50, 50, "6", true));
        assertEquals("Status 2, ", possible(100, -1, "3", false));
    }
}
