/*
 * Enum with two rule kinds, AVAILABILITY and FEEDBACK, and no behaviour.
 */
package de.jaldavo.firemergency.fe2.enums;

public enum EAvailabilityRuleType {
    AVAILABILITY, FEEDBACK;
}
