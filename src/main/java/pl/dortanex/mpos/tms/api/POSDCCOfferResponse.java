/*
 * Answer of the dcc-offer call, pairing the inherited response code with the status and offer.
 */
package pl.dortanex.mpos.tms.api;

/**
 * dccInfo carries the offer when dccStatus is DCC_ELIGIBLE.
 */
public class POSDCCOfferResponse extends POSResponse {

	private static final long serialVersionUID = 4411468265445666066L;

	private DCCStatus dccStatus;

	private DCCInfo dccInfo;

	public void setDccStatus(DCCStatus dccStatus) {
		this.dccStatus = dccStatus;
	}

	public void setDccInfo(DCCInfo dccInfo) {
		this.dccInfo = dccInfo;
	}

	public DCCStatus getDccStatus() {
		return dccStatus;
	}

	public DCCInfo getDccInfo() {
		return dccInfo;
	}
}
