// Local stand-in for the Firebase Instance ID library (com.google.firebase:firebase-iid),
// written for this project because the registry here does not serve it. It implements only the
// member the app calls: getToken().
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
