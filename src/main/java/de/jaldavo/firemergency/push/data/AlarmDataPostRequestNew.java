/*
 * Carries an alarm push request: timestamps, FE2 login, message text, a free-form data map,
 * recipients, request-wide encryption, the device types to alert, and licence and encryption
 * settings. The constructor starts an empty data map and stamps the internal timestamp; prepare()
 * later replaces that map with a filtered copy. Several getters give defaults in place of null:
 * message and group fall back to fixed texts, the fallback payload getters to an empty string, and
 * getTypesToAlert to every device type. Keys in the data map drive isInfoAlarm and the fallback
 * checks for encrypted alarms.
 */
package de.jaldavo.firemergency.push.data;

import de.jaldavo.firemergency.push.data.enums.EDeviceType;
import de.jaldavo.firemergency.push.data.enums.EEncryptionType;
import de.jaldavo.firemergency.push.data.enums.ELicenseType;
import de.jaldavo.firemergency.security.AsymmetricEncryptionDataNew;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmDataPostRequestNew implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Keys in the data map under which fallback payloads for encrypted alarms are stored, one per
     * platform.
     */
    private static final String FALLBACK_IOS = "fallbackIOS";
    private static final String FALLBACK_ANDROID = "fallbackAndroid";
    private long externalTimestamp;
    private long internalTimestamp;
    private String emailForStatus;
    private String pwFE2;
    private String emailFE2;
    private long onlineServicesId;
    private long feedbackDbId;

    private String message;
    private String body;
    private String group;
    private Map<String, Object> data;
    private int interval;
    private boolean fallback;
    private String uuid;
    /**
     * A null or empty list means every device type; see getTypesToAlert.
     */
    private List<EDeviceType> typesToAlert = new ArrayList<EDeviceType>();

    private List<AlarmPushRecipient> recipients = new ArrayList<AlarmPushRecipient>();

    private AsymmetricEncryptionDataNew asymmetricEncryption;

    private ELicenseType licenseType;
    private String versionInformationFE2;

    private EEncryptionType encryptionType;
    private Long expiryDate;

    private boolean simulation;
    private boolean sendEmailReport;

    /**
     * internalTimestamp is the creation time in milliseconds since the epoch; a later
     * setInternalTimestamp call replaces it.
     */
    public AlarmDataPostRequestNew() {
        data = new HashMap<>();
        internalTimestamp = System.currentTimeMillis();
    }

    public long getExternalTimestamp() {
        return externalTimestamp;
    }

    public void setExternalTimestamp(long externalTimestamp) {
        this.externalTimestamp = externalTimestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isSimulation() {
        return simulation;
    }

    public void setSimulation(boolean simulation) {
        this.simulation = simulation;
    }

    public boolean isSendEmailReport() {
        return sendEmailReport;
    }

    public void setSendEmailReport(boolean sendEmailReport) {
        this.sendEmailReport = sendEmailReport;
    }

    public String getMessage() {
        // A null message reads as a fixed German placeholder, so this getter never returns null.
        return message != null ? message : "Kein Nachrichteninhalt vorhanden";
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getGroup() {
        // A null group reads as the default group name.
        return group != null ? group : "aPager PRO";
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getBody() {
        return body;
    }

    public List<AlarmPushRecipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<AlarmPushRecipient> recipients) {
        this.recipients = recipients;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isInfoAlarm() {
        // The value under key "in" must equal the String "1"; an Integer 1 or the text "true"
        // gives false.
        return data != null && data.containsKey("in") && data.get("in").equals("1");
    }

    public boolean hasFallbackDataForEncryptedAlarms() {
        // True when either platform's fallback key is present, even if only one platform has data.
        return data != null && (data.containsKey(FALLBACK_IOS) || data.containsKey(FALLBACK_ANDROID));
    }

    /**
     * Returns the stored value's toString, or an empty string when the key is absent; the Android
     * variant below follows the same rule.
     */
    public String getFallbackDataForEncryptedIOSAlarms() {
        if (data != null && data.containsKey(FALLBACK_IOS)) {
            return data.get(FALLBACK_IOS).toString();
        }
        return "";
    }

    public String getFallbackDataForEncryptedAndroidAlarms() {
        if (data != null && data.containsKey(FALLBACK_ANDROID)) {
            return data.get(FALLBACK_ANDROID).toString();
        }
        return "";
    }

    public long getInternalTimestamp() {
        return internalTimestamp;
    }

    public void setInternalTimestamp(long internalTimestamp) {
        this.internalTimestamp = internalTimestamp;
    }

    public List<EDeviceType> getTypesToAlert() {
        // This method changes the field: a null or empty list is replaced by a new list of all
        // EDeviceType values, so later reads see the full list. Example: after setTypesToAlert
        // with an empty list, every device type is contained.
        if (typesToAlert == null || typesToAlert.isEmpty()) {
            typesToAlert = new ArrayList<>();
            for (EDeviceType deviceType : EDeviceType.values()) {
                typesToAlert.add(deviceType);
            }
        }
        return typesToAlert;
    }

    public void setTypesToAlert(List<EDeviceType> typesToAlert) {
        this.typesToAlert = typesToAlert;
    }

    public String getEmailForStatus() {
        return emailForStatus;
    }

    public boolean hasEmailForStatus() {
        return emailForStatus != null && !emailForStatus.isEmpty();
    }

    public void setEmailForStatus(String emailForStatus) {
        this.emailForStatus = emailForStatus;
    }

    public boolean sendToDeviceType(EDeviceType deviceType) {
        // Applies the all-types default through getTypesToAlert(), as shouldDeviceTypeBeAlerted does.
        return getTypesToAlert().contains(deviceType);
    }

    public long getFeedbackDbId() {
        return feedbackDbId;
    }

    public long getOnlineServicesId() {
        return onlineServicesId;
    }

    public void setFeedbackDbId(long feedbackDbId) {
        this.feedbackDbId = feedbackDbId;
    }

    public void setOnlineServicesId(long onlineServicesId) {
        this.onlineServicesId = onlineServicesId;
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

    public AsymmetricEncryptionDataNew getAsymmetricEncryption() {
        return asymmetricEncryption;
    }

    /**
     * Looks only at the request-wide encryption object, not at each recipient's own encryption.
     */
    public boolean hasAsymmetricEncryptedData() {
        return asymmetricEncryption != null;
    }

    public void setAsymmetricEncryption(AsymmetricEncryptionDataNew asymmetricEncryption) {
        this.asymmetricEncryption = asymmetricEncryption;
    }

    /**
     * Prepare the alarm data for processing e.g. remove forbidden data.
     */
    public void prepare() {
        // Builds a new map and swaps it in at the end, so nothing is removed from the map while it
        // is being iterated, and the map that was passed to setData stays unchanged.
        Map<String, Object> newDataMap = new HashMap<>();
        for (String key : data.keySet()) {
            Object dataValue = data.get(key);
            if (key.equals("m") || key.equals("origin")) {
                //drop the keys "m" and "origin"
                continue;
            }
            // Only String values are filtered; numbers, booleans and other objects pass through
            // whatever their size.
            if (dataValue instanceof String) {
                String strValue = (String) dataValue;
                // getBytes uses the platform default charset, so the limit counts bytes, not
                // characters. Example: 800 characters that each take two bytes in UTF-8 make 1600
                // bytes and are dropped, while exactly 1500 bytes are kept.
                if (strValue.isEmpty() || strValue.getBytes().length > 1500) {
                    continue; //skip empty strings and strings longer than 1500 bytes
                }
            }
            newDataMap.put(key, dataValue);
        }
        data = newDataMap;
    }

    public boolean hasReceivers() {
        // Checks only the recipients list; typesToAlert and the encryption settings play no part
        // here.
        return !recipients.isEmpty();
    }

    public boolean shouldDeviceTypeBeAlerted(EDeviceType deviceType) {
        // Gives the same result as sendToDeviceType, including the all-types default.
        return getTypesToAlert().contains(deviceType);
    }

    public ELicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(ELicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public String getVersionInformationFE2() {
        return versionInformationFE2;
    }

    public void setVersionInformationFE2(String versionInformationFE2) {
        this.versionInformationFE2 = versionInformationFE2;
    }

    public EEncryptionType getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(EEncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

}
