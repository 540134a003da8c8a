/*
 * Card request asking the host for a DCC offer on a merchant amount in the merchant's currency. It
 * implements POSBeneficiaryIdentifierRequest, so shared code can read the beneficiary identifier
 * without knowing the concrete request type.
 */
package pl.dortanex.mpos.tms.api;

import pl.dortanex.mpos.tms.api.validation.TmsApiValidationGroup;
import pl.dortanex.mpos.tms.api.validation.ValidBeneficiaryIdentifier;

public class POSDCCOfferRequest extends POSCardRequestBase implements POSBeneficiaryIdentifierRequest {

	private static final long serialVersionUID = 5104800514724504588L;

	/**
	 * Checked by ValidBeneficiaryIdentifier only when validation runs with TmsApiValidationGroup.
	 */
	@ValidBeneficiaryIdentifier(groups = TmsApiValidationGroup.class)
	private String beneficiaryIdentifier;

	/**
	 * Primitive, so an unset amount is 0 rather than null.
	 */
	private long merchantAmount;

	private POSRequestCurrency merchantCurrency;

	public void setBeneficiaryIdentifier(String beneficiaryIdentifier) {
		this.beneficiaryIdentifier = beneficiaryIdentifier;
	}

	public void setMerchantAmount(long merchantAmount) {
		this.merchantAmount = merchantAmount;
	}

	public void setMerchantCurrency(POSRequestCurrency merchantCurrency) {
		this.merchantCurrency = merchantCurrency;
	}

	public long getMerchantAmount() {
		return merchantAmount;
	}

	public POSRequestCurrency getMerchantCurrency() {
		return merchantCurrency;
	}

	@Override
	public String getBeneficiaryIdentifier() {
		return beneficiaryIdentifier;
	}
}
