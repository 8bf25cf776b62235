/*
 * Holds a provisioning request body: version, creation time, token, issuer, aPager identifier,
 * provisioning data, FE2 credentials, a note, an issuer email and an optional signature. The
 * getters for token, issuer and apager turn null into an empty string, while the other getters
 * return the raw field. isValid folds the required fields into one check, and toString prints a
 * subset of the fields.
 */
package de.jaldavo.firemergency.fe2.requests.provisioning;

import de.jaldavo.firemergency.fe2.data.ProvisioningData;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ProvisioningPostRequest {
    private long version;
    private Date created;
    private String token;
    private String issuer;
    private String note;
    private String apager;
    private ProvisioningData data;
    private ProvisioningPostRequestFe2Credentials fe2;
    private String signature;
    private String issuerEmail;

    public long getVersion() {
        return this.version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getCreated() {
        return this.created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getToken() {
        // A null token reads as an empty string, so callers and isValid handle a missing token the
        // same way as a blank one.
        return token != null ? token : "";
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIssuer() {
        // Same null-to-empty rule as getToken.
        return issuer != null ? issuer : "";
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getApager() {
        // Same null-to-empty rule as getToken.
        return apager != null ? apager : "";
    }

    public void setApager(String apager) {
        this.apager = apager;
    }

    public ProvisioningData getData() {
        return data;
    }

    public void setData(ProvisioningData data) {
        this.data = data;
    }

    public ProvisioningPostRequestFe2Credentials getFe2() {
        return fe2;
    }

    public void setFe2(ProvisioningPostRequestFe2Credentials fe2) {
        this.fe2 = fe2;
    }

    /**
     * True only for a non-null, non-empty signature; a value made only of spaces still counts as
     * present.
     */
    public boolean hasSignature() {
        return signature != null && !signature.isEmpty();
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getIssuerEmail() {
        return issuerEmail;
    }

    public void setIssuerEmail(String issuerEmail) {
        this.issuerEmail = issuerEmail;
    }

    /**
     * Every condition must hold: an fe2 object with a non-blank email and password, non-blank
     * apager, issuer and token, non-null created and data, and a non-zero version. Blank means
     * null, empty or whitespace only, per StringUtils.isNotBlank. Example: a request with all
     * fields filled but version 0 gives false.
     */
    public boolean isValid() {
        return fe2 != null
                && StringUtils.isNotBlank(fe2.getEmail())
                && StringUtils.isNotBlank(fe2.getPassword())
                && StringUtils.isNotBlank(this.getApager())
                && created != null
                && data != null
                && StringUtils.isNotBlank(this.getIssuer())
                && StringUtils.isNotBlank(this.getToken())
                && version != 0;
    }

    @Override
    public String toString() {
        // Leaves out data, signature and issuerEmail; fe2 is printed through its own toString.
        return "ProvisioningPostRequest [version=" + version + ", created=" + created + ", token=" + token + ", issuer="
                + issuer + ", note=" + note + ", apager=" + apager + ", fe2=" + fe2 + "]";
    }
}
