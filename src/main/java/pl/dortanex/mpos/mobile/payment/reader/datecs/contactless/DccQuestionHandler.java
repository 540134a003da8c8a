/*
 * Shows a dynamic currency conversion offer on the pinpad and passes the cardholder's key press to
 * a listener. handle builds the text lines from the DCC data and wraps the listener in a button
 * handler. It hands both to a ScrollableTextManager with the middle font and a 60-second decision
 * timeout.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.scrollable.ScrollableTextManager;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.scrollable.TerminalButtonHandler;
import pl.dortanex.mpos.tms.api.DCCInfo;

import static pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.ContactlessCardReaderUtil.FontSize.MIDDLE;
import static pl.dortanex.mpos.payment.utils.CurrencyFormatter.getAmountWithCurrencyAlphaCode;
import static pl.dortanex.mpos.payment.utils.CurrencyFormatter.getExchangeRateWithCurrencyCodes;
import static pl.dortanex.mpos.payment.utils.CurrencyFormatter.getMarginAsPercent;

final class DccQuestionHandler {
    private static final int DCC_DECISION_TIMEOUT_SECONDS = 60;

    private final ContactlessCardReaderUtil contactlessCardReaderUtil;

    public DccQuestionHandler(ContactlessCardReaderUtil contactlessCardReaderUtil) {
        this.contactlessCardReaderUtil = contactlessCardReaderUtil;
    }

    public void handle(DCCInfo dccInfo, PinpadDCCListener pinpadDCCListener) throws IOException {
        new ScrollableTextManager(
                contactlessCardReaderUtil,
                getMessageLines(dccInfo),
                createButtonHandler(pinpadDCCListener),
                MIDDLE, DCC_DECISION_TIMEOUT_SECONDS
        ).showScrollableText();
    }

    private List<String> getMessageLines(DCCInfo dccInfo) {
        // The DCC_QUESTION template is filled in this order: card-currency amount,
        // merchant-currency amount, exchange rate from merchant to card currency, then margin as a
        // percent. Rate and margin are narrowed to float before formatting, so digits beyond float
        // precision are lost.
        String dccMessage = String.format(contactlessCardReaderUtil.getMessageValue(pl.dortanex.mpos.mobile.payment.interfaces.PinpadMessage.DCC_QUESTION),
                getAmountWithCurrencyAlphaCode(dccInfo.getCardAmount(), dccInfo.getCardCurrency()),
                getAmountWithCurrencyAlphaCode(dccInfo.getMerchantAmount(), dccInfo.getMerchantCurrency()),
                getExchangeRateWithCurrencyCodes(dccInfo.getConversionRate().floatValue(), dccInfo.getMerchantCurrency(), dccInfo.getCardCurrency()),
                getMarginAsPercent(dccInfo.getMargin().floatValue())
        );
        // Each newline in the formatted text starts a separate display line. Arrays.asList returns
        // a fixed-size list, so lines cannot be added or removed from it.
        return Arrays.asList(dccMessage.split("\n"));
    }

    private TerminalButtonHandler createButtonHandler(final PinpadDCCListener pinpadDCCListener) {
        return new TerminalButtonHandler() {
            @Override
            public boolean onButtonClicked(int keyCode) {
                // Key 'A' accepts the offer and 'C' rejects it, each returning true to mark the
                // key as handled. Any other key returns false and does not call the listener.
                switch (keyCode) {
                    case 'A':
                        pinpadDCCListener.acceptDCCOffer();
                        return true;
                    case 'C':
                        pinpadDCCListener.rejectDCCOffer();
                        return true;
                }
                return false;
            }
        };
    }
}
