package com.jalrenia.amobile.logic;

import android.os.AsyncTask;

import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.ui.FeedbackCountView;
import com.jalrenia.amobile.ui.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;
import org.pmw.tinylog.Logger;

/**
 * Fetches the feedback of one alarm from the server once and shows the counts in the
 * FeedbackCountView. It is used instead of the live database listener for old and demo alarms,
 * and by the clock every 10 ticks. Only one task runs at a time: callers check taskIsRunning
 * before they start one.
 */
public class FeedbackUpdateTask extends AsyncTask<String, Void, int[]> {

    /**
     * True from onPreExecute until onPostExecute or onCancelled.
     */
    public static boolean taskIsRunning = false;

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    private final FeedbackCountView feedbackCountView;
    private final MainActivity activity;

    public FeedbackUpdateTask(FeedbackCountView feedbackCountView, MainActivity activity) {
        this.feedbackCountView = feedbackCountView;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        taskIsRunning = true;
    }

    /**
     * @param params params[0] is the feedback id (pref_current_feedback_id)
     * @return the counts [NO/ABSENT, FREE, YES/HERE, total], or null when the request failed
     */
    @Override
    protected int[] doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null || params[0].isEmpty()) {
            Logger.warn("FeedbackUpdateTask started without feedback id");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Configuration.HOST + "/am/feedback?id=" + URLEncoder.encode(params[0], "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                Logger.error("Feedback request failed: " + responseCode);
                return null;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            Logger.debug("Feedback received: " + sb);

            return countFeedback(sb.toString());
        } catch (Exception e) {
            Logger.error("Error while fetching feedback: " + e.getMessage(), e);
            CrashlyticsWrapper.logException(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Counts the answers of {"&lt;personId&gt;":{"name":"…","state":"YES"},…} the same way
     * MainActivity.calculateFeedback does: case-insensitive NO/ABSENT go to [0], FREE to [1],
     * YES/HERE to [2]; other states are not counted, and [3] is the sum of the three.
     */
    static int[] countFeedback(String json) throws Exception {
        int[] counts = new int[4];
        if (json == null || json.trim().isEmpty() || json.trim().equals("null")) {
            return counts;
        }
        JSONObject persons = new JSONObject(json);
        Iterator<String> keys = persons.keys();
        while (keys.hasNext()) {
            JSONObject person = persons.optJSONObject(keys.next());
            String state = person != null ? person.optString("state", "") : "";
            if (state.equalsIgnoreCase("NO") || state.equalsIgnoreCase("ABSENT")) {
                counts[0]++;
            } else if (state.equalsIgnoreCase("FREE")) {
                counts[1]++;
            } else if (state.equalsIgnoreCase("YES") || state.equalsIgnoreCase("HERE")) {
                counts[2]++;
            }
        }
        counts[3] = counts[0] + counts[1] + counts[2];
        return counts;
    }

    @Override
    protected void onPostExecute(int[] counts) {
        taskIsRunning = false;
        // A failed request keeps whatever the view shows.
        if (counts == null) {
            return;
        }
        if (activity != null && activity.isFinishing()) {
            return;
        }
        if (feedbackCountView != null) {
            feedbackCountView.setNewFeedbackData(counts);
        }
    }

    @Override
    protected void onCancelled() {
        taskIsRunning = false;
        super.onCancelled();
    }
}
