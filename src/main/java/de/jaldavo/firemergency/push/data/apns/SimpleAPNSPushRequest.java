package de.jaldavo.firemergency.push.data.apns;

import java.io.Serializable;

/**
 * A single push to an Apple device.
 */
public class SimpleAPNSPushRequest implements Serializable {

    private static final long serialVersionUID = 1L;
}
