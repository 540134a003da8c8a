/*
 * Checks and decodes the method code of a cardholder verification rule byte. Every predicate and
 * the enum mapping compare only the low six bits (b & 0x3F) with one of the constants, so the top
 * two bits of the byte never change the result. The predicates each test for a single method, and
 * getCVMByByte makes the same comparison in one switch that returns a
 * CardholderVerificationMethod.
 */
package pl.dortanex.mpos.mobile.payment.util;

import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;

/**
 * EMV Cardholder Verification Rule formats.
 */
public class CVMRules {
    /**
     * All codes lie in 0x00..0x3F, the range a masked byte can take, so each one can be matched.
     */
    public final static byte CVM_FAIL                                  =(byte)0x00;
    public final static byte OFFLINE_PLAINTEXT_PIN                     =(byte)0x01;
    public final static byte ONLINE_PIN                                =(byte)0x02;
    public final static byte OFFLINE_PLAINTEXT_PIN_AND_SIGNATURE       =(byte)0x03;
    public final static byte OFFLINE_ENCIPHERED_PIN                    =(byte)0x04;
    public final static byte OFFLINE_ENCIPHERED_PIN_AND_SIGNATURE      =(byte)0x05;
    public final static byte APPROVE_CVM                               =(byte)0x1F;
    public final static byte SIGNATURE_ONLY                            =(byte)0x1E; /*Signature (paper)*/


    public static boolean failCVMProcessing(byte b) {
        // Example: 0x40 & 0x3F = 0x00, so a byte with only upper bits set still counts as CVM
        // fail.
        return ((b & 0x3F) == CVM_FAIL);
    }

    public static boolean plaintextPINVerificationPerformedByICC(byte b) {
        return ((b & 0x3F) == OFFLINE_PLAINTEXT_PIN);
    }

    public static boolean encipheredPINVerifiedOnline(byte b) {
        return ((b & 0x3F) == ONLINE_PIN);
    }

    public static boolean plaintextPINVerificationPerformedByICCAndSignaturePaper(byte b) {
        return ((b & 0x3F) == OFFLINE_PLAINTEXT_PIN_AND_SIGNATURE);
    }

    public static boolean encipheredPINVerificationPerformedByICC(byte b) {
        return ((b & 0x3F) == OFFLINE_ENCIPHERED_PIN);
    }

    public static boolean encipheredPINVerificationPerformedByICCAndSignaturePaper(byte b) {
        return ((b & 0x3F) == OFFLINE_ENCIPHERED_PIN_AND_SIGNATURE);
    }

    public static boolean signaturePaper(byte b) {
        // Example: 0x5E & 0x3F = 0x1E, so this returns true whatever the upper two bits hold.
        return ((b & 0x3F) == SIGNATURE_ONLY);
    }

    public static boolean noCVMRequired(byte b) {
        return ((b & 0x3F) == APPROVE_CVM);
    }

    public static CardholderVerificationMethod getCVMByByte(byte b) {
        // The masked value is an int from 0 to 63, compared with the byte constants widened to
        // int; no constant is negative, so widening keeps each value.
        switch (b & 0x3F) {
            case APPROVE_CVM:
                return CardholderVerificationMethod.APPROVE_CVM;
            case SIGNATURE_ONLY:
                return CardholderVerificationMethod.SIGNATURE_ONLY;
            case CVM_FAIL:
                return CardholderVerificationMethod.CVM_FAIL;
            case ONLINE_PIN:
                return CardholderVerificationMethod.ONLINE_PIN;
            case OFFLINE_PLAINTEXT_PIN_AND_SIGNATURE:
                return CardholderVerificationMethod.OFFLINE_PLAINTEXT_PIN_AND_SIGNATURE;
            case OFFLINE_PLAINTEXT_PIN:
                // The plaintext PIN code maps to the enum constant OFFLINE_PLAINTEXT_TEXT.
                return CardholderVerificationMethod.OFFLINE_PLAINTEXT_TEXT;
            case OFFLINE_ENCIPHERED_PIN:
                return CardholderVerificationMethod.OFFLINE_ENCIPHERED_PIN;
            case OFFLINE_ENCIPHERED_PIN_AND_SIGNATURE:
                return CardholderVerificationMethod.OFFLINE_ENCIPHERED_PIN_AND_SIGNATURE;
        }



        // A code with no case, such as 0x06 or 0x20, returns NONE here instead of throwing.
        return CardholderVerificationMethod.NONE;
    }
}
