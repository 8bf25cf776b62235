package com.jalrenia.amobile.firebase.onlineservices;

/**
 * One person's feedback to an alarm, the value of a child of feedback/&lt;feedbackId&gt; in the
 * realtime database (the child's key is the person id). Filled by DataSnapshot.getValue, so it
 * needs the no-arg constructor and the bean properties.
 */
public class FirebasePerson {

    private String name;
    /**
     * The answer, e.g. YES, NO, FREE, HERE or ABSENT (compared case-insensitively).
     */
    private String state;

    public FirebasePerson() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
