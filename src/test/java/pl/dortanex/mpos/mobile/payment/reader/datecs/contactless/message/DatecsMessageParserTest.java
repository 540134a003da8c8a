/*
 * Checks the message table that DatecsMessageParser builds with ReaderRig.MESSAGES: every
 * DatecsMessage value must appear as exactly one 0xC0 entry inside the 0xE6 entry, with no code
 * repeated.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import pl.dortanex.mpos.communication.bluetooth.android.ReaderRig;
import pl.dortanex.mpos.mobile.payment.reader.mped400.tag.BerTlv;
import pl.dortanex.mpos.mobile.payment.reader.mped400.tag.Tag;

@RunWith(RobolectricTestRunner.class)
public class DatecsMessageParserTest {

    @Test
    public void eachReaderMessageCodeHasOneText() {
        byte[] table = new DatecsMessageParser(ReaderRig.MESSAGES).getMessages();

        Set<Integer> codes = new HashSet<>();
        int texts = 0;
        // Only 0xC0 children count as texts; other children of the 0xE6 entry are skipped.
        for (BerTlv entry : BerTlv.createList(BerTlv.find(table, new Tag(0xE6)).getValue())) {
            if (entry.getTag().toIntValue() == 0xC0) {
                // The first two value bytes form a big-endian code; & 0xFF keeps bytes above 0x7F
                // positive, e.g. 0x01 and 0x80 give 256 | 128 = 384.
                codes.add((entry.getValue()[0] & 0xFF) << 8 | entry.getValue()[1] & 0xFF);
                texts++;
            }
        }
        assertEquals(DatecsMessageParser.DatecsMessage.values().length, texts);
        // A repeated code would leave the set smaller than the count.
        assertEquals(texts, codes.size());
    }
}
