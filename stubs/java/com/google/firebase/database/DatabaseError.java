// Local stand-in for the Firebase Realtime Database library (com.google.firebase:firebase-database),
// written for this project because the registry here does not serve it. It implements only the
// members the app calls.
package com.google.firebase.database;

/**
 * Why a listener was cancelled.
 */
public class DatabaseError {

    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
