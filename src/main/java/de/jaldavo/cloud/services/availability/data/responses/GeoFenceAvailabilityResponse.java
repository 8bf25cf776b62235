/*
 * A response holding one switched flag, set by the constructor or setter and read through
 * isSwitched.
 */
package de.jaldavo.cloud.services.availability.data.responses;

public class GeoFenceAvailabilityResponse {
	boolean switched = false;

	public GeoFenceAvailabilityResponse(boolean switched) {
		this.switched = switched;
	}

	public boolean isSwitched() {
		return switched;
	}

	public void setSwitched(boolean switched) {
		this.switched = switched;
	}
	
}
