/*
 * Exercises the hybrid encryption controller through its public calls. Every test builds it with
 * controller(), which wires a java.util.Base64 codec and keeps the key files in a fresh JUnit
 * temporary folder. The tests then check a one-device encrypt and decrypt round trip, a signature
 * that verifies only its own text, and that the key pair is written to the folder and read back.
 */
package com.jaldavo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldavo.security.data.PushDeviceEncryptionResults;
import com.jaldavo.security.interfaces.IBase64EncoderDecoder;

import de.jaldavo.firemergency.fe2.requests.PushDevice;
import de.jaldavo.firemergency.fe2.responses.AsymmetricEncryptionDataResponse;

import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs init with the codec and then initSignature on the test's folder, in that order;
     * keysAreKeptInTheFolder calls this twice against the same folder.
     */
    private EncryptionController controller() throws Exception {
        EncryptionController controller = EncryptionController.getInstance();
        controller.init(new IBase64EncoderDecoder() {
            @Override
            public String encode(byte[] data) {
                return Base64.getEncoder().encodeToString(data);
            }

            @Override
            public byte[] decode(String data) {
                return Base64.getDecoder().decode(data);
            }
        });
        controller.initSignature(folder.getRoot());
        return controller;
    }

    @Test
    public void hybridEncryptionRoundTripsForOneDevice() throws Exception {
        EncryptionController controller = controller();
        PushDevice device = new PushDevice("fw@example.org", "0170");
        device.setPublicKey(controller.getPublicKey());

        // The device holds the controller's own public key, so the single successful entry can be
        // opened again with getPrivateKey.
        PushDeviceEncryptionResults results = controller.encryptAsymmetricSymmetric(List.of(device), "Alarm Brand 3");

        assertEquals(1, results.getSuccessfulDevices().size());
        assertTrue(results.getFailedDevices().isEmpty());
        AsymmetricEncryptionDataResponse response = new AsymmetricEncryptionDataResponse();
        // The response is put together from the one symmetric message in the results and the first
        // device's own asymmetric part, which are the two halves decryptAsymmetricSymmetric takes.
        response.setSymmetric(results.getAsymmetricEncryptionData().getEncryptedMessage());
        response.setAsymmetric(results.getSuccessfulDevices().get(0).getEncryption());
        assertEquals("Alarm Brand 3", controller.decryptAsymmetricSymmetric(controller.getPrivateKey(), response));
    }

    @Test
    public void signatureVerifiesOnlyTheSignedText() throws Exception {
        EncryptionController controller = controller();
        String signature = controller.sign("text");

        assertTrue(controller.verifySignature("text", signature, controller.getPublicKey()));
        assertFalse(controller.verifySignature("other text", signature, controller.getPublicKey()));
    }

    @Test
    public void keysAreKeptInTheFolder() throws Exception {
        String publicKey = controller().getPublicKey();

        assertTrue(new java.io.File(folder.getRoot(), "private.key").exists());
        // A second controller() call runs initSignature on the same folder again; the test expects
        // the key stored there to be loaded, so the public key stays the same.
        assertEquals(publicKey, controller().getPublicKey());
    }
}
