/*
 * Builds the BER-TLV message table loaded into a Datecs pinpad, and the text of its PIN-entry
 * prompt, from localized strings in a CardReaderMessageProvider. getMessages skips every
 * DatecsMessage whose text is empty and encodes each remaining one as a C0 entry. It then appends
 * a C1 alphabet entry and nests the result in an E6 container, followed by an E4 container. Text
 * is encoded as ISO-8859-2, and getBytes replaces characters outside that set with the charset's
 * default replacement byte.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.message;

import com.datecs.tlv.BerTlv;
import com.datecs.tlv.Tag;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.interfaces.PinpadMessage;
import pl.dortanex.mpos.tms.api.POSCurrency;

import static com.datecs.tlv.BerTlv.listToByteArray;
import static com.google.common.collect.FluentIterable.of;
import static com.google.common.primitives.Bytes.concat;
import static pl.dortanex.mpos.mobile.payment.util.HexUtil.hexStringToByteArray;

final class DatecsMessageParser implements DatecsMessagesProvider {
    /**
     * One-byte payload of the C1 tag appended after all C0 message entries.
     */
    private static final byte[] LATIN_2_ALPHABET = {1};
    private static final Charset LATIN_2_CHARSET = Charset.forName("ISO-8859-2");
    private static final BerTlv DEFAULT_ALPHABET = BerTlv.create(new Tag(0xC1), LATIN_2_ALPHABET);
    private static final byte[] ASCII_NULL = {0};

    private final CardReaderMessageProvider messageProvider;

    public DatecsMessageParser(CardReaderMessageProvider messageProvider) {
        this.messageProvider = messageProvider;
    }

    @Override
    public byte[] getMessages() {
        // The chain is lazy, so the provider is queried only when toList() runs below. Each kept
        // message costs two getMessage calls, one in the filter and one in formatMessage. Messages
        // that show an amount cost one more call, for AMOUNT.
        FluentIterable<BerTlv> lazyMessages = FluentIterable.from(DatecsMessage.values())
                .filter(new Predicate<DatecsMessage>() {
                    @Override
                    public boolean apply(DatecsMessage input) {
                        // Messages whose text is null or empty are left out completely, so the
                        // pinpad table has no entry for their code.
                        return StringUtils.isNotEmpty(messageProvider.getMessage(input.pinpadMessage));
                    }
                })
                .transform(new Function<DatecsMessage, BerTlv>() {

                    @Override
                    public BerTlv apply(DatecsMessage input) {
                        // Each entry is the two code bytes, one font byte (SMALL, 0x00), the
                        // Latin-2 text and a 0x00 terminator. For example, ACCEPTED with text "OK"
                        // gives 00 03 00 4F 4B 00 inside tag C0.
                        byte[] messageId = input.datecsCode,
                               font = {Font.SMALL.getDatecsValue()},
                               msg = formatMessage(messageProvider, input).getBytes(LATIN_2_CHARSET),
                               fullMessage = concat(messageId, font, msg, ASCII_NULL);
                        return BerTlv.create(new Tag(0xC0), fullMessage);
                    }

                    private String formatMessage(CardReaderMessageProvider messageProvider, DatecsMessage input) {
                        String rawMessage = messageProvider.getMessage(input.pinpadMessage);
                        if (!input.showAmount) return rawMessage;

                        // Messages flagged showAmount get a blank line, then the AMOUNT label and
                        // ": @ &". String.format only interprets % sequences, so '@' and '&' pass
                        // through to the device literally.
                        return String.format("%s\n\n%s: @ &", rawMessage, messageProvider.getMessage(PinpadMessage.AMOUNT));
                    }

                }).append(DEFAULT_ALPHABET);

        // The output order is fixed: E6, holding all C0 entries and then the C1 alphabet entry,
        // followed by E4.
        BerTlv tagE6 = BerTlv.create(new Tag(0xE6), listToByteArray(lazyMessages.toList())),
               tagE4 = createE4();
        List<BerTlv> tagList = new ArrayList<>();
        tagList.add(tagE6);
        tagList.add(tagE4);
        return listToByteArray(tagList);
    }

    private BerTlv createE4() {
        List<BerTlv> tagE4List = new ArrayList<>();
        // E4 holds a single C1 tag with the fixed four-byte value 00 00 00 04.
        tagE4List.add(BerTlv.create(new Tag(0xC1), hexStringToByteArray("00000004")));
        return BerTlv.create(new Tag(0xE4), BerTlv.listToByteArray(tagE4List));
    }

    @Override
    public byte[] getEnterPinMessage(long amount, POSCurrency currency) {
        String enterPinMessage = messageProvider.getMessage(PinpadMessage.ENTER_PIN);
        String amountMessage = messageProvider.getMessage(PinpadMessage.AMOUNT);
        // The long amount is in minor units and is scaled down by the currency's minor-unit
        // exponent. For example, 1234 with exponent 2 becomes 12.34. BigDecimal keeps the scale,
        // so 1200 prints as 12.00.
        BigDecimal amountWithMinorUnits = new BigDecimal(amount).scaleByPowerOfTen(-currency.getMinorUnit());
        // Unlike table entries, this text has no code, font byte or terminator. It is just Latin-2
        // bytes such as "<ENTER_PIN>\n\n<AMOUNT>: 12.34 PLN".
        return String.format("%s\n\n%s: %s %s", enterPinMessage, amountMessage, amountWithMinorUnits, currency.getCodeAlpha()).getBytes(LATIN_2_CHARSET);
    }

    /**
     * Links each two-byte pinpad code to the provider key whose text fills it. Several codes share
     * a key; for example, 00 10 and 00 17 both use REMOVE_CARD. Entries are emitted in declaration
     * order.
     */
    enum DatecsMessage {

        NOT_WORKING              ("00 00", PinpadMessage.INTERNAL_APPLICATION_ERROR),
        ACCEPTED                 ("00 03", PinpadMessage.ACCEPTED),
        DECLINED                 ("00 07", PinpadMessage.DECLINED),
        ENTER_PIN                ("00 09", PinpadMessage.EMPTY_MESSAGE),
        ERROR_PROCESSING         ("00 0F", PinpadMessage.TRANSACTION_ERROR),
        REMOVE_CARD              ("00 10", PinpadMessage.REMOVE_CARD),
        IDLE                     ("00 14", PinpadMessage.IDLE),
        PRESENT_CARD             ("00 15", PinpadMessage.PRESENT_CARD, true),
        PROCESSING               ("00 16", PinpadMessage.PROCESSING),
        READ_OK_REMOVE_CARD      ("00 17", PinpadMessage.REMOVE_CARD),
        TRY_OTHER_INTERFACE      ("00 18", PinpadMessage.TRY_OTHER_INTERFACE),
        CARD_COLLISION           ("00 19", PinpadMessage.CARD_COLLISION),
        SIGNATURE_REQUIRED       ("00 1A", PinpadMessage.SIGNATURE_NEEDED),
        ONLINE_AUTHORIZATION     ("00 1B", PinpadMessage.PROCESSING),
        USE_ANOTHER_CARD         ("00 1C", PinpadMessage.CARD_NOT_SUPPORTED),
        INSERT_CARD              ("00 1D", PinpadMessage.INSERT_CARD),
        CLEAR_DISPLAY            ("00 1E", PinpadMessage.EMPTY_MESSAGE),
        PRESENT_CARD_AGAIN       ("00 21", PinpadMessage.PRESENT_CARD),
        SELECT_APPLICATION       ("80 01", PinpadMessage.SELECT_APPLICATION),
        MANUAL_TRANSACTION       ("80 02", PinpadMessage.MANUAL_TRANSACTION),
        ENTER_PIN_2              ("80 03", PinpadMessage.ENTER_PIN, true),
        INCORRECT_PIN            ("80 04", PinpadMessage.INCORRECT_PIN),
        PIN_LAST_ATTEMPT         ("80 05", PinpadMessage.PIN_LAST_ATTEMPT),
        ENTER_CARD_NUMBER        ("00 82", PinpadMessage.CARD_NUMBER),
        INVALID_CARD_NUMBER      ("00 83", PinpadMessage.INVALID_CARD_NUMBER),
        EXPIRATION_DATE          ("00 84", PinpadMessage.EXPIRATION_DATE),
        ENTER_CVV2               ("00 85", PinpadMessage.ENTER_CVV2);

        private final byte[] datecsCode;
        private final PinpadMessage pinpadMessage;
        private final boolean showAmount;

        DatecsMessage(String _datecsCode, PinpadMessage _pinpadMessage) {
            this(_datecsCode, _pinpadMessage, false);
        }

        DatecsMessage(String _datecsCode, PinpadMessage _pinpadMessage, boolean _showAmount) {
            // Codes are written as space-separated hex pairs and converted to bytes once, when the
            // enum is initialized.
            datecsCode = hexStringToByteArray(_datecsCode, ' ');
            pinpadMessage = _pinpadMessage;
            showAmount = _showAmount;
        }

    }
}
