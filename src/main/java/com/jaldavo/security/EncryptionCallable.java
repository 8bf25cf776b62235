package com.jaldavo.security;

import de.jaldavo.firemergency.security.AsymmetricEncryptionResult;

import java.util.concurrent.Callable;

/**
 * Encrypts the symmetric password with one device's public key, so that several devices can be
 * served in parallel.
 */
public class EncryptionCallable implements Callable<AsymmetricEncryptionResult> {

    private final String publicKey;
    private final String password;

    public EncryptionCallable(String publicKey, String password) {
        this.publicKey = publicKey;
        this.password = password;
    }

    @Override
    public AsymmetricEncryptionResult call() throws Exception {
        return new AsymmetricEncryptionResult(publicKey,
                EncryptionController.getInstance().encryptAsymmetric(publicKey, password));
    }
}
