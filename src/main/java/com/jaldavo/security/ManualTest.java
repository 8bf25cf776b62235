/*
 * Measures how long two AES-CBC round trips of a short message take and prints each timing and the
 * decrypted text. main runs v1, then v2, and each first registers a java.util.Base64 adapter with
 * the EncryptionController singleton, although the steps after that call Base64 directly. Both
 * derive a 256-bit key with PBKDF2 from a fixed password and a random salt, encrypt, and pack the
 * IV, salt and ciphertext as Base64 strings. v1 derives the key again from the stored salt to
 * decrypt. v2 keeps the derived key as Base64 and only rewraps it, which skips the second
 * derivation.
 */
package com.jaldavo.security;

import com.jaldavo.security.interfaces.IBase64EncoderDecoder;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ManualTest {

    /**
     * PBKDF2 round count used by every derivation here, so it dominates each "Key spec" timing.
     * Decryption in v1 must use the same count to get back the same key bytes.
     */
    private static final int iterations = 200000;

    public static void main(String[] args) throws Exception {
        System.out.println("Iterations: " + iterations);
        System.out.println("\n\n-- V1 (old style) --\n\n");
        v1();
        System.out.println("\n\n-- V2 (new style) --\n\n");
        v2();
    }

    private static void v1() throws Exception {
        // The adapter is only handed to the controller. Nothing later in this method goes through
        // the controller.
        EncryptionController.getInstance().init(new IBase64EncoderDecoder() {
            @Override
            public String encode(byte[] data) {
                return Base64.getEncoder().encodeToString(data);
            }

            @Override
            public byte[] decode(String data) {
                return Base64.getDecoder().decode(data);
            }
        });

        //Encrypt
        String message = "sec@t";
        System.out.println("Encrypting: " + message + "\n");
        long millis = System.currentTimeMillis();
        // Salt is 32 random bytes here; v2 uses 64.
        Random random = new SecureRandom();
        byte[] salt = new byte[32];
        random.nextBytes(salt);
        // Elapsed wall-clock milliseconds: the start time is subtracted from the current time, and
        // millis is reset before each timed step.
        millis = System.currentTimeMillis() - millis;
        System.out.println("Secure Random: " + millis + "ms");
        millis = System.currentTimeMillis();
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
        // 256 is the requested key length in bits, so the factory yields 32 key bytes and AES runs
        // as AES-256.
        KeySpec spec = new PBEKeySpec("1234".toCharArray(), salt, iterations, 256);
        Key tmp = factory.generateSecret(spec);
        // Wraps the raw derived bytes in a key tagged "AES" for the cipher.
        SecretKey secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
        millis = System.currentTimeMillis() - millis;
        System.out.println("Key spec: " + millis + "ms");
        millis = System.currentTimeMillis();
        SymmetricEncryptionResult result;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // No IV is passed in encrypt mode, so the provider picks one. It is read back on the next
        // line, which only works after this init.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
        // PKCS5 pads to whole 16-byte blocks, so the 5 UTF-8 bytes of the message become one
        // 16-byte ciphertext block.
        byte[] encryptedMessage = cipher.doFinal(message.getBytes("UTF-8"));
        millis = System.currentTimeMillis() - millis;
        System.out.println("Encryption: " + millis + "ms");
        // Constructor order is IV, salt, ciphertext; the getters used for decryption read them
        // back in that sense.
        result = new SymmetricEncryptionResult(Base64.getEncoder().encodeToString(iv), Base64.getEncoder().encodeToString(salt), Base64.getEncoder().encodeToString(encryptedMessage));
        System.out.println("\nDecrypting...\n");
        //Decrypt
        millis = System.currentTimeMillis();
        // Decodes the stored salt and reruns PBKDF2 with the same password, count and length,
        // which reproduces the same 32 key bytes at the same cost as before.
        secretKey = factory.generateSecret(new PBEKeySpec("1234".toCharArray(), Base64.getDecoder().decode(result.getSalt()), iterations, 256));
        secretKey = new SecretKeySpec(secretKey.getEncoded(), "AES");
        millis = System.currentTimeMillis() - millis;
        System.out.println("Key spec: " + millis + "ms");
        millis = System.currentTimeMillis();
        // The same Cipher object is reinitialised for decryption with the stored IV. A different
        // IV would garble the first block, which here is the whole message.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(Base64.getDecoder().decode(result.getIv())));
        // doFinal removes the padding, and the remaining bytes are read as UTF-8.
        String decryptedText = new String(cipher.doFinal(Base64.getDecoder().decode(result.getEncryptedMessage())), "UTF-8");
        millis = System.currentTimeMillis() - millis;
        System.out.println("Decryption: " + millis + "ms");
        System.out.println("Result: " + decryptedText);
    }

    private static void v2() throws Exception {
        EncryptionController.getInstance().init(new IBase64EncoderDecoder() {
            @Override
            public String encode(byte[] data) {
                return Base64.getEncoder().encodeToString(data);
            }

            @Override
            public byte[] decode(String data) {
                return Base64.getDecoder().decode(data);
            }
        });

        //Encrypt
        String message = "sec@t";
        System.out.println("Encrypting: " + message + "\n");
        long millis = System.currentTimeMillis();
        Random random = new SecureRandom();
        // Salt is 64 random bytes in this variant.
        byte[] salt = new byte[64];
        random.nextBytes(salt);
        millis = System.currentTimeMillis() - millis;
        System.out.println("Secure Random: " + millis + "ms");
        millis = System.currentTimeMillis();
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
        KeySpec spec = new PBEKeySpec("1234".toCharArray(), salt, iterations, 256);
        SecretKey tmp = factory.generateSecret(spec);
        // Keeps the derived key bytes as Base64 text so decryption can rebuild the key without
        // PBKDF2.
        String key = Base64.getEncoder().encodeToString(tmp.getEncoded());
        SecretKey secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
        millis = System.currentTimeMillis() - millis;
        System.out.println("Key spec: " + millis + "ms");
        millis = System.currentTimeMillis();
        SymmetricEncryptionResult result;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
        byte[] encryptedMessage = cipher.doFinal(message.getBytes("UTF-8"));
        millis = System.currentTimeMillis() - millis;
        System.out.println("Encryption: " + millis + "ms");
        result = new SymmetricEncryptionResult(Base64.getEncoder().encodeToString(iv), Base64.getEncoder().encodeToString(salt), Base64.getEncoder().encodeToString(encryptedMessage));
        System.out.println("\nDecrypting...\n");
        //Decrypt
        millis = System.currentTimeMillis();
        // Rebuilds the AES key from the saved text, so this "Key spec" timing covers only a Base64
        // decode and a wrap. The stored salt is not read during decryption.
        secretKey = new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
        millis = System.currentTimeMillis() - millis;
        System.out.println("Key spec: " + millis + "ms");
        millis = System.currentTimeMillis();
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(Base64.getDecoder().decode(result.getIv())));
        String decryptedText = new String(cipher.doFinal(Base64.getDecoder().decode(result.getEncryptedMessage())), "UTF-8");
        millis = System.currentTimeMillis() - millis;
        System.out.println("Decryption: " + millis + "ms");
        System.out.println("Result: " + decryptedText);
    }

}
