package de.jaldavo.firemergency.fe2.data;

import java.io.Serializable;

/**
 * A sound of a provisioning.
 */
public class ProvisioningSound implements Serializable {

    private static final long serialVersionUID = 1L;
}
