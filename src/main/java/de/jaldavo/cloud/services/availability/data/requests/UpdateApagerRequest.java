/*
 * A request holder with three strings: an aPagerPro value plus an old and a new authentication id.
 * Each has a getter and setter, and toString prints all three.
 */
package de.jaldavo.cloud.services.availability.data.requests;

public class UpdateApagerRequest {

	private String aPagerPro;
	private String oldAuthenticationId;
	private String newAuthenticationId;
	
	public String getaPagerPro() {
		return aPagerPro;
	}
	/**
	 * The parameter is named aPagerUrl, but it is stored in aPagerPro, so getaPagerPro returns it.
	 */
	public void setaPagerPro(String aPagerUrl) {
		this.aPagerPro = aPagerUrl;
	}
	
	public String getOldAuthenticationId() {
		return oldAuthenticationId;
	}
	public void setOldAuthenticationId(String oldAuthentificationId) {
		this.oldAuthenticationId = oldAuthentificationId;
	}
	public String getNewAuthenticationId() {
		return newAuthenticationId;
	}
	public void setNewAuthenticationId(String newAuthenticationId) {
		this.newAuthenticationId = newAuthenticationId;
	}
	
	@Override
	public String toString() {
		return "UpdateApagerRequest [aPagerPro=" + aPagerPro + ", oldAuthenticationId=" + oldAuthenticationId
				+ ", newAuthenticationId=" + newAuthenticationId + "]";
	}
	
}
