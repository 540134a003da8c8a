/*
 * Pairs the cardholder identification method with its verification result; @Data with @NonNull
 * makes the constructor and setters reject null for both.
 */
package pl.dortanex.mpos.payment.model;

import lombok.Data;
import lombok.NonNull;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;

@Data
public class CardholderVerification {
    @NonNull private CardholderIdMethod cardholderIdMethod;
    @NonNull private CardholderVerificationResult cardholderVerificationResult;
}
