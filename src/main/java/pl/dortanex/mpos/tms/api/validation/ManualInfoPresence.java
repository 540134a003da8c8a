/*
 * Defines a class-level constraint that requires manual-entry data on authorization requests whose
 * entry mode is KEY_ENTERED. The nested validator reads the entry mode first and looks at the
 * manual info only for that one mode.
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

import pl.dortanex.mpos.tms.api.EntryMode;
import pl.dortanex.mpos.tms.api.ManualInfo;
import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ManualInfoPresence.ManualInfoValidator.class)
public @interface ManualInfoPresence {
    Class<?>[] groups() default {};
    String message() default "Manual mode must not be empty for manual transaction";
    Class<? extends Payload>[] payload() default {};

    class ManualInfoValidator implements ConstraintValidator<ManualInfoPresence, POSAuthorizationRequest> {
        public void initialize(ManualInfoPresence constraintAnnotation) {
        }

        public boolean isValid(POSAuthorizationRequest value, ConstraintValidatorContext context) {
            EntryMode entryMode = value.getEntryMode();

            // Every other entry mode, and a missing entry mode, passes whatever the manual info
            // holds.
            if (entryMode != EntryMode.KEY_ENTERED) {
                return true;
            }

            // Only presence is checked here, and the content of the manual info is not validated.
            ManualInfo manualInfo = value.getManualInfo();
            return manualInfo != null;
        }
    }
}
