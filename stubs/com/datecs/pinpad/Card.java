// Part of the stand-in for the card reader vendor's library: the payment card the cardholder
// presents to the stand-in reader.
package com.datecs.pinpad;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.TestKey;

/**
 * A Visa test card. Its kind is the system property {@code pinpad.card}, read when a transaction
 * starts: {@code contactless} (the default), {@code contactless-pin}, {@code chip}, {@code chip-pin},
 * or any of them with {@code -declined} for a card that declines (answers with an AAC).
 */
final class Card {

    static final String PAN = "4172300000001089";
    static final String EXPIRY = "2812";
    static final String SERVICE_CODE = "201";
    static final String PIN = "1234";
    static final byte[] AID = hex("A0000000031010");
    static final String LABEL = "VISA CREDIT";
    static final byte[] ATR = hex("3B6800000073C84013009000");

    /**
     * Application transaction counter, kept by the card across transactions.
     */
    private static final AtomicInteger ATC = new AtomicInteger(0x20);

    final boolean contactless;
    final boolean pin;
    final boolean declining;

    private Card(String kind) {
        contactless = !kind.contains("chip");
        pin = kind.contains("pin");
        declining = kind.contains("declin");
    }

    static Card presented() {
        return new Card(System.getProperty("pinpad.card", "contactless"));
    }

    /**
     * What the card gives the reader when it is read; it counts the transaction.
     */
    void read(Map<Integer, byte[]> tags, boolean tapped) {
        tags.put(0x84, AID);
        tags.put(0x50, LABEL.getBytes(StandardCharsets.US_ASCII));
        tags.put(0x9F12, "VISA".getBytes(StandardCharsets.US_ASCII));
        tags.put(0x57, hex(PAN + "D" + EXPIRY + SERVICE_CODE + "123450000F"));
        tags.put(0x5A, hex(PAN));
        tags.put(0x5F24, hex(EXPIRY + "31"));
        tags.put(0x5F25, hex("230101"));
        tags.put(0x5F28, hex("0616"));
        tags.put(0x5F2D, "plen".getBytes(StandardCharsets.US_ASCII));
        tags.put(0x5F34, hex("01"));
        tags.put(0x9F07, hex("FF00"));
        tags.put(0x9F11, hex("01"));
        tags.put(0x9F42, hex("0985"));
        tags.put(0x82, hex(tapped ? "2000" : "1C00"));
        tags.put(0x9F6C, hex("0000"));
        tags.put(0x9F6E, hex("20700000"));
        tags.put(0x9F39, hex(tapped ? "07" : "05"));
        int atc = ATC.incrementAndGet();
        tags.put(0x9F36, new byte[]{(byte) (atc >> 8), (byte) atc});
        // masked track 2 as ASCII, the way the reader hands it to the application
        tags.put(0xD4, (PAN.substring(0, 6) + "******" + PAN.substring(12) + "=" + EXPIRY + SERVICE_CODE)
                .getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Generate AC: the card answers with a cryptogram over the transaction data. {@code tc} asks for an approval; a declining card always answers AAC.
     */
    void generateAC(Map<Integer, byte[]> tags, boolean arqc, boolean tc) {
        int cid = declining ? 0x00 : arqc ? 0x80 : tc ? 0x40 : 0x00;
        tags.put(0x9F27, new byte[]{(byte) cid});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int tag : new int[]{0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37, 0x82, 0x9F36, 0x8A}) {
            byte[] value = tags.get(tag);
            if (value != null) {
                data.write(value, 0, value.length);
            }
        }
        tags.put(0x9F26, TestKey.mac(new byte[8], data.toByteArray()));
        tags.put(0x9F10, new byte[]{0x06, 0x01, 0x0A, 0x03, cid == 0x00 ? (byte) 0x90 : cid == 0x40 ? 0x60 : (byte) 0xA0, 0x00, 0x00});
    }

    /**
     * The ISO 9564 format 0 PIN block of the test PIN for this card, encrypted with the test key.
     */
    static byte[] encryptedPinBlock() {
        byte[] pinField = hex("0" + PIN.length() + PIN + "FFFFFFFFFF");
        byte[] panField = hex("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return TestKey.encrypt(pinField);
    }

    static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
