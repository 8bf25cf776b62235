/*
 * Encrypts and decrypts text with AES using a key derived from a password string by
 * generatePassword, so decrypt only recovers data when given the same password encrypt used.
 * encrypt can URL-encode the text first, then encrypts it and returns Base64 bytes. decrypt undoes
 * the Base64 and the encryption but not the URL-encoding, and returns raw bytes. bytesToHex is a
 * separate formatter that no method here calls.
 */
package com.jalrenia.amobile.helper;

import android.content.Context;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.pmw.tinylog.Logger;

public class AESEncrypter {
    private final static String ENCODING = "UTF-8";
    private final static String AES = "AES";
    private static String SHA256="SHA-256";

    public static byte[] encrypt(String textToEncrypt, String key, boolean encode) throws Exception {

        // The derived key is 32 ASCII hex characters, so UTF-8 gives exactly 32 bytes, which
        // SecretKeySpec accepts as a 256-bit AES key.
        byte[] keyBytes = generatePassword(key).getBytes(ENCODING);
        SecretKey secretKey = new SecretKeySpec(keyBytes,AES);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE,secretKey);
        byte[] toCrypt;
        if (encode){
            toCrypt = URLEncoder.encode(textToEncrypt, ENCODING).getBytes(ENCODING);
        }else{
            toCrypt = textToEncrypt.getBytes(ENCODING);
        }
        final byte[] cryptedBytes = cipher.doFinal(toCrypt);
        // Base64.DEFAULT breaks long output into lines; decrypt decodes with the same flag, which
        // accepts them.
        return Base64.encode(cryptedBytes, Base64.DEFAULT);
    }
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns a signed byte into the range 0..255, so byte -1 becomes 255 and is
            // written as "FF", high nibble first.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    public static byte[] decrypt(String textToDecrypt, String key, Context context) throws Exception {
        Logger.debug("Entschlüssele...");
            byte[] keyBytes = generatePassword(key).getBytes(ENCODING);
            Logger.debug("Passwort nun mit "+keyBytes.length+" Bytes");
            SecretKey secretKey = new SecretKeySpec(keyBytes,AES);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE,secretKey);
            final byte[] byteToDecrypt = Base64.decode(textToDecrypt.getBytes(ENCODING), Base64.DEFAULT);

            return cipher.doFinal(byteToDecrypt);

    }

    // Derives a 32 character key from the SHA-256 hex digest of the password
    private static String generatePassword(String password) throws Exception {
        MessageDigest md;


        md = MessageDigest.getInstance(SHA256);

        md.update(password.getBytes(ENCODING));

        byte[] digest= md.digest();

        StringBuffer hexString = new StringBuffer();
        // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded lowercase
        // pair: byte 0x0A gives "10a" and then "0a".
        for (int i = 0; i <digest.length; i++)
        hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));

        // The 32-byte digest yields 64 hex characters; keeping the first 32 uses only the first 16
        // digest bytes.
        return hexString.substring(0, 32);
    }
}
