package de.jaldavo.firemergency.push.data.enums;

/**
 * The severity of an availability rule.
 */
public enum EAvailabilityRuleSeverity {
    INFO
}
