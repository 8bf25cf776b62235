/*
 * Serializable record of one device's outcome for one alarm. It holds the alarm id, two processing
 * time values, the response status, the email, the device type and an optional extra text. All
 * fields can be set through the full constructor or through setters after the no-argument
 * constructor.
 */
package de.jaldavo.firemergency.push.responses;

import de.jaldavo.firemergency.push.data.enums.EApagerResponseStatus;
import de.jaldavo.firemergency.push.data.enums.EDeviceType;

import java.io.Serializable;

public class PushAlarmSummaryResponseEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String alarmId;

	/**
	 * Kept apart from the end timestamp below. Neither value is computed here; both are only
	 * stored.
	 */
	private long internalProcessingTimeDelta;

	private long internalProcessingEndtimeTimestamp;

	private EApagerResponseStatus apagerResponseStatus;


	private String email;

	private EDeviceType deviceType;

	private String extra;

	public PushAlarmSummaryResponseEntry(String alarmId, long internalProcessingTimeDelta, long internalProcessingEndtimeTimestamp,
			EApagerResponseStatus apagerResponseStatus, String email, EDeviceType deviceType,
			String extra) {
		this.alarmId = alarmId;
		this.internalProcessingTimeDelta = internalProcessingTimeDelta;
		this.internalProcessingEndtimeTimestamp = internalProcessingEndtimeTimestamp;
		this.apagerResponseStatus = apagerResponseStatus;
		this.email = email;
		this.deviceType = deviceType;
		this.extra = extra;
	}

	public PushAlarmSummaryResponseEntry() {
	}

	public long getInternalProcessingTimeDelta() {
		return internalProcessingTimeDelta;
	}

	public void setInternalProcessingTimeDelta(long internalProcessingTimeDelta) {
		this.internalProcessingTimeDelta = internalProcessingTimeDelta;
	}

	public long getInternalProcessingEndtimeTimestamp() {
		return internalProcessingEndtimeTimestamp;
	}

	public void setInternalProcessingEndtimeTimestamp(long internalProcessingTimeTimestamp) {
		this.internalProcessingEndtimeTimestamp = internalProcessingTimeTimestamp;
	}

	public EApagerResponseStatus getApagerResponseStatus() {
		return apagerResponseStatus;
	}

	public void setApagerResponseStatus(EApagerResponseStatus apagerResponseStatus) {
		this.apagerResponseStatus = apagerResponseStatus;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public EDeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(EDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * False for both null and the empty string. Text made only of whitespace still counts as
	 * present.
	 */
	public boolean hasExtra() {
		return this.extra != null && !this.extra.isEmpty();
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}
	/**
	 * Prints the two time values, status, email and device type. The end timestamp appears under
	 * the label internalProcessingTimeTimestamp, and alarmId and extra are not printed.
	 */
	@Override
	public String toString() {
		return "PushAlarmSummaryResponseEntry [internalProcessingTimeDelta=" + internalProcessingTimeDelta
				+ ", internalProcessingTimeTimestamp=" + internalProcessingEndtimeTimestamp
				+ ", apagerResponseStatus=" + apagerResponseStatus + ", email=" + email + ", deviceType="
				+ deviceType + "]";
	}
}
