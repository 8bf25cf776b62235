/*
 * Request holding an alarm uuid, a list of PushDevice receivers and credentials. The constructor
 * takes the uuid and receivers, and the credentials are set afterwards through setters.
 */
package de.jaldavo.firemergency.fe2.requests;

import java.util.List;

public class DeleteApagerAlarmRequest {
    
    private String uuid;
    private List<PushDevice> receivers;
    private String pwFE2;
    private String emailFE2;
    
    public DeleteApagerAlarmRequest(String uuid, List<PushDevice> receivers) {
        super();
        this.uuid = uuid;
        this.receivers = receivers;
    }
    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    public List<PushDevice> getReceivers() {
        return receivers;
    }
    
    public void setReceivers(List<PushDevice> receivers) {
        this.receivers = receivers;
    }
    
    public String getPwFE2() {
        return pwFE2;
    }
    
    public void setPwFE2(String pwFE2) {
        this.pwFE2 = pwFE2;
    }
    
    public String getEmailFE2() {
        return emailFE2;
    }
    
    public void setEmailFE2(String emailFE2) {
        this.emailFE2 = emailFE2;
    }
    
    @Override
    public String toString() {
        // Prints only the number of receivers, leaving out the devices and credentials; receivers
        // must be non-null or this throws NullPointerException.
        return "DeleteApagerAlarmRequest [uuid=" + uuid + ", receivers=" + receivers.size() + "]";
    }
    
}
