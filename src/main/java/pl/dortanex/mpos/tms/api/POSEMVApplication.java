/*
 * Describes one EMV application: its AID, a name and its own EMV tag set. The AID is written under
 * the key "aid" by both Jackson and Gson. POSTerminalParametrizationResponse keeps these objects
 * as values of its deprecated emvApplications map.
 */
package pl.dortanex.mpos.tms.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class POSEMVApplication implements Serializable {

	private static final long serialVersionUID = -8367377179434265593L;

	@JsonProperty("aid")
	@SerializedName("aid")
	private String AID;

	private String name;

	private EMVTags emvTags;

	public void setAID(String AID) {
		this.AID = AID;
	}

	public void setEmvTags(EMVTags emvTags) {
		this.emvTags = emvTags;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAID() {
		return AID;
	}

	public EMVTags getEmvTags() {
		return emvTags;
	}
}
