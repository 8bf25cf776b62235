/*
 * Pairs a public key with the password encrypted under it; the constructor sets both fields once
 * and only getters follow, so an instance does not change after it is created.
 */
package de.jaldavo.firemergency.security;

import java.io.Serializable;

/**
 * The symmetric password encrypted (RSA, Base64) with one device's public key.
 */
public class AsymmetricEncryptionResult implements Serializable {

    private static final long serialVersionUID = 1L;
    private String publicKey;
    private String encryptedPassword;

    public AsymmetricEncryptionResult(String publicKey, String encryptedPassword) {
        this.publicKey = publicKey;
        this.encryptedPassword = encryptedPassword;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }
}
