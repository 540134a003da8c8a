/*
 * Defines a constraint for String fields or getters that accepts a beneficiary identifier only if
 * it is made of decimal digits, while treating a missing or empty value as valid.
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

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidBeneficiaryIdentifier.BeneficiaryIdentifierValidator.class)
public @interface ValidBeneficiaryIdentifier {

    Class<?>[] groups() default {};

    String message() default "BeneficiaryIdentifier is incorrect";

    Class<? extends Payload>[] payload() default {};

    class BeneficiaryIdentifierValidator implements ConstraintValidator<ValidBeneficiaryIdentifier, String> {
        @Override
        public void initialize(ValidBeneficiaryIdentifier constraintAnnotation) {
        }

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            if (value != null && !value.isEmpty()) {
                // matches must cover the whole string, so "0042" passes while "42a" or "4 2"
                // fails.
                if (value.matches("[0-9]*")) {
                    return true;
                }
                return false;
            }
            // Null and "" reach this point and pass, so this constraint alone does not require a
            // value.
            return true;
        }
    }
}
