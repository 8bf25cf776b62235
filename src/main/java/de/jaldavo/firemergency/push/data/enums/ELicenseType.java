package de.jaldavo.firemergency.push.data.enums;

/**
 * The licence type of an account.
 */
public enum ELicenseType {

}
