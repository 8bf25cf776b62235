/*
 * Checks AlarmData.parseFromJson under Robolectric with inline JSON: short keys are read by the
 * long getters, an address is built from city, house and street, an unreadable timestamp turns the
 * alarm into a non-FE2 error alarm, and FhzStatus.fromJson reads a vehicle status.
 */
package com.jalrenia.amobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmDataTest {

    @Test
    public void shortKeysAreReadUnderTheirLongNames() {
        // The coordinates arrive as the strings "48.1" and "11.5"; getLatLng returns them as
        // doubles, compared here with a 1e-9 tolerance.
        AlarmData alarm = AlarmData.parseFromJson("{\"isFE2\":true,\"kw\":\"B3\",\"m\":\"Brand Wohnhaus\","
                + "\"l\":\"Musterstadt, Hauptstr. 1\",\"t\":1700000000000,\"la\":\"48.1\",\"ln\":\"11.5\",\"ids\":\"f1\"}", false);

        assertTrue(alarm.isFE2());
        assertEquals("B3", alarm.getKeyword());
        assertEquals("Brand Wohnhaus", alarm.getPluginMessage());
        assertEquals("Musterstadt, Hauptstr. 1", alarm.getLocation());
        assertEquals(1700000000000L, (long) alarm.getTimeInMillis());
        assertEquals(48.1, alarm.getLatLng().latitude, 1e-9);
        assertEquals(11.5, alarm.getLatLng().longitude, 1e-9);
        assertEquals("f1", alarm.getFeedbackID());
    }

    @Test
    public void addressIsBuiltFromItsPartsAndCoordinatesFallBack() {
        AlarmData alarm = AlarmData.parseFromJson("{\"city\":\"Musterstadt\",\"house\":\"5\",\"street\":\"Ring\","
                + "\"lat\":\"48.2\",\"lng\":\"11.6\",\"kwd\":\"Brand\",\"dbId\":\"d7\"}", false);

        // The expected text is the city, a space and the house number, then a comma and the
        // street: "Musterstadt" + " 5" + ", Ring".
        assertEquals("Musterstadt 5, Ring", alarm.getLocation());
        assertEquals("Brand", alarm.getKeyword());
        assertEquals(48.2, alarm.getLatLng().latitude, 1e-9);
        assertEquals("d7", alarm.getFeedbackID());
        assertFalse(alarm.isFE2());
    }

    @Test
    public void unreadableAlarmIsNotFe2() {
        // "t" holds a word where a number is expected, so parsing fails; the test expects the
        // isFE2 value true to be lost as well.
        AlarmData alarm = AlarmData.parseFromJson("{\"isFE2\":true,\"t\":\"gestern\"}", false);

        assertFalse(alarm.isFE2());
        assertTrue(alarm.getPluginMessage().startsWith("Error: "));
    }

    @Test
    public void vehicleStatusIsReadFromJson() {
        FhzStatus status = FhzStatus.fromJson("{\"name\":\"HLF 1\",\"status\":\"3\",\"address\":\"\",\"timestamp\":42,\"isOwn\":true}");

        assertEquals("HLF 1", status.getFhzName());
        assertEquals("3", status.getFhzStatus());
        // The JSON address is empty, and the expected address is the vehicle name "HLF 1", so an
        // empty address falls back to the name.
        assertEquals("HLF 1", status.getFhzAddress());
        assertEquals(42L, status.getFhzTimestamp());
        assertTrue(status.isOwnStatus());
    }
}
