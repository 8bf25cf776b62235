/*
 * Checks AlarmDataPostRequestNew.sendToDeviceType in three cases: on a new request, after
 * setTypesToAlert(null), and with only IOS listed.
 */
package de.jaldavo.firemergency.push.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.jaldavo.firemergency.push.data.enums.EDeviceType;

import java.util.List;

import org.junit.Test;

/** Which device types a request alerts: no types set means all of them. */
public class AlarmDataPostRequestNewTest {

    @Test
    public void requestWithoutTypesIsSentToEveryType() {
        AlarmDataPostRequestNew request = new AlarmDataPostRequestNew();
        assertTrue(request.sendToDeviceType(EDeviceType.ANDROID));
        // A null list counts as no restriction, just like a new request.
        request.setTypesToAlert(null);
        assertTrue(request.sendToDeviceType(EDeviceType.IOS));
        // Once a list is set, only the types in it are alerted, so ANDROID is left out.
        request.setTypesToAlert(List.of(EDeviceType.IOS));
        assertFalse(request.sendToDeviceType(EDeviceType.ANDROID));
    }
}
