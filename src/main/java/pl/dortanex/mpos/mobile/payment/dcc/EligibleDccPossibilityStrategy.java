/*
 * DCC possibility strategy that returns DCC_ELIGIBLE for every call and ignores both the card and
 * the payment data.
 */
package pl.dortanex.mpos.mobile.payment.dcc;

import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.tms.api.DCCStatus;

public class EligibleDccPossibilityStrategy implements DccPossibilityStrategy {
    @Override
    public DCCStatus getDccEarlyStatus(CardEarlyData cardEarlyData, PaymentData paymentData) {
        return DCCStatus.DCC_ELIGIBLE;
    }
}
