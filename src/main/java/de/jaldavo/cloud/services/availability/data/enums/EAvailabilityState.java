package de.jaldavo.cloud.services.availability.data.enums;

/**
 * A person's availability state.
 */
public enum EAvailabilityState {
    AVAILABLE, NOT_AVAILABLE, TEMP_NOT_AVAILABLE
}
