/*
 * Base for requests that carry card data read by a terminal: EMV tags, entry mode, P2P KSN and
 * track 2 data, on top of the terminal identity from POSTerminalRequestBase. Byte values are
 * stored as strings for serialization, and @JsonIgnore byte accessors convert them through
 * ByteArrayUtil. The class-level constraint checks the terminal serial number in
 * TmsApiValidationGroup. mask extends the parent masking chain.
 */
package pl.dortanex.mpos.tms.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import pl.dortanex.mpos.tms.api.gson.ByteArrayUtil;
import pl.dortanex.mpos.tms.api.validation.TerminalSerialNumberPresence;
import pl.dortanex.mpos.tms.api.validation.TmsApiValidationGroup;

@TerminalSerialNumberPresence(groups = TmsApiValidationGroup.class)
public class POSCardRequestBase extends POSTerminalRequestBase {

	private static final long serialVersionUID = 1149695664324801936L;

	/**
	 * The field is named like its type; JSON uses the key "emvTags" for both libraries.
	 */
	@JsonProperty("emvTags")
	@SerializedName("emvTags")
	private EMVTags EMVTags;

	private EntryMode entryMode;

	@JsonProperty("p2pKSN")
	@SerializedName("p2pKSN")
	private String p2pKSNString;

	@JsonProperty("track2Data")
	@SerializedName("track2Data")
	private String track2DataString;

	public void setEMVTags(EMVTags EMVTags) {
		this.EMVTags = EMVTags;
	}

	public void setEntryMode(EntryMode entryMode) {
		this.entryMode = entryMode;
	}

	public void setP2pKSNString(String p2pKSNString) {
		this.p2pKSNString = p2pKSNString;
	}

	public void setTrack2DataString(String track2DataString) {
		this.track2DataString = track2DataString;
	}

	public String getP2pKSNString() {
		return p2pKSNString;
	}

	/**
	 * The byte views of p2pKSNString and track2DataString are ignored by Jackson, so only the
	 * string fields appear in JSON.
	 */
	@JsonIgnore
	public byte[] getP2pKSN() {
		return ByteArrayUtil.getBytesFromString(p2pKSNString);
	}

	@JsonIgnore
	public void setP2pKSN(byte[] value) {
		p2pKSNString = ByteArrayUtil.getStringFromBytes(value);
	}

	public String getTrack2DataString() {
		return track2DataString;
	}

	@JsonIgnore
	public byte[] getTrack2Data() {
		return ByteArrayUtil.getBytesFromString(track2DataString);
	}

	@JsonIgnore
	public void setTrack2Data(byte[] value) {
		track2DataString = ByteArrayUtil.getStringFromBytes(value);
	}

	public EntryMode getEntryMode() {
		return entryMode;
	}

	public EMVTags getEMVTags() {
		return EMVTags;
	}

	/**
	 * Runs the parent masking first, then overwrites track 2 with a zero-filled array of the same
	 * length. For example, 19 bytes become 19 zero bytes, stored back as a string. A null track 2
	 * stays null. The P2P KSN and EMV tags are left as they are.
	 */
	@Override
	public void mask() {
		super.mask();
		byte[] track2Data = getTrack2Data();
		if (track2Data != null) {
			setTrack2Data(new byte[track2Data.length]);
		}
	}
}
