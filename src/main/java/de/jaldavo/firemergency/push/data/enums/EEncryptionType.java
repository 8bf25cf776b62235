package de.jaldavo.firemergency.push.data.enums;

/**
 * How an alarm is encrypted.
 */
public enum EEncryptionType {
    ASYMMETRIC, SYMMETRIC, NONE
}
