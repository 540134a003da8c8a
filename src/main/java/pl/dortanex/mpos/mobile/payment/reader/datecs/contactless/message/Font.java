/*
 * Font sizes paired with the byte written into each pinpad message entry: 0x00 for SMALL and 0x01
 * for BIG.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.message;

enum Font {
    SMALL((byte) 0x00),
    BIG((byte) 0x01);

    private byte datecsValue;

    public byte getDatecsValue() { return datecsValue; }

    Font(byte datecsValue) {
        this.datecsValue = datecsValue;
    }
}
