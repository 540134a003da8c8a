/*
 * Decides DCC eligibility from the card's application currency. A card whose currency equals the
 * payment currency is reported as DCC_CURRENCY_THE_SAME, and any other card as DCC_ELIGIBLE.
 */
package pl.dortanex.mpos.mobile.payment.dcc;

import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.gson.ByteArrayUtil;

public class EMVDccPossibilityStrategy implements DccPossibilityStrategy {

    final static int CARD_CURRENCY_TAG = 0x9F42;//(application currency code)

    @Override
    public DCCStatus getDccEarlyStatus(CardEarlyData cardEarlyData, PaymentData paymentData) {
        String cardCurrencyCodeStr = ByteArrayUtil.getStringFromBytes(cardEarlyData.getTags().get(CARD_CURRENCY_TAG));
        // The payment currency code gets a leading "0" before the comparison, so code 978 matches
        // the card string "0978". A null card string falls through to DCC_ELIGIBLE.
        if(cardCurrencyCodeStr != null && cardCurrencyCodeStr.equals("0"+paymentData.getCurrency().getCode())) {
            return DCCStatus.DCC_CURRENCY_THE_SAME;
        }
        return DCCStatus.DCC_ELIGIBLE;
    }

}
