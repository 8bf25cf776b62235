/*
 * Mutable bean for one alarm's payload and delivery settings: message, body, group, a free-form
 * data map, recipients, device types to reach, credentials and ids. Besides plain accessors it has
 * three derived checks, hasSignature, hasAsymmetricEncryptedData and getEncryptionType.
 * getEncryptionType picks the encryption mode from the asymmetricEncryption object and the
 * isEncrypted flag. Two getter/setter pairs, getFeedbacDbId and getFeedbackDbId, read and write
 * the same feedbackDbId field.
 */
package de.jaldavo.firemergency.fe2.requests;

import de.jaldavo.firemergency.push.data.enums.EDeviceType;
import de.jaldavo.firemergency.push.data.enums.EEncryptionType;
import de.jaldavo.firemergency.security.AsymmetricEncryptionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmDataAppEngine {
    
    /**
     * getEncryptionType reads this flag only when asymmetricEncryption is null, so it has no
     * effect while asymmetric data is set.
     */
    private boolean isEncrypted;

    /**
     * Starts as an empty HashMap, so entries can be added without a null check; setData replaces
     * the whole map.
     */
    private Map<String, Object> data = new HashMap<>();

    /**
     * Boxed Long, so it stays null until set, unlike the primitive id fields below, which default
     * to 0.
     */
    private Long id;
    
    private String signature;

    /**
     * Has a single constant, so version starts as FE2 and setVersion can only assign FE2 or null.
     */
    enum EVersion {
        FE2
    }
    private EVersion version = EVersion.FE2;

    private String group;

    private String message;

    private String body;
    
    /**
     * Backs both feedback accessor pairs and stays 0 until set.
     */
    private long feedbackDbId;
    
    private long onlineServicesId;
    
    
    private String emailForStatus;
    
    private String pwFE2;
    
    private String emailFE2;
    
    /**
     * Filled from EDeviceType.getDeviceTypes() when the object is created; setTypesToAlert
     * replaces the whole array.
     */
    private EDeviceType[] typesToAlert = EDeviceType.getDeviceTypes();
    
    /**
     * Starts empty rather than null; each entry is a PushDevice that may hold an email, a phone
     * number or both.
     */
    private List<PushDevice> emailsAndPhoneNumbersToAlert = new ArrayList<>();
    
    /**
     * When non-null, getEncryptionType reports ASYMMETRIC whatever isEncrypted says.
     */
    private AsymmetricEncryptionData asymmetricEncryption;

    /**
     * Set to the creation time in epoch milliseconds; setTimestamp overrides it.
     */
    private long timestamp = System.currentTimeMillis();
    
    
    public String getGroup() {
        return group;
    }

    public EVersion getVersion() {
        return version;
    }
    
    /**
     * Reads the same field as getFeedbackDbId.
     */
    public long getFeedbacDbId() {
        return feedbackDbId;
    }
    
    public void setFeedbacDbId(long feedbackDbId) {
        this.feedbackDbId = feedbackDbId;
    }
    
    /**
     * An empty string counts the same as a missing signature.
     */
    public boolean hasSignature() {
        return this.signature != null && !this.signature.isEmpty();
    }
    
    public String getSignature() {
        return signature;
    }
    
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setVersion(EVersion version) {
        this.version = version;
    }

    public long getOnlineServicesId() {
        return onlineServicesId;
    }

    public void setOnlineServicesId(long onlineServicesId) {
        this.onlineServicesId = onlineServicesId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the live map, so a caller's changes show up in this object.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmailForStatus() {
        return emailForStatus;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PushDevice> getEmailsAndPhoneNumbersToAlert() {
        return emailsAndPhoneNumbersToAlert;
    }
    
    public void setEmailsAndPhoneNumbersToAlert(List<PushDevice> emailsAndPhoneNumbersToAlert) {
        this.emailsAndPhoneNumbersToAlert = emailsAndPhoneNumbersToAlert;
    }
    
    public String getEmailFE2() {
        return emailFE2;
    }
    
    public void setEmailFE2(String emailFE2) {
        this.emailFE2 = emailFE2;
    }
    
    public String getPwFE2() {
        return pwFE2;
    }
    
    public void setPwFE2(String pwFE2) {
        this.pwFE2 = pwFE2;
    }
    
    public void setEmailForStatus(String emailForStatus) {
        this.emailForStatus = emailForStatus;
    }
    
    public long getFeedbackDbId() {
        return feedbackDbId;
    }
    
    public void setFeedbackDbId(long feedbackDbId) {
        this.feedbackDbId = feedbackDbId;
    }
    
    public AsymmetricEncryptionData getAsymmetricEncryption() {
        return asymmetricEncryption;
    }
    
    public void setAsymmetricEncryption(AsymmetricEncryptionData asymmetricEncryption) {
        this.asymmetricEncryption = asymmetricEncryption;
    }
    
    public EDeviceType[] getTypesToAlert() {
        return typesToAlert;
    }
    
    public void setTypesToAlert(EDeviceType[] typesToAlert) {
        this.typesToAlert = typesToAlert;
    }
    
    public boolean hasAsymmetricEncryptedData() {
        return this.asymmetricEncryption != null;
    }
    
    /**
     * @return the encryption {@link EEncryptionType} for this alarm
     */
    public EEncryptionType getEncryptionType() {
        // Asymmetric data is checked first, so isEncrypted true together with a set
        // asymmetricEncryption gives ASYMMETRIC; with neither set the result is NONE.
        if(hasAsymmetricEncryptedData()) {
            return EEncryptionType.ASYMMETRIC;
        }
        else if(this.isEncrypted) {
            return EEncryptionType.SYMMETRIC;
        }else {
            return EEncryptionType.NONE;
        }
    }
}
