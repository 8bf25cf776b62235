/*
 * Static reporting hooks for exceptions and messages; both bodies are empty, so calls have no
 * effect.
 */
package com.jalrenia.amobile.helper;

public class CrashlyticsWrapper {

    public static void logException(Throwable throwable){
    }

    public static void logMessage(String msg){
    }

}
