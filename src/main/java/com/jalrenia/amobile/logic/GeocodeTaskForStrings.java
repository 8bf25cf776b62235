/*
 * Resolves a free-text home address to coordinates on a background thread and stores the result in
 * shared preferences. doInBackground first asks the platform Geocoder for a single match. It falls
 * back to the static doAlternativeGeocoding web lookup when the Geocoder returns nothing or
 * throws. onPostExecute then runs on the main thread and writes the address and its coordinates.
 * It then either moves MainActivity's map to the home position or shows an error toast, and the UI
 * step only runs while MainActivity is active and not finishing.
 */
package com.jalrenia.amobile.logic;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.ui.MainActivity;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pmw.tinylog.Logger;

public class GeocodeTaskForStrings extends AsyncTask<String, Void, Address> {
    private static final String TAG = "com.jalrenia.amobile.logic.GeocodeTaskForStrings";

    private MainActivity activity;
    private Geocoder geocoder;
    private SharedPreferences sharedPreferences;
    /**
     * Input string kept from doInBackground so onPostExecute can store the exact text the
     * coordinates belong to; it stays null when the task was given null params.
     */
    private String address;

    public GeocodeTaskForStrings(MainActivity activity, SharedPreferences sharedPreferences) {
        // Results are requested in the device's default locale.
        this.geocoder = new Geocoder(activity, Locale.getDefault());
        this.activity = activity;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    protected Address doInBackground(String... params) {
        // A null varargs array only arises when execute is called with an explicit null; the task
        // then ends with a null result, which onPostExecute reports as a failed lookup.
        if (params == null) {
            Logger.warn("Params null");
            return null;
        }
        // Only the first parameter is geocoded; any further strings are ignored.
        address = params[0];

        Logger.info("Calculating Lat/Lng for: " + address);
        List<Address> addresses;
        try {
            // At most one candidate is requested, so get(0) below is the only match the platform
            // returned.
            addresses = geocoder.getFromLocationName(address, 1);

            if (addresses.size() == 0) {
                Logger.debug("No adress found during geocoding, executing fallback method");
                return doAlternativeGeocoding(address);
            }

            return addresses.get(0);
        } catch (Exception ex) {
            Logger.error("error during geocoding, executing fallback method", ex);
            // Any failure of the platform geocoder, such as an IOException from its network
            // backend, goes to the same web fallback instead of failing the task.
            return doAlternativeGeocoding(address);
        }
    }

    /**
     * Static and independent of task state; it does blocking network I/O, so it must be called off
     * the main thread. It returns an Address that carries only latitude and longitude, or null on
     * any failure.
     */
    public static Address doAlternativeGeocoding(String address) {
        try {
            Logger.info("now trying to do alternative geocoding for addresss: " + address);
            // The address is URL-encoded as UTF-8, so spaces and umlauts survive the query string;
            // for example "Hauptstraße 1" becomes "Hauptstra%C3%9Fe+1".
            HttpGet httpGet = new HttpGet("https://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode(address, "UTF-8") + "&ka&sensor=false");
            Logger.debug("URL for alternative coder: " + httpGet.getURI());
            HttpClient client = new DefaultHttpClient();
            StringBuilder stringBuilder = new StringBuilder();

            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            int b;
            while ((b = stream.read()) != -1) {
                stringBuilder.append((char) b);
            }
            stream.close();
            client.getConnectionManager().shutdown();

            String jsonString = stringBuilder.toString();
            Logger.trace("json from alternative geocoder: " + jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            // Both coordinates come from results[0].geometry.location; an empty results array
            // makes getJSONObject(0) throw JSONException, which is logged below as no address
            // found and yields null.
            double lng = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");
            double lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");

            Logger.info(String.format("lat / long from alternative coder: %s // %s", lat, lng));

            // No street fields are set on this Address, only the coordinates that onPostExecute
            // reads.
            Address location = new Address(Locale.getDefault());
            location.setLatitude(lat);
            location.setLongitude(lng);

            return location;
        } catch (UnknownHostException ex){
            Logger.error("Host could not be resolved", ex);
            return null;
        } catch (JSONException ex) {
            Logger.error("No address found in result", ex);
            return null;
        }catch (SocketException ex) {
            Logger.error("Request Timeout" , ex);
            return null;
        } catch (NullPointerException ex) {
            Logger.error("Nullpointer Exception" , ex);
            return null;
        } catch (Exception ex) {
            // Only exceptions not matched by the specific handlers above are reported to
            // Crashlytics.
            CrashlyticsWrapper.logException(ex);
            Logger.error("error in alternative geocoder", ex);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address result) {
        // Coordinates are narrowed to float for SharedPreferences; a float keeps about seven
        // significant digits, so a latitude like 48.137154 can shift in its last decimal place.
        if (result != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pref_home_calc", address);
            editor.putFloat("pref_home_lat", (float) result.getLatitude());
            editor.putFloat("pref_home_lng",  (float) result.getLongitude());
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so later reads in the app already see the new home values.
            editor.apply();

            Logger.info("Saving Lat/Lng...");
            // The map is only updated while MainActivity is active and this activity is still
            // alive; the stored preferences stay in place either way.
            if (MainActivity.IS_ACTIVE) {
                if (activity != null && !activity.isFinishing()) {
                    activity.showHome(new LatLng(result.getLatitude(), result.getLongitude()), false);
                }
            }
        } else {
            if (MainActivity.IS_ACTIVE) {
                if (activity != null && !activity.isFinishing()) {
                    Toast.makeText(activity, "Adresse konnte nicht berechnet werden", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
