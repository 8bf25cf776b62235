package de.jaldavo.cloud.services.maps.data.enums;

/**
 * The kind of a road restriction.
 */
public enum ERestrictType {
    access
}
