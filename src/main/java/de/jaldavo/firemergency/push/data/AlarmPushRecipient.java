/*
 * Pairs one push target device with optional per-device asymmetric encryption data for an alarm.
 * The constructors either build the device from a target id and name, optionally adding a public
 * key, or take an existing device and encryption object. hasEncryption reports whether encryption
 * data was attached.
 */
package de.jaldavo.firemergency.push.data;

import de.jaldavo.firemergency.fe2.requests.PushDevice;
import de.jaldavo.firemergency.security.AsymmetricEncryptionDataPerDevice;

import java.io.Serializable;

public class AlarmPushRecipient implements Serializable {

    private static final long serialVersionUID = 1L;
    private PushDevice device;
    private AsymmetricEncryptionDataPerDevice encryption;

    /**
     * Leaves both device and encryption null until the setters are called.
     */
    @Deprecated
    public AlarmPushRecipient() {
    }

    /**
     * Create a recipient object with target id and name.
     */
    public AlarmPushRecipient(String targetId, String targetName) {
        device = new PushDevice(targetId, targetName);
    }

    /**
     * Stores both references as given; a null encryption makes hasEncryption return false.
     */
    public AlarmPushRecipient(PushDevice device, AsymmetricEncryptionDataPerDevice encryption) {
        this.device = device;
        this.encryption = encryption;
    }

    /**
     * Create a recipient object with target id, name, public key.
     */
    public AlarmPushRecipient(String targetId, String targetName, String publicKey, AsymmetricEncryptionDataPerDevice encryption) {
        // Must run first, because the device it creates is the object that receives the public key
        // on the next line.
        this(targetId, targetName);
        this.device.setPublicKey(publicKey);
        this.encryption = encryption;
    }

    public PushDevice getDevice() {
        return device;
    }

    public void setDevice(PushDevice device) {
        this.device = device;
    }

    public AsymmetricEncryptionDataPerDevice getEncryption() {
        return encryption;
    }

    public void setEncryption(AsymmetricEncryptionDataPerDevice encryption) {
        this.encryption = encryption;
    }

    public boolean hasEncryption() {
        return this.encryption != null;
    }
}
