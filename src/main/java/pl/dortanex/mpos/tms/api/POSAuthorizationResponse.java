/*
 * Holds the host's answer to a card authorization: transaction id, masked card number, card type
 * and scheme, beneficiary details, text for the terminal display and MAC fields, on top of what
 * POSFinancialResponseBase carries. The MAC value lives only in macString. getMAC and setMAC
 * convert it to and from bytes through ByteArrayUtil, so byte-based callers and JSON serializers
 * share one field. isApproval reads the response code and the ISO response code inherited from the
 * base class.
 */
package pl.dortanex.mpos.tms.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import pl.dortanex.mpos.tms.api.gson.ByteArrayUtil;

public class POSAuthorizationResponse extends POSFinancialResponseBase {

	private static final long serialVersionUID = 2515425493513427257L;

	private String transactionId;
	private String maskedPAN;
	private String cardType;
	private String cardScheme;

	/**
	 * The three MAC fields use short wire keys (mts, mrn, MAC). The keys are given for both
	 * Jackson and Gson, so either library reads and writes the same names.
	 */
	@JsonProperty("mts")
	@SerializedName("mts")
	private int macTimestamp;

	@JsonProperty("mrn")
	@SerializedName("mrn")
	private long macRandomNumber;

	@JsonProperty("MAC")
	@SerializedName("MAC")
	private String macString;

	private String terminalMessageText;
	private String beneficiaryName;
	/**
	 * Boolean rather than boolean, so a response that never sets it keeps null instead of false.
	 */
	private Boolean isBeneficiaryTransaction;
	private String beneficiaryIdentifier;

	public void setBeneficiaryIdentifier(String beneficiaryIdentifier) {
		this.beneficiaryIdentifier = beneficiaryIdentifier;
	}

	public void setBeneficiaryName(String beneficiaryName) {
		this.beneficiaryName = beneficiaryName;
	}

	public void setCardScheme(String cardScheme) {
		this.cardScheme = cardScheme;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setIsBeneficiaryTransaction(Boolean isBeneficiaryTransaction) {
		this.isBeneficiaryTransaction = isBeneficiaryTransaction;
	}

	public void setMacRandomNumber(long macRandomNumber) {
		this.macRandomNumber = macRandomNumber;
	}

	public void setMacString(String macString) {
		this.macString = macString;
	}

	public void setMacTimestamp(int macTimestamp) {
		this.macTimestamp = macTimestamp;
	}

	public void setMaskedPAN(String maskedPAN) {
		this.maskedPAN = maskedPAN;
	}

	public void setTerminalMessageText(String terminalMessageText) {
		this.terminalMessageText = terminalMessageText;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getMaskedPAN() {
		return maskedPAN;
	}

	public String getCardType() {
		return cardType;
	}

	public String getCardScheme() {
		return cardScheme;
	}

	public int getMacTimestamp() {
		return macTimestamp;
	}

	public long getMacRandomNumber() {
		return macRandomNumber;
	}

	public String getMacString() {
		return macString;
	}

	/**
	 * Hidden from Jackson so the MAC is serialized once, as macString; each call converts the
	 * stored string anew.
	 */
	@JsonIgnore
	public byte[] getMAC() {
		return ByteArrayUtil.getBytesFromString(macString);
	}

	@JsonIgnore
	public void setMAC(byte[] value) {
		macString = ByteArrayUtil.getStringFromBytes(value);
	}

	public String getTerminalMessageText() {
		return terminalMessageText;
	}

	/**
	 * Approval needs both SUCCESS and ISO code "00". A null ISO code is checked first, so equals
	 * is never called on null. PREVIOUSLY_CONFIRMED shares HTTP 200 with SUCCESS but still returns
	 * false here.
	 */
	public boolean isApproval() {
		if (getResponseCode() == POSResponseCode.SUCCESS && getIsoResponseCode() != null) {
			return getIsoResponseCode().equals("00");
		} else {
			return false;
		}
	}

	public String getBeneficiaryName() {
		return beneficiaryName;
	}

	public Boolean getIsBeneficiaryTransaction() {
		return isBeneficiaryTransaction;
	}

	public String getBeneficiaryIdentifier() {
		return beneficiaryIdentifier;
	}
}
