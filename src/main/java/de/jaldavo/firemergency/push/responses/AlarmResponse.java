/*
 * Result of an alarm request, holding an HTTP-style status, a message, and device statuses under
 * newPk. It also keeps a per-key map of response statuses.
 */
package de.jaldavo.firemergency.push.responses;

import de.jaldavo.firemergency.push.data.enums.EApagerResponseStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmResponse {

	private List<PushDeviceStatusResponse> newPk;
	private Map<String, EApagerResponseStatus> responses = new HashMap<>();
	private int status;
	private String message;

	public AlarmResponse(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public void setNewPk(List<PushDeviceStatusResponse> newPk) {
		this.newPk = newPk;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public List<PushDeviceStatusResponse> getNewPk() {
		return newPk;
	}

	/**
	 * False both when newPk was never set and when it is an empty list.
	 */
	public boolean hasNewPk() {
		return newPk != null && !newPk.isEmpty();
	}

	/**
	 * Uses a map put, so a second status for the same key replaces the first.
	 */
	public void addRespones(String key, EApagerResponseStatus status) {
		responses.put(key, status);

	}

	/**
	 * Returns the live map, so changes made by the caller show up in this response.
	 */
	public Map<String, EApagerResponseStatus> getResponses() {
		return this.responses;
	}

}
