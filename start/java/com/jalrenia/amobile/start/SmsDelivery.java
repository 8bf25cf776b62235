package com.jalrenia.amobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalrenia.amobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

/**
 * The start option --sms FILE: the alarm system encrypts the alarm JSON of FILE in the legacy scheme
 * (recipe L) with the app's password and sends it as the SMS text "aml-" + Base64; the phone's
 * radio side delivers it as Android does, SMS_RECEIVED with the message's PDUs.
 */
public class SmsDelivery {

    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    public static final String SENDER = "+49170123456";
    /** GSM 03.38 default alphabet, index = septet value; 0x1B is the escape to the extension table. */
    static final String GSM_7BIT = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

    /** Sends the alarm of the file as an alarm SMS and lets five seconds pass. */
    public static void send(AppHost host, String file) throws IOException {
        String password = PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString("pref_password", host.app.getString(R.string.pref_default_password));
        String text = "aml-" + BackendServer.encryptLegacy(password, Files.readString(Paths.get(file)).trim());
        System.out.println("== SMS from " + SENDER + " (" + text.length() + " characters)");
        deliver(host, text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle();
    }

    /** Delivers the text as SMS_RECEIVED, ordered, to the receivers that hold RECEIVE_SMS; then settles. */
    public static void deliver(AppHost host, String text) {
        shadowOf(host.app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        Intent sms = new Intent(SMS_RECEIVED).putExtra("pdus", pdus(text)).putExtra("format", "3gpp");
        host.app.sendOrderedBroadcast(sms, Manifest.permission.RECEIVE_SMS);
        host.settle();
    }

    /**
     * The SMS-DELIVER PDUs (3GPP TS 23.040) of the text in the GSM 7-bit default alphabet: one PDU
     * for up to 160 characters, else parts of 153 with a concatenation header.
     */
    static Object[] pdus(String text) {
        List<Object> pdus = new ArrayList<>();
        int parts = text.length() <= 160 ? 1 : (text.length() + 152) / 153;
        for (int i = 0; i < parts; i++) {
            String part = parts == 1 ? text : text.substring(i * 153, Math.min(text.length(), (i + 1) * 153));
            byte[] header = parts == 1 ? new byte[0] : new byte[] {5, 0, 3, 42, (byte) parts, (byte) (i + 1)};
            pdus.add(pdu(part, header));
        }
        return pdus.toArray();
    }

    private static byte[] pdu(String text, byte[] header) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no service centre address
        out.write(header.length > 0 ? 0x44 : 0x04); // SMS-DELIVER, no more messages, [user data header]
        String digits = SENDER.substring(1);
        out.write(digits.length());
        out.write(0x91); // international number
        out.writeBytes(semiOctets(digits));
        out.write(0); // protocol identifier
        out.write(0); // data coding: GSM 7-bit default alphabet
        ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC); // service centre time stamp, time zone 00
        out.writeBytes(semiOctets(String.format("%02d%02d%02d%02d%02d%02d00", t.getYear() % 100, t.getMonthValue(),
                t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond())));
        // The header takes whole septets, with fill bits: 6 bytes are 7 septets.
        int headerSeptets = (header.length * 8 + 6) / 7;
        int septets = headerSeptets + text.length();
        byte[] ud = new byte[(septets * 7 + 7) / 8];
        System.arraycopy(header, 0, ud, 0, header.length);
        for (int i = 0; i < text.length(); i++) {
            int value = GSM_7BIT.indexOf(text.charAt(i));
            if (value < 0 || value == 0x1B) {
                throw new IllegalArgumentException("not in the GSM 7-bit default alphabet: " + text.charAt(i));
            }
            int bit = (headerSeptets + i) * 7;
            ud[bit / 8] |= (byte) (value << (bit % 8));
            if (bit % 8 > 1) {
                ud[bit / 8 + 1] |= (byte) (value >> (8 - bit % 8));
            }
        }
        out.write(septets);
        out.writeBytes(ud);
        return out.toByteArray();
    }

    /** Digits as swapped semi-octets, padded with F: "49170" gives 0x94 0x71 0xF0. */
    private static byte[] semiOctets(String digits) {
        byte[] b = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            b[i / 2] |= (byte) (i % 2 == 0 ? d : d << 4);
        }
        if (digits.length() % 2 == 1) {
            b[b.length - 1] |= (byte) 0xF0;
        }
        return b;
    }
}
