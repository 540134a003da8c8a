/*
 * Defines a class-level constraint that any POSObjectBase carries a host transaction id, following
 * the same pattern as the device transaction id check.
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
@Constraint(validatedBy = HostTransactionIdPresence.Validator.class)
public @interface HostTransactionIdPresence {

    Class<?>[] groups() default {};

    String message() default "Empty host transaction id";

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<HostTransactionIdPresence, POSObjectBase> {
        @Override
        public void initialize(HostTransactionIdPresence constraintAnnotation) {
        }

        public boolean isValid(POSObjectBase value, ConstraintValidatorContext context) {
            // Null and "" fail, but whitespace such as "  " counts as present because isEmpty does
            // not trim, and the id's format is not checked.
            return !StringUtils.isEmpty(value.getHostTransactionId());
        }
    }
}
