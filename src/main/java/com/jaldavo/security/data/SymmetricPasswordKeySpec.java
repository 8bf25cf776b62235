package com.jaldavo.security.data;

import java.io.Serializable;

/**
 * An AES key derived from a password (Base64) together with the salt of its derivation (Base64).
 */
public class SymmetricPasswordKeySpec implements Serializable {

    private static final long serialVersionUID = 1L;
    private String password;
    private String salt;

    public SymmetricPasswordKeySpec(String password, String salt) {
        this.password = password;
        this.salt = salt;
    }

    public String getPassword() {
        return password;
    }

    public String getSalt() {
        return salt;
    }
}
