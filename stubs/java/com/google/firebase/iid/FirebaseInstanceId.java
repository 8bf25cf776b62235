// Local stand-in for the Firebase Instance ID library (com.google.firebase:firebase-iid), written
// for this project: the real one fetches the push token from Google's servers, a sign-in-like
// service that can't be had here, so this plain stand-in is used in place of the served library.
// It implements only the members the app calls: getInstance() and getInstanceId(). The token is
// made on the device: a random UUID-based string created once per process, not a token issued by
// a push service.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Hands out the push token of this installation as an already completed Task.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * Created once when the class is loaded and kept for the life of the process.
     */
    private static final String TOKEN = "local-" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * @return a successful, completed task whose result carries the token
     */
    public Task<InstanceIdResult> getInstanceId() {
        InstanceIdResult result = () -> TOKEN;
        return Tasks.forResult(result);
    }
}
