// Stands in for the device's geocoding service behind android.location.Geocoder, which this machine
// lacks: forward and reverse lookups in the made-up places of stubs/data/places.json and those a
// test or a start option adds.
package com.jalrenia.amobile.start;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's geocoder (registered in src/test/resources/robolectric.properties), for every
 * Geocoder the app makes; Robolectric's own takes results per instance only. A name finds the
 * places whose address it equals (case and blanks aside); coordinates find the nearest place within
 * 300 m. The file is named by the system property {@value #PLACES_PROPERTY} (default
 * {@value #PLACES_DEFAULT}, relative to the working directory).
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    public static final String PLACES_PROPERTY = "host.places";
    public static final String PLACES_DEFAULT = "stubs/data/places.json";

    private static final List<JsonObject> added = new CopyOnWriteArrayList<>();

    /** Adds a place the geocoder knows until the next test. */
    public static void place(String address, double latitude, double longitude) {
        JsonObject place = new JsonObject();
        place.addProperty("address", address);
        place.addProperty("locality", address.substring(address.lastIndexOf(' ') + 1));
        place.addProperty("lat", latitude);
        place.addProperty("lng", longitude);
        added.add(place);
    }

    @Resetter
    public static void reset() {
        added.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        for (JsonObject place : places()) {
            if (found.size() < maxResults && norm(place.get("address").getAsString()).equals(norm(name))) {
                found.add(address(place));
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        JsonObject nearest = null;
        double best = 300;
        for (JsonObject place : places()) {
            double metres = metres(latitude, longitude, place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
            if (metres <= best) {
                nearest = place;
                best = metres;
            }
        }
        List<Address> found = new ArrayList<>();
        if (nearest != null && maxResults > 0) {
            found.add(address(nearest));
        }
        return found;
    }

    private static List<JsonObject> places() throws IOException {
        String file = System.getProperty(PLACES_PROPERTY, PLACES_DEFAULT);
        List<JsonObject> places = new ArrayList<>(added);
        for (JsonElement e : JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject().getAsJsonArray("places")) {
            places.add(e.getAsJsonObject());
        }
        return places;
    }

    private static Address address(JsonObject place) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, place.get("address").getAsString());
        address.setLocality(place.get("locality").getAsString());
        address.setLatitude(place.get("lat").getAsDouble());
        address.setLongitude(place.get("lng").getAsDouble());
        return address;
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }
}
