/*
 * Defines a class-level constraint that any POSObjectBase carries a device transaction id, checked
 * by the nested Validator with no setup or state.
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

import pl.dortanex.mpos.tms.api.POSObjectBase;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = DeviceTransactionIdPresence.Validator.class)
public @interface DeviceTransactionIdPresence {

    Class<?>[] groups() default {};

    String message() default "Empty device transaction id";

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<DeviceTransactionIdPresence, POSObjectBase> {
        @Override
        public void initialize(DeviceTransactionIdPresence constraintAnnotation) {
        }

        public boolean isValid(POSObjectBase value, ConstraintValidatorContext context) {
            // isEmpty is true only for null and "", so both fail while a whitespace-only id such
            // as " " passes; unlike CurrencyPresence, no blank check is made.
            return !StringUtils.isEmpty(value.getDeviceTransactionId());
        }
    }
}
