// Local stand-in for the Firebase Instance ID library (com.google.firebase:firebase-iid), written
// for this project: the real one fetches the push token from Google's servers, a sign-in-like
// service that can't be had here, so this plain stand-in is used in place of the served library.
// It implements only the member the app calls: getToken().
package com.google.firebase.iid;

/**
 * The result of FirebaseInstanceId.getInstanceId().
 */
public interface InstanceIdResult {

    /**
     * @return the push token of this installation
     */
    String getToken();
}
