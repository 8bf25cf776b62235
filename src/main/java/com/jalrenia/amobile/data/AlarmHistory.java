/*
 * Pairs a stored alarm id with its raw JSON, and parses such JSON into an untyped string
 * dictionary for display. parseFromJson copies every key and adds long-name aliases, in the same
 * way as AlarmData.parseFromJson, but formats "t" as a readable date string instead of building a
 * Date.
 */
package com.jalrenia.amobile.data;

import android.annotation.SuppressLint;

import com.jalrenia.amobile.helper.CrashlyticsWrapper;

import java.text.SimpleDateFormat;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class AlarmHistory {

    String id;
    String json;


    @SuppressWarnings("unused")
    String _phone_number;

    public AlarmHistory() {

    }

    public AlarmHistory(String id, String json) {
        this.id = id;
        this.json = json;
    }

    public String getID() {
        return this.id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getJSON() {
        return this.json;
    }

    public void setJSON(String json) {
        this.json = json;
    }

    @SuppressLint("SimpleDateFormat")
    public static Dictionary parseFromJson(String jsonAlarm) {
        Dictionary alarmDic;
        try {
            JSONObject jObj = new JSONObject(jsonAlarm);
            alarmDic = new Hashtable<>();
            Iterator keys = jObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                alarmDic.put(key, "" + jObj.get(key));
                if (key.equals("t")) {
                    // Epoch milliseconds in "t" are formatted as day.month.year hour:minute in the
                    // device's default time zone and stored under "time", beside the raw value.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    alarmDic.put("time", "" + sdf.format(Long.parseLong("" + jObj.get(key))));
                } else if (key.equals("kwd")) {
                    alarmDic.put("keyword_description", "" + jObj.get(key));
                } else if (key.equals("kw")) {
                    alarmDic.put("keyword", "" + jObj.get(key));
                } else if (key.equals("m")) {
                    alarmDic.put("message", "" + jObj.get(key));
                } else if (key.equals("l")) {
                    alarmDic.put("location_dest", "" + jObj.get(key));
                } else {
                    // ignore
                }


            }

        } catch (Exception e) {
            // Any failure, including a non-numeric "t", logs the exception and returns a fresh
            // dictionary holding only an "Error: ..." message, dropping the keys already read.
            CrashlyticsWrapper.logException(e);
            alarmDic = new Hashtable<>();
            alarmDic.put("message", "Error: " + e.getLocalizedMessage());
        }
        return alarmDic;
    }


}
