/*
 * Handles push messages on the service's worker thread. An alarm push fetches the alarm by id from
 * the server, decrypts and checks it, stores it in preferences and the history, raises a
 * notification and hands it to MainActivity. A status push turns its JSON into an FhzStatus
 * broadcast. getAlarmData, checkResponseEncryption and checkCorrectEncryption share the response
 * field: the fetch writes the raw body, and the checks replace it with either the decrypted JSON
 * or an error JSON from buildJSONError.
 */
package com.jalrenia.amobile.logic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.data.AlarmHistory;
import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.data.FhzStatus;
import com.jalrenia.amobile.data.Result;
import com.jalrenia.amobile.helper.AESEncrypter;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.helper.DatabaseHandler;
import com.jalrenia.amobile.helper.SoundHelper;
import com.jalrenia.amobile.helper.StatusHandler;
import com.jalrenia.amobile.helper.SymmetricEncryptionController;
import com.jalrenia.amobile.ui.MainActivity;
import com.jalrenia.amobile.ui.SettingsActivity;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.BadPaddingException;

import org.json.JSONObject;
import org.pmw.tinylog.Logger;

public class GcmIntentService extends IntentService {
	
	/**
	 * Retries of the current fetch; getAlarmData resets it at its start.
	 */
	private int retries = 0;
	private String pushTypeAlarm = "ALARM";
	private String pushTypeStatus = "STATUS";
	/**
	 * Holds the raw server body after a fetch and is then rewritten in place by the decryption
	 * checks. getAlarmData parses whatever they leave here.
	 */
	private String response;
	private Gson gson = new Gson();
	public static final String SERVICE = "com.jaldavo.ALARM";
	/**
	 * Null when the system creates the service through the no-argument constructor.
	 * checkInternetConnectionType and checkResponseEncryption fill it from the application
	 * context.
	 */
	Context context;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	public GcmIntentService(Context context) {
		super("GcmIntentService");
		this.context = context;
	}

	/**
	 * Returns null when the decrypted alarm is not FE2, and a successful Result when it is.
	 * Otherwise it returns a failed Result holding an error alarm, with err_encryption after a
	 * failed decryption or err_gcm after a failed fetch.
	 */
	private Result<AlarmData> getAlarmData(String id){
		
		// Besides logging the network type, this sets context when it is null. The history and
		// error-alarm calls below rely on that, so it must stay first.
		checkInternetConnectionType();
		
		Logger.debug("getAlarmData called with Id: " + id);
		
		boolean gotByteResponse = false;
		int resultMessageId = 0;
		retries = 0;
		// fetch the alarm message, retrying with exponential backoff
		do {
			BufferedReader reader = null;
			try {
				String alarmUrl = String.format(Configuration.HOST + "/am?id=%s", id);
				URL url = new URL(alarmUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(15000);

				// starts the query
				Logger.info("Response Code: " + conn.getResponseCode());
				// A 5xx status is turned into an exception so it goes through the same retry path
				// as timeouts and other connection errors.
				if (conn.getResponseCode() >= 500 && conn.getResponseCode() < 600)
					throw new IOException("HTTPURLConnection Response Code returned 5xx");
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				StringBuilder buffer = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				gotByteResponse = true;
				response = buffer.toString();
				Logger.info("Response message from server: " + response);
			} catch (Exception ex) {
				Logger.error("Could not get message from server. Retry: " + this.retries + "/5", ex);
				try {
					// Waits 2^retries seconds after each failure. The loop condition lets retries
					// 0 to 4 pass, so up to six attempts run, sleeping 1, 2, 4, 8, 16 and finally
					// 32 seconds; a fetch that fails every time spends about 63 seconds waiting.
					int timeToWait = (int)Math.pow(2, retries)*1000;
					Logger.info("waiting time for next attempt: [s] " + timeToWait/1000);
					Thread.sleep(timeToWait);
				}catch(InterruptedException e){
					// An interrupted wait is only logged, and the loop still goes on to the next
					// attempt.
					Logger.error(e.getMessage());
					CrashlyticsWrapper.logException(ex);
				}
				// This id is only reported if every attempt fails; a later success takes the
				// gotByteResponse branch instead.
				resultMessageId = R.string.err_gcm;
			} finally {
				try {
					if(reader!=null)
						reader.close();
				}catch(IOException e){}
			}
		} while (!gotByteResponse && retries++ < 5);

		if(gotByteResponse){
			// The check rewrites response, so the parse below sees the decrypted JSON rather than
			// the raw body.
			boolean resultDecryption = checkResponseEncryption();

			if (resultDecryption) {
				Logger.debug("Decrypted alarm message: " + response);
				AlarmData alarmData = AlarmData.parseFromJson(response, false);
				Result<AlarmData> result = new Result<AlarmData>(alarmData, true, 0);
				// Only FE2 alarms are written to the alarm history and returned. Any other alarm
				// gives null, which onHandleIntent treats as nothing to do.
				if (alarmData.isFE2()) {
					DatabaseHandler dbHandler = new DatabaseHandler(this.context);
					dbHandler.addAlarmToHistory(new AlarmHistory(id, response));
				} else {
					Logger.debug(getString(R.string.only_fe2_alarms));
					return null;
				}
				return result;
			} else {
				return new Result<>(AlarmData.errorAlarm(context), false, R.string.err_encryption);
			}
		} 
		else {
			return new Result<AlarmData>(AlarmData.errorAlarm(context), false, resultMessageId);
		}		
	}
	
	/**
	 * Builds a JSON object with the given text under m and the current time in milliseconds under
	 * t. isFE2 is put as the string "true", not as a boolean. The decryption checks store it in
	 * response on failure.
	 */
	public static String buildJSONError(String text) {
		JSONObject json = new JSONObject();
		try {
			json.put("g", "Fehler");
			json.put("m", text);
			json.put("t", System.currentTimeMillis());
			json.put("isFE2", "true");
		} catch (Exception ex) {
			// should never occur
		}
		return json.toString();
	}
	
	/**
	 * Only logs whether a network is connected and which type it is. It never stops the fetch, so
	 * a fetch without a network still runs through all the retries.
	 */
	private void checkInternetConnectionType() {
		//Hilfsmethode, die loggt, welche Verbindungsart genutzt wird
		
		if (this.context == null)
			this.context = getApplicationContext();
		
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		
		if (networkInfo != null) {
			boolean boolConnectionExist = networkInfo.isConnected(); 
			Logger.info("Internetverbindung besteht: " + boolConnectionExist);
			
			if (boolConnectionExist) {
				int connectionTypeInt = networkInfo.getType();
				switch( connectionTypeInt ){
					case ConnectivityManager.TYPE_MOBILE: 
						Logger.info("ConnectionType: MOBILE");
						break;
					case ConnectivityManager.TYPE_ETHERNET: 
						Logger.info("ConnectionType: ETHERNET");
						break;
					case ConnectivityManager.TYPE_WIFI: 
						Logger.info("ConnectionType: WIFI");
						break;
					case ConnectivityManager.TYPE_WIMAX: 
						Logger.info("ConnectionType: WIMAX");
						break;
					default:
						Logger.info("ConnectionType: " + connectionTypeInt);
				}
			}
		} 
		else 
			Logger.info("Internetverbindung besteht nicht!!!");
	}	

	/**
	 * Returns true only when the response decrypts to something shaped like a JSON object, and an
	 * empty password fails at once. A body that does not start with "{" is treated as AES text and
	 * decrypted with the stored password. A body that is already JSON goes to
	 * SymmetricEncryptionController. Every failure leaves an error JSON in response and returns
	 * false.
	 */
	private boolean checkResponseEncryption() {
		if (this.context  == null)
			this.context = getApplicationContext();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String password = prefs.getString("pref_password", context.getString(R.string.pref_default_password));

		if(password.equals("")) {
			Logger.error("no password set");
			response = buildJSONError("Entschlüsselung fehlgeschlagen - leeres Passwort!");
			return false;
		}

		if (!response.startsWith("{")) {
			// not a JSON object, decrypt with the configured password
			Logger.debug("possibly encrypted string. trying to decrypt");
			String decrypted = null;
			try {
				decrypted = new String(AESEncrypter.decrypt(response, password, context));
				Logger.info(decrypted);
			} catch (Exception e1) {
				Logger.error("error decrypting response", e1);
				response = buildJSONError("Entschlüsselung fehlgeschlagen - falsches Passwort? Grund: " + e1.getLocalizedMessage());
				return false;
			}
			return checkCorrectEncryption(decrypted);

		} else {
			try {
				SymmetricEncryptionController symmetricEncryptionController = new SymmetricEncryptionController(context);
				response = symmetricEncryptionController.getDecryptedMessage(response);
				return checkCorrectEncryption(response);

			} catch (BadPaddingException e) {
				Logger.error("error decrypting response", e);
				response = buildJSONError("Entschlüsselung fehlgeschlagen! Grund: " + e.getLocalizedMessage());
				return false;

			} catch (Exception e) {
				Logger.error("error decrypting response", e);
				response = buildJSONError("Entschlüsselung fehlgeschlagen! Grund: " + e.getLocalizedMessage());
				return false;
			}
		}
	}
	
	/**
	 * Only the first and last characters are checked, so a text such as "{x}" passes as correctly
	 * decrypted.
	 */
	private boolean checkCorrectEncryption(String decryptedMsg){
		// a correctly decrypted message must be a JSON object, otherwise an error alarm is created
		if (!decryptedMsg.startsWith("{") || !decryptedMsg.endsWith("}")){
			Logger.error("decryption failed");
			response = buildJSONError("Entschlüsselung fehlgeschlagen, fehlerhafte Nachricht: " + decryptedMsg);
			return false;
		}
		Logger.info("decryption successful");
		response = decryptedMsg;
		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("onStartCommand"); 
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Dispatches on the pushType extra, which defaults to ALARM when missing; any other value does
	 * nothing. An exception in either branch is caught and logged at the end, so one bad push does
	 * not reach the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.info("onHandleIntent");
		String id = intent.hasExtra("id") ? intent.getStringExtra("id") : null;
		String pushType = intent.hasExtra("pushType") ? intent.getStringExtra("pushType") : pushTypeAlarm;
		String jsonString = intent.hasExtra("json") ? intent.getStringExtra("json") : null;

		Logger.info("Received: " + id);
		try {
			if(pushType.equals(this.pushTypeAlarm)){
				Result<AlarmData> result = getAlarmData(id);
				if (result!=null) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String json = result.getResult().toJson();

					// persist the current alarm
					if (!result.getResult().getKeyword().equals(getString(R.string.error_decrypting_push))){
						// An alarm whose keyword equals the error_decrypting_push text is neither
						// stored nor notified, but it is still passed on to MainActivity below.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("pref_has_current_alarm", true);
						// A real alarm takes the demo's place, so its answers are counted live.
						MainActivity.isDemoAlarm = false;
						editor.putString("pref_current_alarm", json);
						editor.putString("pref_current_feedback_id", result.getResult().getFeedbackID());
						// pref_timeout holds minutes as text. The default "10" gives 600 seconds,
						// so the alarm is due 600000 ms from now. A non-numeric value throws
						// before apply, and the outer catch then ends the handling with none of
						// these preference edits saved.
						int alarmTimeout = Integer.parseInt(prefs.getString("pref_timeout", "10"))*60;
						editor.putLong("pref_current_alarm_due", System.currentTimeMillis()+alarmTimeout*1000);
						editor.apply();

						// Besides pref_current_alarm, the same JSON also goes into the two-slot
						// history of older alarms.
						persistAlarmInPrefs(result.getResult().toJson(), prefs);

						createNotification(this, "Eingehender Alarm", result.getResult().getPluginMessage(), true);
					}else{
						Logger.warn("Alarm ist fehlerhaft und wird nicht zwischengespeichert");
					}

					// A running MainActivity receives the alarm by broadcast. Otherwise
					// MainActivity is started with the alarm as an extra, and the new-task flag is
					// required because a service is not an activity context.
					if (MainActivity.IS_ACTIVE){
						Logger.info("MainActivity is active...");
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(SERVICE);
						broadcastIntent.putExtra("DATA",  result.getResult());
						sendBroadcast(broadcastIntent);
					} else {
						Logger.info("MainActivity is NOT active. Opening it...");
						Intent newIntent = new Intent(getApplicationContext(), MainActivity.class);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TASK);
						newIntent.putExtra("DATA", result.getResult());
						getApplicationContext().startActivity(newIntent);
					}
				}
			} else if(pushType.equals(this.pushTypeStatus)){
				Logger.debug("JSON String");
				if(jsonString!=null){
					Logger.debug("Sending Status Broadcast...");
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.jaldavo.STATUS");
					FhzStatus status = FhzStatus.fromJson(jsonString);
					if (status!=null)
						Logger.debug(status.toString());
					// The broadcast goes out even when parsing gave null, in which case the STATUS
					// extra is null.
					broadcastIntent.putExtra("STATUS",status);
					
					sendBroadcast(broadcastIntent);
					// While MainActivity is not active, a status with a non-null getFhzStatus is
					// also written to the database through StatusHandler.
					if(!MainActivity.IS_ACTIVE && status!=null && status.getFhzStatus()!=null) {
						Logger.info("MainActivity currently not showing. Storing Fahrzeug Status in database");
						DatabaseHandler dbHandler = new DatabaseHandler(this);
						StatusHandler.updateFhzStatusDB(dbHandler, status);
					}
				}
			}
		} catch (Exception e) {
			Logger.error("Error: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Keeps the two latest alarms. The previous newest moves to pref_key_old_alarm2 and the given
	 * JSON becomes pref_key_old_alarm1, so whatever was in slot 2 is dropped.
	 */
	private void persistAlarmInPrefs(String json, SharedPreferences sharedPref){
		String alarm1  = sharedPref.getString("pref_key_old_alarm1", "");
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("pref_key_old_alarm2", alarm1);
		editor.putString("pref_key_old_alarm1", json);
		editor.apply();
	}

	/**
	 * When playRingtone is set and pref_ringtone is not empty, the ringtone is played on the alarm
	 * stream first. The repeat flag and the repeat duration (default 10000 ms) are passed to
	 * SoundHelper.
	 */
	public static void createNotification(Context context, String title, String message, boolean playRingtone){

		if (playRingtone){
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String uriRingtone = sharedPref.getString("pref_ringtone", "");
			boolean repeatSound = sharedPref.getBoolean("pref_key_ringtone_repeat", false);
			Long soundRepeatLength = SettingsActivity.getEditTextPrefAsLongValue(sharedPref, "pref_key_ringtone_repeat_duration", 1000*10L);
			if (!uriRingtone.equals("")){
				Uri alarmSound = Uri.parse(uriRingtone);
				new SoundHelper(repeatSound, soundRepeatLength).playSoundOnAlarmStream(alarmSound, context);
			}
		}

		Intent closeIntent = new Intent(context, MainActivity.class);
		closeIntent.putExtra("ACTION", "CANCEL");
		// The action makes this intent differ from the content intent below. Both PendingIntents
		// use request code 0, and extras do not count when Android matches intents, so without the
		// action the cancel button and a tap would share one PendingIntent.
		closeIntent.setAction("CANCEL");

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, closeIntent, 0);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, "current_alarm")
						.setSmallIcon(R.drawable.fab_white_transparent)
						.setContentTitle(title)
						.setTicker("Neuer Alarm wurde empfangen")
						.setContentText(message)
						.setPriority(NotificationCompat.PRIORITY_LOW)
						.setColor(ContextCompat.getColor(context, R.color.notification_accentColor))
						.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(message))
						.addAction(R.drawable.ic_cancel_grey, context.getString(R.string.cancel), pendingIntent);

		// A tap brings up MainActivity with single-top, which reuses it when it is already on top.
		// The notification always uses id 1, so each new alarm replaces the previous one.
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		mBuilder.setContentIntent(pi);

		// Gets an instance of the NotificationManager service
		NotificationManagerCompat notificationManager =
				NotificationManagerCompat.from(context);

		// Builds an anonymous Notification object from the builder, and
		// passes it to the NotificationManager
		notificationManager.notify(1, mBuilder.build());
	}

}
