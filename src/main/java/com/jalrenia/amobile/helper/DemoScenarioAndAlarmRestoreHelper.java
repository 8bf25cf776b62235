/*
 * Makes an alarm current and broadcasts it with action com.jaldavo.ALARM, either by replaying a
 * stored alarm JSON or by building a fixed demo alarm. Both paths write the same four preferences:
 * a flag that an alarm is current, its JSON, a feedback id, and a due time computed from the
 * pref_timeout minutes setting. The broadcast carries the AlarmData object as the DATA extra.
 */
package com.jalrenia.amobile.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.jalrenia.amobile.data.AlarmData;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.pmw.tinylog.Logger;

public class DemoScenarioAndAlarmRestoreHelper {

    private static final String TAG = "com.jalrenia.amobile.helper.DemoScenarioAndAlarmRestoreHelper";

    public static void restoreOldAlarm(int alarmNo, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String jsonString = "";
        // Any number other than 2, including 1, reads the first stored alarm, so alarmNo 5 loads
        // pref_key_old_alarm1.
        switch (alarmNo) {
            default:
                jsonString = sharedPref.getString("pref_key_old_alarm1", "");
                break;
            case 2:
                jsonString = sharedPref.getString("pref_key_old_alarm2", "");
                break;
        }
        // A missing or empty stored alarm shows a toast and returns before any preference is
        // written or any broadcast is sent.
        if (jsonString.equals("")) {
            Toast.makeText(context, String.format("Alarm %s nicht gefunden", alarmNo), Toast.LENGTH_LONG).show();
            return;
        }

        AlarmData alarmData = AlarmData.parseFromJson(jsonString, false);
        Intent alarmIntent = new Intent();
        alarmIntent.setAction("com.jaldavo.ALARM");

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("pref_has_current_alarm", true);
        editor.putString("pref_current_alarm", jsonString);
        editor.putString("pref_current_feedback_id", alarmData.getFeedbackID());
        // An empty pref_timeout throws NumberFormatException here, while sendDemoScenario falls
        // back to 10 minutes.
        int timeoutInminutes = Integer.parseInt(sharedPref.getString("pref_timeout", "10"));
        int timeout = timeoutInminutes * 60;
        // The due time is now plus the timeout: 10 minutes gives 600 s and 600000 ms. The int
        // product overflows only above about 35791 minutes.
        editor.putLong("pref_current_alarm_due", (System.currentTimeMillis() + ((timeout) * 1000)));
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();


        alarmIntent.putExtra("DATA", alarmData);
        Logger.info("restored alarm number: " + alarmNo);
        context.sendBroadcast(alarmIntent);
    }

    public static void sendDemoScenario(Context context){
        AlarmData alarmData;
        Hashtable<String, String> message_data = new Hashtable<>();
        message_data.put("l", "Universitätsstraße 1, 86159 Augsburg");
        message_data.put("keyword", "B BMA / Brandmeldeanlage Feuermeldung");
        message_data.put("message", "Ausgelöste BMA, Universitätsgebäude A\n\nEs rücken aus:\n Augsburg 2/12/1\nAugsburg 2/40/1\nAugsburg 2/30/1\nAugsburg 1/40/1\nAugsburg 2/71/1");
        message_data.put("kw", "B BMA");
        message_data.put("location_dest", "Universitätsstraße 1, 86159 Augsburg");
        message_data.put("isFE2", "true");
        message_data.put("b_t", "MISC");
        message_data.put("b_d", "8");
        message_data.put("b_h", "7");
        message_data.put("b_id", "24691e95-97a4-4374-b1d2-c7fa3f2f07cb");
        message_data.put("b_m", "Universität Augsburg");
        // The demo alarm is dated 10 seconds before now.
        alarmData = new AlarmData(message_data, new Date(System.currentTimeMillis()-10*1000));

        // The same fields are built again as JSON, because the preference stores a string while
        // the broadcast carries the AlarmData object.
        JSONObject message_json = new JSONObject();
        try {
            message_json.put("l", "Universitätsstraße 1, 86159 Augsburg");
            message_json.put("keyword", "B BMA / Brandmeldeanlage Feuermeldung");
            message_json.put("message", "Ausgelöste BMA, Universitätsgebäude A\n\nEs rücken aus:\nAugsburg 2/12/1\nAugsburg 2/40/1\nAugsburg 2/30/1\nAugsburg 1/40/1\nAugsburg 2/71/1");
            message_json.put("kw", "B BMA");
            message_json.put("location_dest", "Universitätsstraße 1, 86159 Augsburg");
            message_json.put("isFE2", "true");
            message_json.put("b_t", "MISC");
            message_json.put("b_d", "8");
            message_json.put("b_h", "7");
            message_json.put("b_id", "24691e95-97a4-4374-b1d2-c7fa3f2f07cb");
            message_json.put("b_m", "Universität Augsburg");
        } catch (JSONException e) {
            // A failure is logged, and whatever was put before it is still stored as the current
            // alarm.
            Logger.error("Error DemoScenario", e);
            CrashlyticsWrapper.logException(e);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("pref_has_current_alarm", true);
        editor.putString("pref_current_alarm", message_json.toString());
        // The demo stores a fixed feedback id instead of taking one from the alarm.
        editor.putString("pref_current_feedback_id", "5757561457868800");
        String timeoutString = sharedPref.getString("pref_timeout", "10");
        // An empty setting falls back to 10 minutes; a non-numeric value still throws.
        if(timeoutString.equals("")){
            timeoutString = "10";
        }
        int timeoutInminutes = Integer.parseInt(timeoutString);
        int timeout = timeoutInminutes * 60;
        editor.putLong("pref_current_alarm_due", (System.currentTimeMillis()+((timeout)*1000)));
        editor.apply();

        Logger.info("sending demo scenario");
        Intent alarmIntent = new Intent();
        alarmIntent.setAction("com.jaldavo.ALARM");
        alarmIntent.putExtra("DATA", alarmData);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.sendBroadcast(alarmIntent);
    }
}
