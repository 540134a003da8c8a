/*
 * Takes the manual entry mode and the reason CVV2 is missing, given with manualInfoRequested.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.tms.api.Cvv2AbsenceReason;
import pl.dortanex.mpos.tms.api.ManualEntryMode;

public interface ManualEntryHandler {

    void updateManualInfo(ManualEntryMode manualEntryMode, Cvv2AbsenceReason cvv2AbsenceReason);
}
