/*
 * Three map display modes: automatic, day and night.
 */
package com.jalrenia.amobile.data;

public enum EGMapMode {
    AUTO,
    DAY,
    NIGHT;
}
