/*
 * Wraps one alarm as a string dictionary plus a creation time, with typed getters that read
 * parameters under fallback keys and turn absent values into empty strings or defaults.
 * parseFromJson builds an instance from a JSON push payload, copying every key and adding
 * long-name aliases for short ones; errorAlarm and deepCopy build the others. Keys present at
 * construction are recorded as immutable, so addAdditionalInfo refuses to overwrite them, while
 * setParameter and the setters write freely. Plugin errors are kept apart per plugin name, and
 * equality rests only on the creation time.
 */
package com.jalrenia.amobile.data;

import android.content.Context;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.exceptions.KeyAlreadyInUseException;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.pmw.tinylog.Logger;

public class AlarmData implements Serializable {
    private static final long serialVersionUID = 1;
    private static final String TAG = "com.jalrenia.amobile.data.AlarmData";

    private String json;

    /**
     * Set once in the constructor from the "isFE2" parameter; later changes to that parameter do
     * not update it.
     */
    private boolean isFE2 = false;
    private final Date time;
    private final Dictionary<String, String> parameters;
    /**
     * Snapshot of the keys present when the constructor ran; keys added afterwards never join it.
     */
    private final List<String> immutableParams;
    /**
     * Error messages grouped by plugin name; each list grows in the order addPluginError is
     * called.
     */
    private final Dictionary<String, List<String>> pluginErrors = new Hashtable<String, List<String>>();

    private boolean errorHappened = false;

    public AlarmData(Dictionary<String, String> param, Date time) {
        this.time = time;
        // The caller's dictionary is kept by reference, not copied, so later puts by either side
        // are visible to both.
        parameters = param;
        if (parameters.get("isFE2") != null) {
            // The comparison ignores case, so "TRUE" or "True" also set the flag; any other value,
            // or no key, leaves it false.
            if (parameters.get("isFE2").equalsIgnoreCase("true"))
                isFE2 = true;
        }
        immutableParams = new ArrayList<>();

        // Enumerating the keys here freezes the immutable set; for example, a dictionary holding
        // "m" and "t" makes both keys refuse addAdditionalInfo.
        Enumeration<String> e = parameters.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement();
            immutableParams.add(k);
        }
    }

    public boolean isFE2() {
        return isFE2;
    }

    public Enumeration<String> getAllKeys() {
        return parameters.keys();
    }

    public String getPluginMessage() {
        // getParameter already falls back from "pluginmessage" to "message", so both branches
        // yield the plugin message when set, else the message, else an empty string.
        if (getParameter("pluginmessage").equals("")) {
            return getParameter("message");
        } else {
            return getParameter("pluginmessage");
        }
    }


    public void setPluginMessage(String msg) {
        parameters.put("pluginmessage", msg);
    }


    public void setSubject(String subject) {
        parameters.put("subject", subject);
    }

    public String getSubject() {
        return getParameter("subject");
    }

    public boolean isSilent() {
        // A missing key reads as an empty string, so an alarm without "silent" is not silent; the
        // comparison ignores case.
        return getParameter("silent").equalsIgnoreCase("true");
    }

    public boolean isRepeated() {
        return getParameter("isRepeated").equalsIgnoreCase("true");
    }

    public void setSilent(boolean value) {
        String value_s = value ? "true" : "false";
        parameters.put("silent", value_s);
    }


    public Enumeration<String> getAllParameters() {
        return parameters.elements();
    }


    public Long getTimeInMillis() {
        return time.getTime();
    }


    public String getFormattedDate() {
        // time is null only if a caller passed null to the constructor; a fixed placeholder text
        // is then returned instead of Date.toString().
        if (time == null) {
            return "Unbekannt";
        }
        return time.toString();
    }


    public String getKeyword() {
        String kw = getParameter("keyword");
        // Falls back to the description when no keyword is stored, and that description may itself
        // be an empty string.
        if (kw.equals(""))
            return getParameter("keyword_description");
        return kw;
    }


    public String getFeedbackID() {
        // Reads the dictionary directly, so this returns null rather than an empty string when
        // neither "ids" nor "dbId" exists.
        if (parameters.get("ids") != null)
            return parameters.get("ids");
        else
            return parameters.get("dbId");
    }


    public String getLocation() {
        // A stored destination wins outright; an address is built from city, house and street only
        // when it is empty.
        String loc = getParameter("location_dest");
        if (loc.equals("")) {
            String city = getParameter("city");
            String house = getParameter("house");
            String street = getParameter("street");
            // Example: city "A", street "B" and no house give "A, B"; with house "3" they give "A
            // 3, B", house before street; a city alone gives "A"; nothing at all gives null.
            if (house.equals("")) {
                if (street.equals("")) {
                    if (city.equals("")) {
                        return null;
                    }
                    return city;
                }
                loc = String.format("%s, %s", city, street);
            } else {
                loc = String.format("%s %s, %s", city, house, street);
            }
        }
        return loc;
    }


    public boolean hasLatLng() {
        boolean laWasSet = true, lnWasSet = true, latWasSet = true, lngWasSet = true;

        // Either spelling counts for each axis, and an empty string or exactly "0.0" means not
        // set, so la "48.1" with lng "11.5" yields true.
        if (getParameter("la").equals("") || getParameter("la").equals("0.0")) {
            laWasSet = false;
        }
        if (getParameter("lat").equals("") || getParameter("lat").equals("0.0")) {
            latWasSet = false;
        }
        if (getParameter("ln").equals("") || getParameter("ln").equals("0.0")) {
            lnWasSet = false;
        }
        if (getParameter("lng").equals("") || getParameter("lng").equals("0.0")) {
            lngWasSet = false;
        }

        return (laWasSet || latWasSet) && (lnWasSet || lngWasSet);
    }


    public com.google.android.gms.maps.model.LatLng getLatLng() {
        if (!hasLatLng()) {
            return null;
        }

        // Short keys are tried first and the long keys only when the short one is empty; for
        // example, la "48.1", no ln and lng "11.5" build LatLng(48.1, 11.5).
        String lat = getParameter("la");
        String ln = getParameter("ln");
        if (lat.equals("")) {
            lat = getParameter("lat");
        }
        if (ln.equals("")) {
            ln = getParameter("lng");
        }
        if (lat.equals("")) {
            return null;
        }
        // A non-numeric value makes parseDouble throw; it is logged and null returned, so callers
        // must handle null on every path.
        try {
            double dlat = Double.parseDouble(lat);
            double dln = Double.parseDouble(ln);
            return new com.google.android.gms.maps.model.LatLng(dlat, dln);
        } catch (Exception e) {
            Logger.error(e, "Koordinaten sind falsch formatiert: Lat {}, Lng {}", lat, ln);
        }
        return null;

    }

    /**
     * Returns the DATE and TIME when the alarmData was generated.
     *
     * @return The DATE and TIME when the alarmData was generated.
     */
    public Date getDate() {
        return time;
    }

    /**
     * Adds an key-value pair to the AlarmData
     *
     * @param key   the key to be set in the AlarmData Internal-Dictionary
     * @param value the value to be set
     * @throws KeyAlreadyInUseException if the key already exists in the AlarmData Internal-Dictionary
     */
    public void addAdditionalInfo(String key, String value) throws KeyAlreadyInUseException {

        // Only keys present at construction are protected; a key added earlier through this method
        // can be overwritten by a second call.
        if (immutableParams.contains(key)) {
            throw new KeyAlreadyInUseException();
        }

        parameters.put(key, value);
    }

    public boolean hasDirectionCardsInformation() {

        // isNotBlank is false for null, empty or whitespace-only values.
        return StringUtils.isNotBlank(parameters.get("b_dcl_1"));

    }

    /**
     * Obtains information from AlarmData
     *
     * @param key the key of the parameter
     * @return the value, or an empty String if the key is not set
     */
    public String getParameter(String key) {

        if (key.equals("pluginmessage")) {
            // For "pluginmessage" a missing value falls back to "message", and an empty string is
            // returned only if both are missing.
            return parameters.get(key) == null ? parameters.get("message") == null ? "" : parameters.get("message") : parameters.get(key);
        } else {
            return parameters.get(key) == null ? "" : parameters.get(key);
        }
    }


    /**
     * Returns a string containing the address of the alarm
     *
     * @return String with address, or "N/A" if there is none.
     */
    public String getAddress() {
        String address = parameters.get("address");
        // Unlike getParameter, a missing address yields "N/A" instead of an empty string.
        if (address == null) {
            return "N/A";
        }
        return address;
    }


    /**
     * Returns all information.
     *
     * @return Hashtable (key value) with all information from the alarm
     */
    public Dictionary<String, String> getParameters() {
        // Returns the live dictionary, so puts made through it skip the immutable-key check.
        return parameters;
    }

    public List<String> getImutableParameters() {
        return immutableParams;
    }


    public static AlarmData deepCopy(AlarmData source) {

        Date time = new Date(source.getDate().getTime());

        Dictionary<String, String> params = null;

        try {
            // Creates an empty dictionary of the source's own runtime class through its
            // no-argument constructor, e.g. a new Hashtable for a Hashtable source.
            params = (Dictionary<String, String>) source.getParameters().getClass().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<String> readOnlys = source.getImutableParameters();
        // Immutable keys are put in before construction so that the copy's constructor records the
        // same immutable set.
        for (String readOnly : readOnlys) {
            params.put(readOnly, source.getParameters().get(readOnly));
        }

        // The copy carries the error flag but not the plugin errors or the JSON text.
        AlarmData copy = new AlarmData(params, time);
        copy.errorHappened = source.errorHappened;
        Enumeration<String> e = source.getParameters().keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement();
            String v = source.getParameters().get(k);
            // The remaining keys were not immutable in the source and are not in the copy's
            // immutable set, which is why addAdditionalInfo does not throw here.
            if (!readOnlys.contains(k)) {
                try {
                    copy.addAdditionalInfo(k, v);
                } catch (KeyAlreadyInUseException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return copy;
    }

    public void addPluginError(String pluginname, String error) {
        // The first error for a plugin creates its list, and later errors append to that same
        // list.
        if (pluginErrors.get(pluginname) == null) {
            List<String> errors = new ArrayList<String>();
            errors.add(error);
            pluginErrors.put(pluginname, errors);
        } else {
            List<String> errors = pluginErrors.get(pluginname);
            errors.add(error);
            pluginErrors.put(pluginname, errors);
        }
    }

    public List<String> getPluginErrors(String pluginname) {
        // With no errors recorded, the result is a new list holding one empty string, never an
        // empty list, so callers can read index 0.
        if (pluginErrors.get(pluginname) == null) {
            List<String> ret = new ArrayList<>();
            ret.add("");
            return ret;
        } else {
            return pluginErrors.get(pluginname);
        }
    }

    public Enumeration<String> getPluginErrorKeys() {
        return pluginErrors.keys();
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Printing an alarm shows its plugin message, else its message, else an empty string.
        return getPluginMessage();
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {

        if (o == null)
            return false;

        if (o instanceof AlarmData) {
            // Two alarms are equal when their creation times match to the millisecond, whatever
            // their parameters.
            return ((AlarmData) o).getTimeInMillis().equals(this.getTimeInMillis());
        }
        // An argument that is not an AlarmData falls back to identity comparison.
        return super.equals(o);
    }


    public void setIsRepeated(boolean newVal) {

        parameters.put("isRepeated", Boolean.toString(newVal));

    }


    /**
     * Every top-level key is stored as its string form, and the short keys kwd, kw, m and l are
     * also copied under keyword_description, keyword, message and location_dest so that the
     * getters find them.
     */
    public static AlarmData parseFromJson(String jsonAlarm, Boolean showOnlyCurrent) {
        AlarmData item;
        try {
            JSONObject jObj = new JSONObject(jsonAlarm);
            Dictionary<String, String> alarmDic = new Hashtable<>();

            Date time = null;
            Iterator<?> keys = jObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                alarmDic.put(key, "" + jObj.get(key));
                if (key.equals("t")) {
                    // "t" is read as epoch milliseconds; a non-numeric value throws, and the whole
                    // parse then falls through to an error alarm.
                    time = new Date(Long.parseLong("" + jObj.get(key)));
                } else if (key.equals("kwd")) {
                    alarmDic.put("keyword_description", "" + jObj.get(key));
                } else if (key.equals("kw")) {
                    alarmDic.put("keyword", "" + jObj.get(key));
                } else if (key.equals("m")) {
                    alarmDic.put("message", "" + jObj.get(key));
                } else if (key.equals("l")) {
                    alarmDic.put("location_dest", "" + jObj.get(key));
                } else if (key.equals("isFE2")) {
                    alarmDic.put("isFE2", "" + jObj.get(key));
                    if (jObj.get(key).equals("true"))
                        alarmDic.put("isFE2", "true");
                } else {
                    // ignore
                }
            }

            // No Time??
            if (time == null || showOnlyCurrent) {
                // A missing time, or showOnlyCurrent set to true, stamps the alarm ten seconds
                // before now; for example, a current time of 1,000,000 ms gives 990,000.
                time = new Date(System.currentTimeMillis() - 10000L);
            }
            item = new AlarmData(alarmDic, time);
            // Only a successful parse stores the raw JSON, so for the error alarms below toJson
            // returns null.
            item.setJson(jsonAlarm);
        } catch (NullPointerException npe) {
            Dictionary<String, String> alarmDic = new Hashtable<>();
            alarmDic.put("message", "Error: " + npe.getLocalizedMessage());
            item = new AlarmData(alarmDic, new Date());
        } catch (Exception e) {
            Dictionary<String, String> alarmDic = new Hashtable<>();
            // The error alarm holds only "message" and the current time, so it is neither FE2 nor
            // repeated, and its single key is immutable.
            alarmDic.put("message", "Error: " + e.getLocalizedMessage());
            CrashlyticsWrapper.logException(e);
            item = new AlarmData(alarmDic, new Date());
        }
        return item;
    }

    public String toJson() {
        return this.json;
    }

    public void setJson(String jsonString) {
        this.json = jsonString;
    }

    public static AlarmData errorAlarm(Context context) {
        Dictionary<String, String> params = new Hashtable<>();

        // All three keys are set before construction, so they become immutable and
        // addAdditionalInfo cannot replace them.
        params.put("isFE2", "true");
        params.put("message", context.getString(R.string.error_decrypting_push_alerttitle));
        params.put("keyword", context.getString(R.string.error_decrypting_push));

        return new AlarmData(params, new Date());
    }

    public void setParameter(String key, String value) {
        // Writes directly, skipping the immutable-key check that addAdditionalInfo applies.
        this.parameters.put(key, value);
    }

    public boolean hasObjectData() {
        return StringUtils.isNotBlank(parameters.get("b_id"));
    }
}
