/*
 * Pairs the card validation outcome with the card data read so far, handed on as a
 * ValidationResult.
 */
package pl.dortanex.mpos.mobile.payment.reader;

import pl.dortanex.mpos.mobile.payment.interfaces.ValidationResult;
import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.CardValidationResult;

public class ValidationResultBase implements ValidationResult {

    /**
     * Both fields are set once in the constructor and returned as given, with no checks, so a null
     * passed in comes back as null from its getter.
     */
    private final CardValidationResult cardValidationResult;
    private final CardEarlyData cardEarlyData;

    /**
     * The early data may be null, e.g. for a card that was not valid.
     */
    public ValidationResultBase(CardValidationResult cardValidationResult, CardEarlyData cardEarlyData) {
        this.cardValidationResult = cardValidationResult;
        this.cardEarlyData = cardEarlyData;
    }

    @Override
    public CardValidationResult getCardValidationResult() {
        return cardValidationResult;
    }

    @Override
    public CardEarlyData getCardEarlyData() {
        return cardEarlyData;
    }
}
