/*
 * Holds how a card was entered manually and, optionally, why no CVV2 was given. Its only
 * constructor is private, so instances are built through builder(), whose build passes the
 * collected values on without checks. The setters can change the values afterwards.
 */
package pl.dortanex.mpos.tms.api;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import pl.dortanex.mpos.tms.api.validation.TmsApiValidationGroup;

public class ManualInfo implements Serializable
{
    private static final long serialVersionUID = 298971196957844899L;
    @NotNull(groups = TmsApiValidationGroup.class)
    private ManualEntryMode manualEntryMode;
    private Cvv2AbsenceReason cvv2AbsenceReason;

    public void setCvv2AbsenceReason(final Cvv2AbsenceReason cvv2AbsenceReason)
    {
        this.cvv2AbsenceReason = cvv2AbsenceReason;
    }

    public void setManualEntryMode(final ManualEntryMode manualEntryMode)
    {
        this.manualEntryMode = manualEntryMode;
    }

    public ManualEntryMode getManualEntryMode()
    {
        return manualEntryMode;
    }

    public Cvv2AbsenceReason getCvv2AbsenceReason()
    {
        return cvv2AbsenceReason;
    }

	public static ManualInfoBuilder builder() {
		return new ManualInfoBuilder();
	}

	public static class ManualInfoBuilder {
		private Cvv2AbsenceReason cvv2AbsenceReason;
		private ManualEntryMode manualEntryMode;

		/**
		 * Package-private, so callers outside this package get a builder only from
		 * ManualInfo.builder().
		 */
		ManualInfoBuilder() {
		}

		public ManualInfo build() {
			return new ManualInfo(this.manualEntryMode, this.cvv2AbsenceReason);
		}

		public ManualInfoBuilder cvv2AbsenceReason(final Cvv2AbsenceReason cvv2AbsenceReason) {
			this.cvv2AbsenceReason = cvv2AbsenceReason;
			return this;
		}

		public ManualInfoBuilder manualEntryMode(final ManualEntryMode manualEntryMode) {
			this.manualEntryMode = manualEntryMode;
			return this;
		}

		@Override
		public String toString() {
			return "ManualInfo.ManualInfoBuilder(manualEntryMode=" + this.manualEntryMode + ", cvv2AbsenceReason=" + this.cvv2AbsenceReason + ")";
		}
	}

    private ManualInfo(final ManualEntryMode manualEntryMode, final Cvv2AbsenceReason cvv2AbsenceReason)
    {
        this.manualEntryMode = manualEntryMode;
        this.cvv2AbsenceReason = cvv2AbsenceReason;
    }
}
