/*
 * Status of one device as an HTTP-style code, with optional device id, device type and public key.
 * Constructors take either a raw code, an EApagerStatusType value, or device data. The device-data
 * forms leave the code at its default of 200.
 */
package de.jaldavo.firemergency.push.responses;

import de.jaldavo.firemergency.push.data.enums.EApagerStatusType;
import de.jaldavo.firemergency.push.data.enums.EDeviceType;

public class PushDeviceStatusResponse {

	private int status = 200; //OK
	private String apager;
	private EDeviceType deviceType;
	private String publicKey;

	public PushDeviceStatusResponse(int value) {
		this.status = value;
	}

	public PushDeviceStatusResponse(int value, String apager) {
		this.status = value;
		this.apager = apager;
	}

	/**
	 * UNKNOWN maps to 404 just like NOT_FOUND. Converting back with getStatusAsEnum therefore
	 * gives NOT_FOUND, not UNKNOWN, and a null argument makes the switch throw.
	 */
	public PushDeviceStatusResponse(EApagerStatusType statustype) {
		switch (statustype) {
		case NOT_AUTHENTICATED:
			this.status = 401;
			return;
		case NOT_FOUND:
			this.status = 404;
			return;
		case OK:
			this.status = 200;
			return;
		case UNKNOWN:
		default:
			this.status = 404;
			return;
		}
	}

	public PushDeviceStatusResponse(EDeviceType type, String apager) {
		this.deviceType = type;
		this.apager = apager;
	}

	public PushDeviceStatusResponse(EDeviceType type, String publicKey, String apager) {
		this.publicKey = publicKey;
		this.deviceType = type;
		this.apager = apager;
	}

	public String getPublicKey() {
		return this.publicKey;
	}

	/**
	 * False for both a null and an empty key.
	 */
	public boolean hasPublicKey() {
		return this.publicKey != null && !this.publicKey.isEmpty();
	}

	public String getApager() {
		return this.apager;
	}

	public EDeviceType getDeviceType() {
		return deviceType;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Only 200, 404 and 401 map to named values. Any other code, such as 500, maps to UNKNOWN.
	 */
	public EApagerStatusType getStatusAsEnum() {
		switch (status) {
		case 200:
			return EApagerStatusType.OK;
		case 404:
			return EApagerStatusType.NOT_FOUND;
		case 401:
			return EApagerStatusType.NOT_AUTHENTICATED;
		default:
			return EApagerStatusType.UNKNOWN;
		}

	}

}
