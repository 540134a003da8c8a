/*
 * Validates a card that was read through magstripe fallback. It reuses the stripe strategy's
 * stored data and judges the card only by the service code on its track 2.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import pl.dortanex.mpos.mobile.payment.interfaces.ValidationResult;
import pl.dortanex.mpos.mobile.payment.reader.ValidationResultBase;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardValidationResult;
import pl.dortanex.mpos.payment.model.Track2;
import pl.dortanex.mpos.tms.api.POSCurrency;

/**
 * Strategy for handling fallbacks to magstripe
 */
public class FallbackStrategy extends StripeStrategy {

    public FallbackStrategy(MPED400CardReader cardReader, long amount, POSCurrency currency,
                            byte[] magstripeData, Track2 track2) {
        super(cardReader, amount, currency, magstripeData, track2);
    }

    @Override
    public ValidationResult emvValidateCard() {

        CardValidationResult result = CardValidationResult.INVALID;

        // The card counts as valid only when its service code type is ICC, and only a valid result
        // carries the early card data.
        if (track2.getServiceCode().getType() == CardEntryMode.ICC) {
            result = CardValidationResult.VALID;

            return new ValidationResultBase(result, getCardEarlyData());
        }

        // Any other service code type gives INVALID with no early data.
        return new ValidationResultBase(result, null);
    }
}
