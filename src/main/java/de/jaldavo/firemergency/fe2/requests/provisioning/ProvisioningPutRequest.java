/*
 * Holds a provisioning update with a token, an aPager identifier and a device type, and checks
 * that all three are present.
 */
package de.jaldavo.firemergency.fe2.requests.provisioning;

import org.apache.commons.lang3.StringUtils;

public class ProvisioningPutRequest {
    private String token;
    private String apager;
    private String deviceType;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getApager() {
        return apager;
    }

    public void setApager(String apager) {
        this.apager = apager;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Each of the three fields must be non-null and contain a non-whitespace character. Unlike the
     * post request, the getters here return null as it is.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(apager)
                && StringUtils.isNotBlank(token)
                && StringUtils.isNotBlank(deviceType);
    }

    @Override
    public String toString() {
        return "ProvisioningPutRequest [token=" + token + ", apager=" + apager + ", deviceType=" + deviceType + "]";
    }
}
