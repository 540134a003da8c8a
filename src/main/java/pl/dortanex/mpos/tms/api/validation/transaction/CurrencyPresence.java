/*
 * Defines a class-level constraint that an authorization request states its currency, with the
 * rule chosen by the request's API version. The nested validator compares that version with
 * POSObjectBase.VERSION_3 and checks one of two fields accordingly.
 */
package pl.dortanex.mpos.tms.api.validation.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.apache.commons.lang.StringUtils;

import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;
import pl.dortanex.mpos.tms.api.POSObjectBase;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CurrencyPresence.Validator.class)
public @interface CurrencyPresence {

    Class<?>[] groups() default {};

    String message() default "Empty currency";

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<CurrencyPresence, POSAuthorizationRequest> {
        @Override
        public void initialize(CurrencyPresence constraintAnnotation) {
        }

        public boolean isValid(POSAuthorizationRequest value, ConstraintValidatorContext context) {
            // From API version 3 on the currency object is checked instead of the currency code
            if (value.getApiVersion() >= POSObjectBase.VERSION_3) {
                // Only a non-null value is required, and the currency object's contents are not
                // inspected.
                return value.getCurrency() != null;
            } else {
                // Older requests need a currency code that is not blank, so null, "" and "  " all
                // fail.
                return StringUtils.isNotBlank(value.getCurrencyCode());
            }
        }
    }
}
