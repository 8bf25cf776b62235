/*
 * Checks isIn, isAfter and isBefore on DailyStatisticEntry spans built from start and end hours
 * and minutes. The two remaining constructor arguments are null and 0.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Spans of one day compared by their full times, hours and minutes together. */
public class DailyStatisticEntryTest {

    private static DailyStatisticEntry span(int hourStart, int minuteStart, int hourEnd, int minuteEnd) {
        return new DailyStatisticEntry(hourStart, minuteStart, hourEnd, minuteEnd, null, 0);
    }

    @Test
    public void spanInsideAnotherIsInIt() {
        DailyStatisticEntry inner = span(9, 0, 9, 30);
        DailyStatisticEntry outer = span(8, 30, 10, 0);
        assertTrue(inner.isIn(outer));
        assertFalse(outer.isIn(inner));
    }

    @Test
    public void spanIsAfterOnlyWhenItStartsAfterTheOtherEnds() {
        // The 8:00–10:45 span overlaps 10:30–11:00, so it is not after that span.
        assertFalse(span(8, 0, 10, 45).isAfter(span(10, 30, 11, 0)));
        // Here a 10:30 start is compared with a 10:15 end: the hours are equal, so only the
        // minutes make the span come after.
        assertTrue(span(10, 30, 11, 0).isAfter(span(8, 0, 10, 15)));
        assertTrue(span(8, 0, 10, 15).isBefore(span(10, 30, 11, 0)));
    }
}
