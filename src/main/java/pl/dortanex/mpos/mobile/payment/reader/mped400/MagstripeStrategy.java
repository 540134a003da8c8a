/*
 * Validates a magnetic-stripe card by its track 2 service code and reuses the stripe payment flow
 * of its parent.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import pl.dortanex.mpos.mobile.payment.interfaces.ValidationResult;
import pl.dortanex.mpos.mobile.payment.reader.ValidationResultBase;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardValidationResult;
import pl.dortanex.mpos.payment.model.Track2;
import pl.dortanex.mpos.tms.api.POSCurrency;

public class MagstripeStrategy extends StripeStrategy {

    public MagstripeStrategy(MPED400CardReader cardReader, long amount, POSCurrency currency, byte[] magstripeData, Track2 track2) {
        super(cardReader,amount,currency,magstripeData, track2);
    }

    /**
     * The result is VALID, with the early card data, only when the service code's type is
     * MAGSTRIPE. Any other type yields INVALID with no data.
     */
    @Override
    public ValidationResult emvValidateCard() {
        CardValidationResult validationResult = CardValidationResult.INVALID;
        if (track2.getServiceCode().getType() == CardEntryMode.MAGSTRIPE) {
            validationResult = CardValidationResult.VALID;
            return new ValidationResultBase(validationResult, getCardEarlyData());
        }
        return new ValidationResultBase(validationResult, null);
    }
}
