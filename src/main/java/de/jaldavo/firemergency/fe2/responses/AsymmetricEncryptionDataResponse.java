/*
 * Carries back a symmetric encryption result, the asymmetric data for one device, and a signature
 * string. It is a plain holder with getters and setters and no checks, so any field left unset
 * stays null.
 */
package de.jaldavo.firemergency.fe2.responses;

import de.jaldavo.firemergency.security.AsymmetricEncryptionDataPerDevice;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

public class AsymmetricEncryptionDataResponse {

    private SymmetricEncryptionResult symmetric;
    private AsymmetricEncryptionDataPerDevice asymmetric;
    private String signature;

    public AsymmetricEncryptionDataPerDevice getAsymmetric() {
        return asymmetric;
    }

    public void setAsymmetric(AsymmetricEncryptionDataPerDevice asymmetric) {
        this.asymmetric = asymmetric;
    }

    public SymmetricEncryptionResult getSymmetric() {
        return symmetric;
    }

    public void setSymmetric(SymmetricEncryptionResult symmetric) {
        this.symmetric = symmetric;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

}
