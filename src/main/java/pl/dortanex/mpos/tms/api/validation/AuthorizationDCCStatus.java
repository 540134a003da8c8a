/*
 * Defines a class-level Bean Validation constraint for authorization requests that rejects two DCC
 * statuses, checked by the nested Validator. The validator reads only the request's DCC status, so
 * it needs no setup and keeps no state between calls.
 */
package pl.dortanex.mpos.tms.api.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = AuthorizationDCCStatus.Validator.class)
public @interface AuthorizationDCCStatus {

    Class<?>[] groups() default {};

    String message() default "Invalid DCC status. DCC_CURRENCY_THE_SAME and DCC_ELIGIBLE are not allowed in authorization request";

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<AuthorizationDCCStatus, POSAuthorizationRequest> {
        @Override
        public void initialize(AuthorizationDCCStatus constraintAnnotation) {
        }

        public boolean isValid(POSAuthorizationRequest value, ConstraintValidatorContext context) {
            DCCStatus dccStatus = value.getDccStatus();
            // A request with no DCC status passes, because the constraint only limits which status
            // may be sent.
            if(dccStatus == null) {
                return true;
            }

            // The two cases fall through to one false, so either status fails, and every other
            // status, for example DCC_ACCEPTED, passes.
            switch(dccStatus) {
                case DCC_CURRENCY_THE_SAME:
                case DCC_ELIGIBLE:
                    return false;
                default:
                    return true;
            }
        }
    }
}
