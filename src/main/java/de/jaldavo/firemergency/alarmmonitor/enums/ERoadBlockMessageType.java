package de.jaldavo.firemergency.alarmmonitor.enums;

/**
 * The kind of a road block message.
 */
public enum ERoadBlockMessageType {

}
