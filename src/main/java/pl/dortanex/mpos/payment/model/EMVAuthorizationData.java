/*
 * Extends the early card data with what authorization needs: a PIN block and its KSN, a MAC with
 * its KSN, random number and timestamp, the masked PAN, the last cardholder verification method, a
 * signature flag and the authorization mode. Unlike the parent's setters, these accept null. Byte
 * arrays are stored and returned as the same references, not copies.
 */
package pl.dortanex.mpos.payment.model;

import pl.dortanex.mpos.tms.api.AuthorizationMode;

public class EMVAuthorizationData extends CardEarlyData {
    private byte[] MAC;
    private CardholderVerificationMethod lastCVM;
    private byte[] macKSN;
    /**
     * Primitives with no unset state: until set, both read as zero, and a zero value cannot be
     * told apart from one never set.
     */
    private long macRandomNumber;
    private int macTimestamp;
    private String maskedPAN;
    private byte[] pinBlock;
    private byte[] pinBlockKSN;

    /**
     * Defaults are no signature required and ONLINE mode, so code that never sets these two reads
     * an online authorization without signature.
     */
    private boolean cardholderSignatureRequired = false;
    private AuthorizationMode authorizationMode = AuthorizationMode.ONLINE;

    public void setAuthorizationMode(AuthorizationMode authorizationMode) {
        this.authorizationMode = authorizationMode;
    }

    public void setCardholderSignatureRequired(boolean cardholderSignatureRequired) {
        this.cardholderSignatureRequired = cardholderSignatureRequired;
    }

    public void setLastCVM(CardholderVerificationMethod lastCVM) {
        this.lastCVM = lastCVM;
    }

    public void setMAC(byte[] MAC) {
        this.MAC = MAC;
    }

    public void setMacKSN(byte[] macKSN) {
        this.macKSN = macKSN;
    }

    public void setMacRandomNumber(long macRandomNumber) {
        this.macRandomNumber = macRandomNumber;
    }

    public void setMacTimestamp(int macTimestamp) {
        this.macTimestamp = macTimestamp;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public void setPinBlock(byte[] pinBlock) {
        this.pinBlock = pinBlock;
    }

    public void setPinBlockKSN(byte[] pinBlockKSN) {
        this.pinBlockKSN = pinBlockKSN;
    }

    public byte[] getPinBlock() {
        return pinBlock;
    }

    public byte[] getPinBlockKSN() {
        return pinBlockKSN;
    }

    public byte[] getMAC() {
        return MAC;
    }

    public int getMacTimestamp() {
        return macTimestamp;
    }

    public long getMacRandomNumber() {
        return macRandomNumber;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public byte[] getMacKSN() {
        return macKSN;
    }

    public CardholderVerificationMethod getLastCVM() {
        return lastCVM;
    }

    public boolean isCardholderSignatureRequired() {
        return cardholderSignatureRequired;
    }

    public AuthorizationMode getAuthorizationMode() {
        return authorizationMode;
    }
}
