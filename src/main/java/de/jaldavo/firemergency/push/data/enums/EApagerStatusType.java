package de.jaldavo.firemergency.push.data.enums;

/**
 * The state of a push device as the server knows it.
 */
public enum EApagerStatusType {
    OK, NOT_FOUND, NOT_AUTHENTICATED, UNKNOWN
}
