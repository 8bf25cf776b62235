/*
 * Holds a named status entry with its source, address, timestamp, ownership flag and snackbar
 * colours, filled from JSON by Gson or through the setters. fromJson maps JSON members onto fields
 * by their Java names, so renaming a field changes which JSON member fills it.
 */
package com.jalrenia.amobile.data;

import com.google.gson.Gson;

import java.io.Serializable;

public class FhzStatus implements Serializable {

    private String name;

    private String source;

    private String status;

    private String address;

    private long timestamp;

    private boolean isOwn = false;

    private int snackbarBackgroundColor;

    private int snackbarTextColor;

    private boolean keepFhzNameFromDB;

    /**
     * Fields absent from the JSON keep Java defaults: null strings, timestamp 0, colours 0 and
     * both flags false; malformed JSON makes Gson throw.
     */
    public static FhzStatus fromJson(String jsonObject) {
        Gson jsonDeserializer = new Gson();
        return jsonDeserializer.fromJson(jsonObject, FhzStatus.class);
    }

    public String getFhzName() {
        return this.name;
    }

    public void setFhzName(String name) {
        this.name = name;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getFhzStatus() {
        return this.status;
    }

    public void setFhzStatus(String status) {
        this.status = status;
    }

    public String getFhzAddress() {
        // A missing or empty address falls back to the name, so a status named "X" with no address
        // reports "X", or null when the name is also unset.
        if (this.address == null || this.address.isEmpty()) {
            return getFhzName();
        } else {
            return this.address;
        }
    }

    public void setFhzAddress(String address) {
        this.address = address;
    }

    public long getFhzTimestamp() {
        return this.timestamp;
    }

    public void setFhzTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isOwnStatus() {
        return this.isOwn;
    }

    public void setIsOwnStatus(boolean isOwn) { this.isOwn = isOwn; }

    public int getSnackbarBackgroundColor() {
        return this.snackbarBackgroundColor;
    }

    public void setSnackbarBackgroundColor(int backgroundColor) {
        this.snackbarBackgroundColor = backgroundColor;
    }

    public int getSnackbarTextColor() {
        return this.snackbarTextColor;
    }

    public void setSnackbarTextColor(int textColor) {
        this.snackbarTextColor = textColor;
    }

    public boolean keepFhzNameFromDB() {
        return this.keepFhzNameFromDB;
    }

    public void setKeepFhzNameFromDB(boolean keepName) {
        this.keepFhzNameFromDB = keepName;
    }
}
