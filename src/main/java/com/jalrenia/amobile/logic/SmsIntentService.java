/*
 * Processes incoming SMS passed on by SmsReceiver, turning encrypted alarm messages into a stored
 * current alarm and an alarm display. onHandleIntent runs on the IntentService worker thread. It
 * joins the message parts and decrypts the text after the "aml-" prefix with the password
 * preference, then parses the result into AlarmData. Accepted alarms are written to shared
 * preferences and to the alarm history database. They are then delivered either by broadcast to a
 * running MainActivity or by starting MainActivity. Each path that finishes normally calls
 * SmsReceiver.completeWakefulIntent, which releases the wake lock the receiver took.
 */
package com.jalrenia.amobile.logic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.gsm.SmsMessage;
import android.widget.Toast;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.data.AlarmHistory;
import com.jalrenia.amobile.helper.AESEncrypter;
import com.jalrenia.amobile.helper.DatabaseHandler;
import com.jalrenia.amobile.ui.MainActivity;
import com.jalrenia.amobile.util.AlarmAlertWakeLock;

import org.pmw.tinylog.Logger;

public class SmsIntentService extends IntentService {

    /**
     * Broadcast action used to hand a parsed alarm to a running MainActivity.
     */
    public static final String SERVICE = "com.jaldavo.ALARM";
	
	public SmsIntentService() {
		super("SmsIntentService");          
	}
    /**
     * Assigned at the start of each onHandleIntent call and used for the toast and the database
     * handler.
     */
    Context context = null;

    @Override
    protected void onHandleIntent(Intent intent) {   
      Bundle bundle = intent.getExtras();      
      context = getApplicationContext();
      if (null != bundle && !bundle.isEmpty())
      {
        // A multi-part SMS arrives as several PDUs; each becomes one SmsMessage and their bodies
        // are joined in order, so parts "aml-ab" and "cd" are handled as "aml-abcd".
        Object[] smsObj  = (Object[]) bundle.get("pdus");
        SmsMessage[] messages = new SmsMessage[smsObj.length];
        for (int i = 0; i < smsObj.length; i++)
        { 
        	messages[i] = SmsMessage.createFromPdu((byte[])smsObj[i]);
        }
        StringBuffer sb = new StringBuffer(); 
        for (int i = 0; i < messages.length; i++)
        { 
        	sb.append(messages[i].getMessageBody());
        }
        String msg = sb.toString();
        
        // Messages without the prefix skip all processing; only the wake lock is released at the
        // end.
        if (msg.startsWith("aml-")) {
        	Logger.info("Schlüsselwort gefunden. Starte Verarbeitung der SMS Nachricht.");
        	Intent alarmIntent = new Intent();
        	alarmIntent.setAction(SERVICE);
        	
        	// Entschlüsseln
        	String key = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_password",context.getString(R.string.pref_default_password));
        	String decryptText;
        	// Neither failure aborts: both put an error JSON built by
        	// GcmIntentService.buildJSONError into decryptText, so the same parsing and storage
        	// steps run on it.
        	if (key.equals("")) {
        		Logger.error("no password set");
				decryptText = GcmIntentService.buildJSONError("Entschlüsselung fehlgeschlagen - leeres Passwort!");
			}
        	else {
				try {
					// replaceFirst takes a regular expression, but "aml-" has no special
					// characters, so it removes exactly the leading prefix checked above.
					String data = msg.replaceFirst("aml-", "");
					byte[] decryptBytes = AESEncrypter.decrypt(data, key,getApplicationContext());
					decryptText = new String(decryptBytes);
					Logger.info(decryptText);
				} catch (Exception e) {
					Logger.error("error decrypting response", e);
					decryptText = GcmIntentService.buildJSONError("Entschlüsselung fehlgeschlagen, falsches Passwort? Grund: " + e.getLocalizedMessage());
				}
			}
        	
        	// Verarbeiten (in MainActivity)	        	        	
        	// JSON(String) -> AlarmData
        	AlarmData alarmData = AlarmData.parseFromJson(decryptText, false);

            // Non-FE2 alarms are rejected before anything is stored; the wake lock is released
            // here because the return skips the final release.
            if(!alarmData.isFE2()){
                Toast.makeText(context, R.string.only_fe2_alarms, Toast.LENGTH_LONG).show();
                Logger.debug(getString(R.string.only_fe2_alarms));
                SmsReceiver.completeWakefulIntent(intent);
                return;
            }

            //Set current alarm in preferences
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("pref_has_current_alarm", true);
            // A real alarm takes the demo's place, so its answers are counted live.
            MainActivity.isDemoAlarm = false;
            editor.putString("pref_current_alarm", decryptText);
            editor.putString("pref_current_feedback_id",alarmData.getFeedbackID());

            String dbId = alarmData.getParameter("dbId");
            AlarmHistory alarmHistory = new AlarmHistory(dbId, decryptText);
            DatabaseHandler db = new DatabaseHandler(context);
            db.addAlarmToHistory(alarmHistory);

            //Set timeout; internal in seconds
            int prefTimeout = Integer.parseInt(preferences.getString("pref_timeout","10")) * 60;
            editor.putLong("pref_current_alarm_due", System.currentTimeMillis() + prefTimeout*1000);

            // commit writes synchronously, so every value above is saved before the alarm is
            // broadcast or MainActivity starts.
            editor.commit();

	    	alarmIntent.putExtra("DATA", alarmData);	    				    	
	    	
	    	if (MainActivity.IS_ACTIVE) {
	    		Logger.info("MainActivity is open!");
	    		sendBroadcast(alarmIntent);
	    	}
	    	else { // Open MainActivity
	    		Logger.info("Open MainActivity...");
                // The CPU wake lock is taken before the activity start so the device stays awake
                // while MainActivity comes up.
                AlarmAlertWakeLock.acquireCpuWakeLock(getApplicationContext()); //To switch screen on
	    		Intent startActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
	    		// NEW_TASK is required when an activity is started from a non-activity context;
	    		// CLEAR_TASK removes any existing task so MainActivity starts fresh with the
	    		// alarm.
	    		startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);    		
	    		startActivityIntent.putExtra("DATA",alarmData);
	    		getApplicationContext().startActivity(startActivityIntent);    		
	    	}
        }  
      }
      // Also reached for bundles that are empty and for SMS that are not alarms, so the receiver's
      // wake lock is released on those paths too.
      SmsReceiver.completeWakefulIntent(intent);      
    }
}
