package com.jalrenia.amobile.logic;

/**
 * Mode of the status panel, stored as the string preference pref_statuspanel_mode: "0" read only
 * (the buttons only show the status), "1" manual (the user sets the status) and "2" automatic
 * (the status follows the location, with manual changes still possible).
 */
public enum EStatusPanelMode {
    READ_ONLY,
    MANUAL,
    AUTO;

    /**
     * Maps the stored preference value to a mode. Anything other than "1" or "2", including null,
     * gives READ_ONLY, the default everywhere.
     *
     * @param value the value of pref_statuspanel_mode
     * @return the matching mode
     */
    public static EStatusPanelMode toEnum(String value) {
        if (value == null) {
            return READ_ONLY;
        }
        switch (value.trim()) {
            case "1":
                return MANUAL;
            case "2":
                return AUTO;
            case "0":
            default:
                return READ_ONLY;
        }
    }
}
