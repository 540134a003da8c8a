package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.CardValidationResult;

/**
 * Outcome of the card validation step, with the data read from the card so far.
 */
public interface ValidationResult {

    CardValidationResult getCardValidationResult();

    CardEarlyData getCardEarlyData();
}
