// Local stand-in for the Firebase Realtime Database library (com.google.firebase:firebase-database),
// written for this project because the registry here does not serve it. It implements only the
// members the app calls.
package com.google.firebase.database;

/**
 * Receives changes of the children of a DatabaseReference. All callbacks run on the main thread.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
