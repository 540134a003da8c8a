/*
 * Carries card data captured early in a transaction: entry mode, an MSD flag, a KSN, the terminal
 * serial number, track 2 bytes and EMV tags. Most setters refuse null with a NullPointerException
 * naming the field. The MSD flag may be read or written only once the entry mode is CONTACTLESS,
 * so setCardEntryMode must be called first.
 */
package pl.dortanex.mpos.payment.model;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import pl.dortanex.mpos.tms.api.EMVTags;

public class CardEarlyData implements Serializable {
    private CardEntryMode cardEntryMode;
    private boolean msd;
    private byte[] p2pKSN;
    private String terminalSerialNumber;
    private byte[] track2Data;
    /**
     * Starts as an empty EMVTags, so getTags is non-null until setTags is called with null, which
     * that setter allows.
     */
    private EMVTags tags = new EMVTags();

    public void setCardEntryMode(CardEntryMode cardEntryMode) {
        if (cardEntryMode == null) {
            throw new NullPointerException("cardEntryMode");
        }
        this.cardEntryMode = cardEntryMode;
    }

    public void setP2pKSN(byte[] p2pKSN) {
        if (p2pKSN == null) {
            throw new NullPointerException("p2pKSN");
        }
        this.p2pKSN = p2pKSN;
    }

    public void setTags(EMVTags tags) {
        this.tags = tags;
    }

    public void setTerminalSerialNumber(String terminalSerialNumber) {
        if (terminalSerialNumber == null) {
            throw new NullPointerException("terminalSerialNumber");
        }
        this.terminalSerialNumber = terminalSerialNumber;
    }

    public void setTrack2Data(byte[] track2Data) {
        if (track2Data == null) {
            throw new NullPointerException("track2Data");
        }
        this.track2Data = track2Data;
    }

    public CardEntryMode getCardEntryMode() {
        return cardEntryMode;
    }

    public void setMsd(boolean msd) {
        // Preconditions.checkArgument throws IllegalArgumentException when the entry mode is not
        // CONTACTLESS, including when it was never set.
        Preconditions.checkArgument(cardEntryMode == CardEntryMode.CONTACTLESS, "MSD is possible only for contactless transaction");
        this.msd = msd;
    }

    public boolean isMsd() {
        // The same guard applies on reading, so isMsd on an ICC or unset card throws instead of
        // returning false.
        Preconditions.checkArgument(cardEntryMode == CardEntryMode.CONTACTLESS, "MSD is possible only for contactless transaction");
        return msd;
    }

    public byte[] getP2pKSN() {
        return p2pKSN;
    }

    public byte[] getTrack2Data() {
        return track2Data;
    }

    public String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    public EMVTags getTags() {
        return tags;
    }
}
