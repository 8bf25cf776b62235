package de.jaldavo.firemergency.security;

import java.io.Serializable;

/**
 * Asymmetric encryption data of an alarm; its presence marks the alarm as asymmetrically
 * encrypted.
 */
public class AsymmetricEncryptionData implements Serializable {

    private static final long serialVersionUID = 1L;
}
