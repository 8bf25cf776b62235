/*
 * Callback that recolors a status button to match a given status value.
 */
package com.jalrenia.amobile.logic;

public interface IStatusButtonHandler {
    public void setStatusButtonColorForStatus(String status);

}
