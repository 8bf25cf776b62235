/*
 * Carries an e-mail and password pair as serializable state, exposed read-only through two
 * getters.
 */
package de.jaldavo.firemergency.fe2.requests.provisioning;

import java.io.Serializable;

/**
 * The FE2 credentials of a provisioning request.
 */
public class ProvisioningPostRequestFe2Credentials implements Serializable {

    private static final long serialVersionUID = 1L;
    private String email;
    private String password;

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
