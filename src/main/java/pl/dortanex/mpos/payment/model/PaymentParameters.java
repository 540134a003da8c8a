/*
 * Terminal and merchant configuration for payments, usually built by createFromResponse from a
 * parametrization response. EMV settings are kept per card interface. When that map was never
 * filled, the getter assembles a single CHIP entry from the deprecated applications, tags and
 * params fields, so older callers still get a usable map.
 */
package pl.dortanex.mpos.payment.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import pl.dortanex.mpos.tms.api.EMVTags;
import pl.dortanex.mpos.tms.api.Interface;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSEMVApplication;
import pl.dortanex.mpos.tms.api.POSEMVParametrization;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSTerminalParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSUserParametrizationResponse;

public class PaymentParameters
{
	private String TID;
	private String MID;
	private String MCC;
	private String merchantCountryCode;
	private List<POSCurrency> currencies;
	/**
	 * Keyed by card interface. While null or empty, getEmvParameterization fills it from the
	 * deprecated fields below.
	 */
	private Map<Interface, POSEMVParametrization> emvParameterization;
	
	@Deprecated
	private static final Interface DEFAULT_INTERFACE = Interface.CHIP;
	/**
	 * Read only by the fallback in getEmvParameterization.
	 */
	@Deprecated
	private Map<String,POSEMVApplication> emvApplications;
	@Deprecated
	private EMVTags emvTags;
	@Deprecated
	private Map<String,String> params;
	
	public String getTID() {
		return TID;
	}

	public void setTID(String tID) {
		this.TID = tID;
	}

	public String getMID() {
		return MID;
	}

	public void setMID(String mID) {
		this.MID = mID;
	}

	public String getMCC() {
		return MCC;
	}

	public void setMCC(String mCC) {
		this.MCC = mCC;
	}

	public String getMerchantCountryCode() {
		return merchantCountryCode;
	}

	public void setMerchantCountryCode(String merchantCountryCode) {
		this.merchantCountryCode = merchantCountryCode;
	}

	public List<POSCurrency> getCurrencies() {
		return currencies;
	}

	public void setCurrencies(List<POSCurrency> currencies) {
		this.currencies = currencies;
	}

	public void setEmvParameterization(Map<Interface, POSEMVParametrization> emvParameterization)
	{
		this.emvParameterization = emvParameterization;
	}

	public Map<Interface, POSEMVParametrization> getEmvParameterization()
	{
		// compatibility with older API - wraps the deprecated parameters under the default interface
		if ((emvParameterization == null) || emvParameterization.isEmpty()) {
	    	POSEMVParametrization pEmv = new POSEMVParametrization();
	    	pEmv.setEmvApplications(emvApplications);
			pEmv.setEmvTags(emvTags);
		    pEmv.setParams(params);
	    	// The built map is stored in the field, so later calls find it non-empty. Deprecated
	    	// setters called afterwards therefore no longer change the result.
	    	emvParameterization = new EnumMap<Interface, POSEMVParametrization>(Interface.class);
	    	emvParameterization.put(DEFAULT_INTERFACE, pEmv);
		}
	    
		// Callers cannot modify the returned view. The map given to setEmvParameterization is not
		// copied, though, so changes made through that map still show here.
		return Collections.unmodifiableMap(emvParameterization);
	}

	@Deprecated
	public void setEmvApplications(Map<String, POSEMVApplication> emvApplications) {
		
		this.emvApplications = emvApplications;
	}

	@Deprecated
	public void setEmvTags(EMVTags emvTags) {
		this.emvTags = emvTags;
	}

	@Deprecated
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	
	public static PaymentParameters createFromResponse(final POSParametrizationResponse response)
	{
		// The response and both its terminal and user parts must be non-null, or a
		// NullPointerException follows.
		POSTerminalParametrizationResponse tp=response.getTerminalParams();
		POSUserParametrizationResponse up=response.getUserParams();
		
		PaymentParameters pp = new PaymentParameters();
		pp.setMID(tp.getMID());
		pp.setTID(tp.getTID());
		pp.setMCC(tp.getMCC());
		pp.setEmvParameterization(tp.getEmvParametrization());
		// Pads with zeros to four digits, e.g. 616 becomes "0616" and 40 becomes "0040".
		pp.setMerchantCountryCode(StringUtils.leftPad(up.getMerchantCountryCodeNum(), 4, '0'));
		// The currency list from the response is kept by reference.
		pp.setCurrencies(tp.getCurrencies());
		return pp;
	}

}
