package de.jaldavo.firemergency.push.data.enums;

/**
 * A recipient's delivery status.
 */
public enum EApagerResponseStatus {

}
