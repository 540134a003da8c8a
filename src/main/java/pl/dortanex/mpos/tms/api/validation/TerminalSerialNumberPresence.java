/*
 * Defines a class-level constraint, checked by the nested Validator, that a terminal request
 * carries a terminal serial number; it applies to POSTerminalRequestBase and its subtypes.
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

import org.apache.commons.lang.StringUtils;

import pl.dortanex.mpos.tms.api.POSTerminalRequestBase;

/**
 * Placed on the type so that the validator receives the whole request object rather than a single
 * field.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = TerminalSerialNumberPresence.Validator.class)
public @interface TerminalSerialNumberPresence {

    Class<?>[] groups() default {};

    String message() default "Terminal serial number must not be empty";

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<TerminalSerialNumberPresence, POSTerminalRequestBase> {
        @Override
        public void initialize(TerminalSerialNumberPresence constraintAnnotation) {
        }

        public boolean isValid(POSTerminalRequestBase value, ConstraintValidatorContext context) {
            String terminalSerialNumber = value.getTerminalSerialNumber();
            // Commons Lang isNotEmpty fails on null and on "", but a whitespace-only serial such
            // as " " passes because nothing is trimmed.
            return StringUtils.isNotEmpty(terminalSerialNumber);
        }
    }
}
