package de.jaldavo.firemergency.security;

import java.io.Serializable;

/**
 * The outcome of a symmetric (AES) encryption: IV, salt and ciphertext, each Base64. Gson reads
 * and writes it by the field names iv, salt and encryptedMessage.
 */
public class SymmetricEncryptionResult implements Serializable {

    private static final long serialVersionUID = 1L;
    private String iv;
    private String salt;
    private String encryptedMessage;

    public SymmetricEncryptionResult(String iv, String salt, String encryptedMessage) {
        this.iv = iv;
        this.salt = salt;
        this.encryptedMessage = encryptedMessage;
    }

    public String getIv() {
        return iv;
    }

    public String getSalt() {
        return salt;
    }

    public String getEncryptedMessage() {
        return encryptedMessage;
    }
}
