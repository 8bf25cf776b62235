/*
 * Turns byte arrays into Base64 text and back, handed to EncryptionController.init.
 */
package com.jaldavo.security.interfaces;

public interface IBase64EncoderDecoder {
    String encode(byte[] data);

    byte[] decode(String data);
}
