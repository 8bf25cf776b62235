/*
 * A getter-only view of an availability record: id, name, shared secret, update time, functions,
 * groups, email and state. id and state are private and nothing in this class assigns them, so
 * they stay null here; the protected fields start from the defaults below.
 */
package de.jaldavo.cloud.services.availability.data.responses.oldgae;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityState;

public class AvailabilityResponse {
	
	private Long id;
	protected String name = "";
	protected String sharedSecret;
	/**
	 * Defaults to the construction time in epoch milliseconds.
	 */
	protected long timeOfUpdate = System.currentTimeMillis();
	protected String functions = "";
	protected String groups = "";
	protected String email = "";
	
	// Status
	private EAvailabilityState state;
			
	public EAvailabilityState getState() {
		return state;
	}

	public String getName() {
		return name;
	}
	public Long getId() {
		return id;
	}
	public long getTimeOfUpdate() {
		return timeOfUpdate;
	}
	public String getFunctions() {
		return functions;
	}
	public String getGroups() {
		return groups;
	}
	public String getEmail() {
		return email;
	}
	public String getSharedSecret() {
		return sharedSecret;
	}
	
	
	
}
