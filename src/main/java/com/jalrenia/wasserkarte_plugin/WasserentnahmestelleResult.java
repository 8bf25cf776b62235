package com.jalrenia.wasserkarte_plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of the class GetWasserentnahmestellenFromServer, used to return a list, but also
 * allows for the display an error String
 */
public class WasserentnahmestelleResult {

    /**
     * The error constructor always sets an empty list; the list constructor stores its argument as
     * passed.
     */
    private List<Wasserentnahmestelle> wasserentnahmestellen;
    private String errorString;
    private boolean errorOccurred;

    /**
     * Create a new result to pass between asynctask off method and main thread of method
     * @param wasserentnahmestellen the list of hydrant data
     */
    public WasserentnahmestelleResult(List<Wasserentnahmestelle> wasserentnahmestellen){
        this.wasserentnahmestellen = wasserentnahmestellen;
        // There are no setters, so the error state is fixed by the constructor used.
        this.errorOccurred = false;
        this.errorString = "";
    }

    /**
     * Create a new result with an empty list and an errorString, to display on the map fragment
     * @param errorString the String to display to the activity for visual help for the user
     */
    public WasserentnahmestelleResult(String errorString){
        // Callers can still iterate the list of an error result; it is simply empty.
        this.wasserentnahmestellen = new ArrayList<>();
        this.errorString =errorString;
        this.errorOccurred = true;
    }

    /**
     * Get the hydrant points
     * @return a list of hydrants
     */
    public List<Wasserentnahmestelle> getWasserentnahmestellen(){
        return wasserentnahmestellen;
    }

    /**
     * If an error occured during this result
     * @return is an error occured
     */
    public boolean isErrorOccurred(){
        return errorOccurred;
    }

    /**
     * If an error ocurred, return the error String to display
     * @return errorString
     */
    public String getErrorString() {
        return errorString;
    }
}
