/*
 * Bean grouping three pieces of encryption output for one response: per-device asymmetric data, a
 * symmetric encryption result and a signature string. All fields start null and are only set
 * through the setters.
 */
package de.jaldavo.firemergency.push.responses;

import de.jaldavo.firemergency.security.AsymmetricEncryptionDataPerDevice;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

public class AsymmetricEncryptionDataResponse {

	private AsymmetricEncryptionDataPerDevice asymmetric;
	private String signature;
	private SymmetricEncryptionResult symmetric;

	public AsymmetricEncryptionDataPerDevice getAsymmetric() {
		return asymmetric;
	}

	public void setAsymmetric(AsymmetricEncryptionDataPerDevice asymmetric) {
		this.asymmetric = asymmetric;
	}

	public SymmetricEncryptionResult getSymmetric() {
		return symmetric;
	}

	public void setSymmetric(SymmetricEncryptionResult symmetric) {
		this.symmetric = symmetric;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

}
