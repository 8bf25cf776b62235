/*
 * Tests password-based encryption of JSON payloads, with the password taken from the default
 * SharedPreferences key pref_password. The cases are a round trip with one password, a failure
 * after the password changes, and decryption of text made by a legacy scheme that is rebuilt here
 * with plain JCE calls.
 */
package com.jalrenia.amobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SymmetricEncryptionControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, unlike apply, so a controller created right afterwards sees the
     * new password.
     */
    private void setPassword(String password) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_password", password).commit();
    }

    @Test
    public void encryptedStatusDecryptsWithTheSamePassword() throws Exception {
        setPassword("geheim123");
        JSONObject status = new JSONObject().put("name", "HLF 1").put("status", "3");

        JSONObject sent = new SymmetricEncryptionController(context).getEncryptedObject(status);
        // getEncryptedObject puts the encrypted payload under "data"; only that inner object is
        // passed on, and getDecryptedMessage is expected to give back the exact original JSON
        // text.
        String envelope = sent.getJSONObject("data").toString();

        assertEquals(status.toString(), new SymmetricEncryptionController(context).getDecryptedMessage(envelope));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        setPassword("geheim123");
        String envelope = new SymmetricEncryptionController(context)
                .getEncryptedObject(new JSONObject().put("status", "2")).getJSONObject("data").toString();
        // The envelope was made with the first password; a controller created after this change is
        // expected to throw when it decrypts it.
        setPassword("falsch456");

        SymmetricEncryptionController other = new SymmetricEncryptionController(context);
        assertThrows(Exception.class, () -> other.getDecryptedMessage(envelope));
    }

    @Test
    public void legacySchemeDecrypts() throws Exception {
        // The legacy scheme: key = first 32 lower-case hex characters of SHA-256(password), AES/ECB.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("pw".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lower-case hex digits, so the hex string has 64 characters;
        // its first 32 ASCII characters make a 32-byte, 256-bit AES key.
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex.substring(0, 32).getBytes(StandardCharsets.US_ASCII), "AES"));
        // The 14-byte plaintext pads to one 16-byte block, which MIME Base64 renders as 24
        // characters, well below its 76-character line length, so no line break appears.
        String text = java.util.Base64.getMimeEncoder().encodeToString(cipher.doFinal("{\"isFE2\":true}".getBytes(StandardCharsets.UTF_8)));

        assertEquals("{\"isFE2\":true}", new String(AESEncrypter.decrypt(text, "pw", context), StandardCharsets.UTF_8));
    }
}
