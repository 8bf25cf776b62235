/*
 * Encrypts and decrypts JSON messages with a password taken from preferences, handing the
 * cryptography to the shared EncryptionController instance. The constructor must run first: it
 * installs an Android Base64 codec into that instance and loads the password that both methods
 * use. Decryption expects JSON text that Gson maps onto SymmetricEncryptionResult. Encryption
 * produces {"data":{"salt","iv","encryptedMessage"}}.
 */
package com.jalrenia.amobile.helper;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.jaldavo.security.EncryptionController;
import com.jaldavo.security.interfaces.IBase64EncoderDecoder;
import com.jalrenia.amobile.R;
import com.google.gson.Gson;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import org.json.JSONObject;

public class SymmetricEncryptionController extends EncryptionController {

	private String password;
	private Gson gson = new Gson();

	public SymmetricEncryptionController(Context context) throws Exception {
		// init is called on the shared instance, not on this object, so each construction installs
		// the codec there again. NO_WRAP keeps the encoded text on a single line.
		EncryptionController.getInstance().init(new IBase64EncoderDecoder() {
			@Override
			public String encode(byte[] input) {
				return Base64.encodeToString(input, Base64.NO_WRAP);
			}

			@Override
			public byte[] decode(String input) {
				return Base64.decode(input, Base64.NO_WRAP);
			}
		});
		// When no password is stored, a default from string resources is used.
		password = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_password", context.getString(R.string.pref_default_password));
	}


	public String getDecryptedMessage(String message) throws Exception {
		SymmetricEncryptionResult result = gson.fromJson(message, SymmetricEncryptionResult.class);
		return EncryptionController.getInstance().decryptSymmetric(result, password);
	}

	public JSONObject getEncryptedObject(final JSONObject input) throws Exception {
		// The whole input object is turned into text and encrypted as one message.
		SymmetricEncryptionResult result = EncryptionController.getInstance().encryptSymmetric(password,input.toString());
		JSONObject report = new JSONObject();
		JSONObject object = new JSONObject();
		object.put("salt", result.getSalt());
		object.put("iv", result.getIv());
		object.put("encryptedMessage", result.getEncryptedMessage());
		report.put("data", object);
		return report;
	}

}
