/*
 * Defines a class-level constraint that ties an authorization request's DCC info to its DCC
 * status. The info must be present exactly when the status is DCC_ACCEPTED, and absent otherwise,
 * including when no status is set. The nested validator reads both fields and returns one boolean
 * without keeping state.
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

import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = DccInfoPresence.DccInfoValidator.class)
public @interface DccInfoPresence {
    Class<?>[] groups() default {};
    String message() default "DCC data error";
    Class<? extends Payload>[] payload() default {};

    class DccInfoValidator implements ConstraintValidator<DccInfoPresence, POSAuthorizationRequest> {
        @Override
        public void initialize(DccInfoPresence constraintAnnotation) {
        }

        public boolean isValid(POSAuthorizationRequest value, ConstraintValidatorContext context) {
            DCCStatus dccStatus = value.getDccStatus();
            DCCInfo dccInfo = value.getDccInfo();
            boolean dccInfoEmpty = dccInfo == null;

            // With no status, attached info fails, and no status with no info passes.
            if (dccStatus == null) {
                return dccInfoEmpty;
            }

            if (dccStatus == DCCStatus.DCC_ACCEPTED) {
                return !dccInfoEmpty;
            }

            // Any status other than DCC_ACCEPTED, for example DCC_ELIGIBLE, must come without
            // info.
            return dccInfoEmpty;
        }
    }
}
