package com.jalrenia.wasserkarte_plugin;

import android.content.Context;
import android.util.Log;
import android.util.Size;

import com.jalrenia.amobile.data.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the water-source service. load() stores the query (number of points, API key, source
 * type and range), getHydrants() asks the server for the points around a position and returns
 * them as a WasserentnahmestelleResult. The source type tells the server which kind of key is
 * used; the app sends "alamosam".
 */
public class WasserkarteInfoHelper {

    private static final String TAG = WasserkarteInfoHelper.class.getName();

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * Used when the server gives no or no positive icon size, so the icon can still be scaled.
     */
    private static final int DEFAULT_ICON_SIZE = 32;

    private static WasserkarteInfoHelper instance;

    private int numberOfPoints = 10;
    private String apiKey;
    private String sourceType = "";
    /**
     * Search range in kilometres.
     */
    private double range = 0.5;

    private WasserkarteInfoHelper() {
    }

    public static synchronized WasserkarteInfoHelper getInstance() {
        if (instance == null) {
            instance = new WasserkarteInfoHelper();
        }
        return instance;
    }

    /**
     * Stores the query for the next getHydrants call.
     *
     * @param numberOfPoints the maximum number of points to return
     * @param apiKey         the user's key for the service
     * @param sourceType     the kind of key, see the class comment
     * @param range          the search range in kilometres
     */
    public synchronized void load(int numberOfPoints, String apiKey, String sourceType, double range) {
        this.numberOfPoints = numberOfPoints;
        this.apiKey = apiKey;
        this.sourceType = sourceType != null ? sourceType : "";
        this.range = range;
    }

    /**
     * Fetches the water sources around the given position with the query stored by load. Blocks,
     * so call it off the UI thread. Never returns null: any failure gives a result with an error
     * text.
     *
     * @param lat         latitude of the centre
     * @param lng         longitude of the centre
     * @param context     the caller's context (not needed for the request)
     * @param useDemoData there is no demo data; the flag is only logged
     */
    public WasserentnahmestelleResult getHydrants(Double lat, Double lng, Context context, boolean useDemoData) {
        final int count;
        final String key;
        final String type;
        final double rangeKm;
        synchronized (this) {
            count = numberOfPoints;
            key = apiKey;
            type = sourceType;
            rangeKm = range;
        }
        if (useDemoData) {
            Log.w(TAG, "Demo data requested, but there is none; asking the server");
        }
        if (lat == null || lng == null) {
            return new WasserentnahmestelleResult("Wasserkarte: keine Zielkoordinaten vorhanden");
        }
        if (key == null || key.trim().isEmpty()) {
            return new WasserentnahmestelleResult("Wasserkarte: kein API-Schlüssel hinterlegt");
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(Configuration.HOST + "/wk/points?lat=" + plain(lat) + "&lng=" + plain(lng)
                    + "&range=" + plain(rangeKm) + "&count=" + count
                    + "&token=" + URLEncoder.encode(key, "UTF-8")
                    + "&type=" + URLEncoder.encode(type, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            int responseCode = connection.getResponseCode();
            if (responseCode == 401 || responseCode == 403) {
                Log.e(TAG, "Water sources refused: " + responseCode);
                return new WasserentnahmestelleResult("Wasserkarte: API-Schlüssel ungültig");
            } else if (responseCode != 200) {
                Log.e(TAG, "Water sources request failed: " + responseCode);
                return new WasserentnahmestelleResult("Wasserkarte: Serverfehler " + responseCode);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();

            List<Wasserentnahmestelle> points = parsePoints(sb.toString(), count);
            Log.i(TAG, points.size() + " water sources received");
            return new WasserentnahmestelleResult(points);
        } catch (Exception e) {
            Log.e(TAG, "Error while fetching water sources: " + e.getMessage(), e);
            return new WasserentnahmestelleResult("Wasserkarte: Wasserentnahmestellen konnten nicht geladen werden");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses {"points":[{"name":"…","lat":…,"lng":…,"iconUrl":"…","iconWidth":32,"iconHeight":32},…]}.
     * Entries without lat or lng are skipped; at most maxPoints are returned when it is positive.
     */
    static List<Wasserentnahmestelle> parsePoints(String json, int maxPoints) throws Exception {
        List<Wasserentnahmestelle> result = new ArrayList<>();
        JSONArray points = new JSONObject(json).optJSONArray("points");
        if (points == null) {
            return result;
        }
        for (int i = 0; i < points.length(); i++) {
            if (maxPoints > 0 && result.size() >= maxPoints) {
                break;
            }
            JSONObject point = points.optJSONObject(i);
            if (point == null || !point.has("lat") || !point.has("lng")) {
                continue;
            }
            int width = point.optInt("iconWidth", DEFAULT_ICON_SIZE);
            int height = point.optInt("iconHeight", DEFAULT_ICON_SIZE);
            result.add(new Wasserentnahmestelle(
                    point.optString("name", ""),
                    point.getDouble("lat"),
                    point.getDouble("lng"),
                    point.optString("iconUrl", ""),
                    new Size(width > 0 ? width : DEFAULT_ICON_SIZE, height > 0 ? height : DEFAULT_ICON_SIZE)));
        }
        return result;
    }

    /**
     * A number as plain decimal text, never in exponent form (0.0001, not 1.0E-4).
     */
    private static String plain(double value) {
        return BigDecimal.valueOf(value).toPlainString();
    }
}
