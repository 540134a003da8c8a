// Stand-in for the EMV application record of the card reader vendor's library, which no registry serves.
package com.datecs.pinpad.emv;

/**
 * An application by AID and label; the third argument (how the AID is matched) is not used here,
 * the stand-in always matches the terminal AID as a prefix of the card AID.
 */
public class EMVApplication {

    private final byte[] aid;
    private final String label;

    public EMVApplication(byte[] aid, String label, int matchType) {
        this.aid = aid;
        this.label = label;
    }

    public byte[] getAID() {
        return aid;
    }

    public String getLabelString() {
        return label;
    }
}
