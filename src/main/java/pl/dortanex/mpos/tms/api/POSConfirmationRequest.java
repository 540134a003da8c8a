/*
 * Carries only the inherited request fields; HostTransactionIdPresence is checked only when
 * validating in TmsApiValidationGroup.
 */
package pl.dortanex.mpos.tms.api;

import pl.dortanex.mpos.tms.api.validation.TmsApiValidationGroup;
import pl.dortanex.mpos.tms.api.validation.transaction.HostTransactionIdPresence;

/**
 * Confirms the online authorization named by hostTransactionId.
 */
@HostTransactionIdPresence(groups = TmsApiValidationGroup.class)
public class POSConfirmationRequest extends POSRequest {

	private static final long serialVersionUID = 303985352181157283L;
}
