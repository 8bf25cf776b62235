package de.jaldavo.cloud.services.maps.data.enums;

/**
 * The format of an overlay description.
 */
public enum EOverlayDescriptionFormat {
    restrict
}
