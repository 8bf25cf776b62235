// Local stand-in for the Crashlytics Answers library (com.crashlytics.android.answers), written
// for this project because no package registry serves it. It implements only the members the
// app calls: the constructor with the event name.
package com.crashlytics.android.answers;

/**
 * A named analytics event.
 */
public class CustomEvent {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return "CustomEvent{" + eventName + "}";
    }
}
