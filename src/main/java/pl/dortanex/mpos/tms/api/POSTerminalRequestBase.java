/*
 * Adds terminal identity to POSRequest: TID, MID and the terminal serial number. The serial number
 * travels under the JSON key "terminalSN" for both Jackson and Gson. POSCardRequestBase builds on
 * this class and validates that the serial number is present.
 */
package pl.dortanex.mpos.tms.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class POSTerminalRequestBase extends POSRequest {

	private static final long serialVersionUID = -2586259645964298015L;

	private String TID;
	private String MID;

	@JsonProperty("terminalSN")
	@SerializedName("terminalSN")
	private String terminalSerialNumber;

	public void setMID(String MID) {
		this.MID = MID;
	}

	public void setTID(String TID) {
		this.TID = TID;
	}

	public void setTerminalSerialNumber(String terminalSerialNumber) {
		this.terminalSerialNumber = terminalSerialNumber;
	}

	public String getTerminalSerialNumber() {
		return terminalSerialNumber;
	}

	public String getTID() {
		return TID;
	}

	public String getMID() {
		return MID;
	}
}
