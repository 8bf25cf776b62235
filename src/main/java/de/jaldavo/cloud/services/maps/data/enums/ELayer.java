package de.jaldavo.cloud.services.maps.data.enums;

/**
 * A map layer name.
 */
public enum ELayer {
    TRUCK_RESTR_FCN
}
