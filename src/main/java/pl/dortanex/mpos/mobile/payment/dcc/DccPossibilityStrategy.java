package pl.dortanex.mpos.mobile.payment.dcc;

import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.tms.api.DCCStatus;

/**
 * Decides from the card data read so far whether DCC may be offered.
 */
public interface DccPossibilityStrategy {

    DCCStatus getDccEarlyStatus(CardEarlyData cardEarlyData, PaymentData paymentData);
}
