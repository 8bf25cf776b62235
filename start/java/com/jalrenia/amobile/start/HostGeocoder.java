package com.jalrenia.amobile.start;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's geocoder under Robolectric (use with {@code @Config(shadows = HostGeocoder.class)}):
 * it knows the places added with {@link #place}, for every Geocoder the app makes. Robolectric's
 * own can only be given results per instance, and waits 15 s before failing a name lookup.
 * A name finds the place of that name; a position finds the nearest place within 1 km.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    private static final List<Address> places = new CopyOnWriteArrayList<>();

    /** Adds a place the geocoder knows. */
    public static void place(String name, double latitude, double longitude) {
        Address address = new Address(Locale.GERMANY);
        address.setAddressLine(0, name);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.add(address);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address address : places) {
            if (found.size() < maxResults && address.getAddressLine(0).equalsIgnoreCase(name.trim())) {
                found.add(address);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address nearest = null;
        float best = 1000;
        for (Address address : places) {
            float[] metres = new float[1];
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), metres);
            if (metres[0] <= best) {
                best = metres[0];
                nearest = address;
            }
        }
        List<Address> found = new ArrayList<>();
        if (nearest != null && maxResults > 0) {
            found.add(nearest);
        }
        return found;
    }
}
