package com.jalrenia.amobile.start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's answer to "are Google Play services there?" (GoogleApiAvailability), which a device
 * gives from its installed Play services. The start and the tests set it; until they do, the
 * library's own check runs. Registered for every run in robolectric.properties. (Robolectric's own
 * play-services shadows end at 4.13 and fail under 4.18: their provider lacks reset(ClassTracker).)
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {

    private static Integer answer;

    @RealObject
    private GoogleApiAvailability real;

    /** Sets the ConnectionResult code the device answers, e.g. ConnectionResult.SUCCESS. */
    public static void setAnswer(int connectionResult) {
        answer = connectionResult;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return answer != null ? answer : reflector(Availability.class, real).isGooglePlayServicesAvailable(context);
    }

    @Resetter
    public static void reset() {
        answer = null;
    }

    @ForType(GoogleApiAvailability.class)
    interface Availability {
        @Direct
        int isGooglePlayServicesAvailable(Context context);
    }
}
