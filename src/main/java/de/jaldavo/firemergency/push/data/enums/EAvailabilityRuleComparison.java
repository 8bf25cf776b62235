package de.jaldavo.firemergency.push.data.enums;

/**
 * How an availability rule compares.
 */
public enum EAvailabilityRuleComparison {
    OVERALL
}
