package de.jaldavo.firemergency.security;

import java.io.Serializable;

/**
 * The symmetrically encrypted message of a hybrid encryption, with the sender's signature of its
 * ciphertext.
 */
public class AsymmetricEncryptionDataNew implements Serializable {

    private static final long serialVersionUID = 1L;
    private SymmetricEncryptionResult encryptedMessage;
    private String signature;

    public SymmetricEncryptionResult getEncryptedMessage() {
        return encryptedMessage;
    }

    public void setEncryptedMessage(SymmetricEncryptionResult encryptedMessage) {
        this.encryptedMessage = encryptedMessage;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
