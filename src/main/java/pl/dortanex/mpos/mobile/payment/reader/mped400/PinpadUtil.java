/*
 * Wraps one MPED400 Pinpad, plus an MPED400CardReaderUtil built on that same pinpad, to give the
 * payment code EMV tag access, screens, beeps, keypad questions, PIN entry and date stamps. Tag
 * values pass as text or as hex depending on TEXT_TAGS. Tag reads and writes turn the pinpad's
 * IOException into unchecked errors, while the status check, encrypted reads, questions and PIN
 * entry pass IOException on. Questions and selection clear the screen, show their text, and loop
 * on readKey until a key they accept arrives.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import com.datecs.pinpad.Pinpad;
import com.datecs.pinpad.PinpadException;
import com.datecs.tlv.Tag;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import pl.dortanex.mpos.mobile.payment.interfaces.PinpadMessage;
import pl.dortanex.mpos.mobile.payment.reader.EMVCancelledError;
import pl.dortanex.mpos.mobile.payment.reader.EMVErrorStatus;
import pl.dortanex.mpos.mobile.payment.reader.ErrorUtil;
import pl.dortanex.mpos.mobile.payment.util.HexUtil;
import pl.dortanex.mpos.payment.model.CardValidationResult;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.POSCurrency;

import static pl.dortanex.mpos.payment.utils.CurrencyFormatter.getAmountWithCurrencyAlphaCode;
import static pl.dortanex.mpos.payment.utils.CurrencyFormatter.getExchangeRateWithCurrencyCodes;
import static pl.dortanex.mpos.payment.utils.CurrencyFormatter.getMarginAsPercent;

/**
 * EMV tags, screens, keys and PIN entry of the MPED400 pinpad for the payment strategies. Screen and
 * tag calls throw the unchecked CardReaderError.
 */
class PinpadUtil {

    /**
     * Used both for text tag values and for the PIN prompt bytes.
     */
    private static final Charset LATIN_2 = Charset.forName("ISO8859-2");
    /**
     * Tags whose values are text; the others are given as hex digits.
     */
    private static final Set<Integer> TEXT_TAGS = ImmutableSet.of(0x50, 0x8A, 0x5F2D, 0x9F12, 0x9F16, 0x9F1C);

    private final Pinpad pinpad;
    private final MPED400CardReaderUtil util;

    PinpadUtil(Pinpad pinpad) {
        this.pinpad = pinpad;
        this.util = new MPED400CardReaderUtil(pinpad);
    }

    /**
     * 13 and 14 both give EMV_ARQC, and 0x3C, which is 60, gives EMV_SCRIPT_ACCEPTED. Any code not
     * listed comes back as EMV_STATUS_ followed by its decimal value, e.g. 42 gives
     * "EMV_STATUS_42".
     */
    static String emvStatusToString(int status) {
        switch (status) {
            case 0: return "EMV_SUCCESS";
            case 1: return "EMV_LIST_AVAILABLE";
            case 2: return "EMV_APPLICATION_AVAILABLE";
            case 3: return "EMV_NO_COMMON_APPLICATION";
            case 7: return "EMV_CVM_DONE";
            case 9: return "EMV_OFFLINE_PIN_PLAIN";
            case 10: return "EMV_ONLINE_PIN";
            case 11: return "EMV_OFFLINE_PIN_CIPHERED";
            case 12: return "EMV_APPLICATION_BLOCKED";
            case 13:
            case 14: return "EMV_ARQC";
            case 15: return "EMV_AAC";
            case 16: return "EMV_SECOND_CERTIFICATE";
            case 17: return "EMV_PIN_WRONG";
            case 18: return "EMV_PIN_LAST_ATTEMPT";
            case 55: return "EMV_ABORT";
            case 56: return "EMV_APPLICATION_NOT_FOUND";
            case 57: return "EMV_APPLICATION_INVALID";
            case 59: return "EMV_CARD_BLOCKED";
            case 0x3C: return "EMV_SCRIPT_ACCEPTED";
            default: return "EMV_STATUS_" + status;
        }
    }

    /**
     * Expects continuous hex: HexUtil drops an odd final digit, and a pair that is not hex throws
     * NumberFormatException.
     */
    static byte[] hexDecode(String hex) {
        return HexUtil.hexStringToByteArray(hex);
    }

    /**
     * Reads only the kernel's last status, so it belongs right after the command it checks. 0
     * passes, and any other code is thrown as MPED400EMVProcessingError carrying that code.
     */
    void throwOnEMVError() throws IOException {
        int status = pinpad.emvGetLastStatus();
        if (status != 0) {
            throw new MPED400EMVProcessingError(status);
        }
    }

    /**
     * Text tags are encoded as Latin-2 characters and the others are hex-decoded, e.g. tag 0x50
     * "ABC" goes as three bytes, while 0x9F02 "000000001000" becomes six bytes.
     */
    void setEMVTag(int tag, String value) {
        setEMVTag(tag, TEXT_TAGS.contains(tag) ? value.getBytes(LATIN_2) : hexDecode(value));
    }

    void setEMVTag(int tag, byte[] value) {
        try {
            pinpad.emvSetTag(tag, value);
        } catch (IOException e) {
            // IOException is rethrown unchecked through ErrorUtil, here and in getEMVTagAsBinary,
            // so callers need no throws clause.
            throw ErrorUtil.adaptException(e);
        }
    }

    byte[] getEMVTagAsBinary(int tag) {
        try {
            return pinpad.emvGetTag(tag);
        } catch (IOException e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    /**
     * Text tags as text, the others as hex digits; null when the kernel has no such tag.
     */
    String getEMVTagAsString(int tag) {
        byte[] value = getEMVTagAsBinary(tag);
        if (value == null) {
            return null;
        }
        // HexUtil separates bytes with spaces, which are removed here, e.g. bytes 09 78 give
        // "0978", the continuous form that setEMVTag reads back.
        return TEXT_TAGS.contains(tag) ? new String(value, LATIN_2) : HexUtil.byteArrayToHexString(value).replace(" ", "");
    }

    /**
     * The tag encrypted with the P2PE key of the session.
     */
    byte[] readSensitiveTag(int tag, int sessionId) throws IOException {
        // The tag number is sent in its BER byte form through Tag.getBytes, and the value comes
        // back encrypted under MPED400CardReader.DUKPT_KEY_P2PE for the given session.
        return pinpad.emv2GetTagsEncrypted(new Tag(tag).getBytes(), MPED400CardReader.DUKPT_KEY_P2PE, 8, 1, sessionId);
    }

    boolean isCardPresent() {
        return util.isCardPresent();
    }

    void initScreen() {
        util.clearScreen();
    }

    void showDefaultScreen() {
        util.showDefaultScreen();
    }

    void showBusy() {
        util.showText(PinpadMessage.PROCESSING);
    }

    void showText(String text) {
        util.showText(text);
    }

    void showInsertCard(long amount, POSCurrency currency) {
        util.showText(PinpadMessage.INSERT_CARD, "\n" + getAmountWithCurrencyAlphaCode(amount, currency));
    }

    void showDragMagstripe() {
        util.showText(PinpadMessage.TRY_OTHER_INTERFACE);
    }

    void showRemoveCard() {
        util.showText(PinpadMessage.REMOVE_CARD);
    }

    void showTransactionDenied() {
        util.showText(PinpadMessage.DECLINED);
    }

    void showTransactionSuccess(boolean signatureRequired) {
        util.showText(PinpadMessage.ACCEPTED, signatureRequired ? "\n" + message(PinpadMessage.SIGNATURE_NEEDED) : "");
    }

    void displayCardValidationResult(CardValidationResult result) {
        // Only VALID shows PROCESSING; every other result, null included, shows
        // CARD_NOT_SUPPORTED.
        util.showText(result == CardValidationResult.VALID ? PinpadMessage.PROCESSING : PinpadMessage.CARD_NOT_SUPPORTED);
    }

    void beepOnce() {
        util.beep(2000, 100, 100);
    }

    void beepTwice() {
        beepOnce();
        beepOnce();
    }

    /**
     * The cardholder's answer: 'A' yes, 'C' no.
     */
    boolean confirm(String question) throws IOException {
        util.clearScreen();
        util.showText(question);
        // Any other key is ignored and read again, including the 0 that readKey returns for pinpad
        // error code 8. The method leaves only on 'A', on 'C' or on an exception.
        while (true) {
            switch (readKey()) {
                case 'A':
                    return true;
                case 'C':
                    return false;
            }
        }
    }

    boolean confirmDcc(DCCInfo dccInfo) throws IOException {
        // DCC_QUESTION is a format string filled in order with the card amount, the merchant
        // amount, the exchange rate with both currency codes, and the margin. Rate and margin are
        // narrowed to float first.
        return confirm(String.format(message(PinpadMessage.DCC_QUESTION),
                getAmountWithCurrencyAlphaCode(dccInfo.getCardAmount(), dccInfo.getCardCurrency()),
                getAmountWithCurrencyAlphaCode(dccInfo.getMerchantAmount(), dccInfo.getMerchantCurrency()),
                getExchangeRateWithCurrencyCodes(dccInfo.getConversionRate().floatValue(), dccInfo.getMerchantCurrency(), dccInfo.getCardCurrency()),
                getMarginAsPercent(dccInfo.getMargin().floatValue())));
    }

    /**
     * The index of the item the cardholder picks with keys 1 to 9; 'C' cancels.
     */
    int select(String title, String[] items) throws IOException {
        StringBuilder text = new StringBuilder(title);
        // Items are numbered from 1, e.g. items {"X","Y"} add the lines "1. X" and "2. Y" under
        // the title.
        for (int i = 0; i < items.length; i++) {
            text.append('\n').append(i + 1).append(". ").append(items[i]);
        }
        util.clearScreen();
        util.showText(text.toString());
        while (true) {
            int key = readKey();
            if (key == 'C') {
                throw new EMVCancelledError(EMVErrorStatus.CANCELLED, "Cancelled application selection");
            }
            // Keys are compared as characters, e.g. with three items '1' to '3' are accepted and
            // '2' returns index 1.
            if (key >= '1' && key < '1' + items.length) {
                return key - '1';
            }
        }
    }

    /**
     * True when the cardholder entered a PIN; the pinpad keeps it for the following PIN command.
     */
    boolean requestPIN(long amount) throws IOException {
        // The pinpad reports the end of PIN entry through a callback that may run on another
        // thread. The latch and the atomic status carry that result back to this waiting thread.
        final CountDownLatch entered = new CountDownLatch(1);
        final AtomicInteger status = new AtomicInteger(-1);
        // The amount is shown with two decimals from minor units, e.g. 1250 gives "12.50",
        // whatever the currency.
        byte[] prompt = (message(PinpadMessage.ENTER_PIN) + "\n" + BigDecimal.valueOf(amount, 2)).getBytes(LATIN_2);
        pinpad.uiEnterPinAsync(1, 1, 60, '*', prompt, new Pinpad.PINEntryCompleteListener() {
            @Override
            public void onPINEntryComplete(int pinEntryStatus) {
                status.set(pinEntryStatus);
                entered.countDown();
            }
        });
        try {
            // Waits up to 65 seconds and ignores whether the latch opened, so with no callback by
            // then the status stays -1 and the method returns false.
            entered.await(65, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw ErrorUtil.adaptException(e);
        }
        // Only status 0 from the callback counts as a PIN entered.
        return status.get() == 0;
    }

    String transactionTime() {
        // Gives the local time as six digits, e.g. 14:05:09 gives "140509". A new SimpleDateFormat
        // per call means no formatter is shared between threads.
        return new SimpleDateFormat("HHmmss").format(new Date());
    }

    String transactionDate() {
        return new SimpleDateFormat("yyMMdd").format(new Date());
    }

    private int readKey() throws IOException {
        pinpad.uiKeyboardControl(true);
        try {
            return pinpad.uiReadKey();
        } catch (PinpadException e) {
            // Pinpad error code 8 becomes key 0, which neither confirm nor select accepts, so both
            // read again. Any other PinpadException is rethrown.
            if (e.getErrorCode() == 8) {
                return 0;
            }
            throw e;
        }
    }

    private String message(PinpadMessage key) {
        // Looks the text up through the shared static message provider of MPED400CardReaderUtil,
        // not through this instance's util.
        return MPED400CardReaderUtil.getMessageProvider().getMessage(key);
    }
}
