/*
 * Sends custom analytics events to Crashlytics Answers through a single static method.
 */
package com.jalrenia.amobile.helper;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class AnswersWrapper {
    public static void logCustom(CustomEvent customEvent){
        Answers.getInstance().logCustom(customEvent);
    }
}
