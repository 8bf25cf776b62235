/*
 * Provides RSA key handling, RSA signatures and hybrid RSA/AES encryption of one text for many
 * push devices. One shared instance holds an RSA key pair, loaded or created by initSignature, and
 * a Base64 codec set by init; most methods throw until the state they need is present. Symmetric
 * methods use AES-CBC with a key that is either derived by PBKDF2 from a password and a random
 * salt, or given directly as Base64 key bytes. encryptAsymmetricSymmetric ties these together: it
 * makes one random AES key, encrypts the text once, has each device's public key handled in
 * parallel, and signs the ciphertext with the own private key. Call init and initSignature before
 * the combined encryption; sign and getPublicKey need only initSignature.
 */
package com.jaldavo.security;

import com.jaldavo.security.data.PushDeviceEncryptionResults;
import com.jaldavo.security.data.SymmetricPasswordKeySpec;
import com.jaldavo.security.exceptions.EncryptionException;
import com.jaldavo.security.exceptions.SignatureException;
import com.jaldavo.security.interfaces.IBase64EncoderDecoder;

import de.jaldavo.firemergency.fe2.requests.PushDevice;
import de.jaldavo.firemergency.fe2.responses.AsymmetricEncryptionDataResponse;
import de.jaldavo.firemergency.push.data.AlarmPushRecipient;
import de.jaldavo.firemergency.security.AsymmetricEncryptionDataNew;
import de.jaldavo.firemergency.security.AsymmetricEncryptionDataPerDevice;
import de.jaldavo.firemergency.security.AsymmetricEncryptionResult;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionController {

	/**
	 * Created lazily by getInstance, so every caller of getInstance shares one key pair and one
	 * codec.
	 */
	private static EncryptionController INSTANCE;

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Injected codec, null until init is called; the encrypt and decrypt methods check it and
	 * throw EncryptionException while it is null.
	 */
	private IBase64EncoderDecoder base64;

	/**
	 * PBKDF2 iteration count used when callers give none. Encryption and decryption with a derived
	 * key must use the same count, otherwise a different key comes out and decryption fails.
	 */
	private static final int DEFAULT_ITERATION_COUNT = 5000;
	/**
	 * Salt size in bytes, so each salt holds 512 random bits.
	 */
	private static final int SALT_LENGTH = 64;

	// PublicKey und PrivateKey, etc.
	private boolean isInitialized = false;
	/**
	 * Set by initSignature; isInitialized becomes true only after this has been assigned, except
	 * through initFakeForUnitTest.
	 */
	private KeyPair keyPair = null;

	/**
	 * @return {@link EncryptionController}
	 */
	public static EncryptionController getInstance() {
		// The first call creates the instance; later calls return the same object with whatever
		// state init and initSignature left in it.
		if (INSTANCE == null) {
			INSTANCE = new EncryptionController();
		}
		return INSTANCE;
	}

	/**
	 * Initialisiert die Schlüssel aus dem Standardordner Config/data
	 */
	public void initSignature() throws SignatureException{
		// The absolute path of an empty File is the working directory, so keys are read from or
		// written to Config/data below it.
		File oAbsoluterPath = new File("");
		File folder = new File(oAbsoluterPath.getAbsolutePath() + "/Config/data/");
		initSignature(folder);
	}

	/**
	 * Sets only the flag, so the initialization checks pass while keyPair stays null.
	 */
	void initFakeForUnitTest() {
		isInitialized = true;
	}

	public void initSignature(File baseFolder) throws SignatureException {
		// Only the presence of public.key decides between loading and generating; when it exists,
		// private.key is expected in the same folder.
		File keyFile = new File(baseFolder.getAbsolutePath() + "/public.key");

		try {
			if (keyFile.exists() == false) {
				logger.info("Generiere Public/Private Key für RSA...");
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				// Generated keys are 2048-bit RSA.
				keyGen.initialize(2048);
				keyPair = keyGen.genKeyPair();

				// The new pair is written to disk so the next start loads the same pair and a
				// public key already handed out stays valid.
				SaveKeyPair(baseFolder.getAbsolutePath(), keyPair);
			} else {
				keyPair = LoadKeyPair(baseFolder.getAbsolutePath());
			}
			// Reached only after keyPair is set; any failure above skips this and is rethrown as
			// SignatureException.
			isInitialized = true;

			// Logs the Base64 X.509 form returned by getPublicKey.
			logger.info("Öffentlicher Schlüssel: {}", getPublicKey());

		} catch (Exception aEx) {
			logger.error("Fehler beim Laden der Schlüssel", aEx);
			throw new SignatureException("Initalisierung öffentlicher/privater Schlüssel nicht erfolgreich", aEx);
		}
	}

	public void init(IBase64EncoderDecoder base64) throws SignatureException {
		this.base64 = base64;
	}

	/**
	 * Signs the UTF-8 bytes of the text with SHA1withRSA and the own private key, and returns the
	 * signature as Base64 from the JDK encoder, not the injected codec, so it works without init.
	 */
	public String sign(String plainText) throws SignatureException {
		if (isInitialized == false) {
			throw new SignatureException(
					"Signatur nicht verfügbar, da Private/Public Schlüssel nicht korrekt initalisiert worden sind");
		}

		try {
			byte[] data = plainText.getBytes("UTF8");
			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initSign(keyPair.getPrivate());
			sig.update(data);
			byte[] signatureBytes = sig.sign();
			return Base64.getEncoder().encodeToString(signatureBytes);
		} catch (Exception aEx) {
			// Any failure, such as a missing private key, becomes a SignatureException.
			logger.error("Text konnte nicht signiert werden ({})", aEx.getLocalizedMessage(), aEx);
			throw new SignatureException("Signatur nicht verfügbar, da nicht signiert werden konnte", aEx);
		}
	}

	/**
	 * Writes the public key as X.509 DER to public.key and the private key as PKCS#8 DER to
	 * private.key, replacing existing files; LoadKeyPair reads back exactly these two formats.
	 */
	private void SaveKeyPair(String path, KeyPair keyPair) throws IOException {
		logger.info("Speichere öffentlichen/privaten Schlüssel...");
		PrivateKey privateKey = keyPair.getPrivate();
		PublicKey publicKey = keyPair.getPublic();

		// Store Public Key.
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
		FileOutputStream fos = new FileOutputStream(path + "/public.key");
		fos.write(x509EncodedKeySpec.getEncoded());
		fos.close();

		// Store Private Key.
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
		fos = new FileOutputStream(path + "/private.key");
		fos.write(pkcs8EncodedKeySpec.getEncoded());
		fos.close();
		logger.info("Schlüssel gespeichert");
	}

	private KeyPair LoadKeyPair(String path)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		logger.info("Lade öffentlichen/privaten Schlüssel...");
		// Read Public Key.
		File filePublicKey = new File(path + "/public.key");
		FileInputStream fis = new FileInputStream(path + "/public.key");
		// The buffer is sized to the file length and filled by one read call.
		byte[] encodedPublicKey = new byte[(int) filePublicKey.length()];
		fis.read(encodedPublicKey);
		fis.close();

		// Read Private Key.
		File filePrivateKey = new File(path + "/private.key");
		fis = new FileInputStream(path + "/private.key");
		byte[] encodedPrivateKey = new byte[(int) filePrivateKey.length()];
		fis.read(encodedPrivateKey);
		fis.close();

		// Generate KeyPair.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
		PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
		PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

		logger.info("Öffentlichen/privaten Schlüssel geladen");
		return new KeyPair(publicKey, privateKey);
	}

	public String getPublicKey() throws SignatureException {
		if (isInitialized == false) {
			throw new SignatureException(
					"Signatur nicht verfügbar, da Private/Public Schlüssel nicht korrekt initalisiert worden sind");
		}
		// Base64 of the X.509 encoding; encryptAsymmetric and verifySignature expect a public key
		// string in this form.
		return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	}

	public PrivateKey getPrivateKey() throws SignatureException {
		if (isInitialized == false) {
			throw new SignatureException(
					"Signatur nicht verfügbar, da Private/Public Schlüssel nicht korrekt initalisiert worden sind");
		}
		return keyPair.getPrivate();
	}

	/* ------------------------------------------------------------------------------------------------------------- */
	/* ------------------------------------------------------------------------------------------------------------- */
	/* ------------------------------------------------------------------------------------------------------------- */

	public String encryptAsymmetric(String publicKeyString, String plainText)
			throws EncryptionException {
		// Needs both the key pair flag and the codec, although only the codec is used below.
		if (isInitialized == false || this.base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}
		try {
			String encryptedText;
			logger.trace("Verschlüssele asymmetrisch...");
			// RSA with PKCS#1 v1.5 padding limits the plaintext to key size in bytes minus 11, for
			// example 256 - 11 = 245 bytes for a 2048-bit key; longer input fails in doFinal and
			// ends in the catch below.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			KeyFactory factory = KeyFactory.getInstance("RSA");
			if (cipher == null || factory == null) {
				throw new EncryptionException("Asymmetrische Verschlüsselung nicht verfügbar");
			}
			PublicKey publicKey;
			logger.trace("PublicKey: {}", publicKeyString);
			// The recipient key string is Base64 of an X.509 encoding, decoded with the injected
			// codec.
			byte[] decodeByte = this.base64.decode(publicKeyString);
			X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(decodeByte);
			publicKey = factory.generatePublic(x509Spec);
			logger.trace("PublicKey erstellt");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
			encryptedText = this.base64.encode(cipherText);
			return encryptedText;
		} catch (Exception aEx) {
			logger.error("Text konnte mit PublicKey '{}' nicht verschlüselt werden", publicKeyString, aEx);
			throw new EncryptionException("Asymmetrische Verschlüsselung konnte nicht durchgeführt werden", aEx);
		}
	}

	/**
	 * Needs only the codec because the private key is passed in; setup errors before the retry
	 * loop are wrapped without retrying.
	 */
	public String decryptAsymmetric(PrivateKey privateKey, String encryptedText)
			throws EncryptionException {
		if (this.base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}
		Cipher cipher;
		byte[] cipherText;
		try {

			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			if (cipher == null) {
				throw new EncryptionException("Asymmetrische Verschlüsselung nicht verfügbar");
			}
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			cipherText = this.base64.decode(encryptedText);
		} catch (Exception aEx) {
			throw new EncryptionException(aEx);
		}

		// Up to 10 doFinal attempts on the same bytes, sleeping (try + 1) * 500 ms after each
		// failure except the last: 500, 1000, ... 4500 ms, so 22500 ms in total before the final
		// exception.
		int maxTries = 10;
		byte[] plainTextBytes = null;
		boolean success = false;
		for (int nTry = 0; success == false && nTry < maxTries; ++nTry) {
			try {
				plainTextBytes = cipher.doFinal(cipherText);
				success = true;
				logger.info("Asymmetrische Entschlüsselung erfolgreich im {}. Versuch", nTry + 1);
			} catch (Exception e) {
				if (nTry < (maxTries - 1)) {
					logger.warn("RSA Entschlüsselung fehlgeschlagen im {}. Versuch. Warte und probiere erneut", nTry + 1);
					logger.debug("RSA Entschlüsselung fehlgeschlagen", e);
					long sleepTime = (nTry + 1) * 500L;
					try {
						logger.info("Schlafe {}ms", sleepTime);
						Thread.sleep(sleepTime);
					} catch (InterruptedException e1) {
						logger.error("InterruptedException", e1);
						// Restores the interrupt flag; the loop still continues, and any later
						// sleep then throws at once, so the remaining tries run without pause.
						Thread.currentThread().interrupt();
					}
				} else {
					// The tenth failure ends the method; a success leaves the loop with
					// plainTextBytes set.
					logger.error("RSA Entschlüsselung nach 10 Versuchen fehlgeschlagen", e);
					throw new EncryptionException("Asymmetrische Entschlüsselung fehlgeschlagen", e);
				}
			}
		}

		String decryptedText = "";
		try {
			decryptedText = new String(plainTextBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls UTF-8 nicht unterstützt wird, wird stattdessen ein leerer
			// String zurückgegeben.
		}
		return decryptedText;

	}

	/**
	 * Uses DEFAULT_ITERATION_COUNT, so decryptSymmetric(encResult, password) can reverse it.
	 */
	public SymmetricEncryptionResult encryptSymmetric(String password, String plainText) throws Exception {
		return this.encryptSymmetric(password, plainText, DEFAULT_ITERATION_COUNT);
	}

	/**
	 * Derives a 256-bit AES key by PBKDF2-HMAC-SHA1 from the password and a fresh 64-byte salt, so
	 * the same password gives a different key and ciphertext on every call.
	 */
	public SymmetricEncryptionResult encryptSymmetric(String password, String plainText, int iterationCount)
			throws Exception {
		if (this.base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}

		logger.debug("Verschlüssele symmetrisch...");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		if (cipher == null) {
			throw new EncryptionException("Symmetrische Verschlüsselung nicht verfügbar");
		}
		byte[] saltBytes = new byte[SALT_LENGTH];

		SecureRandom random = new SecureRandom();
		random.nextBytes(saltBytes);

		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, iterationCount, 256);
		logger.debug("Initialisiere AES KeyFactory...");
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
		logger.debug("AES KeyFactory erfolgreich erstellt");
		SecretKey key = keyFactory.generateSecret(spec);
		Key secretKey = new SecretKeySpec(key.getEncoded(), "AES");

		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		// No IV is passed to init, so the cipher creates a random one; it is read back here
		// because decryption needs it.
		byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();

		byte[] plainTextBytes = plainText.getBytes("UTF-8");
		byte[] encryptedBytes = cipher.doFinal(plainTextBytes);

		// IV, salt and ciphertext are each Base64 encoded with the injected codec;
		// decryptSymmetric decodes them with the same codec.
		SymmetricEncryptionResult result = new SymmetricEncryptionResult(this.base64.encode(iv),
				this.base64.encode(saltBytes), this.base64.encode(encryptedBytes));
		return result;
	}

	/**
	 * Here the password field already holds the Base64 AES key bytes, so no derivation takes
	 * place; the salt is passed through unchanged and decryption must use directKey true.
	 */
	public SymmetricEncryptionResult encryptSymmetric(SymmetricPasswordKeySpec keySpec, String plainText)
			throws Exception {
		if (this.base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}

		logger.debug("Verschlüssele symmetrisch...");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		if (cipher == null) {
			throw new EncryptionException("Symmetrische Verschlüsselung nicht verfügbar");
		}

		Key secretKey = new SecretKeySpec(this.base64.decode(keySpec.getPassword()), "AES");

		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();

		byte[] plainTextBytes = plainText.getBytes("UTF-8");
		byte[] encryptedBytes = cipher.doFinal(plainTextBytes);

		SymmetricEncryptionResult result = new SymmetricEncryptionResult(this.base64.encode(iv), keySpec.getSalt(),
				this.base64.encode(encryptedBytes));
		return result;
	}

	/**
	 * Synchronized on the instance. Derives a 256-bit key from the password and a new 64-byte
	 * salt, and returns key and salt Base64 encoded; the result feeds
	 * encryptSymmetric(SymmetricPasswordKeySpec, String).
	 */
	private synchronized SymmetricPasswordKeySpec createKeySpecForPassword(String password, int iterationCount)
			throws InvalidKeySpecException, EncryptionException,
			NoSuchAlgorithmException {
		if (this.base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}

		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
		byte[] saltBytes = new byte[SALT_LENGTH];

		SecureRandom random = new SecureRandom();
		random.nextBytes(saltBytes);

		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, iterationCount, 256);

		SecretKey key = keyFactory.generateSecret(spec);

		return new SymmetricPasswordKeySpec(this.base64.encode(key.getEncoded()), this.base64.encode(saltBytes));
	}

	/**
	 * Treats the second argument as a password and derives the key with DEFAULT_ITERATION_COUNT.
	 */
	public String decryptSymmetric(SymmetricEncryptionResult encResult, String password) throws Exception {
		return this.decryptSymmetric(encResult, password, DEFAULT_ITERATION_COUNT, false);
	}

	public String decryptSymmetric(SymmetricEncryptionResult encResult, String key, boolean directKey)
			throws Exception {
		return this.decryptSymmetric(encResult, key, DEFAULT_ITERATION_COUNT, directKey);
	}

	/**
	 * RSA-decrypts the per-device password, then uses it directly as the Base64 AES key for the
	 * shared ciphertext, mirroring encryptAsymmetricSymmetric, which hands the Base64 key to each
	 * device's encryption task.
	 */
	public String decryptAsymmetricSymmetric(PrivateKey privateKey, AsymmetricEncryptionDataResponse encResult) throws Exception {
		String decryptedPassword = decryptAsymmetric(privateKey, encResult.getAsymmetric().getEncryptedTextAndPassword().getEncryptedPassword());
		return decryptSymmetric(encResult.getSymmetric(), decryptedPassword, true);
	}

	/**
	 * With directKey true the key string is Base64 AES key bytes and iterationCount is ignored;
	 * with false the key is derived again from the password and the stored salt.
	 */
	public String decryptSymmetric(SymmetricEncryptionResult encResult, String key, int iterationCount,
			boolean directKey)
			throws Exception {
		if (this.base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}

		logger.debug("Entschlüssele symmetrisch...");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		if (cipher == null) {
			throw new EncryptionException("Symmetrische Verschlüsselung nicht verfügbar");
		}

		SecretKeySpec skeySpec;
		if (directKey == true) {
			byte[] keyBytes = this.base64.decode(key);

			skeySpec = new SecretKeySpec(keyBytes, "AES");
		} else {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");

			// Only this branch reads the salt, which must be the one stored when the text was
			// encrypted.
			byte[] saltBytes = this.base64.decode(encResult.getSalt());

			PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), saltBytes, iterationCount, 256);

			SecretKey skey = keyFactory.generateSecret(spec);
			skeySpec = new SecretKeySpec(skey.getEncoded(), "AES");
		}

		// A wrong key or IV usually shows up as a padding error from doFinal, which is thrown to
		// the caller.
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(this.base64.decode(encResult.getIv())));
		byte[] plainPassword = cipher.doFinal(this.base64.decode(encResult.getEncryptedMessage()));
		String decryptedText = new String(plainPassword, "UTF-8");

		return decryptedText;
	}

	/**
	 * Encrypts the text once with a fresh AES key, has that key handled per device in parallel,
	 * and reports each device as successful or failed together with the signed shared ciphertext.
	 */
	public PushDeviceEncryptionResults encryptAsymmetricSymmetric(List<PushDevice> aPushDevices, String aText, int aIterationCount) throws Exception {
		logger.info("Führe parallele Verarbeitung aus...");
		long lStartTime = System.currentTimeMillis();

		SymmetricPasswordKeySpec lSymmetricPasswordKeySpec = null;
		SymmetricEncryptionResult lSymmetricEncryptionResult = null;

		// Up to 5 attempts, each with a new key; an attempt counts only if the ciphertext decrypts
		// back to the exact input, and failed attempts are followed by a 100 ms pause.
		int nTries = 5;
		boolean bEncryptionOk = false;
		for (int i = 0; bEncryptionOk == false && i < nTries; ++i) {
			try {
				lSymmetricPasswordKeySpec = createEncryptionPassword(aIterationCount);
				lSymmetricEncryptionResult = encryptSymmetric(lSymmetricPasswordKeySpec, aText);

				try {
					// Überprüfe lokal, ob die symmetrische Verschlüsselung funktionieren könnte
					String plainText = decryptSymmetric(lSymmetricEncryptionResult,
							lSymmetricPasswordKeySpec.getPassword(), true);
					// The round trip guards against keys that encrypt but do not reproduce the
					// text.
					if (plainText.equals(aText) == false) {
						throw new EncryptionException(
								"Entschlüsselung von Symmetrischem Ciphertext liefert anderes Ergebnis als Input (textToEncrypt)");
					}
				} catch (Exception e) {
					throw new EncryptionException("Symmetrischer Ciphertext konnte nicht entschlüsselt werden", e);
				}

				bEncryptionOk = true;
			} catch (Exception e) {
				if ((i + 1) < nTries) {
					logger.warn("Fehler bei der symmetrischen Verschlüsselung");
					logger.debug("Fehler bei der symmetrischen Verschlüsselung", e);
					// Einfaches "Warten für Backoff"
					try {
						Thread.sleep(100);
					} catch (Exception e2) {
						// Ok, dann nicht warten
					}
				} else {
					logger.error("Fehler bei der symmetrischen Verschlüsselung", e);
					// After the fifth failed attempt no device is processed.
					throw new EncryptionException(e);
				}
			}
		}

		final AsymmetricEncryptionDataNew lAsymmetricEncryptionData = new AsymmetricEncryptionDataNew();
		PushDeviceEncryptionResults pushDeviceEncryptionResults = new PushDeviceEncryptionResults();

		// A cached pool may start one thread per task, so many devices mean many parallel RSA
		// operations.
		ExecutorService encryptionService = Executors.newCachedThreadPool();

		List<EncryptionCallable> lCallableList = new ArrayList<>();
		List<Future<AsymmetricEncryptionResult>> lEncryptionsList =
				new ArrayList<Future<AsymmetricEncryptionResult>>();

		// Devices are keyed by public key; two devices with the same key share one entry, and the
		// later one overwrites the earlier.
		Map<String, PushDevice> leftOvers = new HashMap<>();

		for (PushDevice lPushDevice : aPushDevices) {
			leftOvers.put(lPushDevice.getPublicKey(), lPushDevice);
			try {
				// If creating the task throws, the device is marked failed right away but stays in
				// leftOvers, which is why the final loop checks the failed list first.
				lCallableList.add(new EncryptionCallable(lPushDevice.getPublicKey(), lSymmetricPasswordKeySpec.getPassword()));
			} catch (Exception e) {
				logger.error("Fehler bei der asymmetrischen Verschlüsselung für Gerät {}", lPushDevice);
				pushDeviceEncryptionResults.addFailedDevice(lPushDevice);
			}
		}

		// invokeAll blocks until every task has finished, so the one-minute wait below rarely
		// waits at all.
		lEncryptionsList = encryptionService.invokeAll(lCallableList);

		encryptionService.shutdown();
		// Warte bis alle Threads finished sind oder eine Minute is over...
		// Dies sollte nur ein "Sicherungsnetz" sein, wenn gleich mehrere Threads
		// stecken bleiben o. Ä.
		encryptionService.awaitTermination(1, TimeUnit.MINUTES);

		List<String> lProcessedKeys = new ArrayList<>();
		for (Future<AsymmetricEncryptionResult> lEncryptionResult : lEncryptionsList) {
			try {
				// A task that threw surfaces here as ExecutionException; its device is not added
				// to lProcessedKeys and ends up among the failures.
				AsymmetricEncryptionResult lResult = lEncryptionResult.get();
				AsymmetricEncryptionDataPerDevice lAsymmetricDataPerDevice = new AsymmetricEncryptionDataPerDevice();
				lAsymmetricDataPerDevice.setEncryptedTextAndPassword(lResult);
				// The result is matched back to its device by the public key it carries.
				PushDevice lCurrentPushDevice = leftOvers.get(lResult.getPublicKey());
				lAsymmetricDataPerDevice.setaPagerPro(lCurrentPushDevice.getEmail());
				lAsymmetricDataPerDevice.setMobil(lCurrentPushDevice.getPhoneNumber());
				AlarmPushRecipient lPushRecipient = new AlarmPushRecipient(lCurrentPushDevice, lAsymmetricDataPerDevice);

				pushDeviceEncryptionResults.addSuccessfulDevice(lPushRecipient);
				lProcessedKeys.add(lCurrentPushDevice.getPublicKey());
			} catch (ExecutionException e1) {
				logger.warn("Fehler bei Verschlüsselung", e1.getCause());
			} catch (Exception e2) {
				logger.error("Fehler bei Verschlüsselung: " + e2.getMessage(), e2);
			}
		}

		lAsymmetricEncryptionData.setEncryptedMessage(lSymmetricEncryptionResult);
		// Signs the Base64 ciphertext string with the own private key; without initSignature this
		// throws after all device work has been done.
		lAsymmetricEncryptionData.setSignature(sign(lAsymmetricEncryptionData.getEncryptedMessage().getEncryptedMessage()));

		long lEndTime = System.currentTimeMillis();
		long lProcessingTime = lEndTime - lStartTime;

		logger.debug("Anzahl erfolgreicher Verschlüsselungen: {}", lProcessedKeys.size());

		// What remains in leftOvers are devices whose encryption did not succeed.
		leftOvers.keySet().removeAll(lProcessedKeys);
		logger.debug("Anzahl fehlgeschlagener Verschlüsselungen: {}", leftOvers.size());

		logger.info("Dauer der Verarbeitung: {}ms", lProcessingTime);

		for (PushDevice lPushDevice : leftOvers.values()) {
			// Skips devices already marked failed when their task could not be created.
			if (pushDeviceEncryptionResults.getFailedDevices().contains(lPushDevice) == false) {
				pushDeviceEncryptionResults.addFailedDevice(lPushDevice);
			}
		}

		pushDeviceEncryptionResults.setAsymmetricEncryptionData(lAsymmetricEncryptionData);

		return pushDeviceEncryptionResults;
	}

	/**
	 * Generates a random password and derives the AES key from it; the derived Base64 key, not the
	 * random password, is what encrypts and what devices receive.
	 */
	public SymmetricPasswordKeySpec createEncryptionPassword(int aIterationCount)
			throws EncryptionException, InvalidKeySpecException, NoSuchAlgorithmException {
		// Generiere ein zufälliges Password (256bit) für AES-Verschlüsselung
		logger.debug("Erstelle zufälliges Passwort...");
		String password = createRandomPassword();
		logger.debug("Anzahl Bytes: " + password.getBytes().length);

		logger.debug("Verschlüssele Alarmtext symmetrisch...");
		// Leite aus dem oben erzeugten Passwort den AES-Schlüssel samt Salt ab
		// (beides als B64 encoded Strings)
		return createKeySpecForPassword(password, aIterationCount);
	}

	/**
	 * Uses DEFAULT_ITERATION_COUNT for the key derivation.
	 */
	public PushDeviceEncryptionResults encryptAsymmetricSymmetric(List<PushDevice> aPushDevices, String aText) throws Exception {
		return encryptAsymmetricSymmetric(aPushDevices, aText, DEFAULT_ITERATION_COUNT);
	}

	/**
	 * Takes 32 random key bytes from an AES KeyGenerator and decodes them as UTF-8 text; the
	 * string serves only as PBKDF2 input in createEncryptionPassword.
	 */
	public String createRandomPassword() throws EncryptionException {
		if (this.base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			// AES-256 bitte
			generator.init(256);
			SecretKey key = generator.generateKey();
			return new String(key.getEncoded(), "UTF-8");
		}catch(Exception aEx) {
			throw new EncryptionException(aEx);
		}
	}

	/**
	 * The public key is decoded with the injected codec, the signature with the JDK decoder as
	 * produced by sign. Returns false when the signature does not match; every error becomes an
	 * EncryptionException.
	 */
	public boolean verifySignature(String aText, String aSignatureText, String aPublicKeyText) throws EncryptionException {
		try {
			Signature sig = Signature.getInstance("SHA1WithRSA");
			KeyFactory factory = KeyFactory.getInstance("RSA");
			if (factory == null) {
				throw new EncryptionException("Signatur Prüfung nicht verfügbar");
			}
			PublicKey publicKey;
			logger.trace("PublicKey: {}", aPublicKeyText);
			byte[] decodeByte = this.base64.decode(aPublicKeyText);
			X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(decodeByte);
			publicKey = factory.generatePublic(x509Spec);
			sig.initVerify(publicKey);
			sig.update(aText.getBytes("UTF-8"));
			byte[] decodeSignature = Base64.getDecoder().decode(aSignatureText);
			return sig.verify(decodeSignature);
		}catch(Exception aEx) {
			throw new EncryptionException(aEx);
		}
	}
}
