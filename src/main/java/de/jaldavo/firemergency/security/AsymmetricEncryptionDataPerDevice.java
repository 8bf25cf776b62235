package de.jaldavo.firemergency.security;

import java.io.Serializable;

/**
 * One device's share of a hybrid encryption: the password encrypted with its public key, and the
 * device's addresses (aPager PRO e-mail, mobile number).
 */
public class AsymmetricEncryptionDataPerDevice implements Serializable {

    private static final long serialVersionUID = 1L;
    private AsymmetricEncryptionResult encryptedTextAndPassword;
    private String aPagerPro;
    private String mobil;

    public AsymmetricEncryptionResult getEncryptedTextAndPassword() {
        return encryptedTextAndPassword;
    }

    public void setEncryptedTextAndPassword(AsymmetricEncryptionResult encryptedTextAndPassword) {
        this.encryptedTextAndPassword = encryptedTextAndPassword;
    }

    public void setaPagerPro(String aPagerPro) {
        this.aPagerPro = aPagerPro;
    }

    public void setMobil(String mobil) {
        this.mobil = mobil;
    }
}
