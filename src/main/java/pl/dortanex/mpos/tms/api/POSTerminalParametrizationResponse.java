/*
 * Configuration sent to a terminal: TID, MID, MCC, EMV parametrization per Interface, permitted
 * transaction types and entry modes, currencies, DCC eligibility and a version string. The older
 * EMV carriers params, emvTags and emvApplications are deprecated but still held and exposed next
 * to emvParametrization. The class does not extend POSObjectBase, so its hideLongFieldsForLogger
 * is a method of its own, not an override.
 */
package pl.dortanex.mpos.tms.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class POSTerminalParametrizationResponse implements Serializable {

	private static final long serialVersionUID = -4833704623382709064L;

	private String TID;

	private String MID;

	@Deprecated
	private Map<String, String> params;

	private String MCC;

	/**
	 * One EMV parametrization per Interface key; as a map it cannot hold two entries for the same
	 * interface.
	 */
	private Map<Interface, POSEMVParametrization> emvParametrization;

	@Deprecated
	private EMVTags emvTags;

	@Deprecated
	private Map<String, POSEMVApplication> emvApplications;

	// Transactions types and entry modes allowed

	private Set<TransactionType> availableTransactionTypes;

	private Set<EntryMode> availableEntryModes;

	private List<POSCurrency> currencies;

	/**
	 * Primitive, so it reads false unless set.
	 */
	private boolean dccEligible;

	/**
	 * Kept as a plain string; nothing here compares or parses it.
	 */
	private String version;

	public void setAvailableEntryModes(Set<EntryMode> availableEntryModes) {
		this.availableEntryModes = availableEntryModes;
	}

	public void setAvailableTransactionTypes(Set<TransactionType> availableTransactionTypes) {
		this.availableTransactionTypes = availableTransactionTypes;
	}

	public void setCurrencies(List<POSCurrency> currencies) {
		this.currencies = currencies;
	}

	public void setDccEligible(boolean dccEligible) {
		this.dccEligible = dccEligible;
	}

	@Deprecated
	public void setEmvApplications(Map<String, POSEMVApplication> emvApplications) {
		this.emvApplications = emvApplications;
	}

	public void setEmvParametrization(Map<Interface, POSEMVParametrization> emvParametrization) {
		this.emvParametrization = emvParametrization;
	}

	@Deprecated
	public void setEmvTags(EMVTags emvTags) {
		this.emvTags = emvTags;
	}

	public void setMCC(String MCC) {
		this.MCC = MCC;
	}

	public void setMID(String MID) {
		this.MID = MID;
	}

	@Deprecated
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public void setTID(String TID) {
		this.TID = TID;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	// GETTERS

	public String getVersion() {
		return version;
	}

	public String getTID() {
		return TID;
	}

	public String getMID() {
		return MID;
	}

	public String getMCC() {
		return MCC;
	}

	public List<POSCurrency> getCurrencies() {
		return currencies;
	}

	public Map<Interface, POSEMVParametrization> getEmvParametrization() {
		return emvParametrization;
	}

	@Deprecated
	public Map<String, String> getParams() {
		return params;
	}

	@Deprecated
	public EMVTags getEmvTags() {
		return emvTags;
	}

	@Deprecated
	public Map<String, POSEMVApplication> getEmvApplications() {
		return emvApplications;
	}

	public Set<EntryMode> getAvailableEntryModes() {
		return availableEntryModes;
	}

	public Set<TransactionType> getAvailableTransactionTypes() {
		return availableTransactionTypes;
	}

	public boolean isDccEligible() {
		return dccEligible;
	}

	/**
	 * method which empties long fields before logging
	 */
	public void hideLongFieldsForLogger() {
		// Clears the maps in place rather than replacing them. Any other holder of the same map
		// objects sees them emptied, and this object loses its EMV configuration, so run it only
		// on an object meant for logging. A map that does not support clear throws
		// UnsupportedOperationException. emvTags becomes a fresh empty EMVTags even when it was
		// null. Currencies, transaction types and entry modes stay as they are.
		if (this.emvParametrization != null) {
			this.emvParametrization.clear();
		}
		if (this.params != null) {
			this.params.clear();
		}
		this.emvTags = new EMVTags();
		if (this.emvApplications != null) {
			this.emvApplications.clear();
		}
	}
}
