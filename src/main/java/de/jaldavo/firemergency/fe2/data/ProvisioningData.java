/*
 * Bundles provisioning settings as plain fields: boolean feature switches, a person id with its
 * shared secret, a license mode, a supervised-mode PIN, an alarm timeout, sound entries, two
 * sender lists, an API key and a database id. With no constructor, fields start at Java defaults:
 * false, 0 and null. Only the sound list is created on demand by its getter. The sender lists stay
 * null until set.
 */
package de.jaldavo.firemergency.fe2.data;

import de.jaldavo.firemergency.push.data.enums.ELicenseType;

import java.util.ArrayList;
import java.util.List;

public class ProvisioningData {

	private boolean useFeedback;

	private boolean useFeedbackOverview;

	private boolean useAvailability;

	private boolean useShareAlert;

	private String wasserkarte;

	/**
	 * A primitive long, so an unset id reads as 0, not null.
	 */
	private long personId;

	private String personSharedSecret;

	/**
	 * Null until set, since no default is assigned.
	 */
	private ELicenseType fe2Mode;

	private boolean useSupervisedMode;

	private String supervisedPin;

	private int alarmTimeout;

	private List<ProvisioningSound> sounds;

	private List<String> validSMSSenders;

	private List<String> validFE2Senders;

	private String osApiKey;

	/**
	 * A primitive long, so an unset id reads as 0.
	 */
	private long pushDeviceDatabaseId;

	public boolean isUseFeedback() {
		return useFeedback;
	}

	public void setUseFeedback(boolean useFeedback) {
		this.useFeedback = useFeedback;
	}

	public boolean isUseFeedbackOverview() {
		return useFeedbackOverview;
	}

	public void setUseFeedbackOverview(boolean useFeedbackOverview) {
		this.useFeedbackOverview = useFeedbackOverview;
	}

	public boolean isUseAvailability() {
		return useAvailability;
	}

	public void setUseAvailability(boolean useAvailability) {
		this.useAvailability = useAvailability;
	}

	public String getWasserkarte() {
		return wasserkarte;
	}

	public void setWasserkarte(String wasserkarte) {
		this.wasserkarte = wasserkarte;
	}

	public long getPersonId() {
		return personId;
	}

	public void setPersonId(long personId) {
		this.personId = personId;
	}

	public ELicenseType getFe2Mode() {
		return fe2Mode;
	}

	public void setFe2Mode(ELicenseType fe2Mode) {
		this.fe2Mode = fe2Mode;
	}

	public boolean isUseSupervisedMode() {
		return useSupervisedMode;
	}

	public void setUseSupervisedMode(boolean useSupervisedMode) {
		this.useSupervisedMode = useSupervisedMode;
	}

	public String getSupervisedPin() {
		return supervisedPin;
	}

	public void setSupervisedPin(String supervisedPin) {
		this.supervisedPin = supervisedPin;
	}

	public int getAlarmTimeout() {
		return alarmTimeout;
	}

	public void setAlarmTimeout(int alarmTimeout) {
		this.alarmTimeout = alarmTimeout;
	}

	public String getPersonSharedSecret() {
		return personSharedSecret;
	}

	public void setPersonSharedSecret(String personSharedSecret) {
		this.personSharedSecret = personSharedSecret;
	}

	public List<ProvisioningSound> getSounds() {
		// Creates the list on first read so callers can add sounds without a null check. Later
		// calls return that same list.
		if (sounds == null) sounds = new ArrayList<>();
		return sounds;
	}

	public void setSounds(List<ProvisioningSound> sounds) {
		this.sounds = sounds;
	}

	public boolean isUseShareAlert() {
		return useShareAlert;
	}

	public void setUseShareAlert(boolean useShareAlert) {
		this.useShareAlert = useShareAlert;
	}

	/**
	 * Unlike getSounds, this returns null when the list was never set.
	 */
	public List<String> getValidSMSSenders() {
		return validSMSSenders;
	}

	public void setValidSMSSenders(List<String> validSMSSenders) {
		this.validSMSSenders = validSMSSenders;
	}

	public List<String> getValidFE2Senders() {
		return validFE2Senders;
	}

	public void setValidFE2Senders(List<String> validFE2Senders) {
		this.validFE2Senders = validFE2Senders;
	}

	public String getOsApiKey() {
		return osApiKey;
	}

	public void setOsApiKey(String osApiKey) {
		this.osApiKey = osApiKey;
	}

	public long getPushDeviceDatabaseId() {
		return pushDeviceDatabaseId;
	}

	public void setPushDeviceDatabaseId(long pushDeviceDatabaseId) {
		this.pushDeviceDatabaseId = pushDeviceDatabaseId;
	}

	@Override
	public String toString() {
		// Sounds, both sender lists, the API key and the database id are left out. The shared
		// secret and the PIN are printed as stored.
		return "ProvisioningData [useFeedback=" + useFeedback + ", useFeedbackOverview=" + useFeedbackOverview + ", useAvailability=" + useAvailability + ", useShareAlert=" + useShareAlert + ", wasserkarte=" + wasserkarte + ", personId=" + personId + ", personSharedSecret=" + personSharedSecret + ", fe2Mode=" + fe2Mode + ", useSupervisedMode=" + useSupervisedMode + ", supervisedPin=" + supervisedPin + ", alarmTimeout=" + alarmTimeout + "]";
	}

}
