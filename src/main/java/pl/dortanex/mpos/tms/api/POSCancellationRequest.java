/*
 * Adds no fields to POSRequest; its only rule is the class-level HostTransactionIdPresence
 * constraint, enforced under TmsApiValidationGroup.
 */
package pl.dortanex.mpos.tms.api;

import pl.dortanex.mpos.tms.api.validation.TmsApiValidationGroup;
import pl.dortanex.mpos.tms.api.validation.transaction.HostTransactionIdPresence;

/**
 * Reverses the authorization named by hostTransactionId.
 */
@HostTransactionIdPresence(groups = TmsApiValidationGroup.class)
public class POSCancellationRequest extends POSRequest {

	private static final long serialVersionUID = 7356265228651617648L;
}
