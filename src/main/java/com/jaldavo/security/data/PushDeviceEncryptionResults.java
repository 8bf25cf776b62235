/*
 * Collects the outcome of encrypting for a set of push devices: recipients that worked, devices
 * that failed, and the asymmetric encryption data that goes with them. Both add methods lock on
 * the instance, so several threads can append; the getters, setters and counts take no lock.
 * Serializable, including both lists.
 */
package com.jaldavo.security.data;

import de.jaldavo.firemergency.fe2.requests.PushDevice;
import de.jaldavo.firemergency.push.data.AlarmPushRecipient;
import de.jaldavo.firemergency.security.AsymmetricEncryptionDataNew;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushDeviceEncryptionResults implements Serializable {

    private static final long serialVersionUID = 1L;
    private AsymmetricEncryptionDataNew asymmetricEncryptionData;
    /**
     * Both lists start empty, so add, has and count work without a setter call. A null passed to a
     * setter makes those calls throw NullPointerException.
     */
    private List<AlarmPushRecipient> successfulDevices = new ArrayList<>();
    private List<PushDevice> failedDevices = new ArrayList<>();

    public List<AlarmPushRecipient> getSuccessfulDevices() {
        return successfulDevices;
    }

    public void setSuccessfulDevices(List<AlarmPushRecipient> successfulDevices) {
        this.successfulDevices = successfulDevices;
    }

    public List<PushDevice> getFailedDevices() {
        return failedDevices;
    }

    public void setFailedDevices(List<PushDevice> failedDevices) {
        this.failedDevices = failedDevices;
    }

    /**
     * Both adders lock the same instance, because ArrayList does not guard concurrent appends
     * itself.
     */
    public synchronized void addFailedDevice(PushDevice pushDevice) {
        failedDevices.add(pushDevice);
    }

    public synchronized void addSuccessfulDevice(AlarmPushRecipient pushResponse) {
        successfulDevices.add(pushResponse);
    }

    /**
     * True once at least one failure has been added or set.
     */
    public boolean hasFailedEntries() {
        return !failedDevices.isEmpty();
    }

    public boolean hasSuccessfulEntries() {
        return !successfulDevices.isEmpty();
    }

    public int getCountSuccessful() {
        return successfulDevices.size();
    }

    public int getCountFailed() {
        return failedDevices.size();
    }


    public AsymmetricEncryptionDataNew getAsymmetricEncryptionData() {
        return asymmetricEncryptionData;
    }

    public void setAsymmetricEncryptionData(AsymmetricEncryptionDataNew asymmetricEncryptionData) {
        this.asymmetricEncryptionData = asymmetricEncryptionData;
    }

    @Override
    public String toString() {
        // Prints only the two list sizes, not the entries or the encryption data.
        return "PushDeviceEncryptionResults [successfulDevices=" + successfulDevices.size() + ", failedDevices=" + failedDevices.size() + "]";
    }

}
