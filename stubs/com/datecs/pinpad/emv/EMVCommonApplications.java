// Stand-in for the list of applications a card shares with the terminal, from the card reader
// vendor's library, which no registry serves.
package com.datecs.pinpad.emv;

public class EMVCommonApplications {

    private final EMVApplication[] applications;
    private final boolean confirmationRequired;

    public EMVCommonApplications(EMVApplication[] applications, boolean confirmationRequired) {
        this.applications = applications;
        this.confirmationRequired = confirmationRequired;
    }

    public EMVApplication[] getApplications() {
        return applications;
    }

    public boolean isConfirmationRequired() {
        return confirmationRequired;
    }
}
