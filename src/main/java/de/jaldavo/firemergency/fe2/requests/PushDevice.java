/*
 * Serializable recipient record holding an email, phone number, public key and device type.
 * getEmail normalises the address on every read by trimming and lower-casing it, while the field
 * keeps the raw value. The static PUSHDEVICE_TO_EMAIL_LIST collects those normalised addresses
 * from a list of devices.
 */
package de.jaldavo.firemergency.fe2.requests;

import de.jaldavo.firemergency.push.data.enums.EDeviceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushDevice implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String email;
    
    private String phoneNumber;
    
    private String publicKey;
    
    /**
     * Defaults to UNKNOWN, so getDeviceType is non-null unless setDeviceType(null) was called.
     */
    private EDeviceType deviceType = EDeviceType.UNKNOWN;
    
    public PushDevice() {}
    
    public PushDevice(String email) {
        this.email = email;
    }
    
    public PushDevice(String email, String phoneNumber) {
        this.email = email;
        this.phoneNumber = phoneNumber;
    }
    
    public String getEmail() {
        if(this.email == null)
            return null;
        // Example: a stored " AbC@x " comes back as "abc@x"; toLowerCase uses the default locale.
        return this.email.trim().toLowerCase();
    }

    public boolean hasEmail() {
        // Tests the raw field, so a whitespace-only email counts as present even though getEmail
        // then returns "".
        return this.email != null && !this.email.isEmpty();
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    
    public String getPublicKey() {
        return publicKey;
    }

    public boolean hasPublicKey() {
        return this.publicKey != null && !this.publicKey.isEmpty();
    }
    
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
    
    public EDeviceType getDeviceType() {
        return deviceType;
    }
    
    public void setDeviceType(EDeviceType deviceType) {
        this.deviceType = deviceType;
    }
    
    @Override
    public String toString() {
        // Shows the raw, untrimmed email rather than the getEmail form.
        return "PushDevice [email=" + email + ", phoneNumber=" + phoneNumber + ", publicKey=" + publicKey + "]";
    }
    
    public static ArrayList<String> PUSHDEVICE_TO_EMAIL_LIST(List<PushDevice> list){
        ArrayList<String> emails = new ArrayList<>();
        // Skips devices whose email is null or empty, keeps duplicates and follows input order; a
        // null list throws NullPointerException.
        for (PushDevice device : list) {
            if(device.hasEmail())
                emails.add(device.getEmail());
        }
        return emails;
    }
    
}
